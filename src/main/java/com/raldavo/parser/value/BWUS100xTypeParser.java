/*
 * Decodes an unsigned integer counted in hundredths into decimal text using double arithmetic, and
 * encodes text back to hundredths with rounding. isBigendian decides whether the bytes pass
 * through Util.reserve before decoding.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BWUS100xTypeParser extends BaseValueParser {
	String format = "%.1f";// default format
	public BWUS100xTypeParser(boolean isBigendian){
		this.isBigendian = isBigendian;
	}
	public BWUS100xTypeParser(){
		
	}
	/**
	 * Precision 0 or 1 keeps "%.1f". Precision 2 gives "%.2f", so raw 1234 prints as "12.34"
	 * instead of "12.3".
	 */
	public BWUS100xTypeParser(int precision){
		if (precision > 1) {
			format = "%." + Integer.toString(precision) + "f";
		}
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		double value = 0;
		if(isBigendian){
			// Dividing in double keeps more digits than a float would before formatting.
			value = Util.getUnsignendLong(byteValue) / 100.0;
		}else{
			byte[] reserveByte = Util.reserve(byteValue);
			value = Util.getUnsignendLong(reserveByte) / 100.0;
		}
		
		SimpleField field = new SimpleField(icapEntity.cmdName,
				String.format(Locale.ENGLISH, format, value));
		
		listRet.add(field);
		return listRet;
	}
	@Override
	public String getHexStringFromValue(String value) {
		try {
			// Scales back to hundredths and rounds, e.g. "12.5" gives 1250; unparsable text
			// returns null.
			Double ret = Double.parseDouble(value) * 100.0;
			return Util.encodeIntToHexString((int) Math.round(ret), icapEntity.byteLength);
		} catch (Exception e) {
		}
		return null;
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType) {
		return null;
	}
}
