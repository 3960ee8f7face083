/*
 * Translates between a map of UI setting names and the semicolon-separated cmd=value text of a
 * Bronco device configuration, in both directions. A static initializer fills three tables keyed
 * by command code: general settings, per-sensor settings built for every sensor class id, and
 * fifth-slot sensor settings named with a 4R_ prefix. It then indexes each table again by UI name.
 * Building a configuration preprocesses the UI map (scaling, correction factors, slot-5 renaming),
 * finds each name in the UI-name tables and encodes its value with that entry's parser. Parsing
 * splits the text, decodes it through the command-code tables and, for device input, reverses the
 * preprocessing. The instance's time zone, DST flag, slot-5 sensor type and Intellidox flag change
 * how both directions behave.
 */
package com.raldavo.parser;

import com.raldavo.fm.device.communication.BroncoCommandConstants;
import com.raldavo.fm.device.communication.WVRCommandConstants;
import com.raldavo.fm.util.Util;
import com.raldavo.parser.value.BWBoolTypeParser;
import com.raldavo.parser.value.BWDockDSLParser;
import com.raldavo.parser.value.BWRawValueParser;
import com.raldavo.parser.value.BWSL256xTypeParser;
import com.raldavo.parser.value.BWSSTypeParser;
import com.raldavo.parser.value.BWStringParser;
import com.raldavo.parser.value.BWUCTypeParser;
import com.raldavo.parser.value.BWULTypeParser;
import com.raldavo.parser.value.BWUSTypeParser;
import com.raldavo.parser.value.BWUnicode16StringParser;
import com.raldavo.parser.value.ICAPCmdEntity;
import com.raldavo.parser.value.IValueParser;
import com.raldavo.parser.value.SimpleField;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;

/**
 * The six command tables are static, so they are shared by every instance, while the time zone,
 * DST flag, slot-5 type and Intellidox flag are per instance.
 */
public class BroncoConfigParser extends BaseConfigParser{
	/**
	 * Returns the live static map rather than a copy, so changes made through it affect every
	 * parser instance.
	 */
	public static Map<String, ICAPCmdEntity> getUiNameCMD() {
		return uiNameCMD;
	}

	/**
	 * Replaces the table used by every instance for UI-name lookups when building a configuration;
	 * the command-code table used for parsing is not touched.
	 */
	public static void setUiNameCMD(Map<String, ICAPCmdEntity> uiNameCMD) {
		BroncoConfigParser.uiNameCMD = uiNameCMD;
	}

	/**
	 * General device settings keyed by ICAP command code; the parse path looks codes up here
	 * first.
	 */
	private static Map<String, ICAPCmdEntity> configCMD = new HashMap<String, ICAPCmdEntity>();

	public static Map<String, ICAPCmdEntity> getUiSensorCMD() {
		return uiSensorCMD;
	}

	public static void setUiSensorCMD(Map<String, ICAPCmdEntity> uiSensorCMD) {
		BroncoConfigParser.uiSensorCMD = uiSensorCMD;
	}

	public static Map<String, ICAPCmdEntity> getUiSensor5thCMD() {
		return uiSensor5thCMD;
	}

	public static void setUiSensor5thCMD(
			Map<String, ICAPCmdEntity> uiSensor5thCMD) {
		BroncoConfigParser.uiSensor5thCMD = uiSensor5thCMD;
	}

	/**
	 * Same entries as configCMD but keyed by UI name (cmdName), filled at the end of the static
	 * block; if two entries share a UI name, the later put wins.
	 */
	private static Map<String, ICAPCmdEntity> uiNameCMD = new HashMap<String, ICAPCmdEntity>();
	/**
	 * Per-sensor settings keyed by sensor class id concatenated with the command suffix, plus a
	 * few entries keyed by a bare command constant.
	 */
	private static Map<String, ICAPCmdEntity> sensorCMD = new HashMap<String, ICAPCmdEntity>();
	/**
	 * sensorCMD re-keyed by UI name such as "<gas>_Alarm1SetPoint", consulted last when building a
	 * configuration.
	 */
	private static Map<String, ICAPCmdEntity> uiSensorCMD = new HashMap<String,ICAPCmdEntity>();
	/**
	 * Fifth-slot sensor settings. Most keys use the "14" prefix, so if sensorClassIDs also
	 * contains "14" the same keys exist in sensorCMD; parsing checks this map first, so those
	 * codes decode to 4R_ names.
	 */
	private static Map<String, ICAPCmdEntity> sensor5thCMD = new HashMap<String, ICAPCmdEntity>();
	/**
	 * sensor5thCMD re-keyed by 4R_ UI names; preSetConfigurationProcess renames the slot-5 gas
	 * keys to these names so they are found here.
	 */
	private static Map<String, ICAPCmdEntity> uiSensor5thCMD = new HashMap<String,ICAPCmdEntity>();
	/**
	 * When non-null, both builders append command 243B with the UTC/DST value from Util.getUTCDST
	 * and the DaylightSaving flag at the end of the output.
	 */
	private String timeZone = null;

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
	
	/**
	 * Used for the 243B value, the DaylightSaving flag "01"/"00" and the 1512 and UTC-offset
	 * values emitted for a "timezone" entry.
	 */
	private boolean enableDST = false;
	/**
	 * Gas name whose keys preSetConfigurationProcess renames to 4R_; setSlot5SensorType sets it to
	 * a sensorMake name or "Non".
	 */
	private String slot5SensorType = "SO2";
	private Logger log = Logger.getLogger("BroncoConfigParser");
	// true when parsing for Intellidox
	private boolean isIntellidox = false;
	
	static{
		// Each entity carries the command code, the UI name used as the map key in the UI tables,
		// a numeric size argument and the parser that converts between plain and hex text.
		ICAPCmdEntity cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.SerialNumber, "serial_number", 19, new BWStringParser());
		configCMD.put(BroncoCommandConstants.SerialNumber, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.BLEPairing, "ble_pairing", 6,new BWStringParser());
		configCMD.put(BroncoCommandConstants.BLEPairing,cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.FWVersion, "fw_version", 10, new BWStringParser());
		configCMD.put(BroncoCommandConstants.FWVersion, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.HWVersion,"hw_version", 13,new BWStringParser());
		configCMD.put(BroncoCommandConstants.HWVersion, cmdEntity);
		
