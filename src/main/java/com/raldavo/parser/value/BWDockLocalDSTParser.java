/*
 * Returns the raw hex under the command name, followed by a DaylightSavings field holding byte 10
 * of the record as a signed decimal.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.ConversionUtil;

import java.util.ArrayList;
import java.util.List;

public class BWDockLocalDSTParser extends BaseValueParser
{

	@Override
	public List<SimpleField> getValueFromHexString(String hexValue)
	{

		List<SimpleField> listRet = new ArrayList<SimpleField>();

		SimpleField field = new SimpleField(icapEntity.cmdName, hexValue);
		// Added before parsing, so a null, empty or too-short record still yields this one raw
		// field.
		listRet.add(field);

		try
		{
			if (hexValue != null && hexValue.length() > 0)
			{
				byte[] byteArray = ConversionUtil.toByteArray(hexValue);
				field = new SimpleField("DaylightSavings", String.valueOf(byteArray[10]));
				listRet.add(field);
			}

		}
		catch (Exception e)
		{

		}
		
		return listRet;
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType)
	{
		return null;
	}
}
