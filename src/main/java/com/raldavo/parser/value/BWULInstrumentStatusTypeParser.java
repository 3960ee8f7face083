/*
 * Reports an instrument status word as the uppercase hex of its bytes. When isBigendian is false,
 * the bytes first pass through Util.reserve. The field value holds only that hex text.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class BWULInstrumentStatusTypeParser extends BaseValueParser {
	public BWULInstrumentStatusTypeParser(boolean isBigendian){
		this.isBigendian = isBigendian;
	}
	public BWULInstrumentStatusTypeParser(){
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		String opts = "";
		// The result replaces byteValue, so the hex output below follows this order.
		if(!isBigendian){
			byteValue = Util.reserve(byteValue);
		}
		opts = "(0x" + new String(Hex.encodeHex(byteValue)).toUpperCase() + ")";
		int value = Util.getUnsignendLong(byteValue);
		for(int i = 7; i < 15; i++){
			int temp = ((value >> i) & 1);
			if(temp == 1){
				switch(i){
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
		// Two characters are written per input byte and leading zeros are kept, so bytes 0x01,0x80
		// give "0180".
		String retHex = new String(Hex.encodeHex(byteValue));
		retHex = retHex.toUpperCase();
		
		SimpleField field = new SimpleField(icapEntity.cmdName,
				retHex);
		listRet.add(field);
		return listRet;
	}

	/**
	 * This overload yields no fields and returns null rather than an empty list.
	 */
	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType) {
		return null;
	}
}
