/*
 * Translates a display-units code between device and application numbering: the device's 1 and 2
 * read as 0 and 1, and writing maps 0 and 1 back to 1 and 2.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BWDisplayUnitsTypeForBRParser extends BaseValueParser
{
	public BWDisplayUnitsTypeForBRParser(boolean isBigendian)
	{
		this.isBigendian = isBigendian;
	}

	public BWDisplayUnitsTypeForBRParser()
	{
		// The no-argument form takes the non-big-endian path through Util.reserve.
		this(false);
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue)
	{
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		int value = 0;
		if (isBigendian)
		{
			value = Util.getUnsignendLong(byteValue);
		}
		else
		{
			byte[] reserveByte = Util.reserve(byteValue);
			value = Util.getUnsignendLong(reserveByte);
		}

		// Any other device code, such as 0 or 3, is reported unchanged.
		if (value == 1)
		{
			value = 0;
		}
		else if (value == 2)
		{
			value = 1;
		}

		SimpleField field = new SimpleField(icapEntity.cmdName, Integer.toString(value));
		listRet.add(field);
		return listRet;
	}

	@Override
	public String getHexStringFromValue(String value)
	{
		try
		{
			// Values are truncated from double, and unparsable text yields null.
			Double ret = Double.parseDouble(value);
			int result = ret.intValue();
			if (result == 0)
			{
				result = 1;
			}
			else if (result == 1)
			{
				result = 2;
			}
			return Util.encodeIntToHexString(result, icapEntity.byteLength);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType)
	{
		return null;
	}
}
