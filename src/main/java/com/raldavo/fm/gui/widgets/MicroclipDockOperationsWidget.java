/*
 * Builds an SWT group of paired check boxes, one Allowed and one Passcode Protected per dock
 * operation, and converts their states to and from two decimal bit masks. Each box sits in a slot
 * of a seven-element array and carries its slot number as data, and that number doubles as the bit
 * index exchanged with Util. setValue parses the DockOperations and PasscodeProtectedOptions
 * strings and selects boxes, and getValue rebuilds the strings from the current selections. The
 * remove, enable and disable methods grey boxes out. State set from code is pushed to registered
 * selection listeners through synthetic Selection events.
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

public class MicroclipDockOperationsWidget implements NameValuePairModel {

	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	private Composite parent;
	private String[] options;
	private String[] passcodeOptionsArray;
	/**
	 * Indexed by IntelliDoXUIConstants slot numbers; a slot that init does not fill stays null,
	 * which is why every loop here skips nulls.
	 */
	private Button[] allowedOptions = new Button[7];
	private Button[] passcodedOptions = new Button[7];
	/**
	 * Last DockOperations value given to setValue; getValue carries some of its bits over
	 * unchanged. It stays 0 until setValue runs.
	 */
	private int value;
	/**
	 * Width hint for the row labels; two rows use width + 70.
	 */
	private int width = 300;
	private Label selectWhatIntelliDoXIsAllowedLabel;
	
	public MicroclipDockOperationsWidget(Composite parent) {
		this.parent = parent;
		init();
	}
	
	/**
	 * @return the allowed and passcode locked items
	 */
	@Override
	public Map<String, String> getValue() {		
		Map<String,String> map = new HashMap<>();

		Integer[] indexes = getBitIndexes(allowedOptions);
		int val = Util.setBitMask(indexes);
		// Keep bits 3, 4, 6 and 7 of the stored value
		int mask =  value & 216;

		// Example: a stored value of 25 (bits 0, 3 and 4) masked with 216 leaves 24, so bits 3 and
		// 4 stay set whatever the boxes say, while bit 0 now comes only from the selected boxes.
		val |= mask;
		map.put("DockOperations",String.valueOf(val));	
		// The passcode mask is built from the selections alone, with no bits carried over.
		indexes = getBitIndexes(passcodedOptions);
		val = Util.setBitMask(indexes);
		map.put("PasscodeProtectedOptions",String.valueOf(val));
		
		return map;
	}

	private void init() {
		// Name order must match the constant slots. getItems and removeItems map allowed button i
		// to options[i] and passcode button i to passcodeOptionsArray[i].
		options = new String[]{"Calibration","Bump","DatalogDownload", "MenuAccess", "EventlogDownload", "USBAccess","NetworkPasscode"};
		// The two orders differ: MenuAccess is slot 3 for allowed boxes but slot 5 for passcode
		// boxes, so the same name can point at different slots in each row.
		passcodeOptionsArray = new String[]{"Calibration","Bump","DatalogDownload", "EventlogDownload", "USBAccess", "MenuAccess","NetworkPasscode"};
		
		Group group = new Group(parent,SWT.SHADOW_IN);
		
		group.setText(guiMsgResource.getMessage("AllowedAndProtectedIntelliDoXOperations"));
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setFont(FMGUIFactory.getIXHeadingFont(group));
		
		Composite comp = new Composite(group,SWT.NULL);
		GridLayout gl_up_comp = new GridLayout();
		// Three columns per row: label, Allowed box, Passcode Protected box; each row ends with
		// drawSpacer.
		gl_up_comp.numColumns=3;
		comp.setLayout(gl_up_comp);
		
		GridData gd_up_comp = new GridData();
		gd_up_comp.heightHint = 220;
		comp.setLayoutData(gd_up_comp);
		
		selectWhatIntelliDoXIsAllowedLabel = WidgetElements.createWrappedLabel(comp, "SelectWhatIntelliDoXIsAllowed", 0, 0, width);
		WidgetElements.createLabel(comp, "Allowed", 25, 90);
		WidgetElements.createLabel(comp, "PasscodeProtected", 50, 102);
		WidgetElements.drawSpacer(comp);

		WidgetElements.createLabel(comp, "AccessIntelliDoXMenuSelections", 0, width);

		
		int allowed_h_indent = 50;
		int protected_h_indent = 95;
		
	    // allowed on Settings Option (hidden)
		allowedOptions[IntelliDoXUIConstants.ConfigUpdateEnable] = new Button(comp, SWT.CHECK);
		allowedOptions[IntelliDoXUIConstants.ConfigUpdateEnable].setData(String.valueOf(IntelliDoXUIConstants.ConfigUpdateEnable));
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		if(allowed_h_indent > 0) {
			gd.horizontalIndent = allowed_h_indent;
		}
		allowedOptions[IntelliDoXUIConstants.ConfigUpdateEnable].setLayoutData(gd);
		// Hidden but still laid out, since GridLayout keeps a cell for an invisible control unless
		// exclude is set, so the passcode box of this row stays in its column.
		allowedOptions[IntelliDoXUIConstants.ConfigUpdateEnable].setVisible(false);
	    
	    // passcode Protected on Settings Option
		passcodedOptions[IntelliDoXUIConstants.SettingsLock] = new Button(comp, SWT.CHECK);
		passcodedOptions[IntelliDoXUIConstants.SettingsLock].setData(String.valueOf(IntelliDoXUIConstants.SettingsLock));
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		if(protected_h_indent > 0) {
			gd.horizontalIndent = protected_h_indent;
		}
		passcodedOptions[IntelliDoXUIConstants.SettingsLock].setLayoutData(gd);
		
  		
  		
  		WidgetElements.drawSpacer(comp);
		
		WidgetElements.createLabel(comp, "PerformDetectorBumpTests", 0, width);
		
		// allowed on Bump Option
		allowedOptions[IntelliDoXUIConstants.BumpEnable] = new Button(comp, SWT.CHECK);
		allowedOptions[IntelliDoXUIConstants.BumpEnable].setData(String.valueOf(IntelliDoXUIConstants.BumpEnable));
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		if(allowed_h_indent > 0) {
			gd.horizontalIndent = allowed_h_indent;
		}
		allowedOptions[IntelliDoXUIConstants.BumpEnable].setLayoutData(gd);
	    
	    
	    // passcode locked on Bump Option
		passcodedOptions[IntelliDoXUIConstants.BumpLock] = new Button(comp, SWT.CHECK);
		passcodedOptions[IntelliDoXUIConstants.BumpLock].setData(String.valueOf(IntelliDoXUIConstants.BumpLock));
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		if(protected_h_indent > 0) {
			gd.horizontalIndent = protected_h_indent;
		}
		passcodedOptions[IntelliDoXUIConstants.BumpLock].setLayoutData(gd);
		
		WidgetElements.drawSpacer(comp);
		
		WidgetElements.createLabel(comp, "PerformDetectorCalibration", 0, width + 70);
		// allowed on Calibration Option
		allowedOptions[IntelliDoXUIConstants.CalEnable] = new Button(comp, SWT.CHECK);
		allowedOptions[IntelliDoXUIConstants.CalEnable].setData(String.valueOf(IntelliDoXUIConstants.CalEnable));
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		if(allowed_h_indent > 0) {
			gd.horizontalIndent = allowed_h_indent;
		}
		allowedOptions[IntelliDoXUIConstants.CalEnable].setLayoutData(gd);
	    
	    // passcode locked on Calibration Option
		passcodedOptions[IntelliDoXUIConstants.CalLock] = new Button(comp, SWT.CHECK);
		passcodedOptions[IntelliDoXUIConstants.CalLock].setData(String.valueOf(IntelliDoXUIConstants.CalLock));
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		if(protected_h_indent > 0) {
			gd.horizontalIndent = protected_h_indent;
		}
		passcodedOptions[IntelliDoXUIConstants.CalLock].setLayoutData(gd);

		WidgetElements.drawSpacer(comp);
		
		WidgetElements.createLabel(comp, "PerformDetectorDatalogTransfer", 0, width + 70);
		// allowed on DatalogTransfer Option
		allowedOptions[IntelliDoXUIConstants.DatalogTransferEnable] = new Button(comp, SWT.CHECK);
		allowedOptions[IntelliDoXUIConstants.DatalogTransferEnable].setData(String.valueOf(IntelliDoXUIConstants.DatalogTransferEnable));
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		if(allowed_h_indent > 0) {
			gd.horizontalIndent = allowed_h_indent;
		}
		allowedOptions[IntelliDoXUIConstants.DatalogTransferEnable].setLayoutData(gd);
	    
	    // passcode locked on DatalogTransfer Option
		passcodedOptions[IntelliDoXUIConstants.DatalogTransferLock] = new Button(comp, SWT.CHECK);
		passcodedOptions[IntelliDoXUIConstants.DatalogTransferLock].setData(String.valueOf(IntelliDoXUIConstants.DatalogTransferLock));
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		if(protected_h_indent > 0) {
			gd.horizontalIndent = protected_h_indent;
		}
		passcodedOptions[IntelliDoXUIConstants.DatalogTransferLock].setLayoutData(gd);
		
		WidgetElements.drawSpacer(comp);
		
		WidgetElements.createLabel(comp, "ExchangeFiles", 0, width);
		
		// allowed on USB Option
		allowedOptions[IntelliDoXUIConstants.USBEnable] = new Button(comp, SWT.CHECK);
		allowedOptions[IntelliDoXUIConstants.USBEnable].setData(String.valueOf(IntelliDoXUIConstants.USBEnable));
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		if(allowed_h_indent > 0) {
			gd.horizontalIndent = allowed_h_indent;
		}
		allowedOptions[IntelliDoXUIConstants.USBEnable].setLayoutData(gd);
	    
	    
	    // passcode locked on USB Option
		passcodedOptions[IntelliDoXUIConstants.USBLock] = new Button(comp, SWT.CHECK);
		passcodedOptions[IntelliDoXUIConstants.USBLock].setData(String.valueOf(IntelliDoXUIConstants.USBLock));
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		if(protected_h_indent > 0) {
			gd.horizontalIndent = protected_h_indent;
		}
		passcodedOptions[IntelliDoXUIConstants.USBLock].setLayoutData(gd);
		
		WidgetElements.drawSpacer(comp);
		
		WidgetElements.createLabel(comp, "networkPasscode", 0, width);
		
		// allowed on networkPasscode Option (hidden, no data)
		allowedOptions[6] = new Button(comp, SWT.CHECK);
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		if(allowed_h_indent > 0) {
			gd.horizontalIndent = allowed_h_indent;
		}
		allowedOptions[6].setLayoutData(gd);
		// This box has no data, so setItems never finds it in the index list and always clears it.
		allowedOptions[6].setVisible(false);
		
	    
	    // passcode locked on networkPasscode Option
		passcodedOptions[IntelliDoXUIConstants.NetworkPasscodeLock] = new Button(comp, SWT.CHECK);
		passcodedOptions[IntelliDoXUIConstants.NetworkPasscodeLock].setData(String.valueOf(IntelliDoXUIConstants.NetworkPasscodeLock));
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		if(protected_h_indent > 0) {
			gd.horizontalIndent = protected_h_indent;
		}
		passcodedOptions[IntelliDoXUIConstants.NetworkPasscodeLock].setLayoutData(gd);
		
		WidgetElements.drawSpacer(comp);
		
		// The event log pair is built in a hidden nested composite; its boxes still sit in both
		// arrays, so they take part in getValue, setValue and the remove methods.
		Composite debugComp = new Composite(comp,SWT.NULL);
		
		createHiddenOption(debugComp, IntelliDoXUIConstants.EventlogTransferEnable,IntelliDoXUIConstants.EventlogTransferLock );
		debugComp.setVisible(false);
		debugComp.pack();
	}
	/**
	 * Creates a check box in the given slot of the given array, stores the slot number as its data
	 * for the bit mapping, and leaves it disabled until something enables it, for example
	 * removeItems when its name is not listed.
	 */
	public void createCheckBox(Composite comp, int allow_h_indent, int check_box_constant, Button []checkBoxes) {
		checkBoxes[check_box_constant] = new Button(comp, SWT.CHECK);
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		if(allow_h_indent > 0) {
			gd.horizontalIndent = allow_h_indent;
		}
		checkBoxes[check_box_constant].setLayoutData(gd);
		checkBoxes[check_box_constant].setData(String.valueOf(check_box_constant));
		checkBoxes[check_box_constant].setEnabled(false);
	}
	/**
	 * Creates both boxes without layout data and hides them; the caller hides the parent composite
	 * as well.
	 */
	private void createHiddenOption(Composite comp, int allowedConstant, int protectedConstant) {
		allowedOptions[allowedConstant] = new Button(comp, SWT.CHECK);
		allowedOptions[allowedConstant].setData(String.valueOf(allowedConstant));
		allowedOptions[allowedConstant].setVisible(false);
		
		passcodedOptions[protectedConstant] = new Button(comp, SWT.CHECK);
		passcodedOptions[protectedConstant].setData(String.valueOf(protectedConstant));
		passcodedOptions[protectedConstant].setVisible(false);
	}
	/**
	 * Unlike the other builders, the data string comes from the caller, so the bit index that
	 * getBitIndexes and setItems use is whatever string is passed, not necessarily the slot
	 * number.
	 */
	private void createPasscodeProtectedCheckBox(Composite comp, int protected_h_indent, int check_box_constant, String data) {
		passcodedOptions[check_box_constant] = new Button(comp, SWT.CHECK);
		passcodedOptions[check_box_constant].setData(data);
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		if(protected_h_indent > 0) {
			gd.horizontalIndent = protected_h_indent;
		}
		passcodedOptions[check_box_constant].setLayoutData(gd);
	}
	
	/**
	 * Clears and disables one passcode slot, then fires a Selection event on that box alone so
	 * listeners see the cleared state; setSelection by itself raises no event in SWT.
	 */
	public void disablePasscodeOption(int i) {
		passcodedOptions[i].setSelection(false);
		passcodedOptions[i].setEnabled(false);
		notifyListeners(new Button[] {passcodedOptions[i]});
	}
	/**
	 * Only re-enables; the selection is left as it is and no event fires.
	 */
	public void enablePasscodeOption(int i) {
		passcodedOptions[i].setEnabled(true);
	}

	/**
	 * Sets the allowed and passcode locked value
	 */
	@Override
	public void setValue(Map<String, String> value) {
		// DockOperations must be present as a decimal integer string, because Integer.valueOf
		// rejects null and non-numeric text with NumberFormatException; PasscodeProtectedOptions
		// may be absent, and then the passcode boxes are left untouched.
		String val = value.get("DockOperations");
		this.value = Integer.valueOf(val);
		setValueForOptions(val, allowedOptions);
		val = value.get("PasscodeProtectedOptions");
		// Allowed boxes are applied before passcode boxes, and each row gets its own Selection
		// events.
		setValueForOptions(val, passcodedOptions);
		
	}
	/**
	 * @param value the bit mask as a decimal string
	 */
	public void setValueForOptions(String value, Button[] passcodedOptions) {
		if (value != null) {
			// Turns the number into the comma-separated list of set bit indexes, limited to seven
			// bits, which is then matched against the data strings of the boxes.
			value = Util.getBitMask(Integer.valueOf(value), 7);
			if (value.length() > 0) {
				String[] bitIndexes = value.split(",");
				setItems(passcodedOptions,bitIndexes);
			} else {
				// No bits set: an empty list clears every box in the row instead of splitting an
				// empty string.
				setItems(passcodedOptions, new String[] {});
			}
			notifyListeners(passcodedOptions);
		}
	}
	/**
	 * A box whose data is listed is selected only if it is enabled, so a disabled box keeps its
	 * prior state, which after removeItems is unselected; a box that is not listed is cleared
	 * whether enabled or not.
	 */
	private void setItems(Button[] selection, String[] value) {

		List<String> bitIndexes = Arrays.asList(value);

		for (int i = 0; i < selection.length; i++) {
			if(selection[i] == null) {
				continue;
			}
			if (bitIndexes.contains((String) selection[i].getData())) {
				if(selection[i].isEnabled()) {
					selection[i].setSelection(true);
				}
			} else {
				selection[i].setSelection(false);
			}
		}
	}
	/**
	 * Fires a synthetic Selection event with no event data on each built box, so listeners can
	 * react to state that was set from code.
	 */
	private void notifyListeners(Button[] checkBoxes) {
		for (int i = 0; i < checkBoxes.length; i++) {
			if(checkBoxes[i] == null) {
				continue;
			}
			checkBoxes[i].notifyListeners(SWT.Selection, null);
		}
	}
	/**
	 * Registers the same adapter on every built box and removes it again when that box is
	 * disposed.
	 */
	private void addSelectionListener(SelectionAdapter listener,
			Button[] checkBoxes) {
		for (int i = 0; i < checkBoxes.length; i++) {
			if(checkBoxes[i] == null) {
				continue;
			}
			final Button button = checkBoxes[i];
			final SelectionAdapter adapter = listener;
			button.addSelectionListener(adapter);
			button.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					button.removeSelectionListener(adapter);
					button.dispose();
				}
			});
		}
	}

	public void addAllowedSelectionListener(SelectionAdapter adapter) {
		addSelectionListener(adapter, allowedOptions);
	}
	
	public void addPasscodeLockedSelectionListener(SelectionAdapter adapter) {
		addSelectionListener(adapter, passcodedOptions);
	}
	
	
	public void removeAllowedItems(List<String> items) {
		removeItems(items, allowedOptions);
	}
	
	public void removePasscodeLockedItems(List<String> items) {
		removeItems(items, passcodedOptions);
	}
	
	/**
	 * Passes every passcode name, so every built passcode box is cleared and disabled.
	 */
	public void removeAllPasscodeLockedItems() {
		removeItems(Arrays.asList(passcodeOptionsArray), passcodedOptions);
	}

	private void removeItems(List<String> items, Button[] checkBoxes) {
		// Identity check: only the allowedOptions array itself selects options; any other array,
		// including the one returned by getPasscodedOptions, uses passcodeOptionsArray.
		String[] names = checkBoxes == allowedOptions ? options : passcodeOptionsArray;
		for (int i = 0; i < checkBoxes.length; i++) {
			if(checkBoxes[i] == null) {
				continue;
			}
			// The lookup is by slot in the name array of this row.
			if (items.contains(names[i])) {
				checkBoxes[i].setSelection(false);
				checkBoxes[i].setEnabled(false);
			} else {
				// A box whose name is not listed is re-enabled, so a call with an empty list
				// enables the whole row.
				checkBoxes[i].setEnabled(true);
			}
		}
		// Events fire for the whole row, including boxes whose state did not change.
		notifyListeners(checkBoxes);
	}
	
	public String[] getAllowedItems() {
		return getItems(allowedOptions, options);
	}
	/**
	 * Returns the live array, not a copy, so changes made through it affect this widget.
	 */
	public Button[] getAllowedOptions() {
		return allowedOptions;
	}
	public String[] getPasscodeLockedItems() {
		return getItems(passcodedOptions, passcodeOptionsArray);
	}
	public Button[] getPasscodedOptions() {
		return this.passcodedOptions;
	}
	/**
	 * @return the names of the selected options
	 */
	public String[] getItems(Button[] checkBoxes,String[] values) {

		// Names are reported by slot: a selected box in slot i yields values[i], so values must
		// cover every filled slot, and hidden boxes count when they are selected.
		ArrayList<String> checkedItems = new ArrayList<String>();
		for (int i = 0; i < checkBoxes.length; i++) {
			if(checkBoxes[i] == null) {
				continue;
			}
			if (checkBoxes[i].getSelection()) {
				checkedItems.add(values[i]);
			}


		}
		return checkedItems.toArray(new String[] {});
	}
	/**
	 * Collects the data numbers of the selected boxes, in slot order, for Util.setBitMask.
	 */
	private Integer[] getBitIndexes(Button[] selActBtns) {
		ArrayList<Integer> enabledActions = new ArrayList<Integer>();
		for (int i = 0; i < selActBtns.length; i++) {
			if(selActBtns[i] == null) {
				continue;
			}
			if(selActBtns[i].getSelection()) {
				enabledActions.add(Integer.valueOf((String) selActBtns[i].getData()));
			}
		}
		return enabledActions.toArray(new Integer[]{});

	}
	public boolean isChanged() {
		return false;

	}
	@Override
	public void setEnable(boolean enable, String sect) {
		
	}
	public Label getSelectWhatIntelliDoXIsAllowedLabel() {
		return selectWhatIntelliDoXIsAllowedLabel;
	}
}
