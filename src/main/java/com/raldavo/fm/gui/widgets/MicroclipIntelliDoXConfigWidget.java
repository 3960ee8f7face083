/*
 * Builds the IntelliDoX configuration tab for the MicroClip dock. It adds a tab to the given
 * folder holding dock-operation checkboxes, a passcode setting, a language drop-down,
 * automatic-operation checkboxes and a time zone selector. Unchecking an allowed operation
 * disables the automatic options that depend on it and removes it from the passcode-locked list,
 * while the passcode-locked list decides whether the passcode button is enabled. getValue and
 * setValue convert the two dock checkbox arrays to and from integer bitmasks under
 * "DockOperations" and "PasscodeProtectedOptions". getValues and setValues delegate to the
 * FMGUIFactory instance that created the controls.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.gui.FMGUIFactory;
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
import org.eclipse.swt.widgets.Shell;

public class MicroclipIntelliDoXConfigWidget {
	
	private FMGUIFactory factory;

	private static final ResourceLocator guiMsgResource = MessageResourceFactory
			.getGUIMessageResource();
	
	private static final ResourceLocator dialogMsgResource = MessageResourceFactory
			.getDialogMessageResource();
	
	/**
	 * Width passed to each label in the automatic-operations group, so its text column lines up.
	 */
	private int autoOperationsLabelWidth = 470;
	
	/**
	 * Both arrays come from dockOperations; each button's data is a string bit index, which
	 * getBitIndexes and setItems read.
	 */
	private Button[] allowedOptions;
	private Button[] passcodedOptions;
	
	private Label selectWhatIntelliDoXDoesAutomaticallyLabel;
	private LabeledCheckBoxWidget bumpOnInsertion;
	private Label bumpOnInsertionLabel;
	
	private LabeledCheckBoxWidget extendedCSA;
	private Label extendedCSALabel;
	
	private Label calibrationAfterFailedBumpLabel;
	private LabeledCheckBoxWidget calibrationAfterFailedBump;
	
	private Label calibrateOverdueSensorsLabel;
	private LabeledCheckBoxWidget calibrateOverdueSensors;
	
	private Label autoDataDownloadLabel;
	private LabeledCheckBoxWidget autoDataDownload;
	
	/**
	 * Raw DockOperations number from the last setValue; getValue keeps the bits of 0xD8 (binary
	 * 11011000) from it, and those bits are 0 until setValue runs.
	 */
	private int value;
	
	private MicroclipDockOperationsWidget dockOperations;
	
	private Shell shell;
	
	private PasswordSettingWidget passcodeButton;
	
	public MicroclipIntelliDoXConfigWidget(CTabFolder profileFolder){
		
		factory = new FMGUIFactory();
		
		this.shell = profileFolder.getShell();

		CTabItem profile1Tab = new CTabItem(profileFolder, SWT.NONE);
		profile1Tab.setText(dialogMsgResource.getMessage("IntelliDoXConfiguration"));
		
		Composite profileComp = new Composite(profileFolder, SWT.NONE);	
		profile1Tab.setControl(profileComp);
        profileComp.setLayout(new GridLayout());
        profileComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
        Composite composite1 = new Composite(profileComp, SWT.NONE);
		GridLayout layoutForComposite1 = new GridLayout();
		layoutForComposite1.numColumns = 2;
		layoutForComposite1.horizontalSpacing = 10;
		composite1.setLayout(layoutForComposite1);
		
		//Dock operations
		dockOperations = factory.createMicroclipDockOperationsWidget("DockOperations", composite1);
		
		// Fetched once here; getValue and setValue work on these same button references.
		allowedOptions = dockOperations.getAllowedOptions();
		passcodedOptions = dockOperations.getPasscodedOptions();
		
		Composite topRightComposite = new Composite (composite1, SWT.NONE);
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
		
		// Kept in a field because the passcode-locked listener enables or disables it.
		passcodeButton = factory.createPasswordSettingWithButton("DockPasscode", group, "", true, 4);
		
		GridData groupData = new GridData(GridData.FILL_BOTH);
		group.setLayoutData(groupData);
		
		
		createLanguageGroup(topRightComposite);
		
		
		// For each allowed operation that is unchecked, this disables the automatic options that
		// depend on it and collects its name, so removePasscodeLockedItems drops it from the
		// passcode-locked list. Example: allowed items {"Bump","USBAccess"} leaves Bump options
		// enabled, disables calibration and datalog options, and removes
		// ["Calibration","DatalogDownload"]. USBAccess has no automatic option and only affects
		// the list.
		dockOperations.addAllowedSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
								
				String[] items = dockOperations.getAllowedItems();
				
				List<String> operations = Arrays.asList(items);
				ArrayList<String> arrayList = new ArrayList<String>();
				
				boolean allowCal = operations.contains("Calibration");
				if (allowCal){
					enableCalAutoOptions();
				} else {
					disableCalAutoOptions();
					arrayList.add("Calibration");
				}
				
				boolean allowBump = operations.contains("Bump");
				if (allowBump){
					enableBumpOnInsertion();
				} else {
					disableBumpOnInsertion();
					arrayList.add("Bump");
				}
				
				boolean allowUSBAccess = operations.contains("USBAccess");
				if (!allowUSBAccess){
					arrayList.add("USBAccess");
				}
				
				boolean allowDatalog = operations.contains("DatalogDownload");
				if (allowDatalog){
					enableDatalogDownload();
				} else {
					disableDatalogDownload();
					arrayList.add("DatalogDownload");
				}
				
				dockOperations.removePasscodeLockedItems(arrayList);
			}
		});
		
		dockOperations.addPasscodeLockedSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent event) {
				
				String[] items = dockOperations.getPasscodeLockedItems();
				// An empty passcode-locked list disables the passcode button; one or more items
				// enable it.
				passcodeButton.setEnable(items.length != 0);
			}
		});
		
		
		//IntelliDoX automatic operations
		Composite composite2 = new Composite(profileComp, SWT.NONE);
		GridLayout layoutForComposite2 = new GridLayout();
		layoutForComposite2.numColumns = 2;
		layoutForComposite2.horizontalSpacing = 10;
		composite2.setLayout(layoutForComposite2);
		
		// Assigns the checkbox and label fields that the allowed-operations listener toggles, so
		// that listener must not fire before this call.
		createAutoOperationsGroup(composite2);
		new TimeZoneSelectorWidget(composite2, factory, Devices.MC);
		
		
	}
	
	/**
	 * Builds the language drop-down through the factory under the key "Language", offering five
	 * languages in a fixed order.
	 */
	private void createLanguageGroup(Composite parent) {
		
		Group group = new Group (parent, SWT.NONE);
		group.setFont(FMGUIFactory.getIXHeadingFont(group));
		group.setText(guiMsgResource.getMessage("LanguageSettings"));
		group.setLayout(new GridLayout());
		
		GridData groupData = new GridData(GridData.FILL_VERTICAL);
		group.setLayoutData(groupData);
		
		Composite innerComposite = new Composite(group, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		innerComposite.setLayout(layout);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridData.verticalIndent = 15;
		innerComposite.setLayoutData(gridData);
		
		factory.createLabeledDropDown("Language", innerComposite, guiMsgResource.getMessage("deviceConf_language"),
				new String[]{guiMsgResource.getMessage("language_english"), 
						guiMsgResource.getMessage("language_french"),
						guiMsgResource.getMessage("language_german"),
						guiMsgResource.getMessage("language_spanish"),
						guiMsgResource.getMessage("language_portuguese")}, 88);
		
	}

	/**
	 * Lays out label and checkbox pairs in two columns, with spacer rows between them. Labels of
	 * options that can be disabled are kept in fields so they grey out together with their
	 * checkbox. The AutoUpdateDeviceSettingOnInsertion checkbox is not kept, so no
	 * allowed-operation change affects it.
	 */
	private void createAutoOperationsGroup(Composite parent) {
		
		Group group = new Group (parent, SWT.SHADOW_ETCHED_IN);
		group.setText(guiMsgResource.getMessage("AutomatedIntelliDoXOperations"));
		group.setLayout(new GridLayout());
		
		GridData gridData = new GridData(GridData.FILL_VERTICAL);
		group.setLayoutData(gridData);
		group.setFont(FMGUIFactory.getIXHeadingFont(group));
		
		Composite innerComposite = new Composite(group, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		innerComposite.setLayout(layout);
		
		selectWhatIntelliDoXDoesAutomaticallyLabel = WidgetElements.createWrappedLabel(
				innerComposite, "SelectWhatIntelliDoXDoesAutomatically", SWT.NONE, 0, autoOperationsLabelWidth);
		
		WidgetElements.createLabel(innerComposite, "Enabled", 94, 77);
		
		WidgetElements.drawSpacer(innerComposite);
		
		// Every checkbox uses the same indent so they line up under the "Enabled" heading.
		int horizontalIndent = 117;
		
		WidgetElements.createLabel(innerComposite, "ApplyLatestChangesToDetectorSetting", SWT.NONE, autoOperationsLabelWidth);
		factory.createLabeledCheckBox("AutoUpdateDeviceSettingOnInsertion", innerComposite, "",
				GridData.BEGINNING, horizontalIndent);
		
		WidgetElements.drawSpacer(innerComposite);
		
		bumpOnInsertionLabel = WidgetElements.createLabel(innerComposite, "BumpTestTheDetector", SWT.NONE, autoOperationsLabelWidth);
		bumpOnInsertion = factory.createLabeledCheckBox("AutoBumpOnInsertion", innerComposite, "",
				GridData.BEGINNING, horizontalIndent);
		
		WidgetElements.drawSpacer(innerComposite);
		
		calibrationAfterFailedBumpLabel = WidgetElements.createLabel(innerComposite, "CalibrationAfterFailedBump", SWT.NONE, autoOperationsLabelWidth);
		calibrationAfterFailedBump = factory.createLabeledCheckBox("AutoCalOnFailedBump", innerComposite, "",
				GridData.BEGINNING, horizontalIndent);
		
		WidgetElements.drawSpacer(innerComposite);
		
		calibrateOverdueSensorsLabel = WidgetElements.createLabel(innerComposite, "CalibrateOverdueSensors", SWT.NONE, autoOperationsLabelWidth);
		calibrateOverdueSensors = factory.createLabeledCheckBox("AutoCalOnDueSensors", innerComposite, "",
				GridData.BEGINNING, horizontalIndent);
		
		WidgetElements.drawSpacer(innerComposite);

		autoDataDownloadLabel = WidgetElements.createLabel(innerComposite, "DownloadDetectorDatalogs", SWT.NONE, autoOperationsLabelWidth);
		autoDataDownload = factory.createLabeledCheckBox("AutoDownloadDatalog", innerComposite, "",
				GridData.BEGINNING, horizontalIndent);
		
		WidgetElements.drawSpacer(innerComposite);
		
		extendedCSALabel = WidgetElements.createLabel(innerComposite, "PerformExtendedCSA", SWT.NONE, autoOperationsLabelWidth);
		extendedCSA = factory.createLabeledCheckBox("PerformExtendedBumpTest", innerComposite, "",
				GridData.BEGINNING, horizontalIndent);
		
		WidgetElements.drawSpacer(innerComposite);
		
		WidgetElements.createWrappedLabel(innerComposite, "AutoOperationsNotes", SWT.NONE, 0, 400, 2);
	}
	
	public Map<String, String> getValues() throws ParseException{
		return factory.getValues();
	}
	
	public void setValues(Map<String, String> values) throws Exception{
		factory.setDeviceValues(values);
	}
	
	/**
	 * The allowed selections become a bitmask m, which is ORed with the 0xD8 bits of the stored
	 * value. Example: if setValue last stored 255, maskValue is 216 and DockOperations is 216 | m.
	 * The passcode mask is built from the selections alone.
	 */
	public Map<String, String> getValue(){
		
		HashMap<String, String> map = new HashMap<String, String>();
		Integer[] allowedBitIndexes = getBitIndexes(allowedOptions);
		
		int dockOperationValue = Util.setBitMask(allowedBitIndexes);
		int maskValue = value & 0xD8;
		dockOperationValue = maskValue | dockOperationValue;
		
		map.put("DockOperations", String.valueOf(dockOperationValue));
		
		Integer[] passcodeLockedBitIndexes = getBitIndexes(passcodedOptions);
		map.put("PasscodeProtectedOptions", String.valueOf(Util.setBitMask(passcodeLockedBitIndexes)));
		
		return map;
	}
	
	/**
	 * Returns the data of the checked buttons as integers, in array order; no checked button gives
	 * an empty array. Data that is not a numeric String throws ClassCastException or
	 * NumberFormatException.
	 */
	private Integer[] getBitIndexes(Button[] selections){
		
		ArrayList<Integer> arrayList = new ArrayList<Integer> ();
		
		for (int i = 0; i < selections.length; i++) {
			
			if (selections[i].getSelection()){
				arrayList.add(Integer.valueOf((String)selections[i].getData()));
			}
		}
	
		return arrayList.toArray(new Integer[0]);
	}
	
	/**
	 * DockOperations must be present, because Integer.valueOf(null) throws NumberFormatException.
	 * A missing PasscodeProtectedOptions leaves the passcode buttons untouched. Allowed options
	 * are applied first, so their listener prunes the passcode-locked list before the passcode
	 * options are set.
	 */
	public void setValue(Map<String, String> value){
		
		String optionValue = value.get("DockOperations");
		this.value = Integer.valueOf(optionValue);
		
		setValueForOptions(optionValue, allowedOptions);
		
		optionValue = value.get("PasscodeProtectedOptions");
		setValueForOptions(optionValue, passcodedOptions);
	}
	
	/**
	 * The string from Util.getBitMask is split on commas and its entries are matched against each
	 * button's data; an empty string clears every button. A null value changes nothing and fires
	 * no events.
	 */
	public void setValueForOptions(String value, Button[] options){
		
		if (value != null){
			
			value = Util.getBitMask(Integer.valueOf(value), 6);
			if (value.length() > 0){
				String[] split = value.split(",");
				setItems(options, split);
				
			} else {
				setItems(options, new String[0]);
			}
			
			// SWT's setSelection sends no Selection event, so events are sent here to make the
			// enable and disable listeners react to the loaded values.
			notifyListeners(options);
		}
	}
	
	/**
	 * Sends one Selection event with a null Event per button, so a listener attached to these
	 * buttons runs once for each of them.
	 */
	private void notifyListeners(Button[] selections){
		for (int i = 0; i < selections.length; i++) {
			selections[i].notifyListeners(SWT.Selection, null);
		}
	}
	
	/**
	 * Matching uses exact string equality, so the data "3" does not match " 3".
	 */
	private void setItems(Button[] selection, String[] bitIndexes){

		List<String> asList = Arrays.asList(bitIndexes);
		
		for (int i = 0; i < selection.length; i++) {
			if (asList.contains((String) selection[i].getData())){
				selection[i].setSelection(true);
			} else {
				selection[i].setSelection(false);
			}
		}
	}
	
	/**
	 * Clears the values as well as disabling, so a greyed-out option is never reported as on;
	 * enableCalAutoOptions does not restore the old values.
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
	 * Extended CSA is tied to bump, so it is cleared and disabled together with bump on insertion.
	 */
	private void disableBumpOnInsertion(){
		bumpOnInsertion.setEnable(false);
		bumpOnInsertion.setValue(false);
		bumpOnInsertionLabel.setEnabled(false);
		
		extendedCSA.setValue(false);
		extendedCSA.setEnable(false);
		extendedCSALabel.setEnabled(false);
		
	}
	
	private void enableBumpOnInsertion(){
		bumpOnInsertion.setEnable(true);
		bumpOnInsertionLabel.setEnabled(true);
		
		extendedCSA.setEnable(true);
		extendedCSALabel.setEnabled(true);
	}
	
	private void disableDatalogDownload(){
		autoDataDownload.setEnable(false);
		autoDataDownload.setValue(false);
		autoDataDownloadLabel.setEnabled(false);
	}
	
	private void enableDatalogDownload(){
		autoDataDownload.setEnable(true);
		autoDataDownloadLabel.setEnabled(true);
	}
	
}
