package com.raldavo.fm.device.communication.bwir.data.datalog_records;

import java.io.IOException;
import java.io.InputStream;

/**
 * LEL records fill the TWA, STEL and STEL period columns with "--" but keep the same column count.
 */
public class LELOptions extends AGasOptions {

	public LELOptions(InputStream s) throws IOException {
		super(s);
	}
	
	public static byte getControlByte() { return 0x43; }

	@Override
	protected String getGasType() { return "LEL"; }
	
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
	 * Tests the same bit 1 of SensorConfig that drives the "LEL by Volume" column.
	 */
	protected String getLELByVolumeOpt() {
		if (checkBitFlag(SensorConfig.longValue(), 1)) {
			return "LEL in % by volume";
		} else {
			return "LEL in % methane";
		}
	}
	
	@Override
	protected String getSensorConfigString() {
		// Emits two columns: bit 1 for LEL by volume and bit 4 for auto calibrate, each followed
		// by a comma.
		return this.optionTextValue("LEL by Volume", SensorConfig.longValue(), 1) + "," + this.optionTextValue("Auto Calibrate", SensorConfig.longValue(), 4) + ",";
	}

}
