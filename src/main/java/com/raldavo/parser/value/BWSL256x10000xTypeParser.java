/*
 * Converts a signed field scaled by 256 and then by 10000 between bytes and decimal text. Reading
 * divides by both factors, and writing multiplies by both before truncating to an int.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BWSL256x10000xTypeParser extends BaseValueParser {
	String format = "%.1f";

	public BWSL256x10000xTypeParser(boolean isBigendian) {
		this.isBigendian = isBigendian;
	}
	public BWSL256x10000xTypeParser() {

	}

	/**
	 * Only precision above 1 changes the format; isBigendian keeps its inherited value.
	 */
	public BWSL256x10000xTypeParser(int precision) {
		if (precision > 1)
			format = "%." + Integer.toString(precision) + "f";
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		float value = 0;
		if (isBigendian) {
			// Dividing by 256 and then by 10000 turns raw 2560000 into 1.0.
			value = (float) (Util.getSignedLongInC(byteValue) / 256.0 / 10000);
		} else {
			byte[] reserveByte = Util.reserve(byteValue);
			value = (float) (Util.getSignedLongInC(reserveByte) / 256.0 / 10000.0);
		}

		SimpleField field = new SimpleField(icapEntity.cmdName,
				String.format(Locale.ENGLISH, format, value));
		listRet.add(field);
		return listRet;
	}
	@Override
	public String getHexStringFromValue(String value) {
		
		try {
			// The combined factor is 2560000; intValue saturates outside the int range, so every
			// input above about 838.86 encodes as Integer.MAX_VALUE.
			Double ret = Double.parseDouble(value) * 256 * 10000;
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
