/*
 * Builds a labelled numeric entry: a Label reading "name (unit):" next to a bordered Text box,
 * laid out in a three-column grid through createContents. Values come in through setNVPValue,
 * which formats them with the control's precision. They go out through getNVPValue, which strips
 * that formatting back out. An optional TextBoxFocusListener, built from the Integer min, max and
 * optional excluded range, watches the text box and is told the new original value whenever
 * setNVPValue runs. The buildFromXML factories set the GUI id and output variable, so that
 * addToControlHashes can later register the control and its text box under that id.
 */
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Control: MCLabelledSpinnerWUnit
 * Base Class: MCConfigComposite
 * 
 * This control is a spinner with variable name and variable units.
 * 
 */

public class MCLabelledSpinnerWUnit extends MCConfigComposite {
	private Label variableLabel;
	protected Text valueTextBox;

	/**
	 * Passed to Util.showPrecision and Util.getStringWithoutPrecision on every write and read of
	 * the text box, so changing it between a set and a get changes how the same text is converted.
	 */
	private int precision;

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public Integer getMin() {
		return min;
	}

	public void setMin(Integer min) {
		this.min = min;
	}

	public Integer getMax() {
		return max;
	}

	public void setMax(Integer max) {
		this.max = max;
	}

	/**
	 * Inclusive bounds handed to the focus listener; when both min and excludeMin are null,
	 * addFocusListener(String) attaches nothing.
	 */
	private Integer min;
	private Integer max;
	/**
	 * Optional excluded sub-range; a non-null excludeMin alone selects the exclusive-range
	 * listener in addFocusListener(String), even if min is null.
	 */
	private Integer excludeMin;
	private Integer excludeMax;
	private boolean isAlarm=false;
	private boolean isConfirmed;
	public String getTextBoxVlaue() {
		return valueTextBox.getText().trim();
	
	}

	public void setTextBoxVlaue(String textBoxVlaue) {
		this.valueTextBox.setText(textBoxVlaue);
	}

	private TextBoxFocusListener textBoxFocusListener;
	private String textBoxVlaue;

	/**
	 * Bare constructor: leaves min and max null, precision 0 and the label reading "label", and
	 * unlike the other constructors keeps the default margin height.
	 */
	public MCLabelledSpinnerWUnit(Composite parent, int style) {
		super(parent, style); // MCConfigComposite

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		setLayout(gridLayout);

		createContents();
	}

	@Override
	public void reset() {
		valueTextBox.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
	}

	public MCLabelledSpinnerWUnit(Composite parent, int style,
			String labelText, String unitLabelText, Integer min, Integer max, int precision) {
		this(parent, style, labelText, unitLabelText, min, max, precision, false);

	}
	
	public MCLabelledSpinnerWUnit(Composite parent, int style,
			String labelText, String unitLabelText, Integer min, Integer max,int precision,boolean isAlarm) {
		super(parent, style); // MCConfigComposite
		this.min = min;
		this.max = max;
		this.precision = precision;
		this.isAlarm=isAlarm;

		// set the number of columns
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 2;
		gridLayout.numColumns = 3;
		setLayout(gridLayout);

		createContents();

		// Example: labelText "Flow" with unitLabelText "lpm" gives "Flow (lpm):"; a null or empty
		// unit gives "Flow:".
		String unit = ":";
		if (unitLabelText != null && unitLabelText.length() > 0) {
			unit = " (" + unitLabelText + "):";
		}
		getVariableLabel().setText(labelText + unit);
	}

	// Reset the label
	public void resetUnit(String newUnit) {
		// Replaces the whole label text, not only the unit part, then fires SWT.Selection on the
		// label with data true so listeners on the label see the change; a focus listener created
		// earlier keeps the label string it was given.
		getVariableLabel().setText(newUnit);

		Event event = new Event();
        event.data = true;
		getVariableLabel().notifyListeners(SWT.Selection, event);
	}
	
	public MCLabelledSpinnerWUnit(Composite parent, int style,
			String labelText, String unitLabelText, Integer min, Integer max,Integer excludeMin, Integer excludeMax,
			int precision, boolean isAlarm) {
		super(parent, style); // MCConfigComposite
		this.min = min;
		this.max = max;
		this.precision = precision;
		this.isAlarm=isAlarm;
		this.excludeMax=excludeMax;
		this.excludeMin=excludeMin;

		// set the number of columns
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 2;
		gridLayout.numColumns = 3;
		setLayout(gridLayout);
		
		createContents();

		String unit = ":";
		if (unitLabelText != null && unitLabelText.length() > 0) {
			unit = " (" + unitLabelText + "):";
		}
		getVariableLabel().setText(labelText + unit);
	}

