/*
 * Decodes an unsigned integer counted in fifths into decimal text, and multiplies text back by
 * five when encoding. isBigendian decides whether the bytes pass through Util.reserve before
 * decoding.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BWUL5xTypeParser extends BaseValueParser {
	String format = "%.1f";// default format
	public BWUL5xTypeParser(boolean isBigendian){
		this.isBigendian = isBigendian;
	}
	public BWUL5xTypeParser(){
	}
	public BWUL5xTypeParser(int precision){
		if (precision > 1) {
			format = "%." + Integer.toString(precision) + "f";
		}
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		float value = 0;
		if(isBigendian){
			// Raw 62 divided by 5.0 gives 12.4, which the default pattern prints as "12.4".
			value = (float) (Util.getUnsignendLong(byteValue) / 5.0);
		}else{
			byte[] reserveByte = Util.reserve(byteValue);
			value = (float) ( Util.getUnsignendLong(reserveByte) / 5.0);
		}
		SimpleField field = new SimpleField(icapEntity.cmdName,
				String.format(Locale.ENGLISH, format, value));
		listRet.add(field);
		return listRet;
	}
	@Override
	public String getHexStringFromValue(String value) {
		try {
			// intValue truncates, so "12.5" becomes 62.5 and then 62. Unparsable text returns
			// null.
			Double ret = Double.parseDouble(value) * 5.0;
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
