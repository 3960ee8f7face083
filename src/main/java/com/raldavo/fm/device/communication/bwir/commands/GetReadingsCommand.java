/*
 * Requests one reading for a gas sensor or an auxiliary channel and offers static helpers that
 * decode the reply. getReading parses a SignedShort from the start of the reply, while the status
 * checks read sensor flags from index 1 and alarm flags from index 2. The constructor stores the
 * channel code directly rather than through setGasType, so the battery, temperature, pressure and
 * pump codes are accepted alongside the four gas flags.
 */
package com.raldavo.fm.device.communication.bwir.commands;

import com.raldavo.fm.device.communication.bwir.data.primitives.SignedShort;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GetReadingsCommand extends AGasSpecificCommand {

	/**
	 * Channel codes continue the single-bit sequence above the gas flags 0x01 to 0x08, so no code
	 * equals a gas type.
	 */
	public static final int GASTYPE_BATTERY_READING = 0x10;
	public static final int GASTYPE_TEMPERATURE_READING = 0x20;
	public static final int GASTYPE_PRESSURE_READING = 0x40;
	public static final int GASTYPE_PUMP_READING = 0x80;

	// SENSOR statuses - first returned byte.
	public static final int SENSOR_STATUS_LATCHED_DISPLAY = 0x20;
	public static final int SENSOR_STATUS_OL_CONDITION = 0x10;
	public static final int SENSOR_STATUS_DISABLED = 0x08;
	public static final int SENSOR_STATUS_BUMP_CHECKING = 0x04;
	public static final int SENSOR_STATUS_AUTO_ZEROING = 0x02;
	public static final int SENSOR_STATUS_CALIBRATING = 0x01;
	
	// ALARM statuses = second returned byte.
	public static final int ALARM_STATUS_BATTERY_LOW = 0x40;
	public static final int ALARM_STATUS_HIGH_ALARM = 0x20;
	public static final int ALARM_STATUS_MULTI_ALARM = 0x10;
	public static final int ALARM_STATUS_LOW_ALARM = 0x08;
	public static final int ALARM_STATUS_STEL_ALARM = 0x04;
	public static final int ALARM_STATUS_TWA_ALARM = 0x02;
	public static final int ALARM_STATUS_DOWNSCALE_ALARM = 0x01;
	

	/**
	 * Masking promotes the byte, and every flag here is below 0x80, so the result is 0 to 0x7F and
	 * above zero only if a flagged bit is set; buffer[2] = 0x28 is true for HIGH_ALARM (0x20) and
	 * LOW_ALARM (0x08).
	 */
	private static boolean testFlag(final byte[] buffer, final int byteNum, final int flag) {
		return (buffer[byteNum] & flag) > 0;
	}
	
	/**
	 * Sensor and Alarm status flags
	 */
	public static boolean CheckStatus_LatchedDisplay(final byte[] statusResponse) { return testFlag(statusResponse, 1, SENSOR_STATUS_LATCHED_DISPLAY); }
	public static boolean CheckStatus_OLCondition(final byte[] statusResponse) { return testFlag(statusResponse, 1, SENSOR_STATUS_OL_CONDITION); }
	public static boolean CheckStatus_Disabled(final byte[] statusResponse) { return testFlag(statusResponse, 1, SENSOR_STATUS_DISABLED); }
	public static boolean CheckStatus_BumpChecking(final byte[] statusResponse) { return testFlag(statusResponse, 1, SENSOR_STATUS_BUMP_CHECKING); }
	public static boolean CheckStatus_AutoZeroing(final byte[] statusResponse) { return testFlag(statusResponse, 1, SENSOR_STATUS_AUTO_ZEROING); }
	public static boolean CheckStatus_Calibrating(final byte[] statusResponse) { return testFlag(statusResponse, 1, SENSOR_STATUS_CALIBRATING); }
	/**
	 * Alarm checks read index 2, while the sensor checks above read index 1; a buffer shorter than
	 * three bytes throws ArrayIndexOutOfBoundsException.
	 */
	public static boolean CheckStatus_BatteryLow(final byte[] statusResponse) { return testFlag(statusResponse, 2, ALARM_STATUS_BATTERY_LOW); }
	public static boolean CheckStatus_HighAlarm(final byte[] statusResponse) { return testFlag(statusResponse, 2, ALARM_STATUS_HIGH_ALARM); }
	public static boolean CheckStatus_MultiAlarm(final byte[] statusResponse) { return testFlag(statusResponse, 2, ALARM_STATUS_MULTI_ALARM); }
	public static boolean CheckStatus_LowAlarm(final byte[] statusResponse) { return testFlag(statusResponse, 2, ALARM_STATUS_LOW_ALARM); }
	public static boolean CheckStatus_STELAlarm(final byte[] statusResponse) { return testFlag(statusResponse, 2, ALARM_STATUS_STEL_ALARM); }
	public static boolean CheckStatus_TWAAlarm(final byte[] statusResponse) { return testFlag(statusResponse, 2, ALARM_STATUS_TWA_ALARM); }
	public static boolean CheckStatus_DownscaleAlarm(final byte[] statusResponse) { return testFlag(statusResponse, 2, ALARM_STATUS_DOWNSCALE_ALARM); }
	
	/**
	 * SignedShort parses from offset 0 of the whole reply; an IOException from that parse reaches
	 * the caller.
	 */
	public static SignedShort getReading(final byte[] statusResponse) throws IOException {
		InputStream is = new ByteArrayInputStream(statusResponse);
		
		return new SignedShort(is);
	}
	
	/**
	 * No validation is done here, so no CommandParameterException can arise and any int is stored.
	 */
	public GetReadingsCommand(final int gasType) {
		this.gasType = gasType;
	}

	@Override
	public byte[] getRawCommandBytes() {
		
		// The cast keeps the low 8 bits, so the pump code 0x80 is held as -128 and still sent as
		// the byte 0x80.
		return new byte[] { (byte) (0x60), (byte) gasType, (byte) 0xFF, (byte) 0xFF }; 
	}
	
	/**
	 * Sizes the response buffer for six bytes instead of the default three.
	 */
	@Override
	public int getExpectedResponseSize() {
		return 6;
	}
}
