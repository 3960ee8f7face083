/*
 * Builds the same labelled numeric entry as the Integer variant, but its range limits are Double
 * and it validates through TextBoxFocusListenerForBronco. Every constructor lays out a
 * three-column grid and calls createContents, which adds the label and a bordered text box.
 * setNVPValue formats incoming text with the precision and passes it on to the listener as the new
 * original value. getNVPValue trims the box and strips the precision back out. buildFromXML sets
 * the GUI id and output variable that addToControlHashes needs, and seeds the box with min.
 */
package com.raldavo.fm.gui.xmlconfig.widgets;

import com.raldavo.fm.gui.listener.TextBoxFocusListenerForBronco;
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
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Control: MCLabelledSpinnerWUnitForBronco
 * Base Class: MCConfigComposite
 * 
 * This control is a spinner with variable name and variable units.
 * 
 */

public class MCLabelledSpinnerWUnitForBronco extends MCConfigComposite {
	private Label variableLabel;
	protected Text valueTextBox;

	/**
	 * Used by Util.showPrecision on every write and by Util.getStringWithoutPrecision on every
	 * read, so it must stay the same between setting a value and reading it back.
	 */
	private int precision;

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public Double getMin() {
		return min;
	}

	public void setMin(Double min) {
		this.min = min;
	}

	public Double getMax() {
		return max;
	}

	public void setMax(Double max) {
		this.max = max;
	}

	/**
	 * Inclusive Double bounds for the focus listener; with both min and excludeMin null,
	 * addFocusListener(String) attaches nothing.
	 */
	private Double min;
	private Double max;
	/**
	 * Optional excluded sub-range; a non-null excludeMin alone picks the exclusive-range listener,
	 * regardless of min.
	 */
	private Double excludeMin;
	private Double excludeMax;
	private boolean isAlarm=false;
	private boolean isConfirmed;
	public String getTextBoxVlaue() {
		return valueTextBox.getText().trim();
	
	}

	public void setTextBoxVlaue(String textBoxVlaue) {
		this.valueTextBox.setText(textBoxVlaue);
	}

	private TextBoxFocusListenerForBronco textBoxFocusListener;
	private String textBoxVlaue;

