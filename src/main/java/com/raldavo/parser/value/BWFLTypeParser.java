/*
 * Reads the first four bytes as a big-endian IEEE 754 float, divides it by divBy and formats it
 * with format. Any failure is logged and returns an empty list.
 */
package com.raldavo.parser.value;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class BWFLTypeParser extends BaseValueParser
{

	Logger log = Logger.getLogger("BWFLTypeParser");
	String format = "%.1f";
	int divBy = 1;

	public BWFLTypeParser()
	{

	}

	public BWFLTypeParser(int divBy, int precision)
	{
		this.divBy = divBy;
		// Precision 0 or 1 keeps one decimal place, while 2 gives "%.2f".
		if (precision > 1)
			format = "%." + Integer.toString(precision) + "f";
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue)
	{
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		try
		{
			ByteBuffer wrap = ByteBuffer.wrap(byteValue); // big-endian by
															// default
			float value = wrap.order(ByteOrder.BIG_ENDIAN).getFloat();

			// Bytes 41 20 00 00 (10.0) with divBy 4 and precision 2 give 2.50; divBy 0 gives
			// Infinity rather than an exception.
			value = value / (float) divBy;

			SimpleField field = new SimpleField(icapEntity.cmdName, String.format(format, value));
			listRet.add(field);
		}
		catch (Exception ex)
		{
			log.error(ex);
		}
		return listRet;
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType)
	{
		return null;
	}
}
