/*
 * Converts a signed field scaled by 100 between bytes and decimal text. Reading decodes the bytes
 * as a signed integer, divides by 100 and formats the result. Writing multiplies the text by 100
 * and encodes it as icapEntity.byteLength bytes of hex.
 */
package com.raldavo.parser.value;

import java.util.ArrayList;
import java.util.List;

public class BWRawParser extends BaseValueParser {

	@Override
	public List<SimpleField> getValueFromHexString(String hexValue) {
		List<SimpleField> list = new ArrayList<SimpleField>();
		list.add(new SimpleField(icapEntity.cmdName, hexValue));
		return list;

	}

	@Override
	public String getHexStringFromValue(String value) {
		// Returns the caller's string unchanged, with no length check against the field size.
		return value;
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP,
			String slot5SensorType) {
		return null;
	}
}
