/*
 * Converts a signed field scaled by 256 and then by 500 (128000 in all) between bytes and decimal
 * text. Reading divides by both factors, and writing multiplies by both before truncating to an
 * int.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BWSL256x500xTypeParser extends BaseValueParser {

	String format = "%.1f";

	public BWSL256x500xTypeParser(boolean isBigendian) {
		this.isBigendian = isBigendian;
	}
	
	public BWSL256x500xTypeParser() {

	}

	/**
	 * Only precision above 1 changes the format; isBigendian keeps its inherited value.
	 */
	public BWSL256x500xTypeParser(int precision) {
		if (precision > 1)
			format = "%." + Integer.toString(precision) + "f";
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		float value = 0;
		if (isBigendian) {
			// Raw 320000 divided by 256 and then by 500 gives 2.5.
			value = (float) (Util.getSignedLongInC(byteValue) / 256.0 / 500.0);
		} else {
			byte[] reserveByte = Util.reserve(byteValue);
			value = (float) (Util.getSignedLongInC(reserveByte) / 256.0 / 500);
		}

		SimpleField field = new SimpleField(icapEntity.cmdName,
				String.format(Locale.ENGLISH, format, value));
		listRet.add(field);
		return listRet;
	}
	@Override
	public String getHexStringFromValue(String value) {
		
		try {
			// "2.5" encodes as 320000; intValue truncates toward zero, so "-0.00001" gives -1.28
			// and then -1.
			Double ret = Double.parseDouble(value) * 256 * 500;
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