	public static MCLabelledSpinnerWUnit buildFromXML(Composite parent,
			String guiID, String labelID, String unitLabelID, String outputVar,
			Integer min, Integer max, int precision) {
		return buildFromXML(parent, guiID, labelID, unitLabelID, outputVar, min, max, precision,false);
		
	}
	
    public static MCLabelledSpinnerWUnit buildFromXML(Composite parent,
            String guiID, String labelID, String unitLabelID, String outputVar,
            Integer min, Integer max, int precision, boolean isAlarm) {
        MCLabelledSpinnerWUnit control = new MCLabelledSpinnerWUnit(parent, SWT.NONE, labelID, unitLabelID,min, max, precision, isAlarm);
        control.setControlIdentifiers(guiID, outputVar);
        // Seeds the text box with min as its starting value, formatted by setNVPValue (min 5
        // becomes "5" before formatting); with a null min the box stays empty.
        if(min!=null)
        	control.setNVPValue(String.valueOf(min));
        return control;
    
    }
    
    public static MCLabelledSpinnerWUnit buildFromXML(Composite parent,
            String guiID, String labelID, String unitLabelID, String outputVar,
            Integer min, Integer max,Integer excludeMin, Integer excludeMax,int precision, boolean isAlarm) {
        MCLabelledSpinnerWUnit control = new MCLabelledSpinnerWUnit(parent, SWT.NONE, labelID, unitLabelID,min, max,excludeMin, excludeMax, precision, isAlarm);
        control.setControlIdentifiers(guiID, outputVar);
        if(min!=null)
        	control.setNVPValue(String.valueOf(min));
        return control;
    
    }
	

	/**
	 * adds a focus listener with self configured min and max values (set when
	 * buildFromXML() was called)
	 * 
	 * @param originalValue
	 */
	public void addFocusListener(String originalValue) {
		// The exclusive range takes priority; the null check on textBoxFocusListener means
		// repeated calls attach only one listener, which keeps the original value from the first
		// call.
		if(excludeMin!=null){
			if(textBoxFocusListener==null){
				textBoxFocusListener = new TextBoxFocusListener(
						getVariableLabel().getText(), min,max,excludeMin,excludeMax,precision,
						Util.showPrecision(originalValue, precision),isAlarm);
				valueTextBox.addFocusListener(textBoxFocusListener);
			}
		}
		else if (min != null) {
			if (textBoxFocusListener == null) {
				textBoxFocusListener = new TextBoxFocusListener(
						getVariableLabel().getText(), min, max,precision,
						Util.showPrecision(originalValue, precision),isAlarm);
				valueTextBox.addFocusListener(textBoxFocusListener);
			}
		}
	}

	/**
	 * adds a custom focus listener to the text box of this control
	 * 
	 * @param listener
	 */
	public void addFocusListener(FocusListener listener) {
		valueTextBox.addFocusListener(listener);
	}
	
	public void addModifyListener(ModifyListener listener)
	{
		valueTextBox.addModifyListener(listener);
	}

	/**
	 * adds a focus listener with custom min and max values
	 * 
	 * @param min
	 * @param max
	 */
	public void addFocusListener(String originalValue, int min, int max, int excludeMin, int excludeMax) {
		// Always builds a new listener from the given bounds, without the isAlarm flag, and adds
		// it; the field then points only at the newest one, so removeFocusListener can detach only
		// that one.
		textBoxFocusListener = new TextBoxFocusListener(
				getVariableLabel().getText(), min, max,excludeMin,excludeMax,precision,
				Util.showPrecision(originalValue, precision));
		valueTextBox.addFocusListener(textBoxFocusListener);
	}

	/**
	 * adds a focus listener with custom min and max values, doesn't allow an
	 * exlusive range
	 * 
	 * @param min
	 * @param max
	 */
	public void addFocusListener(String originalValue, int min, int max) {
		textBoxFocusListener = new TextBoxFocusListener(
				getVariableLabel().getText(), min, max,precision,
				Util.showPrecision(originalValue, precision));
		valueTextBox.addFocusListener(textBoxFocusListener);
	}

