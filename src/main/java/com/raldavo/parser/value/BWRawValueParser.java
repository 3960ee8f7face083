/*
 * Renders a field's raw bytes as hex text under icapEntity.cmdName, and wraps text that is already
 * hex without changing it.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class BWRawValueParser extends BaseValueParser {

	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();

		// When isBigendian is false, the bytes go through Util.reserve first, and the hex shows
		// the order that call returns.
		if (!isBigendian) {
			byteValue = Util.reserve(byteValue);
		}
		// Each byte becomes two lowercase digits, so the bytes 0x0A and 0xFF give "0aff"; an empty
		// array gives an empty string.
		String retHex = new String(Hex.encodeHex(byteValue));
		SimpleField field = new SimpleField(icapEntity.cmdName, retHex);
		listRet.add(field);
		return listRet;

	}

	@Override
	public List<SimpleField> getValueFromHexString(String hexValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();

		SimpleField field = new SimpleField(icapEntity.cmdName, hexValue);
		listRet.add(field);
		return listRet;
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP,
			String slot5SensorType) {
		return null;
	}

}
