/*
 * Converts a signed field scaled by 5 between bytes and decimal text. Reading divides the decoded
 * integer by 5, and writing multiplies by 5 and then truncates to an int.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BWSL5xTypeParser extends BaseValueParser {
	String format = "%.1f";

	public BWSL5xTypeParser(boolean isBigendian) {
		this.isBigendian = isBigendian;
	}
	public BWSL5xTypeParser() {

	}

	/**
	 * Only precision above 1 changes the format; isBigendian keeps its inherited value.
	 */
	public BWSL5xTypeParser(int precision) {
		if (precision > 1)
			format = "%." + Integer.toString(precision) + "f";
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		float value = 0;
		if (isBigendian) {
			// Raw 63 gives 12.6, printed as "12.6".
			value = (float) (Util.getSignedLongInC(byteValue) / 5.0);
		} else {
			byte[] reserveByte = Util.reserve(byteValue);
			value = (float) (Util.getSignedLongInC(reserveByte) / 5.0);
		}

		SimpleField field = new SimpleField(icapEntity.cmdName,
				String.format(Locale.ENGLISH, format, value));
		listRet.add(field);
		return listRet;
	}
	@Override
	public String getHexStringFromValue(String value) {
		
		try {
			// Truncation loses fractions of a step: "12.5" gives 62.5 and then 62, which reads
			// back as 12.4.
			Double ret = Double.parseDouble(value) * 5;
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
