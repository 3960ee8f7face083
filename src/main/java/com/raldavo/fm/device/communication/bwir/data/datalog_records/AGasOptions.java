/*
 * Decodes a gas-options datalog record into calibration and bump intervals, last calibration and
 * bump times, alarm setpoints and a sensor configuration word, and renders it as a CSV row. parse
 * fills the protected fields in stream order, and both toCSVString variants read those fields, so
 * parse must have run first. Subclasses supply the gas name through getGasType and may override
 * the row builders and getSensorConfigString to change columns.
 */
package com.raldavo.fm.device.communication.bwir.data.datalog_records;

import com.raldavo.fm.device.communication.bwir.data.SensorDataPage;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

public abstract class AGasOptions extends DatalogRecord {

	protected UnsignedShort SensorConfig;
	protected UnsignedLong CalInt;
	protected UnsignedLong LastCal;
	protected UnsignedLong BumpInt;
	protected UnsignedLong LastBump;
	protected UnsignedShort High;
	protected UnsignedShort Low;
	protected UnsignedShort TWA;
	protected UnsignedShort STEL;
	protected UnsignedShort STELPer;
	
	/**
	 * Times are second offsets from timeStartSeconds. The sum is scaled to milliseconds for Date
	 * and formatted in the default locale's style. For example, base 1000 plus time 60 gives
	 * 1,060,000 ms after the epoch.
	 */
	public String getTimeString(long time, long timeStartSeconds) {
		DateFormat dateFormatter = DateFormat.getInstance(); 
		Date date = new Date((timeStartSeconds + time) * 1000L);
		String dateString =  dateFormatter.format(date);
		return dateString;
	}
	
	/**
	 * Construct an object from a datalog data stream
	 * @param s
	 * @throws IOException
	 */
	public AGasOptions(InputStream s) throws IOException {
		super(s);
	}

	/**
	 * One leading byte is discarded, then the fields are read in a fixed order; reordering these
	 * lines would shift every later value.
	 */
	@Override
	public void parse(InputStream s) throws IOException {
		//Skip byte 0
		s.read();
		//Read remaining bytes
		SensorConfig = new UnsignedShort(s);
		CalInt = new UnsignedLong(s);
		LastCal = new UnsignedLong(s);
		BumpInt = new UnsignedLong(s);
		LastBump = new UnsignedLong(s);
		High = new UnsignedShort(s);
		Low = new UnsignedShort(s);
		TWA = new UnsignedShort(s);
		STEL = new UnsignedShort(s);
		STELPer = new UnsignedShort(s);
	}

	public static String getCSVHeaders() {
		return "Gas Options,Cal Interval (days),Last Cal,Bump Interval (days),Last Bump,High Alarm Setpoint,Low Alarm Setpoint,TWA Alarm Setpoint,STEL Alarm Setpoint,STEL Period (minutes)";
	}
	
	/**
	 * Intervals are stored in seconds and divided by 86400 into whole days with truncation, e.g.
	 * 1,296,000 gives 15 and 100,000 gives 1. Last cal and last bump are rendered as dates
	 * relative to baseTime.
	 */
	public String toCSVString(long baseTime) {
		return this.getGasType() + " Options event," +
			"Cal Interval " + String.valueOf(CalInt.longValue() / 86400L) + " days," + 
			"Last Cal " + getTimeString(LastCal.longValue(), baseTime) + "," + 
			"Bump Interval " + String.valueOf(BumpInt.longValue() / 86400L) + " days," + 
			"Last Bump " + getTimeString(LastBump.longValue(), baseTime) + "," + 
			High.toOneTenthString() + "," + 
			Low.toOneTenthString() + "," + 
			TWA.toOneTenthString() + "," + 
			STEL.toOneTenthString() + "," + 
			STELPer.toString() + "," + 
			this.getSensorConfigString();
	}
	
	/**
	 * Same column order as the timed variant, but with raw second counts and no day conversion or
	 * date formatting.
	 */
	@Override
	public String toCSVString() {
		return this.getGasType() + " Options event," +
			CalInt.toString() + "," + 
			LastCal.toString() + "," + 
			BumpInt.toString() + "," + 
			LastBump.toString() + "," + 
			High.toOneTenthString() + "," + 
			Low.toOneTenthString() + "," + 
			TWA.toOneTenthString() + "," + 
			STEL.toOneTenthString() + "," + 
			STELPer.toString() + "," + 
			this.getSensorConfigString();
	}
	
	/**
	 * The AUTO_CAL bit of SensorConfig holds the auto calibrate setting. The trailing comma belongs to the
	 * row.
	 */
	protected String getSensorConfigString() {
		return this.optionTextValue("Auto Calibrate", SensorConfig.longValue(), SensorDataPage.AUTO_CAL) + ",";
	}

	protected abstract String getGasType();
}
