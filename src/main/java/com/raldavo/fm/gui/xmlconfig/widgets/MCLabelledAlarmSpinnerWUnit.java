package com.raldavo.fm.gui.xmlconfig.widgets;

import com.raldavo.fm.gui.listener.TextBoxFocusListener;
import com.raldavo.fm.gui.xmlconfig.ControlHashMap;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.text.ParseException;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * This control represents a labelled text box for a numeric value with an optional unit.
 * 
 */
public class MCLabelledAlarmSpinnerWUnit extends MCConfigComposite {
	/**
	 * The label text ends in ":", and the unit label goes into it when one is given.
	 * TextBoxFocusListener reads it as its first argument.
	 */
	protected Label variableLabel;
	protected Text valueTextBox;
	private int precision;
	private Integer min;
	private Integer max;
	private Integer excludeMin;
	private Integer excludeMax;
	private boolean isAlarm = false;
	private boolean isConfirmed;// whether the field has already been confirmed by the user

	private TextBoxFocusListener textBoxFocusListener;

	public MCLabelledAlarmSpinnerWUnit(Composite parent, int style) {
		super(parent, style);

		GridLayout gridLayout = new GridLayout();

		gridLayout.numColumns = 3;
		setLayout(gridLayout);

		createContents();
	}

	@Override
	public void reset() {
		valueTextBox.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
	}

	public MCLabelledAlarmSpinnerWUnit(Composite parent, int style, String labelText, String unitLabelText, Integer min, Integer max,
			int precision) {
		super(parent, style);
		this.min = min;
		this.max = max;

		this.precision = precision;

		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 2;
		gridLayout.numColumns = 3;
		setLayout(gridLayout);

		createContents();

		// Without a unit the label reads "text:". With one it reads "text (unit):", so "Level" and
		// "m" give "Level (m):".
		String unit = ":";

		if (unitLabelText != null && unitLabelText.length() > 0) {
			unit = " (" + unitLabelText + "):";
		}

		variableLabel.setText(labelText + unit);

	}

	public MCLabelledAlarmSpinnerWUnit(Composite parent, int style, String labelText, String unitLabelText, Integer min, Integer max,
			Integer excludeMin, Integer excludeMax, int precision, boolean isAlarm) {
		super(parent, style);
		this.min = min;
		this.max = max;

		this.precision = precision;
		this.isAlarm = isAlarm;
		this.excludeMax = excludeMax;
		this.excludeMin = excludeMin;

		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 2;

		gridLayout.numColumns = 3;
		setLayout(gridLayout);

		createContents();

		String unit = ":";

		if (unitLabelText != null && unitLabelText.length() > 0) {
			unit = " (" + unitLabelText + "):";
		}

		variableLabel.setText(labelText + unit);

	}

	/**
	 * Builds this control
	 * 
	 * @param parent
	 *            the parent in whom the control is to be put
	 * @param guiID
	 *            the id for this control
	 * @param labelID
	 *            the field for the label for this control
	 * @param outputVar
	 *            the output variable name
	 */
	public static MCLabelledAlarmSpinnerWUnit buildFromXML(Composite parent, String guiID, String labelID, String unitLabelID,
			String outputVar, Integer min, Integer max, int precision) {
		MCLabelledAlarmSpinnerWUnit control = new MCLabelledAlarmSpinnerWUnit(parent, SWT.NONE, labelID, unitLabelID, min, max, precision);

		control.setControlIdentifiers(guiID, outputVar);

		// The box starts at min when min is given, formatted to the configured precision.
		// Otherwise it is left empty.
		if (min != null) {
			control.setNVPValue(String.valueOf(min));
		}
		return control;
	}

	/**
	 * Builds this control
	 * 
	 * @param parent
	 *            the parent in whom the control is to be put
	 * @param guiID
	 *            the id for this control
	 * @param labelID
	 *            the field for the label for this control
	 * @param outputVar
	 *            the output variable name
	 */
	public static MCLabelledAlarmSpinnerWUnit buildFromXML(Composite parent, String guiID, String labelID, String unitLabelID,
			String outputVar, Integer min, Integer max, Integer excludeMin, Integer excludeMax, int precision, boolean isAlarm) {
		MCLabelledAlarmSpinnerWUnit control = new MCLabelledAlarmSpinnerWUnit(parent, SWT.NONE, labelID, unitLabelID, min, max,
				excludeMin, excludeMax, precision, isAlarm);

		control.setControlIdentifiers(guiID, outputVar);

		if (min != null) {
			control.setNVPValue(String.valueOf(min));
		}
		return control;
	}

