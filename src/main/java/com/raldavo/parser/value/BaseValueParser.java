/*
 * Supplies default parsing for value parsers: bytes become lowercase hex text, hex text is turned
 * into bytes and sent back through getValueFromBytes, and encoding returns an empty string.
 * Subclasses override pieces of this. Because the hex path calls this.getValueFromBytes, an
 * overriding subclass's byte decoding also serves hex input.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public abstract class BaseValueParser implements IValueParser {
	protected ICAPCmdEntity icapEntity;
	protected boolean isBigendian = true;
	public BaseValueParser(){
		// Placeholder entity named "NA" with length 0, used until setICAPCommandEntity replaces
		// it.
		icapEntity = new ICAPCmdEntity("NA", "NA", 0, null);
	}
	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		if(!isBigendian){
			byteValue = Util.reserve(byteValue);
		}
		String retHex = new String(Hex.encodeHex(byteValue));
		SimpleField field = new SimpleField(icapEntity.cmdName,
				retHex);
		listRet.add(field);
		return listRet;
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue, String icapId) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		if(!isBigendian){
			byteValue = Util.reserve(byteValue);
		}
		String retHex = new String(Hex.encodeHex(byteValue));
		SimpleField field = new SimpleField(icapEntity.cmdName,
				retHex);
		listRet.add(field);
		return listRet;
	}

	@Override
	public List<SimpleField> getValueFromHexString(String hexValue) {
		try {
			byte[] byteValue = Util.getByteFromHexString(hexValue);
			return this.getValueFromBytes(byteValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On any conversion failure the stack trace is printed and an empty list comes back, never
		// null.
		return new ArrayList<SimpleField>();
	}

	@Override
	public String getHexStringFromValue(String value) {
		return "";
	}

	@Override
	public void setICAPCommandEntity(ICAPCmdEntity entity) {
		icapEntity = entity;
	}
}
