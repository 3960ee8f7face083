/*
 * Builds the Intelli-DoX configuration tab for BR devices inside a given tab folder, and converts
 * its dock-operation choices to and from integer bitmask strings. The tab constructor lays out
 * three rows of composites: dock operations with a passcode group, automated operations beside
 * per-gas bump-test thresholds, and time zone plus language. Labeled controls are made through one
 * FMGUIFactory instance, and getValues/setValues pass the value map to and from that factory.
 * getValue/setValue handle only the DockOperations and PasscodeProtectedOptions keys, using the
 * two button arrays. Selection listeners on the dock operations keep the automated options and the
 * passcode setting in line with what is allowed, and setValue fires those listeners after loading.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.sidebar.dialogs.IntellidoXDeviceConfigDialog;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * Keeps a reference to each control it builds so the listeners and the enable/disable helpers can
 * reach them after construction.
 */
public class BroncoIntelliDoXConfigWidget {
	private FMGUIFactory factory;
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	private static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	/**
	 * Pixel width passed to the WidgetElements label helpers for the left-hand text column of the
	 * automated operations grid.
	 */
	private int autoOperationsLabelWidth = 470;
	private Label bumpTestThresholdLabel;
	/**
	 * Both arrays come from the dock operations widget; each button's data holds a bit index as a
	 * String, which getBitIndexes and setItems rely on.
	 */
	private Button[] allowedOptions;
	private Button[] passcodedOptions;
	/**
	 * Filled in creation order by createBumpTestThresholdsGroup; setBumpThresholds walks this list
	 * to find each gas widget.
	 */
	private List<LabeledNumberTextBoxWidget> bumpSensorWidgets;
	private Label selectWhatIntelliDoXDoesAutomaticallyLabel;
	private LabeledCheckBoxWidget bumpOnInsertion;
	private Label bumpOnInsertionLabel;
	private Label calibrationAfterFailedBumpLabel;
	private LabeledCheckBoxWidget calibrationAfterFailedBump;
	private Label calibrateOverdueSensorsLabel;
	private Label autoDataDownloadLabel;
	private LabeledCheckBoxWidget autoDataDownload;
	private LabeledCheckBoxWidget calibrateOverdueSensors;
	private LabeledCheckBoxWidget fastBump;
	private Label fastBumpLabel;
	/**
	 * Static, so every instance shares one reference and the most recently built tab replaces it;
	 * getAutoSetDateTime returns this same object.
	 */
	public static LabeledCheckBoxWidget autoSetDateTime;
	private Label autoSetDateTimeLabel;
	private Label autoFirmwareUpgradeLabel;
	private LabeledCheckBoxWidget autoFirmwareUpgrade;
	private Label autoDetectorSettingsUpdateLabel;
	private LabeledCheckBoxWidget autoDetectorSettingsUpdate;
	/**
	 * Last DockOperations integer loaded by setValue; getValue carries some of its bits into its
	 * result, and it stays 0 until setValue runs.
	 */
	private int value;
	private BRDockOperationsWidget dockOperations;
	/**
	 * Labels and checkboxes of the automated operations rows are gathered here as they are
	 * created.
	 */
	private List<Label> labelListForHibernation = new ArrayList<>();
	private List<Button> buttonListForHibernation = new ArrayList<>();
	/**
	 * Set by the allowed-operations listener; bumpOnInsertionDisabled decides whether the bump
	 * controls need re-enabling once Bump is allowed again.
	 */
	private boolean bumpOperationDisabled;
	private boolean bumpOnInsertionDisabled;
	private boolean fastBumpDisabled;
	/**
	 * Static and shared across instances; the tab constructor resets it to false each time a tab
	 * is built.
	 */
	public static boolean enableHibernateAlert = false;
	private PasswordSettingWidget passcodeButton;
	private LabeledCheckBoxWidget extendedCSA;
	private Label extendedCSALabel;
	
