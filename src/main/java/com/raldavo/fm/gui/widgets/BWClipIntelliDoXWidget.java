/*
 * Builds the "BW Clip" tab inside a device tab folder: a select-all checkbox above a nested
 * profile folder whose first tab holds the device settings and whose second tab comes from
 * BWClipIntelliDoXConfigWidget. Every device control is created through one FMGUIFactory instance,
 * which keeps them in a controls map keyed by setting name, and each updatable setting has a
 * companion checkbox stored under the same key plus "Updatable". The time-related labels and
 * updatable checkboxes are also gathered into static lists that outside code reads through the
 * getters. Device values go in and out through the factory and dock values through the config
 * widget, so the CTabFolder constructor must run before any other method.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.sidebar.dialogs.IntellidoXDeviceConfigDialog;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class BWClipIntelliDoXWidget {

	private FMGUIFactory factory;
	private CTabFolder profileFolder;
	private BWClipIntelliDoXConfigWidget bwClipIntelliDoXConfigWidget;
	private static final ResourceLocator guiMsgResource = MessageResourceFactory
			.getGUIMessageResource();
	private static final ResourceLocator dialogMsgResource = MessageResourceFactory
			.getDialogMessageResource();
	/**
	 * Static and reassigned by each CTabFolder constructor call, so building a second instance
	 * replaces the lists the first one filled, and the getters of every instance return the newest
	 * lists.
	 */
	public static List<LabeledCheckBoxWidget> controlListForTimeSynchronization;
	public static List<Label> labelListForTimeSynchronization;
	public static LabeledCheckBoxWidget nonComplianceUpdatableCheckbox;
	public static Label bumpTestReminderText, timeDependentPrefText;
	public static Button selectAll;

	/**
	 * Leaves factory, profileFolder and bwClipIntelliDoXConfigWidget null, so the value methods
	 * below throw NullPointerException on an instance built this way.
	 */
	public BWClipIntelliDoXWidget() {

	}

	public BWClipIntelliDoXWidget(CTabFolder deviceFolder) {

		factory = new FMGUIFactory();

		controlListForTimeSynchronization = new ArrayList<LabeledCheckBoxWidget>();
		labelListForTimeSynchronization = new ArrayList<Label>();

		CTabItem bwClipTabItem = new CTabItem(deviceFolder, SWT.NONE);
		bwClipTabItem.setText("BW Clip");

		Composite bwClipComp = new Composite(deviceFolder, SWT.NONE);
		bwClipComp.setLayout(new GridLayout());
		bwClipComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		bwClipTabItem.setControl(bwClipComp);

		// Kept in a final local so the profile folder's listener below can capture it.
		final Button selectAllButton = new Button(bwClipComp, SWT.CHECK);
		selectAll = selectAllButton;
		selectAll.setText(dialogMsgResource
				.getMessage("SelectUnselectAllUpdatable"));
		// Registered with the factory under "SelectUnselectAll" as a non-setting control, apart
		// from the device settings.
		factory.addNoneSettingControl("SelectUnselectAll", selectAll);

		profileFolder = new CTabFolder(bwClipComp, SWT.H_SCROLL | SWT.V_SCROLL);
		profileFolder.setSimple(false);
		profileFolder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Select-all is enabled only while the first profile tab, the device
				// configuration, is selected; choosing the dock tab at index 1 disables it.
				selectAllButton.setEnabled(profileFolder.getSelectionIndex() == 0);
			}
		});

		CTabItem deviceTab = new CTabItem(profileFolder, SWT.NONE);
		deviceTab.setText("BW Clip "
				+ dialogMsgResource.getMessage("Configuration"));

		Composite deviceTabComp = new Composite(profileFolder, SWT.NONE);
		deviceTab.setControl(deviceTabComp);

		GridLayout deviceTabLayout = new GridLayout();
		deviceTabLayout.makeColumnsEqualWidth = true;
		deviceTabComp.setLayout(deviceTabLayout);
		deviceTabComp
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite mainComposite = new Composite(deviceTabComp, SWT.NONE);
		GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 2;
		mainComposite.setLayout(mainLayout);

		Composite leftComposite = new Composite(mainComposite, SWT.NONE);
		leftComposite.setLayout(new GridLayout());
		leftComposite.setLayoutData(new GridData(
				GridData.VERTICAL_ALIGN_BEGINNING));

		/** Time Dependent Preferences **/

		Group timeDependentPreferencesGroup = new Group(leftComposite, SWT.BEGINNING);
		timeDependentPreferencesGroup.setText(guiMsgResource
				.getMessage("TimeDependentPreferences"));
		timeDependentPreferencesGroup.setLayout(new GridLayout(3, false));
		timeDependentPreferencesGroup.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		timeDependentPreferencesGroup
				.setFont(FMGUIFactory.getIXHeadingFont(timeDependentPreferencesGroup));
		// Widths in pixels for the settings label column and the number boxes; checkboxWidth 0 is
		// passed straight through to the factory.
		int labelWidth=310,checkboxWidth=0,textBoxWidth=50;
		timeDependentPrefText= WidgetElements.createWrappedLabel(timeDependentPreferencesGroup, "TimeDependentPreferencesText", 0,0,
				labelWidth,45, 0);
		WidgetElements.createLabel(timeDependentPreferencesGroup, "Enabled");
		WidgetElements.createLabel(timeDependentPreferencesGroup, "Updatable",0,0,3);
		WidgetElements.drawSpacer(timeDependentPreferencesGroup);
		labelListForTimeSynchronization.add(WidgetElements.createLabel(timeDependentPreferencesGroup, "CallUpTimeOnDetectorDisplay",
				0,labelWidth));
		// The factory also registers "EnableTimeDisplayUpdatable", which the next lines fetch by
		// that suffixed key, so renaming the setting means renaming the lookup key too.
		LabeledCheckBoxWidget enableTimeDisplay = factory.createUpdatableCheckBox(
				 "EnableTimeDisplay", timeDependentPreferencesGroup, "", 0, 15, checkboxWidth);
		// The time-sync control list ends up with eight entries: the enable box and Updatable box
		// for each of the two time displays, then only the Updatable boxes for time format, bump
		// interval, calibration interval and recurrent time.
		controlListForTimeSynchronization.add(enableTimeDisplay);
		controlListForTimeSynchronization.add((LabeledCheckBoxWidget) factory.getControlsMap().get("EnableTimeDisplayUpdatable"));
		WidgetElements.drawSpacer(timeDependentPreferencesGroup);
		labelListForTimeSynchronization.add(WidgetElements.createLabel(timeDependentPreferencesGroup, "CallUpTimeOfPeakReadingEvent",
				0,labelWidth));
		LabeledCheckBoxWidget callupTime = factory.createUpdatableCheckBox(
				 "EnablePeakReadingEventTime", timeDependentPreferencesGroup, "", 0, 15, checkboxWidth);
		controlListForTimeSynchronization.add(callupTime);
		controlListForTimeSynchronization.add((LabeledCheckBoxWidget) factory.getControlsMap().get("EnablePeakReadingEventTimeUpdatable"));
		WidgetElements.drawSpacer(timeDependentPreferencesGroup);
		Composite timeformatComposite = new Composite(timeDependentPreferencesGroup, SWT.NONE);
		GridLayout timeformatLayout= new GridLayout();
		timeformatLayout.numColumns= 3;
		timeformatLayout.marginHeight = 0;
		timeformatLayout.marginWidth = 0;
		timeformatComposite.setLayout(timeformatLayout);
		// Spans all three columns of the group, and the zero margins of the nested layout keep its
		// row in line with the rows above.
		GridData timeformatData= new GridData(0,0,true,true,3,1);
		timeformatComposite.setLayoutData(timeformatData);
		labelListForTimeSynchronization.add(WidgetElements.createLabel(timeformatComposite, "TimeDisplayFormat",
				135,160,3));
		LabeledDropDownWidget timeFormat = factory.createLabeledUpdatableDropDown("TimeFormat", timeformatComposite,
				"", 80, 0, 0, 10, new String[] { guiMsgResource
						.getMessage("12hourclock"), guiMsgResource
						.getMessage("24hourclock") }, null);
		// Only the dropdown's Updatable companion is listed, because the dropdown itself is not a
		// LabeledCheckBoxWidget and could not be cast.
		controlListForTimeSynchronization.add((LabeledCheckBoxWidget)factory.getControlsMap().get("TimeFormatUpdatable"));
		
		/**Display Preferences**/
		Group displayPrefGroup = new Group(leftComposite, SWT.BORDER_DOT);
		displayPrefGroup.setText(guiMsgResource
				.getMessage("DisplayPreference"));
		displayPrefGroup.setLayout(new GridLayout(3, false));
		displayPrefGroup.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		displayPrefGroup.setFont(FMGUIFactory.getIXHeadingFont(displayPrefGroup));
		// An empty wrapped label fills the first column so that the "Enabled" and "Updatable"
		// headers sit above the checkbox columns, as in the time group.
		WidgetElements.createWrappedLabel(displayPrefGroup, "", 0,0,
				labelWidth);
		WidgetElements.createLabel(displayPrefGroup, "Enabled");
		WidgetElements.createLabel(displayPrefGroup, "Updatable",0,0,3);
		WidgetElements.drawSpacer(displayPrefGroup);
		WidgetElements.createLabel(displayPrefGroup, "DisplayGasReadingDuringAlarm",0,labelWidth);
		factory.createUpdatableCheckBox("EnableRealTimeReadings", displayPrefGroup,
				 "", 0, 15, checkboxWidth);
		
		/**
		 * Bump Test Schedule
		 */

		Group bumpScheduleGroup = new Group(leftComposite, SWT.BORDER_DOT);
		bumpScheduleGroup.setText(guiMsgResource.getMessage("ReminderSchedule"));
		bumpScheduleGroup.setLayout(new GridLayout(3, false));
		bumpScheduleGroup.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		bumpScheduleGroup.setFont(FMGUIFactory.getIXHeadingFont(bumpScheduleGroup));
		bumpTestReminderText= WidgetElements.createWrappedLabel(bumpScheduleGroup, "ReminderScheduleText", 0,0,
				labelWidth,2);
		WidgetElements.createLabel(bumpScheduleGroup, "Updatable",0,0,3);
		WidgetElements.drawSpacer(bumpScheduleGroup,3);
		labelListForTimeSynchronization.add(WidgetElements.createLabel(bumpScheduleGroup, "RequiredInterval",0,labelWidth));
		// The bump interval accepts 0.0 to 365.0 days, and its Updatable companion is fetched just
		// below by the key "BumpIntervalUpdatable".
		factory.createLabeledUpdatableNumberTextBox("BumpInterval",
				bumpScheduleGroup, "Required Interval", "days", textBoxWidth, 0, 0.0, 365.0, false, 0, 1, 1, false, "", false,"BumpIntervalWarningMessage");
		controlListForTimeSynchronization.add((LabeledCheckBoxWidget) factory.getControlsMap().get("BumpIntervalUpdatable"));
		
		WidgetElements.drawSpacer(bumpScheduleGroup,3);
		labelListForTimeSynchronization.add(WidgetElements.createLabel(bumpScheduleGroup, "RequiredCalibrationInterval",0,labelWidth));
		// Same 0.0 to 365.0 day range as the bump interval, under the key "CalInterval".
		factory.createLabeledUpdatableNumberTextBox("CalInterval",
				bumpScheduleGroup, "Required Interval", "days", textBoxWidth, 0, 0.0, 365.0, false, 0, 1, 1, false, "", false,"CalibrationIntervalWarningMessage");
		controlListForTimeSynchronization.add((LabeledCheckBoxWidget) factory.getControlsMap().get("CalIntervalUpdatable"));
		WidgetElements.drawSpacer(bumpScheduleGroup,3);
		labelListForTimeSynchronization.add(WidgetElements.createLabel(bumpScheduleGroup, "RecurrentTime",0,labelWidth));
		final LabeledTimeWidget recurrentTime = factory.createUpdatableLabeledTimeWidget("BumpRecurrentTime",
				bumpScheduleGroup, "");
		
		// This listener is attached here rather than at the dropdown's creation because
		// recurrentTime only exists from the line above.
		timeFormat.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				Combo source = (Combo) event.getSource();
				String text = source.getText();
				// Only the "12hourclock" resource text picks the 12-hour pattern, for example
				// "02:30 PM". Any other text gives "HH:mm", for example "14:30".
				if(text.equals(guiMsgResource.getMessage("12hourclock")))
					recurrentTime.getTime().setPattern("hh:mm a");
				else
					recurrentTime.getTime().setPattern("HH:mm");
			}
		});
		// Fetched after the listener so the list keeps its order: time format, bump interval,
		// calibration interval, then recurrent time.
		controlListForTimeSynchronization.add((LabeledCheckBoxWidget) factory.getControlsMap().get("BumpRecurrentTimeUpdatable"));

		
		/**
		 * Non Compliance Rules **
		 */

		Group nonComplianceGroup = new Group(leftComposite, SWT.BORDER_DOT);
		nonComplianceGroup.setText(guiMsgResource.getMessage("NoncomplianceRules"));
		nonComplianceGroup.setLayout(new GridLayout(3, false));
		nonComplianceGroup.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		nonComplianceGroup.setFont(FMGUIFactory.getIXHeadingFont(nonComplianceGroup));
		WidgetElements.createWrappedLabel(nonComplianceGroup, "", 0,0,
				labelWidth);
		WidgetElements.createLabel(nonComplianceGroup, "Enabled");
		WidgetElements.createLabel(nonComplianceGroup, "Updatable",0,0,3);
		WidgetElements.drawSpacer(nonComplianceGroup);
		WidgetElements.createLabel(nonComplianceGroup, "NoncomplianceAfterGasExposure",0,labelWidth);
		factory.createUpdatableCheckBox("NoncomplianceAfterGasExposure",nonComplianceGroup,
				 "", 0, 15, checkboxWidth);
		
		// Kept in a static field for notifyNonComplianceButtonListener; if the factory has no
		// control under this key, that method does nothing.
		nonComplianceUpdatableCheckbox = (LabeledCheckBoxWidget) factory.getControl("NoncomplianceAfterGasExposureUpdatable");
		
		
		Composite rightComposite = new Composite(mainComposite, SWT.NONE);
		rightComposite.setLayout(new GridLayout());
		rightComposite.setLayoutData(new GridData(
				GridData.FILL_VERTICAL));

		/* Sensor configuration** */
		
		Group sensorConfigGroup = new Group(rightComposite, SWT.NONE);
		sensorConfigGroup.setText("Sensor Configuration");
		sensorConfigGroup.setFont(FMGUIFactory.getIXHeadingFont(sensorConfigGroup));
		sensorConfigGroup.setLayout(new GridLayout());
		sensorConfigGroup.setLayoutData(new GridData(
				GridData.FILL_HORIZONTAL));
		
		Composite sensorConfigComp = new Composite(sensorConfigGroup, SWT.NONE);
		sensorConfigComp.setLayout(new GridLayout());
		
		CTabFolder sensorFolder=new CTabFolder(sensorConfigComp,SWT.H_SCROLL | SWT.V_SCROLL);
		sensorFolder.setSelectionBackground(FMConstants.IXUIBackgroupColor, FMConstants.colorPercentage, true);
		sensorFolder.setSimple(false);
		
		GridData gridData=new GridData();
		gridData.grabExcessHorizontalSpace=true;
		gridData.horizontalAlignment=GridData.FILL;
		gridData.grabExcessVerticalSpace=true;
		gridData.verticalAlignment=GridData.FILL;		
		sensorFolder.setLayoutData(gridData);

		// Gas tabs are added in the order H2S, CO, SO2, O2, so selecting index 0 below shows H2S
		// first.
		factory.createBWClipDockGasTab("H2S", sensorFolder, false);
		factory.createBWClipDockGasTab("CO", sensorFolder, false);
		factory.createBWClipDockGasTab("SO2", sensorFolder, false);
		factory.createBWClipDockGasTab("O2", sensorFolder, false);
		sensorFolder.setSelection(0);
		
		/**
		 * TimeZone Widget
		 */
		TimeZoneSelectorWidget timeZoneWidget = new TimeZoneSelectorWidget(
				leftComposite, factory, Devices.BC);
		
		// The same BC is passed to the selector and to the bindings, and the two must match.
		IntellidoXDeviceConfigDialog.initDataBindings(Devices.BC, timeZoneWidget);
		/**
		 * Dock Tab
		 */
		bwClipIntelliDoXConfigWidget = new BWClipIntelliDoXConfigWidget(
				profileFolder);

		// Selected after the dock tab is added so the device tab opens first, matching the
		// select-all button, which starts enabled.
		profileFolder.setSelection(0);
		profileFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		profileFolder.setSelectionBackground(FMConstants.IXUIBackgroupColor, FMConstants.colorPercentage, true);
		profileFolder.pack();

		// Runs only after every control above has been created through the factory.
		addUpdatableListener();
		
		selectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Passes the button's new checked state, true or false, to the factory's checkAll.
				factory.checkAll(((Button) arg0.getSource()).getSelection());
			}
		});

	}

	/**
	 * Sends a Selection event with no event data to the non-compliance Updatable checkbox so its
	 * listeners run as if it had been clicked; it does nothing when the checkbox is null.
	 */
	public void notifyNonComplianceButtonListener() {

		if (nonComplianceUpdatableCheckbox != null)
			nonComplianceUpdatableCheckbox.getCheckbox().notifyListeners(
					SWT.Selection, null);
	}

	private void addUpdatableListener() {
		factory.addUpdatableListener();

	}

	/**
	 * Device setting values go to the factory, which holds the controls; dock values use
	 * setDockValues instead.
	 */
	public void setValues(Map<String, String> values) throws Exception {

		factory.setDeviceValues(values);
	}

	public void setDockValues(Map<String, String> values) throws Exception {

		bwClipIntelliDoXConfigWidget.setValues(values);
	}

	/**
	 * Reads back only the dock tab; device values are read through getFactory.
	 */
	public Map<String, String> getDockValues() throws ParseException {

		return bwClipIntelliDoXConfigWidget.getValues();
	}

	/**
	 * Delegates to the factory's resetConneX1Updatable, named as it stands.
	 */
	public void resetUpdatable() {

		factory.resetConneX1Updatable();
	}

	public FMGUIFactory getFactory() {
		return factory;
	}

	public void setUpdatableValues(Map<String, String> values) throws Exception {

		factory.setDeviceUpdatableValues(values);
	}

	public List<LabeledCheckBoxWidget> getControlListForTimeSynchronization() {
		return controlListForTimeSynchronization;
	}

	public List<Label> getLabelListForTimeSynchronization() {
		return labelListForTimeSynchronization;
	}

	public Label getBumpTestReminderText() {
		return bumpTestReminderText;
	}


	public Label getTimeDependentPrefText() {
		return timeDependentPrefText;
	}
	
	public Button getSelectAll() {
		return selectAll;
	}
}
