/*
 * Builds a grouped grid of check boxes for dock operations: one column of "allowed" boxes and one
 * of "passcode protected" boxes. Each box stores its IntelliDoXUIConstants index as a string in
 * its data. setValue turns the two integer values from the map into box selections, and getValue
 * turns the selections back into integers. Those stored indexes feed the bit conversion, while the
 * name arrays options and passcodeOptionsArray map array positions to operation names. A selection
 * listener on the allowed boxes keeps at least one of the first three allowed positions checked.
 * Some options have no visible row and live in a zero-sized composite, so they still take part in
 * the bit masks.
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
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;

public class LabeledTableSelectionWidget implements NameValuePairModel {

    private static final ResourceLocator guiMsgResource = MessageResourceFactory
            .getGUIMessageResource();

    private Composite parent;

    private String[] options;

    /**
     * Passcode-column names in passcodedOptions array order; this differs from options from the
     * fourth position on.
     */
    private String[] passcodeOptionsArray;

    private Button[] allowedOptions;

    private Button[] passcodedOptions;

    /**
     * Last DockOperations value loaded by setValue; getValue reuses some of its bits.
     */
    private int value;

    public LabeledTableSelectionWidget(Composite parent) {
        this.parent = parent;
        init();
    }

    @Override
    public Map<String, String> getValue() {

        Map<String, String> map = new HashMap<String, String>();
        Integer[] allowedBitIndexes = getBitIndexes(allowedOptions);
        int dockOperationValue = Util.setBitMask(allowedBitIndexes);
        int maskValue = this.value & 0xD8;

        dockOperationValue = maskValue | dockOperationValue;

        map.put("DockOperations", String.valueOf(dockOperationValue));

        // PasscodeProtectedOptions is built only from the checked passcode boxes, with no bits
        // carried over from the loaded value.
        Integer[] passcodeLockedBitIndexes = getBitIndexes(passcodedOptions);

        map.put("PasscodeProtectedOptions",
                String.valueOf(Util.setBitMask(passcodeLockedBitIndexes)));

        return map;
    }

    private void init() {

        // Names are looked up by array position. options serves the allowed boxes.
        // passcodeOptionsArray serves the passcode boxes; removeItems uses the array of its set. Each order
        // must therefore match the IntelliDoXUIConstants positions.
        options = new String[]{
            "Calibration", "Bump", "DatalogDownload",
            "MenuAccess", "EventlogDownload",
            "USBAccess", "NetworkPasscode"
        };

        passcodeOptionsArray = new String[]{
            "Calibration", "Bump", "DatalogDownload",
            "EventlogDownload", "USBAccess", "MenuAccess", "NetworkPasscode"
        };

        // The four-column grid is filled row by row: label, allowed box or empty filler, vertical
        // separator, passcode box. Each row must add exactly four cells, or later rows shift.
        Group group = new Group(this.parent, SWT.NONE);
        group.setText(guiMsgResource.getMessage("IntelliDoXOperations"));
        GridLayout layout = new GridLayout();
        layout.numColumns = 4;
        group.setLayout(layout);
        group.setFont(FMGUIFactory.getIXHeadingFont(group));
        new Label(group, SWT.NONE);
        Label allowedLabel = new Label(group, SWT.NONE);
        allowedLabel.setText(guiMsgResource.getMessage("Allowed"));
        Label lblNewLabel = new Label(group, SWT.SEPARATOR | SWT.VERTICAL);
        GridData separatorData = new GridData();
        separatorData.heightHint = 10;
        lblNewLabel.setLayoutData(separatorData);
        Label passcodeProtectedLabel = new Label(group, SWT.NONE);
        passcodeProtectedLabel.setText(guiMsgResource.getMessage("PasscodeProtected"));
        // Both arrays have seven slots indexed by IntelliDoXUIConstants. Slots never assigned stay
        // null, which is why every loop below checks for null.
        allowedOptions = new Button[7];
        passcodedOptions = new Button[7];
        Label calibrationLabel = new Label(group, SWT.NONE);
        calibrationLabel.setText(guiMsgResource.getMessage("Calibration"));
        allowedOptions[IntelliDoXUIConstants.CalEnable] = new Button(group, SWT.CHECK);
        Label lblNewLabel2 = new Label(group, SWT.SEPARATOR | SWT.VERTICAL);
        lblNewLabel2.setLayoutData(new GridData(SWT.DEFAULT, 10));
        // The data string is the box's constant index, which setItems compares with getBitMask
        // output and getBitIndexes parses back into an Integer.
        allowedOptions[IntelliDoXUIConstants.CalEnable].setData(String.valueOf(IntelliDoXUIConstants.CalEnable));
        passcodedOptions[IntelliDoXUIConstants.CalLock] = new Button(group, SWT.CHECK);
        passcodedOptions[IntelliDoXUIConstants.CalLock].setData(String.valueOf(IntelliDoXUIConstants.CalLock));
        Label bumbLabel = new Label(group, SWT.NONE);
        bumbLabel.setText(guiMsgResource.getMessage("Bump"));
        allowedOptions[IntelliDoXUIConstants.BumpEnable] = new Button(group, SWT.CHECK);
        Label lblNewLabel3 = new Label(group, SWT.SEPARATOR | SWT.VERTICAL);
        lblNewLabel3.setLayoutData(new GridData(SWT.DEFAULT, 10));
        allowedOptions[IntelliDoXUIConstants.BumpEnable].setData(String.valueOf(IntelliDoXUIConstants.BumpEnable));
        passcodedOptions[IntelliDoXUIConstants.BumpLock] = new Button(group, SWT.CHECK);
        passcodedOptions[IntelliDoXUIConstants.BumpLock].setData(String.valueOf(IntelliDoXUIConstants.BumpLock));
        Label datalogDownloadLabel = new Label(group, SWT.NONE);
        datalogDownloadLabel.setText(guiMsgResource.getMessage("DatalogDownload"));
        allowedOptions[IntelliDoXUIConstants.DatalogTransferEnable] = new Button(group, SWT.CHECK);
        Label lblNewLabel4 = new Label(group, SWT.SEPARATOR | SWT.VERTICAL);
        lblNewLabel4.setLayoutData(new GridData(SWT.DEFAULT, 10));
        allowedOptions[IntelliDoXUIConstants.DatalogTransferEnable].setData(String.valueOf(IntelliDoXUIConstants.DatalogTransferEnable));
        passcodedOptions[IntelliDoXUIConstants.DatalogTransferLock] = new Button(group, SWT.CHECK);
        passcodedOptions[IntelliDoXUIConstants.DatalogTransferLock].setData(String.valueOf(IntelliDoXUIConstants.DatalogTransferLock));
        Label menuAccessLabel = new Label(group, SWT.NONE);
        menuAccessLabel.setText(guiMsgResource.getMessage("MenuAccess"));
        // Menu access has no allowed box, so an empty label holds its grid cell.
        new Label(group, SWT.NONE);
        Label lblNewLabel6 = new Label(group, SWT.SEPARATOR | SWT.VERTICAL);
        lblNewLabel6.setLayoutData(new GridData(SWT.DEFAULT, 10));
        passcodedOptions[IntelliDoXUIConstants.SettingsLock] = new Button(group, SWT.CHECK);
        passcodedOptions[IntelliDoXUIConstants.SettingsLock].setData(String.valueOf(IntelliDoXUIConstants.SettingsLock));
        Label lblNewLabel7 = new Label(group, SWT.NONE);
        lblNewLabel7.setText(guiMsgResource.getMessage("USBAccess"));
        allowedOptions[IntelliDoXUIConstants.USBEnable] = new Button(group, SWT.CHECK);
        Label lblNewLabel8 = new Label(group, SWT.SEPARATOR | SWT.VERTICAL);
        lblNewLabel8.setLayoutData(new GridData(SWT.DEFAULT, 10));
        allowedOptions[IntelliDoXUIConstants.USBEnable].setData(String.valueOf(IntelliDoXUIConstants.USBEnable));
        passcodedOptions[IntelliDoXUIConstants.USBLock] = new Button(group, SWT.CHECK);
        passcodedOptions[IntelliDoXUIConstants.USBLock].setData(String.valueOf(IntelliDoXUIConstants.USBLock));
        Label lblNewLabel9 = new Label(group, SWT.NONE);
        lblNewLabel9.setText(guiMsgResource.getMessage("networkPasscode"));
        new Label(group, SWT.NONE);
        Label lblNewLabel10 = new Label(group, SWT.SEPARATOR | SWT.VERTICAL);
        lblNewLabel10.setLayoutData(new GridData(SWT.DEFAULT, 10));
        passcodedOptions[IntelliDoXUIConstants.NetworkPasscodeLock] = new Button(group, SWT.CHECK);
        passcodedOptions[IntelliDoXUIConstants.NetworkPasscodeLock].setData(String.valueOf(IntelliDoXUIConstants.NetworkPasscodeLock));
        // Zero-sized holder for options that have no visible row
        Composite hiddenComposite = new Composite(group, SWT.NONE);
        GridData compositeLayoutData = new GridData(0, 0);
        hiddenComposite.setLayoutData(compositeLayoutData);
        allowedOptions[IntelliDoXUIConstants.ConfigUpdateEnable] = new Button(hiddenComposite, SWT.NONE);
        allowedOptions[IntelliDoXUIConstants.EventlogTransferEnable] = new Button(hiddenComposite, SWT.NONE);
        passcodedOptions[IntelliDoXUIConstants.EventlogTransferLock] = new Button(hiddenComposite, SWT.NONE);

        for (int i = 0; i < passcodedOptions.length; i++) {
            if (passcodedOptions[i] != null) {
                passcodedOptions[i].setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
            }
        }

        for (int i = 0; i < allowedOptions.length; i++) {
            if (allowedOptions[i] != null) {
                allowedOptions[i].setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
            }
        }

        for (int i = 0; i < allowedOptions.length; i++) {
            if (allowedOptions[i] != null) {
                allowedOptions[i].addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent event) {
                        Button btn = (Button) event.getSource();
                        int countofEnabledAllowedOperation = 0;
                        for (int i = 0; i < allowedOptions.length; i++) {
                            if (allowedOptions[i] != null && allowedOptions[i].getSelection()) {

                                if (i < 3) {
                                    countofEnabledAllowedOperation++;
                                }
                            }
                        }
                        if (countofEnabledAllowedOperation < 1) {
                            MessageBox mb = new MessageBox(parent.getShell(), SWT.ICON_WARNING);
                            mb.setMessage("At least one operation among Calibration, Bump & Datalog Download needs to be selected");
                            mb.open();
                            btn.setSelection(true);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void setValue(Map<String, String> map) {
        // A missing DockOperations entry makes Integer.valueOf throw before any box is updated. A
        // missing PasscodeProtectedOptions entry leaves the passcode boxes as they are.
        String string = map.get("DockOperations");
        this.value = Integer.valueOf(string);
        setValueForOptions(string, allowedOptions);
        string = map.get("PasscodeProtectedOptions");
        setValueForOptions(string, passcodedOptions);
    }

    public void setValueForOptions(String value, Button[] selection) {
        if (value != null) {
            // getBitMask's result is split on commas into index strings. A box is checked when its
            // stored index string is among them, and an empty result unchecks every box.
            value = Util.getBitMask(Integer.valueOf(value), 7);
            if (value.length() > 0) {
                String[] bitIndexes = value.split(",");
                setItems(selection, bitIndexes);
            } else {
                setItems(selection, new String[0]);
            }
            // Listeners are notified after the selections are set, so the allowed-box check and
            // any added listeners see the loaded state.
            notifyListeners(selection);
        }
    }

    private void setItems(Button[] selection, String[] bitIndexes) {
        List<String> bitIndexList = Arrays.asList(bitIndexes);
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] != null) {
                // The comparison is a string match, so the data strings and getBitMask's entries
                // must use the same number format.
                if (bitIndexList.contains((String) selection[i].getData())) {
                    selection[i].setSelection(true);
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
                selection[i].addSelectionListener(listener);
            }
        }
    }

    public void addAllowedSelectionListener(SelectionAdapter listener) {
        addSelectionListener(listener, allowedOptions);
    }

    public void addPasscodeLockedSelectionListener(SelectionAdapter listener) {
        addSelectionListener(listener, passcodedOptions);
    }

    @Override
    public void setEnable(boolean enabled, String enablerConfigId) {

    }

    public void removeAllowedItems(List<String> selectedItemList) {
        removeItems(selectedItemList, allowedOptions);
    }

    public void removePasscodeLockedItems(List<String> selectedItemList) {
        removeItems(selectedItemList, passcodedOptions);
    }

    private void removeItems(List<String> selectedItemList, Button[] selection) {
        // The name array is chosen by the identity of the button array passed in. Names are
        // matched by array position, so position i in selection corresponds to names[i].
        String[] names = selection == allowedOptions ? options : passcodeOptionsArray;
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] != null) {
                // A listed operation is unchecked and disabled, and every other box is enabled.
                // Calling it with an empty list therefore re-enables all boxes.
                if (selectedItemList.contains(names[i])) {
                    selection[i].setSelection(false);
                    selection[i].setEnabled(false);
                } else {
                    selection[i].setEnabled(true);
                }
            }
        }
        notifyListeners(selection);
    }

    public String[] getAllowedItems() {
        return getItems(allowedOptions, options);
    }

    public String[] getPasscodeLockedItems() {
        return getItems(passcodedOptions, passcodeOptionsArray);
    }

    /**
     * Returns option[i] for each checked, non-null box at position i, in array order. Hidden boxes
     * are included if they are selected.
     */
    public String[] getItems(Button[] selection, String[] option) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] != null && selection[i].getSelection()) {
                list.add(option[i]);
            }
        }
        // The Object array from toArray is copied element by element into a String array of the
        // same length.
        Object[] objectArray = list.toArray();

        String[] stringArray = new String[objectArray.length];
        System.arraycopy(objectArray, 0, stringArray, 0, objectArray.length);
        return stringArray;
    }

    public boolean isChanged() {
        return false;
    }

    /**
     * Parses each checked box's data string back into its constant index. Hidden boxes count too
     * when selected, so their bits reach getValue.
     */
    private Integer[] getBitIndexes(Button[] selection) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] != null && selection[i].getSelection()) {
                list.add(Integer.valueOf((String) selection[i].getData()));
            }
        }
        Object[] objectArray = list.toArray();
        Integer[] integerArray = new Integer[objectArray.length];
        System.arraycopy(objectArray, 0, integerArray, 0, objectArray.length);

        return integerArray;
    }
}