	public void removeFocusListener() {
		// Detaches the listener but leaves the field set, so setNVPValue still calls resetOriginal
		// on it and addFocusListener(String) will not attach a new one.
		if (textBoxFocusListener != null)
			valueTextBox.removeFocusListener(textBoxFocusListener);
	}

	/**
	 * sets the text Box value for this MCLabelledSpinnerWUnit
	 */
	@Override
	public void setNVPValue(String value) {
		// Formatting comes before both updates so the listener's original value matches exactly
		// what the box shows.
		value = Util.showPrecision(value, precision);
		valueTextBox.setText(value);

		if (textBoxFocusListener != null)
			textBoxFocusListener.resetOriginal(value);
	}

	/**
	 * returns the text box value for this MCLabelledSpinnerWUnit
	 */
	@Override
	public String getNVPValue() {
		String originalStringValue=valueTextBox.getText().trim();
		// An empty or all-blank box yields "" without any parsing.
		if(originalStringValue.length()==0)return "";
		String NVPValue=originalStringValue;
		try {
			 NVPValue = Util.getStringWithoutPrecision(originalStringValue,
						precision);
		} catch (ParseException e) {
			// On a ParseException the error is logged and the trimmed text is returned
			// unconverted.
			log.error("Error: ", e);
		}
		return NVPValue;
	}

	/**
	 * sets all the controls in this MCLabelledSpnnerWUnit enabled or disabled
	 * 
	 * @param enabled
	 */
	public void setEnabled(boolean enabled) {
		getVariableLabel().setEnabled(enabled);
		valueTextBox.setEnabled(enabled);
	}

	/**
	 * sets the enable state of just the text box.
	 * 
	 * @param enabled
	 */
	public void setTextEnabled(boolean enabled) {
		valueTextBox.setEnabled(enabled);
	}

	/**
	 * creates the label and the value text box
	 */
	protected void createContents() {
		// label the spinner
		setVariableLabel(new Label(this, SWT.NONE));
		getVariableLabel().setText("label");

		valueTextBox = new Text(this, SWT.BORDER);
		valueTextBox.setLayoutData(new GridData(GridData.END, GridData.CENTER, false,
				false));

		// Every edit, including setText from setNVPValue, resets the text colour to the original
		// foreground; any exception from setForeground is swallowed so it never leaves the modify
		// event.
		valueTextBox.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				try {
					valueTextBox
							.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
				} catch (Exception e1) {
				}
			}
		});
	}

	public void setSpinnerDefault(int defaultVal) {
		// Unlike setNVPValue, this does not update the focus listener's original value.
		valueTextBox.setText(Util.showPrecision(String.valueOf(defaultVal), precision));
	}

	public void setControlIdentifiers(String guiID, String nvpName) {
		controlGUIID = guiID;
		setNVPOutputVariable(nvpName);
	}

	@Override
	public void addToControlHashes(ControlHashMap controlHash,
			HashMap<String, MCConfigComposite> configCompositeHash) {
		// control identifier is set
		if (controlGUIID != null) {
			// Registers the composite and its text box under the same id; the id must first be set
			// through setControlIdentifiers (buildFromXML does this), otherwise only an error is
			// logged.
			configCompositeHash.put(controlGUIID, this);
			controlHash.put(controlGUIID, valueTextBox);

		}

		else
			log.error("Control's GUIID is not set!");
	}

	public HashMap<String, String> getNVPOutput() {
		HashMap<String, String> resultNVPVars = new HashMap<String, String>();
		String nvpValue = getModifiedNVPValue();
		// This control's own entry is put first, so an entry from super.getNVPOutput with the same
		// key overwrites it.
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

	/**
	 * overridden to disable SWT's subclassing check
	 */
	protected void checkSubclass() {
	}

	public boolean getControlChanged() {
		// Reads a flag stored on the text box under "ValueChanged"; a missing flag counts as
		// unchanged.
		Boolean changed = (Boolean) valueTextBox.getData("ValueChanged");

		if (changed != null) {
			return (changed).booleanValue();
		}
		return false;
	}

	public boolean isConfirmed() {
		return isConfirmed;
	}

	public void setConfirmed(boolean isConfirmed) {
		this.isConfirmed = isConfirmed;
	}

	public Label getVariableLabel() {
		return variableLabel;
	}

	public void setVariableLabel(Label variableLabel) {
		this.variableLabel = variableLabel;
	}

}
