/*
 * Treats a field as plain text: reading passes the string through, and writing cuts it to at most
 * icapEntity.byteLength characters.
 */
package com.raldavo.parser.value;

import java.util.ArrayList;
import java.util.List;

public class BWStringParser extends BaseValueParser {
	
	@Override
	public List<SimpleField> getValueFromHexString(String strValue) {
		List<SimpleField> list = new ArrayList<SimpleField>();
			list.add(new SimpleField(icapEntity.cmdName, strValue));
			return list;
	}
	
	@Override
	public String getHexStringFromValue(String value) {
		// With byteLength 4, "ABCDEF" becomes "ABCD"; a null value throws NullPointerException at
		// length().
		if(value.length() > icapEntity.byteLength)
			return value.substring(0, icapEntity.byteLength);
		else
		    return value;
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP,
			String slot5SensorType) {
		return null;
	}

	

}
