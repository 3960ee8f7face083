/*
 * Reads a hex string as a signed integer through Util.getSignedLongInC and emits its decimal text
 * under icapEntity.cmdName.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BWSLTypeParser extends BaseValueParser {
	Logger log = Logger.getLogger("BWSLTypeParser");

	@Override
	public List<SimpleField> getValueFromHexString(String hexValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		int value = 0;
		// If parsing throws, the error is logged and the field is still emitted with "0", so it
		// cannot be told apart from a real zero.
		try {
			value = Util.getSignedLongInC(hexValue);
		} catch (Exception e) {
			log.error(e);
		}

		SimpleField field = new SimpleField(icapEntity.cmdName,
				String.valueOf(value));
		listRet.add(field);

		return listRet;
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP,
			String slot5SensorType) {
		return null;
	}
}
