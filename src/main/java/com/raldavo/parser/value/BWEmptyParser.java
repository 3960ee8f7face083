/*
 * Adds no decoding of its own: the single-argument getValueFromBytes defers to BaseValueParser and
 * the three-argument form returns null.
 */
package com.raldavo.parser.value;

import java.util.List;

public class BWEmptyParser extends BaseValueParser
{

	public BWEmptyParser()
	{

	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue)
	{
		return super.getValueFromBytes(byteValue);
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType)
	{
		return null;
	}
	
}
