package com.raldavo.fm.gui.listener;

import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnitForBronco;
import com.raldavo.fm.util.FMConstants;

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
		
		// Distances are measured from O2_BASELINE. A value that cannot be parsed gives no warning
		// above.
		int lowDistance = low - FMConstants.O2_BASELINE;
		int highDistance = high - FMConstants.O2_BASELINE;
		
		//both values on the same side of O2_BASELINE: warn when low is farther from it than high
		if (lowDistance * highDistance > 0 && Math.abs(lowDistance) > Math.abs(highDistance)) {
			result = true;
		} else if (lowDistance * highDistance > 0) {
			result = false;
		}
		
		return result;
	}
}
