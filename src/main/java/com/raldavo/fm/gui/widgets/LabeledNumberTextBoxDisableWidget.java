/*
 * A number text box with a checkbox that disables it, where a stored value of 0 means disabled.
 * Ticking the box calls setEnable(false) on the number field, and while it is ticked getValue
 * reports "0" instead of the typed number. setValue turns an incoming 0 into a ticked box and
 * shows disabledValue in the field. When no disabledValue is given, disabledValue defaults to the
 * range minimum.
 */
package com.raldavo.fm.gui.widgets;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class LabeledNumberTextBoxDisableWidget extends LabeledNumberTextBoxWidget {
	private Button disableButton;
	private double disabledValue;
	
	public LabeledNumberTextBoxDisableWidget(String configId, Composite parent,
			String labelText, String unit, int width, int precision,
			double min, double max, boolean displayLabel, double disabledValue) {
		super(configId, parent, labelText, unit, width, precision, min, max, displayLabel);
		this.disabledValue = disabledValue;
		disableButton = new Button(parent, SWT.CHECK);
		disableButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		disableButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				// The checkbox inverts the field's enabled state; the empty string is the config
				// id passed to setEnable.
				setEnable(!disableButton.getSelection(), "");
			}
		});
	}
	
	public LabeledNumberTextBoxDisableWidget(String configId, Composite parent,
			String labelText, String unit, int width, int precision,
			double min, double max, boolean displayLabel) {
		this(configId, parent, labelText, unit, width, precision, min, max, displayLabel, min);
	}
	
	public void addSelectionListener(SelectionListener listner) {
		disableButton.addSelectionListener(listner);
	}
	
	public boolean getSelection() {
		return disableButton.getSelection();
	}
	
	@Override
	public Map<String, String> getValue() {
		Map<String, String> value = super.getValue();
		if (disableButton.getSelection()) {
			// Overrides whatever the field holds, so a disabled entry always saves as "0".
			value.put(configId, "0");
		}
		return value;
	}
	
	public void setSelection(boolean selection) {
		disableButton.setSelection(selection);
		disableButton.notifyListeners(SWT.Selection, null);
	}
	
	@Override
	public void setValue(Map<String, String> valueMap) {
		String value = valueMap.get(configId);
		// A zero entry is replaced in the caller's map with disabledValue before the parent loads
		// it, so the field shows that value instead of 0. Example: min 5 and stored "0" tick the
		// box and load "5.0".
		if (Double.valueOf(value) == 0d) {
			disableButton.setSelection(true);
			valueMap.put(configId, String.valueOf(disabledValue));
		} else {
			disableButton.setSelection(false);
		}
		Event evt = new Event();
		evt.data = false;
		// Fires the checkbox's listeners so the field's enabled state follows the checkbox before
		// the value is loaded.
		disableButton.notifyListeners(SWT.Selection, evt);
		super.setValue(valueMap);
	}
}
