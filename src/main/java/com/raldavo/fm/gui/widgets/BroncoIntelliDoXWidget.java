/*
 * Builds one device tab inside a given tab folder. The tab has a select-all checkbox above an
 * inner folder: the folder's first tab holds the device settings and the sensor tabs, and its
 * second tab is a separate IntelliDoX configuration widget. Nearly every setting control is made
 * through one FMGUIFactory instance, which receives value maps through setValues and
 * setUpdatableValues. Dock values go to and come from the second tab's widget instead. The
 * select-all checkbox passes its state to factory.checkAll and is enabled only while the first
 * inner tab is selected. The static fields userOptsTextLabel and selectAll are reassigned by each
 * build, so all instances share whatever was built last.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.communication.BroncoCommandConstants;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.sidebar.dialogs.IntellidoXDeviceConfigDialog;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;

import java.text.ParseException;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;

public class BroncoIntelliDoXWidget {

	/**
	 * Created in the full constructor and used by every build step and value method. It stays null
	 * when the no-argument constructor is used.
	 */
	private FMGUIFactory factory;
	/**
	 * Inner folder holding the device configuration tab at index 0 and the IntelliDoX tab at index
	 * 1, in creation order.
	 */
	private CTabFolder profileFolder;
	/**
	 * Widget of the second inner tab. setDockValues and getDockValues delegate to it, so it must
	 * exist before either is called.
	 */
	public BroncoIntelliDoXConfigWidget brIntelliDoXConfigWidget;

	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	private static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

	/**
	 * Only read here, by notifyNonComplianceButtonListener, which does nothing while it is null.
	 */
	public static LabeledCheckBoxWidget nonComplianceUpdatableCheckbox;
	/**
	 * Assigned twice while the user options group is built. The second, empty wrapped label is the
	 * one that remains, and it is what getTimeDependentPrefText returns.
	 */
	public static Label userOptsTextLabel;
	/**
	 * Every constructor call reassigns this. The listeners of each instance use the button that
	 * instance created.
	 */
	public static Button selectAll;

	/**
	 * Leaves every instance field null, so any method that uses factory, profileFolder or
	 * brIntelliDoXConfigWidget throws NullPointerException on an instance made this way.
	 */
	public BroncoIntelliDoXWidget() {

	}

	/**
	 * Builds the whole tab at once. The steps must stay in this order because the folder listener,
	 * the initial selection and addUpdatableListener each depend on tabs and controls created
	 * before them.
	 */
	public BroncoIntelliDoXWidget(CTabFolder deviceFolder) {
		factory = new FMGUIFactory();

		final CTabItem brTabItem = new CTabItem(deviceFolder, SWT.NONE);
		brTabItem.setText(Devices.getText(Devices.BR));

		Composite brComp = new Composite(deviceFolder, SWT.NONE);
		brComp.setLayout(new GridLayout());
		brComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		brTabItem.setControl(brComp);
		
		final Button selectAllButton = new Button(brComp, SWT.CHECK);
		selectAll = selectAllButton;
		selectAll.setText(dialogMsgResource.getMessage("SelectUnselectAllUpdatable"));
		factory.addNoneSettingControl("SelectUnselectAll", selectAll);
		   selectAll.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					factory.checkAll(selectAllButton.getSelection());
				}
			});

		profileFolder = new CTabFolder(brComp, SWT.H_SCROLL | SWT.V_SCROLL);
		profileFolder.setSimple(false);
		profileFolder.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Index 0 is the device configuration tab, which is created first below, so the
				// button is usable only there. Swapping the two create calls would change which
				// tab enables it.
				selectAllButton.setEnabled(profileFolder.getSelectionIndex() == 0);
			}
		});

		// Creation order fixes the tab indexes: device configuration becomes 0 and IntelliDoX
		// becomes 1.
		createDeviceConfigurationTab(profileFolder);
		createIntelliDoxConfigurationTab(profileFolder);

        // Selecting index 0 matches the button's initial enabled state, since the button was never
        // disabled.
        profileFolder.setSelection(0);
		profileFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		profileFolder.setSelectionBackground(FMConstants.IXUIBackgroupColor,FMConstants.colorPercentage,true);
		profileFolder.pack();
		// Runs last, after every factory-made control in both tabs exists.
		addUpdatableListener();
	}

	private void createIntelliDoxConfigurationTab(CTabFolder profileFolder) {
		brIntelliDoXConfigWidget = new BroncoIntelliDoXConfigWidget(profileFolder);
	}

	/**
	 * Lays out the device tab as two columns, with user options on the left and sensor
	 * configuration on the right.
	 */
	private void createDeviceConfigurationTab(CTabFolder profileFolder) {

		CTabItem deviceTab = new CTabItem(profileFolder, SWT.NONE);
		deviceTab.setText("BW Ultra " + dialogMsgResource.getMessage("Configuration"));

		Composite deviceTabComp = new Composite(profileFolder, SWT.NONE);

		deviceTab.setControl(deviceTabComp);
		GridLayout deviceTabLayout = new GridLayout();
		deviceTabLayout.makeColumnsEqualWidth = true;
		deviceTabComp.setLayout(deviceTabLayout);
		deviceTabComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite mainComposite = new Composite(deviceTabComp, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		mainComposite.setLayout(gridLayout2);

		Composite leftComposite = new Composite(mainComposite, SWT.NONE);
		leftComposite.setLayout(new GridLayout());
		// VERTICAL_ALIGN_BEGINNING keeps the left column at the top instead of GridData's default
		// centring when the right column is taller.
		leftComposite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		createDeviceConfigurationPart(leftComposite);

		Composite rightComposite = new Composite(mainComposite, SWT.NONE);
		rightComposite.setLayout(new GridLayout());
		rightComposite.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		createSensorConfigurationPart(rightComposite);
	}

	/**
	 * Fills the left column with a three-column user options group: header labels, then one row
	 * per setting separated by drawSpacer calls, then the time zone selector below the group.
	 */
	private void createDeviceConfigurationPart(Composite leftComposite) {
		Group userOptsGroup = new Group(leftComposite, 1);
		userOptsGroup.setText(guiMsgResource.getMessage("user_options")); // User
																			// Options
		userOptsGroup.setLayout(new GridLayout(3, false));
		userOptsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		userOptsGroup.setFont(FMGUIFactory.getIXHeadingFont(userOptsGroup));

		/// default width start///
		int labelWidth = 200;
		int checkboxWidth = 0;
		int iSliderWidth = 0;
		int textBoxWidth = 50;
		int textBoxHint = 0;
		/// default width end///

		userOptsTextLabel = WidgetElements.createWrappedLabel(userOptsGroup, "UserOptDescription", 0, 0, labelWidth,
				28, 0);
		WidgetElements.createLabel(userOptsGroup, "");
		WidgetElements.createLabel(userOptsGroup, "Updatable", 0, 0, 3);

		WidgetElements.drawSpacer(userOptsGroup);

		/// for dataBinding set LabeledUpdatableTextBox datatype is String ///
		// INTESTELLIDOX_STARTUP_MESSAGE
		factory.createLabeledUpdatableTextBox("start_msg", userOptsGroup, "startupMessage", 170, 35, BroncoCommandConstants.StartupMessageLenLimit, "UTF-16BE");

		/// BLE Pairing ///
		final LabeledNumberTextBoxWidget labeledUpdatableNumberTextBox = factory.createLabeledUpdatableNumberTextBox(
				"ble_pairing", userOptsGroup, "ble_pairing", "", textBoxWidth, textBoxHint, 0, 999999, true,
				iSliderWidth, 1, 1, false, "", true, guiMsgResource.getMessage("InputValidNumber"));
		// Checks the value only when focus leaves the box. Any length other than six characters,
		// for example "12345" or an empty box, shows the PIN_validation error, and the typed value
		// is left unchanged.
		labeledUpdatableNumberTextBox.addfocusLostListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent arg0) {

			}

			@Override
			public void focusLost(FocusEvent arg0) {
				String val = labeledUpdatableNumberTextBox.getStringValue();
				if (val.length() != 6) {
					MessageBox mb = new MessageBox(arg0.display.getActiveShell(), SWT.ICON_ERROR | SWT.OK);
					mb.setMessage(dialogMsgResource.getMessage("PIN_validation"));
					mb.open();
				}
			}
		});

		WidgetElements.drawSpacer(userOptsGroup);
		
		// Replaces the label stored in userOptsTextLabel above. This empty label starts the header
		// row whose other two cells come from the Enabled and Updatable keys.
		userOptsTextLabel = WidgetElements.createWrappedLabel(userOptsGroup, "", 0, 0, labelWidth, 25, 0);
		WidgetElements.createLabel(userOptsGroup, "Enabled");
		WidgetElements.createLabel(userOptsGroup, "Updatable", 0, 0, 3);

		WidgetElements.drawSpacer(userOptsGroup);

		/// startup_lockout_on_self_test ///
		WidgetElements.createLabel(userOptsGroup, "Lockout_OnSelfTest_Error",
				0, labelWidth);
		// Each check box row pairs a label key with a factory key, and the two keys can differ
		// (deviceConf_stealthMode labels the stealth box), so keep both when editing a row.
		factory.createUpdatableCheckBox("Lockout_OnSelfTest_Error", userOptsGroup, "", 0, 15, checkboxWidth);

		WidgetElements.drawSpacer(userOptsGroup);

		/// startup_datalog_dwnld_sncelast ///
		WidgetElements.createLabel(userOptsGroup, "DataLog_Dwnld_SinceLast", 0, labelWidth);
		factory.createUpdatableCheckBox("DataLog_Dwnld_SinceLast", userOptsGroup, "", 0, 15, checkboxWidth);

		WidgetElements.drawSpacer(userOptsGroup);

		/// startup_rae_message ///
		WidgetElements.createLabel(userOptsGroup, "RAE_sensor_installed", 0, labelWidth); // INTESTELLIDOX_RAE_SENSOR_INSTALLED
		factory.createUpdatableCheckBox("RAE_sensor_installed", userOptsGroup, "", 0, 15, checkboxWidth);

		WidgetElements.drawSpacer(userOptsGroup);
		// default_display
		WidgetElements.createLabel(userOptsGroup, "Enabled_TimeDisplay", 0, labelWidth);
		factory.createUpdatableCheckBox("Enabled_TimeDisplay", userOptsGroup, "", 0, 15, checkboxWidth);

		WidgetElements.drawSpacer(userOptsGroup);
		// startup_allow_stealth_mode
		WidgetElements.createLabel(userOptsGroup, "deviceConf_stealthMode", 0, labelWidth);
		factory.createUpdatableCheckBox("stealth", userOptsGroup, "", 0, 15, checkboxWidth);

		WidgetElements.drawSpacer(userOptsGroup);
		WidgetElements.createLabel(userOptsGroup, "BLE", 0, labelWidth);
		factory.createUpdatableCheckBox("ble", userOptsGroup, "", 0, 15, checkboxWidth);

		WidgetElements.drawSpacer(userOptsGroup);
		// startup_automatically_flip_display
		WidgetElements.createLabel(userOptsGroup, "deviceConf_flipDisplay", 0, labelWidth);
		factory.createUpdatableCheckBox("flip_display", userOptsGroup, "", 0, 15, checkboxWidth);

		WidgetElements.drawSpacer(userOptsGroup);
		// startup_force_bump
		WidgetElements.createLabel(userOptsGroup, "deviceConf_forceBump", 0, labelWidth);
		factory.createUpdatableCheckBox("force_bump", userOptsGroup, "", 0, 15, checkboxWidth);

		WidgetElements.drawSpacer(userOptsGroup);
		WidgetElements.createLabel(userOptsGroup, "deviceConf_forceCal", 0, labelWidth);
		factory.createUpdatableCheckBox("force_cal", userOptsGroup, "", 0, 15, checkboxWidth);

		WidgetElements.drawSpacer(userOptsGroup);
		// startup_latching_alarms
		WidgetElements.createLabel(userOptsGroup, "deviceConf_latchingAlarms", 0, labelWidth);
		factory.createUpdatableCheckBox("latch_alarms", userOptsGroup, "", 0, 15, checkboxWidth);

		WidgetElements.drawSpacer(userOptsGroup);
		// startup_confidence_beep
		WidgetElements.createLabel(userOptsGroup, "deviceConf_confidence_beep", 0, labelWidth);
		factory.createUpdatableCheckBox("confidence_beep", userOptsGroup, "", 0, 15, checkboxWidth);

		WidgetElements.drawSpacer(userOptsGroup);
		WidgetElements.createLabel(userOptsGroup, "deviceConf_HoleWatchMode", 0, labelWidth);
		factory.createUpdatableCheckBox("HoleWatchMode", userOptsGroup, "", 0, 15, checkboxWidth);

		WidgetElements.drawSpacer(userOptsGroup);
		WidgetElements.createLabel(userOptsGroup, "deviceConf_DisableButtonPowerOff", 0, labelWidth);
		factory.createUpdatableCheckBox("DisableButtonPowerOff", userOptsGroup, "", 0, 15, checkboxWidth);

		WidgetElements.drawSpacer(userOptsGroup);
		WidgetElements.createLabel(userOptsGroup, "deviceConf_StelTwaBackUp", 0, labelWidth);
		factory.createUpdatableCheckBox("StelTwaBackUp", userOptsGroup, "", 0, 15, checkboxWidth);

		WidgetElements.drawSpacer(userOptsGroup);
		/// confidence_flash_interval(seconds) ///
		factory.createLabeledUpdatableNumberTextBox("confidence_flash_interval", userOptsGroup,
				"confidenceFlashInterval", "seconds", textBoxWidth, textBoxHint, 1, 120, true, iSliderWidth, 1, 1,
				false, "", false, "");

		WidgetElements.drawSpacer(userOptsGroup);

		/// confidence_beep_interval(seconds) ///
		factory.createLabeledUpdatableNumberTextBox("confidence_beep_interval", userOptsGroup, "ConfidenceInterval",
				"seconds", textBoxWidth, textBoxHint, 1, 120, true, iSliderWidth, 1, 1, false, "", false, "");

		WidgetElements.drawSpacer(userOptsGroup);

		/// datalog_interval(seconds) ///
		factory.createLabeledUpdatableNumberTextBox("datalog_interval", userOptsGroup, "datalogInterval", "seconds",
				textBoxWidth, textBoxHint, 1, 120, true, iSliderWidth, 1, 1, false, "", false, "");

		WidgetElements.drawSpacer(userOptsGroup);

		final String[] flashValues = { guiMsgResource.getMessage("IntelliFlash_Disabled"),
				guiMsgResource.getMessage("IntelliFlash_Enabled"),
				guiMsgResource.getMessage("Reverse_IntelliFlash_Enabled"),
				guiMsgResource.getMessage("Both_IntelliFlash_Enabled") };
		// Position i in flashValues pairs with value i; for example, the fourth entry pairs with
		// 3. The two arrays must keep the same length and order.
		final int[] indexMap = new int[] { 0, 1, 2, 3 };
		factory.createLabeledUpdatableDropDown("intelli_flash_mode", userOptsGroup, "deviceConf_IntelliFlash_Mode", 150,
				flashValues, true, indexMap);

		WidgetElements.drawSpacer(userOptsGroup);

		final String[] lanValues = { guiMsgResource.getMessage("language_english"),
				guiMsgResource.getMessage("language_french"), guiMsgResource.getMessage("language_german"),
				guiMsgResource.getMessage("language_spanish"), guiMsgResource.getMessage("language_portuguese"),
				guiMsgResource.getMessage("language_chinese"), guiMsgResource.getMessage("language_russian") };
		// Seven languages paired with 0 to 6 in display order, so adding a language means
		// extending both arrays together.
		final int[] lanIndexMap = new int[] { 0, 1, 2, 3, 4, 5, 6 };
		factory.createLabeledUpdatableDropDown("language", userOptsGroup, "deviceConf_language", 150, lanValues, true,
				lanIndexMap);
		
		final String[] lanValues1 = { guiMsgResource.getMessage("peaks only"),
				guiMsgResource.getMessage("STEL/TWA"), guiMsgResource.getMessage("TWA/STEL + peaks"),
				guiMsgResource.getMessage("none") };
		final int[] lanIndexMap1 = new int[] { 0, 1, 2, 3 };
		// Same identity pairing as above: the fourth entry, from the none key, pairs with 3.
		factory.createLabeledUpdatableDropDown("ClearPeak", userOptsGroup, "Clear Peaks", 150, lanValues1, true,
				lanIndexMap1);
		
		// Added to leftComposite, so it appears below the user options group rather than inside
		// it. Devices.BR is also passed to Devices.getText for the tab title and to
		// initDataBindings next, so change all three together.
		final TimeZoneSelectorWidget timeZoneWidget = new TimeZoneSelectorWidget(leftComposite, factory,
				Devices.BR);
		// Needs the time zone widget built just above, so this call cannot move above it.
		IntellidoXDeviceConfigDialog.initDataBindings(Devices.BR, timeZoneWidget);
	}

	/**
	 * Builds a gas-sensor folder in the right column with one factory-made tab per sensor key, in
	 * call order.
	 */
	private void createSensorConfigurationPart(Composite rightComposite) {
		Group sensorConfigGroup = new Group(rightComposite, SWT.NONE);
		sensorConfigGroup.setText(guiMsgResource.getMessage("WVR_SensorConfig"));
		sensorConfigGroup.setFont(FMGUIFactory.getIXHeadingFont(sensorConfigGroup));
		sensorConfigGroup.setLayout(new GridLayout());
		sensorConfigGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite sensorConfigComp = new Composite(sensorConfigGroup, SWT.NONE);
		sensorConfigComp.setLayout(new GridLayout());

		// Sensor
		final CTabFolder sensorFolder = new CTabFolder(sensorConfigComp, SWT.H_SCROLL | SWT.V_SCROLL);
		sensorFolder.setSelectionBackground(FMConstants.IXUIBackgroupColor,FMConstants.colorPercentage,true);
		sensorFolder.setSimple(false);
		// Lets the sensor folder grow in both directions to fill the space its parent gives it.
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		sensorFolder.setLayoutData(gridData);

		// Call order sets the tab order, so setSelection(0) at the end opens the H2S tab.
		factory.createBRDockGasTab("H2S", sensorFolder, false);
		factory.createBRDockGasTab("CO", sensorFolder, false);
		factory.createBRDockGasTab("O2", sensorFolder, false);
		factory.createBRDockGasTab("LEL", sensorFolder, false);
		factory.createBRDockGasTab("SO2", sensorFolder, false);
		factory.createBRDockGasTab("CO2", sensorFolder, false);
		factory.createBRDockGasTab("NH3", sensorFolder, false);
		factory.createBRDockGasTab("VOC", sensorFolder, false);
		factory.createBRDockGasTab("IRLEL", sensorFolder, false);
		factory.createBRDockGasTab("CL2", sensorFolder, false);
		factory.createBRDockGasTab("HCN", sensorFolder, false);
		factory.createBRDockGasTab("H2", sensorFolder, false);
		factory.createBRDockGasTab("NO2", sensorFolder, false);
		factory.createBRDockGasTab("NO", sensorFolder, false);
		factory.createBRDockGasTab("COH", sensorFolder, false); /*
																 * SENS_COH
																 */
		sensorFolder.setSelection(0);
	}

	/**
	 * Fires a Selection event with no event data at the static check box, so its listeners rerun
	 * as if it had been clicked. Does nothing while the field is null.
	 */
	public void notifyNonComplianceButtonListener() {

		if (BroncoIntelliDoXWidget.nonComplianceUpdatableCheckbox != null)
			BroncoIntelliDoXWidget.nonComplianceUpdatableCheckbox.getCheckbox().notifyListeners(SWT.Selection, null);

	}

	private void addUpdatableListener() {
		factory.addUpdatableListener();
	}

	/**
	 * Pushes a key-to-value map into the factory's controls. Any exception the factory raises
	 * reaches the caller.
	 */
	public void setValues(Map<String, String> values) throws Exception {
		factory.setDeviceValues(values);
	}

	public void setDockValues(Map<String, String> values) throws Exception {
		brIntelliDoXConfigWidget.setValues(values);
	}

	/**
	 * Reads the IntelliDoX tab's current values. A ParseException from its fields reaches the
	 * caller.
	 */
	public Map<String, String> getDockValues() throws ParseException {
		return brIntelliDoXConfigWidget.getValues();
	}

	public void resetUpdatable() {
		factory.resetConneX1Updatable();
	}

	public FMGUIFactory getFactory() {
		return factory;
	}

	public void setUpdatableValues(Map<String, String> values) throws Exception {
		factory.setDeviceUpdatableValues(values);
	}

	/**
	 * Returns the static label, so it reflects the most recently built instance, not necessarily
	 * this one.
	 */
	public Label getTimeDependentPrefText() {
		return userOptsTextLabel;
	}

	/**
	 * Index 0 is device configuration and 1 is IntelliDoX. CTabFolder.setSelection fires no
	 * selection event, so the select-all button's enabled state is not updated by this call.
	 */
	public void setFolderSelection(int index) {
		profileFolder.setSelection(index);
	}
	/**
	 * Returns the static button, which the most recently constructed instance assigned.
	 */
	public Button getSelectAll() {
		return selectAll;
	}
}
