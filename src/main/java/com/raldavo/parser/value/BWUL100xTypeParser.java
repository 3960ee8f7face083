/*
 * Decodes an unsigned integer field as hundredths and formats it as decimal text, and encodes
 * decimal text back into a fixed-width hex string. Both directions read the command name and byte
 * length from the entity attached through setICAPCommandEntity.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BWUL100xTypeParser extends BaseValueParser {
	String format = "%.1f";// default format
	public BWUL100xTypeParser(boolean isBigendian){
		this.isBigendian = isBigendian;
	}
	public BWUL100xTypeParser(){
		
	}
	/**
	 * Only precisions above 1 change the pattern, so 0 or 1 keep "%.1f" and 3 gives "%.3f".
	 */
	public BWUL100xTypeParser(int precision){
		if (precision > 1) {
			format = "%." + Integer.toString(precision) + "f";
		}
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		float value = 0;
		if(isBigendian){
			// Raw 1234 becomes 12.34, which the default pattern prints as "12.3".
			value = (float) (Util.getUnsignendLong(byteValue) / 100.0);
		}else{
			byte[] reserveByte = Util.reserve(byteValue);
			value = (float) ( Util.getUnsignendLong(reserveByte) / 100.0);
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
			// movePointRight(2) followed by intValue truncates, so "12.345" gives 1234. Unparsable
			// or null text ends in the catch and returns null.
			return Util.encodeIntToHexString(new BigDecimal(ret.toString()).movePointRight(2).intValue(), icapEntity.byteLength);
		} catch (Exception e) {
		}
		return null;
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType) {
		return null;
	}
}
