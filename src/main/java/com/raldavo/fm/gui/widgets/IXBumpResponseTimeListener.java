/*
 * Turns a bump-threshold slider position into a percentage and a looked-up response time. The
 * constructor picks one fixed table, chosen by the text before the first underscore of the gas id.
 * On each slider event, handleEvent shows the percentage on the slider's label, writes the table
 * value into the response-time box and then moves focus to the interval box.
 */
package com.raldavo.fm.gui.widgets;

import java.util.HashMap;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;

/**
 * Event Class to handle change in the bump threshold slider
 */
public class IXBumpResponseTimeListener implements Listener {

	private final LabeledNumberTextBoxWidget BumpResponseTime;
	private final LabeledNumberTextBoxWidget IntervalDaystextBox;
	private final LabelledSliderWidget BumpThresholdSlider;
	private final String configId;
	/**
	 * Keys are threshold percentages in steps of 5 from 50. The top key differs per gas: 80 for
	 * LowRangeH2S, 85 for SO2 and PH3, and 90 for the others. For any other prefix the map stays
	 * empty.
	 */
	private final HashMap<Integer,Integer> map;

	public IXBumpResponseTimeListener(LabeledNumberTextBoxWidget BumpResponseTime, LabeledNumberTextBoxWidget IntervalDaystextBox, LabelledSliderWidget BumpThresholdSlider, String gasType) {
		this.BumpResponseTime = BumpResponseTime;
		this.IntervalDaystextBox = IntervalDaystextBox;
		this.BumpThresholdSlider = BumpThresholdSlider;
		configId = gasType;
		map = new HashMap<Integer,Integer>();
		// For example "CO_1" gives "CO"; an id without an underscore is used whole.
		String gasTypeString = gasType.split("_")[0];

		if(gasTypeString.equals("CO"))
		{
			map.clear();
			map.put(50, 47);
			map.put(55, 48);
			map.put(60, 49);
			map.put(65, 50);
			map.put(70, 51);
			map.put(75, 54);
			map.put(80, 57);
			map.put(85, 61);
			map.put(90, 65);
		}

		else if(gasTypeString.equals("H2S"))
		{
			map.clear();
			map.put(50, 57);
			map.put(55, 59);
			map.put(60, 61);
			map.put(65, 64);
			map.put(70, 67);
			map.put(75, 72);
			map.put(80, 77);
			map.put(85, 97);
			map.put(90,137);
		}
		else if(gasTypeString.equals("SO2"))
		{
			map.clear();
			map.put(50, 51);
			map.put(55, 54);
			map.put(60, 57);
			map.put(65, 61);
			map.put(70, 65);
			map.put(75, 81);
			map.put(80, 97);
			map.put(85, 153);
		}
		else if(gasTypeString.equals("LowRangeH2S"))
		{
			map.clear();
			map.put(50, 39);
			map.put(55, 41);
			map.put(60, 43);
			map.put(65, 46);
			map.put(70, 49);
			map.put(75, 85);
			map.put(80,121);
		}
		else if(gasTypeString.equals("PH3"))
		{
			map.clear();
			map.put(50, 45);
			map.put(55, 46);
			map.put(60, 47);
			map.put(65, 49);
			map.put(70, 51);
			map.put(75, 63);
			map.put(80, 75);
			map.put(85, 165);
		}
		else if(gasTypeString.equals("PID"))
		{
			map.clear();
			map.put(50, 35);
			map.put(55, 36);
			map.put(60, 37);
			map.put(65, 38);
			map.put(70, 39);
			map.put(75, 42);
			map.put(80, 45);
			map.put(85, 61);
			map.put(90,121);
		}
		else if(gasTypeString.equals("O2"))
		{
			map.clear();
			map.put(50, 43);
			map.put(55, 44);
			map.put(60, 45);
			map.put(65, 48);
			map.put(70, 51);
			map.put(75, 53);
			map.put(80, 55);
			map.put(85, 57);
			map.put(90, 71);
		}
		else if(gasTypeString.equals("LEL"))
		{
			map.clear();
			map.put(50, 37);
			map.put(55, 38);
			map.put(60, 39);
			map.put(65, 41);
			map.put(70, 43);
			map.put(75, 46);
			map.put(80, 49);
			map.put(85, 51);
			map.put(90, 55);
		}
		else if(gasTypeString.equals("IRLEL"))
		{
			map.clear();
			map.put(50, 49);
			map.put(55, 52);
			map.put(60, 55);
			map.put(65, 58);
			map.put(70, 61);
			map.put(75, 65);
			map.put(80, 69);
			map.put(85, 79);
			map.put(90, 97);
		}
	}

	/**
	 * Receives scale event on a scale selection, sets
	 * textbox from scale text value
	 *
	 * @param e the scale selection event
	 */
	public void handleEvent(Event e) {
		Scale slider = (Scale) e.widget;

		int responseTime = 0;
		int selection = slider.getSelection();
		int min = this.BumpThresholdSlider.getMinValue();

		// Slider positions start at 1 and each step adds 5 percent. For example, selection 3 with
		// min 50 gives (3-1)*5+50 = 60, which the CO table maps to 49.
		int dispVal = (selection - 1)*5 + min;
		
		try{
			// Unboxing the null returned for a missing key throws NullPointerException. So any
			// percentage absent from the table, such as 90 for SO2 or every value for an unlisted
			// gas, falls back to 165.
			responseTime = map.get(dispVal);
		}catch(NullPointerException exp){
			responseTime = 165;
		}
		
		this.BumpThresholdSlider.setLabelText(Integer.toString(dispVal));		
		this.BumpResponseTime.setValue(Integer.toString(responseTime));
		this.IntervalDaystextBox.setFocus();
	}
}
