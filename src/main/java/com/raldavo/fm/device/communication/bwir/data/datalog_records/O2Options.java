/*
 * Specializes the gas-options record for O2, with "--" in the TWA, STEL and STEL period columns
 * and only the inherited auto-calibrate config column.
 */
package com.raldavo.fm.device.communication.bwir.data.datalog_records;

import java.io.IOException;
import java.io.InputStream;

public class O2Options extends AGasOptions {

	public O2Options(InputStream s) throws IOException {
		super(s);
	}

	public static byte getControlByte() { return 0x42; }

	@Override
	protected String getGasType() { return "O2"; }
	
	/**
	 * High and Low go through toString here, whereas the base class and LEL format their setpoints
	 * with toOneTenthString.
	 */
	@Override
	public String toCSVString(long baseTime) {
		return this.getGasType() + " Options event," +
		"Cal Interval " + String.valueOf(CalInt.longValue() / 86400L) + " days," + 
		"Last Cal " + getTimeString(LastCal.longValue(), baseTime) + "," + 
		"Bump Interval " + String.valueOf(BumpInt.longValue() / 86400L) + " days," + 
		"Last Bump " + getTimeString(LastBump.longValue(), baseTime) + "," + 
		High.toString() + "," + 
		Low.toString() + "," + 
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
			High.toString() + "," + 
			Low.toString() + "," + 
			"--,--,--," +
			this.getSensorConfigString();
	}
	
}
