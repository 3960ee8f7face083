/*
 * Bronco variant of the low/high check. It warns when the low alarm value is at or above the high
 * alarm value.
 */
package com.raldavo.fm.gui.listener;

import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnitForBronco;

import org.apache.log4j.Logger;

public class NoneO2LowHighAlarmSwapListenerForBronco extends  LowHighAlarmSwapListenerForBronco{

	Logger log = Logger.getLogger("NoneO2LowHighAlarmSwapListener");
	public NoneO2LowHighAlarmSwapListenerForBronco(
			MCLabelledSpinnerWUnitForBronco lowAlarmControl,
			MCLabelledSpinnerWUnitForBronco highAlarmControl) {
		super(lowAlarmControl, highAlarmControl);
	}

	//Low alarm cannot be higher than High Alarm Value
		public boolean showLowAlarmGreaterThanHighAlarmWarning() {
	    	boolean result = false;
	    	try{
				
				// A value that cannot be parsed is logged, and the method then returns false, so
				// no warning is shown.
				int low = Integer.valueOf(lowAlarmControl.getNVPValue());
				int high = Integer.valueOf(highAlarmControl.getNVPValue());
				
				// For example, low 10 and high 8 give true, while low 8 and high 10 give false.
				if (low >= high) {
					result = true;
				} else {
					result = false;
				}
				
	    	} catch (Exception e){
	    		log.error("Error: ",e);
	    	}
			return result;
		}
	
}
