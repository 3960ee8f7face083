/*
 * Wraps an SWT Spinner bounded by min and max, with an optional label reading "text (unit):", and
 * maps its value to and from configId. The digits setting comes from precision, so the spinner's
 * integer selection is shown divided by ten to that power. setValue records originalValue, and a
 * modify listener recolours the spinner whenever its selection differs from it. isChanged makes
 * the same comparison.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.util.FMConstants;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

import swing2swt.layout.GridLayout;

public class LabeledSpinnerWidget implements NameValuePairModel {
	Logger log = Logger.getLogger("LabeledSpinnerWidget");
	private Composite parent;
	protected String configId;
	private Spinner spinner;
	private int min;
	private int max;
	private int precision;
	/**
	 * Kept as a double so setValue can hold decimal strings, while comparisons are made against
	 * the spinner's integer selection.
	 */
	protected double originalValue;
	private int width;
	private int horizontalAlignment;
	private int horizontalSpan;
	private int horizontalIndent;
	private boolean displayLabel;
	private String labelText;
	private String unit;
	private Label label;

	public LabeledSpinnerWidget(String configId, Composite parent, int min, int max, int precision, int width) {
		this( configId, parent, min, max, precision, width, SWT.BEGINNING, 0, 0 );
	}

	public LabeledSpinnerWidget(String configId, Composite parent, int min, int max, int precision, int width, int horizontalAlignment, int horizontalIndent, int horizontalSpan) {
		this( configId, parent, min, max, precision, width, horizontalAlignment, horizontalIndent, horizontalSpan, false, "", "" );
	}
	
	public LabeledSpinnerWidget(String configId, Composite parent, int min, int max, int precision, int width, int horizontalAlignment, int horizontalIndent, int horizontalSpan, boolean displayLabel, String labeltext, String unit ) {
		this.configId = configId;
		this.parent = parent;
		this.min = min;
		this.max = max;
		this.precision = precision;
		this.horizontalAlignment = horizontalAlignment;
		this.horizontalIndent = horizontalIndent;
		this.horizontalSpan = horizontalSpan;
		this.width = width;
		this.displayLabel = displayLabel;
		this.labelText = labeltext;
		this.unit = unit;
		init();
	}

	private void init() {
		// The label is built only when asked for and non-empty; with labelText "Delay" and unit
		// "ms" it reads "Delay (ms):".
		if( displayLabel == true && this.labelText.length() > 0 ) {
			label = new Label(parent, SWT.NONE);
			if( this.unit.length() > 0 ) {
				label.setText(labelText+" ("+unit+"):");
			} else {
				label.setText(labelText+":");
			}
		}
		spinner = new Spinner(parent, SWT.BORDER);
		// Sets the range while clamping the default selection into it, since setValues takes
		// selection, minimum, maximum, digits and increments together; digits are then set from
		// precision.
		spinner.setValues(Math.max(min, Math.min(max, spinner.getSelection())), min, max, spinner.getDigits(), spinner.getIncrement(), spinner.getPageIncrement());
		spinner.setDigits(precision);
		GridLayout layout = new GridLayout();
		spinner.setLayout(layout);
		GridData gridData = new GridData();
		// Zero or negative alignment, indent, span and width leave the GridData defaults, except
		// that alignment falls back to SWT.BEGINNING.
		if( this.horizontalAlignment > 0 ) {
			gridData.horizontalAlignment = this.horizontalAlignment;
		} else {
			gridData.horizontalAlignment = SWT.BEGINNING;
		}
		if( this.horizontalIndent > 0 ) {
			gridData.horizontalIndent = this.horizontalIndent; 
		}
		if( this.horizontalSpan > 0 ) {
			gridData.horizontalSpan = this.horizontalSpan;
		}
		if( this.width > 0 ){
			gridData.widthHint = this.width;
		} 
		spinner.setLayoutData(gridData);
		spinner.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				Spinner source = (Spinner) event.getSource();
				// Fires on every change, so the colour follows the selection live and returns to
				// the original colour when it matches originalValue again.
				if (LabeledSpinnerWidget.this.spinner.getSelection() != LabeledSpinnerWidget.this.originalValue) {
					source.setForeground(FMConstants.DeviceConfigTextChangedColor);
				} else {
					source.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
				}
			}
		});
		parent.layout();
	}

	@Override
	public Map<String, String> getValue() throws ParseException {
		HashMap<String, String> map = new HashMap<String, String>();
		String value = spinner.getText().trim();
		// With no decimals the shown text is the number; otherwise the raw integer is stored, so
		// with precision 2 a display of 12.34 is saved as "1234".
		if (precision == 0) {
			map.put(configId, value.trim());
		} else {
			map.put(configId, String.valueOf(spinner.getSelection()));
		}
		return map;
	}
	
	@Override
	public void setEnable(boolean enabled, String enablerConfigId) {
		spinner.setEnabled(enabled);
	}

	public void setVisible(boolean visible) {
		spinner.setVisible(visible);
	}
	
	public void clear(){
		// Hides the spinner instead of resetting its value.
		spinner.setVisible(false);
	}

	public void setEnable(boolean enabled) {
		spinner.setEnabled(enabled);
	}

	@Override
	public void setValue(Map<String, String> value) throws Exception {
		String stringValue = value.get(configId);
		// originalValue is parsed before the try, so a missing or non-numeric value escapes to the
		// caller.
		originalValue = Double.valueOf(stringValue);
		try {
			// An integer string is used as is; a decimal string such as "12.7" falls to the catch
			// and selects 12, while originalValue keeps 12.7.
			spinner.setSelection(Integer.valueOf(stringValue));
		} catch( NumberFormatException e) {
			spinner.setSelection(Double.valueOf(stringValue).intValue());
		} catch( Exception e ) {
			log.error("Error: ",e);
		}
	}
	
	public void addFocusListener(FocusListener listener) {
		spinner.addFocusListener(listener);
	}
	
	public boolean isChanged() {
		return spinner.getSelection() != originalValue;
	}
	
	public Label getLabel() {
		return label;
	}

	public Spinner getSpinner() {
		return spinner;
	}
}
