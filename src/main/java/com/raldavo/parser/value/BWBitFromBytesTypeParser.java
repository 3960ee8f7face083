/*
 * Builds one text field from a list of BitValuesFromBytes decoders. Each decoder reads its value
 * from the byte array, which first goes through Util.reserve when not big-endian. The non-null
 * results are joined with semicolons under the command name.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;
import com.raldavo.parser.BitValuesFromBytes;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class BWBitFromBytesTypeParser extends BaseValueParser
{
	/**
	 * Decoders run in list order; a null list, as the no-argument constructor leaves it, yields an
	 * empty-string value.
	 */
	private List<BitValuesFromBytes> listAll;

	public BWBitFromBytesTypeParser(List<BitValuesFromBytes> listAll, boolean isBigendian)
	{
		this.isBigendian = isBigendian;
		this.listAll = listAll;
	}

	public BWBitFromBytesTypeParser()
	{

	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue)
	{
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		if (!isBigendian)
		{
			byteValue = Util.reserve(byteValue);
		}
		String hexVal = "[0x" + new String(Hex.encodeHex(byteValue)).toUpperCase() + "] ";
		String opts = "";
		if (listAll != null)
		{
			for (BitValuesFromBytes bitVal : listAll)
			{
				String strVal = bitVal.getStringValue(byteValue);
				if (strVal != null)
				{
					if (opts.length() == 0)
					{
						opts = strVal;
					}
					else
					{
						opts += ";" + strVal;
					}
				}

			}
		}
		SimpleField field = new SimpleField(icapEntity.cmdName, opts);
		listRet.add(field);
		return listRet;
	}

	private int getIntValue(int start, int end, byte[] byteVal)
	{
		// Takes the array as an unsigned number, shifts off start bits and keeps end-start+1 bits
		// via getMask: 0x3C with start 2 and end 4 gives 60>>2=15, which the mask 0x07 cuts to 7;
		// widths outside 1 to 8 mask to 0.
		int intValue = new BigInteger(1, byteVal).intValue();
		int lenth = end - start + 1;
		intValue = intValue >> start;
		intValue &= getMask(lenth);
		return intValue;
	}

	private int getMask(int length)
	{
		switch (length)
		{
		case 1:
			return 0x01;
		case 2:
			return 0x03;
		case 3:
			return 0x07;
		case 4:
			return 0x0F;
		case 5:
			return 0x1F;
		case 6:
			return 0x3F;
		case 7:
			return 0x7F;
		case 8:
			return 0xFF;
		default:
			return 0x00;
		}
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType)
	{
		return null;
	}
}
