/*
 * Builds one O2 tab inside a sensor tab folder: the tab's content is a bold gas heading, an
 * alarm-settings block (filled by createAlarmForProfile) and a common-settings block with sensor
 * configuration check boxes and calibration/bump text boxes. Every input control comes from the
 * factory with an id of configId + "_" + key. Listeners on the calibration interval box and the
 * two alarm widgets open yes/no confirmation boxes and can undo the user's change. A single bold
 * font serves every heading and is freed when the tab content is disposed. getTabItem hands the
 * finished tab to the caller.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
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
 * Composite contains sensor configuration and calibration profile settings
 *
 */
public class Connex1IntellidoXO2GasTabWidget {

	// Data members
	Logger log = Logger.getLogger("Connex1IntellidoXO2GasTabWidget");
	
	/**
	 * Shared by all instances: the GUI resource supplies tab and heading texts, and the dialog
	 * resource supplies warning messages and the "Updatable" column headings.
	 */
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	private static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	
	/**
	 * Created once in the constructor and returned by getTabItem.
	 */
	private CTabItem regulor1Item;

	/**
	 * @param factory FMGUIFactory - GUI factory
	 * @param configId String - Profile configuration ID
	 * @param sensorFolder  - Sensor Folder (contains gas tabs)
	 * @param first Flag indicating if this is the first tab being created.
	 */
	public Connex1IntellidoXO2GasTabWidget(FMGUIFactory factory, final String configId, final CTabFolder sensorFolder, boolean first) {
		
		// When first is true the tab is inserted at index 0, so it becomes the leftmost tab;
		// otherwise it is appended after any existing tabs.
		if (first)
		{
			regulor1Item = new CTabItem(sensorFolder, SWT.NULL, 0);
		}
		else {
			regulor1Item = new CTabItem(sensorFolder, SWT.NULL);
		}
		
		regulor1Item.setText(guiMsgResource.getMessage("O2"));

		
		// This composite must be a child of the folder itself, because CTabItem.setControl only
		// accepts controls whose parent is the tab's folder.
		Composite profile1Comp = new Composite(sensorFolder, SWT.NULL);  // holds the Labels and the regulor
		profile1Comp.setLayout(new GridLayout());
			
		// Gas name heading
		Composite labelComposite = new Composite(profile1Comp, SWT.NULL);
		labelComposite.setLayout(new GridLayout());

		// Fonts hold native resources that garbage collection does not free. This one is shared by
		// the gas name and both block headings, so it is disposed only when the whole tab content
		// is disposed.
		final Font boldFont = new Font (labelComposite.getDisplay(), "Arial", 8, SWT.BOLD);
		profile1Comp.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				boldFont.dispose();
			}
		});

		Label gas_name = new Label (labelComposite, SWT.BOLD);
		gas_name.setFont (boldFont);
		gas_name.setText(guiMsgResource.getMessage("O2_Full_Name"));

		Composite profile1Comp1 = new Composite(profile1Comp, SWT.NULL); //regulor
		GridLayout profilesLayout1 = new GridLayout();
		profilesLayout1.makeColumnsEqualWidth = true;
		profile1Comp1.setLayout(profilesLayout1);

		regulor1Item.setControl(profile1Comp);
		profile1Comp1.setLayoutData( new GridData(GridData.HORIZONTAL_ALIGN_FILL) );

		// ******************************************************************/
		// GROUP 1 - Alarm Settings - two groups								*/
		// ******************************************************************/

		Composite profileComposite = new Composite(profile1Comp1, SWT.BORDER);
		profileComposite.setLayout(new GridLayout());
		// Fills the column width horizontally without grabbing extra space.
		GridData profileCompositeData = new GridData();
		profileCompositeData.horizontalAlignment = GridData.FILL;
		profileComposite.setLayoutData(profileCompositeData);

		Label lbl1 = new Label (profileComposite, SWT.BOLD);
		lbl1.setFont (boldFont);
		lbl1.setText(guiMsgResource.getMessage("AlarmSettings"));

		Label lblSeperator2 = new Label(profileComposite, SWT.SEPARATOR
				| SWT.HORIZONTAL);
		lblSeperator2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Profile (Alarm) settings

		Group profileSettingsComposite = new Group(profileComposite, SWT.NULL);
		GridLayout gridLayout = new GridLayout();
		// Two columns, so each alarm row the factory adds sits beside its label.
		gridLayout.numColumns = 2;
		profileSettingsComposite.setLayout(gridLayout);
		profileSettingsComposite.setLayoutData(new GridData(
				GridData.HORIZONTAL_ALIGN_FILL));

		createAlarmForProfile(factory, configId, profileSettingsComposite);

		// ******************************************************************/
		// GROUP 2 - Common Profile Settings								*/
		// Part 1 - Sensor Configuration Settings							*/
		// 
		// Part 2 Calibration Settings                     					*/ 
		// ******************************************************************/

		Composite generalSettingGroup = new Composite(profile1Comp1, SWT.BORDER);
		generalSettingGroup.setLayout(new GridLayout());

		Label lbl3 = new Label (generalSettingGroup, SWT.BOLD);
		lbl3.setFont (boldFont);
		lbl3.setText(guiMsgResource.getMessage("CommonProfileSettingsforSensor"));

		Label lblSeperator1 = new Label(generalSettingGroup, SWT.SEPARATOR
				| SWT.HORIZONTAL);
		lblSeperator1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Part 1 - Sensor Configuration Settings

		Composite settingsComposite = new Composite(generalSettingGroup,
				SWT.NULL);
		GridLayout setttingsLayout = new GridLayout();
		// Two columns place the sensor configuration group and the calibration group side by side.
		setttingsLayout.numColumns = 2;
		settingsComposite.setLayout(setttingsLayout);

		Group sensorConfigurationGroup = new Group(settingsComposite,SWT.NULL);
		sensorConfigurationGroup.setText(guiMsgResource.getMessage("sensor_config_group"));
		GridLayout sensorConfigurationGroupLayout = new GridLayout();
		// Three columns per row. The two blank labels that follow fill the first two heading
		// cells, so "Updatable" lands in the third column.
		sensorConfigurationGroupLayout.numColumns = 3;
		sensorConfigurationGroup.setLayout(sensorConfigurationGroupLayout);
		sensorConfigurationGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

		//blank Label row under group heading
		new Label(sensorConfigurationGroup, SWT.NONE);
		new Label(sensorConfigurationGroup, SWT.NONE);
		
		Label updatableSensorConfigurationLabel = new Label(sensorConfigurationGroup, SWT.NONE);
		updatableSensorConfigurationLabel.setText(dialogMsgResource.getMessage("Updatable"));

		// Control ids join configId and the key, e.g. configId "P1" gives "P1_O2208base".
		factory.createLabeledUpdatableCheckBox(configId + "_" + "O2208base", 
				sensorConfigurationGroup, "O2208base");
		factory.createLabeledUpdatableCheckBox(configId + "_" + "AutoZero", 
				sensorConfigurationGroup, "AutoZero");
		
		// Part 2 Calibration Settings 
		Group calibrationGroup = new Group(settingsComposite, SWT.NULL);

		calibrationGroup.setText(guiMsgResource.getMessage("CalibrationandBumpSetupTitle"));
		GridLayout calibrationGroupLayout = new GridLayout();
		calibrationGroupLayout.numColumns = 3;
		calibrationGroup.setLayout(calibrationGroupLayout);
		calibrationGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		//blank Label row under group heading
		new Label(calibrationGroup, SWT.NONE);
		new Label(calibrationGroup, SWT.NONE);
		
		Label updatableCalibrationLabel = new Label(calibrationGroup, SWT.NONE);
		updatableCalibrationLabel.setText(dialogMsgResource.getMessage("Updatable"));
		
		factory.createSmallLabeledUpdatableTextBox(
				configId + "_" + "CalGasConcentration", calibrationGroup,
				"CalGasConcentration", "%O2", 1, 5.0, 19.0);
		final LabeledNumberTextBoxWidget calIntervalTextBox = factory.createSmallLabeledUpdatableTextBox(
				configId + "_" + "CalInterval", calibrationGroup,
				"CalInterval", "days", 0, 0.0, 365.0);

		// On focus loss, unless the user already confirmed, a value of 0 or one in (180, 365]
		// triggers a warning. Examples: 0 and 181 prompt; 180 and 400 do not. The box is opened
		// through asyncExec, so it appears after the focus event has finished. "No" restores the
		// value captured on focus gain and returns focus to the box. "Yes" marks the box
		// confirmed, so later focus losses skip the prompt.
		calIntervalTextBox.addfocusLostListener(new FocusListener(){
			public void focusLost(FocusEvent arg0) 
			{
				double value;
				try {
					
					if (!calIntervalTextBox.isConfirmed())
					{
						value = calIntervalTextBox.getDoubleValue();
						if(value==0.0 || (value>180.0&&value<=365.0) )
						{
							Display.getCurrent().asyncExec(
								    new Runnable() 
								    {
								      public void run()
								      {
								    	  MessageBox box = new MessageBox(sensorFolder.getShell(), SWT.YES | SWT.NO);
								    	  box.setMessage(dialogMsgResource.getMessage("CalIntervalWarning"));
								    	  int result = box.open();
								    	  if (result==SWT.NO)
								    	  {
								    		  calIntervalTextBox.setValue(origianlValue);
								    		  calIntervalTextBox.setFocus();
								    	  }
								    	  else
								    	  {
								    		  calIntervalTextBox.setConfirmed(true);
								    	  }
								      }
								    });
						}
					}
				}
				catch (Exception e) {
					// A failure while reading or checking the value is only logged, and no prompt
					// is shown.
					log.error("Error: ", e);
				}			
			}
			
			// The restore value defaults to 180.0 in case focusLost runs before any focusGained.
			// It is overwritten each time the box gains focus.
			double origianlValue = 180.0;
			
			public void focusGained(FocusEvent arg0) {
				origianlValue = calIntervalTextBox.getDoubleValue();
			}
		});

		final LabeledNumberTextBoxWidget calReminderTextBox = factory.createSmallLabeledUpdatableTextBox(
				configId + "_" + "CalReminder", calibrationGroup,
				"CalReminder", "days", 0, 0.0, 365.0);
		factory.createSmallLabeledUpdatableTextBox(
				configId + "_" + "BumpThreshold", calibrationGroup,
				"BumpThreshold", "%", 0, 80.0, 95.0);
		factory.createSmallLabeledUpdatableTextBox(
				configId + "_" + "BumpInterval", calibrationGroup,
				"BumpInterval", "days", 0, 0.0, 365.0);
		
		// One listener instance is attached to both the reminder and the interval box, so leaving
		// either box runs it. The interval box therefore has two focus-lost listeners, this one
		// and the confirmation listener above.
		IXCalReminderListener listner = new IXCalReminderListener(calReminderTextBox, calIntervalTextBox);
		calReminderTextBox.addfocusLostListener(listner);
		calIntervalTextBox.addfocusLostListener(listner);

		// Third cell of the regulator composite, created with no children.
		Composite tabItemBottomComposite = new Composite(profile1Comp1, SWT.NULL);
		tabItemBottomComposite.setLayout(new GridLayout());
		tabItemBottomComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
	}

	/**
	 * @param factory FMGUIFactory - GUI factory
	 * @param configId String - Profile configuration ID
	 * @param normalSettingsComposite Group - parent group of the alarm settings
	 */
	private void createAlarmForProfile(FMGUIFactory factory,
			final String configId, Group normalSettingsComposite) {
		
		// Builds the low and high alarm rows in a four-column group. The heading row is one blank
		// cell followed by "%O2", "Disabled" and "Updatable". Each alarm row is a text label
		// followed by the factory's set-point widget. Both widgets get the same
		// confirm-before-disable listener.
		Composite normalSettings;

		// Low & High Alarms
		normalSettings = new Group(normalSettingsComposite, SWT.NULL);
		GridLayout normalSettingsLayout = new GridLayout();
		normalSettingsLayout.numColumns = 4;
		normalSettings.setLayout(normalSettingsLayout);

		//blank cell in the heading row
		new Label(normalSettings, SWT.NONE);
		
		final Label explosiveAlarmTypeLabel = new Label(normalSettings, SWT.NONE);
		explosiveAlarmTypeLabel.setText(guiMsgResource.getMessage("%O2"));
		explosiveAlarmTypeLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		final Label disEXalarm = new Label(normalSettings, SWT.NONE);
		disEXalarm.setText(guiMsgResource.getMessage("Disabled"));
		disEXalarm.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		Label updatableSensorConfigurationLabel = new Label(normalSettings, SWT.NONE);
		updatableSensorConfigurationLabel.setText(dialogMsgResource.getMessage("Updatable"));		
		
		final Label Alarm1Label = new Label(normalSettings, SWT.NONE);
		Alarm1Label.setText(guiMsgResource.getMessage("lowAlarm"));
		// The cast is needed for the selection methods used below. It throws ClassCastException if
		// the factory returns any other type.
		final LabeledNumberTextBoxDisableWidget Alarm1SetPointPPMTextBox = (LabeledNumberTextBoxDisableWidget) factory.createUpdatableAlarmSetPointDisableTextBox(
				configId + "_" + "Alarm1SetPoint", normalSettings, "Alarm1",
				"%O2", 1, 0.5, 25.0);
		final Label Alarm2Label = new Label(normalSettings, SWT.NONE);
		Alarm2Label.setText(guiMsgResource.getMessage("highAlarm"));
		final LabeledNumberTextBoxDisableWidget Alarm2SetPointPPMTextBox = (LabeledNumberTextBoxDisableWidget) factory.createUpdatableAlarmSetPointDisableTextBox(
				configId + "_" + "Alarm2SetPoint", normalSettings, "Alarm2",
				"%O2", 1, 0.5, 25.0);
		
		// Only selection events with no data attached are handled. If the widget's selection is
		// now true, a deferred yes/no box shows the O2 disable warning, and "No" clears the
		// selection again.
		Alarm1SetPointPPMTextBox.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent event) {
				if (event.data!=null)
				{
					// ignore selection events that carry data
					return;
				}				
				if (Alarm1SetPointPPMTextBox.getSelection()==true)
				{
					Display.getCurrent().asyncExec(
						    new Runnable() 
						    {
						      public void run()
						      {
						    	  MessageBox box = new MessageBox(Alarm1Label.getShell(), SWT.YES | SWT.NO);
						    	  box.setMessage(dialogMsgResource.getMessage("DisableO2AlarmWarning"));
						    	  int result = box.open();
						    	  if (result==SWT.NO)
						    	  {
						    		  Alarm1SetPointPPMTextBox.setSelection(false);
						    	  }
						      }
						    });
				}
			}
		});

		// Same confirmation as for Alarm1, except that "No" resets the high alarm widget. The box
		// still uses Alarm1Label's shell, which belongs to the same window.
		Alarm2SetPointPPMTextBox.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent event) {
				if (event.data!=null)
				{
					// ignore selection events that carry data
					return;
				}				
				if (Alarm2SetPointPPMTextBox.getSelection()==true)
				{
					Display.getCurrent().asyncExec(
						    new Runnable() 
						    {
						      public void run()
						      {
						    	  MessageBox box = new MessageBox(Alarm1Label.getShell(), SWT.YES | SWT.NO);
						    	  box.setMessage(dialogMsgResource.getMessage("DisableO2AlarmWarning"));
						    	  int result = box.open();
						    	  if (result==SWT.NO)
						    	  {
						    		  Alarm2SetPointPPMTextBox.setSelection(false);
						    	  }
						      }
						    });
				}
			}
		});
	}

	/**
	 * @return CTabItem - contains tab for regulator 1
	 */
	public CTabItem getTabItem() {
		// Gives the caller the tab built by the constructor, whose content is already attached.
		return regulor1Item;
	}
}
