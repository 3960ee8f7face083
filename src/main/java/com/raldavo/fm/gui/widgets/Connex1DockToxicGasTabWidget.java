/*
 * Builds one SWT tab in a sensor tab folder for a single toxic gas, chosen by the identifier
 * passed as configId. The constructor picks decimal precision and set-point limits for five known
 * gases. It then lays out a bold header, an alarm panel filled by createAlarmSettingForProfile,
 * and a general panel with sensor checkboxes, STEL/TWA period boxes, a TWA method drop-down and a
 * calibration/bump widget. Each input widget comes from the shared FMGUIFactory under a key of
 * configId, an underscore and a setting name, and all visible text comes from two static message
 * resources. Callers reach the finished tab through getTabItem.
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

public class Connex1DockToxicGasTabWidget {
	/**
	 * Shared by every instance; supplies tab titles, gas full names and section headings by
	 * message key.
	 */
	private final static ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	/**
	 * Supplies the "Updatable" column headings and the text of the both-alarms warning dialog.
	 */
	private final static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	private CTabItem regulor1Item;
	/**
	 * Number of decimals for ppm values; every branch of the gas selection in the constructor
	 * overwrites it before any widget reads it.
	 */
	private int precision = 1;
	private FMGUIFactory factory;
	private String configId;	

	/**
	 * When first is true, the tab is inserted at index 0 of sensorFolder; otherwise it is appended
	 * after the existing tabs.
	 */
	public Connex1DockToxicGasTabWidget(final FMGUIFactory factory,
			final String configId, CTabFolder sensorFolder, boolean first) {
		if (first)
			regulor1Item = new CTabItem(sensorFolder, SWT.NONE, 0);
		else
			regulor1Item = new CTabItem(sensorFolder, SWT.NONE);

		this.factory = factory;
		this.configId = configId;

		// The config id doubles as the gas name, so it selects the limits below and is the message
		// key for the tab title and the "_Full_Name" label.
		final String gasName = configId;
		// Alarm limits stay at -1 for an unrecognised gas and are passed to the factory unchanged.
		// The two mg/m3 values are handed to createAlarmSettingForProfile along with the ppm
		// limits.
		double alarmMin = -1; 
		double alarmMax = -1;
		double alarmMgPerM3Min = -1;
		double alarmMgPerM3Man = -1;
		if (gasName.equals("CO")) {
			precision = 0;
			alarmMin = 15;
			alarmMax = 1000;
			alarmMgPerM3Min = 18;
			alarmMgPerM3Man = 1165;
		} else if (gasName.equals("LowRangeH2S")) {
			precision = 1;
			alarmMin = 0.7;
			alarmMax = 10;
			alarmMgPerM3Min = 0.7;
			alarmMgPerM3Man = 14.1;
		} else if (gasName.equals("LowRangeSO2")) {
			precision = 2;
			alarmMin = 0.2;
			alarmMax = 10;
			alarmMgPerM3Min = 0.3;
			alarmMgPerM3Man = 26.64;
		} else if (gasName.equals("H2S")) {
			precision = 0;
			alarmMin = 2;
			alarmMax = 250;
			alarmMgPerM3Min = 3;
			alarmMgPerM3Man = 354;
		} else if (gasName.equals("SO2")) {
			precision = 1;
			alarmMin = 1.5;
			alarmMax = 100;
			alarmMgPerM3Min = 2.7;
			alarmMgPerM3Man = 266.5;
		} else {
			precision = 0;
		}

		regulor1Item.setText(guiMsgResource.getMessage(gasName));
		Composite tabComposite = new Composite(sensorFolder, SWT.NONE);
		tabComposite.setLayout(new GridLayout());
		Composite labelComposite = new Composite(tabComposite, SWT.NONE);
		labelComposite.setLayout(new GridLayout());
		// SWT fonts hold native resources that garbage collection does not release, so the
		// listener below disposes this font together with tabComposite.
		final Font boldFont = new Font(labelComposite.getDisplay(), "Arial", 8,
				SWT.BOLD);
		tabComposite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				boldFont.dispose();
			}
		});
		Label fullNameLabel = new Label(labelComposite, SWT.BOLD);
		fullNameLabel.setFont(boldFont);
		fullNameLabel.setText(guiMsgResource.getMessage(gasName
				+ "_Full_Name"));
		Composite regulor1Composite = new Composite(tabComposite, SWT.NONE);
		GridLayout regulorLayout = new GridLayout();
		// Equal-width columns keep the alarm panel and the general settings panel the same width.
		regulorLayout.makeColumnsEqualWidth = true;
		regulor1Composite.setLayout(regulorLayout);
		regulor1Composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The tab shows tabComposite, which holds both the header and the settings panels.
		regulor1Item.setControl(tabComposite);
		// Profile specific Alarm Settings
		Composite alarmSettingComposite = new Composite(regulor1Composite,
				SWT.BORDER);
		GridLayout alarmSettingLayout = new GridLayout();
		alarmSettingLayout.numColumns = 2;
		alarmSettingComposite.setLayout(alarmSettingLayout);
		GridData alarmSettingData = new GridData();
		alarmSettingData.horizontalAlignment = SWT.FILL;
		alarmSettingComposite.setLayoutData(alarmSettingData);
		Label specificProfileLabel = new Label(alarmSettingComposite,
				SWT.BOLD);
		specificProfileLabel.setFont(boldFont);
		specificProfileLabel.setText(guiMsgResource
				.getMessage("AlarmSettings"));
		GridData specificProfileData = new GridData();
		// The heading and the separator below it each span both columns of the alarm settings
		// grid.
		specificProfileData.horizontalSpan = 2;
		specificProfileLabel.setLayoutData(specificProfileData);
		Label l = new Label(alarmSettingComposite, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		l.setLayoutData(gridData);

		createAlarmSettingForProfile(alarmSettingComposite, alarmMin,
				alarmMax, alarmMgPerM3Min, alarmMgPerM3Man);

		// General profile settings
		Composite generalSettingGroup = new Composite(regulor1Composite,
				SWT.BORDER);
		generalSettingGroup.setLayout(new GridLayout());
		Label commonProfileLabel = new Label(generalSettingGroup, SWT.BOLD);
		commonProfileLabel.setFont(boldFont);
		commonProfileLabel.setText(guiMsgResource
				.getMessage("CommonProfileSettingsforSensor"));
		Label l1= new Label(generalSettingGroup, SWT.HORIZONTAL | SWT.SEPARATOR);
		l1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite settingsComposite = new Composite(generalSettingGroup, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		settingsComposite.setLayout(layout);

		// ------start of sensor configuration group

		Group sensorConfigurationGroup = new Group(settingsComposite, SWT.NONE);
		sensorConfigurationGroup.setText(guiMsgResource.getMessage("sensor_config_group"));
		sensorConfigurationGroup.setLayout(new GridLayout());
		Composite sensorConfigComposite = new Composite(
				sensorConfigurationGroup, SWT.NONE);
		GridLayout sensorConfigLayout = new GridLayout();
		sensorConfigLayout.numColumns = 3;
		sensorConfigComposite.setLayout(sensorConfigLayout);
		// Two blank labels fill the first two cells of the three-column grid, so the "Updatable"
		// heading sits in the third column above the checkboxes' updatable controls.
		new Label(sensorConfigComposite, SWT.NONE);
		new Label(sensorConfigComposite, SWT.NONE);
		Label updatableLabel = new Label(sensorConfigComposite, SWT.NONE);
		updatableLabel.setText(dialogMsgResource.getMessage("Updatable"));
		// The factory key becomes, for example, "CO_AutoZero" when configId is "CO"; the final
		// argument is the setting name without the prefix.
		factory.createLabeledUpdatableCheckBox(configId + "_" + "AutoZero",
				sensorConfigComposite, "AutoZero");
		factory.createLabeledUpdatableCheckBox(configId
				+ "_"
				+ "LowAlarmAcknowledgement", sensorConfigComposite,
				"LowAlarmAcknowledgement");
		
		//  STEL,TWA periods 
		
		Composite periodComposite = new Composite(
				sensorConfigurationGroup, SWT.NONE);
		GridLayout periodLayout = new GridLayout();
		periodLayout.numColumns = 3;
		periodComposite.setLayout(periodLayout);		
		periodComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		factory.createSmallLabeledUpdatableTextBox(configId + "_"+"STELPeriod",
			periodComposite, "STELPeriod", "minutes", 0, 5, 15);
		// The TWA period box is kept in a final local so the drop-down listener below can change
		// its value and enabled state.
		final LabeledNumberTextBoxWidget TWAPeriodTextBox = 
				factory.createSmallLabeledUpdatableTextBox(configId + "_"+"TWAPeriod",
			periodComposite, "TWAPeriod", "hours", 0, 4, 16);

   final LabeledDropDownWidget twaMethodDropDown = factory
		.createSmallLabeledUpdatableDropDown(configId + "_"+"TWAMethod", periodComposite, "TWAMethod", new String[] {
                                "OSHA", "ACGIH" }, new int[] { 1, 0 });
       twaMethodDropDown.addSelectionListener(new SelectionAdapter(){
   	public void widgetSelected(SelectionEvent event)
		{
   		// ACGIH uses a fixed 8 hour TWA period
   		boolean isACGIH = twaMethodDropDown.getSelectionIndex() == 1;
   		if (isACGIH)
   		  TWAPeriodTextBox.setValue("8");
   		// Choosing ACGIH disables the period box after it has been set to 8; switching back to
   		// OSHA enables it again. The TWAMethod key is passed along with the enabled state.
   		TWAPeriodTextBox.setEnable(!isACGIH, configId + "_"+"TWAMethod");
   		}		
   	});
		
	
//----- end of sensor configuration group

		   // start of Cal and bump test settings
         new Connex1DockCalAndBumpWidget(factory, settingsComposite, configId,"ppm",precision );
	}
	/**
	 * Fills a four-column group: a header row (blank, ppm, Disabled, Updatable), then one row each
	 * for the low, high, TWA and STEL alarms. Every row is a label plus a factory set-point box
	 * that uses the same precision and the same ppm limits. Only the low and high boxes get
	 * listeners.
	 */
	private void createAlarmSettingForProfile(final Composite parent,
			double alarmMin, double alarmMax, double alarmMgPerM3Min,
			double alarmMgPerM3Man) {
		final Group alarmComposite = new Group(parent,
				SWT.NONE);
		GridLayout alarmLayout = new GridLayout();
		alarmLayout.numColumns = 4;
		alarmComposite.setLayout(alarmLayout);
		alarmComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		// Empty top-left cell, so the column headings line up over the set-point box columns.
		new Label(alarmComposite, SWT.NONE);
		Label ppmLabel = new Label(alarmComposite, SWT.NONE);
		ppmLabel.setText(guiMsgResource.getMessage("ppm"));
		ppmLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Label diaableNumber2Label1 = new Label(alarmComposite, SWT.NONE);
		diaableNumber2Label1.setText(guiMsgResource.getMessage("Disabled"));
		diaableNumber2Label1.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Label updatableLabel = new Label(alarmComposite, SWT.NONE);
		updatableLabel.setText(dialogMsgResource.getMessage("Updatable"));
		updatableLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		Label Alarm1 = new Label(alarmComposite, SWT.NONE);
		Alarm1.setText(guiMsgResource.getMessage("lowAlarm"));
        // The factory result is cast to the disable-capable widget type because the listener needs
        // getSelection and setSelection.
        final LabeledNumberTextBoxDisableWidget Alarm1SetPointPPMTextBox = (LabeledNumberTextBoxDisableWidget)
		factory.createUpdatableAlarmSetPointDisableTextBox(configId + "_"
				+ "Alarm1SetPoint", alarmComposite, "Alarm1",
				"ppm", precision, alarmMin, alarmMax);
		final Label alarm2Label = new Label(alarmComposite, SWT.NONE);
		alarm2Label.setText(guiMsgResource.getMessage("highAlarm"));
		final LabeledNumberTextBoxDisableWidget Alarm2SetPointPPMTextBox = (LabeledNumberTextBoxDisableWidget)
		factory.createUpdatableAlarmSetPointDisableTextBox(configId + "_"
				+ "Alarm2SetPoint", alarmComposite, "Alarm2",
				"ppm", precision, alarmMin, alarmMax);
		// Warn when both alarms get disabled; answering "No" undoes the change
		 Alarm1SetPointPPMTextBox.addSelectionListener(new SelectionAdapter(){
		    	public void widgetSelected(SelectionEvent event)
				{	    		
		    		// Events that carry a non-null data field are ignored, so only events with
		    		// null data trigger the confirmation.
		    		if (event.data != null) return;
		    		
		    		if(Alarm1SetPointPPMTextBox.getSelection()&& Alarm2SetPointPPMTextBox.getSelection()){
		    		// asyncExec defers the dialog until the current selection event has finished
		    		// processing, rather than blocking inside the listener.
		    		Display.getCurrent().asyncExec(new Runnable() {
		    		        public void run() {
		    		            MessageBox dialog = new MessageBox(alarm2Label.getShell(),
		    		                    SWT.YES | SWT.NO);
		    		            dialog.setMessage(dialogMsgResource.getMessage("DisableBothAlarmWarning"));
		    		    		int box = dialog.open();
		    		    		// Only the box whose change raised the dialog is cleared on "No";
		    		    		// the other keeps its selection.
		    		    		if (box==SWT.NO)	
		    		    			Alarm1SetPointPPMTextBox.setSelection(false);
		    		            	
		    		        }
		    		    });
		    	
		    }				
				}		
	    });
		 Alarm2SetPointPPMTextBox.addSelectionListener(new SelectionAdapter(){
		    	public void widgetSelected(SelectionEvent event)
				{	    		
		    		// Mirrors the low-alarm listener: events with a non-null data field are
		    		// ignored.
		    		if (event.data != null) return;
		    		
		    		if(Alarm1SetPointPPMTextBox.getSelection()&& Alarm2SetPointPPMTextBox.getSelection()){
		    		Display.getCurrent().asyncExec(new Runnable() {
		    		        public void run() {
		    		            MessageBox dialog = new MessageBox(alarm2Label.getShell(),
		    		                    SWT.YES | SWT.NO);
		    		            dialog.setMessage(dialogMsgResource.getMessage("DisableBothAlarmWarning"));
		    		    		int box = dialog.open();
		    		    		// Answering "No" reverts only the high-alarm box, leaving the
		    		    		// low-alarm box as it was.
		    		    		if (box==SWT.NO)	
		    		    			Alarm2SetPointPPMTextBox.setSelection(false);
		    		            	
		    		        }
		    		    });
		    	
		    }				
				}		
	    });
		
		Label twaLabel = new Label(alarmComposite, SWT.NONE);
		twaLabel.setText(guiMsgResource.getMessage("twaAlarm"));
		// The TWA and STEL set points use the same limits as the low and high alarms but have no
		// confirmation listener.
		factory.createUpdatableAlarmSetPointDisableTextBox(configId + "_"
				+ "TWASetPoint", alarmComposite, "TWAAlarm",
				"ppm", precision, alarmMin, alarmMax);
		Label stelLabel = new Label(alarmComposite, SWT.NONE);
		stelLabel.setText(guiMsgResource.getMessage("stelAlarm"));
		factory.createUpdatableAlarmSetPointDisableTextBox(configId + "_"
				+ "STELSetPoint", alarmComposite, "STELAlarm",
				"ppm", precision, alarmMin, alarmMax);
		// A trailing empty label placed as the final cell of the group.
		new Label(alarmComposite, SWT.NONE);
	
	}
	
	/**
	 * Returns the tab created in the constructor; the tab already holds all of this widget's
	 * controls.
	 */
	public CTabItem getTabItem() {
		return regulor1Item;
	}
}
