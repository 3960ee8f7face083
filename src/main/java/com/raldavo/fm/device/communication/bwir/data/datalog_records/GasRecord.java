/*
 * Decodes one gas-monitor datalog entry from a stream and writes it as a CSV row. The
 * constructor's call to parse skips a control byte, then reads the seconds offset, a status word
 * and eight gas values in a fixed order. toCSVString passes each value through the limit-value
 * converters and appends an alarm text built from the status bits. The two CSV forms differ only
 * in the time column, and both line up with the eleven columns of getCSVHeaders.
 */
package com.raldavo.fm.device.communication.bwir.data.datalog_records;

import com.raldavo.fm.device.communication.bwir.data.primitives.SignedShort;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;

import java.io.IOException;
import java.io.InputStream;

public class GasRecord extends ATimeBasedRecord
{
	/**
	 * These are bit masks that getStatusString tests against usStatus.
	 */
	public static final int DOWNSCALE_ALARM      = 0x0001;
	public static final int TWA = 0x0002;
	public static final int STEL = 0x0004;
	public static final int LOW = 0x0008;
	public static final int HIGH = 0x0010;
	public static final int MULTI = 0x0020;
	public static final int BATTERY_LOW = 0x0040;
	public static final int AUTOZEROING		     = 0x0100;            
	public static final int CALIBRATING		     = 0x0200;            
	public static final int BUMP_CHECKING		 = 0x0400;       	        	

	private UnsignedShort usStatus;

	/**
	 * Readings are signed and go through getOLReadingLimitValuesToString, while the STEL and TWA
	 * fields are unsigned and go through the STEL/TWA converter.
	 */
	private SignedShort usH2SReading;
	private UnsignedShort usH2SSTEL;
	private UnsignedShort usH2STWA;    // H2S
	private SignedShort usCOReading;
	private UnsignedShort usCOSTEL;
	private UnsignedShort usCOTWA;    //CO
	private SignedShort usO2Reading;
	private SignedShort usLELReading;

	/**
	 * Each set flag overwrites the text, so when several are set only the last one checked
	 * survives, in the order Downscale, Calibrating, TWA, STEL, Low, High, Multi, Battery Low,
	 * Autozeroing; Bump Checking is appended rather than overwriting. For example, status 0x0408
	 * gives "Low alarm and Bump Checking", 0x0048 gives "Battery Low", and 0 gives an empty
	 * string.
	 */
	private String getStatusString() 
	{
		String alarms = "";
		if (checkBitFlag(usStatus.longValue(), DOWNSCALE_ALARM)) {
			alarms = "Downscale alarm";
		}
		if ((checkBitFlag(usStatus.longValue(),CALIBRATING))){
					alarms = "Calibrating";
		}
		if (checkBitFlag(usStatus.longValue(), TWA)) {
			alarms = "TWA";
		}
		if (checkBitFlag(usStatus.longValue(), STEL)) {
			alarms = "STEL";
		}
		if (checkBitFlag(usStatus.longValue(), LOW)) {
			alarms = "Low alarm";
		}
		if (checkBitFlag(usStatus.longValue(), HIGH)) {
			alarms = "High alarm";
		}
		if (checkBitFlag(usStatus.longValue(), MULTI)) {
			alarms = "Multi alarm";
		}
		if (checkBitFlag(usStatus.longValue(), BATTERY_LOW)) {
			alarms = "Battery Low";
		}
		if ((checkBitFlag(usStatus.longValue(),AUTOZEROING))){
					alarms = "Autozeroing";
		}
		if (alarms.length()>0){
			if ((checkBitFlag(usStatus.longValue(),BUMP_CHECKING))){
				alarms+= " and Bump Checking";
			}
		}
		else{
			if ((checkBitFlag(usStatus.longValue(),BUMP_CHECKING))){
						alarms = "Bump Checking";
			}
		}
		return alarms;
	}

	public GasRecord(InputStream is) throws IOException
	{
		super(is);	
	}

	public static byte getControlByte()
	{
		return 32;
	}

	/**
	 * Fields are read in wire order, so reordering these lines would shift every later value.
	 */
	public void parse(InputStream is) throws IOException
	{
		// skip the record control byte
		is.read();
		seconds = new UnsignedLong(is);
		usStatus = new UnsignedShort(is);
		usH2SReading = new SignedShort(is);
		usH2SSTEL = new UnsignedShort(is);
		usH2STWA = new UnsignedShort(is);
		usCOReading = new SignedShort(is);
		usCOSTEL = new UnsignedShort(is);
		usCOTWA = new UnsignedShort(is);
		usO2Reading = new SignedShort(is);
		usLELReading = new SignedShort(is);
	}

	/**
	 * Converts a reading to text, mapping the device's limit values to OL, -OL or --.
	 */
	public String getOLReadingLimitValuesToString(SignedShort value){
		
		//32767 display OL
		//-32768 display -OL
		//-32767 or 32769 display both '--'
		if(value.intValue() == 32767)
			return "OL";
		if(value.intValue() == -32768)
			return "-OL";
		if(value.intValue() == -32767 
				|| value.intValue() == 32769)
			return "--";
		
		return value.toOneTenthString();
	}
	
	/**
	 * STEL and TWA values only get the no-data marker, with no OL mapping applied.
	 */
	public String getOLSTELTWALimitValuesToString(UnsignedShort value){
		//-32767 or 32769 display both '--'
		if(value.intValue() == -32767 |
				value.intValue() == 32769)
			return "--";
		
		return value.toOneTenthString();
	}
	
	/**
	 * Puts an absolute date in the time column by adding the stored offset to baseTime.
	 */
	public String toCSVString(long baseTime)
	{
		return "Nonzero record," +
				getTimeString(baseTime) +
				"," + getOLReadingLimitValuesToString(usH2SReading) +
				"," +getOLSTELTWALimitValuesToString(usH2SSTEL) +
				"," + getOLSTELTWALimitValuesToString(usH2STWA) +
				"," + getOLReadingLimitValuesToString(usCOReading) +
				"," + getOLSTELTWALimitValuesToString(usCOSTEL) +
				"," + getOLSTELTWALimitValuesToString(usCOTWA) +
				"," + getOLReadingLimitValuesToString(usO2Reading) +
				"," + getOLReadingLimitValuesToString(usLELReading)
				+ "," + getStatusString();
	}

	@Override
	public String toCSVString()
	{
		// Puts the raw seconds offset in the time column, printed through bigIntegerValue, instead
		// of a date.
		return "Nonzero record,"
				+ seconds.bigIntegerValue().toString() +
				"," +	getOLReadingLimitValuesToString(usH2SReading) +
				"," + getOLSTELTWALimitValuesToString(usH2SSTEL) +
				"," + getOLSTELTWALimitValuesToString(usH2STWA) +
				"," + getOLReadingLimitValuesToString(usCOReading) +
				"," + getOLSTELTWALimitValuesToString(usCOSTEL) +
				"," + getOLSTELTWALimitValuesToString(usCOTWA) +
				"," + getOLReadingLimitValuesToString(usO2Reading) +
				"," + getOLReadingLimitValuesToString(usLELReading) +
				"," +	getStatusString();
	}

	public static String getCSVHeaders()
	{
		// These headers must stay in step with the column order of both toCSVString methods.
		return "Nonzero record,Event Time,H2S Reading (ppm),H2S STEL,H2S TWA," +
				"CO Reading (ppm),CO STEL,CO TWA,O2 Reading (%O2),LEL Reading (%LEL),Alarm Status";
	}
}
