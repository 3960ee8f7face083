/*
 * Builds one tab page of a sensor tab folder for a single gas configuration, keyed by configId.
 * The constructor first picks display precisions and alarm set-point bounds from the gas name,
 * then lays out an alarm section for each of Profile1 and Profile2 next to a common settings
 * section. All input widgets are created through the factory with ids prefixed by configId, and by
 * the profile name for alarm boxes. Each profile section hands back a listener that is attached to
 * the mg/m3 check box and switches its set-point boxes between the ppm and mg/m3 columns. The
 * precision fields must hold their final values before the profile sections are built, because
 * those sections read them.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class ToxicGasTabWidget {
	
	/**
	 * Shared by all instances for localized text; keys include the gas name itself and the gas
	 * name plus "_Full_Name".
	 */
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	private CTabItem regulor1Item;
	/**
	 * Both precision fields start at 1 but every constructor branch overwrites them, so an
	 * unrecognized gas ends up with 0, not 1.
	 */
	private int precision = 1;
	private int mgm3Precision = 1;
	private FMGUIFactory factory;
	private String configId;
	/**
	 * Assigned only after both profile sections exist; their listeners read it when an event
	 * fires, not when they are created.
	 */
	private LabeledCheckBoxWidget mgPerM3checkBox;

	public ToxicGasTabWidget(FMGUIFactory factory, String configId, CTabFolder sensorFolder, boolean first) {
		
		// Index 0 puts this tab at the front of the folder; otherwise the tab is appended after
		// the existing ones.
		if (first) {
			regulor1Item = new CTabItem(sensorFolder, SWT.NONE, 0);
		} else {
			regulor1Item = new CTabItem(sensorFolder, SWT.NONE);
		}
		this.factory = factory;
		this.configId = configId;
		String gasName = configId;
		// Unrecognized gas names keep -1 for all four bounds, and these values go unchanged to
		// every set-point box.
		double alarmMin = -1;
		double alarmMax = -1;
		double alarmMgPerM3Min = -1;
		double alarmMgPerM3Man = -1;
		// The ppm and mg/m3 precisions match for every gas except PH3, which shows 1 decimal for
		// ppm and 2 for mg/m3.
		if (gasName.equals("CO")) {
			precision = 0;
			mgm3Precision = 0;
			alarmMin = 15;
			alarmMax = 1000;
			alarmMgPerM3Min = 18;
			alarmMgPerM3Man = 1165;
		} else if (gasName.equals("LowRangeH2S")) {
			precision = 1;
			mgm3Precision = 1;
			alarmMin = .7;
			alarmMax = 10;
			alarmMgPerM3Min = .7;
			alarmMgPerM3Man = 14.1;
		} else if (gasName.equals("LowRangeSO2")) {
			precision = 2;
			mgm3Precision = 2;
			alarmMin = .2;
			alarmMax = 10;
			alarmMgPerM3Min = .3;
			alarmMgPerM3Man = 26.64;
		} else if (gasName.equals("H2S")) {
			precision = 0;
			mgm3Precision = 0;
			alarmMin = 2;
			alarmMax = 250;
			alarmMgPerM3Min = 3;
			alarmMgPerM3Man = 354;
		} else if (gasName.equals("SO2")) {
			precision = 1;
			mgm3Precision = 1;
			alarmMin = 1.5;
			alarmMax = 100;
			alarmMgPerM3Min = 2.7;
			alarmMgPerM3Man = 266.5;
		} else if (gasName.equals("PH3")) {
			precision = 1;
			mgm3Precision = 2;
			alarmMin = .3;
			alarmMax = 1;
			alarmMgPerM3Min = .42;
			alarmMgPerM3Man = 1.41;
		} else {
			precision = 0;
			mgm3Precision = 0;
		}
		regulor1Item.setText(guiMsgResource.getMessage(gasName));
		Composite tabComposite = new Composite(sensorFolder, SWT.NULL);
		tabComposite.setLayout(new GridLayout());
		Composite labelComposite = new Composite(tabComposite, SWT.NULL);
		labelComposite.setLayout(new GridLayout());
		Label fullNameLabel = new Label(labelComposite, SWT.BOLD);
		// An SWT Font holds a native resource that is not freed with its widgets, so the dispose
		// listener on tabComposite releases it. The same font is reused by the three bold labels
		// below.
		final Font boldFont = new Font(labelComposite.getDisplay(), "Arial", 8, SWT.BOLD);
		tabComposite.addDisposeListener(e -> boldFont.dispose());
		fullNameLabel.setFont(boldFont);
		fullNameLabel.setText(guiMsgResource.getMessage(gasName + "_Full_Name"));
		
		Composite regulor1Composite = new Composite(tabComposite, SWT.NULL);
		GridLayout equalWidthLayout = new GridLayout();
		// With the default single column, the profile block and the common settings block stack
		// vertically at equal width.
		equalWidthLayout.makeColumnsEqualWidth = true;
		regulor1Composite.setLayout(equalWidthLayout);
		regulor1Composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// The tab shows tabComposite, so the widgets built below inside it become the tab's
		// content.
		regulor1Item.setControl(tabComposite);
		
		Composite profileComposite = new Composite(regulor1Composite, SWT.BORDER);
		GridLayout profileLayout = new GridLayout();
		profileLayout.numColumns = 2;
		profileComposite.setLayout(profileLayout);
		GridData profileGridData = new GridData();
		profileGridData.horizontalAlignment = SWT.FILL;
		profileComposite.setLayoutData(profileGridData);
	
		// Spans both columns so the heading sits above the two profile groups rather than in the
		// first cell.
		Label specificProfileLabel = new Label(profileComposite, SWT.BOLD);
		specificProfileLabel.setFont(boldFont);
		specificProfileLabel.setText(guiMsgResource.getMessage("AlarmSettingsbyProfile"));
		GridData profileLabelData = new GridData();
		profileLabelData.horizontalSpan = 2;
		specificProfileLabel.setLayoutData(profileLabelData);
		
		Label spacer = new Label(profileComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData spacerData = new GridData(GridData.FILL_HORIZONTAL);
		spacerData.horizontalSpan = 2;
		spacer.setLayoutData(spacerData);
		
		// Each call adds one Group to the two-column profileComposite, so Profile1 and Profile2
		// sit side by side. The listeners are kept until the mg/m3 check box exists.
		SelectionAdapter profile1Listener = createAlarmSettingForProfile("Profile1", profileComposite, 
				alarmMin, 
				alarmMax, alarmMgPerM3Min, alarmMgPerM3Man);
		SelectionAdapter profile2Listener = createAlarmSettingForProfile("Profile2", profileComposite, 
				alarmMin, 
				alarmMax, alarmMgPerM3Min, alarmMgPerM3Man);
		
		Composite generalSettingGroup = new Composite(regulor1Composite, SWT.BORDER);
		generalSettingGroup.setLayout(new GridLayout());
		
		Label commonProfileLabel = new Label(generalSettingGroup, SWT.BOLD);
		commonProfileLabel.setFont(boldFont);
		commonProfileLabel.setText(guiMsgResource.getMessage("CommonProfileSettingsforSmartSensor"));
		Label commonSpacer = new Label(generalSettingGroup, SWT.SEPARATOR | SWT.HORIZONTAL);
		commonSpacer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Composite generalSettingComposite = new Composite(generalSettingGroup, SWT.NONE);
		GridLayout generalSettingLayout = new GridLayout();
		generalSettingLayout.numColumns = 2;
		generalSettingComposite.setLayout(generalSettingLayout);
		
		Group sensorConfigurationGroup = new Group(generalSettingComposite, SWT.NONE);
		sensorConfigurationGroup.setText(guiMsgResource.getMessage("sensor_config_group"));
		sensorConfigurationGroup.setLayout(new GridLayout());
		
		Composite configComposite = new Composite(sensorConfigurationGroup, SWT.NONE);
		GridLayout configLayout = new GridLayout();
		configLayout.numColumns = 2;
		configComposite.setLayout(configLayout);

		// Check-box ids follow configId + "_" + suffix, for example "CO_AutoZero" when configId is
		// "CO".
		factory.createLabeledCheckBox(configId + "_" + "Enable", configComposite, "mx_O2_sensorDisabled");
		factory.createLabeledCheckBox(configId + "_" + "AutoZero", configComposite, "AutoZero");
		factory.createLabeledCheckBox(configId + "_" + "LowAlarmAcknowledgement", configComposite, "LowAlarmAcknowledgement");
		mgPerM3checkBox = factory.createLabeledCheckBox(configId + "_" + "MgPerM3", configComposite, "MgPerM3");
		// Both profiles listen to the one check box, so toggling it updates the set-point boxes of
		// both profiles together.
		mgPerM3checkBox.addSelectionListener(profile1Listener);
		mgPerM3checkBox.addSelectionListener(profile2Listener);
		// Only PH3 gets this extra calibration option.
		if (gasName.equals("PH3")) {
			factory.createLabeledCheckBox(configId + "_" + "CalibratePH3SensorWithH2S", configComposite, "CalibratePH3SensorWithH2S");
		}
		Composite timingComposite = new Composite(sensorConfigurationGroup, SWT.NONE);
		GridLayout timingLayout = new GridLayout();
		timingLayout.numColumns = 2;
		timingComposite.setLayout(timingLayout);
		factory.createSmallLabeledTextBox(configId + "_" + "STELPeriod", timingComposite, "STELPeriod", "minutes", 0, 5, 15);
		LabeledNumberTextBoxWidget TWAPeriodTextBox = factory.createSmallLabeledTextBox(configId + "_" + "TWAPeriod", timingComposite, "TWAPeriod", "hours", 0, 4, 16);
		// The handler below depends on this order: index 0 is "NotApplicable", 1 is "OSHA", 2 is
		// "ACGIH".
		final LabeledDropDownWidget twaMethodDropDown = factory.createSmallLabeledDropDown(configId + "_" + "TWAMethod", timingComposite, "TWAMethod", new String[] {"NotApplicable", "OSHA", "ACGIH"});
		twaMethodDropDown.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// ACGIH forces the TWA period to "8" and NotApplicable forces "0", both locked;
				// OSHA restores the box's original value and unlocks it. This runs only on a
				// selection event, not when the tab is built.
				if (twaMethodDropDown.getSelectionIndex() == 2) {
					TWAPeriodTextBox.setValue("8");
					TWAPeriodTextBox.setEnable(false);
				} else if (twaMethodDropDown.getSelectionIndex() == 0) {
					TWAPeriodTextBox.setValue("0");
					TWAPeriodTextBox.setEnable(false);
				} else {
					TWAPeriodTextBox.setValue(TWAPeriodTextBox.getOriginalValue());
					TWAPeriodTextBox.setEnable(true);
				}
			}
		});
		// Placed in the second column of generalSettingComposite, beside the sensor configuration
		// group, and shown with the ppm precision.
		new IXCalAndBumpWidget(factory, generalSettingComposite, configId, "ppm", precision);

	}

	/**
	 * Builds one profile's alarm Group on a four-column grid: a centered profile title, a
	 * separator, column headings, then low, high, TWA and STEL rows, each with a ppm box and a
	 * mg/m3 box. Box ids are profile + "_" + configId + "_" + name, for example
	 * "Profile1_CO_Alarm1SetPointPPM". The ppm boxes use precision and alarmMin/alarmMax, and the
	 * mg/m3 boxes use mgm3Precision and the mg/m3 bounds. The returned listener is not attached
	 * here; the caller must attach it.
	 */
	private SelectionAdapter createAlarmSettingForProfile(final String profile, final Composite parent,
			 double alarmMin, double alarmMax,
			 double alarmMgPerM3Min, double alarmMgPerM3Man) {
		Group alarmComposite = new Group(parent, SWT.NONE);
		GridLayout alarmLayout = new GridLayout();
		alarmLayout.numColumns = 4;
		alarmComposite.setLayout(alarmLayout);
		alarmComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		
		Label label = new Label(alarmComposite, SWT.NONE);
		label.setText(profile);
		
		GridData labelData = new GridData();
		labelData.horizontalSpan = 4;
		labelData.horizontalAlignment = GridData.CENTER;
		label.setLayoutData(labelData);
		
		Label spacer = new Label(alarmComposite, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData spacerData = new GridData();
		spacerData.horizontalSpan = 4;
		spacerData.horizontalAlignment = SWT.FILL;
		spacer.setLayoutData(spacerData);
		
		// The title label is handed to the factory under profile + "_ProfileName" together with
		// the "UTF-16BE" charset name.
		factory.addProfileControl(profile + "_" + "ProfileName", label, "UTF-16BE");
		
		// An empty first cell shifts the ppm, mg/m3 and Type headings to the right so they line up
		// over the controls below them.
		new Label(alarmComposite, SWT.NONE);
		Label ppmLabel = new Label(alarmComposite, SWT.NONE);
		ppmLabel.setText(guiMsgResource.getMessage("ppm"));
		ppmLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		Label mgm3Label = new Label(alarmComposite, SWT.NONE);
		mgm3Label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		mgm3Label.setText(guiMsgResource.getMessage("mgPerm3"));
		
		Label typeLabel = new Label(alarmComposite, SWT.NONE);
		typeLabel.setText(guiMsgResource.getMessage("Type"));
		GridData typeLabelData = new GridData();
		typeLabelData.grabExcessHorizontalSpace = true;
		typeLabelData.horizontalAlignment = GridData.CENTER;
		typeLabel.setLayoutData(typeLabelData);
		
		Label alarm1Label = new Label(alarmComposite, SWT.NONE);
		alarm1Label.setText(guiMsgResource.getMessage("lowAlarm"));
		final LabeledNumberTextBoxWidget Alarm1SetPointPPMTextBox = factory.createAlarmSetPointTextBox(profile + "_" + configId + "_" + "Alarm1SetPointPPM", alarmComposite, "lowAlarm", "ppm", precision, alarmMin,alarmMax);
		final LabeledNumberTextBoxWidget Alarm1SetPointMgM3TextBox = factory.createAlarmSetPointTextBox(profile + "_" + configId + "_" + "Alarm1SetPointMgM3", alarmComposite, "lowAlarm", "mg/m3", mgm3Precision, alarmMgPerM3Min,alarmMgPerM3Man);
		// Only the low and high alarm rows get a type dropdown.
		factory.createAlarmTypeDropdown(profile + "_" + configId + "_" + "Alarm1Type", alarmComposite);

		Label alarm2Label = new Label(alarmComposite, SWT.NONE);
		alarm2Label.setText(guiMsgResource.getMessage("highAlarm"));
		final LabeledNumberTextBoxWidget Alarm2SetPointPPMTextBox = factory.createAlarmSetPointTextBox(profile + "_" + configId + "_" + "Alarm2SetPointPPM", alarmComposite, "highAlarm", "ppm", precision,alarmMin,alarmMax);
		final LabeledNumberTextBoxWidget Alarm2SetPointMgM3TextBox = factory.createAlarmSetPointTextBox(profile + "_" + configId + "_" + "Alarm2SetPointMgM3", alarmComposite, "highAlarm", "mg/m3", mgm3Precision, alarmMgPerM3Min,alarmMgPerM3Man);
		factory.createAlarmTypeDropdown(profile + "_" + configId + "_" + "Alarm2Type", alarmComposite);
		
		Label twaLabel = new Label(alarmComposite, SWT.NONE);
		twaLabel.setText(guiMsgResource.getMessage("twaAlarm"));
		final LabeledNumberTextBoxWidget TWASetPointPPMTextBox = factory.createAlarmSetPointTextBox(profile + "_" + configId + "_" + "TWASetPointPPM", alarmComposite, "TWA Alarm", "ppm", precision,alarmMin,alarmMax);
		final LabeledNumberTextBoxWidget TWASetPointMgM3TextBox = factory.createAlarmSetPointTextBox(profile + "_" + configId + "_" + "TWASetPointMgM3", alarmComposite, "TWA Alarm", "mg/m3", mgm3Precision,alarmMgPerM3Min,alarmMgPerM3Man);
		// Filler label takes the place of the type dropdown, so the TWA row stays the same length
		// as the low and high rows.
		new Label(alarmComposite, SWT.NONE);

		Label stelLabel = new Label(alarmComposite, SWT.NONE);
		stelLabel.setText(guiMsgResource.getMessage("stelAlarm"));
		final LabeledNumberTextBoxWidget STELSetPointPPMTextBox = factory.createAlarmSetPointTextBox(profile + "_" + configId + "_" + "STELSetPointPPM", alarmComposite, "STEL Alarm", "ppm", precision,alarmMin,alarmMax);
		final LabeledNumberTextBoxWidget STELSetPointMgM3TextBox = factory.createAlarmSetPointTextBox(profile + "_" + configId + "_" + "STELSetPointMgM3", alarmComposite, "STEL Alarm", "mg/m3", mgm3Precision,alarmMgPerM3Min,alarmMgPerM3Man);
		// Same filler as the TWA row, for the STEL row.
		new Label(alarmComposite, SWT.NONE);
		
		
		// When mg/m3 is checked, every mg/m3 box in this profile is enabled and every ppm box
		// disabled; unchecking reverses this. Each call also passes the check box's id, configId +
		// "_MgPerM3".
		SelectionAdapter result = new SelectionAdapter() {
			

			public void widgetSelected(SelectionEvent arg0) {
				boolean selected = mgPerM3checkBox.isSelected();
				String enablerConfigId = configId + "_" + "MgPerM3";
				
				Alarm1SetPointPPMTextBox.setEnable(!selected, enablerConfigId);
				Alarm1SetPointMgM3TextBox.setEnable(selected, enablerConfigId);
				Alarm2SetPointPPMTextBox.setEnable(!selected, enablerConfigId);
				Alarm2SetPointMgM3TextBox.setEnable(selected, enablerConfigId);
				STELSetPointPPMTextBox.setEnable(!selected, enablerConfigId);
				TWASetPointPPMTextBox.setEnable(!selected, enablerConfigId);
				TWASetPointMgM3TextBox.setEnable(selected, enablerConfigId);
				STELSetPointMgM3TextBox.setEnable(selected, enablerConfigId);
			}
		};
		return result;
	}
	/**
	 * Returns the tab item created in the constructor, at the position chosen by the first flag.
	 */
	public CTabItem getTabItem() {
        return regulor1Item;
    }

	
}
