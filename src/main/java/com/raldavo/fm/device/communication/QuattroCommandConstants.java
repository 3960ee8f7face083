/*
 * Holds only public static final constants and no logic. These are strings of hex digits used as
 * command and file codes, key strings for settings and records, fixed serial port names, message
 * destination bytes and a few int limits. The per-gas codes share a leading pair that matches the
 * GAS_TYPE values, so A1 codes go with H2S, A2 with CO, A3 with O2 and A4 with LEL. The last two
 * digits pick the setting. No state is kept and no call order applies, so other classes read the
 * values directly.
 */
package com.raldavo.fm.device.communication;

public class QuattroCommandConstants {

	/**
	 * Codes starting with 9 name files, such as the bulk user config, the datalog and the event
	 * logs. Codes starting with A name single settings or actions, and the dongle codes further
	 * down start with 3.
	 */
	public static final String USER_CONFIG_BULK = "9000";
	public static final String QUATTRO_DATALOG_FILE = "9001";
	/**
	 * QUATTRO_O2_SPAN_LOW and QUATTRO_O2_SPAN_HIGH are a pair of plain int bounds with low below
	 * high, unlike the string codes around them.
	 */
	public static final int QUATTRO_O2_SPAN_LOW = 100;
	public static final int QUATTRO_O2_SPAN_HIGH = 190;
	public static final String QUATTRO_EVENTLOG_FILE = "9002";
	public static final String QUATTRO_DEVICE_LOG_FILE = "9003";
	public static final String QUATTRO_BUMP_EVENTLOG_FILE = "9006";
	public static final String QUATTRO_VERIFIER_FILE = "9007";
	public static final String QUATTRO_SERIAL_NUMBER = "A090";
	public static final String FACTORY_CONFIG_FINISHED = "A0EF";
	public static final String CONTRAST_RATE = "A011";
	public static final String QUATTRO_FIRMWARE_VERSION = "A092";
	public static final String STARTUP_MESSAGE = "A020";
	public static final String MESSAGE1 = "A021";
	public static final String MESSAGE2 = "A022";
	public static final String QUATTRO_BLANK_SN = "QA100-000001";
	/**
	 * MANUFACTURE_MODE and USER_MODE are plain ints, not four-character codes, kept next to the
	 * OPERATION_MODE code A040.
	 */
	public static final int MANUFACTURE_MODE = 2;
	public static final int USER_MODE = 3;
	public static final String OPERATION_MODE = "A040";
	public static final String QUATTRO_HARDWARE_VERSION = "A091";
	/**
	 * Blanking codes follow one pattern per gas: suffix 51 is deadzone blanking, 52 is span
	 * deadzone blanking, 53 is max and 54 is min. For example, A152 is H2S span blanking and A454
	 * is the LEL deadzone minimum.
	 */
	public static final String H2S_SPAN_DEADZONE_BLANKING = "A152";
	public static final String CO_SPAN_DEADZONE_BLANKING = "A252";
	public static final String O2_SPAN_DEADZONE_BLANKING = "A352";
	public static final String LEL_SPAN_DEADZONE_BLANKING = "A452";
	public static final String H2S_DEADZONE_BLANKING = "A151";
	public static final String CO_DEADZONE_BLANKING = "A251";
	public static final String O2_DEADZONE_BLANKING = "A351";
	public static final String LEL_DEADZONE_BLANKING = "A451";
	public static final String H2S_SENSOR_TYPE = "A109";
	public static final String H2S_DEADZONE_MAX = "A153";
	public static final String H2S_DEADZONE_MIN = "A154";
	public static final String CO_DEADZONE_MAX = "A253";
	public static final String CO_DEADZONE_MIN = "A254";
	public static final String O2_DEADZONE_MAX = "A353";
	public static final String O2_DEADZONE_MIN = "A354";
	public static final String LEL_DEADZONE_MAX = "A453";
	public static final String LEL_DEADZONE_MIN = "A454";
	/**
	 * The _UI values are key names, not device codes, and are distinct from the A109-style sensor
	 * type codes for the same gas.
	 */
	public static final String H2S_SENSOR_TYPE_UI = "H2S_sensor_type";
	public static final String CO_SENSOR_TYPE_UI = "CO_sensor_type";
	public static final String O2_SENSOR_TYPE_UI = "O2_sensor_type";
	public static final String LEL_SENSOR_TYPE_UI = "LEL_sensor_type";
	public static final String CO_SENSOR_TYPE = "A209";
	public static final String O2_SENSOR_TYPE = "A309";
	public static final String LEL_SENSOR_TYPE = "A409";
	public static final String INVOKE_CAL = "A0E0";
	/**
	 * TEMP_SPAN and the GAS_TYPE values are two characters long, the same length as the leading
	 * pair of the four-character codes. GAS_TYPE_H2S "A1" is the prefix of A109, A140 and A148.
	 */
	public static final String TEMP_SPAN = "E2";
	public static final String GAS_TYPE_CO = "A2";
	public static final String GAS_TYPE_H2S = "A1";
	public static final String GAS_TYPE_LEL = "A4";
	public static final String GAS_TYPE_O2 = "A3";
	/**
	 * TWA periods end in 48 and STEL periods in 40, and they are defined only for H2S (A1) and CO
	 * (A2).
	 */
	public static final String H2S_TWA_PERIOD = "A148";
	public static final String H2S_STEL_PERIOD = "A140";
	public static final String CO_TWA_PERIOD = "A248";
	public static final String CO_STEL_PERIOD = "A240";
	public static final String SET_INSTRUMENT_DATETIME = "A0EC";
	public static final String DONGLE_FIRMWARE_VERSION = "3001";
	public static final String DONGLE_FIRMWARE_FILE = "3000";
	public static final String DETECTOR_FIRMWARE_MAIN_FILE = "9011";
	public static final String DETECTOR_FIRMWARE_SENSOR_FILE = "9010";
	public static final String DETECTOR_FIRMWARE_MAIN_INVOKE = "A0D0";
	public static final String DETECTOR_FIRMWARE_ALL_INVOKE = "A0D5";
	/**
	 * This is an int, not a command code, and no unit is stated for it here.
	 */
	public static final int DETECTOR_FIRMWARE_ALL_INVOKE_TIMEOUT = 10000;
	public static final int SMALLEST_WARNING_NUMBER = 128;
	public static final String DETECTOR_FIRMWARE_SENSOR_INVOKE = "A0D1";
	/**
	 * These are fixed Windows-style serial port names: one config port and four verify ports
	 * numbered COM6 to COM9 in order.
	 */
	public static final String DEVICE_CONFIG_PORT = "COM5";
	public static final String DEVICE_VERIFY_1 = "COM6";
	public static final String DEVICE_VERIFY_2 = "COM7";
	public static final String DEVICE_VERIFY_3 = "COM8";
	public static final String DEVICE_VERIFY_4 = "COM9";
	public static final String QUATTRO_CLEAR_LOG = "A0C2";
	public static final String POWEROFF = "A0E4";
	/**
	 * Three digit strings, 0, 1 and 2 in order, stand for open, close and close-and-purge.
	 */
	public static final String LABVIEWOPEN = "0";
	public static final String LABVIEWCLOSE = "1";
	public static final String LABVIEWCLOSEANDPURGE = "2";
	public static final String QUATTRO_RESET_FACTORY_DEFAULT = "A0C3";
	/**
	 * Destination bytes are signed Java bytes, so -128 has bit pattern 0x80 and EMPTY_EVENT -1 has
	 * 0xFF. Compare them as bytes, or mask with 0xFF before comparing with an int read from a
	 * stream.
	 */
	public static final byte DESTINATION_DONGLE = 2;
	public static final byte DESTINATION_DETECTOR = -128;
	public static final byte DESTINATION_FLEETMANAGER = 1;
	public static final byte EMPTY_EVENT = -1;
	/**
	 * Header strings must match exactly, because any difference in case or spacing makes
	 * String.equals fail.
	 */
	public static final String QUATTRO_DATALOG_HEADER = "GasAlertQuattro datalog file";
	public static final String QUATTRO_EVENTLOG_HEADER = "GasAlertQuattro event log file";
	
