package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fixed-point value scaled by 256, e.g. a decoded 640 prints as "2.5", unless the raw value is
 * listed in specialCase.
 */
public class BWSL256xTypeParser extends BaseValueParser {
	String format = "%.1f";
	// raw values that map straight to a fixed text instead of a number
	private Map<Integer, String> specialCase = new HashMap<Integer, String>();

	public BWSL256xTypeParser(boolean isBigendian) {
		this.isBigendian = isBigendian;
	}

	public BWSL256xTypeParser() {
	}

	/**
	 * The map is used as given; a precision of 1 or less keeps "%.1f".
	 */
	public BWSL256xTypeParser(Map<Integer, String> specialCase, int precision) {
		this.specialCase = specialCase;
		if (precision > 1)
			format = "%." + Integer.toString(precision) + "f";
	}

	public BWSL256xTypeParser(int precision) {
		if (precision > 1)
			format = "%." + Integer.toString(precision) + "f";
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		// ByteBuffer reads the first four bytes big-endian before any Util.reserve step, so
		// specialCase keys must use raw wire order. Fields shorter than four bytes skip the
		// specialCase lookup.
		int intVal = byteValue.length >= 4 ? ByteBuffer.wrap(byteValue).getInt() : 0;
		// A special value returns its text and skips scaling entirely.
		if (byteValue.length >= 4 && specialCase.containsKey(intVal)) {
			SimpleField field = new SimpleField(icapEntity.cmdName, specialCase.get(intVal));
			listRet.add(field);
			return listRet;
		}
		
		float value = 0;
		if (isBigendian) {
			value = (float) (Util.getSignedLongInC(byteValue) / 256.0);
		} else {
			byte[] reserveByte = Util.reserve(byteValue);
			value = (float) (Util.getSignedLongInC(reserveByte) / 256.0);
		}
		SimpleField field = new SimpleField(icapEntity.cmdName,
				String.format(Locale.ENGLISH, format, value));
		listRet.add(field);
		return listRet;
	}
	@Override
	public String getHexStringFromValue(String value) {
		
		try {
			// Truncates toward zero, e.g. "2.5" gives 640. Special texts cannot be encoded: they
			// fail parsing and return null.
			Double ret = Double.parseDouble(value) * 256;
			return Util.encodeIntToHexString(ret.intValue(), icapEntity.byteLength);
		} catch (Exception e) {			
		}
		return null;
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP,
			String slot5SensorType) {
		return null;
	}

}
