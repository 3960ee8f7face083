package com.raldavo.parser.value;

import com.raldavo.fm.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BWUnicode16StringParser extends BaseValueParser {
	Logger log = Logger.getLogger("BWUnicode16StringParser");

	@Override
	public List<SimpleField> getValueFromHexString(String strValue) {
		List<SimpleField> list = new ArrayList<SimpleField>();
		String ret = strValue;
		try {
			ret = AppUtil.stringToDecodedStringArray(strValue, "UTF-16BE")[0];
		} catch (Exception e) {
			log.error(e.getMessage());
		}

		list.add(new SimpleField(this.icapEntity.cmdName, ret));
		return list;
	}

	@Override
	public String getHexStringFromValue(String value) {
		value = value.replaceAll("\u0000", "\r\n").trim();
		if(value.length() > 50){
			value = value.substring(0, 50);
		}
		
		String ret = value;
		if(value.length() <= 50){
			try {
				ret = AppUtil.arrayToHexEncodedString(new String[] { value.trim() }, 50, "UTF-16BE");
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
		return ret;
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType) {
		return null;
	}
}
