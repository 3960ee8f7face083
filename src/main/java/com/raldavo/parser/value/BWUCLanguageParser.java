/*
 * Decodes an unsigned field as a language code and emits the matching language name under
 * icapEntity.cmdName.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BWUCLanguageParser extends BaseValueParser {
	
	public BWUCLanguageParser(boolean isBigendian) {
		this.isBigendian = isBigendian;
	}
	public BWUCLanguageParser() {

	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		int value = 0;
		if (isBigendian) {
			value = Util.getUnsignendLong(byteValue);
		}
		else{
			byte[] reserveByte = Util.reserve(byteValue);
			value = Util.getUnsignendLong(reserveByte);
		}

		// The value starts empty, so a code outside 0 to 7 still yields one field, with an empty
		// value.
		SimpleField field = new SimpleField(icapEntity.cmdName, "");
		// Code 6 yields "Chinese"; code 5 yields the literal text "Not Used".
		switch(value){
		case 0: field.value = "English"; break;
		case 1: field.value = "French"; break;
		case 2: field.value = "German"; break;
		case 3: field.value = "Spanish"; break;
		case 4: field.value = "Portuguese"; break;
		case 5: field.value = "Not Used"; break;
		case 6: field.value = "Chinese"; break;
		case 7: field.value = "Russian"; break;
		default: break;
		}
		listRet.add(field);
		return listRet;
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP,
			String slot5SensorType) {
		return null;
	}


	
}
