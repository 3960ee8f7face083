/*
 * Builds one SWT tab for a single gas sensor, choosing display precision and the allowed alarm and
 * calibration ranges from the gas code passed as configId. The constructor creates the tab item
 * and a bold full-name heading. It then builds three groups in order: alarm settings, manual
 * sensor preference and calibration. Each group uses a GridLayout, so its controls fill cells in
 * creation order. The alarm set point boxes come from createAlarmSettingForProfile, which picks an
 * O2, H2S or generic gas widget and gives each the factory's controls map. Every editable setting
 * is keyed as configId, an underscore and a setting name, such as CO_Alarm1SetPoint.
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
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * All building happens in the constructor, so an instance is complete once it is created, and
 * afterwards only its two getters are used.
 */
public class BWClipIntelliDoXGasTabWidget {

	/**
	 * Shared by all instances; every tab title, heading and field caption is resolved through it
	 * by message key.
	 */
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	
	/**
	 * The tab added to the sensor folder; its control is the composite built in the constructor.
	 */
	private CTabItem regulor1Item;
    /**
     * Decimal places for the alarm set point boxes, set per gas in the constructor before
     * createAlarmSettingForProfile reads it.
     */
    private int precision=1;
    /**
     * Decimal places for the calibration gas box; only O2 sets it to 1.
     */
    private int calGasPrecision=0;
    
    private FMGUIFactory factory;
    
	private String configId;
	
	/**
	 * Assigned in createAlarmSettingForProfile before the O2 and H2S widgets are created, because
	 * those widgets receive it.
	 */
	private Label alarmSetpointsLimitLabel;
	
