/*
 * Inherits all parsing from BaseValueParser; its three-argument getValueFromBytes returns null.
 */
package com.raldavo.parser.value;

import java.util.List;

public class BWCHTypeParser extends BaseValueParser
{

	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType)
	{
		return null;
	}
	
}
