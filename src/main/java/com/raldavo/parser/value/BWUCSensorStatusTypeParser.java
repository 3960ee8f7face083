/*
 * Describes a status field as text. The text is the uppercase hex of the bytes in parentheses,
 * followed by a phrase for each set bit among bits 2 to 6.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class BWUCSensorStatusTypeParser extends BaseValueParser {
	
	public BWUCSensorStatusTypeParser(boolean isBigendian) {
		this.isBigendian = isBigendian;
	}
	
	public BWUCSensorStatusTypeParser() {

	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		if (!isBigendian) {
			byteValue = Util.reserve(byteValue);
		}

		// The hex is taken after any Util.reserve step, so it matches the value that is decoded.
		String status = "(0x" + new String(Hex.encodeHex(byteValue)).toUpperCase()+")";
		int value = Util.getUnsignendLong(byteValue);
		// Bits 0, 1 and those above 6 are never examined, and clear bits add nothing. A one-byte
		// 0x14 gives "(0x14)Self Test Fail;Span Pass;".
		for (int i = 2; i <= 6; i++) {
			int temp = (value >> i) & 0x01;
			switch (i) {
			case 2:
				if (1 == temp)
					status += "Self Test Fail;";
				break;
			case 3:
				if (1 == temp)
					status += "Zero Pass;";
				break;
			case 4:
				if (1 == temp)
					status += "Span Pass;";
				break;
			case 5:
				if (1 == temp)
					status += "Sensor Zeroing;";
				break;
			case 6:
				// This phrase has no trailing semicolon; it ends the string only because bit 6 is
				// checked last.
				if (1 == temp)
					status += "Sensor Spanning";
				break;
			default:
				break;
			}
		}

		SimpleField field = new SimpleField(icapEntity.cmdName, status);
		listRet.add(field);
		return listRet;
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP,
			String slot5SensorType) {
		return null;
	}
}
