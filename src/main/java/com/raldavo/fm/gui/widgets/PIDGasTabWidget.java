/*
 * Builds the PID tab of a sensor tab folder, which has a title, an upper bordered area with alarm
 * panels for Profile1 and Profile2 side by side, and a lower area with common sensor settings and
 * a note. Every input is created through the factory with a key built from configId, so values are
 * bound by those keys. The factory registers each profile panel under
 * "ProfileN_<configId>_AlarmSetPointForSelectedGases", and the correction-factor listener looks
 * the panels up again under that same key. The listener rebuilds both panels' gas rows when the
 * gas list changes. Selecting a target gas highlights the matching row in both panels.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.event.EventListener;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PIDGasTabWidget {
	private CTabItem regulor1Item;
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();

	public PIDGasTabWidget(final FMGUIFactory factory, final String configId, CTabFolder sensorFolder,
			boolean first) {
		// A first tab is inserted at index 0; any other tab is appended after the existing tabs.
		if (first) {
			regulor1Item = new CTabItem(sensorFolder, SWT.NONE, 0);
		} else {
			regulor1Item = new CTabItem(sensorFolder, SWT.NONE);
		}
		regulor1Item.setText(guiMsgResource.getMessage("m5_pid_tab"));

		Composite tabComposite = new Composite(sensorFolder, SWT.NONE);
		tabComposite.setLayout(new GridLayout());
		tabComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// These fonts are created here and are not owned by any widget, so the dispose listener
		// frees them when the tab composite is disposed.
		final Font boldFont = new Font(tabComposite.getDisplay(), "Arial", 8, SWT.BOLD);
		final Font noteFont = new Font(tabComposite.getDisplay(), "Arial", 9, SWT.BOLD);
		tabComposite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				boldFont.dispose();
				noteFont.dispose();
			}
		});

		Composite labelComposite = new Composite(tabComposite, SWT.NONE);
		labelComposite.setLayout(new GridLayout());
		Label fullNameLabel = new Label(labelComposite, SWT.BOLD);
		fullNameLabel.setFont(boldFont);
		fullNameLabel.setText(guiMsgResource.getMessage("PID_Full_Name"));

		final Composite regulor1Composite = new Composite(tabComposite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.makeColumnsEqualWidth = true;
		regulor1Composite.setLayout(layout);
		regulor1Composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// The tab shows tabComposite, which holds the title and everything below it.
		regulor1Item.setControl(tabComposite);

		// Two columns: the heading and separator span both, then each profile panel takes one
		// column.
		Composite composite9 = new Composite(regulor1Composite, SWT.BORDER);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		composite9.setLayout(gridLayout);

		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		composite9.setLayoutData(gridData);

		Label specificProfileLabel = new Label(composite9, SWT.BOLD);
		specificProfileLabel.setFont(boldFont);
		specificProfileLabel.setText(guiMsgResource.getMessage("AlarmSettingsbyProfile"));

		GridData gridData2 = new GridData();
		gridData2.horizontalSpan = 2;
		specificProfileLabel.setLayoutData(gridData2);

		Label spacer2 = new Label(composite9, SWT.SEPARATOR | SWT.HORIZONTAL);
		spacer2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridData gridData3 = new GridData();
		gridData3.horizontalSpan = 2;
		gridData3.horizontalAlignment = GridData.FILL;
		spacer2.setLayoutData(gridData3);

		// Both panels are added to composite9 in order, so Profile1 sits left of Profile2; the
		// returned widgets are kept for the target-gas listener.
		final PIDAlarmSetpointsWidget alarmProfile1 = createAlarmForProfile(factory, configId, "Profile1", composite9);
		final PIDAlarmSetpointsWidget alarmProfile2 = createAlarmForProfile(factory, configId, "Profile2", composite9);

		Composite bottomHalf = new Composite(regulor1Composite, SWT.NONE);
		GridLayout bottomHalfLayout = new GridLayout();
		bottomHalfLayout.numColumns = 2;
		bottomHalf.setLayout(bottomHalfLayout);

		Composite generalSettingGroup = new Composite(bottomHalf, SWT.BORDER);
		generalSettingGroup.setLayout(new GridLayout());
		Label commonProfileLabel = new Label(generalSettingGroup, SWT.BOLD);
		commonProfileLabel.setFont(boldFont);
		commonProfileLabel.setText(guiMsgResource.getMessage("CommonProfileSettingsforSmartSensor"));

		Label spacer1 = new Label(generalSettingGroup, SWT.SEPARATOR | SWT.HORIZONTAL);
		spacer1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite noteComposite = new Composite(bottomHalf, SWT.BORDER);
		noteComposite.setLayout(new GridLayout());
		Text note = new Text(noteComposite, SWT.WRAP);
		note.setFont(noteFont);
		note.setText(guiMsgResource.getMessage("PIDTabNote"));

		GridData noteLayout = new GridData();
		noteLayout.widthHint = 180;
		noteLayout.heightHint = 140;
		note.setLayoutData(noteLayout);

		// Two columns: the sensor group on the left, and on the right the calibration and bump
		// widget added at the end of the constructor.
		Composite composite7 = new Composite(generalSettingGroup, SWT.NONE);
		GridLayout gridLayout6 = new GridLayout();
		gridLayout6.numColumns = 2;
		composite7.setLayout(gridLayout6);

		Group sensorGroup = new Group(composite7, SWT.NONE);
		sensorGroup.setText(guiMsgResource.getMessage("sensor_config_group"));
		sensorGroup.setLayout(new GridLayout());

		Composite composite3 = new Composite(sensorGroup, SWT.NONE);
		composite3.setLayout(new GridLayout());
		composite3.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

		Composite composite2 = new Composite(composite3, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		composite2.setLayout(gridLayout2);
		composite2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The checkboxes are bound to the keys configId_Enable, configId_AutoZero and
		// configId_LowAlarmAcknowledgement.
		factory.createLabeledCheckBox(configId + "_"
				+ "Enable", composite2, "mx_O2_sensorDisabled");
		factory.createLabeledCheckBox(configId + "_"
				+ "AutoZero", composite2, "AutoZero");
		factory.createLabeledCheckBox(configId + "_"
				+ "LowAlarmAcknowledgement", composite2, "LowAlarmAcknowledgement");

		Composite composite4 = new Composite(composite3, SWT.NONE);
		GridLayout gridLayout3 = new GridLayout();
		gridLayout3.numColumns = 2;
		composite4.setLayout(gridLayout3);
		composite4.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// The STEL period is limited to 5–15 minutes and the TWA period to 4–16 hours.
		factory.createSmallLabeledTextBox(configId + "_"
				+ "STELPeriod", composite4, "STELPeriod", "minutes", 0, 5.0D, 15.0D);
		final LabeledNumberTextBoxWidget twaPeriodTextBox = factory.createSmallLabeledTextBox(configId + "_"
				+ "TWAPeriod", composite4, "TWAPeriod", "hours", 0, 4.0D, 16.0D);
		final LabeledDropDownWidget twaMethodDropDown = factory.createSmallLabeledDropDown(configId + "_"
				+ "TWAMethod", composite4, "TWAMethod", new String[] {
				"NotApplicable", "OSHA", "ACGIH" });
		// Index 2 ("ACGIH") fixes the TWA period at 8 and locks it; index 0 ("NotApplicable") sets
		// it to 0 and locks it; "OSHA" restores the value the box was loaded with and unlocks it.
		twaMethodDropDown.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				if (twaMethodDropDown.getSelectionIndex() == 2) {
					twaPeriodTextBox.setValue("8");
					twaPeriodTextBox.setEnable(false);
				} else if (twaMethodDropDown.getSelectionIndex() == 0) {
					twaPeriodTextBox.setValue("0");
					twaPeriodTextBox.setEnable(false);
				} else {
					twaPeriodTextBox.setValue(twaPeriodTextBox.getOriginalValue());
					twaPeriodTextBox.setEnable(true);
				}
			}
		});
		String dataDir = Util.getApplicationProperties("config.data.device");
		Map<String, String> correctionFactors = Util.readNVFile(dataDir + "/PID_CorrectionFactors.BWT",
				"");

		// Spans both columns of composite4 and holds the correction-factor dropdown and its button
		// in a three-column grid.
		Composite cfComp = new Composite(composite4, SWT.NULL);
		GridLayout layout2 = new GridLayout();
		layout2.numColumns = 3;
		cfComp.setLayout(layout2);
		GridData gridData1 = new GridData(GridData.FILL_HORIZONTAL);
		gridData1.horizontalSpan = 2;
		cfComp.setLayoutData(gridData1);
		final LabeledCorrectionFactorDropDownWithButtonWidget correctionFactorSelection = factory.createCorrectionFactorDropDownWithButtonWidget(configId + "_"
				+ "CorrectionFactors", cfComp, "TargetGas", correctionFactors, 20);

		// The event data is a list of string arrays whose first element is a gas name. Both
		// profile panels are rebuilt with that list in the same order. The panels are fetched from
		// the factory under the keys that createAlarmForProfile used to register them.
		correctionFactorSelection.addEventListener(new EventListener() {
			public void notify(Object data) {
				List<String[]> values = (List) data;
				ArrayList<String> gases = new ArrayList<String>();
				for (String[] strings : values) {
					gases.add(strings[0]);
				}

				PIDAlarmSetpointsWidget pidProfile1 = (PIDAlarmSetpointsWidget) factory.getControl("Profile1_" + configId + "_"
						+ "AlarmSetPointForSelectedGases");
				PIDAlarmSetpointsWidget pidProfile2 = (PIDAlarmSetpointsWidget) factory.getControl("Profile2_" + configId + "_"
						+ "AlarmSetPointForSelectedGases");
				pidProfile1.refresh(gases);
				pidProfile2.refresh(gases);
			}
		});
		// A negative index means nothing is selected and is ignored; any other index is passed
		// straight through as the row index in both panels.
		correctionFactorSelection.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				int selectionIndex = correctionFactorSelection.getSelectionIndex();
				if (selectionIndex >= 0) {
					alarmProfile1.setTargetGas(selectionIndex);
					alarmProfile2.setTargetGas(selectionIndex);
				}
			}
		});
		new IXCalAndBumpWidget(factory, composite7, configId, "ppm", 1);
	}

	/**
	 * Lays out a five-column group: a title and a separator spanning all five columns, then a
	 * header row (Gases, low, high, TWA, STEL). Next comes a row with a blank cell, the alarm 1
	 * and alarm 2 type dropdowns and two blanks, which places each dropdown under its alarm
	 * column. The set-point widget then appends one five-cell row per gas to this same group.
	 */
	private PIDAlarmSetpointsWidget createAlarmForProfile(FMGUIFactory factory, String configId, String profile,
			Composite parent) {
		Group alarmComposite = new Group(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 5;
		GridData gridData2 = new GridData();
		gridData2.verticalAlignment = GridData.FILL;
		gridData2.grabExcessVerticalSpace = true;
		alarmComposite.setLayoutData(gridData2);
		alarmComposite.setLayout(gridLayout);

		Label label = new Label(alarmComposite, SWT.NONE);
		label.setText(profile);
		GridData gridData4 = new GridData();
		gridData4.horizontalSpan = 5;
		gridData4.horizontalAlignment = GridData.CENTER;
		label.setLayoutData(gridData4);

		Label spacer5 = new Label(alarmComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gridData3 = new GridData();
		gridData3.horizontalSpan = 5;
		gridData3.horizontalAlignment = GridData.FILL;
		spacer5.setLayoutData(gridData3);

		// The title label is registered with the factory as "<profile>_ProfileName", with UTF-16BE
		// passed as its encoding.
		factory.addProfileControl(profile + "_"
				+ "ProfileName", label, "UTF-16BE");

		Label gasLabel = new Label(alarmComposite, SWT.NONE);
		gasLabel.setText(guiMsgResource.getMessage("Gases"));

		Label alarm1Label = new Label(alarmComposite, SWT.NONE);
		alarm1Label.setText(guiMsgResource.getMessage("lowAlarm"));
		alarm1Label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		Label alarm2Label = new Label(alarmComposite, SWT.NONE);
		alarm2Label.setText(guiMsgResource.getMessage("highAlarm"));
		alarm2Label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		Label twaLabel = new Label(alarmComposite, SWT.NONE);
		twaLabel.setText(guiMsgResource.getMessage("TWA"));
		twaLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		Label stelLabel = new Label(alarmComposite, SWT.NONE);
		stelLabel.setText(guiMsgResource.getMessage("STEL"));
		stelLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		new Label(alarmComposite, SWT.NONE);

		Composite composite5 = new Composite(alarmComposite, SWT.NONE);
		GridLayout gridLayout4 = new GridLayout();
		gridLayout4.numColumns = 2;
		composite5.setLayout(gridLayout4);
		LabeledDropDownWidget alarmType1Dropdown = factory.createLabeledAlarmTypeDropdown(profile + "_"
				+ configId + "_" + "Alarm1Type", composite5, "Type");

		Composite composite6 = new Composite(alarmComposite, SWT.NONE);
		GridLayout gridLayout5 = new GridLayout();
		gridLayout5.numColumns = 2;
		composite6.setLayout(gridLayout5);
		LabeledDropDownWidget alarmType2Dropdown = factory.createLabeledAlarmTypeDropdown(profile + "_"
				+ configId + "_" + "Alarm2Type", composite6, "Type");

		new Label(alarmComposite, SWT.NONE);

		new Label(alarmComposite, SWT.NONE);

		// This key must match the lookup in the correction-factor listener, or that listener will
		// not find the panel.
		return factory.createPIDAlarmSetpoints(profile + "_"
				+ configId + "_" + "AlarmSetPointForSelectedGases", alarmComposite, alarmType1Dropdown,
				alarmType2Dropdown);
	}

	public CTabItem getTabItem() {
		return regulor1Item;
	}

	/**
	 * Selects the position of the currently selected gas in the new list, or 0 if it is absent;
	 * with "B" selected and gases A, B, C the selection becomes 1.
	 */
	private void updateControl(Object data, LabeledCorrectionFactorDropDownWithButtonWidget correctionFactorSelection) {
		String selectedTargetGas = correctionFactorSelection.getSelectedGas();

		List<String[]> values = (List) data;
		ArrayList<String> list = new ArrayList();
		int targetGasIndex = 0;
		for (int j = 0; j < values.size(); j++) {
			String gasName = values.get(j)[0];
			list.add(gasName);
			if (selectedTargetGas.equals(gasName)) {
				targetGasIndex = j;
			}
		}
		correctionFactorSelection.setSelection(targetGasIndex);
	}
}
