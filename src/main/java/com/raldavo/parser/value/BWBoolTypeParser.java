/*
 * Reads a byte array as an unsigned integer and reports it as a decimal string, optionally
 * inverted so that 0 becomes 1 and any nonzero value becomes 0. getHexStringFromValue applies the
 * same inversion before encoding to the entity's byte length.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;

public class BWBoolTypeParser extends BaseValueParser
{

	private boolean resultReverse = false;

	public BWBoolTypeParser(boolean isBigendian, boolean resultReverse)
	{
		this.isBigendian = isBigendian;
		this.resultReverse = resultReverse;
	}

	public BWBoolTypeParser()
	{
		this(false);
	}

	/**
	 * Leaves isBigendian as BaseValueParser sets it.
	 */
	public BWBoolTypeParser(boolean resultReverse)
	{
		this.resultReverse = resultReverse;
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

		// Without inversion the raw number passes through unchanged, so 5 stays "5"; with
		// inversion it becomes "0".
		if (resultReverse)
		{
			if (value == 0)
			{
				value = 1;
			}
			else
			{
				value = 0;
			}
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
			// Parsed as a double and truncated, so "1.7" encodes as 1; text that fails to parse or
			// encode yields null.
			Double ret = Double.parseDouble(value);
			int result = ret.intValue();
			if (resultReverse)
			{
				if (result == 0)
				{
					result = 1;
				}
				else
				{
					result = 0;
				}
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
