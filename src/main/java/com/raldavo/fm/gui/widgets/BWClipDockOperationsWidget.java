/*
 * Builds an SWT group of paired checkboxes, one array for operations that are allowed and one for
 * operations that are passcode protected, and converts them to and from two integer masks stored
 * under "DockOperations" and "PasscodeProtectedOptions". Each box keeps its bit index as a string
 * in its data, and that string is the only link between a box and its bit. setValue splits each
 * mask into index strings and ticks the matching boxes, while getValue collects the data of ticked
 * boxes and packs them back into a mask. The constructor runs init first, and every other method
 * walks the two seven-slot arrays it fills, skipping empty slots. Caller listeners are fired by
 * hand after each change made in code, because setSelection raises no Selection event.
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

public class BWClipDockOperationsWidget implements NameValuePairModel {
	/**
	 * Indexed by bit position, and each index taken from IntelliDoXUIConstants must be below 7. A
	 * slot stays null if init never creates a box there, and every loop below skips null slots.
	 */
	private Button[] allowedOptions = new Button[7];
	private Button[] passcodedOptions = new Button[7];
	private Composite parent;
	/**
	 * Names for the allowed slots by the same index, used by removeItems and getAllowedItems. Its
	 * order differs from passcodeOptionsArray at indexes 3 to 5, so the two name lists cannot be
	 * swapped.
	 */
	private String[] options;
	private String[] passcodeOptionsArray;
	/**
	 * DockOperations as last loaded by setValue; it stays 0 until then, so getValue keeps none of
	 * the high bits before a load.
	 */
	private int value;
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	private int width = 300;
	private Label selectWhatIntelliDoXIsAllowedLabel;
	private Button calEnableButton;

	/**
	 * Builds all controls at once. Most of the labels and boxes it creates are appended to the two
	 * lists, so the caller can act on them as a set.
	 */
	public BWClipDockOperationsWidget(Composite aParentComposite, List<Label> labelListForHibernation,
			List<Button> buttonListForHibernation) {
		parent = aParentComposite;
		init(labelListForHibernation, buttonListForHibernation);
	}

	/**
	 * Reads the current ticks rather than any cached state. Example: a loaded value of 255 masks
	 * to 216, and OR-ing a box mask of 1 gives 217. The bits under 0xd8 of the loaded value are
	 * always kept, since OR can only add bits, while the passcode mask is built from the boxes
	 * alone.
	 */
	public Map<String, String> getValue() {
		HashMap<String, String> result = new HashMap<String, String>();
		Integer[] allowedBitIndexes = getBitIndexes(allowedOptions);
		int dockOperationValue = Util.setBitMask(allowedBitIndexes);
		// keep bits 3, 4, 6 and 7 of the loaded value
		int maskValue = value & 0xd8;
		dockOperationValue = maskValue | dockOperationValue;
		result.put("DockOperations", String.valueOf(dockOperationValue));
		Integer[] passcodeLockedBitIndexes = getBitIndexes(passcodedOptions);
		result.put("PasscodeProtectedOptions", String.valueOf(Util.setBitMask(passcodeLockedBitIndexes)));
		return result;
	}

	private void init(List<Label> labelListForHibernation, List<Button> buttonListForHibernation) {
		options = new String[] { "Calibration", "Bump", "DatalogDownload", "MenuAccess", "EventlogDownload",
				"USBAccess", "NetworkPasscode" };
		passcodeOptionsArray = new String[] { "Calibration", "Bump", "DatalogDownload", "EventlogDownload", "USBAccess",
				"MenuAccess", "NetworkPasscode" };
		Group group = new Group(parent, SWT.SHADOW_IN);
		group.setText(guiMsgResource.getMessage("AllowedAndProtectedIntelliDoXOperations"));
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setFont(FMGUIFactory.getIXHeadingFont(group));
		// Three-column grid filled in call order: each row below adds a text label, then its
		// allowed box, then its passcode box. Reordering these calls shifts boxes into other
		// columns.
		Composite optionsComp = new Composite(group, SWT.NONE);
		GridLayout newGridLayout = new GridLayout();
		newGridLayout.numColumns = 3;
		optionsComp.setLayout(newGridLayout);
		GridData parentData = new GridData();
		parentData.heightHint = 200;
		optionsComp.setLayoutData(parentData);
		selectWhatIntelliDoXIsAllowedLabel = WidgetElements.createWrappedLabel(optionsComp,
				"SelectWhatIntelliDoXIsAllowed", 0, 0, width);
		labelListForHibernation.add(WidgetElements.createLabel(optionsComp, "Allowed", 25, 90));
		labelListForHibernation.add(WidgetElements.createLabel(optionsComp, "PasscodeProtected", 50, 102));
		WidgetElements.drawSpacer(optionsComp);
		labelListForHibernation
				.add(WidgetElements.createLabel(optionsComp, "AccessIntelliDoXMenuSelections", SWT.NONE, width));
		int horizontalIndentForAllowedOptions = 50;
		int horizontalIndentForPasscodeOptions = 95;
		// This box is hidden but still takes its grid cell, because GridData.exclude is not set,
		// and that keeps the SettingsLock box in the passcode column.
		int index = IntelliDoXUIConstants.ConfigUpdateEnable;
		allowedOptions[index] = new Button(optionsComp, SWT.CHECK);
		allowedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.ConfigUpdateEnable));
		GridData layoutData7 = new GridData();
		layoutData7.grabExcessHorizontalSpace = true;
		if (horizontalIndentForAllowedOptions > 0) {
			layoutData7.horizontalIndent = horizontalIndentForAllowedOptions;
		}
		allowedOptions[index].setLayoutData(layoutData7);
		allowedOptions[index].setVisible(false);
		buttonListForHibernation.add(allowedOptions[index]);

		index = IntelliDoXUIConstants.SettingsLock;
		passcodedOptions[index] = new Button(optionsComp, SWT.CHECK);
		passcodedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.SettingsLock));
		GridData layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		if (horizontalIndentForPasscodeOptions > 0) {
			layoutData.horizontalIndent = horizontalIndentForPasscodeOptions;
		}
		passcodedOptions[index].setLayoutData(layoutData);
		buttonListForHibernation.add(passcodedOptions[index]);
		WidgetElements.drawSpacer(optionsComp);
		labelListForHibernation
				.add(WidgetElements.createLabel(optionsComp, "PerformDetectorBumpTests", SWT.NONE, width));

		index = IntelliDoXUIConstants.BumpEnable;
		allowedOptions[index] = new Button(optionsComp, SWT.CHECK);
		allowedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.BumpEnable));
		GridData layoutData6 = new GridData();
		layoutData6.grabExcessHorizontalSpace = true;
		if (horizontalIndentForAllowedOptions > 0) {
			layoutData6.horizontalIndent = horizontalIndentForAllowedOptions;
		}
		allowedOptions[index].setLayoutData(layoutData6);
		buttonListForHibernation.add(allowedOptions[index]);

		index = IntelliDoXUIConstants.BumpLock;
		passcodedOptions[index] = new Button(optionsComp, SWT.CHECK);
		passcodedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.BumpLock));
		GridData layoutData1 = new GridData();
		layoutData1.grabExcessHorizontalSpace = true;
		if (horizontalIndentForPasscodeOptions > 0) {
			layoutData1.horizontalIndent = horizontalIndentForPasscodeOptions;
		}
		passcodedOptions[index].setLayoutData(layoutData1);
		buttonListForHibernation.add(passcodedOptions[index]);

		WidgetElements.drawSpacer(optionsComp);

		// Wider than the other row labels: width plus 70, that is 370.
		labelListForHibernation.add(WidgetElements.createLabel(optionsComp, "BC_PerformDetectorCalibration", SWT.NONE,
				width + 70));

		index = IntelliDoXUIConstants.CalEnable;
		allowedOptions[index] = new Button(optionsComp, SWT.CHECK);
		// Kept so that getCalEnableButton can hand callers this one box.
		calEnableButton = allowedOptions[index];
		allowedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.CalEnable));
		GridData layoutData8 = new GridData();
		layoutData8.grabExcessHorizontalSpace = true;
		if (horizontalIndentForAllowedOptions > 0) {
			layoutData8.horizontalIndent = horizontalIndentForAllowedOptions;
		}
		allowedOptions[index].setLayoutData(layoutData8);
		buttonListForHibernation.add(allowedOptions[index]);

		index = IntelliDoXUIConstants.CalLock;
		passcodedOptions[index] = new Button(optionsComp, SWT.CHECK);
		passcodedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.CalLock));
		GridData layoutData9 = new GridData();
		layoutData9.grabExcessHorizontalSpace = true;
		if (horizontalIndentForPasscodeOptions > 0) {
			layoutData9.horizontalIndent = horizontalIndentForPasscodeOptions;
		}
		passcodedOptions[index].setLayoutData(layoutData9);
		buttonListForHibernation.add(passcodedOptions[index]);

		WidgetElements.drawSpacer(optionsComp);

		labelListForHibernation.add(WidgetElements.createLabel(optionsComp, "ExchangeFiles", SWT.NONE, width));

		index = IntelliDoXUIConstants.USBEnable;
		allowedOptions[index] = new Button(optionsComp, SWT.CHECK);
		allowedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.USBEnable));
		GridData layoutData4 = new GridData();
		layoutData4.grabExcessHorizontalSpace = true;
		if (horizontalIndentForAllowedOptions > 0) {
			layoutData4.horizontalIndent = horizontalIndentForAllowedOptions;
		}
		allowedOptions[index].setLayoutData(layoutData4);
		buttonListForHibernation.add(allowedOptions[index]);

		index = IntelliDoXUIConstants.USBLock;
		passcodedOptions[index] = new Button(optionsComp, SWT.CHECK);
		passcodedOptions[index].setData(String.valueOf(IntelliDoXUIConstants.USBLock));
		GridData layoutData3 = new GridData();
		layoutData3.grabExcessHorizontalSpace = true;
		if (horizontalIndentForPasscodeOptions > 0) {
			layoutData3.horizontalIndent = horizontalIndentForPasscodeOptions;
		}
		passcodedOptions[index].setLayoutData(layoutData3);
		buttonListForHibernation.add(passcodedOptions[index]);

		WidgetElements.drawSpacer(optionsComp);
		// Unlike the rows above, this label and its boxes go into neither list. Slot 6 gets no
		// data string, so setItems reads null for it and always leaves it unticked.
		WidgetElements.createLabel(optionsComp, "networkPasscode", SWT.NONE, width);
		allowedOptions[6] = new Button(optionsComp, SWT.CHECK);

		GridData layoutData14 = new GridData();
		layoutData14.grabExcessHorizontalSpace = true;
		if (horizontalIndentForAllowedOptions > 0) {
			layoutData14.horizontalIndent = horizontalIndentForAllowedOptions;
		}
		allowedOptions[6].setLayoutData(layoutData14);
		allowedOptions[6].setVisible(false);
		passcodedOptions[IntelliDoXUIConstants.NetworkPasscodeLock] = new Button(optionsComp, SWT.CHECK);
		passcodedOptions[IntelliDoXUIConstants.NetworkPasscodeLock]
				.setData(String.valueOf(IntelliDoXUIConstants.NetworkPasscodeLock));
		GridData layoutData13 = new GridData();
		layoutData13.grabExcessHorizontalSpace = true;
		if (horizontalIndentForPasscodeOptions > 0) {
			layoutData13.horizontalIndent = horizontalIndentForPasscodeOptions;
		}
		passcodedOptions[IntelliDoXUIConstants.NetworkPasscodeLock].setLayoutData(layoutData13);

		WidgetElements.drawSpacer(optionsComp);
		// The datalog and eventlog boxes sit in an invisible composite and never show. Because
		// they are in both arrays, setValue still sets their bits from a load and getValue writes
		// them back.
		Composite hiddenGroup = new Composite(optionsComp, SWT.NONE);
		createHiddenOption(hiddenGroup, IntelliDoXUIConstants.DatalogTransferEnable,
				IntelliDoXUIConstants.DatalogTransferLock);
		createHiddenOption(hiddenGroup, IntelliDoXUIConstants.EventlogTransferEnable,
				IntelliDoXUIConstants.EventlogTransferLock);
		hiddenGroup.setVisible(false);
		hiddenGroup.pack();
	}

	/**
	 * Creates an unticked, disabled box in the given array at index. Its data string is the index
	 * itself, so getBitIndexes maps it back to the same bit.
	 */
	public void createCheckBox(Composite composite, int spaceIndent, int index, Button[] options) {
		options[index] = new Button(composite, SWT.CHECK);
		GridData layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		if (spaceIndent > 0) {
			layoutData.horizontalIndent = spaceIndent;
		}
		options[index].setLayoutData(layoutData);
		options[index].setData(String.valueOf(index));
		options[index].setEnabled(false);
	}

	/**
	 * No GridData is set on these boxes and the composite gets no layout here, so only their array
	 * slots and bit data matter.
	 */
	private void createHiddenOption(Composite composite, int configIndex, int passcodeIndex) {
		allowedOptions[configIndex] = new Button(composite, SWT.CHECK);
		allowedOptions[configIndex].setData(String.valueOf(configIndex));
		allowedOptions[configIndex].setVisible(false);
		passcodedOptions[passcodeIndex] = new Button(composite, SWT.CHECK);
		passcodedOptions[passcodeIndex].setData(String.valueOf(passcodeIndex));
		passcodedOptions[passcodeIndex].setVisible(false);
	}

	private void createPasscodeProtectedCheckBox(Composite composite, int horizontalIndentForPasscodeOptions, int index,
			String data) {
		passcodedOptions[index] = new Button(composite, SWT.CHECK);
		passcodedOptions[index].setData(data);
		GridData layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		if (horizontalIndentForPasscodeOptions > 0) {
			layoutData.horizontalIndent = horizontalIndentForPasscodeOptions;
		}
		passcodedOptions[index].setLayoutData(layoutData);
	}

	/**
	 * Unticks the box before disabling it, then fires a selection event so listeners see it
	 * cleared. While it stays disabled, setItems will not tick it on a later load;
	 * enablePasscodeOption has to run first.
	 */
	public void disablePasscodeOption(int index) {
		passcodedOptions[index].setSelection(false);
		passcodedOptions[index].setEnabled(false);
		notifyListeners(new Button[] { passcodedOptions[index] });
	}

	/**
	 * Only re-enables the box; the earlier tick is not restored and no event is fired.
	 */
	public void enablePasscodeOption(int index) {
		passcodedOptions[index].setEnabled(true);
	}

	/**
	 * DockOperations must hold a decimal integer, since Integer.valueOf throws otherwise. A
	 * missing PasscodeProtectedOptions key leaves the passcode boxes untouched, because
	 * setValueForOptions ignores null.
	 */
	public void setValue(Map<String, String> values) {
		String string = values.get("DockOperations");
		value = Integer.valueOf(string);
		setValueForOptions(string, allowedOptions);
		string = values.get("PasscodeProtectedOptions");
		setValueForOptions(string, passcodedOptions);
	}

	public void setValueForOptions(String value, Button[] selection) {
		if (value != null) {
			// The result is split on commas below, and each piece is compared as text with the
			// boxes' data strings, so both must use the same plain decimal form.
			value = Util.getBitMask(Integer.valueOf(value).intValue(), 7);
			if (value.length() > 0) {
				String[] bitIndexes = value.split(",");
				setItems(selection, bitIndexes);
			} else {
				// An empty string means no bit is set, so every box is unticked.
				setItems(selection, new String[0]);
			}
			// Fired even when no box changed, so listeners always resync after a load.
			notifyListeners(selection);
		}
	}

	private void setItems(Button[] selection, String[] bitIndexes) {
		List<String> asList = Arrays.asList(bitIndexes);
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] != null) {
				if (asList.contains((String) selection[i].getData())) {
					// A disabled box is never ticked by a load, but any box not listed is unticked
					// whether it is enabled or not.
					if (selection[i].isEnabled()) {
						selection[i].setSelection(true);
					}
				} else {
					selection[i].setSelection(false);
				}
			}
		}
	}

	private void notifyListeners(Button[] selection) {
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] != null) {
				selection[i].notifyListeners(SWT.Selection, null);
			}
		}
	}

	private void addSelectionListener(SelectionAdapter listener, Button[] selection) {
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] != null) {
				final Button button = selection[i];
				button.addSelectionListener(listener);
				// The dispose hook drops the caller's listener when the box is disposed.
				button.addDisposeListener(new DisposeListener() {
					public void widgetDisposed(DisposeEvent e) {
						button.removeSelectionListener(listener);
						button.dispose();
					}
				});
			}
		}
	}

	public void addAllowedSelectionListener(SelectionAdapter listener) {
		addSelectionListener(listener, allowedOptions);
	}

	public void addPasscodeLockedSelectionListener(SelectionAdapter listener) {
		addSelectionListener(listener, passcodedOptions);
	}

	public void removeAllowedItems(List<String> items) {
		removeItems(items, allowedOptions);
	}

	public void removePasscodeLockedItems(List<String> items) {
		removeItems(items, passcodedOptions);
	}

	/**
	 * Passing every passcode name unticks and disables all passcode boxes.
	 */
	public void removeAllPasscodeLockedItems() {
		removeItems(Arrays.asList(passcodeOptionsArray), passcodedOptions);
	}

	private void removeItems(List<String> itemsToBeRemoved, Button[] selection) {
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] != null) {
				// Slot i is matched by name against the list that belongs to this button array:
				// options for the allowed boxes, passcodeOptionsArray for the passcode boxes.
				String[] names = selection == allowedOptions ? options : passcodeOptionsArray;
				// A listed name unticks and disables its box, and every other non-null box is
				// enabled. Each call therefore replaces the whole set of items removed by the
				// previous one.
				if (itemsToBeRemoved.contains(names[i])) {
					selection[i].setSelection(false);
					selection[i].setEnabled(false);
				} else {
					selection[i].setEnabled(true);
				}
			}
		}
		// Listeners hear from every box in the array, whether it changed or not.
		notifyListeners(selection);
	}

	public String[] getAllowedItems() {
		return getItems(allowedOptions, options);
	}

	/**
	 * Returns the live array, not a copy, so changes to its slots affect getValue and setValue.
	 */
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
	 * Names are taken from the array passed in and matched by slot. Returns an empty array when no
	 * box is ticked.
	 */
	public String[] getItems(Button[] selection, String[] options) {
		ArrayList<String> itemList = new ArrayList<String>();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] != null && selection[i].getSelection()) {
				itemList.add(options[i]);
			}
		}
		return itemList.toArray(new String[0]);
	}

	private Integer[] getBitIndexes(Button[] selection) {
		ArrayList<Integer> bitIndexes = new ArrayList<Integer>();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] != null && selection[i].getSelection()) {
				// The data string is parsed back into the bit index, so every ticked box needs
				// numeric data.
				bitIndexes.add(Integer.valueOf((String) selection[i].getData()));
			}
		}
		return bitIndexes.toArray(new Integer[0]);
	}

	public boolean isChanged() {
		return false;
	}

	public void setEnable(boolean bool, String id) {

	}

	public Label getSelectWhatIntelliDoXIsAllowedLabel() {
		return selectWhatIntelliDoXIsAllowedLabel;
	}

	public Button getCalEnableButton() {
		return calEnableButton;
	}
}