	/**
	 * Adds a range-checking focus listener to the text box, once, using the configured limits.
	 * 
	 * @param originalValue
	 *            the original value of the field
	 */
	public void addFocusListener(String originalValue) {
		// Only the first call installs a listener. Later calls keep the existing one, whose
		// original value is then updated only through setNVPValue.
		if (excludeMin != null) {
			if (textBoxFocusListener == null) {
				// This branch unboxes min, max and excludeMax as well, so all four limits must be
				// set whenever excludeMin is.
				textBoxFocusListener = new TextBoxFocusListener(variableLabel.getText(), min.intValue(), max.intValue(),
						excludeMin.intValue(), excludeMax.intValue(), precision,
						Util.showPrecision(originalValue, precision), isAlarm);
				valueTextBox.addFocusListener(textBoxFocusListener);
			}
		} else {
			// Without exclusion limits, a listener is installed only when min is set, and max must
			// then be set too. The last argument is always true here, whatever isAlarm holds.
			if (min != null && textBoxFocusListener == null) {
				textBoxFocusListener = new TextBoxFocusListener(variableLabel.getText(), min.intValue(), max.intValue(), precision,
						Util.showPrecision(originalValue, precision), true);
				valueTextBox.addFocusListener(textBoxFocusListener);
			}
		}
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		valueTextBox.addFocusListener(listener);
	}

	@Override
	public void addModifyListener(ModifyListener listener) {
		valueTextBox.addModifyListener(listener);
	}

	/**
	 * Adds a range-checking focus listener to the text box using the given limits.
	 * 
	 * @param originalValue
	 *            the original value of the field
	 */
	public void addFocusListener(String originalValue, int min, int max, int excludeMin, int excludeMax) {
		// Replaces the stored listener, so setNVPValue resets only this one; any earlier listener
		// stays attached.
		textBoxFocusListener = new TextBoxFocusListener(variableLabel.getText(), min, max, excludeMin, excludeMax,
				precision, Util.showPrecision(originalValue, precision));
		valueTextBox.addFocusListener(textBoxFocusListener);
	}

	/**
	 * Sets the nvpValue of the contained control to be the specified value
	 * 
	 * @param value
	 *            the value to put into the control.
	 */
	@Override
	public void setNVPValue(String value) {
		// The box shows the value formatted to the precision. The stored listener's original value
		// is reset to that same formatted text.
		value = Util.showPrecision(value, this.precision);
		valueTextBox.setText(value);
		if (textBoxFocusListener != null) {
			textBoxFocusListener.resetOriginal(value);
		}
	}

	@Override
	public String getNVPValue() {
		// Blank or whitespace-only input yields "" without a parse attempt.
		String originalStringValue = valueTextBox.getText().trim();
		if (originalStringValue.length() == 0) {
			return "";
		}

		String NVPValue = originalStringValue;
		try {
			// This converts the displayed precision form back to the stored form. If parsing
			// fails, the error is logged and the trimmed text is returned unchanged.
			NVPValue = Util.getStringWithoutPrecision(originalStringValue, this.precision);
		} catch (ParseException e) {
			log.error("Error: ", e);
		}
		return NVPValue;
	}

	@Override
	public void setEnabled(boolean enabled) {
		variableLabel.setEnabled(enabled);
		valueTextBox.setEnabled(enabled);
	}

	/**
	 * This method initializes this box
	 */
	protected void createContents() {
		variableLabel = new Label(this, SWT.NONE);
		variableLabel.setText("label");

		valueTextBox = new Text(this, SWT.BORDER);
		valueTextBox.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		valueTextBox.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				try {
					// Any edit restores the original foreground colour, the same one reset()
					// applies. Exceptions from setting it are ignored.
					valueTextBox.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
				} catch (Exception ex) {
				// ignore
				}

			}

		});

	}

	/**
	 * Sets the selection (caret position) of the text box.
	 * 
	 * @param defaultVal
	 *            the position to set the text box selection to
	 * **/
	public void setSpinnerDefault(int defaultVal) {
		valueTextBox.setSelection(defaultVal);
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
			// The text box, not this composite, is registered in controlHash. Without a GUI ID,
			// nothing is registered in either map.
			controlHash.put(controlGUIID, valueTextBox);
		}
		else {
			log.error("Control's GUIID is not set!");
		}
	}

	@Override
	public HashMap<String, String> getNVPOutput() {
		HashMap<String, String> resultNVPVars = new HashMap<String, String>();

		String nvpValue = getModifiedNVPValue();

		// The key is the output name stored as "nvpOutput". Superclass entries are copied in
		// afterwards and replace any entry with the same key.
		resultNVPVars.put((String) getData("nvpOutput"), nvpValue);

		HashMap<String, String> parentNvpOut = super.getNVPOutput();
		for (String key : parentNvpOut.keySet()) {
			resultNVPVars.put(key, parentNvpOut.get(key));
		}

		return resultNVPVars;
	}

	public void dispose() {
		super.dispose();
	}

	@Override
	protected void checkSubclass() {
	}

	@Override
	public boolean getControlChanged() {
		// The "ValueChanged" flag is read from the text box's data. If it was never set, the
		// control counts as unchanged.
		Boolean changed = (Boolean) valueTextBox.getData("ValueChanged");
		if (changed != null) {
			return changed;
		}
		else
			return false;
	}

	public boolean isConfirmed() {
		return isConfirmed;
	}

	public void setConfirmed(boolean isConfirmed) {
		this.isConfirmed = isConfirmed;
	}
}
