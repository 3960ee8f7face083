/*
 * Describes an option field as text. The text is the uppercase hex of the bytes in parentheses,
 * followed by one phrase for each of bits 0 to 3.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class BWUCSensorOptsTypeParser extends BaseValueParser {

	private int slotIndex = 0;
		
	public BWUCSensorOptsTypeParser(boolean isBigendian) {
		this.isBigendian = isBigendian;
	}

	/**
	 * Does not set isBigendian, so it keeps the value inherited from BaseValueParser.
	 */
	public BWUCSensorOptsTypeParser(int slotIndex) {
		this.slotIndex = slotIndex;
	}
	
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		if (!isBigendian) {
			byteValue = Util.reserve(byteValue);
		}

		// The hex is taken after any Util.reserve step, so it shows the same bytes that are
		// decoded below.
		String opts = "(0x"+new String(Hex.encodeHex(byteValue)).toUpperCase()+")";
		int value = Util.getUnsignendLong(byteValue);

		// Bits 4 to 7 hit the default case and add nothing; bits 0 to 3 add text whether they are
		// set or clear. A one-byte 0x05 gives "(0x05)Sensor Enabled;auto-zero disabled;low alarm
		// ack Enabled;ACGIH TWA;".
		for (int i = 0; i < 8; i++) {
			int temp = (value >> i) & 0x01;
			switch (i) {
			case 0:
				if (1 == temp)
					opts += "Sensor Enabled;";
				else
					opts += "Sensor disabled;";
				break;
			case 1:
				if (1 == temp)
					opts += "auto-zero Enabled;";
				else
					opts += "auto-zero disabled;";
				break;
			case 2:
				if (1 == temp)
					opts += "low alarm ack Enabled;";
				else
					opts += "low alarm ack disabled;";
				break;
			case 3:
				if (1 == temp)
					opts += "OSHA;";
				else
					opts += "ACGIH TWA;";
				break;
			default:
				break;
			}
		}

		SimpleField field = new SimpleField(icapEntity.cmdName, opts);
		listRet.add(field);
		return listRet;
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP,
			String slot5SensorType) {
		return null;
	}

}
