/*
 * Converts a signed field scaled by 25600 between bytes and decimal text. Reading divides the
 * decoded integer by 25600, and writing multiplies by 25600 and then truncates to an int.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BWSL25600xTypeParser extends BaseValueParser {

	String format = "%.1f";

	public BWSL25600xTypeParser(boolean isBigendian) {
		this.isBigendian = isBigendian;
	}
	
	public BWSL25600xTypeParser() {

	}

	/**
	 * Only precision above 1 changes the format; this constructor leaves isBigendian at its
	 * inherited value.
	 */
	public BWSL25600xTypeParser(int precision) {
		if (precision > 1)
			format = "%." + Integer.toString(precision) + "f";
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		float value = 0;
		if (isBigendian) {
			// Raw 38400 gives 1.5, printed as "1.5"; when isBigendian is false, the bytes pass
			// through Util.reserve first.
			value = (float) (Util.getSignedLongInC(byteValue) / 25600.0);
		} else {
			byte[] reserveByte = Util.reserve(byteValue);
			value = (float) (Util.getSignedLongInC(reserveByte) / 25600.0);
		}

		SimpleField field = new SimpleField(icapEntity.cmdName,
				String.format(Locale.ENGLISH, format, value));
		listRet.add(field);
		return listRet;
	}
	@Override
	public String getHexStringFromValue(String value) {
		
		try {
			// "1.5" becomes 38400.0, and intValue drops any fraction; unparsable or null input
			// lands in the catch and returns null.
			Double ret = Double.parseDouble(value) * 25600;
			return Util.encodeIntToHexString(ret.intValue(), icapEntity.byteLength);
		} catch (Exception e) {			
		}
		return null;
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP,
			String slot5SensorType) {
		return null;
	}

}
