/*
 * Scale that maps integer config values in steps of 5. Position p stands for (p - 1) * 5 + min,
 * with positions starting at 1. The label shows "text (units): " followed by the current value,
 * and setValue updates the label and position together. The constructor takes max before min.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.NameValuePairModel;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;

public class LabelledSliderWidget implements NameValuePairModel {
	protected String configId;
	protected Scale slider;
	private String labelText;
	private Composite parent;
	private int minValue;
	private int maxValue;
	private Label label;
	int defaultValue;

	public LabelledSliderWidget(String configId, Composite parent, String labelText, String units,
			int max, int min, int defaultValue) {
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText+ " ("+units+"): ";
		minValue = min;
		maxValue = max;
		this.defaultValue = defaultValue;
		init();
	}

	/**
	 * Sets a raw slider position, not a config value, and leaves the label unchanged.
	 */
	void setValue(int value) {
		slider.setSelection(value);
	}
	
	void setLabelText (String variableValue) {
		label.setText(this.labelText+variableValue);
		
	}

	void init() {
		
		// The units suffix makes labelText non-empty, so the label is always created, which
		// setLabelText and setValue rely on.
		if (labelText.length() > 0) {
			label = new Label(parent, SWT.NONE);
			label.setText(this.labelText+Integer.toString(defaultValue));
			}

		slider = new Scale(parent, SWT.HORIZONTAL);
		slider.setMinimum(1);
		// For min 10 and max 60 this gives positions 1 to 11.
		slider.setMaximum((maxValue - minValue)/5+1);
		slider.setIncrement(1);
		slider.setPageIncrement(1);
	}
	
	void addListener (LabeledNumberTextBoxWidget ResponseTimetextBox, LabeledNumberTextBoxWidget IntervalDaystextBox, LabelledSliderWidget BumpThresholdSlider, String configID) {
		// The listener is given this widget's own configId.
		slider.addListener(SWT.Selection, new IXBumpResponseTimeListener(ResponseTimetextBox,  IntervalDaystextBox, BumpThresholdSlider, this.configId));
	}

	int getMinValue () {
		return minValue;
	}

	@Override
	public Map<String, String> getValue() throws ParseException {
		Map<String, String> map = new HashMap<String, String>();
		// Position 3 with min 10 gives (3 - 1) * 5 + 10 = 20.
		int value = (slider.getSelection()-1)*5+minValue;
		map.put(configId, Integer.toString(value));
		return map;
	}

	@Override
	public void setEnable(boolean enable, String enablerConfigId) {
		
	}

	@Override
	public void setValue(Map<String, String> value) {
		String string = value.get(configId);
		int i = Integer.parseInt(string);
		//set the slider based on number just retrieved
		int newSliderVal = (i - minValue)/5 +1;//+1 because the slider starts at 1
		label.setText(this.labelText+string);
		slider.setSelection(newSliderVal);
	}




}