	public BroncoIntelliDoXConfigWidget(CTabFolder profileFolder) {
    	enableHibernateAlert = false;
		this.factory = new FMGUIFactory();
		profileFolder.getShell();
		bumpSensorWidgets = new ArrayList<LabeledNumberTextBoxWidget>();
		// The new tab owns a single composite that stretches to fill the folder, and the three row
		// composites below are stacked in it.
		CTabItem profile1Tab = new CTabItem(profileFolder, SWT.NULL);
		profile1Tab.setText(dialogMsgResource.getMessage("IntelliDoXConfiguration"));
		Composite profileComp = new Composite(profileFolder, SWT.NULL);
		profile1Tab.setControl(profileComp);
	
		GridLayout profileGridLayout = new GridLayout();
		profileComp.setLayout(profileGridLayout);
		GridData profileGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		profileComp.setLayoutData(profileGridData);
		
	
		// Top row has two columns: the dock operations widget on the left and the passcode group
		// on the right.
		Composite compositeTop = new Composite(profileComp, SWT.NONE);
		GridLayout layoutForComposite1 = new GridLayout();
		layoutForComposite1.numColumns = 2;
		layoutForComposite1.horizontalSpacing = 10;
	
		compositeTop.setLayout(layoutForComposite1);
		
		createTopDockOperationAndPasscode(compositeTop);
		
		// Center row puts the automated operations group beside the bump-test threshold group.
		Composite compositeCenter = new Composite(profileComp, SWT.NONE);
		GridLayout layoutForComposite3 = new GridLayout();
		layoutForComposite3.numColumns = 2;
		layoutForComposite3.horizontalSpacing = 10;
	
		compositeCenter.setLayout(layoutForComposite3);
		
        createCenterGroup(compositeCenter);
		
		// Bottom row uses three columns for the time zone selector and the language group.
		Composite compositeBottom = new Composite(profileComp, SWT.NONE);
		GridLayout layoutForComposite2 = new GridLayout();
		layoutForComposite2.numColumns = 3;
		layoutForComposite2.horizontalSpacing = 10;
	
		compositeBottom.setLayout(layoutForComposite2);
		
		createButtomGroup(compositeBottom);
	}

	/**
	 * Creates only the factory and builds no controls, so getValue, setValue and the listeners
	 * need the tab constructor's widgets and cannot be used on an instance made this way.
	 */
	public BroncoIntelliDoXConfigWidget() {
		this.factory = new FMGUIFactory();
	}
	private void createCenterGroup(Composite parent) {
		createAutoOperationsGroup(parent);
		createBumpTestThresholdsGroup(parent);
	}

	private void createButtomGroup(Composite buttom){
		// The time zone widget is built for the BR device type and its bindings are set up right
		// after, before the language group is added beside it.
		TimeZoneSelectorWidget timeZoneWidget = new TimeZoneSelectorWidget(buttom, factory, Devices.BR);
		IntellidoXDeviceConfigDialog.initDataBindings(Devices.BR, timeZoneWidget);
		createLanguageGroup(buttom);
	}
	
