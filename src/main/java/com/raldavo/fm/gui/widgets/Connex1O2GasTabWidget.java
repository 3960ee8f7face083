/*
 * Builds the O2 sub-tab of a gas tab folder. The constructor creates the tab item, then an
 * alarm-settings section filled by createAlarmForProfile, then a sensor-settings section of check
 * boxes and number boxes. All of these are made through the factory, with names prefixed by
 * configId and an underscore. It also wires confirmation dialogs: one when the calibration
 * interval is set to 0 or above 180 days, and one whenever either O2 alarm is switched to
 * disabled. Each dialog is queued with asyncExec so it opens after the triggering event is
 * handled, and answering No puts the control back.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.IXUIConstants;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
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
 * Tab item holding the alarm and sensor settings of the O2 gas in a Connex1 profile.
 */
public class Connex1O2GasTabWidget {
	Logger log = Logger.getLogger("Connex1O2GasTabWidget");
	private static final ResourceLocator guiMsgResource = MessageResourceFactory
			.getGUIMessageResource();
	private static final ResourceLocator dialogMsgResource = MessageResourceFactory
			.getDialogMessageResource();
	/**
	 * The tab item created in the constructor and returned by getTabItem; its control is the whole
	 * composite built below.
	 */
	private CTabItem regulor1Item;

