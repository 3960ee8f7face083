/*
 * Builds one tab of an SWT settings form with three rows: dock operations and passcode, automatic
 * operations and bump thresholds, then time zone and language. Checkbox listeners keep related
 * options consistent. Choosing fast bump clears and disables most other automatic options. Bump on
 * insertion and fast bump exclude each other. Removing Calibration or Bump from the allowed dock
 * operations greys out the options that depend on it. Keyed widgets are created through one shared
 * factory, which getValues and setValues delegate to. getValue and setValue convert the two dock
 * option button arrays to and from integer bit masks.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.device.Devices;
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
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class WolverineIntelliDoXConfigWidget {
	private FMGUIFactory factory;
	/**
	 * Shared by all instances and resolved once when the class loads; supplies the localized group
	 * titles and labels.
	 */
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	private static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	/**
	 * Width in pixels given to every label in the automatic operations column, so the checkboxes
	 * beside them line up.
	 */
	private int autoOperationsLabelWidth = 470;
	// Bump Test Thresholds
	private Label bumpTestThresholdLabel;
	// for values setting
	// for restoring state
	private Button[] allowedOptions;
	private Button[] passcodedOptions;
	private List<LabeledNumberTextBoxWidget> bumpSensorWidgets;
	private Label selectWhatIntelliDoXDoesAutomaticallyLabel;
	private LabeledCheckBoxWidget bumpOnInsertion;
	private Label bumpOnInsertionLabel;
	private Label calibrateOverdueSensorsLabel;
	private LabeledCheckBoxWidget calibrateOverdueSensors;
	private LabeledCheckBoxWidget fastBump;
	private Label fastBumpLabel;
	/**
	 * Static, so each new instance replaces it with its own checkbox and the most recently built
	 * form is the one other code reaches.
	 */
	public static LabeledCheckBoxWidget autoSetDateTime;
	private Label autoSetDateTimeLabel;
	private Label autoFirmwareUpgradeLabel;
	private LabeledCheckBoxWidget autoFirmwareUpgrade;
	private Label autoDetectorSettingsUpdateLabel;
	private LabeledCheckBoxWidget autoDetectorSettingsUpdate;
	/**
	 * Last DockOperations integer loaded by setValue. It is 0 until then, so bits kept by the mask
	 * in getValue are all zero on a form that was never loaded.
	 */
	private int value;
	private WolverineDockOperationsWidget dockOperations;
	/**
	 * These lists are handed to the dock operations widget before they are filled. They are the
	 * same list objects, so labels and checkboxes added later in createAutoOperationsGroup are
	 * visible to it.
	 */
	private List<Label> labelListForHibernation = new ArrayList<>();
	private List<Button> buttonListForHibernation = new ArrayList<>();
	/**
	 * Set by the allowed-operations listener when Bump is not allowed. The fast bump listener
	 * checks it, so unchecking fast bump then leaves bump on insertion and extended CSA disabled.
	 */
	private boolean bumpOperationDisabled;
	/**
	 * Together with fastBumpDisabled, this tells the allowed-operations listener that both options
	 * were turned off. Only then does it turn them back on when Bump becomes allowed again.
	 */
	private boolean bumpOnInsertionDisabled;
	private boolean fastBumpDisabled;
	/**
	 * Static and reset to false by every constructor, so a new form always starts with the alert
	 * off.
	 */
	public static boolean enableHibernateAlert = false;
	private PasswordSettingWidget passcodeButton;
	private LabeledCheckBoxWidget extendedCSA;
	private Label extendedCSALabel;

	

	public WolverineIntelliDoXConfigWidget(final CTabFolder profileFolder) {
		// Builds the tab and then three stacked rows. The top row must be built first because it
		// assigns dockOperations, which the automatic operations listeners and
		// enableCalibrateOverdueSensors use.
		enableHibernateAlert=false;
		factory = new FMGUIFactory();
		profileFolder.getShell();
		bumpSensorWidgets = new ArrayList<LabeledNumberTextBoxWidget>();
		final CTabItem profile1Tab = new CTabItem(profileFolder, SWT.NONE);
		profile1Tab.setText(dialogMsgResource.getMessage("IntelliDoXConfiguration"));
		final Composite profileComp = new Composite(profileFolder, SWT.NONE);
		profile1Tab.setControl(profileComp);
		profileComp.setLayout(new GridLayout());
		profileComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		Composite compositeTop = new Composite(profileComp, SWT.NONE);
		GridLayout layoutForComposite1 = new GridLayout();
		layoutForComposite1.numColumns = 2;
		layoutForComposite1.horizontalSpacing = 10;
		compositeTop.setLayout(layoutForComposite1);
		createTopDockOperationAndPasscode(compositeTop);

		Composite compositeCenter = new Composite(profileComp, SWT.NONE);
		GridLayout layoutForComposite3 = new GridLayout();
		layoutForComposite3.numColumns = 2;
		layoutForComposite3.horizontalSpacing = 10;
		compositeCenter.setLayout(layoutForComposite3);
		createCenterGroup(compositeCenter);
		
		// bottom window
		Composite compositeBottom = new Composite(profileComp, SWT.NONE);
		GridLayout layoutForComposite2 = new GridLayout();
		layoutForComposite2.numColumns = 3;
		layoutForComposite2.horizontalSpacing = 10;
		compositeBottom.setLayout(layoutForComposite2);
		createButtomGroup(compositeBottom);
	}

	private void createCenterGroup(Composite parent) {
		createAutoOperationsGroup(parent);
		createBumpTestThresholdsGroup(parent);
	}

	/**
	* @wbp.parser.entryPoint
	*/
	private void createButtomGroup(Composite buttom) {
		// The time zone selector is built for the WR device type, and its data binding is done by
		// the device config dialog, not here.
		TimeZoneSelectorWidget timeZoneWidget = new TimeZoneSelectorWidget(buttom, factory, Devices.WR);
		IntellidoXDeviceConfigDialog.initDataBindings(Devices.WR, timeZoneWidget);
		createLanguageGroup(buttom);
	}
	/**
	* @wbp.parser.entryPoint
	*/
	private void createTopDockOperationAndPasscode(Composite top) {
		// Fills the top row's left column and stores the option button arrays that getValue and
		// setValue work on.
		dockOperations = factory.createWolverineDockOperationsWidget("DockOperations", top, labelListForHibernation, buttonListForHibernation);
		allowedOptions = dockOperations.getAllowedOptions();
		passcodedOptions = dockOperations.getPasscodedOptions();
		//passcode
		// top right column
		Composite topRightComposite = new Composite(top, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		topRightComposite.setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_VERTICAL);
		gridData.horizontalIndent = 0;
		topRightComposite.setLayoutData(gridData);

		// RIGHT TOP GROUP BOX
		Group group = new Group(topRightComposite, SWT.NONE);
		group.setFont(FMGUIFactory.getIXHeadingFont(group));
		group.setText(guiMsgResource.getMessage("IntelliDoXPasscode"));
		GridLayout gridLayoutPasscode = new GridLayout();
		group.setLayout(gridLayoutPasscode);
		// The passcode control sits in a group of its own so it fills the right column's height
		// next to the dock operations.
		passcodeButton = factory.createPasswordSettingWithButton("DockPasscode", group, "", true, 4);
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Runs when an allowed dock operation changes. Each operation that is not allowed is
		// collected into a list, and those items are then dropped from the passcode-locked
		// choices.
		dockOperations.addAllowedSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				String[] items = dockOperations.getAllowedItems();
				List<String> operations = Arrays.asList(items);
				ArrayList<String> arrayList = new ArrayList<String>();
				boolean allowCal = operations.contains("Calibration");				
				// When Calibration is allowed, calibration auto options come back only if fast
				// bump is unchecked, because a checked fast bump must keep them disabled.
				if (!allowCal) {
					disableCalAutoOptions();
					arrayList.add("Calibration");
				}else if (!fastBump.getCheckbox().getSelection()) {
					enableCalAutoOptions();
				}
				boolean allowBump = operations.contains("Bump");
				if (!allowBump) {
					// The flag must be set before disableFastBump. That call fires the fast bump
					// listener, which reads the flag and so does not re-enable bump on insertion
					// or CSA. It does re-enable the other auto options.
					bumpOperationDisabled=true;
					disableBumpOnInsertion();
					disableFastBump();
					disableCSABump();					
					arrayList.add("Bump");
				}else {
					bumpOperationDisabled=false;
					// Re-enabling happens only when both flags are true, which is the state the
					// disallowed-Bump branch leaves. If the user had only switched off fast bump
					// by choosing bump on insertion, that choice stays as it is.
					if(fastBumpDisabled&&bumpOnInsertionDisabled) {						
						enableBumpOnInsertion();
						enableFastBump();
						enableCSABump();
					}
				}
				boolean allowUSBAccess= operations.contains("USBAccess");
				if(!allowUSBAccess) {
					arrayList.add("USBAccess");
				}
				dockOperations.removePasscodeLockedItems(arrayList);
			}
		});
		dockOperations.addPasscodeLockedSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				String[] items = dockOperations.getPasscodeLockedItems();				
				// The passcode control is usable only while at least one operation is
				// passcode-locked. An empty selection disables it.
				passcodeButton.setEnable(items.length != 0);
			}
		});
	}
	
	private void createLanguageGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setFont(FMGUIFactory.getIXHeadingFont(group));
		group.setText(guiMsgResource.getMessage("LanguageSettings"));
		GridLayout gridLayoutPasscode = new GridLayout();
		group.setLayout(gridLayoutPasscode);
		group.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		Composite innerComposite = new Composite(group, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		innerComposite.setLayout(gridLayout);
		GridData centerGridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		centerGridData.verticalIndent = 15;
		innerComposite.setLayoutData(centerGridData);
		// Offers five languages, each shown by its localized name from the GUI message resource.
		factory.createLabeledDropDown("Language", innerComposite, guiMsgResource.getMessage("deviceConf_language"), 
				new String[] {guiMsgResource.getMessage("language_english"),
						guiMsgResource.getMessage("language_french"),guiMsgResource.getMessage("language_german"),
						guiMsgResource.getMessage("language_spanish"),guiMsgResource.getMessage("language_portuguese")}, 
				88);
	}
	
	private void createBumpTestThresholdsGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setFont(FMGUIFactory.getIXHeadingFont(group));
		group.setText(guiMsgResource.getMessage("BumpTestThresholds"));
		GridLayout gridLayout = new GridLayout();
		group.setLayout(gridLayout);
		group.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		// The note label is stored so disableBumpThresholds and enableBumpTestThresholds can swap
		// its text later.
		bumpTestThresholdLabel = WidgetElements.createWrappedLabel(group, "BumpTestThresholdsNotes", 0,5, 180);
		Composite innerComposite = new Composite(group, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		innerComposite.setLayout(gridLayout2);
		GridData centerGridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		centerGridData.verticalIndent = 15;
		innerComposite.setLayoutData(centerGridData);
		// Builds four threshold boxes. The three toxic and combustible gases share one warning
		// key, and O2 has its own. Each box starts at the value it is built with (40.0, or 80.0
		// for O2) and is disabled.
		int textBoxWidth = 30;
		LabeledNumberTextBoxWidget h2s = factory.createLabeledNumberTextBox("H2S_BumpThreshold", innerComposite, "H2S", "%", textBoxWidth,
				SWT.NONE, 40.0, 95.0, true, 30, 0, 0, false, "", false, "ToxicGasBumpTestThresholdWarning");
		h2s.setValue(40.0);
		h2s.setEnable(false);
		bumpSensorWidgets.add(h2s);
		LabeledNumberTextBoxWidget co = factory.createLabeledNumberTextBox("CO_BumpThreshold", innerComposite, "CO", "%", textBoxWidth,
				SWT.NONE, 40.0, 95.0, true, 30, 0, 0, false, "", false, "ToxicGasBumpTestThresholdWarning");
		co.setValue(40.0);
		co.setEnable(false);
		bumpSensorWidgets.add(co);
		LabeledNumberTextBoxWidget lel=factory.createLabeledNumberTextBox("LEL_BumpThreshold", innerComposite,"LEL", "%", textBoxWidth,
		SWT.NONE, 40.0, 95.0, true, 30, 0, 0, false, "", false, "ToxicGasBumpTestThresholdWarning");
		lel.setValue(40.0);
		lel.setEnable(false);
		bumpSensorWidgets.add(lel);
		LabeledNumberTextBoxWidget o2=factory.createLabeledNumberTextBox("O2_BumpThreshold", innerComposite,"O2", "%", textBoxWidth,
				SWT.NONE, 80.0, 95.0, true, 30, 0, 0, false, "", false, "OxygenBumpTestThresholdWarning");
		o2.setValue(80.0);
		o2.setEnable(false);
		bumpSensorWidgets.add(o2);
	}

	private void createAutoOperationsGroup(Composite parent) {
		Group group = new Group(parent, SWT.SHADOW_ETCHED_IN);
		group.setText(guiMsgResource.getMessage("AutomatedIntelliDoXOperations"));
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_VERTICAL));
		group.setFont(FMGUIFactory.getIXHeadingFont(group));
		Composite innerComposite = new Composite(group, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		innerComposite.setLayout(gridLayout);

		// The inner grid has two columns, so each label is followed by its checkbox or a spacer in
		// the next cell. The order of calls here sets the row layout.
		selectWhatIntelliDoXDoesAutomaticallyLabel = WidgetElements.createWrappedLabel(innerComposite, "SelectWhatIntelliDoXDoesAutomatically", SWT.NONE, 0,
				autoOperationsLabelWidth);
		labelListForHibernation.add(WidgetElements.createLabel(innerComposite, "Enabled", 94, 77));
		WidgetElements.drawSpacer(innerComposite);
		autoFirmwareUpgradeLabel = WidgetElements.createLabel(innerComposite, "ApplyDetectorFirmwareUpgrades", SWT.NONE,
				autoOperationsLabelWidth);
		labelListForHibernation.add(autoFirmwareUpgradeLabel);
		int horizontalIndent = 117;
		autoFirmwareUpgrade = factory.createLabeledCheckBox("AutoUpdateDeviceFirmwareOnInsertion", innerComposite, "", GridData.BEGINNING,horizontalIndent);
		buttonListForHibernation.add(autoFirmwareUpgrade.getCheckbox());
		WidgetElements.drawSpacer(innerComposite);
		autoDetectorSettingsUpdateLabel = WidgetElements.createLabel(innerComposite, "ApplyLatestChangesToDetectorSetting", SWT.NONE,
				autoOperationsLabelWidth);
		labelListForHibernation.add(autoDetectorSettingsUpdateLabel);
		autoDetectorSettingsUpdate = factory.createLabeledCheckBox("AutoUpdateDeviceSettingOnInsertion", innerComposite, "", GridData.BEGINNING, horizontalIndent);
		buttonListForHibernation.add(autoDetectorSettingsUpdate.getCheckbox());

		WidgetElements.drawSpacer(innerComposite);
		autoSetDateTimeLabel = WidgetElements.createLabel(innerComposite, "SynchronizeDetectorTimeAndDate");
		labelListForHibernation.add(autoSetDateTimeLabel);
		autoSetDateTime = factory.createLabeledCheckBox("AutoSetDatetimeOnDevice", innerComposite, "", GridData.BEGINNING, horizontalIndent);
		buttonListForHibernation.add(autoSetDateTime.getCheckbox());
		autoSetDateTime.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		WidgetElements.drawSpacer(innerComposite);
		bumpOnInsertionLabel = WidgetElements.createLabel(innerComposite, "BumpTestTheDetector", SWT.NONE, autoOperationsLabelWidth);
		labelListForHibernation.add(bumpOnInsertionLabel);
		bumpOnInsertion = factory.createLabeledCheckBox("AutoBumpOnInsertion", innerComposite, "", GridData.BEGINNING, horizontalIndent);
		buttonListForHibernation.add(bumpOnInsertion.getCheckbox());
		// Bump on insertion and fast bump exclude each other. Checking this box disables fast
		// bump, and unchecking it restores fast bump. This happens only when Bump is allowed and
		// this box has not been disabled itself.
		bumpOnInsertion.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				if(!bumpOperationDisabled&&!bumpOnInsertionDisabled) {
					boolean selected = bumpOnInsertion.getCheckbox().getSelection();
					if (selected) {
						disableFastBump();
					} else {
						enableFastBump();
					}
				}
			}
		});
		WidgetElements.drawSpacer(innerComposite);
		fastBumpLabel = WidgetElements.createLabel(innerComposite, "AllowFastBumpTest", SWT.NONE, autoOperationsLabelWidth);
		labelListForHibernation.add(fastBumpLabel);
		fastBump = factory.createLabeledCheckBox("WVR_SetFastBumpOption", innerComposite, "", GridData.BEGINNING, 117);
		buttonListForHibernation.add(fastBump.getCheckbox());
		// Checking fast bump clears and disables the other auto options and the BumpLock passcode
		// option. Unchecking restores them, except that bump on insertion and CSA stay off while
		// Bump is not allowed. Overdue calibration also returns only if the dock calibration
		// button is selected.
		fastBump.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				boolean selected = fastBump.getCheckbox().getSelection();
				if (selected) {
					disableBumpOnInsertion();
					disableCSABump();
					disableAutoFirmwareUpgrade();
					disableDetectorSettingsUpdate();
					disableAutoSetDateTime();
					disableCalibrateOverdueSensors();
					disableCalibrationAfterFailedBump();
					dockOperations.disablePasscodeOption(IntelliDoXUIConstants.BumpLock);
				} else {
					if(!bumpOperationDisabled) {
						enableBumpOnInsertion();
						enableCSABump();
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
		WidgetElements.drawSpacer(innerComposite);
		calibrateOverdueSensorsLabel = WidgetElements.createLabel(innerComposite, "CalibrateOverdueSensors", SWT.NONE,
				autoOperationsLabelWidth);
		labelListForHibernation.add(calibrateOverdueSensorsLabel);
		calibrateOverdueSensors = factory.createLabeledCheckBox("AutoCalOnDueSensors", innerComposite, "", GridData.BEGINNING, horizontalIndent);
		buttonListForHibernation.add(calibrateOverdueSensors.getCheckbox());
		//add Extended CSA
		WidgetElements.drawSpacer(innerComposite);
		extendedCSALabel=WidgetElements.createLabel(innerComposite, "PerformExtendedCSA", SWT.NONE,	autoOperationsLabelWidth);
		extendedCSA = factory.createLabeledCheckBox("PerformExtendedBumpTest", innerComposite, "", GridData.BEGINNING, horizontalIndent);

		WidgetElements.drawSpacer(innerComposite);
		// The notes label joins the hibernation list so it is affected together with the option
		// rows.
		Label autoOperationsNotes = WidgetElements.createWrappedLabel(innerComposite, "AutoOperationsNotes", SWT.NONE, 0, 400,2);
		labelListForHibernation.add(autoOperationsNotes);
	}

	/**
	 * Returns whatever the shared factory collects from the keyed widgets it created for this
	 * form.
	 */
	public Map<String,String> getValues() throws ParseException {
		return factory.getValues();
	}

	public void setValues(Map<String,String> values) throws Exception {
		factory.setDeviceValues(values);
	}
	
	/**
	 * Builds DockOperations and PasscodeProtectedOptions as decimal strings, each made from the
	 * bit indexes of the selected buttons in its array.
	 */
	public Map<String,String> getValue() {
		HashMap<String,String> map = new HashMap<String, String>();
		// Dock Operations
		Integer[] allowedBitIndexes = getBitIndexes(allowedOptions);
		int dockOperationValue = Util.setBitMask(allowedBitIndexes);		
		// Bits outside the option buttons keep their previously loaded value.
		int maskValue = value & 0xD8; //1101 1000 Mask
		dockOperationValue=maskValue|dockOperationValue;
		map.put("DockOperations", String.valueOf(dockOperationValue));
		Integer[] passcodeLockedBitIndexes = getBitIndexes(passcodedOptions);
		int dockPasscodeProtectedOptions = Util.setBitMask(passcodeLockedBitIndexes);
		map.put("PasscodeProtectedOptions", String.valueOf(dockPasscodeProtectedOptions));
		return map;
	}

	/**
	 * Each button's data must be a String that holds an integer, or Integer.valueOf throws.
	 * Unselected buttons are skipped, and an empty result is a zero-length array.
	 */
	private Integer[] getBitIndexes(Button[] selections) {
		ArrayList<Integer> arrayList = new ArrayList<Integer>();
		for (int i = 0; i < selections.length; i++) {
			if (selections[i].getSelection()) {
				arrayList.add(Integer.valueOf(((String) selections[i].getData())));
			}
		}
		Integer[] array = arrayList.toArray(new Integer[0]);
		return array;
	}
	/**
	 * DockOperations must be present and numeric because Integer.valueOf is called on it directly.
	 * A missing PasscodeProtectedOptions is tolerated, since setValueForOptions ignores null.
	 */
	public void setValue(Map<String,String> value) {
		String string = value.get("DockOperations");
		// Stored so getValue can carry the bits outside the option buttons back out unchanged.
		this.value=Integer.valueOf(string);
		setValueForOptions(string,allowedOptions);
		string = value.get("PasscodeProtectedOptions");
		setValueForOptions(string, passcodedOptions);
	}
	
	public void setValueForOptions(String value,Button[] options) {
		if (value != null) {
			// Util.getBitMask yields the set bit indexes as a comma-separated string, and split
			// turns them into the strings compared with each button's data. An empty string
			// deselects every button.
			String bitMask = Util.getBitMask(Integer.valueOf(value).intValue(), 6);
			if (bitMask.length() > 0) {
				String[] indexes = bitMask.split(",");
				setItems(options, indexes);
			} else {
				setItems(options, new String[] {});
			}
			// Firing Selection afterwards makes listeners on these buttons react to the loaded
			// state as if the user had clicked. This updates the dependent auto options and the
			// passcode control.
			notifyListeners(options);
		}
		
	}

	private void notifyListeners(Button[] selections) {
		for (int i = 0; i < selections.length; i++) {
			selections[i].notifyListeners(SWT.Selection, null);
		}
	}

	/**
	 * Every button is set explicitly, either selected or deselected, so selections left from a
	 * previous load do not survive.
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
	 * The value is cleared before the event fires, so the fast bump listener always takes its
	 * unchecked branch here and re-enables the options that fast bump had disabled.
	 */
	private void disableFastBump() {
		fastBumpDisabled=true;
		fastBump.setEnable(false);
		fastBump.setValue(false);
		fastBumpLabel.setEnabled(false);
		// Fires Selection on the checkbox after the value is cleared, so the fast-bump
		// listener reacts to the programmatic change.
		fastBump.getCheckbox().notifyListeners(SWT.Selection, null);
	}
	private void enableFastBump() {
		fastBumpDisabled=false;
		fastBump.setEnable(true);
		fastBumpLabel.setEnabled(true);
		// The checkbox value is not changed here. The event therefore re-runs the fast bump
		// listener with the current selection, which after a disable is unchecked.
		fastBump.getCheckbox().notifyListeners(SWT.Selection, null);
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

	private void disableCalAutoOptions() {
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
		// Overdue-sensor calibration comes back only while the dock calibration button is
		// selected. Otherwise the checkbox stays disabled.
		if (dockOperations.getCalEnableButton().getSelection()) {
			calibrateOverdueSensors.setEnable(true);
			calibrateOverdueSensorsLabel.setEnabled(true);
		}
	}
	
	private void enableCalibrationAfterFailedBump() {
		if (dockOperations.getCalEnableButton().getSelection()) {
		}
	}
	private void disableCalibrationAfterFailedBump() {
	}

	/**
	 * Unlike enableCalibrateOverdueSensors, this does not check the calibration button. The
	 * allowed-operations listener calls it only after confirming Calibration is allowed.
	 */
	private void enableCalAutoOptions() {
		calibrateOverdueSensors.setEnable(true);
		calibrateOverdueSensorsLabel.setEnabled(true);
	}

	/**
	 * Sets the flag that makes the bump-on-insertion listener ignore events and that the
	 * allowed-operations listener checks before re-enabling.
	 */
	private void disableBumpOnInsertion() {
		bumpOnInsertionDisabled=true;
		bumpOnInsertion.setEnable(false);
		bumpOnInsertion.setValue(false);
		bumpOnInsertionLabel.setEnabled(false);
	}	

	private void disableCSABump() {
		extendedCSA.setValue(false);
		extendedCSA.setEnable(false);
		extendedCSALabel.setEnabled(false);
    	
    }
	
	private void enableBumpOnInsertion() {
		bumpOnInsertionDisabled=false;
		bumpOnInsertion.setEnable(true);
		bumpOnInsertionLabel.setEnabled(true);
	}
	
	private void enableCSABump() {
		extendedCSA.setEnable(true);
		extendedCSALabel.setEnabled(true);
    	
    }
	/**
	 * Shows the given message key in the note label and disables only the threshold labels. The
	 * text boxes keep whatever enabled state they already had.
	 */
	private void disableBumpThresholds(String disableMessage) {
		WidgetElements.setText(bumpTestThresholdLabel, disableMessage);
		for (LabeledNumberTextBoxWidget widget : bumpSensorWidgets) {
			widget.getLabel().setEnabled(false);
		}
	}

	/**
	 * Restores the default note key and re-enables the threshold labels. It does not enable the
	 * text boxes.
	 */
	private void enableBumpTestThresholds() {
		WidgetElements.setText(bumpTestThresholdLabel, "BumpTestThresholdsNotes");
		for (LabeledNumberTextBoxWidget widget : bumpSensorWidgets) {
			widget.getLabel().setEnabled(true);
		}
	}
	/**
	 * Returns the static field, so the result is the checkbox of the most recently constructed
	 * instance.
	 */
	public LabeledCheckBoxWidget getAutoSetDateTime() {
		return autoSetDateTime;
	}

}
