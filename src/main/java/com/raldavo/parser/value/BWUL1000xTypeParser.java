/*
 * Reads an unsigned field scaled by 1000 and prints it with three decimal places by default.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BWUL1000xTypeParser extends BaseValueParser {
	
	/**
	 * Only precision above 1 replaces this format, so 0 or 1 still give three decimal places; the
	 * precision constructor leaves isBigendian at its inherited value.
	 */
	String format = "%.3f";
	
	public BWUL1000xTypeParser(boolean isBigendian) {
		this.isBigendian = isBigendian;
	}
	
	public BWUL1000xTypeParser() {

	}

	public BWUL1000xTypeParser(int precision) {
		if (precision > 1)
			format = "%." + Integer.toString(precision) + "f";
	}
	
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		float value = 0;
		
		if (isBigendian) {
			// Raw 12345 gives 12.345, printed as "12.345"; the quotient is narrowed to float
			// before formatting.
			value = (float) (Util.getUnsignendLong(byteValue) / 1000.0);
		}
		else{
			byte[] reserveByte = Util.reserve(byteValue);
			value = (float) (Util.getUnsignendLong(reserveByte) / 1000.0);
		}

		SimpleField field = new SimpleField(icapEntity.cmdName,
				String.format(Locale.ENGLISH, format, value));
		listRet.add(field);
		return listRet;
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP,
			String slot5SensorType) {
		return null;
	}


}
