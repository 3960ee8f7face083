/*
 * Holds the text codes for the device commands: a map from two-character sensor class IDs to gas
 * names, and constants for the parameter codes.
 */
package com.raldavo.fm.device.communication;

import java.util.HashMap;
import java.util.Map;

public class WVRCommandConstants {

	/**
	 * Public and mutable; get returns null for any ID not put in the static block below.
	 */
	public static Map<String,String> sensorClassIDs=new HashMap<String,String>();
	static{
		sensorClassIDs.put("A1", "H2S");
		sensorClassIDs.put("A2", "CO");
		sensorClassIDs.put("A3", "O2");
		sensorClassIDs.put("A4", "LEL");
	}
	
	/**
	 * The codes from here down to ProtectionKey are public but not final, so any code can reassign
	 * them at runtime; the ones from DockAutoOptions on are final.
	 */
	public static String SensorDisabled="00";
	public static String SpanGas="06";
	public static String CalInterval="07";
	public static String BumpTestInterval="10";
	public static String LowAlarm="24";
	public static String HighAlarm="25";
	public static String BumpTestThreshold="28";
	public static String TWAAlarm="34";
	public static String STELAlarm="35";
	public static String STELInterval="36";
	public static String DisplayDecimal="39";
	public static String LELByVolumeConversionFactor="44";
	public static String LELByVolEnable="45";
	public static String VolPer50LEL="46";
	public static String CSAOverSpan="47";
	public static String CSABumpTest="48";
	public static String LowAlarmTrigger="26";
	public static String HighAlarmTrigger="27";
	/**
	 * These codes are four characters long, while the sensor parameters above use two.
	 */
	public static String StealthMode="506A";
	public static String TravelMode="507A";
	public static String AlarmLatch="5069";
	public static String AVVActivationTime="5064";
	public static String UTCDatetime="5046";
	public static String DaylightSaving="5052";
	public static String StartTime="5053";
	public static String EndTime="5054";
	public static String ProtectionKey="5072";

	public static final String DockAutoOptions="2320";

	public static final String DockOperations="2324";

	public static final String PasscodeProtectedOptions="2322";

	public static final String Passcode="2325";

	public static final String DockBumpLimitPerGas="2337";

	public static final String OrificeCalibrationValue="232C";

	public static final String PumpVoltage="232F";

	public static final String UTC_OFFSET_IN_MINS="233A";

	public static final String UTCDST="243B";

	public static final String LocalDST="233C";

	public static final String Timezone="233D";

	public static final String Language="2326";

	public static final String PerformExtendedBumpTest="2338";
	
	
}
