/*
 * Decodes an unsigned day count and reports it as decimal text. The bytes are read directly when
 * isBigendian is true and through Util.reserve otherwise. No encoding override exists, so the
 * inherited encoder returns an empty string.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BWUSDateSince2000TypeParser extends BaseValueParser {
	public BWUSDateSince2000TypeParser(boolean isBigendian){
		this.isBigendian = isBigendian;
	}
	/**
	 * The no-argument form keeps the inherited big-endian default.
	 */
	public BWUSDateSince2000TypeParser(){
		
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		int days = 0;
		if(isBigendian){
			days = Util.getUnsignendLong(byteValue);
		}else{
			byte[] reserveByte = Util.reserve(byteValue);
			days =  Util.getUnsignendLong(reserveByte);
		}
		
		// date counted from 2000-01-01; the field itself reports the raw day count
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, 2000);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DATE, 1);
		calendar.add(Calendar.DATE, days);

		SimpleField field = new SimpleField(icapEntity.cmdName,
				String.valueOf(days));
		listRet.add(field);
		return listRet;
	}
	/**
	 * This overload returns null instead of a list.
	 */
	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType) {
		return null;
	}
}
