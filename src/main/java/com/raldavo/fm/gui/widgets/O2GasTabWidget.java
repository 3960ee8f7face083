/*
 * Builds the O2 tab of a profile tab folder: a bold title, a bordered block of low and high alarm
 * settings for two profiles, and a block of common sensor settings. The common settings split into
 * a configuration group of checkboxes and a calibration and bump group of numeric fields and a
 * slider. Controls are created through FMGUIFactory under keys built from productType, with a
 * profile-name prefix for the alarm keys. Some fields are linked: the hidden bump gas level copies
 * the calibration gas level on focus loss, reminder and interval share one listener, and the bump
 * threshold slider is given the response time and bump interval boxes.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class O2GasTabWidget {
	   
	// ---------------------------------------------------------------
	// Instance Data
	// ---------------------------------------------------------------

	// Static Members
	private final static ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	
	// GUI Members
	private CTabItem regulor1Item;
	
		
	//--------------------------------------------------------------------
	// Construtors
	//--------------------------------------------------------------------
	public O2GasTabWidget(FMGUIFactory factory, String productType, CTabFolder profilesCTabFolder, boolean defaultTab) {
	
		

		//TODO: Refactor this GUI so that you can pass in a prefix for the holder name
		//		and so that it can contain instances of itself (for multiple sensor types).
		// Create the O2 tab item and its controls
		if (defaultTab) {
			// Index 0 puts this tab first in the folder; otherwise it is appended after the
			// existing tabs.
			regulor1Item = new CTabItem(profilesCTabFolder, SWT.NONE, 0);
		}else {
			regulor1Item = new CTabItem(profilesCTabFolder, SWT.NONE);
		}
		regulor1Item.setText(guiMsgResource.getMessage("O2"));
		Composite regulor1Composite = new Composite(profilesCTabFolder, SWT.NONE);
		regulor1Composite.setLayout(new GridLayout());
		Composite regulor1MouterComposite = new Composite(regulor1Composite, SWT.NONE);
		regulor1MouterComposite.setLayout(new GridLayout());
		
		Label regulor1TypeLabel = new Label(regulor1MouterComposite, 1);
		String fontName="Arial";
		int fontSize=8;
		// One bold font serves every section label. SWT fonts hold native resources, so the
		// dispose listener frees it once the tab content is disposed, and it must not be used
		// after that.
		final Font boldFont = new Font(regulor1MouterComposite.getDisplay(), fontName, fontSize, SWT.BOLD);
		regulor1Composite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				boldFont.dispose();
			}
		});
		regulor1TypeLabel.setFont(boldFont);
		regulor1TypeLabel.setText(guiMsgResource.getMessage("O2_Full_Name"));
		
		
		Composite regulor1InnerComposite = new Composite(regulor1Composite, SWT.NONE);
		GridLayout regulor1GridLayout = new GridLayout();
		regulor1GridLayout.makeColumnsEqualWidth = true;
		regulor1InnerComposite.setLayout(regulor1GridLayout);
		// Makes regulor1Composite the page shown when this tab is selected; all later controls are
		// built inside it.
		regulor1Item.setControl(regulor1Composite);
		
		regulor1InnerComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		
	
		GridData gData;
		GridLayout layout;
	
		// First block of the inner composite: the alarm set points for each profile.
		Composite holderPlus2 = new Composite(regulor1InnerComposite, SWT.BORDER);
		holderPlus2.setLayout(new GridLayout());
		gData = new GridData();
		gData.horizontalAlignment = GridData.FILL;
		holderPlus2.setLayoutData(gData);
		Label innerComposite2Label = new Label(holderPlus2, 1);
			
		innerComposite2Label.setFont(boldFont);
		innerComposite2Label.setText(guiMsgResource.getMessage("AlarmSettingsbyProfile"));
		Label horizontalRuler2 = new Label(holderPlus2, SWT.HORIZONTAL | SWT.SEPARATOR);
		gData = new GridData(GridData.FILL_HORIZONTAL);
		horizontalRuler2.setLayoutData(gData);
			
		Group normalAlarm12= new Group(holderPlus2, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 2;
		// Two columns, so the two profile groups sit side by side.
		normalAlarm12.setLayout(layout);
		gData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		normalAlarm12.setLayoutData(gData);
	
		// The profile name prefixes every alarm key; both profiles share the same productType.
		createAlarmForProfile(factory, productType, "Profile1", normalAlarm12);	
		createAlarmForProfile(factory, productType, "Profile2", normalAlarm12);
		
		Composite outerComposite = new Composite(regulor1InnerComposite, SWT.BORDER);
		outerComposite.setLayout(new GridLayout());
		Label outerCompositeLabel = new Label(outerComposite, 1);
		outerCompositeLabel.setFont(boldFont);
		outerCompositeLabel.setText(guiMsgResource.getMessage("CommonProfileSettingsforSmartSensor"));
		Label horizontalRuler = new Label(outerComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
		gData = new GridData(GridData.FILL_HORIZONTAL);
		horizontalRuler.setLayoutData(gData);
		
		
		Composite configsensorHolder = new Composite(outerComposite, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 2;
		configsensorHolder.setLayout(layout);

		// Define sub-group of holder
		Group sensor1SensorConfigurationGroup = new Group(configsensorHolder, SWT.NONE);
		sensor1SensorConfigurationGroup.setText( guiMsgResource.getMessage("sensor_config_group"));
		layout = new GridLayout();
		layout.numColumns = 2;
		sensor1SensorConfigurationGroup.setLayout(layout);
		gData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		sensor1SensorConfigurationGroup.setLayoutData(gData);

		// Keys follow productType_setting. Example: productType "P" gives "P_Enable", "P_AutoZero"
		// and "P_O2208base".
		factory.createLabeledCheckBox(productType + "_" + "Enable", sensor1SensorConfigurationGroup, "mx_O2_sensorDisabled");
		factory.createLabeledCheckBox(productType + "_" + "AutoZero", sensor1SensorConfigurationGroup, "AutoZero");
		factory.createLabeledCheckBox(productType + "_" + "O2208base", sensor1SensorConfigurationGroup, "O2208base");
             // Define sub-group of holder
		        // Sub-group 1: Sensor Calibration
		Group sensor1CalibrationGroup = new Group(configsensorHolder, SWT.NONE);
		sensor1CalibrationGroup.setText( guiMsgResource.getMessage("CalibrationandBumpSetupTitle"));
		layout = new GridLayout();
		layout.numColumns = 2;
		sensor1CalibrationGroup.setLayout(layout);
		gData = new GridData(GridData.FILL_HORIZONTAL);
		sensor1CalibrationGroup.setLayoutData(gData);
		//Calibration and bump gas Concetration
		LabeledNumberTextBoxWidget normalCalGasConcentrationTextBox = factory.createSmallLabeledTextBox(productType + "_" + "NormalCalGasConcentration", sensor1CalibrationGroup, "NormalCalGasConcentration", "%O2", 1, 5.0, 19.0);
		LabeledNumberTextBoxWidget normalCalIntervalTextBox = factory.createSmallLabeledTextBox(productType + "_" + "CalInterval", sensor1CalibrationGroup, "CalInterval", "days", 0, 0.0, 365.0);
		LabeledNumberTextBoxWidget normalCalRaminderTextBox = factory.createSmallLabeledTextBox(productType + "_" + "NormalCalReminder", sensor1CalibrationGroup, "NormalCalReminder", "days", 0, 0.0, 365.0);
		final LabeledNumberTextBoxWidget normalBumpGasConcentrationTextBox = factory.createSmallLabeledTextBox(productType + "_" + "NormalBumpTestGasLevel", sensor1CalibrationGroup, "NormalBumpTestGasLevel", "%O2", 1, 5.0, 20.9);
		
		// The bump gas level is hidden and follows the calibration gas level
		normalBumpGasConcentrationTextBox.hide();
		
		// Leaving the calibration gas field copies its value into the hidden bump gas field. The
		// copy happens only on focus loss, so setting the calibration value in code does not
		// update the bump field.
		normalCalGasConcentrationTextBox.addfocusLostListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
					normalBumpGasConcentrationTextBox.setValue(normalCalGasConcentrationTextBox.getDoubleValue());
			}
				
		});
		LabelledSliderWidget sensor1Normalbumpthreshold = factory.createLabelledSlider(productType + "_" + "NormalBumpThreshold", sensor1CalibrationGroup, "NormalBumpThreshold", "%", 90, 50, 50);
		LabeledNumberTextBoxWidget sensor1NormalbumpresponsetimeTextBox = factory.createSmallLabeledTextBox(productType + "_" + "NormalBumpResponseTime", sensor1CalibrationGroup, "NormalBumpResponseTime", "seconds", 0, -1.0, -1.0);
		// The response time box is created disabled; it is handed to the slider's listener below
		// together with the bump interval box.
		sensor1NormalbumpresponsetimeTextBox.setEnable(false);
		LabeledNumberTextBoxWidget bumpTestIntervalTextBox = factory.createSmallLabeledTextBox(productType + "_" + "BumpInterval", sensor1CalibrationGroup, "BumpInterval", "days", 0, 0.0, 365.0);
		
		// A single listener instance is registered on both the reminder and the interval field,
		// and it holds both boxes.
		IXCalReminderListener	listner = new IXCalReminderListener(normalCalRaminderTextBox,normalCalIntervalTextBox);
		normalCalRaminderTextBox.addfocusLostListener(listner);
		normalCalIntervalTextBox.addfocusLostListener(listner);
		sensor1Normalbumpthreshold.addListener(sensor1NormalbumpresponsetimeTextBox,bumpTestIntervalTextBox,sensor1Normalbumpthreshold,productType);
		

		// Third cell of the inner composite; it is an empty holder aligned to the top.
		Composite holder = new Composite(regulor1InnerComposite, SWT.NONE);
		holder.setLayout(new GridLayout());
		gData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		holder.setLayoutData(gData);

	
	}//end constructor
	/**
	 * Adds one profile's group to the parent in three columns: a centered name and a separator
	 * spanning all three, a header row (filler, unit, type), then a row each for the low and high
	 * alarm with a label, a set-point box and a type dropdown. Keys follow
	 * name_productType_setting. Example: Profile1 with productType "P" gives
	 * "Profile1_P_NormalAlarm1SetPoint".
	 */
	private void createAlarmForProfile(FMGUIFactory factory, String productType,String name, Group normalAlarm12 ) {
		
		final Composite normalAlarm2=new Group(normalAlarm12,SWT.NONE);
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		normalAlarm2.setLayout(layout);
		
		Label profileName=new Label(normalAlarm2,SWT.NONE);
		profileName.setText(name);
		GridData gData = new GridData();
		// The name spans all three columns so that the following controls start on a fresh row.
		gData.horizontalSpan = 3;
		gData.horizontalAlignment=GridData.CENTER;
		profileName.setLayoutData(gData);
		Label horizontalRuler2 = new Label(normalAlarm2, SWT.HORIZONTAL | SWT.SEPARATOR);
		gData = new GridData();
		gData.horizontalSpan=3;
		gData.horizontalAlignment = GridData.FILL;
		horizontalRuler2.setLayoutData(gData);
		// Bind the profile name to its label
		factory.addProfileControl(name +"_"+ "ProfileName" , profileName, "UTF-16BE");	
		
	 // Blank filler so the unit and type headers land in the second and third columns, above the
	 // set-point boxes and dropdowns.
	 new Label(normalAlarm2,SWT.NONE);
	 
	 Label unitType=new Label(normalAlarm2,SWT.NONE);
	 unitType.setText(guiMsgResource.getMessage("%O2"));
	 unitType.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
	 Label alarmType=new Label(normalAlarm2,SWT.NONE);
	 alarmType.setText(guiMsgResource.getMessage("Type"));
	 alarmType.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
	 
	 Label normalAlarm1=new Label(normalAlarm2, SWT.NONE);
	 normalAlarm1.setText(guiMsgResource.getMessage("lowAlarm"));
	
		// The low alarm row fills the three columns in order: label, set-point box, type dropdown.
		factory.createAlarmSetPointTextBox(name + "_"+ productType+"_" + "NormalAlarm1SetPoint", normalAlarm2, "lowAlarm", "%O2", 1, 0.5, 25.0);	
		
		factory.createO2AlarmTypeDropdown(name + "_"+ productType+"_" + "NormalAlarm1Type", normalAlarm2);
		
		Label normalAlarm2Label=new Label(normalAlarm2, SWT.NONE);
		normalAlarm2Label.setText(guiMsgResource.getMessage("highAlarm"));
		
		factory.createAlarmSetPointTextBox(name + "_"+ productType+"_" + "NormalAlarm2SetPoint", normalAlarm2, "highAlarm", "%O2", 1, 0.5, 25.0);

		factory.createO2AlarmTypeDropdown(name + "_"+ productType+"_" + "NormalAlarm2Type", normalAlarm2);				 
		 
	}
	/**
	 * Returns the tab created in the constructor, whose control is the composite built there.
	 */
	public CTabItem getTabItem() {
		return regulor1Item;
	}
}
