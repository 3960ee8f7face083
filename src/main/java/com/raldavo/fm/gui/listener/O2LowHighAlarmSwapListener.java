package com.raldavo.fm.gui.listener;

import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnit;
import com.raldavo.fm.util.FMConstants;

/**
 * LowHighAlarmSwapListener implementation for O2
 * 
 */
public class O2LowHighAlarmSwapListener extends LowHighAlarmSwapListener {

	public O2LowHighAlarmSwapListener(MCLabelledSpinnerWUnit lowAlarmControl,
			MCLabelledSpinnerWUnit highAlarmControl) {
		super(lowAlarmControl, highAlarmControl);
	}

	@Override
	public boolean showLowAlarmGreaterThanHighAlarmWarning() {
		boolean showWarningMsg = false;
		// alarm values are compared by their distance from this middle point
		int middlePoint = FMConstants.O2_BASELINE;

		// As in the non-O2 check, a value that isn't an integer shows no warning.
		int low;
		int high;
		try {
			low = Integer.valueOf(lowAlarmControl.getNVPValue());
			high = Integer.valueOf(highAlarmControl.getNVPValue());
		} catch (NumberFormatException e) {
			return showWarningMsg;
		}

		int lowDistance = low - middlePoint;
		int highDistance = high - middlePoint;

		// Warns only when both values lie on the same side of the middle point and low is farther
		// from it. Example: low 220 and high 215 give distances 12 and 7, so it warns. Low 200 and
		// high 215 give opposite signs, so it doesn't.
		if (lowDistance * highDistance > 0
				&& Math.abs(lowDistance) > Math.abs(highDistance)) {
			showWarningMsg = true;
		}

		return showWarningMsg;
	}

}
