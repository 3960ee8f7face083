package com.raldavo.fm.gui.xmlconfig.widgets;

import com.raldavo.fm.gui.xmlconfig.ControlHashMap;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * This class represents a check box, with label.
 * 
 */
public class MCLabelledCheckBox extends MCConfigComposite {

	protected Label variableLabel;

	protected Button checkBox;

	/**
	 * This method adds the specified listener as a selection listener to the check box
	 * 
	 * @param listener
	 *            the listener to add
	 */
	@Override
	public void addChangeListener(SelectionListener listener) {
		checkBox.addSelectionListener(listener);
	}

	/**
	 * This method adds the specified listener as a selection listener to the check box
	 * 
	 * @param listener
	 *            the listener to add
	 */
	public void addSelectionListener(SelectionListener listener) {
		checkBox.addSelectionListener(listener);
	}

	public MCLabelledCheckBox(Composite parent, int style) {
		super(parent, style);

		GridLayout gridLayout = new GridLayout();

		gridLayout.numColumns = 3;
		setLayout(gridLayout);

		createContents();
	}

	public void reset() {
		checkBox.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		;
	}

	/**
	 * data must be an MCLabelledCheckBox. This box is enabled only while that box is unchecked.
	 */
	public void notify(Object data) {
		MCLabelledCheckBox box = (MCLabelledCheckBox) data;

		boolean enabled = !box.isSelected();
		setEnabled(enabled);
		if (!enabled) {
			// setSelection does not fire selection listeners in SWT, so the cleared state is
			// announced by firing a Selection event by hand.
			checkBox.setSelection(false);
			checkBox.notifyListeners(SWT.Selection, new Event());

		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		variableLabel.setEnabled(enabled);
		checkBox.setEnabled(enabled);
	}

	/**
	 * This method initializes this
	 * 
	 * Creates and instantiates the various components of the panel
	 */
	public MCLabelledCheckBox(Composite parent, int style, String labelText) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 1;

		// Four columns hold the label, the check box, the filler label and, in the updatable
		// subclass, the second check box. The two-argument constructor uses three.
		gridLayout.numColumns = 4;
		setLayout(gridLayout);

		createContents();

		variableLabel.setText(labelText);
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
	public static MCLabelledCheckBox buildFromXML(Composite parent, String guiID, String labelText, String outputVar, boolean defaultVal) {
		MCLabelledCheckBox control = new MCLabelledCheckBox(parent, SWT.NONE, labelText);
		control.setControlIdentifiers(guiID, outputVar);
		// setValue does not call triggerEvent, unlike setNVPValue.
		control.setValue(defaultVal);
		return control;
	}

	/**
	 * This method creates the contents of this panel.
	 */
	protected void createContents() {
		variableLabel = new Label(this, SWT.NONE);
		variableLabel.setText("label");

		checkBox = new Button(this, SWT.CHECK);
		checkBox.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				triggerEvent();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});

		// empty label filling the next grid cell
		new Label(this, SWT.NONE);

	}

	public void setValue(boolean value) {
		checkBox.setSelection(value);
	}

	public boolean isSelected() {
		return checkBox.getSelection();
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
	public String getNVPValue() {
		// Selection is written as "1" or "0", the only two values setNVPValue accepts.
		return checkBox.getSelection() ? "1" : "0";
	}

	@Override
	public HashMap<String, String> getNVPOutput() {
		HashMap<String, String> resultNVPVars = new HashMap<String, String>();

		String nvpValue = getModifiedNVPValue();

		resultNVPVars.put((String) getData("nvpOutput"), nvpValue);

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
		if (controlGUIID != null) {
			configCompositeHash.put(controlGUIID, this);
			controlHash.put(controlGUIID, checkBox);
		}
		else {
			log.error("Control's GUIID is not set!");
		}

	}

	@Override
	public void setNVPValue(String value) {
		// Any other text, such as "true", is logged and thrown as a RuntimeException. A null value
		// throws on equals.
		if (value.equals("1")) {
			checkBox.setSelection(true);
		}
		else if (value.equals("0")) {
			checkBox.setSelection(false);
		}
		else {
			log.error("Checkbox value set to neither true nor false " + controlGUIID + " : " + value);
			throw new RuntimeException("Checkbox value set to neither true nor false " + controlGUIID + " : " + value);
		}

		// triggerEvent runs for either accepted value, whether or not the selection actually
		// changed.
		triggerEvent();
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	public boolean getControlChanged() {
		// If "ValueChanged" was never set on the check box, the control counts as unchanged.
		Boolean changed = (Boolean) checkBox.getData("ValueChanged");
		if (changed != null) {
			return changed;
		}
		else
			return false;
	}

	@Override
	protected void checkSubclass() {
	}
}
