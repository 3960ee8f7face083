/*
 * Converts a signed field scaled by 100 between bytes and decimal text. Reading decodes the bytes
 * as a signed integer, divides by 100 and formats the result. Writing multiplies the text by 100
 * and encodes it as icapEntity.byteLength bytes of hex.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BWSL100xTypeParser extends BaseValueParser {
	/**
	 * Prints one decimal place by default; the int constructor widens this only for precision
	 * above 1, so 0 or 1 keep "%.1f".
	 */
	String format = "%.1f";

	public BWSL100xTypeParser(boolean isBigendian) {
		this.isBigendian = isBigendian;
	}
	public BWSL100xTypeParser() {

	}

	/**
	 * Does not set isBigendian, so it keeps the value inherited from BaseValueParser.
	 */
	public BWSL100xTypeParser(int precision) {
		if (precision > 1)
			format = "%." + Integer.toString(precision) + "f";
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		float value = 0;
		if (isBigendian) {
			// Raw 1234 becomes 12.34, which the default format prints as "12.3".
			value = (float) (Util.getSignedLongInC(byteValue) / 100.0);
		} else {
			byte[] reserveByte = Util.reserve(byteValue);
			value = (float) (Util.getSignedLongInC(reserveByte) / 100.0);
		}

		SimpleField field = new SimpleField(icapEntity.cmdName,
				String.format(Locale.ENGLISH, format, value));
		listRet.add(field);
		return listRet;
	}
	@Override
	public String getHexStringFromValue(String value) {
		
		try {
			Double ret = Double.parseDouble(value);
			// BigDecimal built from the Double's text shifts the decimal point exactly, so "0.29"
			// gives 29, where 0.29 * 100 in double arithmetic gives 28.999999999999996 and would
			// truncate to 28. Unparsable or null input returns null.
			return Util.encodeIntToHexString(new BigDecimal(ret.toString()).movePointRight(2).intValue(), icapEntity.byteLength);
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
