/*
 * Builds one tab of a dock configuration dialog for the Devices.BC device type, inside a
 * caller-supplied CTabFolder. The tab holds allowed and passcode-locked dock operations, a
 * passcode field, a hibernation toggle, automatic-operation checkboxes, bump test thresholds, and
 * time zone and language settings. Most controls are created through an FMGUIFactory, and
 * getValues/setValues hand the keyed values to and from that factory. getValue/setValue turn the
 * two dock option button arrays into bitmask strings and back. Selection listeners chain into each
 * other, with three flags recording what is disabled, so changing one option enables, disables or
 * clears the ones that depend on it. After values are loaded, setValueForOptions fires those
 * listeners again so the enabled states match the loaded data.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.CustomExceptionHandler;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.IntelliDoXUIConstants;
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
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class BWClipIntelliDoXConfigWidget {
	
	/**
	 * Creates most controls on the tab; getValues and setValues delegate to this same instance, so
	 * the tab and its values stay tied to it.
	 */
	private FMGUIFactory factory;
	
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	private static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	/**
	 * Pixel width passed to the wrapped heading and to each row label in the automated operations
	 * group, so the checkbox column lines up.
	 */
	private int autoOperationsLabelWidth = 470;
	/**
	 * Built from the configured images directory plus a fixed file name; loaded into an Image only
	 * when the hibernation group is created.
	 */
	private String hibernationOffImgFile = Util.getApplicationProperties("config.data.images.dir")
			+ "/hibernation_off.png";
	private String hibernationOnImgFile = Util.getApplicationProperties("config.data.images.dir")
			+ "/hibernation_on.png";

	private Label bumpTestThresholdLabel;
	/**
	 * Taken from the dock operations widget; each button's data must be a String holding an
	 * integer bit index, which getBitIndexes parses and setItems matches.
	 */
	private Button[] allowedOptions;
	private Button[] passcodedOptions;
	/**
	 * The four threshold boxes in creation order; hibernation toggles only their labels through
	 * this list.
	 */
	private List<LabeledNumberTextBoxWidget> bumpSensorWidgets;

	private Label selectWhatIntelliDoXDoesAutomaticallyLabel;

	private LabeledCheckBoxWidget bumpOnInsertion;
	private Label bumpOnInsertionLabel;
	private Label calibrationAfterFailedBumpLabel;
	private LabeledCheckBoxWidget calibrationAfterFailedBump;
	private Label calibrateOverdueSensorsLabel;
	private LabeledCheckBoxWidget calibrateOverdueSensors;
	private LabeledCheckBoxWidget fastBump;
	private Label fastBumpLabel;
	/**
	 * Public static, so it is shared by every instance; each construction overwrites it with the
	 * checkbox of the newest tab.
	 */
	public static LabeledCheckBoxWidget autoSetDateTime;
	private Label autoSetDateTimeLabel;

	private Label autoFirmwareUpgradeLabel;
	private LabeledCheckBoxWidget autoFirmwareUpgrade;
	private Label autoDetectorSettingsUpdateLabel;
	private LabeledCheckBoxWidget autoDetectorSettingsUpdate;
	/**
	 * The raw DockOperations integer from the last setValue call, zero before that; getValue
	 * carries its bits under the 0xD8 mask back out unchanged.
	 */
	private int value;

	private BWClipDockOperationsWidget dockOperations;

	/**
	 * Passed to the dock operations factory call as well as filled here; every label and checkbox
	 * in these lists is disabled while hibernation is on and re-enabled when it turns off.
	 */
	private List<Label> labelListForHibernation = new ArrayList<Label>();
	private List<Button> buttonListForHibernation = new ArrayList<Button>();
	
	/**
	 * Set while "Bump" is missing from the allowed operations; it stops the fast bump listener
	 * from re-enabling bump on insertion.
	 */
	private boolean bumpOperationDisabled;
	private boolean bumpOnInsertionDisabled;
	private boolean fastBumpDisabled;
	private Shell shell;
	/**
	 * Result of turning hibernation on: true unless the confirmation dialog was shown and
	 * declined.
	 */
	private boolean enableHibernate;
	/**
	 * Public static and reset to false by each constructor, so the hibernation confirmation
	 * appears only after other code sets it to true.
	 */
	public static boolean enableHibernateAlert = false;
	private PasswordSettingWidget passcodeButton;

	/**
	 * Lays out three stacked rows in the tab: dock operations beside the passcode and hibernation
	 * column, then automated operations beside bump thresholds, then time zone beside language.
	 * The dock operations widget must exist before its listeners are attached and before the
	 * option arrays are read.
	 */
	public BWClipIntelliDoXConfigWidget(CTabFolder profileFolder) {
		enableHibernateAlert = false;
		factory = new FMGUIFactory();
		 shell = profileFolder.getShell();

		bumpSensorWidgets = new ArrayList<LabeledNumberTextBoxWidget>();

		CTabItem profile1Tab = new CTabItem(profileFolder, SWT.NONE);
		profile1Tab.setText(dialogMsgResource.getMessage("IntelliDoXConfiguration"));
		Composite profileComp = new Composite(profileFolder, SWT.NONE);
		profile1Tab.setControl(profileComp);

		profileComp.setLayout(new GridLayout());
		profileComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Create a composite for the top section: dock operations, passcode and hibernation
		Composite composite1 = new Composite(profileComp, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 10;
		composite1.setLayout(gridLayout);

		dockOperations = factory.createBWClipDockOperationsWidget("DockOperations", composite1,
				labelListForHibernation, buttonListForHibernation);
		// These arrays belong to the dock operations widget; getValue, setValue and the
		// hibernation-off path all work on them directly.
		allowedOptions = dockOperations.getAllowedOptions();
		passcodedOptions = dockOperations.getPasscodedOptions();

		Composite topRightComposite = new Composite(composite1, SWT.NONE);
		GridLayout gridlayout = new GridLayout();
		gridlayout.horizontalSpacing = 0;
		gridlayout.marginHeight = 0;
		gridlayout.marginWidth = 0;
		topRightComposite.setLayout(gridlayout);

		GridData gridData = new GridData(GridData.FILL_VERTICAL);
		gridData.horizontalIndent = 0;
		topRightComposite.setLayoutData(gridData);

		Group group = new Group(topRightComposite, SWT.NONE);
		group.setFont(FMGUIFactory.getIXHeadingFont(group));
		group.setText(guiMsgResource.getMessage("IntelliDoXPasscode"));
		group.setLayout(new GridLayout());

		passcodeButton = factory.createPasswordSettingWithButton("DockPasscode", group, "", true, 4);
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// When the allowed set changes, calibration and bump automatic options follow it, and each
		// operation that is not allowed is collected so it can be dropped from the passcode-locked
		// list.
		dockOperations.addAllowedSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				String[] items = dockOperations.getAllowedItems();
				List<String> operations = Arrays.asList(items);
				ArrayList<String> arrayList = new ArrayList<String>();
				
				boolean allowCal = operations.contains("Calibration");
				// Calibration not allowed: clear and disable both calibration auto options. If it
				// is allowed they are re-enabled, but only while fast bump is unchecked, because a
				// checked fast bump keeps them off.
				if(!allowCal){
					disableCalAutoOptions();
					arrayList.add("Calibration");
				}else if(!fastBump.getCheckbox().getSelection()){
					enableCalAutoOptions();
				}
				
				boolean allowBump = operations.contains("Bump");
				if(!allowBump){
					// The flag is set before the two disable calls on purpose. disableFastBump
					// fires the fast bump listener, and with the flag already true that listener
					// will not re-enable bump on insertion.
					bumpOperationDisabled=true;
					disableBumpOnInsertion();
					disableFastBump();
					arrayList.add("Bump");
				}else{
					bumpOperationDisabled=false;
					// Re-enable only when both were turned off, which is the state the "Bump not
					// allowed" branch leaves behind. If fast bump was off only because bump on
					// insertion is checked, bumpOnInsertionDisabled is false and nothing changes.
					if(fastBumpDisabled && bumpOnInsertionDisabled){
						enableBumpOnInsertion();
						enableFastBump();
					}
				}
				
				boolean allowUSBAccess = operations.contains("USBAccess");
				if(!allowUSBAccess){
					arrayList.add("USBAccess");
				}
				// For example, if only "USBAccess" is missing from the allowed items, the list
				// holds just "USBAccess" and only that item is removed from the passcode-locked
				// options.
				dockOperations.removePasscodeLockedItems(arrayList);
			}
		});
		dockOperations.addPasscodeLockedSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				String[] items = dockOperations.getPasscodeLockedItems();
				// The passcode field is usable only while at least one operation is
				// passcode-locked; an empty selection disables it.
				passcodeButton.setEnable(items.length != 0);

			}
		});
		
		// Added to the same right-hand column as the passcode group, so it sits directly below it.
		createHibernationGroup(topRightComposite);

		// Create a composite for automated operations and bump test thresholds
		Composite composite2 = new Composite(profileComp, SWT.NONE);
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.numColumns = 2;
		gridLayout1.horizontalSpacing = 10;
		composite2.setLayout(gridLayout1);
		
		createAutoOperAndThresholds(composite2);

		// Create a composite for time zone and language settings
		Composite composite3 = new Composite(profileComp, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		gridLayout2.horizontalSpacing = 10;
		composite3.setLayout(gridLayout2);

		createTimeZoneAndLanguage(composite3);
	}

	/**
	 * Called on a two-column composite, so the automated operations group takes the left cell and
	 * the thresholds group the right.
	 */
	private void createAutoOperAndThresholds(Composite parent) {
		createAutoOperationsGroup(parent);
		createBumpTestThresholdsGroup(parent);
	}

	private void createTimeZoneAndLanguage(Composite parent){
		TimeZoneSelectorWidget timeZoneWidget = new TimeZoneSelectorWidget(parent, factory, Devices.BC);
		// Binds the time zone widget for the same device type it was created with.
		IntellidoXDeviceConfigDialog.initDataBindings(Devices.BC, timeZoneWidget);
		
		createLanguageGroup(parent);
	}

	private void createLanguageGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setFont(FMGUIFactory.getIXHeadingFont(group));
		group.setText(guiMsgResource.getMessage("LanguageSettings"));
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		
		Composite composite = new Composite(group, SWT.NONE);
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.numColumns = 2;
		composite.setLayout(gridLayout1);
		GridData gridData4 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridData4.verticalIndent = 15;
		composite.setLayoutData(gridData4);

		factory.createLabeledDropDown("Language", composite, guiMsgResource.getMessage("deviceConf_language"),
				new String[] { 
						guiMsgResource.getMessage("language_english"),
						guiMsgResource.getMessage("language_french"), 
						guiMsgResource.getMessage("language_german"),
						guiMsgResource.getMessage("language_spanish"),
						guiMsgResource.getMessage("language_portuguese") }, 88);
	}

	/**
	 * Each box starts disabled with a preset value: 40 for H2S, CO and SO2, and 80 for O2.
	 * Hibernation only changes the note text and the box labels, so the boxes stay disabled
	 * whatever hibernation does.
	 */
	private void createBumpTestThresholdsGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setFont(FMGUIFactory.getIXHeadingFont(group));
		group.setText(guiMsgResource.getMessage("BumpTestThresholds"));
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_VERTICAL));

		int width = 180;
		bumpTestThresholdLabel = WidgetElements.createWrappedLabel(group, "BumpTestThresholdsNotes", SWT.NONE, 5, width);

		Composite composite = new Composite(group, SWT.NONE);
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.numColumns = 2;
		composite.setLayout(gridLayout1);
		GridData gridData4 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridData4.verticalIndent = 15;
		composite.setLayoutData(gridData4);
		int textBoxWidth=30;
		
		LabeledNumberTextBoxWidget h2s = factory.createLabeledNumberTextBox("H2S_BumpThreshold", composite,
				"H2S", "%",textBoxWidth, 0, 40.0, 95.0, true, 30, 0, 0, false,
				"", false, "ToxicGasBumpTestThresholdWarning");
		h2s.setValue(40.0);
		h2s.setEnable(false);
		bumpSensorWidgets.add(h2s);
		
		LabeledNumberTextBoxWidget co = factory.createLabeledNumberTextBox("CO_BumpThreshold", composite,
				"CO", "%",textBoxWidth, 0, 40.0, 95.0, true, 30, 0, 0, false,
				"", false, "ToxicGasBumpTestThresholdWarning");
		co.setValue(40.0);
		co.setEnable(false);
		bumpSensorWidgets.add(co);
		
		LabeledNumberTextBoxWidget so2 = factory.createLabeledNumberTextBox("SO2_BumpThreshold",
				composite, "SO2", "%",textBoxWidth, 0, 40.0, 95.0, true, 30, 0, 0, false,
				"", false, "ToxicGasBumpTestThresholdWarning");
		so2.setValue(40.0);
		so2.setEnable(false);
		bumpSensorWidgets.add(so2);
		
		LabeledNumberTextBoxWidget o2 = factory.createLabeledNumberTextBox("O2_BumpThreshold", composite, 
				"O2", "%",textBoxWidth, 0, 80.0, 95.0, true, 30, 0, 0,
				false, "", false, "OxygenBumpTestThresholdWarning");
		o2.setValue(80.0);
		o2.setEnable(false);
		bumpSensorWidgets.add(o2);
		
	}

	/**
	 * A hidden factory checkbox keyed "BC_DockHiberateMode" holds the value, and a visible 48x48
	 * image button serves as its face. Turning hibernation on disables the rest of the tab;
	 * turning it off restores the tab and replays the dependency listeners.
	 */
	private void createHibernationGroup(Composite topRightComposite) {
		Group hibernationGroup = new Group(topRightComposite, SWT.SHADOW_ETCHED_OUT);
		hibernationGroup.setFont(FMGUIFactory.getIXHeadingFont(hibernationGroup));
		hibernationGroup.setText(guiMsgResource.getMessage("BWClipHibernation"));
		hibernationGroup.setLayout(new GridLayout());
		hibernationGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		Image imageOff = new Image(Display.getDefault(), hibernationOffImgFile);
		final Image imageOn = new Image(Display.getDefault(), hibernationOnImgFile);
		// Both images are created by this method, so they are disposed together with the group
		// that shows them.
		hibernationGroup.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				imageOff.dispose();
				imageOn.dispose();
			}
		});

		LabeledCheckBoxWidget hibernateCheckbox = factory.createCheckBox("BC_DockHiberateMode",
				hibernationGroup, "");

		// The real checkbox is hidden; the image button below toggles it
		final Button hibernateButton = hibernateCheckbox.getCheckbox();
		hibernateButton.setImage(imageOff);
		GridData gridDataForImageLabel = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		// Zero width and height hints, together with setVisible(false), keep the real checkbox out
		// of the layout while it still holds the value the factory reads and writes.
		gridDataForImageLabel.heightHint = 0;
		gridDataForImageLabel.widthHint = 0;
		hibernateButton.setLayoutData(gridDataForImageLabel);
		hibernateButton.setVisible(false);

		final Button imageButton = new Button(hibernationGroup, SWT.NONE);
		GridData gridDataForImageButton = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridDataForImageButton.verticalIndent = 10;
		gridDataForImageButton.heightHint = 48;
		gridDataForImageButton.widthHint = 48;
		imageButton.setLayoutData(gridDataForImageButton);
		imageButton.setSize(48, 48);
		imageButton.setImage(imageOff);

		int width = 180;
		final Label hibernationText = WidgetElements.createWrappedLabel(hibernationGroup,
				"BWClipHibernationOffMessage", SWT.NONE, 10, width);

		// Flips the hidden checkbox and its image. Setting a selection in code does not fire a
		// Selection event in SWT, so the checkbox listener is called explicitly to apply the side
		// effects.
		imageButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				
				if (hibernateButton.getSelection()) {
					hibernateButton.setSelection(false);
					imageButton.setImage(imageOff);
					notifyListeners(new Button[]{hibernateButton});
				} else {
					hibernateButton.setSelection(true);
					imageButton.setImage(imageOn);
					notifyListeners(new Button[]{hibernateButton});
				}				
			}
		});

		hibernateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {

				if (hibernateButton.getSelection()) {					
					// On by default; the confirmation dialog below can set it back to false.
					enableHibernate = true;
					if(enableHibernateAlert){						
						// syncExec runs the dialog on the UI thread and waits for it, so
						// enableHibernate already holds the answer when the next check runs.
						shell.getDisplay().syncExec(new Runnable() {
							public void run() {
								enableHibernate = CustomExceptionHandler.openConfirmDialog(shell, null, "HibernateEnableWarning");
							}
						});
					}
					if (enableHibernate) {						
						imageButton.setImage(imageOn);
						WidgetElements.setText(hibernationText, "BWClipHibernationOnMessage");
						WidgetElements.setText(dockOperations.getSelectWhatIntelliDoXIsAllowedLabel(), "HibernationEnabledMessage");
						WidgetElements.setText(selectWhatIntelliDoXDoesAutomaticallyLabel, "HibernationEnabledMessage");
						for (Label label : labelListForHibernation) {
							label.setEnabled(false);
						}

						for (Button checkbox : buttonListForHibernation) {
							checkbox.setEnabled(false);
						}
						// Covers the passcode field as well, which is not in the hibernation
						// lists.
						passcodeButton.setEnable(false);
						disableBumpThresholds("BumpTestThresholdsNotesWhenHibernateEnabled");						
					}else{
						// Declined: the checkbox and image go back to off and nothing else on the
						// tab is changed.
						hibernateButton.setSelection(false);
						imageButton.setImage(imageOff);
					}

				} else {
					imageButton.setImage(imageOff);
					WidgetElements.setText(hibernationText, "BWClipHibernationOffMessage");
					WidgetElements.setText(dockOperations.getSelectWhatIntelliDoXIsAllowedLabel(), "SelectWhatIntelliDoXIsAllowed");
					WidgetElements.setText(selectWhatIntelliDoXDoesAutomaticallyLabel, "SelectWhatIntelliDoXDoesAutomatically");		
					
					for (Label label : labelListForHibernation) {
						label.setEnabled(true);
					}

					for (Button checkbox : buttonListForHibernation) {
						checkbox.setEnabled(true);
					}
					// Replay order matters. After the blanket re-enable, the allowed options
					// reapply the bump and calibration rules, the passcoded options reapply the
					// passcode field state, and the last two checkboxes reapply the fast bump
					// exclusions.
					enableBumpTestThresholds();
					notifyListeners(allowedOptions);
					notifyListeners(passcodedOptions);	
					notifyListeners(new Button[] { bumpOnInsertion.getCheckbox(), fastBump.getCheckbox()});
				}
			}
		});
		
	}
	
	/**
	 * Builds rows of label, checkbox and spacer in a two-column grid. Every label and checkbox is
	 * also added to the hibernation lists, and the listeners that link the options are attached
	 * here.
	 */
	private void createAutoOperationsGroup(Composite parent) {
		Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setText(guiMsgResource.getMessage("AutomatedIntelliDoXOperations"));
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		group.setFont(FMGUIFactory.getIXHeadingFont(group));

		Composite composite = new Composite(group, SWT.NONE);
		GridLayout gridLayout1 = new GridLayout();
		gridLayout1.numColumns = 2;
		composite.setLayout(gridLayout1);

		selectWhatIntelliDoXDoesAutomaticallyLabel = WidgetElements.createWrappedLabel(composite,
				"SelectWhatIntelliDoXDoesAutomatically", SWT.NONE, 0, autoOperationsLabelWidth);
		// Column heading for the checkbox column; it is disabled together with the rows during
		// hibernation.
		labelListForHibernation.add(WidgetElements.createLabel(composite, "Enabled", 94, 77));
		WidgetElements.drawSpacer(composite);

		autoFirmwareUpgradeLabel = WidgetElements.createLabel(composite, "ApplyDetectorFirmwareUpgrades", SWT.NONE,
				autoOperationsLabelWidth);
		labelListForHibernation.add(autoFirmwareUpgradeLabel);
		int horizontalIndent=117;
		autoFirmwareUpgrade = factory.createLabeledCheckBox("AutoUpdateDeviceFirmwareOnInsertion",
				composite, "", 1,horizontalIndent);
		buttonListForHibernation.add(autoFirmwareUpgrade.getCheckbox());
		WidgetElements.drawSpacer(composite);

		autoDetectorSettingsUpdateLabel = WidgetElements.createLabel(composite, "ApplyLatestChangesToDetectorSetting",
				SWT.NONE, autoOperationsLabelWidth);
		labelListForHibernation.add(autoDetectorSettingsUpdateLabel);
		autoDetectorSettingsUpdate = factory.createLabeledCheckBox("AutoUpdateDeviceSettingOnInsertion", composite,
				"", 1,horizontalIndent);
		buttonListForHibernation.add(autoDetectorSettingsUpdate.getCheckbox());
		WidgetElements.drawSpacer(composite);

		autoSetDateTimeLabel = WidgetElements.createLabel(composite, "SynchronizeDetectorTimeAndDate");
		labelListForHibernation.add(autoSetDateTimeLabel);
		autoSetDateTime = factory.createLabeledCheckBox("AutoSetDatetimeOnDevice", composite, "",1,horizontalIndent);
		buttonListForHibernation.add(autoSetDateTime.getCheckbox());
		// Checked: sets the two explanatory texts, clears select-all, and enables every linked
		// control whose data ends in "Updatable" together with the linked labels. Unchecked: sets
		// the other texts, unchecks and disables those same controls, disables the labels, then
		// notifies the non-compliance listener.
		autoSetDateTime.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				 BWClipIntelliDoXWidget bWClipIntelliDoXWidget = new BWClipIntelliDoXWidget();
				if (autoSetDateTime.getCheckbox().getSelection()) {
					bWClipIntelliDoXWidget
							.getTimeDependentPrefText()
							.setText(guiMsgResource.getMessage("TimeDependentPreferencesText"));
					bWClipIntelliDoXWidget.getBumpTestReminderText().setText(
							guiMsgResource.getMessage("ReminderScheduleText"));
					bWClipIntelliDoXWidget.getSelectAll().setSelection(false);
					for (LabeledCheckBoxWidget control : bWClipIntelliDoXWidget
							.getControlListForTimeSynchronization()) {
						Object data = control.getData();
						if (data != null && data.toString().endsWith("Updatable")) {
							control.setEnable(true);
						}
					}
					for (Label control : bWClipIntelliDoXWidget.getLabelListForTimeSynchronization()) {
						control.setEnabled(true);
					}
				} else {					
					bWClipIntelliDoXWidget.getTimeDependentPrefText().setText(
							guiMsgResource.getMessage("TimeDependentPreferencesTextWhenAutoSynchronizeTurnedOff"));
					bWClipIntelliDoXWidget.getBumpTestReminderText().setText(
							guiMsgResource.getMessage("ReminderScheduleTextWhenAutoSynchronizeTurnedOff"));
					for (LabeledCheckBoxWidget control : bWClipIntelliDoXWidget
							.getControlListForTimeSynchronization()) {
						Object data = control.getData();
						if (data != null && data.toString().endsWith("Updatable")) {
							control.setValue(false);
							control.setEnable(false);
						}
					}
					for (Label control : bWClipIntelliDoXWidget.getLabelListForTimeSynchronization()) {
						control.setEnabled(false);
					}
					bWClipIntelliDoXWidget.notifyNonComplianceButtonListener();
				}
			}
		});
		WidgetElements.drawSpacer(composite);

		bumpOnInsertionLabel = WidgetElements.createLabel(composite, "BumpTestTheDetector", SWT.NONE, autoOperationsLabelWidth);
		labelListForHibernation.add(bumpOnInsertionLabel);
		bumpOnInsertion = factory.createLabeledCheckBox("AutoBumpOnInsertion", composite, "",1,horizontalIndent);
		buttonListForHibernation.add(bumpOnInsertion.getCheckbox());
		// Bump on insertion and fast bump exclude each other, but only while neither is already
		// forced off. Checking it disables fast bump; unchecking it enables fast bump again.
		bumpOnInsertion.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent event) {
				if(!bumpOperationDisabled && !bumpOnInsertionDisabled){
					if (bumpOnInsertion.getCheckbox().getSelection()) {
						disableFastBump();
					} else {
						enableFastBump();
					}
				}
			}
		});
		WidgetElements.drawSpacer(composite);
		
		fastBumpLabel = WidgetElements.createLabel(composite, "AllowFastBumpTest", SWT.NONE,autoOperationsLabelWidth);
		labelListForHibernation.add(fastBumpLabel);
		// Uses the literal 117, the same value as horizontalIndent, so this checkbox lines up with
		// the rows above it.
		fastBump = factory.createLabeledCheckBox("BC_SetFastBumpOption", composite, "",1,117);
		buttonListForHibernation.add(fastBump.getCheckbox());
		WidgetElements.drawSpacer(composite);

		calibrationAfterFailedBumpLabel = WidgetElements.createLabel(composite, "BC_CalibrationAfterFailedBump",
				SWT.NONE, autoOperationsLabelWidth);
		labelListForHibernation.add(calibrationAfterFailedBumpLabel);
		calibrationAfterFailedBump = factory.createLabeledCheckBox("AutoCalOnFailedBump", composite, "",1,horizontalIndent);
		buttonListForHibernation.add(calibrationAfterFailedBump.getCheckbox());
		WidgetElements.drawSpacer(composite);

		calibrateOverdueSensorsLabel = WidgetElements
				.createLabel(composite, "BC_CalibrateOverdueSensors", SWT.NONE, autoOperationsLabelWidth);
		labelListForHibernation.add(calibrateOverdueSensorsLabel);
		calibrateOverdueSensors = factory.createLabeledCheckBox("AutoCalOnDueSensors", composite, "",1,horizontalIndent);
		buttonListForHibernation.add(calibrateOverdueSensors.getCheckbox());		
		

		// Checking fast bump clears and disables bump on insertion, both update options, time sync
		// and both calibration options, and turns off the BumpLock passcode option. Unchecking
		// re-enables them, while bump on insertion stays off when bump is not allowed and the
		// calibration options stay off unless calibration is allowed.
		fastBump.addSelectionListener(new SelectionAdapter() {	
			public void widgetSelected(final SelectionEvent event) {
				if (fastBump.getCheckbox().getSelection()) {
					disableBumpOnInsertion();
					disableAutoFirmwareUpgrade();
					disableDetectorSettingsUpdate();
					disableAutoSetDateTime();
					disableCalibrateOverdueSensors();
					disableCalibrationAfterFailedBump();
					dockOperations.disablePasscodeOption(IntelliDoXUIConstants.BumpLock);

				} else {
					if(!bumpOperationDisabled){
						enableBumpOnInsertion();
					}
					enableAutoFirmwareUpgrade();
					enableDetectorSettingsUpdate();
					enableAutoSetDateTime();
					enableCalibrateOverdueSensors();
					enableCalibrationAfterFailedBump();
					dockOperations.enablePasscodeOption(IntelliDoXUIConstants.BumpLock);
				}				
			}
		});
		
		WidgetElements.drawSpacer(composite);
		// Note spanning both columns; it dims with the other rows during hibernation.
		labelListForHibernation.add(WidgetElements.createWrappedLabel(composite, "AutoOperationsNotes",
				SWT.NONE, 0, 400, 2));

	}
	
	public Map<String, String> getValues() throws ParseException {
		return factory.getValues();
	}

	public void setValues(Map<String, String> values) throws Exception {
		factory.setDeviceValues(values);
	}

	/**
	 * Returns only the two bitmask entries, not the factory values. Worked example: if setValue
	 * loaded 255 (0xFF), then 255 & 0xD8 = 216 (binary 11011000). Bits 3, 4, 6 and 7 are always
	 * carried over, and the other bits come only from the selected allowed buttons.
	 */
	public Map<String, String> getValue() {
		Map<String, String> map = new HashMap<String, String>();
		
		Integer[] allowedBitIndexes = getBitIndexes(allowedOptions);
		int dockOperationValue = Util.setBitMask(allowedBitIndexes);
		
		// Keep the bits of the stored value that are not driven by the allowed options
		int maskValue = value & 0XD8;
		dockOperationValue = maskValue | dockOperationValue;
		
		map.put("DockOperations", String.valueOf(dockOperationValue));
		
		Integer[] passcodeLockedBitIndexes = getBitIndexes(passcodedOptions);
		map.put("PasscodeProtectedOptions", String.valueOf(Util.setBitMask(passcodeLockedBitIndexes)));
		
		return map;
	}

	/**
	 * Collects the bit index from each selected button's String data. No selection gives an empty
	 * array, and data that is not a numeric String throws.
	 */
	private Integer[] getBitIndexes(Button[] selections) {
		ArrayList<Integer> arrayList = new ArrayList<Integer>();
		for (int i = 0; i < selections.length; i++) {
			if (selections[i].getSelection()) {
				arrayList.add(Integer.valueOf((String) selections[i].getData()));
			}
		}
		return arrayList.toArray(new Integer[0]);
	}

	/**
	 * "DockOperations" must be present: a missing key passes null to Integer.valueOf, which throws
	 * NumberFormatException. The allowed options are applied first, and their listeners may remove
	 * passcode-locked items, so the stored passcode state is applied last.
	 */
	public void setValue(Map<String, String> value) {
		String string = value.get("DockOperations");
		this.value = Integer.valueOf(string);
		setValueForOptions(string,allowedOptions);
		
		string = value.get("PasscodeProtectedOptions");
		setValueForOptions(string,passcodedOptions);
	}
	
	/**
	 * A null value leaves the buttons untouched. Otherwise the integer is turned into a
	 * comma-separated list of set bit indexes, each button is selected or cleared to match, and
	 * the listeners are fired so dependent controls follow.
	 */
	public void setValueForOptions(String value, Button[] options){
		if(value == null){
			return;
		}
		value = Util.getBitMask(Integer.valueOf(value),6);
		
		if (value.length() > 0) {
			String[] split = value.split(",");
			setItems(options, split);
		} else {
			setItems(options, new String[0]);
		}
		notifyListeners(options);
	}
	
	/**
	 * Sends a Selection event with no event data to each button, running the same handlers a user
	 * click would run.
	 */
	private void notifyListeners(Button[] selections){
		for (int i=0; i< selections.length;i++) {
			selections[i].notifyListeners(SWT.Selection, null);
		}
	}
	
	/**
	 * Matches on exact strings, so a button is selected only if its data string appears in the
	 * index list exactly as written.
	 */
	private void setItems(Button[] selection, String[] bitIndexes) {		

		List<String> asList = Arrays.asList(bitIndexes);
		for (int i = 0; i < selection.length; i++) {
			if (asList.contains((String) selection[i].getData())) {
				selection[i].setSelection(true);
			} else {
				selection[i].setSelection(false);
			}
		}		
	}
	
	/**
	 * Firing the listener with fast bump now unchecked runs its unchecked branch, which re-enables
	 * the options fast bump had turned off.
	 */
	private void disableFastBump(){
		fastBumpDisabled = true;
		fastBump.setEnable(false);
		fastBump.setValue(false);
		fastBumpLabel.setEnabled(false);
		fastBump.getCheckbox().notifyListeners(SWT.Selection, null);
	}
	
	/**
	 * Leaves fast bump unchecked; it only becomes selectable again.
	 */
	private void enableFastBump(){
		fastBumpDisabled = false;
		fastBump.setEnable(true);
		fastBumpLabel.setEnabled(true);
		fastBump.getCheckbox().notifyListeners(SWT.Selection, null);
	}
	
	private void enableAutoFirmwareUpgrade(){
		autoFirmwareUpgrade.setEnable(true);
		autoFirmwareUpgradeLabel.setEnabled(true);
	}
	
	private void disableAutoFirmwareUpgrade(){
		autoFirmwareUpgrade.setEnable(false);
		autoFirmwareUpgrade.setValue(false);
		autoFirmwareUpgradeLabel.setEnabled(false);
	}
	
	/**
	 * Re-enables only while the dock's calibration button is selected, so a fast bump uncheck
	 * cannot bring back an option that calibration rules keep off.
	 */
	private void enableCalibrateOverdueSensors(){
		Button calEnableButton = dockOperations.getCalEnableButton();
		if(calEnableButton.getSelection()){
			calibrateOverdueSensors.setEnable(true);
			calibrateOverdueSensorsLabel.setEnabled(true);
		}
	}
	
	private void disableCalibrateOverdueSensors(){
		calibrateOverdueSensors.setEnable(false);
		calibrateOverdueSensors.setValue(false);
		calibrateOverdueSensorsLabel.setEnabled(false);
	}
	
	private void enableCalibrationAfterFailedBump(){
		Button calEnableButton = dockOperations.getCalEnableButton();
		if(calEnableButton.getSelection()){
			calibrationAfterFailedBump.setEnable(true);
			calibrationAfterFailedBumpLabel.setEnabled(true);	
		}
	}
	
	private void disableCalibrationAfterFailedBump(){
		calibrationAfterFailedBump.setEnable(false);
		calibrationAfterFailedBump.setValue(false);
		calibrationAfterFailedBumpLabel.setEnabled(false);	
	}
	
	private void enableDetectorSettingsUpdate(){
		autoDetectorSettingsUpdate.setEnable(true);
		autoDetectorSettingsUpdateLabel.setEnabled(true);
	}
	
	private void disableDetectorSettingsUpdate(){
		autoDetectorSettingsUpdate.setEnable(false);
		autoDetectorSettingsUpdate.setValue(false);
		autoDetectorSettingsUpdateLabel.setEnabled(false);
	}
	
	private void enableAutoSetDateTime(){
		autoSetDateTime.setEnable(true);
		autoSetDateTimeLabel.setEnabled(true);
	}
	
	private void disableAutoSetDateTime(){
		autoSetDateTime.setEnable(false);
		autoSetDateTime.setValue(false);
		autoSetDateTimeLabel.setEnabled(false);
	}
	
	/**
	 * Unlike the single enable helpers, enableCalAutoOptions below does not check the calibration
	 * button; its only caller runs it once calibration is known to be allowed.
	 */
	private void disableCalAutoOptions(){
		calibrationAfterFailedBump.setEnable(false);
		calibrationAfterFailedBump.setValue(false);
		calibrationAfterFailedBumpLabel.setEnabled(false);
		
		calibrateOverdueSensors.setEnable(false);
		calibrateOverdueSensors.setValue(false);
		calibrateOverdueSensorsLabel.setEnabled(false);
	}
	
	private void enableCalAutoOptions(){
		calibrationAfterFailedBump.setEnable(true);
		calibrationAfterFailedBumpLabel.setEnabled(true);
		
		calibrateOverdueSensors.setEnable(true);
		calibrateOverdueSensorsLabel.setEnabled(true);
	}
	
	/**
	 * The flag lets the bump on insertion listener and the allowed operations listener tell a
	 * forced disable from a plain unchecked box.
	 */
	private void disableBumpOnInsertion(){
		bumpOnInsertionDisabled = true;
		bumpOnInsertion.setEnable(false);
		bumpOnInsertion.setValue(false);
		bumpOnInsertionLabel.setEnabled(false);
	}
	
	private void enableBumpOnInsertion(){
		bumpOnInsertionDisabled = false;
		bumpOnInsertion.setEnable(true);
		bumpOnInsertionLabel.setEnabled(true);
	}
	
	/**
	 * Only the note text and the box labels change; the threshold boxes themselves keep the
	 * enabled state they were given.
	 */
	private void disableBumpThresholds(String msg){
		WidgetElements.setText(bumpTestThresholdLabel,msg);		
		for(LabeledNumberTextBoxWidget widget: bumpSensorWidgets){
			widget.getLabel().setEnabled(false);
		}		
	}
	
	private void enableBumpTestThresholds(){
		WidgetElements.setText(bumpTestThresholdLabel, "BumpTestThresholdsNotes");
		for(LabeledNumberTextBoxWidget widget: bumpSensorWidgets){
			widget.getLabel().setEnabled(true);
		}	
	}
	
	/**
	 * Returns the shared static field, which is the checkbox of the most recently built tab.
	 */
	public LabeledCheckBoxWidget getAutoSetDateTime() {
		return autoSetDateTime;
	}
}
