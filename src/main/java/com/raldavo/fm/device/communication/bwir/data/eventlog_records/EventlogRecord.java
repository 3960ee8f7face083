/*
 * Decodes one event-log entry: a start time, peak readings for H2S, CO, O2 and LEL, a duration and
 * a status bit field. It renders the entry as text or as a CSV row. The constructor calls parse,
 * which fills the field objects allocated at declaration in place. Peaks pass through
 * getOLLimitValuesToString to map reserved readings to markers, and getStatusString reduces the
 * status word to one label.
 */
package com.raldavo.fm.device.communication.bwir.data.eventlog_records;

import com.raldavo.fm.device.communication.bwir.data.primitives.SignedShort;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EventlogRecord {
	private UnsignedLong StartTime = new UnsignedLong();
	private SignedShort H2SPeak = new SignedShort();
	private SignedShort COPeak = new SignedShort();
	private SignedShort O2Peak = new SignedShort();
	private SignedShort LELPeak = new SignedShort();
	private UnsignedShort Duration = new UnsignedShort();
	private UnsignedShort Status = new UnsignedShort();
	
	/**
	 * Single-bit masks tested against Status by checkBitFlag; each is a distinct power of two, so
	 * flags combine, e.g. LOW|HIGH is 24.
	 */
	public static final int DOWNSCALE_ALARM = 1;
	public static final int TWA = 2;
	public static final int STEL = 4;
	public static final int LOW = 8;
	public static final int HIGH = 16;
	public static final int MULTI = 32;
	public static final int BATTERY_LOW = 64;
	public static final int AUTOZEROING = 256;
	public static final int CALIBRATING = 512;
	public static final int BUMP_CHECKING = 1024;

	public long getSeconds() {
		return StartTime.longValue();
	}
	
	public String getTimeString(long timeStartSeconds) {
		// The pattern uses a 12-hour clock with an AM/PM marker; the start time is an offset in
		// seconds from timeStartSeconds.
		DateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa"); 
		//Multiply everything by 1000L to convert to milliseconds. Java uses milliseconds internally.
		Date date = new Date((timeStartSeconds + getSeconds()) * 1000L);
		String dateString =  dateFormatter.format(date).trim();
		return dateString;
	}

	public boolean checkBitFlag(long status, int flag) {
		// Every flag is a positive single bit, so any overlap yields a positive result, e.g.
		// status 24 & LOW (8) gives 8, which is true.
		if ((status & flag) > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public static int getRecordSize() {
		return 16;
	}

	public String optionTextValue(String opt, long status, int flag) {
		if (checkBitFlag(status, flag)){
			return opt + " on";
		} else {
			return opt + " off";
		}
	}

	public String getOLLimitValuesToString(SignedShort value) {
		// Reserved values are compared on the raw value before tenths formatting, so 32767 prints
		// OL rather than a scaled number; every other value goes to toOneTenthString.
		if (value.intValue() == 32767) {
			return "OL";
		} else if (value.intValue() == -32768) {
			return "-OL";
		} else if (value.intValue() == -32767) {
			return "--";
		}
		return value.toOneTenthString();
	}
	
	private String getStatusString() {
		String alarms = "";
		// Each matching flag overwrites alarms, so only the last set flag in this check order is
		// reported. For example, LOW|HIGH (24) gives "High alarm", and Autozeroing replaces every
		// label checked before it.
		if (checkBitFlag(Status.longValue(), DOWNSCALE_ALARM)) {
			alarms = "Downscale alarm"; 
		}
		if (checkBitFlag(Status.longValue(), CALIBRATING)){
			alarms = "Calibrating";
		}
		if (checkBitFlag(Status.longValue(), TWA)){
			alarms = "TWA";	
		}
		if (checkBitFlag(Status.longValue(), STEL)) {
			alarms = "STEL"; 
		}
		if (checkBitFlag(Status.longValue(), LOW)) {
			alarms = "Low alarm";
		}
		if (checkBitFlag(Status.longValue(), HIGH)) {
			alarms = "High alarm";
		}
		if (checkBitFlag(Status.longValue(), MULTI)) {
			alarms = "Multi alarm";
		}
		if (checkBitFlag(Status.longValue(), BATTERY_LOW)) {
			alarms = "Battery Low";
		}
		if (checkBitFlag(Status.longValue(), AUTOZEROING)){
			alarms = "Autozeroing";
		}
		// Bump checking is the one flag that combines with another label. LOW|BUMP_CHECKING (1032)
		// gives "Low alarm and Bump Checking", BUMP_CHECKING alone gives "Bump Checking", and a
		// status of 0 gives an empty string.
		if (alarms.length() > 0) {
			if (checkBitFlag(Status.longValue(), BUMP_CHECKING)) {
				alarms += " and Bump Checking"; 
			}
		} else {
			if (checkBitFlag(Status.longValue(), BUMP_CHECKING)) {
				alarms = "Bump Checking"; 
			}			
		}
		return alarms; 
	}
	
	/**
	 * Builds an object from an event log data stream
	 * @param s
	 * @throws IOException
	 */
	public EventlogRecord(InputStream s) throws IOException {
		parse(s);
	}
	
	public void parse(InputStream s) throws IOException {
		// The read order must match the device record layout, because each call consumes bytes
		// from s in sequence.
		StartTime.fromDeviceBytes(s);
		H2SPeak.fromDeviceBytes(s);
		COPeak.fromDeviceBytes(s);
		O2Peak.fromDeviceBytes(s);
		LELPeak.fromDeviceBytes(s);
		Duration.fromDeviceBytes(s);
		Status.fromDeviceBytes(s);
	}
	
	@Override
	public String toString() {
		return "Event log " + 
			"Start Time " + StartTime.toString() + ", " + 
			"H2S Peak " + getOLLimitValuesToString(H2SPeak) + ", " + 
			"CO Peak " + getOLLimitValuesToString(COPeak)  + ", " + 
			"O2 Peak " + getOLLimitValuesToString(O2Peak)  + ", " + 
			"LEL Peak " + getOLLimitValuesToString(LELPeak)  + ", " + 
			"Duration " + Duration.toString() + ", " + 
			getStatusString(); 
	}
	
	/**
	 * Formats the start time as a date relative to basetime; the no-argument variant prints the
	 * raw seconds instead.
	 */
	public String toCSVString(long basetime) {
		return "Event log," + getTimeString(basetime) + ", " + 
			getOLLimitValuesToString(H2SPeak)  + ", " + 
			getOLLimitValuesToString(COPeak)  + ", " + 
			getOLLimitValuesToString(O2Peak)  + ", " + 
			getOLLimitValuesToString(LELPeak)  + ", " + 
			Duration.toString() + ", " + 
			getStatusString(); 
	}
	
	public String toCSVString() {
		return "Event log," + String.valueOf(getSeconds()) + ", " + 
			getOLLimitValuesToString(H2SPeak)  + ", " + 
			getOLLimitValuesToString(COPeak)  + ", " + 
			getOLLimitValuesToString(O2Peak)  + ", " + 
			getOLLimitValuesToString(LELPeak)  + ", " + 
			Duration.toString() + ", " + 
			getStatusString(); 
	}

	public static String getCSVHeaders() {
		return "Event log,Start Time,H2S Peak (ppm),CO Peak (ppm),O2 Peak (%O2),LEL Peak (%LEL),Alarm Duration,Status,";
	}
}
