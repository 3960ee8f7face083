/*
 * Reports a hex value as one unsigned-integer field under the command name, leaving byte-array
 * input to BaseValueParser.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class BWPassocdeProtectedOptionsParser extends BaseValueParser
{

	public BWPassocdeProtectedOptionsParser()
	{
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue)
	{
		return super.getValueFromBytes(byteValue);
	}

	@Override
	public List<SimpleField> getValueFromHexString(String hexValue)
	{
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		// The entire hex string goes through AppUtil.getUnsignedIntFromByte in one call and yields
		// exactly one field.
		String intValue = AppUtil.getUnsignedIntFromByte(hexValue);
		SimpleField field = new SimpleField(icapEntity.cmdName, intValue);
		listRet.add(field);
		return listRet;
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType)
	{
		return null;
	}
	
}
