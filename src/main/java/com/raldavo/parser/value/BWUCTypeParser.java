/*
 * Reads a field as an unsigned integer into decimal text, and writes decimal text back as an
 * integer encoded to icapEntity.byteLength bytes of hex.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BWUCTypeParser extends BaseValueParser {
	

	public BWUCTypeParser(boolean isBigendian) {
		this.isBigendian = isBigendian;
	}
	
	public BWUCTypeParser() {

	}
	

	
	
	
	
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		int value = 0;
		if (isBigendian) {
			// When isBigendian is false, the bytes pass through Util.reserve before the unsigned
			// decode.
			value = Util.getUnsignendLong(byteValue);
		}
		else{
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
			// Parsing as a double accepts "3.9", which intValue truncates to 3; unparsable or null
			// input returns null.
			Double ret = Double.parseDouble(value);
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
