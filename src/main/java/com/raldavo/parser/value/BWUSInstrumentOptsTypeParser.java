/*
 * Renders an instrument options word as readable text. The text starts with the hex of its bytes
 * in parentheses, then gives the low two bits as an IntelliMode number, then a label for each set
 * bit from 4 through 15, each followed by a semicolon. Bits 2 and 3 are not reported.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class BWUSInstrumentOptsTypeParser extends BaseValueParser {
	public BWUSInstrumentOptsTypeParser(boolean isBigendian){
		this.isBigendian = isBigendian;
	}
	public BWUSInstrumentOptsTypeParser(){
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		String opts = "";
		// Reordering happens before both the hex prefix and the bit reads, so the two agree.
		if(!isBigendian){
			byteValue = Util.reserve(byteValue);
		}
		opts = "(0x" + new String(Hex.encodeHex(byteValue)).toUpperCase() + ")";
		int value = Util.getUnsignendLong(byteValue);
		// Masking with 3 keeps bits 0 and 1, giving a mode from 0 to 3.
		int mode = value & 3;
		opts += "IntelliMode:" + Integer.toString(mode) + ";";

		// Labels appear in ascending bit order, so 0x0183 gives "(0x0183)IntelliMode:3;Stealth
		// mode;Cal Lock;".
		for (int i = 4; i <= 15; i++) {
			int temp = (value >> i) & 1;
			if (temp == 1) {
				switch (i) {
				case 4:
					opts += "self test fail lock out;";
					break;
				case 5:
					opts += "power off button disable;";
					break;
				case 6:
					opts += "Flip Display;";
					break;
				case 7:
					opts += "Stealth mode;";
					break;
				case 8:
					opts += "Cal Lock;";
					break;
				case 9:
					opts += "Force Bump;";
					break;
				case 10:
					opts += "Force Cal;";
					break;
				case 11:
					opts += "Latching Alarms;";
					break;
				case 12:
					opts += "Confidence Beep;";
					break;
				case 13:
					opts += "Confidence Flash;";
					break;
				case 14:
					opts += "Safe Mode;";
					break;
				case 15:
					opts += "Safety Lock;";
					break;
				}
			}
		}

		SimpleField field = new SimpleField(icapEntity.cmdName,
				opts);
		listRet.add(field);
		return listRet;
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType) {
		return null;
	}
}