		// Command 153A carries the time zone string; when building, its plain value also produces
		// the 1512 and UTC-offset entries.
		cmdEntity = new ICAPCmdEntity("153A", "timezone", 100,new BWStringParser());
		configCMD.put("153A", cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.StartupText,"start_msg", 63, new BWUnicode16StringParser());
		configCMD.put(BroncoCommandConstants.StartupText, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.OperatorID,"operator_ID", 4, new BWULTypeParser());
		configCMD.put(BroncoCommandConstants.OperatorID, cmdEntity);
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.LocationID,"location_ID", 4, new BWULTypeParser());
		configCMD.put(BroncoCommandConstants.LocationID, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.LockoutOnSelfTestError,"Lockout_OnSelfTest_Error", 1, new BWBoolTypeParser());
		configCMD.put(BroncoCommandConstants.LockoutOnSelfTestError, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.StealthMode,"stealth", 1, new BWBoolTypeParser());
		configCMD.put(BroncoCommandConstants.StealthMode, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.BLEEnable,"ble", 1, new BWBoolTypeParser());
		configCMD.put(BroncoCommandConstants.BLEEnable, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.NFCEnable,"nfc", 1, new BWBoolTypeParser());
		configCMD.put(BroncoCommandConstants.NFCEnable, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.FlipDisplay, "flip_display", 1, new BWBoolTypeParser());
		configCMD.put(BroncoCommandConstants.FlipDisplay, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.ForceBump,"force_bump", 1, new BWBoolTypeParser());
		configCMD.put(BroncoCommandConstants.ForceBump, cmdEntity);
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.ForceCal,"force_cal", 1, new BWBoolTypeParser());
		configCMD.put(BroncoCommandConstants.ForceCal, cmdEntity);
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.CalIRLock,"cal_IRlock", 1, new BWBoolTypeParser());
		configCMD.put(BroncoCommandConstants.CalIRLock, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.LatchingAlarms, "latch_alarms", 1, new BWBoolTypeParser());
		configCMD.put(BroncoCommandConstants.LatchingAlarms, cmdEntity);
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.IntelliflashOptions,
				"intelli_flash", 1, new BWBoolTypeParser());
		configCMD.put(BroncoCommandConstants.IntelliflashOptions, cmdEntity);
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.IntelliflashMode,
				"intelli_flash_mode", 1, new BWUCTypeParser());
		configCMD.put(BroncoCommandConstants.IntelliflashMode, cmdEntity);
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.ConfidenceBeep,
				"confidence_beep", 1, new BWBoolTypeParser());
		configCMD.put(BroncoCommandConstants.ConfidenceBeep, cmdEntity);
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.LogDownloadSinceLast,
				"DataLog_Dwnld_SinceLast",
				1, new BWBoolTypeParser());
		configCMD.put(BroncoCommandConstants.LogDownloadSinceLast, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.HoleWatchMode, "HoleWatchMode" , 1, new BWBoolTypeParser());
		configCMD.put(BroncoCommandConstants.HoleWatchMode, cmdEntity);
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.StelTwaBackUp, "StelTwaBackUp" , 1, new BWBoolTypeParser());
		configCMD.put(BroncoCommandConstants.StelTwaBackUp, cmdEntity);
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.PowerOffButtonDisable, "DisableButtonPowerOff", 1, new BWBoolTypeParser());
		configCMD.put(BroncoCommandConstants.PowerOffButtonDisable, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.IntelliflashInterval,
				"confidence_flash_interval", 1, new BWUCTypeParser());
		configCMD.put(BroncoCommandConstants.IntelliflashInterval, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.ConfidenceeBeepInterval,
				"confidence_beep_interval",
				1, new BWUSTypeParser());
		configCMD.put(BroncoCommandConstants.ConfidenceeBeepInterval, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.DatalogInterval,
				"datalog_interval", 2, new BWUSTypeParser());
		configCMD.put(BroncoCommandConstants.DatalogInterval, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.DeviceLanguage,
				"language", 1, new BWUCTypeParser());
		configCMD.put(BroncoCommandConstants.DeviceLanguage, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.ClearPeak,
				"ClearPeak", 1, new BWUCTypeParser());
		configCMD.put(BroncoCommandConstants.ClearPeak, cmdEntity);
		
		// Entry for command 1512 under the UI name Internal_DST; the builder also writes 1512
		// itself from the "timezone" value.
		cmdEntity = new ICAPCmdEntity("1512", "Internal_DST", 15,new BWDockDSLParser());
		configCMD.put("1512", cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.UTCOffsetMin, "Internal_UTC", 2,new BWSSTypeParser());
		configCMD.put(BroncoCommandConstants.UTCOffsetMin, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.InertModeLowAlarm,
				"O2_InertModeLowAlarm", 4, new BWSL256xTypeParser());
		configCMD.put(BroncoCommandConstants.InertModeLowAlarm, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.InertModeHighAlarm,
				"O2_InertModeHighAlarm", 4, new BWSL256xTypeParser());
		configCMD.put(BroncoCommandConstants.InertModeHighAlarm, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.RAESensorInstalled,
				"RAE_sensor_installed", 1, new BWBoolTypeParser());
		configCMD.put(BroncoCommandConstants.RAESensorInstalled, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.EnabledTimeDisplay,
				"Enabled_TimeDisplay", 1, new BWBoolTypeParser());
		configCMD.put(BroncoCommandConstants.EnabledTimeDisplay, cmdEntity);
		
		/* 5th Slot Sensor config parameter*/
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.VOCCorrectionFacotor, "4R_CF", 1, new BWUSTypeParser());
		sensor5thCMD.put(BroncoCommandConstants.VOCCorrectionFacotor,cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.VOCGasType, "4R_GasType", 1, new BWUCTypeParser());
		sensor5thCMD.put(BroncoCommandConstants.VOCGasType,cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.VOC3PointCalibration, "4R_3PointCalibration", 1, new BWBoolTypeParser());
		sensor5thCMD.put(BroncoCommandConstants.VOC3PointCalibration,cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.SpanHighGasConcentration, "4R_SpanHighGasConcentration", 4, new BWSL256xTypeParser());
		sensor5thCMD.put(BroncoCommandConstants.SpanHighGasConcentration,cmdEntity);
		
		String sensorICAP = "14";// just using a standard ICAP ID for slot5 sensor
		
		// The slot-5 keys are the prefix concatenated with the same suffixes the per-sensor loop
		// below uses, so the slot-5 sensor is addressed like sensor "14".
		cmdEntity = new ICAPCmdEntity(sensorICAP+BroncoCommandConstants.SensorEnable, "4R_Disable", 1, new BWBoolTypeParser(true));
		sensor5thCMD.put(sensorICAP+BroncoCommandConstants.SensorEnable, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(sensorICAP+BroncoCommandConstants.AutoZeroEnable, "4R_AutoZero", 1, new BWBoolTypeParser());
		sensor5thCMD.put(sensorICAP+BroncoCommandConstants.AutoZeroEnable, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(sensorICAP+BroncoCommandConstants.LowAlarmACKEnable, "4R_LowAlarmAck", 1, new BWBoolTypeParser());
		sensor5thCMD.put(sensorICAP+BroncoCommandConstants.LowAlarmACKEnable, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(sensorICAP+BroncoCommandConstants.DisplayUnits, "4R_DisplayUnits", 1, new BWUCTypeParser());
		sensor5thCMD.put(sensorICAP+BroncoCommandConstants.DisplayUnits, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.Slot5CalSpanGas, "4R_CalGasConcentration", 4, new BWSL256xTypeParser());
		sensor5thCMD.put(BroncoCommandConstants.Slot5CalSpanGas, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(sensorICAP+BroncoCommandConstants.CalibrationInterval, "4R_CalInterval", 2, new BWUSTypeParser());
		sensor5thCMD.put(sensorICAP+BroncoCommandConstants.CalibrationInterval, cmdEntity);
			
		cmdEntity = new ICAPCmdEntity(sensorICAP+BroncoCommandConstants.BumpTestInterval, "4R_BumpInterval", 2, new BWUSTypeParser());
		sensor5thCMD.put(sensorICAP+BroncoCommandConstants.BumpTestInterval, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(sensorICAP+BroncoCommandConstants.LowAlarmSetPoint, "4R_Alarm1SetPoint", 4, new BWSL256xTypeParser());
		sensor5thCMD.put(sensorICAP+BroncoCommandConstants.LowAlarmSetPoint, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(sensorICAP+BroncoCommandConstants.HighAlarmSetPoint, "4R_Alarm2SetPoint", 4, new BWSL256xTypeParser());
		sensor5thCMD.put(sensorICAP+BroncoCommandConstants.HighAlarmSetPoint, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(sensorICAP+BroncoCommandConstants.TWAAlarmSestPoint, "4R_TwaAlarm", 4, new BWSL256xTypeParser());
		sensor5thCMD.put(sensorICAP+BroncoCommandConstants.TWAAlarmSestPoint, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(sensorICAP+BroncoCommandConstants.STELAlarmSetPoint, "4R_StelAlarm", 4, new BWSL256xTypeParser());
		sensor5thCMD.put(sensorICAP+BroncoCommandConstants.STELAlarmSetPoint, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(sensorICAP+BroncoCommandConstants.TWAPeriod, "4R_TwaPeriod", 1, new BWUCTypeParser());
		sensor5thCMD.put(sensorICAP+BroncoCommandConstants.TWAPeriod, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(sensorICAP+BroncoCommandConstants.STELPeriod, "4R_StelPeriod", 1, new BWUCTypeParser());
		sensor5thCMD.put(sensorICAP+BroncoCommandConstants.STELPeriod, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(sensorICAP+BroncoCommandConstants.TWAMethod, "4R_TwaMethod", 1, new BWUCTypeParser());
		sensor5thCMD.put(sensorICAP+BroncoCommandConstants.TWAMethod, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(sensorICAP+BroncoCommandConstants.SensorMake, "4R_sensorMake", 1, new BWRawValueParser());
		sensor5thCMD.put(sensorICAP+BroncoCommandConstants.SensorMake, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(sensorICAP+BroncoCommandConstants.BumpTestThreshold, "4R_BumpTestThreshold", 1, new BWUCTypeParser());
		sensor5thCMD.put(sensorICAP+BroncoCommandConstants.BumpTestThreshold, cmdEntity);
		
		// Slot-5 sensor type is decoded as a raw value; postGetConfigurationProcess looks it up in
		// sensorMake to choose the gas name that replaces 4R.
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.Slot5SensorType,"4R_sensorType",  1, new BWRawValueParser());
		sensor5thCMD.put(BroncoCommandConstants.Slot5SensorType, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(sensorICAP+BroncoCommandConstants.AtexPerformanceCompliance, 
				"4R_AtexPerformanceCompliance", 1, new BWBoolTypeParser());
		sensor5thCMD.put(sensorICAP + BroncoCommandConstants.AtexPerformanceCompliance, cmdEntity);
		
		// Builds the same set of settings for every sensor class id, naming each UI key
		// "<gasName>_<setting>", e.g. a gas name CO gives CO_Alarm1SetPoint and CO_CalInterval.
		for(String sensor : BroncoCommandConstants.sensorClassIDs.keySet()){
			String gasName = BroncoCommandConstants.sensorClassIDs.get(sensor);
			String configUIID = gasName + "_Disable";
			// The Disable UI name is tied to the SensorEnable command and built with
			// BWBoolTypeParser(true), unlike the other boolean entries.
			cmdEntity = new ICAPCmdEntity(sensor+BroncoCommandConstants.SensorEnable, configUIID, 1, new BWBoolTypeParser(true));
			sensorCMD.put(sensor+BroncoCommandConstants.SensorEnable, cmdEntity);
			
			configUIID = gasName + "_AutoZero";
			cmdEntity = new ICAPCmdEntity(sensor+BroncoCommandConstants.AutoZeroEnable, configUIID, 1, new BWBoolTypeParser());
			sensorCMD.put(sensor+BroncoCommandConstants.AutoZeroEnable, cmdEntity);
			
			configUIID = gasName + "_LowAlarmAck";
			cmdEntity = new ICAPCmdEntity(sensor+BroncoCommandConstants.LowAlarmACKEnable, configUIID, 1, new BWBoolTypeParser());
			sensorCMD.put(sensor+BroncoCommandConstants.LowAlarmACKEnable, cmdEntity);
			
			configUIID = gasName + "_DisplayUnits";
			cmdEntity = new ICAPCmdEntity(sensor+BroncoCommandConstants.DisplayUnits, configUIID, 1, new BWUCTypeParser());
			sensorCMD.put(sensor+BroncoCommandConstants.DisplayUnits, cmdEntity);
			
			configUIID = gasName + "_CalGasConcentration";
			cmdEntity = new ICAPCmdEntity(sensor+BroncoCommandConstants.CalSpanGas, configUIID, 4, new BWSL256xTypeParser());
			sensorCMD.put(sensor+BroncoCommandConstants.CalSpanGas, cmdEntity);
			
			configUIID = gasName + "_CalInterval";
			cmdEntity = new ICAPCmdEntity(sensor+BroncoCommandConstants.CalibrationInterval, configUIID, 2, new BWUSTypeParser());
			sensorCMD.put(sensor+BroncoCommandConstants.CalibrationInterval, cmdEntity);
			
			configUIID = gasName + "_BumpInterval";
			cmdEntity = new ICAPCmdEntity(sensor+BroncoCommandConstants.BumpTestInterval, configUIID, 2, new BWUSTypeParser());
			sensorCMD.put(sensor+BroncoCommandConstants.BumpTestInterval, cmdEntity);
			
			configUIID = gasName + "_Alarm1SetPoint";
			cmdEntity = new ICAPCmdEntity(sensor+BroncoCommandConstants.LowAlarmSetPoint, configUIID, 4, new BWSL256xTypeParser());
			sensorCMD.put(sensor+BroncoCommandConstants.LowAlarmSetPoint, cmdEntity);
			
			configUIID = gasName + "_Alarm2SetPoint";
			cmdEntity = new ICAPCmdEntity(sensor+BroncoCommandConstants.HighAlarmSetPoint, configUIID, 4, new BWSL256xTypeParser());
			sensorCMD.put(sensor+BroncoCommandConstants.HighAlarmSetPoint, cmdEntity);
			
			configUIID = gasName + "_TwaAlarm";
			cmdEntity = new ICAPCmdEntity(sensor+BroncoCommandConstants.TWAAlarmSestPoint, configUIID, 4, new BWSL256xTypeParser());
			sensorCMD.put(sensor+BroncoCommandConstants.TWAAlarmSestPoint, cmdEntity);
			
			configUIID = gasName + "_StelAlarm";
			cmdEntity = new ICAPCmdEntity(sensor+BroncoCommandConstants.STELAlarmSetPoint, configUIID, 4, new BWSL256xTypeParser());
			sensorCMD.put(sensor+BroncoCommandConstants.STELAlarmSetPoint, cmdEntity);
			
			configUIID = gasName + "_TwaPeriod";
			cmdEntity = new ICAPCmdEntity(sensor+BroncoCommandConstants.TWAPeriod, configUIID, 1, new BWUCTypeParser());
			sensorCMD.put(sensor+BroncoCommandConstants.TWAPeriod, cmdEntity);
			
			configUIID = gasName + "_StelPeriod";
			cmdEntity = new ICAPCmdEntity(sensor+BroncoCommandConstants.STELPeriod, configUIID, 1, new BWUCTypeParser());
			sensorCMD.put(sensor+BroncoCommandConstants.STELPeriod, cmdEntity);
			
			configUIID = gasName + "_TwaMethod";
			cmdEntity = new ICAPCmdEntity(sensor+BroncoCommandConstants.TWAMethod, configUIID, 1, new BWUCTypeParser());
			sensorCMD.put(sensor+BroncoCommandConstants.TWAMethod, cmdEntity);
			
			configUIID = gasName + "_sensorMake";
			cmdEntity = new ICAPCmdEntity(sensor+BroncoCommandConstants.SensorMake, configUIID, 1, new BWRawValueParser());
			sensorCMD.put(sensor+BroncoCommandConstants.SensorMake, cmdEntity);
			
			configUIID = gasName + "_BumpTestThreshold";
			cmdEntity = new ICAPCmdEntity(sensor+BroncoCommandConstants.BumpTestThreshold, configUIID, 1, new BWUCTypeParser());
			sensorCMD.put(sensor+BroncoCommandConstants.BumpTestThreshold, cmdEntity);
			
			// Sensor 13 gets an extra correction-factor entry keyed by the bare constant, without
			// the sensor prefix.
			if(sensor.equals("13")){
				configUIID = gasName + "_CF";
				cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.LELCorrrectionFactor, configUIID, 1, new BWUSTypeParser());
				sensorCMD.put(BroncoCommandConstants.LELCorrrectionFactor, cmdEntity);
				
			}
			
			// Sensor 14 gets an extra entry keyed by the bare extraRes constant.
			if(sensor.equals("14")){
				configUIID = gasName + "_extraRes";
				cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.extraRes, configUIID, 1, new BWBoolTypeParser());
				sensorCMD.put(BroncoCommandConstants.extraRes, cmdEntity);			
			}
			
			configUIID = gasName + "_AtexPerformanceCompliance";
			cmdEntity = new ICAPCmdEntity(sensor+BroncoCommandConstants.AtexPerformanceCompliance, 
					configUIID, 1, new BWBoolTypeParser());
			sensorCMD.put(sensor + BroncoCommandConstants.AtexPerformanceCompliance, cmdEntity);
		}
		
		// O2 and LEL settings outside the loop are keyed by bare constants and carry fixed UI
		// names.
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.O2208Enable,"O2_208BaseEnable", 1, new BWBoolTypeParser());
		sensorCMD.put(BroncoCommandConstants.O2208Enable, cmdEntity);
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.OperationMode,
				"O2_OperationMode", 1, new BWUCTypeParser());
		sensorCMD.put(BroncoCommandConstants.OperationMode, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.PercentageForCH4,"LEL_PercentageForCH4", 2, new BWUCTypeParser());
		sensorCMD.put(BroncoCommandConstants.PercentageForCH4, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.LELOverSpan,"LEL_OverSpan", 1, new BWBoolTypeParser());
		sensorCMD.put(BroncoCommandConstants.LELOverSpan, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.LELGasType,"LEL_GasType",1, new BWUCTypeParser());
		sensorCMD.put(BroncoCommandConstants.LELGasType, cmdEntity);
		
		// The UI-name indexes are built last, after every command entry exists, so they hold the
		// same entity objects as the command-code maps.
		for(String cmd:configCMD.keySet()){
			uiNameCMD.put(configCMD.get(cmd).cmdName, configCMD.get(cmd));
		}
	
		for(String cmd:sensorCMD.keySet()){
			uiSensorCMD.put(sensorCMD.get(cmd).cmdName, sensorCMD.get(cmd));
		}
		
		for(String cmd: sensor5thCMD.keySet()){
			uiSensor5thCMD.put(sensor5thCMD.get(cmd).cmdName, sensor5thCMD.get(cmd));
		}
	}
	
	/**
	 * Builds a device-mode parser: preprocessing runs and no time zone is appended.
	 */
	public BroncoConfigParser(){
		this(false);
	}
	
	/**
	 * With true, getICAPHexStringConfiguration skips preSetConfigurationProcess and passes UI
	 * names through unchanged.
	 */
	public BroncoConfigParser(boolean isIDOX){
		isIntellidox = isIDOX;
	}
	
	/**
	 * Sets the time zone that adds the 243B and DaylightSaving commands; isIntellidox stays false.
	 */
	public BroncoConfigParser(String timeZone,boolean enableDST){
		this.timeZone = timeZone;
		this.enableDST = enableDST;
	}
	
	/**
	 * Returns the raw string of the device's configuration.
	 * @param input UI config names mapped to their values
	 * @return device's configuration string
	 */
	public String getICAPBytesConfiguration(Map<String, String> input) {
		/* Get UI config command and it's corresponding ICAP config command,
		 * call config parser parse values */
		StringBuffer buffer = new StringBuffer(256);
		// Only names found in uiNameCMD are written; sensor and slot-5 names are ignored by this
		// method.
		for(String uiName:input.keySet()){
			String plainValue = input.get(uiName);
			if(this.uiNameCMD.containsKey(uiName)){
				String cmd = uiNameCMD.get(uiName).icapCmd;
				// UTCDatetime and the two inert-mode alarm commands are left out of this output
				// entirely.
				if(cmd.equals(WVRCommandConstants.UTCDatetime)
						||cmd.equals(BroncoCommandConstants.InertModeLowAlarm)
						||cmd.equals(BroncoCommandConstants.InertModeHighAlarm)){
					continue;
				}
				
				/* Command 4129 is appended with its plain value */
				if(cmd.equals("4129")){
					// This bypasses the entry's parser, so the UI text goes into the output
					// unencoded.
					buffer.append(cmd);
					buffer.append("=");
					buffer.append(plainValue);
					buffer.append(";");
				}else{
					// A parser returning null means the value is not written, so the setting is
					// left out rather than sent empty.
					String value = uiNameCMD.get(uiName).parser.getHexStringFromValue(plainValue);
					if(value!=null){
						buffer.append(cmd);
						buffer.append("=");
						buffer.append(value);
						buffer.append(";");
					}
				}
			}
		}
		/* Adjust timezone config */
		if(this.timeZone!=null){
			// Time zone commands go after all UI settings, e.g. 243B=<Util.getUTCDST
			// value>;<DaylightSaving>=01; when DST is on.
			buffer.append("243B");
			buffer.append("=");
			buffer.append(Util.getUTCDST(this.timeZone,this.enableDST));
			buffer.append(";");
			
			buffer.append(WVRCommandConstants.DaylightSaving);
			buffer.append("=");
			if(this.enableDST){
				buffer.append("01");
			}else{
				buffer.append("00");
			}
			buffer.append(";");
		}
		
		// The returned value is this plain cmd=value text; the upper-case hex forms computed below
		// are only printed or logged.
		String configRet = buffer.toString();
		System.out.println("Raw Config:" + configRet);
				
		try {
			System.out.println("Raw Bytes:" + new String(Hex.encode(configRet.getBytes()), "US-ASCII").toUpperCase());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
				
		String hexString = configRet;
				
		// getBytes uses the platform default charset, so the printed hex depends on it for
		// non-ASCII text.
		byte[] byConfig = configRet.getBytes();
		try {
				hexString = new String(Hex.encode(byConfig), "US-ASCII").toUpperCase();
		} catch (Exception e) {
				log.error(e);
		}
				
		System.out.println("Bytes to configuration file:" + hexString);
		
		return configRet;
	}
	
	/**
	 * Affects DST values built afterwards; it does not change output already produced.
	 */
	public void setEnableDST(boolean enableDST) {
		this.enableDST = enableDST;
	}

	/**
	 * Translates a sensor-make code through sensorMake into the gas name used for 4R_ renaming; an
	 * unknown code gives "Non", which matches no gas and so disables renaming.
	 */
	public void setSlot5SensorType(String sensorMakeValue){
		if(BroncoCommandConstants.sensorMake.containsKey(sensorMakeValue)){
			this.slot5SensorType = BroncoCommandConstants.sensorMake.get(sensorMakeValue);
		}else{
			this.slot5SensorType = "Non";
		}
	}
	
	/**
	 * Converts UI values into the form the command parsers expect. It writes VOC_CF and LEL_CF
	 * into the caller's map, so configValue must be mutable. NFCConfig true keeps the original gas
	 * keys instead of renaming them to 4R_.
	 */
	public Map<String, String> preSetConfigurationProcess(Map<String, String> configValue,boolean NFCConfig){
		Map<String, String> mapRet = new HashMap<String,String>();
		Map<String, String> lelGasType = new HashMap<String,String> ();
		// Gas type index to correction factor; the factor is stored times ten, e.g. LEL_GasType
		// "4" gives 1.5 * 10 = 15.0, written as "15.0".
		lelGasType.put("0", "2.0");
		lelGasType.put("1", "1.2");
		lelGasType.put("2", "1.0");
		lelGasType.put("3", "1.8");
		lelGasType.put("4", "1.5");
		
		Map<String, String> vocGasType = new HashMap<String,String>();
		// VOC gas type index to correction factor, used the same way as the LEL table.
		vocGasType.put("0", "1.2");
		vocGasType.put("1", "0.9");
		vocGasType.put("2", "0.9");
		vocGasType.put("3", "0.7");
		vocGasType.put("4", "1.0");
		vocGasType.put("5", "0.5");
		vocGasType.put("6", "0.9");
		vocGasType.put("7", "0.5");
		vocGasType.put("8", "2.2");
		// A gas type with no table entry, including the excluded values, leaves any existing CF
		// value untouched.
		if (configValue.containsKey("VOC_GasType") && !configValue.get("VOC_GasType").equals("9"))
		{
			String val = configValue.get("VOC_GasType");
			if (vocGasType.containsKey(val)) {
				Double dValue = Double.parseDouble(vocGasType.get(val)) * 10d;
				val = dValue.toString();
				configValue.put("VOC_CF", val);
			}
		}
		if(configValue.containsKey("LEL_GasType") && !configValue.get("LEL_GasType").equals("5"))
		{
			String val = configValue.get("LEL_GasType");
			if(lelGasType.containsKey(val))
			{
				Double dValue = Double.parseDouble(lelGasType.get(val)) * 10d;
				val = dValue.toString();
				configValue.put("LEL_CF", val);
			}
		}
		// Iterates the map after the CF entries are added, so VOC_CF and LEL_CF are scaled and
		// renamed like any other key.
		for(String key : configValue.keySet())
		{
			String value = configValue.get(key);
			String newKey = key;
			// Stored times ten, e.g. "12" becomes "120"; the parseInt is outside the try, so a
			// non-integer value escapes this method as NumberFormatException.
			if(key.equals("LEL_PercentageForCH4")){
				Integer intValue = Integer.parseInt(value) * 10;
				value = String.valueOf(intValue);
			}
			
			try{
				// Only keys with exactly one underscore, "<gas>_<setting>", are scaled or renamed;
				// names like DataLog_Dwnld_SinceLast pass through unchanged.
				String[] paras = key.split("_");
				if(paras!=null&&paras.length==2)
				{
					String gasName = key.split("_")[0];
					String gasPara = key.split("_")[1];
					
					// presionsMap gives the number of decimal places for a gas; a gas without an
					// entry uses 0, so its values are only turned into doubles.
					int presions = 0;
					if(BroncoCommandConstants.presionsMap.containsKey(gasName)){
						presions = BroncoCommandConstants.presionsMap.get(gasName);
					}
					
					if(gasPara.equals("Alarm1SetPoint")||gasPara.equals("Alarm2SetPoint")||gasPara.equals("TwaAlarm")||
							gasPara.equals("StelAlarm")||gasPara.equals("CalGasConcentration")||
							gasPara.equals("InertModeLowAlarm")||gasPara.equals("InertModeHighAlarm"))
					{
						// Divides by ten to the precision, e.g. precision 2 and "150" gives 1.5,
						// written "1.5"; postGetConfigurationProcess multiplies back.
						Double dValue = Double.parseDouble(value) / Math.pow(10, presions);
						value = Double.toString(dValue);
					}
					// Renaming makes the slot-5 sensor's settings resolve through uiSensor5thCMD,
					// e.g. with type SO2, "SO2_TwaAlarm" becomes "4R_TwaAlarm".
					if(!NFCConfig&& slot5SensorType!=null)
					{
						if(gasName.equals(slot5SensorType)){
							newKey = "4R_" + gasPara;
						}
					}
				}
			}catch(Exception e){
				// After an error the value keeps whatever was set before the failing step and is
				// still stored below under the original key.
				log.error(e.getMessage());
			}
			// If both a gas key and its 4R_ form end up in mapRet, the one iterated later
			// overwrites the other.
			mapRet.put(newKey, value);
		}		
		return mapRet;
	}
		
	/**
	 * Builds the "<CONFIG USER  >" text sent to the device. It throws IllegalArgumentException
	 * naming the UI entry whose value fails to encode, so nothing partial is returned.
	 */
	@Override
	public String getICAPHexStringConfiguration(Map<String, String> input) {
		/* Get UI config command and it's corresponding ICAP config command,
		 * call config parser parse values */
		StringBuilder buffer = new StringBuilder(256);
		StringBuilder sb = new StringBuilder(256);
		// In Intellidox mode the input is used as given, with no scaling, CF or 4R_ renaming.
		Map<String, String> sortedConfig = input;
		double counter = 0.0;
		if(!this.isIntellidox){
			sortedConfig = preSetConfigurationProcess(input,false);
		}
		// Copying into a TreeMap sorts the entries by UI name, so the command order within each
		// group is deterministic.
		Map<String,String> configValue = new TreeMap<String,String>();
		
		configValue.putAll(sortedConfig);
		
		log.info("After preProcess with slot5 sensor " +  slot5SensorType + " : " + configValue.toString());
		
		// Lookup order is general settings, then slot-5, then per-sensor; a UI name present in
		// more than one table uses the first match.
		for(String uiName:configValue.keySet()){
			try{
				String plainValue = configValue.get(uiName);
				if(this.uiNameCMD.containsKey(uiName)){
					String cmd = uiNameCMD.get(uiName).icapCmd;
					IValueParser parser = uiNameCMD.get(uiName).parser;
					if (parser != null) {
						String value = parser.getHexStringFromValue(plainValue);
						if(value!=null){
							// Codes containing 1540 go into the priority buffer; the test matches
							// the substring anywhere in the code.
							if(cmd.contains("1540"))
							{
								sb.append(cmd);
								sb.append("=");
								sb.append(value);
								sb.append(";");
							}else
							{
								buffer.append(cmd);
								buffer.append("=");
								buffer.append(value);
								buffer.append(";");
							}
						}
					}
					
					// A "timezone" entry also adds 1512 with the UTC/DST value and the UTC offset
					// in minutes, both derived from the same plain value and the instance DST
					// flag.
					if(uiName.equals("timezone")){
						buffer.append("1512");
						buffer.append("=");
						buffer.append(Util.getUTCDST(plainValue, this.enableDST));
						buffer.append(";");
						buffer.append(BroncoCommandConstants.UTCOffsetMin);
						buffer.append("=");
						buffer.append(Util.addUTCOffsetInMins(plainValue, this.enableDST));
						buffer.append(";");
					}
				}else if(this.uiSensor5thCMD.containsKey(uiName)){
					String cmd = uiSensor5thCMD.get(uiName).icapCmd;
					IValueParser parser = uiSensor5thCMD.get(uiName).parser;
					if(parser!=null){
						String value = parser.getHexStringFromValue(plainValue);
						if(value!=null){
							// Slot-5 codes containing "1C" anywhere are prioritized.
							if(cmd.contains("1C"))
							{
								sb.append(cmd);
								sb.append("=");
								sb.append(value);
								sb.append(";");
							}else
							{
								buffer.append(cmd);
								buffer.append("=");
								buffer.append(value);
								buffer.append(";");
							}
						}
					}
					
				}else if(this.uiSensorCMD.containsKey(uiName)){
					String cmd = uiSensorCMD.get(uiName).icapCmd;
					IValueParser parser = uiSensorCMD.get(uiName).parser;
					if(parser!=null){
						String value = parser.getHexStringFromValue(plainValue);
						if(value!=null){
							// Per-sensor codes containing "1C" or "151E" are prioritized.
							if(cmd.contains("1C") || cmd.contains("151E"))
							{
								sb.append(cmd);
								sb.append("=");
								sb.append(value);
								sb.append(";");
							}else
							{
								buffer.append(cmd);
								buffer.append("=");
								buffer.append(value);
								buffer.append(";");
							}
						}
					}
				}
			}catch(Exception e){
				log.error(e.getMessage());
				// Wrapping rethrows the failure with the UI name and the original cause, ending
				// the whole build.
				throw new IllegalArgumentException("Invalid value for " + uiName, e);
			}
		}

		/* Adjust timezone config */
		if(this.timeZone!=null){
			// Uses the instance time zone, independent of any "timezone" entry in the input, which
			// may result in both sets of time commands.
			buffer.append("243B");
			buffer.append("=");
			buffer.append(Util.getUTCDST(this.timeZone, this.enableDST));
			buffer.append(";");
			
			buffer.append(WVRCommandConstants.DaylightSaving);
			buffer.append("=");
			if(this.enableDST){
				buffer.append("01");
			}else{
				buffer.append("00");
			}
			buffer.append(";");
		}
		
		// Prioritized commands go first
		buffer.insert(0, sb);
		// Priority entries come first, e.g. buffer "A=1;" and sb "B=2;" give "<CONFIG USER
		// >B=2;A=1;". The parse method strips everything through the first ">".
		return "<CONFIG USER  >"+buffer.toString();
	}
	
	/**
	 * Reverses preSetConfigurationProcess for device input: it turns 4R_ keys back into the slot-5
	 * gas name, multiplies scaled values back and divides the CH4 percentage by ten.
	 */
	private Map<String, String> postGetConfigurationProcess(Map<String, String> configValue){
		Map<String, String> mapRet = new HashMap<String,String>();
		// The make comes from the decoded 4R_sensorType; without a known make, 4R_ keys become
		// "Non_<setting>".
		String slot5SensorMake = "Non";
		if(configValue.containsKey("4R_sensorType")){
			String sensorType = configValue.get("4R_sensorType");
			if(BroncoCommandConstants.sensorMake.containsKey(sensorType)){
				slot5SensorMake = BroncoCommandConstants.sensorMake.get(sensorType);
			}
		}
		// configValue is only read here; results go to a new map keyed by the possibly renamed
		// key.
		for(String key : configValue.keySet())
		{
			String value = configValue.get(key);
			String[] paras = key.split("_");
			// Integer division, e.g. "125" gives "12". This parseInt is outside the try; a failure
			// propagates to the caller's outer catch, which then returns the map without
			// post-processing.
			if(key.equals("LEL_PercentageForCH4")){
				Integer intValue = Integer.parseInt(value) / 10;
				value = Integer.toString(intValue);
			}

			try{
				if(paras!=null&&paras.length==2)
				{
					// paras is computed before renaming, so the check uses the 4R_ form;
					// replaceAll swaps every "4R", e.g. make SO2 turns "4R_Alarm1SetPoint" into
					// "SO2_Alarm1SetPoint".
					if(key.startsWith("4R")){
						key = key.replaceAll("4R", slot5SensorMake);
					}
					// The gas name is taken after renaming, so slot-5 values use the precision of
					// the actual gas.
					String gasName = key.split("_")[0];
					String gasPara = key.split("_")[1];
					
					int presions = 0;
					if(BroncoCommandConstants.presionsMap.containsKey(gasName)){
						presions = BroncoCommandConstants.presionsMap.get(gasName);
					}
					
					if(gasPara.equals("Alarm1SetPoint")||gasPara.equals("Alarm2SetPoint")||gasPara.equals("TwaAlarm")||
							gasPara.equals("StelAlarm")||gasPara.equals("CalGasConcentration")||
							gasPara.equals("InertModeLowAlarm")||gasPara.equals("InertModeHighAlarm"))
					{
						// Multiplies by ten to the precision, e.g. precision 2 and "1.5" gives
						// "150.0", undoing the division done before sending.
						Double dValue = Double.parseDouble(value) * Math.pow(10, presions);
						value = Double.toString(dValue);
					}
				}
			}catch(Exception e){
				log.error(e.getMessage());
			}
			// On an error the key keeps any rename already applied and the value stays as it was
			// before the failing step.
			mapRet.put(key, value);
		}		
		return mapRet;
	}
	
	/**
	 * The device form of the two-argument parse (not Intellidox), which IConfigurationParser
	 * callers use.
	 */
	@Override
	public Map<String,String> getConfigurationFromICAPHexString(String input){
		return getConfigurationFromICAPHexString(input, false);
	}

	/**
	 * Splits the text after the first ">" into cmd=value pairs and decodes each through the
	 * command-code tables. Intellidox input is read line by line with a per-line gas id; device
	 * input is one run of pairs and gets postGetConfigurationProcess. Errors on one pair or line
	 * are logged and skipped.
	 */
	@Override
	public Map<String,String> getConfigurationFromICAPHexString(String input,boolean intellidoxFlag){
		Map<String,String> mapRet = new HashMap<String,String>();
		try{
			// Drops the "<CONFIG USER  >" style header; with no ">" indexOf gives -1 and the whole
			// string is kept.
			input = input.substring(input.indexOf(">")+1);
			Map<String, String> gasIdNameMap = null;
			// Intellidox lines carry a numeric gas id, and this table maps it to the gas name used
			// for slot-5 keys.
			if(intellidoxFlag){
				gasIdNameMap = new HashMap<String, String>();
				gasIdNameMap.put("0", "H2S");
				gasIdNameMap.put("1", "O2");
				gasIdNameMap.put("2", "CO");
				gasIdNameMap.put("6", "LEL");
				gasIdNameMap.put("13", "H2");
				gasIdNameMap.put("3", "SO2");
				gasIdNameMap.put("12", "CO2");
				gasIdNameMap.put("15", "IRLEL");
				
				gasIdNameMap.put("9", "NH3");
				gasIdNameMap.put("7", "VOC");
				gasIdNameMap.put("8", "CL2");
				gasIdNameMap.put("14", "NO2");
				gasIdNameMap.put("11", "HCN");
				gasIdNameMap.put("10", "NO");
				gasIdNameMap.put("16", "COH");
				// The regex escapes a newline, so the input is split into lines, one per "<id>..."
				// group.
				String[] splitInput = input.split("\\\n");
				for(String inputArray:splitInput){
					try{
						String[] configs = inputArray.split(";");
						if(configs.length>0){
							String gasId = "";
							try{
								// The gas id is the text between "<" and ">" in the first entry;
								// if either is missing the id stays empty and the error is only
								// logged.
								gasId = configs[0].substring(configs[0].indexOf("<")+1,configs[0].indexOf(">"));
							}catch(Exception e){
								log.error(e.getMessage());
							}
							for(String config:configs){
								String[] cmdValue = config.split("=");
								if(cmdValue.length==2){
									String cmd = cmdValue[0].toUpperCase();
									// Strips the "<id>" prefix that the first entry of each line
									// carries, so the command code matches the table keys.
									cmd = cmd.substring(cmd.indexOf(">")+1);
									String value = "";
									// Codes containing 3D get their value inverted before
									// decoding: "00" becomes "01" and any other value becomes
									// "00".
									if(cmd.contains("3D")){
										value = cmdValue[1].equals("00")?"01":"00";
									}else{
										value = cmdValue[1];
									}
									// Command 4129 is returned as its raw text under start_msg
									// instead of being decoded by its parser.
									if(this.configCMD.containsKey(cmd)){
										if(cmd.equals("4129")){
											mapRet.put("start_msg", value);
										}else{
											List<SimpleField> listRet = this.configCMD.get(cmd).parser.getValueFromHexString(value);
											for(SimpleField field : listRet){
												mapRet.put(field.name, field.value);
											}
										}
									}else if(this.sensor5thCMD.containsKey(cmd)){
										IValueParser parser = this.sensor5thCMD.get(cmd).parser;
										if(parser!=null){
											List<SimpleField> listRet = parser.getValueFromHexString(value);
											for(SimpleField field : listRet){
												// Slot-5 field names are rebased onto the line's
												// gas, e.g. "4R_Alarm1SetPoint" on line id 3 becomes
												// "SO2_Alarm1SetPoint"; an id missing from the table
												// gives a key starting with "null_".
												mapRet.put(gasIdNameMap.get(gasId)+"_"+field.name.substring(field.name.indexOf("_")+1), field.value);
											}
										}
									}else if(this.sensorCMD.containsKey(cmd)){
										IValueParser parser = this.sensorCMD.get(cmd).parser;
										if(parser!=null){
											List<SimpleField> listRet = parser.getValueFromHexString(value);
											for(SimpleField field : listRet){
												mapRet.put(field.name, field.value);
											}
										}
									}else{
										System.out.println("Can not find parser for ICAP " + cmd);
									}
								}
							}
						}
					}catch(Exception e){
						log.error(e.getMessage());
					}
				}
			}else{
				// Device input carries no per-line ids, so slot-5 fields keep their 4R_ names
				// until postGetConfigurationProcess renames them.
				String[] configs = input.split(";");
				for(String config:configs){
					try{
						String[] cmdValue = config.split("=");
						if(cmdValue.length==2){
							String cmd = cmdValue[0].toUpperCase();
							String value = "";
							// The device form inverts single digits: "0" becomes "1" and any other
							// value becomes "0".
							if(cmd.contains("3D")){
								value = cmdValue[1].equals("0")?"1":"0";
							}else{
								value = cmdValue[1];
							}
							// The general table is checked before the slot-5 and per-sensor
							// tables, so a code present in several maps decodes with the first one
							// found.
							if(this.configCMD.containsKey(cmd)){
								List<SimpleField> listRet = this.configCMD.get(cmd).parser.getValueFromHexString(value);
								for(SimpleField field : listRet){
									mapRet.put(field.name, field.value);
								}
							}else if(this.sensor5thCMD.containsKey(cmd)){
								IValueParser parser = this.sensor5thCMD.get(cmd).parser;
								if(parser!=null){
									List<SimpleField> listRet = parser.getValueFromHexString(value);
									for(SimpleField field : listRet){
										mapRet.put(field.name, field.value);
									}
								}
							}else if(this.sensorCMD.containsKey(cmd)){
								IValueParser parser = this.sensorCMD.get(cmd).parser;
								if(parser!=null){
									List<SimpleField> listRet = parser.getValueFromHexString(value);
									for(SimpleField field : listRet){
										mapRet.put(field.name, field.value);
									}
								}
							}else{
								System.out.println("Can not find parser for ICAP " + cmd);
							}
						}
					}catch(Exception e){
						log.error(e.getMessage());
					}
				}
			}
			// Intellidox output is returned as decoded; device output goes through
			// postGetConfigurationProcess, which rescales values and renames 4R_ keys.
			if(intellidoxFlag){
				return mapRet;
			}else{
				return postGetConfigurationProcess(mapRet);
			}
		}catch(Exception e){
			// Any failure not caught inside the loops returns whatever was decoded so far, without
			// post-processing.
			log.error(e.getMessage());
			return mapRet;
		}
	}
}