	/**
	 * From here to the peak readings, each key value equals its constant name, unlike the coded
	 * strings above.
	 */
	public static final String OperationOnTime="OperationOnTime";
	
	public static final String LELSetpointLow="LELSetpointLow";
	public static final String O2SetpointLow = "O2SetpointLow";
	public static final String O2SetpointHigh = "O2SetpointHigh";
	public static final String COSetpointLow = "COSetpointLow";
	public static final String COSetpointSTEL = "COSetpointSTEL";
	public static final String COSetpointTWA = "COSetpointTWA";
	public static final String H2SSetpointLow = "H2SSetpointLow";
	public static final String H2SSetpointSTEL = "H2SSetpointSTEL";
	public static final String H2SSetpointTWA = "H2SSetpointTWA";
	public static final String CalInterval = "CalInterval";
	public static final String DaysSinceLastCal = "DaysSinceLastCal";
	public static final String FirstAlarmTime = "FirstAlarmTime";
	
	public static final String GasType = "GasType";
	public static final String CO = "CO";
	public static final String AlarmType = "AlarmType";
	/**
	 * Inst, STEL and TWA hold one-letter alarm codes, and TWA and Low both hold "L", so
	 * String.equals cannot tell those two apart.
	 */
	public static final String Inst = "I";
	public static final String STEL = "S";
	public static final String TWA = "L"; 
	
