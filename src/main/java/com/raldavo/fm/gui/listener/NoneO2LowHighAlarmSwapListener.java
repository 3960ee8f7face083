/*
 * Flags a low alarm that is at or above the high alarm, for the non-Bronco spinner controls.
 */
package com.raldavo.fm.gui.listener;

import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnit;

import org.apache.log4j.Logger;

public class NoneO2LowHighAlarmSwapListener extends LowHighAlarmSwapListener{

	Logger log = Logger.getLogger("NoneO2LowHighAlarmSwapListener");
	public NoneO2LowHighAlarmSwapListener(
			MCLabelledSpinnerWUnit lowAlarmControl,
			MCLabelledSpinnerWUnit highAlarmControl) {
		super(lowAlarmControl, highAlarmControl);
	}

	//Low alarm cannot be higher than High Alarm Value
		public boolean showLowAlarmGreaterThanHighAlarmWarning() {
	    	boolean result = false;
	    	try{
				
				// If either value fails to parse, the exception is logged and result stays false,
				// so no warning is shown.
				int low = Integer.valueOf(lowAlarmControl.getNVPValue());
				int high = Integer.valueOf(highAlarmControl.getNVPValue());
				
				// Equal values also warn. For example, low 5 and high 5 give true.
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