	public BWClipIntelliDoXGasTabWidget(FMGUIFactory factory, String configId, CTabFolder sensorFolder, boolean first) {
		
		// When first is true, the tab is inserted at index 0 so it leads the folder; otherwise it
		// is appended at the end.
		if (first) {
	        regulor1Item = new CTabItem(sensorFolder, SWT.NONE, 0);
		} else {
			regulor1Item = new CTabItem(sensorFolder, SWT.NONE);
		}
		
		this.factory = factory;
		
		this.configId = configId;
		
		String gasName = configId;
		
		// The -1 values stay for any gas other than the four handled codes, so an unknown code
		// gets whole-number generic alarm boxes bounded by -1 and -1.
		double alarmMin  = -1;
        double alarmMax =  -1;
        double calibrationMin  =-1;
        double calibrationMax = -1;
        
        // configId must not be null, because equals is called on it. Example: "H2S" gives alarm
        // boxes with one decimal ranging 1.6 to 20, and whole-number calibration from 5 to 50.
        if(gasName.equals("CO")){
        	precision=0;
        	calGasPrecision=0;
        	alarmMin = 5;
        	alarmMax = 200;
        	calibrationMin = 25;
        	calibrationMax = 250;
        } else if(gasName.equals("H2S")){
        	precision = 1;
        	calGasPrecision = 0;
        	alarmMin = 1.6;
        	alarmMax = 20;
        	calibrationMin = 5;
        	calibrationMax = 50;
        }else if(gasName.equals("SO2")){
        	precision = 1;
        	calGasPrecision = 0;
        	alarmMin = 2;
        	alarmMax = 20;
        	calibrationMin = 5;
        	calibrationMax = 70;
        }else if(gasName.equals("O2")){
        	precision=1;
        	calGasPrecision = 1;
        	alarmMin =18;
        	alarmMax = 25;
        	calibrationMin = 5;
        	calibrationMax = 19;
        }else{
        	precision=0; 
        }
        
        // The tab title is the message looked up under the raw gas code.
        regulor1Item.setText(guiMsgResource.getMessage(gasName));
        
        Composite item = new Composite(sensorFolder, SWT.NONE);
		item.setLayout(new GridLayout());
		
		Composite nameComposite = new Composite(item, SWT.NONE);
		nameComposite.setLayout(new GridLayout());
		
		Label fullNameLabel = new Label(nameComposite, SWT.BOLD);
		// An SWT Font holds a native resource that is not released with the label, so the listener
		// below disposes it when the label is disposed.
		final Font fullNameFont = new Font(nameComposite.getDisplay(), "Arial", 8, SWT.BOLD);
		fullNameLabel.setFont(fullNameFont);
		fullNameLabel.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				fullNameFont.dispose();
			}
		});
		fullNameLabel.setText(guiMsgResource.getMessage(gasName + "_Full_Name"));
		
		Composite regulor1Composite = new Composite(item, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.makeColumnsEqualWidth = true;
		regulor1Composite.setLayout(layout);
		regulor1Composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Groups created after this still show in the tab, because they are children of item.
		regulor1Item.setControl(item);
		
		int labelWidth;

        // Four columns match the span of 4 used by the limit label and spacers in
        // createAlarmSettingForProfile.
        Group alarmGroup = new Group(item, SWT.NONE);
        alarmGroup.setText(guiMsgResource.getMessage("AlarmSettings"));
		layout = new GridLayout();
		layout.numColumns = 4;
		alarmGroup.setLayout(layout);
		alarmGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		alarmGroup.setFont(FMGUIFactory.getIXHeadingFont(alarmGroup));
		
		createAlarmSettingForProfile(alarmGroup, alarmMin, alarmMax, gasName);
        
        Group manualSensorGroup = new Group(item, SWT.NONE);
		manualSensorGroup.setText(guiMsgResource.getMessage("ManualSensorPreference"));
		layout = new GridLayout();
		layout.numColumns = 3;
		manualSensorGroup.setLayout(layout);
		manualSensorGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		manualSensorGroup.setFont(FMGUIFactory.getIXHeadingFont(manualSensorGroup));
		
		// create group label
		final int MANUAL_SENSOR_LABEL_WIDTH = 180;
		
		// An empty first cell followed by the two headings aligns them with the checkbox row below
		// in the three-column grid.
		WidgetElements.createLabel(manualSensorGroup, "");
		WidgetElements.createLabel(manualSensorGroup, "Enabled", 25, 0, 1);
		WidgetElements.createLabel(manualSensorGroup, "Updatable", 25, 0, 3);
		
		WidgetElements.drawSpacer(manualSensorGroup, 4);
		
		WidgetElements.createWrappedLabel(manualSensorGroup, "ManualSensorPreferenceNotes", 0, 0, MANUAL_SENSOR_LABEL_WIDTH, 1);
		
		// The setting key is built as, for example, CO_AllowManualBaseline.
		factory.createUpdatableCheckBox(configId + "_" + "AllowManualBaseline",
        		manualSensorGroup, "", 0, 43, 0);
		
		Group calibrationGroup = new Group(item, SWT.NONE);
		calibrationGroup.setText(guiMsgResource.getMessage("BWClipCalibrationLabel"));
		layout = new GridLayout();
		layout.numColumns = 4;
		calibrationGroup.setLayout(layout);
		calibrationGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		calibrationGroup.setFont(FMGUIFactory.getIXHeadingFont(calibrationGroup));
		
		// create group label
		labelWidth = 320;
		// The message key comes from the gas code, for example CO_CalibrationLimitLabel, and the
		// label spans all four columns.
		WidgetElements.createWrappedLabel(calibrationGroup, gasName + "_CalibrationLimitLabel", 20, 0, labelWidth, 4);
		
		WidgetElements.createLabel(calibrationGroup, "", 0, 0, 0, 3);
		WidgetElements.createLabel(calibrationGroup, "Updatable", 0, 0, 3);
		WidgetElements.drawSpacer(calibrationGroup, 4);
		
		// Calibration
		WidgetElements.createLabel(calibrationGroup, "BWClipCalGasConcentrationLabel");
		// Bounded by calibrationMin and calibrationMax with calGasPrecision; for example, O2
		// accepts 5 to 19 with one decimal.
		factory.createLabeledUpdatableNumberTextBox(configId + "_" + "CalGasConcentration",
				calibrationGroup, guiMsgResource.getMessage(gasName + "_FullName"), guiMsgResource.getMessage(gasName + "_unit"), 40, calGasPrecision, calibrationMin, calibrationMax, false, 0, 0, 0, true,
				guiMsgResource.getMessage(gasName + "_unit"), false, "");
	}
	
	/**
	 * Adds the limit label, column headings, then low (Alarm1SetPoint) and high (Alarm2SetPoint)
	 * boxes that share one range, choosing the widget kind by gas code.
	 */
	private void createAlarmSettingForProfile(Composite parent, double alarmMin, double alarmMax, String gasName){
		int labelWidth;
		// create group label
		labelWidth = 320;
		alarmSetpointsLimitLabel = WidgetElements.createWrappedLabel(parent, gasName + "_AlarmSetpointsLimitLabel", 20, 0, labelWidth, 4);

		WidgetElements.createLabel(parent, "", 0, 0, 0, 3);
		WidgetElements.createLabel(parent, "Updatable", 0, 0, 3);

		WidgetElements.drawSpacer(parent, 4);
		// This branch takes CO, SO2 and any unrecognised code; O2 and H2S each get their own
		// branch below.
		if (!"O2".equals(gasName) && !"H2S".equals(gasName)) {
			// SO2 set points use a fixed lower bound of 0.5
			double lowerBound = "SO2".equals(gasName) ? 0.5 : alarmMin;
			
			WidgetElements.createLabel(parent, "lowAlarm");
			
			// Example: CO gives low and high boxes of whole numbers from 5 to 200, while SO2 gives
			// one decimal from 0.5 to 20.
			LabeledTextBoxWidgetForGas lowAlarmSetPoint = factory.createLabeledTextBoxWidgetForGas(
					configId + "_" + "Alarm1SetPoint", parent, guiMsgResource.getMessage(gasName + "_FullName"), guiMsgResource.getMessage(gasName + "_unit"), 
					40, precision, lowerBound, alarmMax, false, 0, 0, 0, true,
				guiMsgResource.getMessage(gasName + "_unit"), false);
			
			WidgetElements.drawSpacer(parent, 4);

			WidgetElements.createLabel(parent, "highAlarm");
			LabeledTextBoxWidgetForGas highAlarmSetPoint = factory.createLabeledTextBoxWidgetForGas(
					configId + "_" + "Alarm2SetPoint", parent, guiMsgResource.getMessage(gasName + "_FullName"), guiMsgResource.getMessage(gasName + "_unit"), 
					40, precision, lowerBound, alarmMax, false, 0, 0, 0, true,
					guiMsgResource.getMessage(gasName + "_unit"), false);
			
			WidgetElements.drawSpacer(parent, 4);
			
			// Both boxes receive the controls map only after both have been created.
			lowAlarmSetPoint.setControlMaps(factory.getControlsMap());
			highAlarmSetPoint.setControlMaps(factory.getControlsMap());
			
		}else if ("O2".equals(gasName)){
			WidgetElements.createLabel(parent, "lowAlarm");
			LabeledTextBoxWidgetForOxygen lowAlarmSetPointForOxygen = factory.createLabeledUpdatableTextBoxForOxygen(
					configId + "_" + "Alarm1SetPoint", parent,
					guiMsgResource.getMessage(gasName + "_FullName"), guiMsgResource.getMessage(gasName + "_unit"), 40, precision, alarmMin, alarmMax,
					false, 0, 0, 0, true,
				guiMsgResource.getMessage(gasName + "_unit"), false, this.alarmSetpointsLimitLabel);
			
			WidgetElements.drawSpacer(parent, 4);

			WidgetElements.createLabel(parent, "highAlarm");
			LabeledTextBoxWidgetForOxygen highAlarmSetPointForOxygen = factory.createLabeledUpdatableTextBoxForOxygen(
					configId + "_" + "Alarm2SetPoint", parent,
					guiMsgResource.getMessage(gasName + "_FullName"), guiMsgResource.getMessage(gasName + "_unit"), 40, precision, alarmMin, alarmMax,
					false, 0, 0, 0, true,
				guiMsgResource.getMessage(gasName + "_unit"), false, this.alarmSetpointsLimitLabel);
			
			WidgetElements.drawSpacer(parent, 4);
			
			lowAlarmSetPointForOxygen.setControlMaps(factory.getControlsMap());
			highAlarmSetPointForOxygen.setControlMaps(factory.getControlsMap());
		} else{
				WidgetElements.createLabel(parent, "lowAlarm");
				LabeledTextBoxWidgetForH2S lowAlarmSetPointForH2S = factory.createLabeledUpdatableTextBoxForH2S(
						configId + "_" + "Alarm1SetPoint", parent,
						guiMsgResource.getMessage(gasName + "_FullName"), guiMsgResource.getMessage(gasName + "_unit"), 40, precision, alarmMin, alarmMax,
						false, 0, 0, 0, true,
					guiMsgResource.getMessage(gasName + "_unit"), false, this.alarmSetpointsLimitLabel);
				WidgetElements.drawSpacer(parent, 4);

				WidgetElements.createLabel(parent, "highAlarm");
				LabeledTextBoxWidgetForH2S highAlarmSetPointForH2S = factory.createLabeledUpdatableTextBoxForH2S(
						configId + "_" + "Alarm2SetPoint", parent,
						guiMsgResource.getMessage(gasName + "_FullName"), guiMsgResource.getMessage(gasName + "_unit"), 40, precision, alarmMin, alarmMax,
						false, 0, 0, 0, true,
					guiMsgResource.getMessage(gasName + "_unit"), false, this.alarmSetpointsLimitLabel);
				
				WidgetElements.drawSpacer(parent, 4);
				
				lowAlarmSetPointForH2S.setControlMaps(factory.getControlsMap());
				highAlarmSetPointForH2S.setControlMaps(factory.getControlsMap());
			}
	}
	
	/**
	 * Returns the tab made in the constructor, placed first or last according to the first flag.
	 */
	public CTabItem getTabItem(){
		return regulor1Item;
		
	}
	
	/**
	 * Set during construction by createAlarmSettingForProfile, before any alarm box is built.
	 */
	public Label getAlarmSetpointsLimitLabel(){
		return alarmSetpointsLimitLabel;
	}
}
