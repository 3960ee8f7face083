/*
 * Converts seconds back to days: truncated (s+1)/86400-1, so 259199 gives 2.
 */
package com.raldavo.fm.gui.xmlconfig.widgets.valueadaptors;

public class MicroClipSecondsToDaysConverter implements IControlValueAdaptor {

	@Override
	public String convertValue(String value) {
		return String.valueOf((int)((Integer.valueOf(value)+1)/86400.0-1));
	}

}
