/*
 * Holds the string keys and fixed numbers the verifier classes use to look up device data and
 * rules and to name logged findings. Keys are joined as sensor type, underscore and suffix, so the
 * sensor type strings must match exactly what the data source uses.
 */
package com.raldavo.fm.device.verifier;

public class VerifierConstants {
	
	
	public static final String LOW = "low";
	public static final String HIGH = "high";
	
	//device data
	public static final String GAS_DISABLE = "disable";
	
	/**
	 * Compared with equals, so matching is case-sensitive: "o2" would not get the O2 base reading.
	 */
	public static final String GAS_TYPE_O2 = "O2";
	public static final String SENSOR_READING = "sensor_reading";
	
	/**
	 * LEL is the only type whose correction factor is applied to sensitivity.
	 */
	public static final String GAS_TYPE_LEL = "LEL";
	public static final String GAS_TYPE_CO = "CO";
	public static final String GAS_TYPE_H2S = "H2S";
	public static final String LAST_CAL_DATE = "last_cal";
	
	
	public static final String GAS_TYPE_BATTERY = "batt";
	public static final String BATTERY_VOLTAGE_MIN = "BAT_VOLTAGE_MIN";
	public static final String BATTERY_VOLTAGE_MAX = "BAT_VOLTAGE_MAX";
	
	
	public static final String GAS_TYPE_TEMPRATURE = "temprature";
	public static final String TEMPRATURE_MIN = "TEMP_MIN";
	public static final String READING_MIN = "READING_MIN";
	public static final String READING_MAX = "READING_MAX";
	
	public static final String TEMPRATURE_MAX = "TEMP_MAX";
	
	public static final String GAS_TYPE_PRESSURE = "pressure";
	public static final String PRESSURE_MIN = "PRESSURE_MIN";
	public static final String PRESSURE_MAX = "PRESSURE_MAX";
	
	
	public static final String GAS_TYPE_PUMP = "pump";
	public static final String PUMP_MIN = "PUMP_MIN";
	public static final String PUMP_MAX = "PUMP_MAX";
	
	/**
	 * Each status key is read per sensor, and only a "true" value is logged.
	 */
	public static final String GAS_STATUS_BUMP_FAIL = "status_bump_fail";
	public static final String GAS_STATUS_SELF_TEST_FAIL = "status_self_test_fail";
	public static final String GAS_STATUS_ZERO_FAULT = "status_zero_fault";
	public static final String GAS_STATUS_CAL_FAIL = "status_cal_fail";
	
	public static final String GAS_SENSITIVITY = "sensitivity";
	
	//normal rules
	public static final String GAS_MIN_SENSITIVITY = "MIN_SENSITIVITY";
	public static final String GAS_MAX_SENSITIVITY = "MAX_SENSITIVITY";
	/**
	 * Subtracted from and added to the base reading to form the reading window.
	 */
	public static final String GAS_DEADZONE_MIN = "deadzone_min";
	public static final String GAS_DEADZONE_MAX = "deadzone_max";
	
	
	
	
	public static final String SERIAL_NUMBER = "serial_number";
	public static final String HARDWARE_VERSION = "hw_version";
	public static final String FIRMWARE_VERSION = "fw_version";
	public static final String DEVICE_DATE = "device_date";
	/**
	 * The product is evaluated as long and equals 300000.
	 */
	public static final long DEVICE_DATE_INTERVAL = 5*60*1000L;
	/**
	 * Centre of the O2 reading window; other types use 0.
	 */
	public static final int O2_BASE_READING = 209;

}
