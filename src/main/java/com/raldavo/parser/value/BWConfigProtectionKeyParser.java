/*
 * Stores a text key as the hex of its bytes, padded with AB pairs up to the entity's byte length
 * and ended by a 00 byte, and strips that padding again when reading.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;

public class BWConfigProtectionKeyParser extends BaseValueParser
{

	@Override
	public List<SimpleField> getValueFromHexString(String hexValue)
	{
		List<SimpleField> list = new ArrayList<SimpleField>();
		try
		{
			// The terminator is removed before the padding loop, since the AB pairs sit just
			// before it.
			if (hexValue.endsWith("00"))
			{
				hexValue = hexValue.substring(0, hexValue.length() - 2);
			}

			// Strips the trailing AB padding pairs.
			while (hexValue.length() >= 2 && hexValue.endsWith("AB"))
			{
				hexValue = hexValue.substring(0, hexValue.length() - 2);
			}
			list.add(new SimpleField(icapEntity.cmdName, Util.getDecodedString(hexValue)));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public String getHexStringFromValue(String value)
	{
		try
		{
			Hex hex = new Hex();
			String hexString = new String(Hex.encode(value.getBytes()), "US-ASCII").toUpperCase();
			int length = hexString.length();
			// For value "ab" with byteLength 4, "6162" gets two AB pairs and then the terminator,
			// giving "6162ABAB00".
			for (int i = length; i < icapEntity.byteLength * 2; i += 2)
			{
				hexString += "AB";
			}
			hexString += "00";
			return hexString;
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		// On an encoding failure the plain value is returned unencoded.
		return value;
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType)
	{
		return null;
	}
	
	
}
