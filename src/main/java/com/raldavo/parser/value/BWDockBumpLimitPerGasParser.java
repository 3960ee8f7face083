/*
 * Decodes a run of per-gas bump limits. The hex string is consumed four characters at a time as a
 * two-character gas code and a two-character limit. Each code known to the configuration gas map
 * becomes a field named by that map's id, so "0A051B0F" gives the records 0A/05 and 1B/0F.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.device.communication.BroncoCommandConstants;
import com.raldavo.fm.util.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BWDockBumpLimitPerGasParser extends BaseValueParser
{

	Logger log = Logger.getLogger("BWULTypeParser");
	private static Map<String, String> sensorCodeMap = BroncoCommandConstants.iDoxConfigGasIdMap;
	/**
	 * Reverse of sensorCodeMap, built once in the static block; if two ids share a code only one
	 * survives.
	 */
	private static HashMap<String, String> codeSensorMap = new HashMap<String, String>();

	static
	{
		for (String key : sensorCodeMap.keySet())
			codeSensorMap.put(sensorCodeMap.get(key), key);
	}

	@Override
	public List<SimpleField> getValueFromHexString(String hexValue)
	{
		List<SimpleField> listRet = new ArrayList<SimpleField>();

		while (hexValue.length() > 0)
		{
			String sensorCode = hexValue.substring(0, 2);
			String limit = hexValue.substring(2, 4);
			if (codeSensorMap.containsKey(sensorCode))
			{
				String uiID = codeSensorMap.get(sensorCode);
				SimpleField field = new SimpleField(uiID, AppUtil.getUnsignedIntFromByte(limit));
				listRet.add(field);
			}

			hexValue = hexValue.substring(4);
		}

		return listRet;
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType)
	{
		return null;
	}

}