	/**
	 * Leaves min and max null, precision 0 and the label text "label", and keeps the GridLayout
	 * default margin height rather than 2.
	 */
	public MCLabelledSpinnerWUnitForBronco(Composite parent, int style) {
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

	public MCLabelledSpinnerWUnitForBronco(Composite parent, int style,
			String labelText, String unitLabelText, Double min, Double max, int precision) {
		this(parent, style, labelText, unitLabelText, min, max, precision, false);

	}
	
	public MCLabelledSpinnerWUnitForBronco(Composite parent, int style,
			String labelText, String unitLabelText, Double min, Double max,int precision,boolean isAlarm) {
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

		// Example: labelText "Depth" with unitLabelText "m" gives "Depth (m):"; a null or empty
		// unit gives "Depth:".
		String unit = ":";
		if (unitLabelText != null && unitLabelText.length() > 0) {
			unit = " (" + unitLabelText + "):";
		}
		getVariableLabel().setText(labelText + unit);
	}

	// Reset the label
	public void resetUnit(String newUnit) {
		// The new text replaces the entire label, so callers pass the full "name (unit):" string;
		// the Selection event with data true lets listeners on the label react, while an existing
		// focus listener keeps the label string it was built with.
		getVariableLabel().setText(newUnit);

		Event event = new Event();
        event.data = true;
		getVariableLabel().notifyListeners(SWT.Selection, event);
	}
	
	public MCLabelledSpinnerWUnitForBronco(Composite parent, int style,
			String labelText, String unitLabelText, Double min, Double max,Double excludeMin, Double excludeMax,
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

	public static MCLabelledSpinnerWUnitForBronco buildFromXML(Composite parent,
			String guiID, String labelID, String unitLabelID, String outputVar,
			Double min, Double max, int precision) {
		return buildFromXML(parent, guiID, labelID, unitLabelID, outputVar, min, max, precision,false);
		
	}
	
    public static MCLabelledSpinnerWUnitForBronco buildFromXML(Composite parent,
            String guiID, String labelID, String unitLabelID, String outputVar,
            Double min, Double max, int precision, boolean isAlarm) {
        MCLabelledSpinnerWUnitForBronco control = new MCLabelledSpinnerWUnitForBronco(parent, SWT.NONE, labelID, unitLabelID,min, max, precision, isAlarm);
        control.setControlIdentifiers(guiID, outputVar);
        // String.valueOf on a Double always includes a decimal part, for example 10.0 becomes
        // "10.0", before setNVPValue formats it to the precision; a null min leaves the box empty.
        if(min!=null)
        	control.setNVPValue(String.valueOf(min));
        return control;
    
    }
    
    public static MCLabelledSpinnerWUnitForBronco buildFromXML(Composite parent,
            String guiID, String labelID, String unitLabelID, String outputVar,
            Double min, Double max,Double excludeMin, Double excludeMax,int precision, boolean isAlarm) {
        MCLabelledSpinnerWUnitForBronco control = new MCLabelledSpinnerWUnitForBronco(parent, SWT.NONE, labelID, unitLabelID,min, max,excludeMin, excludeMax, precision, isAlarm);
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
		// The exclusive range is checked first; because a listener is only created while the field
		// is null, later calls do not attach a second one or change its original value.
		if(excludeMin!=null){
			if(textBoxFocusListener==null){
				textBoxFocusListener = new TextBoxFocusListenerForBronco(
						getVariableLabel().getText(), min,max,excludeMin,excludeMax,precision,
						Util.showPrecision(originalValue, precision),isAlarm);
				valueTextBox.addFocusListener(textBoxFocusListener);
			}
		}
		else if (min != null) {
			if (textBoxFocusListener == null) {
				textBoxFocusListener = new TextBoxFocusListenerForBronco(
						getVariableLabel().getText(), min, max,precision,
						Util.showPrecision(originalValue, precision),isAlarm);
				valueTextBox.addFocusListener(textBoxFocusListener);
			}else {
				Event event = new Event();
		        event.data = true;
		        new ModifyListener() {
					
					@Override
					public void modifyText(ModifyEvent arg0) {
						
						
					}
				};
		        Listener[] modifyListeners = valueTextBox.getListeners(SWT.Modify);
				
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
	public void addFocusListener(String originalValue, double min, double max, double excludeMin, double excludeMax) {
		// Creates and adds a new listener on every call, without the isAlarm flag, and overwrites
		// the field, so only the newest listener can be removed through removeFocusListener.
		textBoxFocusListener = new TextBoxFocusListenerForBronco(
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
	public void addFocusListener(String originalValue, double min, double max) {
		textBoxFocusListener = new TextBoxFocusListenerForBronco(
				getVariableLabel().getText(), min, max,precision,
				Util.showPrecision(originalValue, precision));
		valueTextBox.addFocusListener(textBoxFocusListener);
	}

	public void removeFocusListener() {
		// The field stays set after removal, so setNVPValue still calls resetOriginal on the
		// detached listener, and addFocusListener(String) will not attach another.
		if (textBoxFocusListener != null)
			valueTextBox.removeFocusListener(textBoxFocusListener);
	}

	/**
	 * sets the text Box value for this MCLabelledSpinnerWUnitForBronco
	 */
	@Override
	public void setNVPValue(String value) {
		// Formats once and uses the result for both the box and the listener, keeping the
		// listener's original equal to the displayed text.
		value = Util.showPrecision(value, precision);
		valueTextBox.setText(value);

		if (textBoxFocusListener != null)
			textBoxFocusListener.resetOriginal(value);
	}

	/**
	 * returns the text box value for this MCLabelledSpinnerWUnitForBronco
	 */
	@Override
	public String getNVPValue() {
		String originalStringValue=valueTextBox.getText().trim();
		// A blank box returns "" before any parsing is tried.
		if(originalStringValue.length()==0)return "";
		String NVPValue=originalStringValue;
		try {
			 NVPValue = Util.getStringWithoutPrecision(originalStringValue,
						precision);
		} catch (ParseException e) {
			// A ParseException is logged and the trimmed text is returned as typed.
			log.error("Error: ", e);
		}
		return NVPValue;
	}

	/**
	 * sets all the controls in this MCLabelledSpinnerWUnitForBronco enabled or disabled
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

		// Any edit, including programmatic setText, restores the original foreground colour;
		// exceptions from setForeground are caught and dropped so the modify event always
		// completes.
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
		// Takes an int even though the range is Double, and does not reset the focus listener's
		// original value, unlike setNVPValue.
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
			// The same id maps to this composite in one map and to its text box in the other; if
			// setControlIdentifiers was never called, only an error is logged.
			configCompositeHash.put(controlGUIID, this);
			controlHash.put(controlGUIID, valueTextBox);

		}

		else
			log.error("Control's GUIID is not set!");
	}

	public HashMap<String, String> getNVPOutput() {
		HashMap<String, String> resultNVPVars = new HashMap<String, String>();
		String nvpValue = getModifiedNVPValue();
		// The parent's entries are copied after this one, so a parent key equal to the output
		// variable name replaces this control's value.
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
		// The "ValueChanged" flag is read from the text box data; when nothing has stored it, the
		// control reports unchanged.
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