	public static final String H2S = "H2S";
	public static final String O2 = "O2";
	public static final String Low = "L";
	public static final String High = "H";
	/**
	 * LEL maps to "Flam", not "LEL", and the threshold keys below use "Flammable_" for the same
	 * gas.
	 */
	public static final String LEL = "Flam";
	
	public static final String LELPeakReading = "LELPeakReading";
	public static final String O2PeakReadingLow = "O2PeakReadingLow";
	public static final String O2PeakReadingHigh = "O2PeakReadingHigh";
	public static final String COPeakReading = "COPeakReading";
	public static final String COSTELPeakReading = "COSTELPeakReading";
	public static final String COTWAPeakReading = "COTWAPeakReading";
	public static final String H2SPeakReading = "H2SPeakReading";
	public static final String H2SSTELPeakReading = "H2SSTELPeakReading";
	public static final String H2STWAPeakReading = "H2STWAPeakReading";
	
	
	public static final String OperationOffTime="OperationOffTime";
	/**
	 * These key values use underscore names that differ from the field names, and the TWA blanking
	 * keys say LTEL in their text, so a lookup must use the string value.
	 */
	public static final String LELValidReadingThreshold="Flammable_ValidReading_Threshold";
	public static final String COValidReadingThreshold="CO_ValidReading_Threshold";
	public static final String H2SValidReadingThreshold="H2S_ValidReading_Threshold";
	public static final String LELBlankingThreshold="Flammable_Blanking_Threshold";
	public static final String COBlankingThreshold="CO_Blanking_Threshold";
	public static final String COSTELBlankingThreshold="CO_STEL_Blanking_Threshold";
	public static final String COTWABlankingThreshold="CO_LTEL_Blanking_Threshold";
	public static final String H2SBlankingThreshold="H2S_Blanking_Threshold";
	public static final String H2SSTELBlankingThreshold="H2S_STEL_Blanking_Threshold";
	public static final String H2STWABlankingThreshold="H2S_LTEL_Blanking_Threshold";
	public static final String SettingTime="SettingTime";
	/**
	 * This is a plain int default, unlike the string keys before it.
	 */
	public static final int Quattro_Default_Blanking = 14;
}