	private void createTopDockOperationAndPasscode(Composite top) {
		
		// Both button arrays are taken from the dock operations widget right after it is created,
		// so getValue and setValue work on the same buttons the user clicks.
		dockOperations = factory.createBRDockOperationsWidget("DockOperations", top);
		allowedOptions = dockOperations.getAllowedOptions();
		passcodedOptions = dockOperations.getPasscodedOptions();
		
		Composite topRightComposite = new Composite(top, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		topRightComposite.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_VERTICAL);
		gridData.horizontalIndent = 0;
		topRightComposite.setLayoutData(gridData);
		
		Group group = new Group(topRightComposite, SWT.NONE);
		group.setFont(FMGUIFactory.getIXHeadingFont(group));
		group.setText(guiMsgResource.getMessage("IntelliDoXPasscode")); 
		group.setLayout(new GridLayout());
		   
		// The passcode control is made through the factory under the DockPasscode id; the
		// passcode-locked listener below turns it on or off.
		passcodeButton = factory.createPasswordSettingWithButton("DockPasscode", group, "", true, SWT.FILL);
	  
		
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Runs on each change to the allowed operations, whether from a user click or from
		// notifyListeners during setValue, and collects every operation that is no longer allowed.
		dockOperations.addAllowedSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {		
				String[] items = dockOperations.getAllowedItems();
				List<String> operations = Arrays.asList(items);
				ArrayList<String> arrayList=new ArrayList<String>();
				
				// Without Calibration allowed, both calibration automations are turned off and
				// unchecked; with it allowed they are re-enabled but their checked state is not
				// restored.
				boolean allowCal = operations.contains("Calibration");
				if(allowCal!=true){
					disableCalAutoOptions();
					arrayList.add("Calibration");
				}else{
					enableCalAutoOptions();
				}
				
				// Without Bump allowed, bump-on-insertion and extended CSA are turned off and
				// unchecked. They are re-enabled only when bumpOnInsertionDisabled shows this
				// listener turned them off earlier, and they come back unchecked.
				boolean allowBump = operations.contains("Bump");
				if(allowBump!=true){
					bumpOperationDisabled = true;
					disableBumpOnInsertion();
					disableCSABump();
					arrayList.add("Bump");
				}else{
					bumpOperationDisabled = false;
					if(bumpOnInsertionDisabled)
					{
						enableBumpOnInsertion();
						enableCSABump();
					}
				}
				
				// USB access and datalog download have no automated option to toggle and are only
				// collected.
				boolean allowUSBAccess = operations.contains("USBAccess");
				if(allowUSBAccess!=true){
					arrayList.add("USBAccess");
				}
				
				boolean dataLogTransfer = operations.contains("DatalogDownload");
				if(dataLogTransfer!=true){
					arrayList.add("DatalogDownload");
				}
				// Each disallowed operation is taken out of the passcode-locked choices, for
				// example unticking Bump passes ["Bump"] here.
				dockOperations.removePasscodeLockedItems(arrayList);
			}
		});
		
		// The passcode control is enabled only while at least one operation is passcode-locked; an
		// empty list disables it.
		dockOperations.addPasscodeLockedSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String[] items = dockOperations.getPasscodeLockedItems();
				passcodeButton.setEnable(items.length!=0);
			}
		});
		
	}
	
	private void createLanguageGroup(Composite parent) {
		//Group
		Group group = new Group(parent, SWT.NONE);
		group.setFont(FMGUIFactory.getIXHeadingFont(group));
		group.setText(guiMsgResource.getMessage("LanguageSettings")); 
		group.setLayout(new GridLayout());		
		group.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		//Composite
		Composite innerComposite = new Composite(group, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		innerComposite.setLayout(layout);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridData.verticalIndent = 15;
		innerComposite.setLayoutData(gridData);
	
		
		 // Language choices are shown as localized names from the GUI message resource, in the
		 // order English, French, German, Spanish, Portuguese.
		 factory.createLabeledDropDown("Language",innerComposite, guiMsgResource.getMessage("deviceConf_language"), new String[] { guiMsgResource.getMessage("language_english"),
				 guiMsgResource.getMessage("language_french"), guiMsgResource.getMessage("language_german"), guiMsgResource.getMessage("language_spanish"), guiMsgResource.getMessage("language_portuguese") },88);
		
	}
	
	private void createBumpTestThresholdsGroup(Composite parent) {
		//Group
		Group group = new Group(parent, SWT.NONE);
		group.setFont(FMGUIFactory.getIXHeadingFont(group));
		group.setText(guiMsgResource.getMessage("BumpTestThresholds")); 
		group.setLayout(new GridLayout());		
		group.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		//Intelli-DoX bump test threshold(s)
		 bumpTestThresholdLabel = WidgetElements.createWrappedLabel(group, "BumpTestThresholdsNotes", SWT.NONE, 5, 180);
		
		//Composite
		Composite innerComposite = new Composite(group, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		innerComposite.setLayout(layout);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridData.verticalIndent = 15;
		innerComposite.setLayoutData(gridData);
		// Each gas gets a text box of this width in the two-column grid, label on the left and
		// value on the right.
		int textBoxWidth = 30;
		
		 // Each config id has the form <gas>_BumpThreshold; setBumpThresholds keeps the part
		 // before the underscore, so "H2S_BumpThreshold" matches the key "H2S_BumpTestThreshold".
		 // The toxic-gas boxes share the same numeric arguments and start at 40.0.
		 LabeledNumberTextBoxWidget h2s = factory.createLabeledNumberTextBox("H2S_BumpThreshold", innerComposite, "H2S", "%", textBoxWidth, 0, 40.0, 90.0, true, 30, 0, SWT.NONE, false,"", false,"ToxicGasExceptO2BumpTestThresholdWarning");
		 h2s.setValue(40.0);
		 bumpSensorWidgets.add(h2s);
		 
		 LabeledNumberTextBoxWidget co = factory.createLabeledNumberTextBox("CO_BumpThreshold", innerComposite, "CO", "%", textBoxWidth, 0, 40.0, 90.0, true, 30, 0, SWT.NONE, false,"", false,"ToxicGasExceptO2BumpTestThresholdWarning");
		 co.setValue(40.0);
		 bumpSensorWidgets.add(co);
		
		 LabeledNumberTextBoxWidget lel = factory.createLabeledNumberTextBox("LEL_BumpThreshold", innerComposite, "LEL", "%", textBoxWidth, 0, 40.0, 90.0, true, 30, 0, SWT.NONE, false,"", false,"ToxicGasExceptO2BumpTestThresholdWarning");
		 lel.setValue(40.0);
		 bumpSensorWidgets.add(lel);
		 
		 // O2 differs from the other gases: it passes 80.0 where they pass 40.0, starts at 80.0,
		 // and uses the oxygen warning key.
		 LabeledNumberTextBoxWidget o2 = factory.createLabeledNumberTextBox("O2_BumpThreshold", innerComposite, "O2", "%", textBoxWidth, 0, 80.0, 90.0, true, 30, 0, SWT.NONE, false,"", false,"OxygenBumpTestThresholdWarning");
		 o2.setValue(80.0);
		 bumpSensorWidgets.add(o2);
		//SO2,CO2,NH3,VOC,IR/LEL,CL2,HCN,H2,NO2,NO,COH
		 LabeledNumberTextBoxWidget SO2 = factory.createLabeledNumberTextBox("SO2_BumpThreshold", innerComposite, "SO2", "%", textBoxWidth, 0, 40.0, 90.0, true, 30, 0, SWT.NONE, false,"", false,"ToxicGasExceptO2BumpTestThresholdWarning");
		 SO2.setValue(40.0);
		 bumpSensorWidgets.add(SO2);
		 LabeledNumberTextBoxWidget CO2 = factory.createLabeledNumberTextBox("CO2_BumpThreshold", innerComposite, "CO2", "%", textBoxWidth, 0, 40.0, 90.0, true, 30, 0, SWT.NONE, false,"", false,"ToxicGasExceptO2BumpTestThresholdWarning");
		 CO2.setValue(40.0);
		 bumpSensorWidgets.add(CO2);
		 LabeledNumberTextBoxWidget NH3 = factory.createLabeledNumberTextBox("NH3_BumpThreshold", innerComposite, "NH3", "%", textBoxWidth, 0, 40.0, 90.0, true, 30, 0, SWT.NONE, false,"", false,"ToxicGasExceptO2BumpTestThresholdWarning");
		 NH3.setValue(40.0);
		 bumpSensorWidgets.add(NH3);
		 LabeledNumberTextBoxWidget VOC = factory.createLabeledNumberTextBox("VOC_BumpThreshold", innerComposite, "VOC", "%", textBoxWidth, 0, 40.0, 90.0, true, 30, 0, SWT.NONE, false,"", false,"ToxicGasExceptO2BumpTestThresholdWarning");
		 VOC.setValue(40.0);
		 bumpSensorWidgets.add(VOC);
		 LabeledNumberTextBoxWidget IRLEL = factory.createLabeledNumberTextBox("IRLEL_BumpThreshold", innerComposite, "IR/LEL", "%", textBoxWidth, 0, 40.0, 90.0, true, 30, 0, SWT.NONE, false,"", false,"ToxicGasExceptO2BumpTestThresholdWarning");
		 IRLEL.setValue(40.0);
		 bumpSensorWidgets.add(IRLEL);
		 LabeledNumberTextBoxWidget CL2 = factory.createLabeledNumberTextBox("CL2_BumpThreshold", innerComposite, "CL2", "%", textBoxWidth, 0, 40.0, 90.0, true, 30, 0, SWT.NONE, false,"", false,"ToxicGasExceptO2BumpTestThresholdWarning");
		 CL2.setValue(40.0);
		 bumpSensorWidgets.add(CL2);
		 LabeledNumberTextBoxWidget HCN = factory.createLabeledNumberTextBox("HCN_BumpThreshold", innerComposite, "HCN", "%", textBoxWidth, 0, 40.0, 90.0, true, 30, 0, SWT.NONE, false,"", false,"ToxicGasExceptO2BumpTestThresholdWarning");
		 HCN.setValue(40.0);
		 bumpSensorWidgets.add(HCN);
		 LabeledNumberTextBoxWidget H2 = factory.createLabeledNumberTextBox("H2_BumpThreshold", innerComposite, "H2", "%", textBoxWidth, 0, 40.0, 90.0, true, 30, 0, SWT.NONE, false,"", false,"ToxicGasExceptO2BumpTestThresholdWarning");
		 H2.setValue(40.0);
		 bumpSensorWidgets.add(H2);
		 LabeledNumberTextBoxWidget NO2 = factory.createLabeledNumberTextBox("NO2_BumpThreshold", innerComposite, "NO2", "%", textBoxWidth, 0, 40.0, 90.0, true, 30, 0, SWT.NONE, false,"", false,"ToxicGasExceptO2BumpTestThresholdWarning");
		 NO2.setValue(40.0);
		 bumpSensorWidgets.add(NO2);
		 LabeledNumberTextBoxWidget NO = factory.createLabeledNumberTextBox("NO_BumpThreshold", innerComposite, "NO", "%", textBoxWidth, 0, 40.0, 90.0, true, 30, 0, SWT.NONE, false,"", false,"ToxicGasExceptO2BumpTestThresholdWarning");
		 NO.setValue(40.0);
		 bumpSensorWidgets.add(NO);
		 LabeledNumberTextBoxWidget COH = factory.createLabeledNumberTextBox("COH_BumpThreshold", innerComposite, "COH", "%", textBoxWidth, 0, 40.0, 90.0, true, 30, 0, SWT.NONE, false,"", false,"ToxicGasExceptO2BumpTestThresholdWarning");
		 COH.setValue(40.0);
		 bumpSensorWidgets.add(COH);
	}
	
	
	private void createAutoOperationsGroup(Composite parent) {
		Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setText(guiMsgResource.getMessage("AutomatedIntelliDoXOperations"));
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		group.setFont(FMGUIFactory.getIXHeadingFont(group));
		Composite innerComposite = new Composite(group, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		innerComposite.setLayout(layout);
		
		//Select what you would like the Intelli-Dox to automatically do
		selectWhatIntelliDoXDoesAutomaticallyLabel = WidgetElements.createWrappedLabel(innerComposite, "SelectWhatIntelliDoXDoesAutomatically", SWT.NONE, 0, autoOperationsLabelWidth);
		
		// Column header over the checkboxes; each following row pairs a text label with a checkbox
		// indented 117 pixels, separated by spacers.
		labelListForHibernation.add(WidgetElements.createLabel(innerComposite, "Enabled", 94, 77));	
		//Spacer
		WidgetElements.drawSpacer(innerComposite);
		
		//Apply Detector Firmware Upgrades
		autoFirmwareUpgradeLabel = WidgetElements.createLabel(innerComposite, "ApplyDetectorFirmwareUpgrades", SWT.NONE, autoOperationsLabelWidth);
		labelListForHibernation.add(autoFirmwareUpgradeLabel);
		
		int horizontalIndent = 117;
		// Each checkbox is built with an empty label because the row text comes from the separate
		// label on its left, which the enable/disable helpers dim together with the checkbox.
		autoFirmwareUpgrade = factory.createLabeledCheckBox("AutoUpdateDeviceFirmwareOnInsertion", innerComposite, "", 1, horizontalIndent);
		buttonListForHibernation.add(autoFirmwareUpgrade.getCheckbox());
		
		//Spacer		
		WidgetElements.drawSpacer(innerComposite);
		
		//Automatically apply latest changes to detector settings
		
		autoDetectorSettingsUpdateLabel = WidgetElements.createLabel(innerComposite, "ApplyLatestChangesToDetectorSetting", SWT.NONE, autoOperationsLabelWidth);
		labelListForHibernation.add(autoDetectorSettingsUpdateLabel);
		
		autoDetectorSettingsUpdate = factory.createLabeledCheckBox("AutoUpdateDeviceSettingOnInsertion", innerComposite, "", 1, horizontalIndent);
		buttonListForHibernation.add(autoDetectorSettingsUpdate.getCheckbox());
	    
		//Spacer		
		WidgetElements.drawSpacer(innerComposite);
		
		//Synchronize detector time & date
		autoSetDateTimeLabel = WidgetElements.createLabel(innerComposite, "SynchronizeDetectorTimeAndDate");
		labelListForHibernation.add(autoSetDateTimeLabel);
		
		autoSetDateTime = factory.createLabeledCheckBox("AutoSetDatetimeOnDevice", innerComposite, "", 1, horizontalIndent);
		buttonListForHibernation.add(autoSetDateTime.getCheckbox());
		
		autoSetDateTime.addSelectionListener(new SelectionAdapter() {			
			@Override
			public void widgetSelected(SelectionEvent e) {				
			}
		});
		//Spacer		
		WidgetElements.drawSpacer(innerComposite);
		
		//Bump test the detector on insertion
		bumpOnInsertionLabel = WidgetElements.createLabel(innerComposite, "BumpTestTheDetector", SWT.NONE, autoOperationsLabelWidth);
		labelListForHibernation.add(bumpOnInsertionLabel);
		bumpOnInsertion = factory.createLabeledCheckBox("AutoBumpOnInsertion", innerComposite, "", 1, horizontalIndent);
		buttonListForHibernation.add(bumpOnInsertion.getCheckbox());

		//Spacer		
		WidgetElements.drawSpacer(innerComposite);
		//Perform a sensor calibration when a failed bump is detected
		calibrationAfterFailedBumpLabel = WidgetElements.createLabel(innerComposite,  "CalibrationAfterFailedBump", SWT.NONE, autoOperationsLabelWidth);
		labelListForHibernation.add(calibrationAfterFailedBumpLabel);
		calibrationAfterFailedBump = factory.createLabeledCheckBox("AutoCalOnFailedBump", innerComposite, "", 1, horizontalIndent);
		buttonListForHibernation.add(calibrationAfterFailedBump.getCheckbox());

		//Spacer		
		WidgetElements.drawSpacer(innerComposite);
		//Calibrate overdue sensors
		calibrateOverdueSensorsLabel = WidgetElements.createLabel(innerComposite, "CalibrateOverdueSensors", SWT.NONE, autoOperationsLabelWidth);
		labelListForHibernation.add(calibrateOverdueSensorsLabel);
		calibrateOverdueSensors = factory.createLabeledCheckBox("AutoCalOnDueSensors", innerComposite, "", 1, horizontalIndent);
		buttonListForHibernation.add(calibrateOverdueSensors.getCheckbox());

		//Spacer		
		WidgetElements.drawSpacer(innerComposite);
		//Download detector data logs
		autoDataDownloadLabel = WidgetElements.createLabel(innerComposite, "DownloadDetectorDatalogs", SWT.NONE, autoOperationsLabelWidth);
		labelListForHibernation.add(autoDataDownloadLabel);
		autoDataDownload = factory.createLabeledCheckBox("AutoDownloadDatalog", innerComposite, "", 1, horizontalIndent);
		buttonListForHibernation.add(autoDataDownload.getCheckbox());

		//Spacer		
		WidgetElements.drawSpacer(innerComposite);
		
	    // The extended CSA row is not added to the hibernation lists, unlike the rows above it.
	    extendedCSALabel = WidgetElements.createLabel(innerComposite, "PerformExtendedCSA", SWT.NONE, autoOperationsLabelWidth);
		
		extendedCSA =factory.createLabeledCheckBox("PerformExtendedBumpTest", innerComposite, "", 1, horizontalIndent);
		
		WidgetElements.drawSpacer(innerComposite);
		
		//Note
		labelListForHibernation.add(WidgetElements.createWrappedLabel(innerComposite, "AutoOperationsNotes", SWT.NONE, 0, 400,
				2));

	}
	
	/**
	 * Returns whatever map the factory builds; the dock operation and passcode bitmasks come from
	 * getValue instead.
	 */
	public Map<String, String> getValues() throws ParseException {
		return factory.getValues();
	}

	/**
	 * Hands the whole map to the factory; the DockOperations and PasscodeProtectedOptions keys are
	 * loaded separately through setValue.
	 */
	public void setValues(Map<String, String> values) throws Exception {
		factory.setDeviceValues(values);
	}
	
	/**
	 * Produces the DockOperations and PasscodeProtectedOptions entries as decimal strings,
	 * building each bitmask from the bit indexes of the selected buttons.
	 */
	public Map<String, String> getValue(){
	   HashMap<String, String> map = new HashMap<String, String>();
	   Integer[] allowedBitIndexes = getBitIndexes(allowedOptions);
	   int dockOperationValue = Util.setBitMask(allowedBitIndexes);
	   // 0xd8 is binary 11011000, so bits 3, 4, 6 and 7 of the loaded value are kept and ORed with
	   // the mask from the checkboxes. A loaded value of 255 keeps 216; with nothing loaded, 0
	   // keeps nothing.
	   int maskValue = value & 0xd8;
	   dockOperationValue = maskValue | dockOperationValue;
	   map.put("DockOperations", String.valueOf(dockOperationValue));
	   // The passcode mask is built only from the current selections, with no bits carried over
	   // from earlier loads.
	   Integer[] passcodeLockedBitIndexes = getBitIndexes(passcodedOptions);
	   map.put("PasscodeProtectedOptions", String.valueOf(Util.setBitMask(passcodeLockedBitIndexes)));
	   return map;
	}
	
	/**
	 * Collects the data value of each selected button as an Integer; each button's data must be a
	 * String holding a decimal number, or the cast or the parse throws.
	 */
	private Integer[] getBitIndexes(Button[] selections){
	    ArrayList<Integer> arrayList = new ArrayList<Integer>();
		for(int i=0; i<selections.length; i++){
			if(selections[i].getSelection()){
				arrayList.add(Integer.valueOf((String) selections[i].getData()));
			}
		}
		return arrayList.toArray(new Integer[0]);
	}
	
	
	/**
	 * DockOperations must be present and numeric, because Integer.valueOf throws on null or bad
	 * text. PasscodeProtectedOptions may be missing, and then the passcode buttons are left as
	 * they are.
	 */
	public void setValue(Map<String, String> value) {
		String string = value.get("DockOperations");
		this.value = Integer.valueOf(string);
		// Allowed options are applied and their listeners fired first, so disallowed operations
		// are removed from the passcode choices before the passcode selections are applied.
		setValueForOptions(string, allowedOptions);
	    string = value.get("PasscodeProtectedOptions");
		setValueForOptions(string, passcodedOptions);
	}
	
	/**
	 * Turns a decimal bitmask string into button selections and then fires the Selection listeners
	 * of every button; a null value changes nothing and fires nothing.
	 */
	public void setValueForOptions(String value, Button[] options){
		if(value!=null){
			// Util.getBitMask gives a comma-separated list of bit indexes, which is compared with
			// each button's data string.
			value = Util.getBitMask(Integer.valueOf(value), 6);
			if(value.length()>0){
			  String[] split = value.split(",");
			  setItems(options, split);
			}else{
				// An empty index list clears every option.
				setItems(options, new String[0]);
			}
			notifyListeners(options);
		} 
	}

	private void notifyListeners(Button[] selections) {
		for(int i=0; i<selections.length; i++){
			// The listeners added in createTopDockOperationAndPasscode run
			// just as they would for a user click.
			selections[i].notifyListeners(SWT.Selection,null);
		}
	}
	
	/**
	 * A button is selected only when its data string is in the list, so any button not listed is
	 * cleared rather than left as it was.
	 */
	private void setItems(Button[] selection, String[] bitIndexes){
		List<String> asList = Arrays.asList(bitIndexes);
		for(int i=0; i<selection.length; i++){
			if(asList.contains((String)selection[i].getData())){
				selection[i].setSelection(true);
			}else{
				selection[i].setSelection(false);
			}
		}
	}
	
	private void disableFastBump() {
		this.fastBumpDisabled = true;
		fastBump.setEnable(false);
		fastBump.setValue(false);
		fastBumpLabel.setEnabled(false);
		fastBump.getCheckbox().notifyListeners(SWT.Selection,null);
	}
	
	private void enableFastBump() {
		this.fastBumpDisabled = false;
		fastBump.setEnable(true);
		fastBumpLabel.setEnabled(true);
		fastBump.getCheckbox().notifyListeners(SWT.Selection,null);
	}
	
	private void enableAutoFirmwareUpgrade() {
		autoFirmwareUpgrade.setEnable(true);
		autoFirmwareUpgradeLabel.setEnabled(true);
	}
	
	private void disableAutoFirmwareUpgrade() {
		autoFirmwareUpgrade.setEnable(false);
		autoFirmwareUpgrade.setValue(false);
		autoFirmwareUpgradeLabel.setEnabled(false);
	}
	
	private void enableDetectorSettingsUpdate() {
		autoDetectorSettingsUpdate.setEnable(true);		
		autoDetectorSettingsUpdateLabel.setEnabled(true);
	}
	
	private void disableDetectorSettingsUpdate() {
		autoDetectorSettingsUpdate.setEnable(false);
		autoDetectorSettingsUpdate.setValue(false);
		autoDetectorSettingsUpdateLabel.setEnabled(false);
	}
	
	private void enableAutoSetDateTime() {
		autoSetDateTime.setEnable(true);
		autoSetDateTimeLabel.setEnabled(true);
	}

	private void disableAutoSetDateTime() {
		autoSetDateTime.setEnable(false);
		autoSetDateTime.setValue(false);
		autoSetDateTimeLabel.setEnabled(false);
	}
	
	/**
	 * Turns off and unchecks both calibration automations together; enableCalAutoOptions
	 * re-enables them without checking them.
	 */
	private void disableCalAutoOptions(){
		calibrationAfterFailedBump.setEnable(false);
		calibrationAfterFailedBump.setValue(false);
		calibrationAfterFailedBumpLabel.setEnabled(false);
		calibrateOverdueSensors.setEnable(false);
		calibrateOverdueSensors.setValue(false);
		calibrateOverdueSensorsLabel.setEnabled(false);
		
	}
	
	private void disableCalibrateOverdueSensors() {
		calibrateOverdueSensors.setEnable(false);
		calibrateOverdueSensors.setValue(false);
		calibrateOverdueSensorsLabel.setEnabled(false);
	}
	
	private void enableCalibrateOverdueSensors() {
		calibrateOverdueSensors.setEnable(true);
		calibrateOverdueSensorsLabel.setEnabled(true);
	}
	
	private void enableCalibrationAfterFailedBump() {
		calibrationAfterFailedBump.setEnable(true);
		calibrationAfterFailedBumpLabel.setEnabled(true);
	}
	
	private void disableCalibrationAfterFailedBump() {
		calibrationAfterFailedBump.setEnable(false);
		calibrationAfterFailedBump.setValue(false);
		calibrationAfterFailedBumpLabel.setEnabled(false);
	}
	
	private void enableCalAutoOptions(){
		calibrationAfterFailedBump.setEnable(true);
		calibrationAfterFailedBumpLabel.setEnabled(true);
		calibrateOverdueSensors.setEnable(true);
		calibrateOverdueSensorsLabel.setEnabled(true);
	}
	
	/**
	 * Records in bumpOnInsertionDisabled that this tab switched the option off, so the
	 * allowed-operations listener knows to re-enable it later.
	 */
	private void disableBumpOnInsertion() {
		bumpOnInsertionDisabled = true;
		bumpOnInsertion.setEnable(false);
		bumpOnInsertion.setValue(false);
		bumpOnInsertionLabel.setEnabled(false);
	}
	
	/**
	 * Unchecks extended CSA and dims its checkbox and label; called together with
	 * disableBumpOnInsertion when Bump is not allowed.
	 */
	private void disableCSABump() {
		extendedCSA.setValue(false);
		extendedCSA.setEnable(false);
		extendedCSALabel.setEnabled(false);
	}
	
	/**
	 * Clears the disabled flag and enables the checkbox and label again; the checkbox stays
	 * unchecked until the user or setValues selects it.
	 */
	private void enableBumpOnInsertion() {
		bumpOnInsertionDisabled = false;
		bumpOnInsertion.setEnable(true);
		bumpOnInsertionLabel.setEnabled(true);
	}
	
	/**
	 * Enables the extended CSA checkbox and label without checking it.
	 */
	private void enableCSABump() {
		extendedCSA.setEnable(true);
		extendedCSALabel.setEnabled(true);
	}
	
	private void disableBumpThresholds(String disableMessage) {
		WidgetElements.setText(bumpTestThresholdLabel, disableMessage);
		for (LabeledNumberTextBoxWidget widget : bumpSensorWidgets) {
			widget.getLabel().setEnabled(false);
		}
	}
	
	/**
	 * For each gas widget, looks up "<gas>_BumpTestThreshold" in the map and, if present, parses
	 * it as a double, sets it and notifies the widget's listener. Gases with no key keep their
	 * value, and a value that is not numeric makes Double.parseDouble throw.
	 */
	public void setBumpThresholds(Map<String, String> configInputString){
		for (LabeledNumberTextBoxWidget widget : bumpSensorWidgets) {
			if(configInputString.keySet().contains(widget.configId.split("_")[0]+"_BumpTestThreshold")){
				widget.setValue(Double.parseDouble(configInputString.get(widget.configId.split("_")[0]+"_BumpTestThreshold")));
				widget.notifyListener();
			}
		}
		
	}
	
	private void enableBumpTestThresholds() {
		WidgetElements.setText(bumpTestThresholdLabel, "BumpTestThresholdsNotes");
		for (LabeledNumberTextBoxWidget widget : bumpSensorWidgets) {
			widget.getLabel().setEnabled(true);
		}
	}

	/**
	 * Returns the shared static checkbox, which belongs to the most recently built tab.
	 */
	public LabeledCheckBoxWidget getAutoSetDateTime(){
		return autoSetDateTime;
	}
	
}
