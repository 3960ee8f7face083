/*
 * Reads one setting from a dock record: the hex becomes bytes and the byte at index 14 is reported
 * as a signed decimal, so 0xFF reads as -1.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.ConversionUtil;

import java.util.ArrayList;
import java.util.List;

public class BWDockDSLParser extends BaseValueParser
{

	@Override
	public List<SimpleField> getValueFromHexString(String hexValue)
	{
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		SimpleField field = new SimpleField(icapEntity.cmdName, hexValue);

		try
		{
			if (hexValue != null && hexValue.length() > 0)
			{
				byte[] byteArray = ConversionUtil.toByteArray(hexValue);
				field.value = String.valueOf(byteArray[14]);
				listRet.add(field);
			}
		}
		catch (Exception e)
		{

		}
		
		// Null or empty input, or a record shorter than 15 bytes, returns an empty list.
		return listRet;
	}

	@Override
	public String getHexStringFromValue(String value)
	{
		return value;
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType)
	{
		return null;
	}
}
