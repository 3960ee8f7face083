/*
 * Reports an unsigned integer field as decimal text, and encodes decimal text back to fixed-width
 * hex by truncating to an integer. Byte input is hex-encoded and then parsed by the same routine
 * as hex input, so both paths give the same result for the same data.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

public class BWULTypeParser extends BaseValueParser {
	Logger log = Logger.getLogger("BWULTypeParser");
	@Override
	public List<SimpleField> getValueFromHexString(String hexValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		long value = 0;
		try {
			// On a parse failure the error is logged and the field reports "0".
			value = Util.getUnsignedIntFromByte(hexValue);
		} catch (Exception e) {
			log.error(e);
		}

			SimpleField field = new SimpleField(icapEntity.cmdName,
					String.valueOf(value));
			listRet.add(field);
		
		return listRet;
	}
	@Override
	public String getHexStringFromValue(String value) {
		try {
			Double ret = Double.parseDouble(value);
			// intValue truncates toward zero, so "3.9" encodes as 3 and "-3.9" as -3. Unparsable
			// text returns null.
			return Util.encodeIntToHexString(ret.intValue(), icapEntity.byteLength);
		} catch (Exception e) {
		}
		return null;
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		if(!isBigendian){
			byteValue = Util.reserve(byteValue);
		}
		String retHex = new String(Hex.encodeHex(byteValue));
		long value = 0;
		try {
			value = Util.getUnsignedIntFromByte(retHex);
		} catch (Exception e) {
			log.error(e);
		}

			SimpleField field = new SimpleField(icapEntity.cmdName,
					String.valueOf(value));
			listRet.add(field);
		
		return listRet;
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType) {
		return null;
	}
}
