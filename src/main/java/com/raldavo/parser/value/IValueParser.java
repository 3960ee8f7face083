/*
 * Contract for converting a command's value between raw bytes, hex text and decoded name/value
 * fields, with the command entity supplied through setICAPCommandEntity.
 */
package com.raldavo.parser.value;

import java.util.List;

public interface IValueParser {
	List<SimpleField> getValueFromBytes(byte[] value);
	List<SimpleField> getValueFromBytes(byte[] value,String ICAP_id);
	List<SimpleField> getValueFromHexString(String value);
	String getHexStringFromValue(String value);
	void setICAPCommandEntity(ICAPCmdEntity entity);
	List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType);
}
