/*
 * Reports an unsigned integer field as plain decimal text, and encodes decimal text back to
 * fixed-width hex, truncating any fraction. isBigendian decides whether the bytes pass through
 * Util.reserve before decoding.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BWUSTypeParser extends BaseValueParser {
	/**
	 * Passing false makes decoding go through Util.reserve.
	 */
	public BWUSTypeParser(boolean isBigendian){
		this.isBigendian = isBigendian;
	}
	public BWUSTypeParser(){
		
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		int value = 0;
		if(isBigendian){
			value = Util.getUnsignendLong(byteValue);
		}else{
			byte[] reserveByte = Util.reserve(byteValue);
			value = Util.getUnsignendLong(reserveByte);
		}
		
		SimpleField field = new SimpleField(icapEntity.cmdName,
				Integer.toString(value));
		
		listRet.add(field);
		return listRet;
	}
	@Override
	public String getHexStringFromValue(String value) {
		try {
			Double ret = Double.parseDouble(value);
			// "7.8" encodes as 7. Unparsable or null text returns null from the catch.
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
