/*
 * Turns a numeric field into a display name through a caller-supplied map from integer codes to
 * names. When no entry matches, it falls back to the decimal number. Byte input and hex input take
 * separate conversion paths but share the same lookup.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BWULToNameTypeParser extends BaseValueParser {
	Logger log = Logger.getLogger("BWULToNameTypeParser");
	/**
	 * May be null, in which case every result is the plain decimal number.
	 */
	private Map<Integer, String> nameMap;
	public BWULToNameTypeParser(Map<Integer, String> nameMap){
		this.nameMap = nameMap;
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		long value = 0;
		try {
			// Bytes are always read as big-endian here, and isBigendian is not consulted. On
			// failure the error is logged and value stays 0, so the lookup then uses code 0.
			value = Util.getUnsignedIntFromBigendianBytes(byteValue);
		} catch (Exception e) {
			log.error(e);
		}
		
		if (nameMap != null && nameMap.containsKey((int) value)) {
			SimpleField field = new SimpleField(icapEntity.cmdName,
					nameMap.get((int) value));
			listRet.add(field);
		} else {
			SimpleField field = new SimpleField(icapEntity.cmdName,
					String.valueOf(value));
			listRet.add(field);
		}
		return listRet;
	}
	@Override
	public List<SimpleField> getValueFromHexString(String hexValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		long value = 0;
		try {
			// Overrides the base hex path, so the text is parsed here instead of being turned into
			// bytes. Failures are logged and fall back to 0, as in the byte path.
			value = Util.getUnsignedIntFromByte(hexValue);
		} catch (Exception e) {
			log.error(e);
		}
		
		if (nameMap != null && nameMap.containsKey((int) value)) {
			SimpleField field = new SimpleField(icapEntity.cmdName,
					nameMap.get((int) value));
			listRet.add(field);
		} else {
			SimpleField field = new SimpleField(icapEntity.cmdName,
					String.valueOf(value));
			listRet.add(field);
		}
		return listRet;
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType) {
		return null;
	}
}
