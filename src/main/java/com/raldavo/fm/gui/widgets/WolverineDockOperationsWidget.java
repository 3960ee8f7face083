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

/**
 * Wolverine IntelliDoX Operations Widget
 *
 */
public class WolverineDockOperationsWidget
    implements NameValuePairModel {
    private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();

    private Composite parent;
    
    private String[] options;
    private String[] passcodeOptionsArray;
    /**
     * Both arrays hold 7 slots indexed by the IntelliDoXUIConstants values, so those values must
     * lie in 0..6. Slots left null are skipped by every loop below.
     */
    private Button[] allowedOptions = new Button[7];
    private Button[] passcodedOptions = new Button[7];
    /**
     * The last DockOperations value passed to setValue, used by getValue to carry over the bits
     * the checkboxes do not control.
     */
    private int value;
    private int width = 300;
    
    private Label selectWhatIntelliDoXIsAllowedLabel;
    private Button calEnableButton;

    /**
     * Constructor
     * @param parent parent composite
     * @param labelListForHibernation list of labels to be added to hibernation
     * @param buttonListForHibernation list of buttons to be added to hibernation
     */
    public WolverineDockOperationsWidget(final Composite parent, final List<Label> labelListForHibernation,
                                         final List<Button> buttonListForHibernation) {
        this.parent = parent;
        init(labelListForHibernation, buttonListForHibernation);
    }


    @Override
    public Map<String,String> getValue() {
        Map<String,String> map = new HashMap<String,String>();

        Integer[] allowedBitIndexes = getBitIndexes(allowedOptions);
        int dockOperationValue = Util.setBitMask(allowedBitIndexes);
        // 0xD8 keeps bits 3, 4, 6 and 7 of the last loaded DockOperations value and drops the
        // rest. For example, 255 & 0xD8 = 216, and if the checked boxes give 0x03 the result is
        // 216 | 3 = 219. Because of the OR, a kept bit stays set even when the matching box is
        // cleared. Before setValue runs, value is 0 and nothing is kept.
        int maskValue = value & 0xD8;
        dockOperationValue = maskValue | dockOperationValue;
        map.put("DockOperations", String.valueOf(dockOperationValue));

        Integer[] passcodeLockedBitIndexes = getBitIndexes(passcodedOptions); 
        // Unlike DockOperations, this mask comes only from the checked boxes and keeps no bits
        // from the loaded value.
        map.put("PasscodeProtectedOptions", String.valueOf(Util.setBitMask(passcodeLockedBitIndexes)));

        return map;
    }


    /**
     * Initialize the widget
     * @param labelListForHibernation list of labels to be added to hibernation
     * @param buttonListForHibernation list of buttons to be added to hibernation
     */
    private void init(final List<Label> labelListForHibernation, final List<Button> buttonListForHibernation) {
        options = new String[] {
            "Calibration", 
            "Bump", 
            "DatalogDownload",
            "MenuAccess", 
            "EventlogDownload", 
            "USBAccess",
            "NetworkPasscode"
        };
        
        passcodeOptionsArray = new String[] {
            "Calibration", 
            "Bump", 
            "DatalogDownload",
            "EventlogDownload", 
            "USBAccess",
            "MenuAccess",
            "NetworkPasscode"
        };

        

        Group group = new Group(parent, SWT.SHADOW_IN);
        group.setText(guiMsgResource.getMessage("AllowedAndProtectedIntelliDoXOperations"));
        group.setLayout(new GridLayout());
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        group.setFont(FMGUIFactory.getIXHeadingFont(group));

        Composite composite = new Composite(group, SWT.NONE);        
        GridLayout layout = new GridLayout();
        // Each row after the heading fills three cells: a label, the allowed checkbox, and the
        // passcode checkbox. Controls must be created in that order to land in the right columns.
        layout.numColumns = 3;
        composite.setLayout(layout);
        GridData parentData = new GridData();
        // Fixed height for the options grid. Rows beyond 200 pixels are clipped rather than
        // growing the group.
        parentData.heightHint = 200;
        composite.setLayoutData(parentData); 
        
        selectWhatIntelliDoXIsAllowedLabel = WidgetElements.createWrappedLabel(composite, "SelectWhatIntelliDoXIsAllowed", 0, 0, width);
      
        labelListForHibernation.add(WidgetElements.createLabel(composite, "Allowed", 25, 90));
        labelListForHibernation.add(WidgetElements.createLabel(composite, "PasscodeProtected", 50, 102));
        WidgetElements.drawSpacer(composite);

        // Second line, Access IntelliDoX Menu Selections (checkbox, passcode protected checkbox
        labelListForHibernation.add(WidgetElements.createLabel(composite, "AccessIntelliDoXMenuSelections", 0, width));
        int horizntalIndentForAllowedOptions = 50;
        int horizontalIndentForPasscodeOptions = 95;
        // IntelliDoX Menu Checkbox
             
        allowedOptions[IntelliDoXUIConstants.ConfigUpdateEnable.intValue()] = (new Button(composite, SWT.CHECK));
        allowedOptions[IntelliDoXUIConstants.ConfigUpdateEnable.intValue()].setData(String.valueOf(IntelliDoXUIConstants.ConfigUpdateEnable));
        GridData gridData7 = new GridData();
        gridData7.grabExcessHorizontalSpace = true;
        if (horizntalIndentForAllowedOptions > 0) {
        	gridData7.horizontalIndent = horizntalIndentForAllowedOptions;
        }
        allowedOptions[IntelliDoXUIConstants.ConfigUpdateEnable.intValue()].setLayoutData(gridData7);
        // An invisible control still takes its grid cell, since no exclude flag is set, so the
        // Settings Lock box stays in the third column.
        allowedOptions[IntelliDoXUIConstants.ConfigUpdateEnable.intValue()].setVisible(false);
        buttonListForHibernation.add(allowedOptions[IntelliDoXUIConstants.ConfigUpdateEnable.intValue()]);

        // Settings Lock
        passcodedOptions[IntelliDoXUIConstants.SettingsLock.intValue()] = (new Button(composite, SWT.CHECK));
        passcodedOptions[IntelliDoXUIConstants.SettingsLock.intValue()].setData(String.valueOf(IntelliDoXUIConstants.SettingsLock));
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        if (horizontalIndentForPasscodeOptions > 0) {
        	gridData.horizontalIndent = horizontalIndentForPasscodeOptions;
        }
        passcodedOptions[IntelliDoXUIConstants.SettingsLock.intValue()].setLayoutData(gridData);       
        buttonListForHibernation.add(passcodedOptions[IntelliDoXUIConstants.SettingsLock.intValue()]);
        WidgetElements.drawSpacer(composite);

        // Third line, Perform Detector Bump Tests (Bump Enable checkbox, Bump Lock checkbox)
        labelListForHibernation.add(WidgetElements.createLabel(composite, "PerformDetectorBumpTests", 0, width));
        
        
        allowedOptions[IntelliDoXUIConstants.BumpEnable.intValue()] = (new Button(composite, SWT.CHECK));
        allowedOptions[IntelliDoXUIConstants.BumpEnable.intValue()].setData(String.valueOf(IntelliDoXUIConstants.BumpEnable));
        GridData gridData6 = new GridData();
        gridData6.grabExcessHorizontalSpace = true;
        if (horizntalIndentForAllowedOptions > 0) {
        	gridData6.horizontalIndent = horizntalIndentForAllowedOptions;
        }
        allowedOptions[IntelliDoXUIConstants.BumpEnable.intValue()].setLayoutData(gridData6);
        buttonListForHibernation.add(allowedOptions[IntelliDoXUIConstants.BumpEnable.intValue()]);

        
        passcodedOptions[IntelliDoXUIConstants.BumpLock.intValue()] = (new Button(composite, SWT.CHECK));
        passcodedOptions[IntelliDoXUIConstants.BumpLock.intValue()].setData(String.valueOf(IntelliDoXUIConstants.BumpLock));
        GridData gridData1 = new GridData();
        gridData1.grabExcessHorizontalSpace = true;
        if (horizontalIndentForPasscodeOptions > 0) {
        	gridData1.horizontalIndent = horizontalIndentForPasscodeOptions;
        }
        passcodedOptions[IntelliDoXUIConstants.BumpLock.intValue()].setLayoutData(gridData1);
        buttonListForHibernation.add(passcodedOptions[IntelliDoXUIConstants.BumpLock.intValue()]);
        WidgetElements.drawSpacer(composite);       
        
        // Fourth line, Perform Detector Calibration (Calibration Enable checkbox, Calibration Lock checkbox)
        labelListForHibernation.add(WidgetElements.createLabel(composite, "PerformDetectorCalibration", 0, width + 70));
        allowedOptions[IntelliDoXUIConstants.CalEnable.intValue()] = (new Button(composite, SWT.CHECK));
        allowedOptions[IntelliDoXUIConstants.CalEnable.intValue()].setData(String.valueOf(IntelliDoXUIConstants.CalEnable));
        // Kept separately so getCalEnableButton can return it without the caller knowing its slot.
        calEnableButton = allowedOptions[IntelliDoXUIConstants.CalEnable.intValue()];
        GridData gridData8 = new GridData();
        gridData8.grabExcessHorizontalSpace = true;
        if (horizntalIndentForAllowedOptions > 0) {
        	gridData8.horizontalIndent = horizntalIndentForAllowedOptions;
        }
        allowedOptions[IntelliDoXUIConstants.CalEnable.intValue()].setLayoutData(gridData8);
        buttonListForHibernation.add(allowedOptions[IntelliDoXUIConstants.CalEnable.intValue()]);
        
        passcodedOptions[IntelliDoXUIConstants.CalLock.intValue()] = (new Button(composite, SWT.CHECK));
        passcodedOptions[IntelliDoXUIConstants.CalLock.intValue()].setData(String.valueOf(IntelliDoXUIConstants.CalLock));
        GridData gridData9 = new GridData();
        gridData9.grabExcessHorizontalSpace = true;
        if (horizontalIndentForPasscodeOptions > 0) {
        	gridData9.horizontalIndent = horizontalIndentForPasscodeOptions;
        }
        passcodedOptions[IntelliDoXUIConstants.CalLock.intValue()].setLayoutData(gridData9); 
        buttonListForHibernation.add(passcodedOptions[IntelliDoXUIConstants.CalLock.intValue()]);
        WidgetElements.drawSpacer(composite);          

        // fifth line _Exchange Files USB
        labelListForHibernation.add(WidgetElements.createLabel(composite, "ExchangeFiles", 0, width));
        allowedOptions[IntelliDoXUIConstants.USBEnable.intValue()] = (new Button(composite, SWT.CHECK));
        allowedOptions[IntelliDoXUIConstants.USBEnable.intValue()].setData(String.valueOf(IntelliDoXUIConstants.USBEnable));
        GridData gridData4 = new GridData();
        gridData4.grabExcessHorizontalSpace = true;
        if (horizntalIndentForAllowedOptions > 0) {
        	gridData4.horizontalIndent = horizntalIndentForAllowedOptions;
        }
        allowedOptions[IntelliDoXUIConstants.USBEnable.intValue()].setLayoutData(gridData4);
        buttonListForHibernation.add(allowedOptions[IntelliDoXUIConstants.USBEnable.intValue()]);
        
        passcodedOptions[IntelliDoXUIConstants.USBLock.intValue()] = (new Button(composite, SWT.CHECK));
        passcodedOptions[IntelliDoXUIConstants.USBLock.intValue()].setData(String.valueOf(IntelliDoXUIConstants.USBLock));
        GridData gridData3 = new GridData();
        gridData3.grabExcessHorizontalSpace = true;
        if (horizontalIndentForPasscodeOptions > 0) {
        	gridData3.horizontalIndent = horizontalIndentForPasscodeOptions;
        }
        passcodedOptions[IntelliDoXUIConstants.USBLock.intValue()].setLayoutData(gridData3); 
        
        buttonListForHibernation.add(passcodedOptions[IntelliDoXUIConstants.USBLock.intValue()]);
        WidgetElements.drawSpacer(composite);      
                        
        // six line _Network passcode
        WidgetElements.createLabel(composite, "networkPasscode", 0, width);
        // This slot gets no data, so setItems always clears it and getBitIndexes never reads it.
        allowedOptions[6] = (new Button(composite, SWT.CHECK));
        GridData gridData14 = new GridData();
        gridData14.grabExcessHorizontalSpace = true;
        if (horizntalIndentForAllowedOptions > 0) {
        	gridData14.horizontalIndent = horizntalIndentForAllowedOptions;
        }
        allowedOptions[6].setLayoutData(gridData14);
        // Hidden but still occupying the allowed-column cell, which keeps the Network Passcode
        // Lock box aligned.
        allowedOptions[6].setVisible(false);
        
        passcodedOptions[IntelliDoXUIConstants.NetworkPasscodeLock.intValue()] = (new Button(composite, SWT.CHECK));
        passcodedOptions[IntelliDoXUIConstants.NetworkPasscodeLock.intValue()].setData(String.valueOf(IntelliDoXUIConstants.NetworkPasscodeLock));
        GridData gridData13 = new GridData();
        gridData13.grabExcessHorizontalSpace = true;
        if (horizontalIndentForPasscodeOptions > 0) {
        	gridData13.horizontalIndent = horizontalIndentForPasscodeOptions;
        }
        passcodedOptions[IntelliDoXUIConstants.NetworkPasscodeLock.intValue()].setLayoutData(gridData13);
        WidgetElements.drawSpacer(composite); 
        
        // The datalog and eventlog buttons live in this hidden child so they exist for bit mapping
        // without adding visible rows.
        Composite hiddenGroup = new Composite(composite, SWT.NULL);

        // Download Data Logs
        createHiddenOption(hiddenGroup, IntelliDoXUIConstants.DatalogTransferEnable, IntelliDoXUIConstants.DatalogTransferLock);

        // Download Event Logs
        createHiddenOption(hiddenGroup, IntelliDoXUIConstants.EventlogTransferEnable, IntelliDoXUIConstants.EventlogTransferLock);
        hiddenGroup.setVisible(false);

        // Pack sizes the hidden composite to its two-button content.
        hiddenGroup.pack();
    }


    /**
     * Create a check box
     * @param composite
     * @param offset
     * @param index
     * @param options
     */
    public void createCheckBox(final Composite composite, final int offset, final int index, final Button[] options) {
        options[index] = (new Button(composite, SWT.CHECK));
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        if (offset > 0) {
            gridData.horizontalIndent = offset;
        }
        options[index].setLayoutData(gridData);
        options[index].setData(String.valueOf(index));
        // Starts disabled, so setItems will not select it until enablePasscodeOption or
        // removeItems enables it.
        options[index].setEnabled(false);
    }


    /**
     * Create a hidden option
     * @param hiddenGroup
     * @param allowedOitionIndex
     * @param passcodeOptionIndex
     */
    private void createHiddenOption(final Composite hiddenGroup, 
                                    final int allowedOitionIndex,
                                    final int passcodeOptionIndex) {
        // The data string equals the array index, which is also the bit index that getBitIndexes
        // and setItems rely on.
        allowedOptions[allowedOitionIndex] = (new Button(hiddenGroup, SWT.CHECK));
        allowedOptions[allowedOitionIndex].setData(String.valueOf(allowedOitionIndex));
        allowedOptions[allowedOitionIndex].setVisible(false);
        passcodedOptions[passcodeOptionIndex] = (new Button(hiddenGroup, SWT.CHECK));
        passcodedOptions[passcodeOptionIndex].setData(String.valueOf(passcodeOptionIndex));
        passcodedOptions[passcodeOptionIndex].setVisible(false);
    }


    /**
     * Create a passcode protected checkbox
     * @param composite parent composite
     * @param offset x offset
     * @param index button index
     * @param data data for button
     */
    private void createPasscodeProtectedCheckBox(final Composite composite,
                                                 final int          offset,
                                                 final int          index,
                                                 final String       data) {
        passcodedOptions[index] = (new Button(composite, SWT.CHECK));
        passcodedOptions[index].setData(data);
        GridData gridData = new GridData();
        gridData.grabExcessHorizontalSpace = true;
        if (offset > 0) {
            gridData.horizontalIndent = offset;
        }
        passcodedOptions[index].setLayoutData(gridData);
    }


    /**
     * Disable the specified passcode option
     * @param index
     */
    public void disablePasscodeOption(final int index) {
        // Clearing before disabling matters because setItems never changes a disabled button that
        // is named in the mask. The notification then reports the cleared state.
        passcodedOptions[index].setSelection(false);
        passcodedOptions[index].setEnabled(false);
        notifyListeners(new Button[] { passcodedOptions[index] });
    }


    /**
     * Enable the specified passcode option
     * @param index
     */
    public void enablePasscodeOption(final int index) {
        // Enabling alone does not restore an earlier selection. The box stays clear until the next
        // setValue or a user click.
        passcodedOptions[index].setEnabled(true);
    }


    /**
     * Sets Name-Vlue pair model
     * @param nameValuePairs name value pair
     */
    @Override
    public void setValue(final Map<String, String> nameValuePairs) {
        String string = nameValuePairs.get("DockOperations");
        // DockOperations must be present and numeric. Integer.valueOf throws NumberFormatException
        // on null or non-numeric text, while a missing PasscodeProtectedOptions only leaves those
        // boxes untouched.
        this.value = Integer.valueOf(string);
        setValueForOptions(string, allowedOptions);
 
        string = nameValuePairs.get("PasscodeProtectedOptions");
        setValueForOptions(string, passcodedOptions);
    }


    /**
     * Converts the value String to a set of integers and passes the set to
     * setItems()
     * @param value value for options
     * @param options options buttons to be updated
     */
    // CHECKSTYLE:OFF
    public void setValueForOptions(String value, Button[] options) {
    // CHECKSTYLE:ON
        if (value != null) {
            // Only 7 bits are decoded, matching the 7 slots of each button array. An empty result
            // clears every button.
            String string = Util.getBitMask(Integer.valueOf(value).intValue(), 7);
            if (string.length() > 0) {
                String[] strings = string.split(",");
                setItems(options, strings);
            } else {
                setItems(options, new String[0]);
            }
            // Listeners fire for every button, changed or not, so dependent controls resync after
            // a load. A null value skips both the update and the notification.
            notifyListeners(options);
        }
    }


    /**
     * Update the option buttons. Selects the enabled buttons whose data is
     * one of the bit indexes in the list and ensures others are cleared.
     * @param selection buttons to be updated
     * @param bitIndexes a list of bit indexes, matched against the data of
     *            each button.
     */
    private void setItems(final Button[] selection, final String[] bitIndexes) {
        List<String> indexList = Arrays.asList(bitIndexes);
        for (int i = 0; i < selection.length; i++) {
            if (selection[i] != null) {
                // Button data is the bit index as a string, so a button whose data was never set
                // can never match and is always cleared here.
                if (indexList.contains((String) selection[i].getData())) {
                    // A disabled button named in the mask keeps its current state instead of being
                    // selected. Since disabling always clears the selection, it stays unchecked.
                    if (selection[i].isEnabled()) {
                        selection[i].setSelection(true);
                    }
                } else {
                    selection[i].setSelection(false);
                }
            }
        }
    }


    /**
     * Notify listeners
     * @param selections list of buttons
     */
    private void notifyListeners(final Button[] selections) {
        for (int i = 0; i < selections.length; i++) {
            if (selections[i] != null) {
                // A null event makes SWT build a fresh Selection event, so listeners cannot tell
                // programmatic from user changes.
                selections[i].notifyListeners(SWT.Selection, null);
            }
        }
    }


    /**
     * Adds selection listener
     */
    private void addSelectionListener(
        final SelectionAdapter selectionAdapter,
        final Button[] selections) {
        for (int i = 0; i < selections.length; i++) {
            if (selections[i] != null) {
                final Button button = selections[i];
                button.addSelectionListener(selectionAdapter);
                // When a button is disposed, its listener is detached. The dispose call inside
                // runs on a widget already being disposed.
                button.addDisposeListener(new DisposeListener() {
                    public void widgetDisposed(final DisposeEvent event) {
                        button.removeSelectionListener(selectionAdapter);
                        button.dispose();
                    }
                });
            }
        }
    }


    /**
     * Adds allowed selection listeners
     * @param selectionAdapter
     */
    public void addAllowedSelectionListener(final SelectionAdapter selectionAdapter) {
        addSelectionListener(selectionAdapter, allowedOptions);
    }


    /**
     * Add passcode locked selection listener
     * @param selectionAdapter
     */
    public void addPasscodeLockedSelectionListener(final SelectionAdapter selectionAdapter) {
        addSelectionListener(selectionAdapter, passcodedOptions);
    }


    /**
     * Remove the specified list of Allowed IntelliDoX Operations from the menu
     * @param items a list of Allowed items which are valid selection values
     *            for the UI.
     */
    public void removeAllowedItems(final List<String> items) {
        removeItems(items, allowedOptions);
    }


    /**
     * Remove Items
     * @param items list of items to be removed
     */
    public void removePasscodeLockedItems(final List<String> items) {
        removeItems(items, passcodedOptions);
    }


    /**
     * Disables and clears every passcode box, because passcodeOptionsArray names every slot.
     */
    public void removeAllPasscodeLockedItems() {
        removeItems(Arrays.asList(passcodeOptionsArray), passcodedOptions);
    }


    /**
     * Remove Items
     * @param items list of items to be removed
     */
    private void removeItems(final List<String> items, final Button[] options) {
        String[] names = options == allowedOptions ? this.options : passcodeOptionsArray;
        for (int i = 0; i < options.length; i++) {
            if (options[i] != null) {
                // Position i is named by the name array paired with these buttons, as in
                // getAllowedItems and getPasscodeLockedItems.
                if (items.contains(names[i])) {
                    options[i].setSelection(false);
                    // Cleared before being disabled, for the same reason as in
                    // disablePasscodeOption.
                    options[i].setEnabled(false);
                } else {

                    // Any option not named is re-enabled, so each call replaces the previous
                    // removal set rather than adding to it.
                    options[i].setEnabled(true);
                }
            }
        }
        // Notifies every button in the array, including ones whose state did not change.
        notifyListeners(options);
    }


    /**
     * Returns a list of selected Allowed IntelliDoX Operations from the menu
     * @return array of items
     */
    public String[] getAllowedItems() {
        return getItems(allowedOptions, options);
    }


    /**
     * @return Element of allowed option
     */
    public Button[] getAllowedOptions() {
        // Returns the field itself, so changes callers make to the array affect this widget.
        return allowedOptions;
    }


    /**
     * Return a list of selected passcode locked items from the menu
     * @return array of passcode locked items
     */
    public String[] getPasscodeLockedItems() {
        return getItems(passcodedOptions, passcodeOptionsArray);
    }


    public Button[] getPasscodedOptions() {
        return passcodedOptions;
    }


    /**
     * Gets the selected items from the button list
     * @param buttons list of buttons to check
     * @param options string array of options
     * @return array of selected options
     */
    public String[] getItems(final Button[] buttons, final String[] options) {
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != null && buttons[i].getSelection()) {
                // The name list must be in the same slot order as the buttons. getAllowedItems
                // pairs with options, and getPasscodeLockedItems with passcodeOptionsArray.
                items.add(options[i]);
            }
        }
        return items.toArray(new String[0]);
    }


    /**
     * Gets the bit indexes
     * @param buttons list of buttons to check
     * @return bit indexes of the selected buttons
     */
    private Integer[] getBitIndexes(Button[] buttons) {
        ArrayList<Integer> indexList = new ArrayList<Integer>();
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != null && buttons[i].getSelection()) {
                // Every selected button must carry an integer string as data, or Integer.valueOf
                // throws NumberFormatException.
                indexList.add(Integer.valueOf((String) buttons[i].getData()));
            }
        }
        return indexList.toArray(new Integer[0]);
    }


    /**
     * Checks if value is changed
     * @return false always
     */
    public boolean isChanged() {
        // Always reports no change, whatever the boxes show.
        return false;
    }


    /**
     * Does nothing
     */
	@Override
	public void setEnable(boolean isEnable, String enableConfigId) {
		
	}


	public Label getSelectWhatIntelliDoXIsAllowedLabel() {
		return selectWhatIntelliDoXIsAllowedLabel;
	}


	public Button getCalEnableButton() {
		return calEnableButton;
	}
}
