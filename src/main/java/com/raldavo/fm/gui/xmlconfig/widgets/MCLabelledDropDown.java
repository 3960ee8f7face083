/*
 * Shows a label and a read-only combo whose items come from OptionDescriptor entries. Each
 * option's guiID becomes the visible item text, and its optionValue becomes the NVP value.
 * addOption appends to the combo and to the options list together, so combo index i always maps to
 * options.get(i). Every value lookup and every setNVPValue relies on that matching order. A user
 * selection or a setNVPValue call fires triggerEvent.
 */
package com.raldavo.fm.gui.xmlconfig.widgets;

import com.raldavo.fm.gui.xmlconfig.ControlHashMap;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * This control represents a labelled dropdown box.
 * 
 */
public class MCLabelledDropDown extends MCConfigComposite {
	protected Label variableLabel;
	protected Combo combo;
	protected String selectedText;
	protected int selectedIndex;

	protected String originalValue;

	public String getOriginalValue() {
		return originalValue;
	}

	public void setOriginalValue(String originalValue) {
		this.originalValue = originalValue;
	}

	public String getSelectedText() {
		return combo.getText();
	}

	public void setSelectedText(String selectedText) {
		combo.setText(selectedText);
	}

	/**
	 * Kept in the same order as the combo items, so a combo selection index can be used directly
	 * as an index into this list.
	 */
	protected List<OptionDescriptor> options = new ArrayList<OptionDescriptor>();
	protected GridLayout optionButtonLayout = new GridLayout();
	/**
	 * Static, so the value is shared by every drop down. The instance setter below changes it for
	 * all of them.
	 */
	protected static int defaultOptionColumnWidths = 40;

	/**
	 * This control's own entry is added first. Entries from super.getNVPOutput() then overwrite it
	 * if a key repeats.
	 */
	@Override
	public HashMap<String, String> getNVPOutput() {
		HashMap<String, String> resultNVPVars = new HashMap<String, String>();

		String nvpValue = getNVPValue();

		resultNVPVars.put((String) getData("nvpOutput"), nvpValue);

		HashMap<String, String> parentNvpOut = super.getNVPOutput();
		for (String key : parentNvpOut.keySet()) {
			resultNVPVars.put(key, parentNvpOut.get(key));
		}

		return resultNVPVars;
	}

	@Override
	public void reset() {
		combo.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
	}

	@Override
	public void setEnabled(boolean enabled) {
		combo.setEnabled(enabled);
	}

	/**
	 * Gets the nvp value of the drop down.
	 **/
	@Override
	public String getNVPValue() {
		// Maps the combo selection index to the option at that position and returns its
		// optionValue. For options with values 5, 7 and 9, selection index 2 gives "9".
		return String.valueOf(((OptionDescriptor) options.toArray()[combo.getSelectionIndex()]).optionValue);
	}

	/**
	 * Gets the GuiID value of the drop down.
	 **/
	public String getGuiIdValue() {
		// Returns the selected option's guiID, which is the text shown for that item.
		return String.valueOf(((OptionDescriptor) options.toArray()[combo.getSelectionIndex()]).guiID);
	}

	/**
	 * Selects the item at the given index.
	 **/
	public void setGuiIdValue(int index) {
		combo.select(index);
	}

	/**
	 * Gets the index of the item with the given text.
	 **/
	public int getSelectedIndex(String value) {
		return combo.indexOf(value);
	}

	public MCLabelledDropDown(Composite parent, int style) {
		super(parent, style);

		optionButtonLayout.numColumns = 3;
		setLayout(optionButtonLayout);

		createContents();
	}

	public MCLabelledDropDown(Composite parent, int style, String labelText, String units) {
		super(parent, style);

		optionButtonLayout.marginHeight = 3;
		optionButtonLayout.horizontalSpacing = 3;

		optionButtonLayout.numColumns = 3;
		setLayout(optionButtonLayout);

		createContents();

		String unit = ":";

		// The units string is used as a message key, and the translated text goes in brackets. A
		// label "Delay" whose key translates to "s" becomes "Delay (s):". With null or empty units
		// it becomes "Delay:".
		if (units != null && units.length() > 0) {

			ResourceLocator messageResource = MessageResourceFactory.getGUIMessageResource();
			units = messageResource.getMessage(units);

			unit = " (" + units + "):";
		}

		variableLabel.setText(labelText + unit);
	}

