package com.raldavo.fm.gui.listener;

import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnitForBronco;

public class O2LowHighAlarmSwapListenerForBronco extends LowHighAlarmSwapListenerForBronco {

	public O2LowHighAlarmSwapListenerForBronco(
			MCLabelledSpinnerWUnitForBronco lowAlarmControl,
			MCLabelledSpinnerWUnitForBronco highAlarmControl) {
		super(lowAlarmControl, highAlarmControl);
	}

	//Low alarm cannot be higher than High Alarm Value
	public boolean showLowAlarmGreaterThanHighAlarmWarning() {
		boolean result = false;
		
		int low;
		int high;
		try {
			low = Integer.valueOf(lowAlarmControl.getNVPValue());
			high = Integer.valueOf(highAlarmControl.getNVPValue());
		} catch (NumberFormatException e) {
			return result;
		}
		
		// Distances are measured from 208. A value that cannot be parsed gives no warning
		// above.
		int lowDistance = low - 208;
		int highDistance = high - 208;
		
		//both values on the same side of 208: warn when low is farther from it than high
		if (lowDistance * highDistance > 0 && Math.abs(lowDistance) > Math.abs(highDistance)) {
			result = true;
		} else if (lowDistance * highDistance > 0) {
			result = false;
		}
		
		return result;
	}
}
