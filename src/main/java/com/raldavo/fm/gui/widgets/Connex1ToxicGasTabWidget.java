/*
 * Builds one settings tab for a toxic gas sensor inside an SWT CTabFolder, keyed by a
 * configuration id that also serves as the gas name. The constructor picks the decimal precision
 * and alarm set-point range for that gas. It then lays out an alarm-settings panel, a
 * sensor-settings panel and a calibration/bump panel. Every input is created through the shared
 * FMGUIFactory under a key of the form configId_Setting. Two listeners keep the inputs consistent:
 * choosing ACGIH pins the TWA period, and disabling both low and high alarms asks the user to
 * confirm.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.IXUIConstants;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;

/**
 * All widgets are children of the tab's control, so disposing the tab content disposes them with
 * it; the object itself keeps only the tab, factory, id and precision.
 */
public class Connex1ToxicGasTabWidget {

	// resource
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	private static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

	// GUI
	private CTabItem regulor1Item;

	// values
	private int precision = 1;

	// factory
	private FMGUIFactory factory;

	/**
	 * Prefix of every setting key built here (with id CO the low alarm key is CO_Alarm1SetPoint);
	 * the constructor also uses it as the gas name for message lookups.
	 */
	private String configId;

	/**
	 * When first is true the tab is inserted at index 0 so it leads the folder; otherwise it is
	 * appended after the existing tabs.
	 */
	public Connex1ToxicGasTabWidget(FMGUIFactory factory, String configId, CTabFolder sensorFolder, boolean first) {
		if (first)
			this.regulor1Item = new CTabItem(sensorFolder, SWT.NONE, 0);
		else
			this.regulor1Item = new CTabItem(sensorFolder, SWT.NONE);

		this.factory = factory;
		this.configId = configId;

		String gasName = configId;
		// The -1 bounds stay in place for an unrecognised gas, which also gets precision 0.
		double alarmMin = -1;
		double alarmMax = -1;
		double alarmMgPerM3Min = -1;
		double alarmMgPerM3Man = -1;

		// Each known gas sets the precision and ppm range used by every set-point box below; for
		// CO, set points run from 15 to 1000 ppm and are shown without decimals.
		if (gasName.equals("CO")) {
			precision = 0;
			alarmMin = 15.0;
			alarmMax = 1000.0;
			alarmMgPerM3Min = 18.0;
			alarmMgPerM3Man = 1165.0;
		} else if (gasName.equals("LowRangeH2S")) {
			precision = 1;
			alarmMin = 0.7;
			alarmMax = 10.0;
			alarmMgPerM3Min = 0.7;
			alarmMgPerM3Man = 14.1;
		} else if (gasName.equals("LowRangeSO2")) {
			precision = 2;
			alarmMin = 0.2;
			alarmMax = 10.0;
			alarmMgPerM3Min = 0.3;
			alarmMgPerM3Man = 26.64;
		} else if (gasName.equals("H2S")) {
			precision = 0;
			alarmMin = 2.0;
			alarmMax = 250.0;
			alarmMgPerM3Min = 3.0;
			alarmMgPerM3Man = 354.0;
		} else if (gasName.equals("SO2")) {
			precision = 1;
			alarmMin = 1.5;
			alarmMax = 100.0;
			alarmMgPerM3Min = 2.7;
			alarmMgPerM3Man = 266.5;
		} else {
			precision = 0;
		}

		// The tab title is the localized text for the gas key itself.
		regulor1Item.setText(guiMsgResource.getMessage(gasName));

		// main group
		Composite tabComposite = new Composite(sensorFolder, SWT.NONE);
		tabComposite.setLayout(new GridLayout());

		Composite labelComposite = new Composite(tabComposite, SWT.NONE);
		labelComposite.setLayout(new GridLayout());
		// setup font
		final Font boldFont = new Font(labelComposite.getDisplay(), "Arial", 8, SWT.BOLD);
		// An SWT Font is an operating-system resource that is not freed automatically, so it is
		// disposed together with the tab content; every bold label in this tab shares this one
		// font.
		tabComposite.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				boldFont.dispose();
			}
		});
		Label label = new Label(labelComposite, SWT.BOLD);
		label.setFont(boldFont);
		// The heading uses a separate key, for example CO_Full_Name.
		label.setText(guiMsgResource.getMessage(gasName + "_Full_Name"));

		Composite regulor1Composite = new Composite(tabComposite, SWT.NONE);
		GridLayout gridLayout5 = new GridLayout();
		gridLayout5.makeColumnsEqualWidth = true;
		regulor1Composite.setLayout(gridLayout5);
		regulor1Composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The content composite was created with the folder as its parent because SWT requires a
		// CTabItem's control to be a child of its folder.
		regulor1Item.setControl(tabComposite);

		// Alarm Settings
		Composite composite3 = new Composite(regulor1Composite, SWT.BORDER);
		GridLayout gridLayout6 = new GridLayout();
		// Two columns, so the heading and the separator below set horizontalSpan 2 to stretch
		// across both.
		gridLayout6.numColumns = 2;
		gridLayout6.horizontalSpacing = IXUIConstants.spacing;
		composite3.setLayout(gridLayout6);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		composite3.setLayoutData(gridData);

		Label specificProfileLabel = new Label(composite3, SWT.BOLD);
		specificProfileLabel.setFont(boldFont);
		specificProfileLabel.setText(guiMsgResource.getMessage("AlarmSettings"));
		GridData gridData2 = new GridData();
		gridData2.horizontalSpan = 2;
		specificProfileLabel.setLayoutData(gridData2);

		Label spacer2 = new Label(composite3, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData gridData3 = new GridData(GridData.FILL_HORIZONTAL);
		gridData3.horizontalSpan = 2;
		spacer2.setLayoutData(gridData3);

		// Must run after precision and factory are assigned, because the alarm boxes read both
		// fields.
		createAlarmSettingForProfile(composite3, alarmMin, alarmMax, alarmMgPerM3Min, alarmMgPerM3Man);

		Composite generalSettingGroup = new Composite(regulor1Composite, SWT.BORDER);
		generalSettingGroup.setLayout(new GridLayout());

		Label commonProfileLabel = new Label(generalSettingGroup, SWT.BOLD);
		commonProfileLabel.setFont(boldFont);
		commonProfileLabel.setText(guiMsgResource.getMessage("SensorSettings"));

		Label spacer1 = new Label(generalSettingGroup, SWT.HORIZONTAL | SWT.SEPARATOR);
		spacer1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite composite = new Composite(generalSettingGroup, SWT.NONE);
		GridLayout gridLayout4 = new GridLayout();
		gridLayout4.numColumns = 2;
		composite.setLayout(gridLayout4);

		Group sensorConfigurationGroup = new Group(composite, SWT.NONE);
		sensorConfigurationGroup.setText(guiMsgResource.getMessage("sensor_config_group"));
		sensorConfigurationGroup.setLayout(new GridLayout());

		Composite composite2 = new Composite(sensorConfigurationGroup, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		composite2.setLayout(gridLayout2);

		// Produces keys such as CO_AutoZero and CO_LowAlarmAcknowledgement.
		factory.createLabeledCheckBox(configId + "_" + "AutoZero", composite2, "AutoZero");

		factory.createLabeledCheckBox(configId + "_" + "LowAlarmAcknowledgement", composite2, "LowAlarmAcknowledgement");

		Composite composite4 = new Composite(sensorConfigurationGroup, SWT.NONE);
		GridLayout gridLayout3 = new GridLayout();
		gridLayout3.numColumns = 2;
		composite4.setLayout(gridLayout3);

		factory.createSmallLabeledTextBox(configId + "_" + "STELPeriod", composite4, "STELPeriod", "minutes", 0, 5.0, 15.0);

		// Kept final so the TWA method listener below can reach it.
		final LabeledNumberTextBoxWidget TWAPeriodTextBox = factory.createSmallLabeledTextBox(
				configId + "_" + "TWAPeriod", composite4, "TWAPeriod", "hours", 0, 4.0, 16.0);

		final LabeledDropDownWidget twaMethodDropDown = factory.createSmallLabeledDropDown(configId + "_" + "TWAMethod",
				composite4, "TWAMethod", new String[] { "OSHA", "ACGIH" }, true, new int[] { 1, 0 });
		twaMethodDropDown.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Index 1 is ACGIH by the item order above. ACGIH forces the period to 8 and locks
				// the box; switching back to OSHA only re-enables it and leaves the 8 in place.
				boolean isACGIH = twaMethodDropDown.getSelectionIndex() == 1;
				if (isACGIH) {
					TWAPeriodTextBox.setValue("8");
				}
				TWAPeriodTextBox.setEnable(!isACGIH);
			}
		});

		// Constructed only for the widgets it adds to composite, where it sits beside the sensor
		// configuration group in the two-column layout, using ppm and the gas's precision.
		new Connex1CalAndBumpWidget(factory, composite, configId, "ppm", precision);
	}

	/**
	 * Lays out a three-column group: a header row of a blank cell, ppm and Disabled, then one row
	 * per alarm made of a caption label followed by the factory-made set-point box. The low, high,
	 * TWA and STEL boxes all share the same precision and ppm range.
	 */
	private void createAlarmSettingForProfile(final Composite parent, double alarmMin, double alarmMax, double alarmMgPerM3Min,
			double alarmMgPerM3Man) {

		Group alarmComposite = new Group(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		alarmComposite.setLayout(gridLayout);
		alarmComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

		// Empty cell above the caption column so the ppm and Disabled headings line up over the
		// boxes.
		new Label(alarmComposite, SWT.NONE);

		Label ppmLabel = new Label(alarmComposite, SWT.NONE);
		ppmLabel.setText(guiMsgResource.getMessage("ppm"));
		ppmLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		Label disableLabel = new Label(alarmComposite, SWT.NONE);
		disableLabel.setText(guiMsgResource.getMessage("Disabled"));
		disableLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		Label alarm1Label = new Label(alarmComposite, SWT.NONE);
		alarm1Label.setText(guiMsgResource.getMessage("lowAlarm"));

		// The cast relies on the factory returning the disable-capable box; any other type would
		// throw ClassCastException here.
		final LabeledNumberTextBoxDisableWidget Alarm1SetPointPPMTextBox = (LabeledNumberTextBoxDisableWidget) factory.createAlarmSetPointDisableTextBox(configId + "_"
				+ "Alarm1SetPoint", alarmComposite, "Alarm1", "ppm", precision, alarmMin, alarmMax);

		Label alarm2Label = new Label(alarmComposite, SWT.NONE);
		alarm2Label.setText(guiMsgResource.getMessage("highAlarm"));

		final LabeledNumberTextBoxDisableWidget Alarm2SetPointPPMTextBox = (LabeledNumberTextBoxDisableWidget) factory.createAlarmSetPointDisableTextBox(configId + "_"
				+ "Alarm2SetPoint", alarmComposite, "Alarm2", "ppm", precision, alarmMin, alarmMax);

		Alarm1SetPointPPMTextBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (event.data != null) {
					//the selection is updated by others
					return;
				}
				
				// getSelection reports each box's state under the Disabled column, so this fires
				// only when the change leaves both low and high alarms disabled.
				if (Alarm1SetPointPPMTextBox.getSelection() && Alarm2SetPointPPMTextBox.getSelection()) {
					// asyncExec opens the dialog after the current selection event finishes rather
					// than inside the listener; Display.getCurrent is non-null because SWT
					// listeners run on the UI thread.
					Display.getCurrent().asyncExec(new Runnable() {
						@Override
						public void run() {
							MessageBox box = new MessageBox(parent.getShell(), SWT.YES | SWT.NO);
							box.setMessage(dialogMsgResource.getMessage("DisableBothAlarmWarning"));
							int result = box.open();
							// Answering NO clears only the box that was just changed, so the alarm
							// disabled earlier stays disabled.
							if (result == SWT.NO) {
								Alarm1SetPointPPMTextBox.setSelection(false);
							}
						}
					});
				}

			}
		});

		// Mirror of the low-alarm listener with the roles swapped, so either order of disabling
		// leads to the same prompt.
		Alarm2SetPointPPMTextBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (event.data != null) {
					//the selection is updated by others
					return;
				}
				
				if (Alarm1SetPointPPMTextBox.getSelection() && Alarm2SetPointPPMTextBox.getSelection()) {
					Display.getCurrent().asyncExec(new Runnable() {
						@Override
						public void run() {
							MessageBox box = new MessageBox(parent.getShell(), SWT.YES | SWT.NO);
							box.setMessage(dialogMsgResource.getMessage("DisableBothAlarmWarning"));
							int result = box.open();
							if (result == SWT.NO) {
								Alarm2SetPointPPMTextBox.setSelection(false);
							}
						}
					});
				}
			}
		});

		Label twaLabel = new Label(alarmComposite, SWT.NONE);
		twaLabel.setText(guiMsgResource.getMessage("twaAlarm"));
		// The TWA and STEL set points take the same range as the low and high alarms and are not
		// checked against them.
		factory.createAlarmSetPointDisableTextBox(configId + "_" + "TWASetPoint", alarmComposite, "TWAAlarm", "ppm", precision, alarmMin,
				alarmMax);

		Label stelLabel = new Label(alarmComposite, SWT.NONE);
		stelLabel.setText(guiMsgResource.getMessage("stelAlarm"));
		factory.createAlarmSetPointDisableTextBox(configId + "_" + "STELSetPoint", alarmComposite, "STELAlarm", "ppm", precision, alarmMin,
				alarmMax);

		new Label(alarmComposite, SWT.NONE);
	}

	/**
	 * Returns the tab created in the constructor.
	 */
	public CTabItem getTabItem() {
		return regulor1Item;
	}

}