	protected void createContents() {
		variableLabel = new Label(this, SWT.NONE);

		GridData labelData = new GridData();
		variableLabel.setLayoutData(labelData);

		variableLabel.setText("label");

		combo = new Combo(this, SWT.READ_ONLY);
		combo.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				triggerEvent();
			}
		});
		// The combo grabs the spare horizontal space in its row, while the label keeps its natural
		// size.
		combo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

	}

	public static MCLabelledDropDown buildFromXML(Composite parent, String guiID, String labelID, String units, OptionDescriptor[] options,
			String outputVar) {
		MCLabelledDropDown control = new MCLabelledDropDown(parent, SWT.NONE, labelID, units);

		control.setControlIdentifiers(guiID, outputVar);

		for (OptionDescriptor option : Arrays.asList(options)) {
			control.addOption(option);
		}

		// Stores the whole descriptor array on the widget itself. Code that reaches the combo
		// through the control hash can read it there.
		control.combo.setData(options);
		// Selects the first option so that getNVPValue has a valid index right after building.
		control.combo.select(0);

		return control;
	}

	public static MCLabelledDropDown buildFromXML(Composite parent, String guiID, String labelID, OptionDescriptor[] options,
			String outputVar) {
		return MCLabelledDropDown.buildFromXML(parent, guiID, labelID, null, options, outputVar);
	}

	public void addOption(OptionDescriptor option) {
		combo.add(option.guiID);
		options.add(option);

		layout();

	}

	/**
	 * Assigns identifiers to this object
	 * 
	 * @param guiID
	 *            the control's GUI ID number
	 * @param nvpName
	 *            the name of the NVP associated with this object.
	 */
	public void setControlIdentifiers(String guiID, String nvpName) {
		controlGUIID = guiID;
		setNVPOutputVariable(nvpName);
	}

	@Override
	/**
	 * Adds this control to the control hash, so it can be easily found by guiID
	 */
	public void addToControlHashes(ControlHashMap controlHash, HashMap<String, MCConfigComposite> configCompositeHash) {
		if (controlGUIID != null) {
			configCompositeHash.put(controlGUIID, this);
			controlHash.put(controlGUIID, combo);
		}
		else {
			log.error("Control's GUIID is not set!");
		}
	}

	@Override
	/**
	 * Sets the nvpValue of the contained control to be the specified value. Throws
	 * if no option has that value.
	 * 
	 * @param value
	 *            the value to put into the control.
	 */
	public void setNVPValue(String value) {
		int index = 0;
		// Integer.valueOf throws NumberFormatException for text that is not an integer, so no
		// option is searched in that case.
		int intValue = Integer.valueOf(value);
		boolean found = false;
		// Example: for options with values 5, 7 and 9, the value "7" leaves index at 1 when it
		// matches, so item 1 is selected.
		for (OptionDescriptor option : options) {
			if (option.optionValue == intValue) {
				found = true;
				combo.select(index);
			}
			else {
				index++;
			}
		}

		// A value missing from the options is logged and then thrown, and the current selection
		// stays as it was.
		if (!found) {
			log.error("Could not find the item " + value + " in the options for the control " + controlGUIID);
			throw new RuntimeException("Could not find the item " + value + " in the options for the control " + controlGUIID);
		}

		// Fires only after a successful match, so listeners see the new selection.
		triggerEvent();
	}

	/**
	 * Selects the item at the given index.
	 * @param index
	 */
	public void select(int index) {
		combo.select(index);
	}

	public void dispose() {
		super.dispose();
	}

	@Override
	protected void checkSubclass() {

	}

	public static int getDefaultOptionColumnWidths() {
		return defaultOptionColumnWidths;
	}

	public void setDefaultOptionColumnWidths(int defaultOptionColumnWidths) {
		MCLabelledDropDown.defaultOptionColumnWidths = defaultOptionColumnWidths;
	}

	public Combo getCombo() {
		return combo;
	}

	@Override
	public void addChangeListener(SelectionListener listener) {
		combo.addSelectionListener(listener);
	}

	@Override
	public boolean getControlChanged() {
		// The "ValueChanged" flag is read from widget data set elsewhere. If it was never set, the
		// control counts as unchanged.
		Boolean changed = (Boolean) combo.getData("ValueChanged");
		if (changed != null) {
			return changed;
		}
		else
			return false;
	}

	public int getSelectionIndex() {
		return combo.getSelectionIndex();
	}
}
