/*
 * Expands a dock operations bitfield into one 0/1 field per name in
 * IntellidoXCommandConstants.DockOperations, keeping that array's order. The byte-array path is
 * left to the base class.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.device.communication.IntellidoXCommandConstants;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BWDockOperationsParser extends BaseValueParser
{

	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue)
	{
		return super.getValueFromBytes(byteValue);
	}

	@Override
	public List<SimpleField> getValueFromHexString(String hexValue)
	{
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		
		String intValue = AppUtil.getUnsignedIntFromByte(hexValue);
		String[] data = IntellidoXCommandConstants.DockOperations;
		// The getBitMask result is treated as comma-separated indices; a name gets "1" when its
		// index, as a string, is one of those parts.
		String bitMask = Util.getBitMask(Integer.valueOf(intValue), data.length );
		List<String> list = Arrays.asList(bitMask.split(","));
		for (int i = 0; i < data.length; i++)
		{
			SimpleField field = new SimpleField(data[i], "0");
			if (list.contains(String.valueOf(i)))
				field.value = "1";
			listRet.add(field);
		}

		return listRet;
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType)
	{
		return null;
	}
	
}
