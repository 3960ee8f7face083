/*
 * Specializes the gas-options record for LEL. Rows put "--" placeholders in the TWA, STEL and STEL
 * period columns and add an LEL-by-volume column before auto calibrate, both decoded from the
 * SensorConfig word that the base parse fills.
 */
package com.raldavo.fm.device.communication.bwir.data.datalog_records;

import com.raldavo.fm.device.communication.bwir.data.SensorDataPage;

import java.io.IOException;
import java.io.InputStream;

public class LELOptions extends AGasOptions {

	public LELOptions(InputStream s) throws IOException {
		super(s);
	}
	
	public static byte getControlByte() { return 0x43; }

	@Override
	protected String getGasType() { return "LEL"; }
	
	/**
	 * The three "--" entries keep the sensor-config columns at the same position as in the base
	 * row, which prints TWA, STEL and STEL period there.
	 */
	@Override
	public String toCSVString(long baseTime) {
		return this.getGasType() + " Options event," +
		"Cal Interval " + String.valueOf(CalInt.longValue() / 86400L) + " days," + 
		"Last Cal " + getTimeString(LastCal.longValue(), baseTime) + "," + 
		"Bump Interval " + String.valueOf(BumpInt.longValue() / 86400L) + " days," + 
		"Last Bump " + getTimeString(LastBump.longValue(), baseTime) + "," + 
		High.toOneTenthString() + "," + 
		Low.toOneTenthString() + "," + 
		"--,--,--," +
		this.getSensorConfigString();
	}
	
	@Override
	public String toCSVString() {
		return this.getGasType() + " Options event," +
			CalInt.toString() + "," + 
			LastCal.toString() + "," + 
			BumpInt.toString() + "," + 
			LastBump.toString() + "," + 
			High.toOneTenthString() + "," + 
			Low.toOneTenthString() + "," + 
			"--,--,--," +
			this.getSensorConfigString();
	}

	/**
	 * Tests the same LEL_BY_VOL bit of SensorConfig that drives the "LEL by Volume" column.
	 */
	protected String getLELByVolumeOpt() {
		// Returns a descriptive phrase rather than the on/off text used in the CSV column for the
		// same bit.
		if (checkBitFlag(SensorConfig.longValue(), SensorDataPage.LEL_BY_VOL)) {
			return "LEL in % by volume";
		} else {
			return "LEL in % methane";
		}
	}
	
	@Override
	protected String getSensorConfigString() {
		// Emits two columns: LEL_BY_VOL for LEL by volume and AUTO_CAL for auto calibrate, each followed
		// by a comma.
		return this.optionTextValue("LEL by Volume", SensorConfig.longValue(), SensorDataPage.LEL_BY_VOL) + "," + this.optionTextValue("Auto Calibrate", SensorConfig.longValue(), SensorDataPage.AUTO_CAL) + ",";
	}

}
