/*
 * Holds the device readings and the rule limits as two static String maps shared by all verifier
 * classes. populateData replaces both maps at once. The typed getters parse the stored text on
 * every call. Per-sensor entries use the key sensorType + "_" + parameter.
 */
package com.raldavo.fm.device.verifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeviceDataRepository {
	private  static Map<String, String> deviceDataMap = new HashMap<String, String>();
	private  static Map<String, String> deviceRuleMap = new HashMap<String, String>();
	
	public static void populateData(Map<String, String> deviceData, Map<String, String> deviceRule) {	
		// Stores the maps passed in, not copies, so later changes the caller makes to them are
		// seen here.
		deviceDataMap = deviceData;
		deviceRuleMap = deviceRule;
	}
	
	public static int get( String sensorType, String parameter) {
		// Integer.valueOf throws NumberFormatException when the entry is missing or is not an
		// integer.
		return Integer.valueOf( getString(sensorType, parameter) ).intValue();
	}
	
	public static int get( String parameter ) {
		return Integer.valueOf( getString(parameter) ).intValue();
	}
	
	public static String getString(String sensorType, String parameter) {
		// For example, "CO" and "MIN_SENSITIVITY" become the key "CO_MIN_SENSITIVITY".
		return getString( sensorType+ "_" + parameter );
	}
	
	public static String getString(String data) {
		return deviceDataMap.get( data );
	}
	
	public static float getFloat(String data) {
		// A missing key passes null to Float.valueOf, which throws NullPointerException. getLong
		// and getRule behave the same way for their maps.
		return Float.valueOf( deviceDataMap.get(data) ).floatValue();		
	}
	
	public static long getLong(String data) {
		return Long.valueOf( deviceDataMap.get(data) ).longValue();		
	}
	
	public static float getRule(String data) {
		return Float.valueOf( deviceRuleMap.get(data)).floatValue();
	}
	
	public static String getStringRule(String data) {
		return deviceRuleMap.get( data );
	}
	
	
	public static float getRule(String sensorType, String parameter) {
		return getRule( sensorType+ "_" + parameter );
	}
	
	public static Map<String, String> getDeviceDataMap() {
		return deviceDataMap;
	}	 	
	
	/**
	 * Checks the gases in a fixed order (H2S, CO, O2, LEL), so the list keeps that order.
	 */
	public static ArrayList<String> getEnabledDevices() {
		ArrayList<String> enabledDevices = new ArrayList<String>();
		isGasEnabled( "H2S", enabledDevices );
		isGasEnabled( "CO", enabledDevices );
		isGasEnabled( "O2", enabledDevices );
		isGasEnabled( "LEL", enabledDevices );
		return enabledDevices;
	}	

	private static void isGasEnabled( String gasType, ArrayList<String> enabledDevices ) {
		// A gas counts as enabled only if its "_disable" entry exists and equals exactly "0". For
		// example, LEL_disable set to "1", or left missing, leaves LEL out.
		String disabled = deviceDataMap.get( gasType + "_" + "disable" );
		if ( disabled != null ) {
			if (disabled.equals( "0" ))
				enabledDevices.add( gasType );
		}		
	}
}
