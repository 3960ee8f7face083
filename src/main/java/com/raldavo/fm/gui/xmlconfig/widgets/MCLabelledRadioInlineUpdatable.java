/*
 * Adds an updatable check box at the end of a row of inline radio buttons. buildFromXML creates
 * the label, then one radio button and spacer label per option, selects the first radio, and
 * creates the check box last so it follows them in grid order. getNVPOutput writes the check box
 * state as "1" or "0" under the output name plus "_E", then copies in the parent's entries.
 * addChangeListener remembers the listener most recently passed in, so that removeChangeListener
 * can later detach it from the radio buttons.
 */
package com.raldavo.fm.gui.xmlconfig.widgets;

import com.raldavo.fm.gui.listener.CheckBoxSelectionChangeListener;
import com.raldavo.fm.gui.xmlconfig.ControlHashMap;

import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class MCLabelledRadioInlineUpdatable extends MCLabelledRadioInline implements IMCUpdatable {

	protected Button radioInlineUpdatable;
	/**
	 * Holds only the latest listener given to addChangeListener; earlier ones are overwritten and
	 * can no longer be removed through removeChangeListener().
	 */
	private SelectionListener listener;
	
	public MCLabelledRadioInlineUpdatable(Composite parent, int style) {
		super(parent, style);
	}

	public MCLabelledRadioInlineUpdatable(Composite parent, int style, String labelText) {
		super(parent, style, labelText);
	}
	
	public static MCLabelledRadioInlineUpdatable buildFromXML(Composite parent, String guiID,
			String labelID, OptionDescriptor[] options, String outputVar) {
		MCLabelledRadioInlineUpdatable control = new MCLabelledRadioInlineUpdatable(parent, SWT.NONE, labelID);
		//create a new control
		control.setControlIdentifiers(guiID, outputVar);
		for (OptionDescriptor option : Arrays.asList(options)) {
			control.addOption(option);
		}
		
		//enable the first button
		control.optionButtons.get(0).setSelection(true);
		
		// The grid starts at 2 columns and gains 2 per option, matching label, radio and spacer
		// children plus this check box; with 3 options that is 8 columns and 8 children, one row.
		control.addUpdatableCheckbox();

		return control;
	}
	
	@Override
	protected void createContents() {
		super.createContents();
	}

	
	protected void addUpdatableCheckbox() {
		radioInlineUpdatable = new Button(this, SWT.CHECK);
		// Aligned to the end of its cell and centred vertically, without taking extra space.
		GridData layoutData = new GridData(GridData.END, GridData.CENTER, false, false);
		radioInlineUpdatable.setLayoutData(layoutData);
		pack();
	}
	

	
	@Override
	public HashMap<String, String> getNVPOutput() {
		HashMap<String, String> resultNVPVars = new HashMap<String, String>();

		String nvpValue = radioInlineUpdatable.getSelection() ? "1" : "0";
		resultNVPVars.put((String) getData("nvpOutput")+"_E", nvpValue); // x_E for editable
		
		// Parent entries are copied after the "_E" entry, so a duplicate key takes the parent's
		// value.
		HashMap<String, String> parentNvpOut = super.getNVPOutput();
		for (String key : parentNvpOut.keySet()) {
			resultNVPVars.put(key, parentNvpOut.get(key));
		}
		
		return resultNVPVars;
	}
	
	@Override
	public void addToControlHashes(ControlHashMap controlHash, HashMap<String, MCConfigComposite> configCompositeHash) {
		// The parent registers the composite and radio buttons first; the check box is added under
		// its own "_E" key.
		super.addToControlHashes(controlHash, configCompositeHash);
		
		if (controlGUIID != null) {
			controlHash.put(controlGUIID+"_E", radioInlineUpdatable);
		} else {
			log.error("Control's GUIID is not set!");
		}
	}
	
	@Override
	public boolean getControlUpdatable() {
		return radioInlineUpdatable.getSelection();
	}
    
	@Override
	public void setEnabled(boolean enabled) {
		// The check box is enabled or disabled before the radio buttons and label handled by the
		// superclass.
		radioInlineUpdatable.setEnabled(enabled);
		super.setEnabled(enabled);
	}
	
	@Override
	public void setControlUpdatable(boolean value) {
		radioInlineUpdatable.setSelection(value);
	}

	@Override
	public void addCheckBoxChangeListener(CheckBoxSelectionChangeListener listener) {
		radioInlineUpdatable.addSelectionListener(listener);
	}
	/**
	 * Attaches one listener to the check box and the radio buttons; through addChangeListener it
	 * also becomes the stored listener.
	 */
	public void addExtraChangeListener(SelectionListener listener) {
		radioInlineUpdatable.addSelectionListener(listener);
		this.addChangeListener(listener);
	}
	@Override
	public void addChangeListener(SelectionListener listener) {
		this.listener = listener;
		// The superclass attaches it only to the radio buttons that exist now; buttons added later
		// do not get it.
		super.addChangeListener(this.listener);
	}

	public void removeChangeListener() {
		// Does nothing when no listener was stored, and detaches only from the radio buttons, so
		// the check box keeps any listener added by addExtraChangeListener.
		if (listener != null) super.removeChangeListener(listener);
	}
	
	@Override
	public void reset() {
		super.reset();
		// After the radio buttons are reset, the check box background also returns to the system
		// widget colour.
		radioInlineUpdatable.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
	}
}
