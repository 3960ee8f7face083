/*
 * Builds an SWT group of paired check boxes, one column for operations that are allowed and one
 * for operations that need a passcode, and converts their checked state to and from two integer
 * bit masks stored under the keys DockOperations and PasscodeProtectedOptions. Most check boxes
 * carry their array position as a string in their data, so setValue decodes a mask into index
 * strings and checks matching buttons, while getValue gathers the data of checked buttons and
 * encodes them back. setValue should run before getValue, because getValue merges the checked bits
 * with masked bits of the last loaded DockOperations value. Callers can also disable options by
 * name, read selected names back and attach selection listeners, which the code fires by hand
 * whenever it changes selections.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.IntelliDoXUIConstants;
import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class BRDockOperationsWidget implements NameValuePairModel {
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	private Composite parent;
	/**
	 * Names are matched to buttons by position, and the two orders differ: MenuAccess sits at
	 * position 3 in options but 5 in passcodeOptionsArray, and EventlogDownload at 4 versus 3.
	 */
	private String[] options, passcodeOptionsArray;
	/**
	 * Seven slots, filled at the positions given by the constants used in init; a slot nobody
	 * fills stays null, which is why every loop below skips nulls.
	 */
	private Button[] allowedOptions;
	private Button[] passcodedOptions;
	/**
	 * value keeps the last DockOperations integer from setValue and is 0 until then; width is the
	 * base label width used for each row.
	 */
	private int value, width = 300;
	private Label selectWhatIntelliDoXIsAllowedLabel;

	/**
	 * The arrays are allocated before init because init stores each created check box into them.
	 */
	public BRDockOperationsWidget(Composite parent) {
		super();
		this.parent = parent;
		allowedOptions = new Button[7];
		passcodedOptions = new Button[7];
		init();
	}

	@Override
	public Map<String, String> getValue() {
		Map<String, String> map = new HashMap<String, String>();

		// Each checked allowed button contributes its data string parsed as an integer, and
		// Util.setBitMask turns that index list into one mask.
		Integer[] bitsArray = getBitIndexes(allowedOptions);
		// The mask 216 is binary 11011000. With a loaded value of 255, 255 & 216 gives 216, so
		// those four bits stay set even with no matching button checked; with a loaded value of 7,
		// 7 & 216 gives 0.
		int val = Util.setBitMask(bitsArray);
		// preserve bits 3, 4, 6 and 7 of the loaded value
		val = (value & 216) | val;
		map.put("DockOperations", String.valueOf(val));

		bitsArray = getBitIndexes(passcodedOptions);
		// No merge happens here, so a passcode bit survives only when its button is checked.
		map.put("PasscodeProtectedOptions", String.valueOf(Util.setBitMask(bitsArray)));

		return map;
	}

	/**
	 * Lays out a three-column grid with a header row, then one row per operation with a label, an
	 * allowed check box and a passcode check box, and finally an invisible composite holding the
	 * event log pair.
	 */
	private void init() {
		options = new String[] { "Calibration", "Bump", "DatalogDownload", "MenuAccess", "EventlogDownload",
				"USBAccess", "NetworkPasscode" };
		passcodeOptionsArray = new String[] { "Calibration", "Bump", "DatalogDownload", "EventlogDownload", "USBAccess",
				"MenuAccess", "NetworkPasscode" };

		/* Widgets in the upper part */
		Group holderGroup = new Group(parent, SWT.SHADOW_IN);
		holderGroup.setText(guiMsgResource.getMessage("AllowedAndProtectedIntelliDoXOperations"));
		holderGroup.setLayout(new GridLayout());
		holderGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		holderGroup.setFont(FMGUIFactory.getIXHeadingFont(holderGroup));

		Composite mainComposite = new Composite(holderGroup, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		mainComposite.setLayout(gridLayout);
		GridData compositeGridData = new GridData();
		// The fixed height hint sets the composite's height instead of letting it grow with its
		// rows.
		compositeGridData.heightHint = 220;
		mainComposite.setLayoutData(compositeGridData);

		/*
		 * First row
		 */
		selectWhatIntelliDoXIsAllowedLabel = WidgetElements.createWrappedLabel(mainComposite, "SelectWhatIntelliDoXIsAllowed", 0, 0, width);

		WidgetElements.createLabel(mainComposite, "Allowed", 25, 90);
		WidgetElements.createLabel(mainComposite, "PasscodeProtected", 50, 102);

		/*
		 * Second row
		 */
		WidgetElements.drawSpacer(mainComposite);
		WidgetElements.createLabel(mainComposite, "AccessIntelliDoXMenuSelections", 0, width);

		// These indents shift the check boxes under their column headings; with these positive
		// values each of the > 0 tests below passes.
		int allowedIndentVal = 50, protectedIndentVal = 95;

		// allowed configUpdate allowedOptions
		int index = IntelliDoXUIConstants.ConfigUpdateEnable;
		allowedOptions[index] = new Button(mainComposite, SWT.CHECK);
		allowedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.ConfigUpdateEnable));
		GridData allowedConfigUpdateIndentGrid = new GridData();
		allowedConfigUpdateIndentGrid.grabExcessHorizontalSpace = true;
		if (allowedIndentVal > 0) {
			allowedConfigUpdateIndentGrid.horizontalIndent = allowedIndentVal;
		}
		allowedOptions[index].setLayoutData(allowedConfigUpdateIndentGrid);
		// An invisible control whose GridData keeps the default exclude of false still takes its
		// grid cell, so the row stays aligned, and the button still takes part in setValue and
		// getValue.
		allowedOptions[index].setVisible(false);

		// passcodeLockedConfigUpdate
		index = IntelliDoXUIConstants.SettingsLock;
		// This row puts the SettingsLock constant into the passcoded array, while its allowed
		// partner uses ConfigUpdateEnable.
		passcodedOptions[index] = new Button(mainComposite, SWT.CHECK);
		passcodedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.SettingsLock));
		GridData protectedConfigUpdateIndeGrid = new GridData();
		protectedConfigUpdateIndeGrid.grabExcessHorizontalSpace = true;
		if (protectedIndentVal > 0) {
			protectedConfigUpdateIndeGrid.horizontalIndent = protectedIndentVal;
		}
		passcodedOptions[index].setLayoutData(protectedConfigUpdateIndeGrid);

		/*
		 * Third row
		 */
		WidgetElements.drawSpacer(mainComposite);
		WidgetElements.createLabel(mainComposite, "PerformDetectorBumpTests", 0, width);

		index = IntelliDoXUIConstants.BumpEnable;
		allowedOptions[index] = new Button(mainComposite, SWT.CHECK);
		allowedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.BumpEnable));
		GridData allowedEnableIndentGrid = new GridData();
		allowedEnableIndentGrid.grabExcessHorizontalSpace = true;
		if (allowedIndentVal > 0) {
			allowedEnableIndentGrid.horizontalIndent = allowedIndentVal;
		}
		allowedOptions[index].setLayoutData(allowedEnableIndentGrid);

		index = IntelliDoXUIConstants.BumpLock;
		passcodedOptions[index] = new Button(mainComposite, SWT.CHECK);
		passcodedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.BumpLock));
		GridData protectedIndentGrid = new GridData();
		protectedIndentGrid.grabExcessHorizontalSpace = true;
		if (protectedIndentVal > 0) {
			protectedIndentGrid.horizontalIndent = protectedIndentVal;
		}
		passcodedOptions[index].setLayoutData(protectedIndentGrid);

		/*
		 * 4th row
		 */
		WidgetElements.drawSpacer(mainComposite);
		// This label, and the one for the next row, is 70 wider than the base width, 370 with the
		// default of 300.
		WidgetElements.createLabel(mainComposite, "PerformDetectorCalibration", 0, width + 70);

		index = IntelliDoXUIConstants.CalEnable;
		allowedOptions[index] = new Button(mainComposite, SWT.CHECK);
		allowedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.CalEnable));
		GridData allowedCalIndentGrid = new GridData();
		allowedCalIndentGrid.grabExcessHorizontalSpace = true;
		if (allowedIndentVal > 0) {
			allowedCalIndentGrid.horizontalIndent = allowedIndentVal;
		}
		allowedOptions[index].setLayoutData(allowedCalIndentGrid);

		index = IntelliDoXUIConstants.CalLock;
		passcodedOptions[index] = new Button(mainComposite, SWT.CHECK);
		passcodedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.CalLock));
		GridData protectedCalIndentGrid = new GridData();
		protectedCalIndentGrid.grabExcessHorizontalSpace = true;
		if (protectedIndentVal > 0) {
			protectedCalIndentGrid.horizontalIndent = protectedIndentVal;
		}
		passcodedOptions[index].setLayoutData(protectedCalIndentGrid);

		/*
		 * 5th row
		 */
		WidgetElements.drawSpacer(mainComposite);
		WidgetElements.createLabel(mainComposite, "PerformDetectorDatalogTransfer", 0, width + 70);

		index = IntelliDoXUIConstants.DatalogTransferEnable;
		allowedOptions[index] = new Button(mainComposite, SWT.CHECK);
		allowedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.DatalogTransferEnable));
		GridData allowedDatalogTransferIndentGrid = new GridData();
		allowedDatalogTransferIndentGrid.grabExcessHorizontalSpace = true;
		if (allowedIndentVal > 0) {
			allowedDatalogTransferIndentGrid.horizontalIndent = allowedIndentVal;
		}
		allowedOptions[index].setLayoutData(allowedDatalogTransferIndentGrid);

		index = IntelliDoXUIConstants.DatalogTransferLock;
		passcodedOptions[index] = new Button(mainComposite, SWT.CHECK);
		passcodedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.DatalogTransferLock));
		GridData protectedDatalogTransferIndentGrid = new GridData();
		protectedDatalogTransferIndentGrid.grabExcessHorizontalSpace = true;
		if (protectedIndentVal > 0) {
			protectedDatalogTransferIndentGrid.horizontalIndent = protectedIndentVal;
		}
		passcodedOptions[index].setLayoutData(protectedDatalogTransferIndentGrid);

		/* 6th row */
		WidgetElements.drawSpacer(mainComposite);
		WidgetElements.createLabel(mainComposite, "ExchangeFiles", 0, width);

		index = IntelliDoXUIConstants.USBEnable;
		allowedOptions[index] = new Button(mainComposite, SWT.CHECK);
		allowedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.USBEnable));
		GridData allowedUSBIndentGrid = new GridData();
		allowedUSBIndentGrid.grabExcessHorizontalSpace = true;
		if (allowedIndentVal > 0) {
			allowedUSBIndentGrid.horizontalIndent = allowedIndentVal;
		}
		allowedOptions[index].setLayoutData(allowedUSBIndentGrid);

		index = IntelliDoXUIConstants.USBLock;
		passcodedOptions[index] = new Button(mainComposite, SWT.CHECK);
		passcodedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.USBLock));
		GridData protectedUSBIndentGrid = new GridData();
		protectedUSBIndentGrid.grabExcessHorizontalSpace = true;
		if (protectedIndentVal > 0) {
			protectedUSBIndentGrid.horizontalIndent = protectedIndentVal;
		}
		passcodedOptions[index].setLayoutData(protectedUSBIndentGrid);

		/* 7th row */
		WidgetElements.drawSpacer(mainComposite);
		WidgetElements.createLabel(mainComposite, "networkPasscode", 0, width);

		// This allowed button is stored at literal slot 6 and gets no data string, so setItems
		// never finds it in a decoded list and unchecks it on every load; it is also hidden.
		index = 6;
		allowedOptions[index] = new Button(mainComposite, SWT.CHECK);
		GridData allowedNetworkPasscodeIndentGrid = new GridData();
		allowedNetworkPasscodeIndentGrid.grabExcessHorizontalSpace = true;
		if (allowedIndentVal > 0) {
			allowedNetworkPasscodeIndentGrid.horizontalIndent = allowedIndentVal;
		}
		allowedOptions[index].setLayoutData(allowedNetworkPasscodeIndentGrid);
		allowedOptions[index].setVisible(false);

		index = IntelliDoXUIConstants.NetworkPasscodeLock;
		passcodedOptions[index] = new Button(mainComposite, SWT.CHECK);
		passcodedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.NetworkPasscodeLock));
		GridData protectedNetworkPasscodeIndentGrid = new GridData();
		protectedNetworkPasscodeIndentGrid.grabExcessHorizontalSpace = true;
		if (protectedIndentVal > 0) {
			protectedNetworkPasscodeIndentGrid.horizontalIndent = protectedIndentVal;
		}
		passcodedOptions[index].setLayoutData(protectedNetworkPasscodeIndentGrid);

		WidgetElements.drawSpacer(mainComposite);

		// No layout is set on this composite, so its children sit at their default positions. It
		// still occupies a cell of the three-column grid.
		Composite hiddenGroup = new Composite(mainComposite, SWT.NONE);

		/*
		 * Inner part widgets
		 */

		// eventLog
		createHiddenOption(hiddenGroup, IntelliDoXUIConstants.EventlogTransferEnable,
				IntelliDoXUIConstants.EventlogTransferLock);

		// Hiding the composite hides the event log pair, but their buttons stay in both arrays and
		// are still set by setValue and read by getValue.
		hiddenGroup.setVisible(false);
		hiddenGroup.pack();

	}

	/**
	 * Creates a disabled check box in the given array slot with the slot number as its data.
	 * Because setItems skips disabled buttons that appear in the decoded list, such a box keeps
	 * its current selection on load, though it is still unchecked when its index is absent.
	 */
	public void createCheckBox(Composite mainComposite, int allowedLeftIndentVal, int index, Button[] allowedOptions) {
		allowedOptions[index] = new Button(mainComposite, SWT.CHECK);
		GridData allowedSettingsLockIndentGrid = new GridData();
		allowedSettingsLockIndentGrid.grabExcessHorizontalSpace = true;
		if (allowedLeftIndentVal > 0) {
			allowedSettingsLockIndentGrid.horizontalIndent = allowedLeftIndentVal;
		}
		allowedOptions[index].setLayoutData(allowedSettingsLockIndentGrid);
		allowedOptions[index].setData(String.valueOf(index));
		allowedOptions[index].setEnabled(false);
	}

	/**
	 * Creates the allowed and passcoded buttons for one option directly in the given composite,
	 * each hidden and tagged with its own index so the bit mask code treats them like visible
	 * ones.
	 */
	private void createHiddenOption(Composite parentComposite, int allowedIndex, int protectedIndex) {
		allowedOptions[allowedIndex] = new Button(parentComposite, SWT.CHECK);
		allowedOptions[allowedIndex].setData(String.valueOf(allowedIndex));
		allowedOptions[allowedIndex].setVisible(false);

		passcodedOptions[protectedIndex] = new Button(parentComposite, SWT.CHECK);
		passcodedOptions[protectedIndex].setData(String.valueOf(protectedIndex));
		passcodedOptions[protectedIndex].setVisible(false);
	}

	/**
	 * Unlike the other builders, the caller supplies the data string, so it need not match the
	 * slot index used for bit decoding.
	 */
	private void createPasscodeProtectedCheckBox(Composite parentComposite, int gridDataIndent, int index, String data) {
		passcodedOptions[index] = new Button(parentComposite, SWT.CHECK);
		passcodedOptions[index].setData(data);

		GridData hardwareLockIndentGrid = new GridData();
		hardwareLockIndentGrid.grabExcessHorizontalSpace = true;
		if (gridDataIndent > 0) {
			hardwareLockIndentGrid.horizontalIndent = gridDataIndent;
		}
		passcodedOptions[index].setLayoutData(hardwareLockIndentGrid);
	}

	/**
	 * setSelection does not raise SWT selection events, so listeners are called by hand to see the
	 * unchecked, disabled state.
	 */
	public void disablePasscodeOption(int buttonIndex) {
		passcodedOptions[buttonIndex].setSelection(false);
		passcodedOptions[buttonIndex].setEnabled(false);
		/*
		 * Notify the selection listeners of the changed option
		 */
		notifyListeners(new Button[] { passcodedOptions[buttonIndex] });
	}

	/**
	 * Only re-enables the box; its selection stays unchecked and no listener is notified.
	 */
	public void enablePasscodeOption(int buttonIndex) {
		passcodedOptions[buttonIndex].setEnabled(true);
	}

	@Override
	public void setValue(Map<String, String> value) {

		String data = value.get("DockOperations");
		// The raw integer is stored so that getValue can later carry forward the masked bits.
		this.value = Integer.valueOf(data);
		setValueForOptions(data, allowedOptions);

		data = value.get("PasscodeProtectedOptions");
		setValueForOptions(data, passcodedOptions);
	}

	/**
	 * A null string leaves every button as it is and sends no events. Otherwise Util.getBitMask
	 * with width 7 yields a comma-separated list that is compared with each button's data string;
	 * an empty result unchecks every button. Listeners are fired afterwards for the whole array.
	 */
	public void setValueForOptions(String data, Button[] modelData) {
		if (data != null) {
			String bits = Util.getBitMask(Integer.valueOf(data), 7);
			if (bits.length() > 0) {
				String[] bitsArray = bits.split(",");
				setItems(modelData, bitsArray);
			} else {
				setItems(modelData, new String[0]);
			}

			notifyListeners(modelData);
		}
	}

	/**
	 * A button whose data is listed is checked only if it is enabled; a disabled listed button
	 * keeps its current state. Any button not listed is unchecked whether enabled or not.
	 */
	private void setItems(Button[] modelData, String[] dataArray) {

		List<String> asList = Arrays.asList(dataArray);

		for (int i = 0; i < modelData.length; i++) {
			if (modelData[i] != null) {
				if (asList.contains((String) modelData[i].getData()))
					if (modelData[i].isEnabled())
						modelData[i].setSelection(true);
					else
						continue;
				else
					modelData[i].setSelection(false);
			}

		}
	}

	/**
	 * Each non-null button receives a Selection event with no event data, so listeners must read
	 * the button state themselves.
	 */
	private void notifyListeners(Button[] modelData) {
		for (int i = 0; i < modelData.length; i++) {
			if (modelData[i] != null)
				modelData[i].notifyListeners(SWT.Selection, null);
		}
	}

	/**
	 * The same adapter is attached to each non-null button, and a dispose listener detaches it
	 * again when that button is disposed.
	 */
	private void addSelectionListener(final SelectionAdapter selectionAdapter, Button[] dataArray) {
		for (int i = 0; i < dataArray.length; i++) {
			if (dataArray[i] != null) {
				final Button button = dataArray[i];
				button.addSelectionListener(selectionAdapter);
				button.addDisposeListener(new DisposeListener() {
					@Override
					public void widgetDisposed(DisposeEvent e) {
						button.removeSelectionListener(selectionAdapter);
						button.dispose();
					}
				});
			}
		}
	}

	public void addAllowedSelectionListener(final SelectionAdapter selectionAdapter) {
		addSelectionListener(selectionAdapter, allowedOptions);
	}

	public void addPasscodeLockedSelectionListener(final SelectionAdapter selectionAdapter) {
		addSelectionListener(selectionAdapter, passcodedOptions);
	}

	public void removeAllowedItems(List<String> list) {
		removeItems(list, allowedOptions);
	}

	public void removePasscodeLockedItems(List<String> list) {
		removeItems(list, passcodedOptions);
	}

	/**
	 * Passes every passcode option name, so each created passcoded button whose position has a
	 * name is unchecked and disabled.
	 */
	public void removeAllPasscodeLockedItems() {
		List<String> asList = Arrays.asList(passcodeOptionsArray);
		removeItems(asList, passcodedOptions);
	}

	private void removeItems(List<String> list, Button[] dataArray) {
		// Compares array identity, so only the allowedOptions field itself picks the options
		// names; any other array, including passcodedOptions, uses passcodeOptionsArray.
		String[] names = dataArray == allowedOptions ? options : passcodeOptionsArray;
		for (int i = 0; i < dataArray.length; i++) {
			if (dataArray[i] != null) {
				// Buttons are matched to names by position in options for the allowed buttons and
				// in passcodeOptionsArray for the passcoded ones. Listed ones are unchecked and
				// disabled, and every other created button is re-enabled, so each call fully
				// replaces the previous restriction.
				if (list.contains(names[i])) {
					dataArray[i].setSelection(false);
					dataArray[i].setEnabled(false);
				} else {
					dataArray[i].setEnabled(true);
				}
			}
		}

		/*
		 * Notify the selection listeners of all options in the group
		 */
		notifyListeners(dataArray);
	}

	public String[] getAllowedItems() {
		return getItems(allowedOptions, options);
	}

	public Button[] getAllowedOptions() {
		return allowedOptions;
	}

	public String[] getPasscodeLockedItems() {
		return getItems(passcodedOptions, passcodeOptionsArray);
	}

	public Button[] getPasscodedOptions() {
		return passcodedOptions;
	}

	/**
	 * Names are taken by matching position in stringArray, so the result follows array order; with
	 * only positions 0 and 4 checked, it holds the names at 0 and 4.
	 */
	public String[] getItems(Button[] dataArray, String[] stringArray) {

		List<String> selectedOptions = new ArrayList<String>();
		for (int i = 0; i < dataArray.length; i++) {
			if (dataArray[i] != null && dataArray[i].getSelection()) {
				selectedOptions.add(stringArray[i]);
			}
		}

		return selectedOptions.toArray(new String[0]);
	}

	/**
	 * Reads the data string of each checked button as its bit index, so a checked button without
	 * data cannot be converted.
	 */
	private Integer[] getBitIndexes(Button[] dataArray) {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < dataArray.length; i++) {
			if (dataArray[i] != null && dataArray[i].getSelection())
				list.add(Integer.valueOf((String) dataArray[i].getData()));
		}
		return list.toArray(new Integer[0]);
	}

	public boolean isChanged() {
		return false;
	}

	@Override
	public void setEnable(boolean flag, String entityId) {
	}

	public Label getSelectWhatIntelliDoXIsAllowedLabel() {
		return selectWhatIntelliDoXIsAllowedLabel;
	}
}