	/**
	 * Constructs a new O2 gas tab.
	 * 
	 * @param factory
	 *            FMGUIFactory object to help create control.
	 * @param sensorFolder
	 *            the tab folder in which this tab item is created and inserted
	 *            in.
	 * @param configId
	 *            the prefix put before the name of each control in the widget.
	 * @param first
	 *            whether the tab item is inserted at the first position.
	 */
	public Connex1O2GasTabWidget(final FMGUIFactory factory,
			final String configId, final CTabFolder sensorFolder,
			boolean first) {
		// With first set, the item goes in at index 0 of the folder; otherwise it is appended
		// after the existing tabs.
		if (first) {
			regulor1Item = new CTabItem(sensorFolder, SWT.NONE, 0);
		} else {
			regulor1Item = new CTabItem(sensorFolder, SWT.NONE);
		}
		regulor1Item.setText(guiMsgResource.getMessage("O2"));
		Composite regulor11Comp = new Composite(sensorFolder, SWT.NONE);

		regulor11Comp.setLayout(new GridLayout());
		Composite labelComposite = new Composite(regulor11Comp, SWT.NONE);
		labelComposite.setLayout(new GridLayout());
		Label specificProfileLabel1 = new Label(labelComposite, SWT.BOLD);
		// One bold font is shared by all three section headings, so it is disposed only when the
		// tab's root composite is disposed; SWT fonts hold native resources that garbage
		// collection does not free.
		final Font boldFont = new Font(labelComposite.getDisplay(),
				"Arial", 8, SWT.BOLD);
		regulor11Comp.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				boldFont.dispose();
			}
		});
		specificProfileLabel1.setFont(boldFont);
		specificProfileLabel1.setText(guiMsgResource.getMessage("O2_Full_Name")
				);
		Composite regulor1JunkComposit = new Composite(regulor11Comp, SWT.NONE);
		GridLayout regulor1JunkLayout = new GridLayout();
		regulor1JunkLayout.makeColumnsEqualWidth = true;
		regulor1JunkComposit.setLayout(regulor1JunkLayout);

		// The item shows the root composite, so everything built under regulor11Comp becomes the
		// tab's content.
		regulor1Item.setControl(regulor11Comp);
		regulor1JunkComposit.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		// The default one-column layout of regulor1JunkComposit stacks its children vertically:
		// the alarm section, then the sensor section, then the last, empty composite.
		Composite alarmAndSensorComposite = new Composite(regulor1JunkComposit,
				SWT.BORDER);
		alarmAndSensorComposite.setLayout(new GridLayout());
		GridData data1 = new GridData();
		data1.horizontalAlignment = GridData.FILL;
		alarmAndSensorComposite.setLayoutData(data1);
		Label specificProfileLabel2 = new Label(alarmAndSensorComposite,
				SWT.BOLD);
		specificProfileLabel2.setFont(boldFont);
		specificProfileLabel2.setText(guiMsgResource
				.getMessage("AlarmSettings"));
		Label label = new Label(alarmAndSensorComposite, SWT.SEPARATOR
				| SWT.HORIZONTAL);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Group measRangeGroup = new Group(alarmAndSensorComposite, SWT.NONE);
		GridLayout measRangeGroupComplexLayout = new GridLayout();
		measRangeGroupComplexLayout.numColumns = 1;
		measRangeGroupComplexLayout.horizontalSpacing = IXUIConstants.spacing;
		measRangeGroup.setLayout(measRangeGroupComplexLayout);
		measRangeGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		// Fills the group with the heading row and the low and high O2 alarm rows.
		createAlarmForProfile(factory, configId, measRangeGroup);

		Composite alarmComposite = new Composite(regulor1JunkComposit,
				SWT.BORDER);
		alarmComposite.setLayout(new GridLayout());
		Label specificProfileLabel3 = new Label(alarmComposite, SWT.BOLD);
		specificProfileLabel3.setFont(boldFont);
		specificProfileLabel3.setText(guiMsgResource
				.getMessage("SensorSettings"));
		Label label2 = new Label(alarmComposite, SWT.SEPARATOR
				| SWT.HORIZONTAL);
		label2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite profilesComposite = new Composite(alarmComposite, SWT.NONE);
		GridLayout profilesCompositeLayout = new GridLayout();
		// Two columns put the sensor group and the calibration and bump group side by side.
		profilesCompositeLayout.numColumns = 2;
		profilesComposite.setLayout(profilesCompositeLayout);

		Group sensorGroup = new Group(profilesComposite, SWT.NONE);
		sensorGroup.setText(guiMsgResource.getMessage("sensor_config_group"));

		GridLayout agilityGroupLayout = new GridLayout();
		agilityGroupLayout.numColumns = 2;
		sensorGroup.setLayout(agilityGroupLayout);
		sensorGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		// Control names follow the pattern configId_key, so a configId of "Cfg1" gives
		// "Cfg1_O2208base" and "Cfg1_AutoZero".
		factory.createLabeledCheckBox(configId + "_" + "O2208base", sensorGroup,
				"O2208base");
		factory.createLabeledCheckBox(configId + "_" + "AutoZero", sensorGroup, "AutoZero");


		Group agilityGroup = new Group(profilesComposite, SWT.NONE);
		agilityGroup.setText(guiMsgResource
				.getMessage("CalibrationandBumpSetupTitle"));

		GridLayout layoutRegulor11 = new GridLayout();
		layoutRegulor11.numColumns = 2;
		agilityGroup.setLayout(layoutRegulor11);
		agilityGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		factory.createSmallLabeledTextBox(configId + "_" + "CalGasConcentration", agilityGroup,
				"CalGasConcentration", "%O2", 1, 5, 19);
		// The interval and reminder boxes are kept in finals because the listeners below read them
		// and reset their values.
		final LabeledNumberTextBoxWidget calIntervalTextBox = factory.createSmallLabeledTextBox(
				configId + "_" + "CalInterval", agilityGroup, "CalInterval",
				"days", 0, 0, 365);
		final LabeledNumberTextBoxWidget calReminderTextBox = factory.createSmallLabeledTextBox(
				configId + "_" + "CalReminder", agilityGroup, "CalReminder",
				"days", 0, 0, 365);
		factory.createSmallLabeledTextBox(configId + "_" + "BumpThreshold",
				agilityGroup, "BumpThreshold", "%", 0, 80, 95);

		// Warns when the interval is left at 0 or set above 180 up to 365. For example, 200 or 0
		// opens the dialog, while 180 or 90 does not.
		calIntervalTextBox.addfocusLostListener(new FocusListener() {
			// This is the value restored on No. focusGained overwrites it with the box's value
			// each time the box is entered, so the 180 is used only if focus is lost with no prior
			// gain.
			double origianlValue = 180;
			public void focusLost(FocusEvent arg0) {
				try {
					// After a Yes the box is marked confirmed, and later focus losses skip the
					// check while isConfirmed() stays true.
					if (!calIntervalTextBox.isConfirmed()) {
						double v = calIntervalTextBox.getDoubleValue();
						if (v == 0 || (v > 180 && v <= 365)) {
							// The dialog is deferred with asyncExec so it opens once the focus
							// change has finished, not inside the focus-lost callback.
							Display.getCurrent().asyncExec(new Runnable() {
								public void run() {
									MessageBox messageBox = new MessageBox(
											sensorFolder.getShell(),
											SWT.YES | SWT.NO);
									messageBox
											.setMessage(dialogMsgResource
													.getMessage("CalIntervalWarning"));
									int buttonID = messageBox.open();
									// No restores the value captured on focus gain and returns
									// focus to the box so another value can be entered.
									if (buttonID == SWT.NO) {
										calIntervalTextBox
												.setValue(origianlValue);
										calIntervalTextBox.setFocus();
									} else {
										calIntervalTextBox.setConfirmed(true);
									}
								}
							});
						}
					}
				} catch (Exception e) {
					// Any exception while reading the value or scheduling the dialog is logged,
					// and the focus change goes ahead without a prompt.
					log.error("Error: ", e);
				}
			}

			public void focusGained(FocusEvent arg0) {
				origianlValue = calIntervalTextBox.getDoubleValue();

			}

		});

		factory.createSmallLabeledTextBox(configId + "_" + "BumpInterval",
				agilityGroup, "BumpInterval", "days", 0, 0, 365);
		// A second focus-lost listener, shared by the reminder and interval boxes. It is
		// registered after the warning listener, so SWT calls it second on the interval box.
		IXCalReminderListener listner = new IXCalReminderListener(
				calReminderTextBox, calIntervalTextBox);
		calReminderTextBox.addfocusLostListener(listner);
		calIntervalTextBox.addfocusLostListener(listner);

		Composite regulor11Junk1Comp = new Composite(regulor1JunkComposit, SWT.NONE);
		regulor11Junk1Comp.setLayout(new GridLayout());
		regulor11Junk1Comp.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
	}

	/**
	 * Builds a three-column grid inside measRangeGroup holding a heading row and the low and high
	 * O2 alarm rows. It then attaches a listener to each alarm that asks for confirmation before
	 * the alarm stays disabled.
	 */
	private void createAlarmForProfile(final FMGUIFactory factory,
			final String configId, final Group measRangeGroup) {
		Composite compositeMaster6 = new Group(measRangeGroup, SWT.NONE);
		GridLayout FullScaleRangeCompositeLayout = new GridLayout();
		FullScaleRangeCompositeLayout.numColumns = 3;
		compositeMaster6.setLayout(FullScaleRangeCompositeLayout);

		// The blank label fills the top-left cell so the "%O2" and "Disabled" headings fall in the
		// second and third columns.
		Label label1 = new Label (compositeMaster6, SWT.NONE);
		Label label2 = new Label (compositeMaster6, SWT.NONE);
		label2.setText(guiMsgResource.getMessage("%O2"));
		label2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Label label3 = new Label (compositeMaster6, SWT.NONE);
		label3.setText(guiMsgResource.getMessage("Disabled"));
		label3.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
	

		Label label4 = new Label (compositeMaster6, SWT.NONE);
		label4.setText(guiMsgResource.getMessage("lowAlarm"));
		// Alarm1 is the low alarm and Alarm2 the high alarm; both come from the same factory call
		// and differ only in name, row label and the last numeric argument.
		final LabeledNumberTextBoxDisableWidget Alarm1SetPointPPMTextBox = (LabeledNumberTextBoxDisableWidget) factory
		.createAlarmSetPointDisableTextBox(configId + "_" + "Alarm1SetPoint",
				compositeMaster6, "Alarm1", "%O2", 1, 0.5,
				25, 19.5);
		
		Label label5 = new Label (compositeMaster6, SWT.NONE);
		label5.setText(guiMsgResource.getMessage("highAlarm"));
		final LabeledNumberTextBoxDisableWidget Alarm2SetPointPPMTextBox = (LabeledNumberTextBoxDisableWidget) factory
		.createAlarmSetPointDisableTextBox(configId + "_" + "Alarm2SetPoint",
				compositeMaster6, "Alarm2", "%O2", 1,
				0.5, 25, 23.5);
		Alarm1SetPointPPMTextBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Selection events carrying a data object return here, so only events with null
				// data can lead to a dialog.
				if (arg0.data != null) {
					return;
				}
				// Only the change to checked prompts; unchecking gets no dialog. For example,
				// checking Disabled on the low alarm opens the warning, and No unchecks it again.
				if (Alarm1SetPointPPMTextBox.getSelection() == true) {
					Display.getCurrent().asyncExec(new Runnable() {
						public void run() {
							MessageBox messageBox = new MessageBox(
									measRangeGroup.getShell(), SWT.YES
											| SWT.NO);
							messageBox.setMessage(dialogMsgResource
									.getMessage("DisableO2AlarmWarning"));
							int buttonID = messageBox.open();
							if (buttonID == SWT.NO) {								
								Alarm1SetPointPPMTextBox.setSelection(false);
							}
						}
					});
				}
			}
		});

		// Same confirmation flow as for the low alarm, applied to the high alarm.
		Alarm2SetPointPPMTextBox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				if (arg0.data != null) {
					return;
				}
				if (Alarm2SetPointPPMTextBox.getSelection() == true) {
					Display.getCurrent().asyncExec(new Runnable() {
						public void run() {
							MessageBox messageBox = new MessageBox(
									measRangeGroup.getShell(), SWT.YES
											| SWT.NO);
							messageBox.setMessage(dialogMsgResource
									.getMessage("DisableO2AlarmWarning"));
							int buttonID = messageBox.open();
							if (buttonID == SWT.NO) {								
								Alarm2SetPointPPMTextBox.setSelection(false);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Returns the tab item created by the constructor.
	 */
	public CTabItem getTabItem() {
		return regulor1Item;
	}

	 
}
