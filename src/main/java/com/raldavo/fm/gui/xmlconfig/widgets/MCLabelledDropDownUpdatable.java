/*
 * Adds a check box after a labelled dropdown that marks the setting as updatable. buildFromXML
 * sets the identifiers, adds the options, stores the option array on the combo and selects the
 * first entry. It adds the check box last, so dropdownUpdatable is only set once that step runs,
 * and every method that touches it needs buildFromXML or addUpdatableCheckbox to have run first.
 * getNVPOutput writes the selected option value and the check box state ("_E" key), then merges
 * the parent's output. addToControlHashes also registers the check box under the GUI ID plus "_E".
 */
package com.raldavo.fm.gui.xmlconfig.widgets;

import com.raldavo.fm.gui.listener.CheckBoxSelectionChangeListener;
import com.raldavo.fm.gui.xmlconfig.ControlHashMap;
import com.raldavo.fm.util.FMConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class MCLabelledDropDownUpdatable extends MCLabelledDropDown implements IMCUpdatable {
	
	protected Button dropdownUpdatable;
	
	public MCLabelledDropDownUpdatable(Composite parent, int style) {
		super(parent, style);
		// getNVPOutput indexes this list with the combo's selection index, so entries must stay in
		// the same order as the combo items.
		options = new ArrayList<OptionDescriptor>();
	}
	
	public MCLabelledDropDownUpdatable(Composite parent, int style, String labelText, String units) {
		super(parent, style, labelText, units);
		options = new ArrayList<OptionDescriptor>();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		dropdownUpdatable.setEnabled(enabled);
	}
	
	
	
	public static MCLabelledDropDownUpdatable buildFromXML(Composite parent, String guiID, String labelID, String units, OptionDescriptor[] options, String outputVar) {
		MCLabelledDropDownUpdatable control = new MCLabelledDropDownUpdatable(parent, SWT.NONE, labelID, units);
		
		control.setControlIdentifiers(guiID, outputVar);
		
		for (OptionDescriptor option : Arrays.asList(options)) {
			control.addOption(option);
		}
		//is it OK to store the object? must ensure it doesn't get serialised with the layout
		control.combo.setData(options);
		// Preselecting the first item gives getNVPOutput a selection index to look up before the
		// user picks anything.
		control.combo.select(0);
		
		control.addUpdatableCheckbox();
		
		return control;
	}
	
	protected void addUpdatableCheckbox() {
		dropdownUpdatable = new Button(this, SWT.CHECK);
		// The width comes from the shared check box width constant, and the height is left to the
		// default.
		GridData layoutData = new GridData(FMConstants.DeviceConfigCheckBoxwidth, SWT.DEFAULT);
		dropdownUpdatable.setLayoutData(layoutData);
		
		// Resizes the composite so it takes in the newly added check box.
		pack();
	}
	
	@Override
	public HashMap<String, String> getNVPOutput() {
		HashMap<String, String> resultNVPVars = new HashMap<String, String>();
		
		// Maps the combo index to the option at the same position; selecting the second item emits
		// String.valueOf that option's optionValue.
		String nvpValue = String.valueOf(((OptionDescriptor) options.toArray()[combo.getSelectionIndex()]).optionValue);
		resultNVPVars.put((String) getData("nvpOutput"), nvpValue);
		
		// "1" when ticked and "0" otherwise, so the "_E" key always has a value.
		nvpValue = dropdownUpdatable.getSelection() ? "1" : "0";
		resultNVPVars.put((String) getData("nvpOutput")+"_E", nvpValue); // x_E for editable
		
		HashMap<String, String> parentNvpOut = super.getNVPOutput();
		// Parent entries are merged last, so any key the parent also produces overwrites the value
		// set here.
		resultNVPVars.putAll(parentNvpOut);
		
		return resultNVPVars;
	}
	
	@Override
	public void addToControlHashes(ControlHashMap controlHash, HashMap<String, MCConfigComposite> configCompositeHash) {
		super.addToControlHashes(controlHash, configCompositeHash);
		
		// The parent registrations run first; the check box is only added when a GUI ID exists, so
		// its key is never built from null.
		if (controlGUIID != null) {
			controlHash.put(controlGUIID+"_E", dropdownUpdatable);
		} else {
			log.error("Control's GUIID is not set!");
		}
	}
	
	
	@Override
	public boolean getControlUpdatable() {
		return dropdownUpdatable.getSelection();
	}
	
	@Override
	public void setControlUpdatable(boolean value) {
		dropdownUpdatable.setSelection(value);
	}

	@Override
	public void addCheckBoxChangeListener(CheckBoxSelectionChangeListener listener) {
		dropdownUpdatable.addSelectionListener(listener);
	}
	@Override
	public void reset() {
		super.reset();
		// After the parent's reset, the check box background also goes back to the system widget
		// colour.
		dropdownUpdatable.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
	}

}
