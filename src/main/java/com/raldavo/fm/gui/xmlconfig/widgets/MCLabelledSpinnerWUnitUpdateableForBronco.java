/*
 * Adds an updatable check box to the Double-bounded labelled spinner-with-unit control, mirroring
 * the integer version. The buildFromXML factories build the control, set its identifiers and seed
 * the value with min. createContents places the check box after the inherited widgets. The flag is
 * published under the output name plus "_E" in getNVPOutput, and under the GUI ID plus "_E" in
 * addToControlHashes. setEnabled, listener registration and reset include the box.
 */
package com.raldavo.fm.gui.xmlconfig.widgets;

import com.raldavo.fm.gui.listener.CheckBoxSelectionChangeListener;
import com.raldavo.fm.gui.xmlconfig.ControlHashMap;
import com.raldavo.fm.util.FMConstants;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class MCLabelledSpinnerWUnitUpdateableForBronco extends MCLabelledSpinnerWUnitForBronco implements IMCUpdatable {
	
	/**
	 * Its selection is the updatable flag; it exists only after createContents has run.
	 */
	private Button spinnerUpdatable;
	
	public MCLabelledSpinnerWUnitUpdateableForBronco(Composite parent, int style) {
		super(parent, style);
	}
	
	public MCLabelledSpinnerWUnitUpdateableForBronco(Composite parent, int style,
			String labelText, String unitLabelText, Double min, Double max, int precision) {
		super(parent, style, labelText, unitLabelText, min, max, precision);
	}
	
	public MCLabelledSpinnerWUnitUpdateableForBronco(Composite parent, int style,
			String labelText, String unitLabelText, Double min, Double max, int precision, boolean isAlarm) {
		super(parent, style, labelText, unitLabelText, min, max, precision, isAlarm);
	}
	
	public MCLabelledSpinnerWUnitUpdateableForBronco(Composite parent, int style,
			String labelText, String unitLabelText, Double min,
			Double max, Double excludeMin, Double excludeMax, int precision,
			boolean isAlarm) {
		super(parent, style, labelText, unitLabelText, min, max, excludeMin, excludeMax, precision, isAlarm);
	}
	
	/**
	 * The seed value is String.valueOf on a Double, so a min of 5 becomes "5.0" and 0.25 becomes
	 * "0.25". When min is null, no value is set.
	 */
	public static MCLabelledSpinnerWUnitForBronco buildFromXML(Composite parent,
			String guiID, String labelID, String unitLabelID,
			String outputVar, Double min, Double max, int precision) {
		MCLabelledSpinnerWUnitForBronco control = 
			new MCLabelledSpinnerWUnitUpdateableForBronco(parent, SWT.NONE, labelID, unitLabelID, min, max, precision);
		control.setControlIdentifiers(guiID, outputVar);
		if (min != null) {
			control.setNVPValue(String.valueOf(min));
		}
		return control;
	}
	
	/**
	 * Same as above, but also forwards isAlarm.
	 */
	public static MCLabelledSpinnerWUnitForBronco buildFromXML(Composite parent,
			String guiID, String labelID, String unitLabelID, String outputVar, Double min,
			Double max, int precision, boolean isAlarm) {
		MCLabelledSpinnerWUnitForBronco control = 
			new MCLabelledSpinnerWUnitUpdateableForBronco(parent, SWT.NONE, labelID, unitLabelID, min, max, precision, isAlarm);
		control.setControlIdentifiers(guiID, outputVar);
		if (min != null) {
			control.setNVPValue(String.valueOf(min));
		}
		return control;
	}
	
	/**
	 * The exclusion bounds go only to the constructor; min is still used as the starting value,
	 * with no check against them here.
	 */
	public static MCLabelledSpinnerWUnitForBronco buildFromXML(Composite parent,
			String guiID, String labelID, String unitLabelID,
			String outputVar, Double min, Double max, Double excludeMin,
			Double excludeMax, int precision, boolean isAlarm) {
		MCLabelledSpinnerWUnitForBronco control = new MCLabelledSpinnerWUnitUpdateableForBronco(parent, SWT.NONE, labelID, unitLabelID, min, max, excludeMin, excludeMax, precision, isAlarm);
		control.setControlIdentifiers(guiID, outputVar);
		if (min != null) {
			control.setNVPValue(String.valueOf(min));
		}		
		return control;
	}
	
	protected void createContents() {
		// The inherited widgets must exist first so the check box follows them in the composite.
		super.createContents();		
		spinnerUpdatable = new Button(this, SWT.CHECK);
		// Uses the shared check-box width, the SWT default height and a 22-pixel left indent.
		GridData gridData = new GridData(FMConstants.DeviceConfigCheckBoxwidth, SWT.DEFAULT);
		gridData.horizontalIndent=22;
		spinnerUpdatable.setLayoutData(gridData);
		pack();
	}
	
	@Override
	public HashMap<String, String> getNVPOutput() {
		// The "_E" flag entry is added before the parent's entries are copied in, so a parent key
		// of the same name would overwrite it. With output "gain" and the box cleared, the map
		// gets "gain_E" -> "0".
		HashMap<String,String> resultNVPVars = new HashMap<String,String>();
		String nvpValue;
		nvpValue = spinnerUpdatable.getSelection()?"1":"0";
		resultNVPVars.put((String)getData("nvpOutput")+ "_E", nvpValue);
		HashMap<String, String> parentNvpOut = super.getNVPOutput();
		Object[] keys=parentNvpOut.keySet().toArray();
		for(int i=0;i<keys.length;i++) {
			resultNVPVars.put((String)keys[i], parentNvpOut.get((String) keys[i]));
		}				
		return resultNVPVars;
	}
	
	public void addModifyListener(ModifyListener listener, SelectionListener selectionListener) {
		// The selection listener watches the check box, and the modify listener is handed to the
		// base value control.
		spinnerUpdatable.addSelectionListener(selectionListener);
		super.addModifyListener(listener);		
	}
	
	public void addToControlHashes(ControlHashMap controlHash, HashMap<String, MCConfigComposite> configCompositeHash) {
		super.addToControlHashes(controlHash, configCompositeHash);
		// The "_E" suffix matches getNVPOutput, so the box can be found by the same key. With a
		// null GUI ID it is only logged, and the box is left out of the map.
		if (controlGUIID != null) {
			controlHash.put(controlGUIID + "_E", spinnerUpdatable);
		} else {
			this.log.error("Control's GUIID is not set!");
		}
	}

	@Override
	public boolean getControlUpdatable() {
		// Reads the flag directly from the check box, so no copy of it can go stale.
		return spinnerUpdatable.getSelection();
	}

	@Override
	public void setControlUpdatable(boolean value) {
		spinnerUpdatable.setSelection(value);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Covers the label, the value text box and the check box only; the base setEnabled is not
		// invoked.
		this.getVariableLabel().setEnabled(enabled);
		this.valueTextBox.setEnabled(enabled);
		this.spinnerUpdatable.setEnabled(enabled);
	}

	@Override
	public void addCheckBoxChangeListener(
			CheckBoxSelectionChangeListener listener) {
		this.spinnerUpdatable.addSelectionListener(listener);
		
	}
	
	@Override
	public void reset() {
		// The base reset runs first, then the check box background is restored to the system
		// widget colour; its selection is not touched here.
		super.reset();
		spinnerUpdatable.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
	}

}
