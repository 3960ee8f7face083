/*
 * Decodes an unsigned integer counted in tenths into decimal text, and encodes text back to tenths
 * by truncation. isBigendian decides whether the bytes pass through Util.reserve first.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BWUS10xTypeParser extends BaseValueParser {
	String format = "%.1f";// default format
	public BWUS10xTypeParser(boolean isBigendian){
		this.isBigendian = isBigendian;
	}
	public BWUS10xTypeParser(){
		
	}
	public BWUS10xTypeParser(int precision){
		// Unlike the hundredths parsers, this accepts precision 0, so "%.0f" prints raw 125 (12.5)
		// as "13".
		if (precision >= 0) {
			format = "%." + Integer.toString(precision) + "f";
		}
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		double value = 0;
		if(isBigendian){
			value = Util.getUnsignendLong(byteValue) / 10.0;
		}else{
			byte[] reserveByte = Util.reserve(byteValue);
			value = Util.getUnsignendLong(reserveByte) / 10.0;
		}
		SimpleField field = new SimpleField(icapEntity.cmdName,
				String.format(Locale.ENGLISH, format, value));
		listRet.add(field);
		return listRet;
	}
	@Override
	public String getHexStringFromValue(String value) {
		try {
			// Truncates, so "12.39" times 10 is about 123.9 and encodes as 123. Unparsable text
			// returns null.
			Double ret = Double.parseDouble(value) * 10.0;
			return Util.encodeIntToHexString(ret.intValue(), icapEntity.byteLength);
		} catch (Exception e) {
		}
		return null;
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType) {
		return null;
	}
}
