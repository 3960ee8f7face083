/*
 * Converts days to seconds as (n+1)*86400-1, e.g. "2" gives 259199; "0" stays "0".
 */
package com.raldavo.fm.gui.xmlconfig.widgets.valueadaptors;

public class MicroClipDaysToSecondsConverter implements
		IControlValueAdaptor {

	@Override
	public String convertValue(String widgetValue) {
        if (widgetValue.equals("0")) {
            return "0";
        } else {
            return String.valueOf(((Integer.valueOf(widgetValue) + 1)*60*60*24)-1);
        }
	}

}
