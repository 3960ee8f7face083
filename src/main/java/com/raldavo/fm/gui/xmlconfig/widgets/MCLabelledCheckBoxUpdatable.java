package com.raldavo.fm.gui.xmlconfig.widgets;

import com.raldavo.fm.gui.listener.CheckBoxSelectionChangeListener;
import com.raldavo.fm.gui.xmlconfig.ControlHashMap;
import com.raldavo.fm.util.FMConstants;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * This class represents a check box, with label, plus a second check box whose state is output under the
 * variable name with the suffix "_E".
 * 
 */
public class MCLabelledCheckBoxUpdatable extends MCLabelledCheckBox implements IMCUpdatable {

	protected Button checkBoxUpdatable;

	public MCLabelledCheckBoxUpdatable(Composite parent, int style) {
		super(parent, style);

	}

	/**
	 * This method initializes this
	 * 
	 * Creates and instantiates the various components of the panel
	 */
	public MCLabelledCheckBoxUpdatable(Composite parent, int style, String labelText) {
		super(parent, style, labelText);
	}

	/**
	 * Builds this control
	 * 
	 * @param parent
	 *            the parent in whom the control is to be put
	 * @param guiID
	 *            the id for this control
	 * @param labelText
	 *            the text for the label for this control
	 * @param outputVar
	 *            the output variable name
	 * @param defaultVal
	 *            the initial selection of the check box
	 */
	public static MCLabelledCheckBoxUpdatable buildFromXML(Composite parent, String guiID, String labelText, String outputVar,
			boolean defaultVal) {
		MCLabelledCheckBoxUpdatable control = new MCLabelledCheckBoxUpdatable(parent, SWT.NONE, labelText);
		control.setControlIdentifiers(guiID, outputVar);
		control.setValue(defaultVal);
		return control;
	}

	/**
	 * This method creates the contents of this panel, adding the updatable check box after the parent's controls.
	 */
	@Override
	protected void createContents() {
		// The parent constructor calls this, so the field is assigned before this class's field
		// initialisers run. checkBoxUpdatable must keep having no initialiser, or it would be
		// reset to null after super() returns.
		super.createContents();

		checkBoxUpdatable = new Button(this, SWT.CHECK);

		// The width hint is DeviceConfigCheckBoxwidth with default height.
		GridData data2 = new GridData(FMConstants.DeviceConfigCheckBoxwidth, SWT.DEFAULT);
		checkBoxUpdatable.setLayoutData(data2);

		pack();

	}

	@Override
	public HashMap<String, String> getNVPOutput() {
		HashMap<String, String> resultNVPVars = new HashMap<String, String>();

		String nvpValue = checkBoxUpdatable.getSelection() ? "1" : "0";
		// The second box is written under the output name plus "_E", so "Mode" gives "Mode_E". The
		// parent's entries are then copied in.
		resultNVPVars.put((String) getData("nvpOutput") + "_E", nvpValue);

		HashMap<String, String> parentNvpOut = super.getNVPOutput();
		for (String key : parentNvpOut.keySet()) {
			resultNVPVars.put(key, parentNvpOut.get(key));
		}

		return resultNVPVars;
	}

	@Override
	/**
	 * Adds this control to the control hash, so it can be easily found by guiID
	 */
	public void addToControlHashes(ControlHashMap controlHash, HashMap<String, MCConfigComposite> configCompositeHash) {
		super.addToControlHashes(controlHash, configCompositeHash);

		if (controlGUIID != null) {
			// The second box is registered under the GUI ID plus "_E". The parent call has already
			// handled the main box and any missing-ID logging.
			controlHash.put(controlGUIID + "_E", checkBoxUpdatable);
		}
		else {
			log.error("Control's GUIID is not set!");
		}
	}

	@Override
	public boolean getControlUpdatable() {
		return checkBoxUpdatable.getSelection();
	}

	@Override
	public void setControlUpdatable(boolean value) {
		checkBoxUpdatable.setSelection(value);

	}

	@Override
	public void addCheckBoxChangeListener(CheckBoxSelectionChangeListener listener) {
		checkBoxUpdatable.addSelectionListener(listener);
	}

	/**
	 * This listens to both boxes, whereas addCheckBoxChangeListener covers only the second.
	 */
	public void addExtraChangeListener(SelectionListener listener) {
		checkBoxUpdatable.addSelectionListener(listener);
		checkBox.addSelectionListener(listener);
	}

	@Override
	public void reset() {
		super.reset();
		checkBoxUpdatable.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
	}
}
