/*
 * Extends the labelled text box with a check box that marks the value as updatable, and reports
 * that check box as an extra NVP beside the text value. The constructor always makes the text box
 * editable with an empty default. The parent constructor calls the overridden createContents,
 * which adds the check box as the third grid column after the label and text box.
 */
package com.raldavo.fm.gui.xmlconfig.widgets;

import com.raldavo.fm.gui.listener.CheckBoxSelectionChangeListener;
import com.raldavo.fm.util.FMConstants;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class DeviceConfigLabelledTextBoxUpdatable extends DeviceConfigLabelledTextBox implements
		IMCUpdatable {
	
	protected Button checkBoxUpdatable;
	
	public static DeviceConfigLabelledTextBoxUpdatable buildFromXML(Composite parent, String guiID, String labelID, String outputVar,int max, boolean isMulti) {
		DeviceConfigLabelledTextBoxUpdatable control = new DeviceConfigLabelledTextBoxUpdatable(parent,SWT.NONE,labelID,max,isMulti);
		control.setControlIdentifiers(guiID, outputVar);
		return control;
	}

	public DeviceConfigLabelledTextBoxUpdatable(Composite parent, int style, String labelText, int max, boolean isMulti) {
		super(parent, style, labelText, max,true, isMulti,"");
	}

	@Override
	public void addCheckBoxChangeListener(CheckBoxSelectionChangeListener listener) {
		checkBoxUpdatable.addSelectionListener(listener);
	}
	
	@Override	
	protected void createContents() {	
		// Runs inside the superclass constructor; checkBoxUpdatable has no field initializer, so
		// this assignment is not overwritten afterwards.
		super.createContents();		
		checkBoxUpdatable = new Button(this,SWT.CHECK);
		// DeviceConfigCheckBoxwidth wide, default height.
		checkBoxUpdatable.setLayoutData(new GridData(FMConstants.DeviceConfigCheckBoxwidth,SWT.DEFAULT));
		pack();		
	}

	@Override
	public void reset() {
		super.reset();
		// Restores the system widget background on the check box.
		checkBoxUpdatable.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));		
	}

	@Override
	public boolean getControlUpdatable() {
		return checkBoxUpdatable.getSelection();
	}
	
	@Override
	public HashMap<String, String> getNVPOutput() {
		HashMap<String,String> resultNVPVars = new HashMap<String,String>();	
		// For output variable "Speed", a checked box yields "Speed_E"="1"; the parent then adds
		// "Speed" with the text value, overwriting any same key.
		String nvpValue = checkBoxUpdatable.getSelection()?("1"):("0");		
		resultNVPVars.put((String) this.getData("nvpOutput")+"_E", nvpValue);	
		HashMap<String, String> parentNvpOut = super.getNVPOutput();
		for (String key : parentNvpOut.keySet()) {
			resultNVPVars.put(key, parentNvpOut.get(key));
		}
		return resultNVPVars;
	}

	@Override
	public void setControlUpdatable(boolean value) {
		checkBoxUpdatable.setSelection(value);		
	}
	
}
