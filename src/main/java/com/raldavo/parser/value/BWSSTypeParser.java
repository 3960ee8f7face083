/*
 * Decodes a field as a signed integer and emits it as plain decimal text, with no scaling.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BWSSTypeParser extends BaseValueParser {
	

	public BWSSTypeParser(boolean isBigendian) {
		this.isBigendian = isBigendian;
	}
	public BWSSTypeParser() {

	}
	
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		int value = 0;
		// When isBigendian is false, the bytes go through Util.reserve before the signed decode;
		// only the boolean constructor sets this flag here.
		if (isBigendian) {
			value = Util.getSignedLongInC(byteValue);
		}
		else{
			byte[] reserveByte = Util.reserve(byteValue);
			value = Util.getSignedLongInC(reserveByte);
		}

		SimpleField field = new SimpleField(icapEntity.cmdName,
				Integer.toString(value));
		listRet.add(field);
		return listRet;
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP,
			String slot5SensorType) {
		return null;
	}
	

	
}
