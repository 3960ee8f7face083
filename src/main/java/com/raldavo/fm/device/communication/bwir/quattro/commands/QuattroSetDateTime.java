/*
 * Holds a device clock time as a Calendar, either given directly or unpacked from a packed 32-bit
 * decimal value. It writes that time as ASCII text "ID=sec,min,hour,day,month,year", with each
 * field hex-encoded and its leading zeros trimmed by trimZero. The two toICAP methods build the
 * same text; one uses the fixed ID "A0EC" and the other takes the ID from the caller.
 */
package com.raldavo.fm.device.communication.bwir.quattro.commands;

import com.raldavo.fm.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

public class QuattroSetDateTime 
{

	private Calendar calendar;
	
	Logger log = Logger.getLogger("QuattroSetDateTime");

	public QuattroSetDateTime(Calendar calendar)
	{
		this.calendar = calendar;
	}
	
	/*
	 * Decodes a packed date: seconds in bits 0-5, minutes in bits 6-11, hours in bits 12-16,
	 * day in bits 17-21, month in bits 22-25 and years since 2000 in bits 26-31.
	 */	
	public QuattroSetDateTime(String quattroDateTime)
	{
		// MILLISECOND is never set, so the result keeps the milliseconds of the moment it was
		// built.
		Calendar cal = Calendar.getInstance();		
		// The text must be a decimal number, or Long.valueOf throws NumberFormatException.
		long braidsDateTime = Long.valueOf(quattroDateTime);
		int sec, min, hours, day, month, year;
		// Worked example: 1625204613 = (24 << 26) + (3 << 22) + (15 << 17) + (10 << 12) + (30 <<
		// 6) + 5, which unpacks to 2024-03-15 10:30:05.
		sec   = (int) ((braidsDateTime >> 0) & 0x3F);
		min   = (int) ((braidsDateTime >> 6) & 0x3F);
		hours = (int) ((braidsDateTime >> 12) & 0x1F);
		day   = (int) ((braidsDateTime >> 17) & 0x1F);
		month = (int) ((braidsDateTime >> 22) & 0x0F);
		year  = (int) ((braidsDateTime >> 26) & 0x3F);
		year += 2000;
		cal.set(Calendar.YEAR,year);
		// The packed month runs from 1 to 12, while Calendar months start at 0.
		cal.set(Calendar.MONTH,month-1);
		cal.set(Calendar.DAY_OF_MONTH,day);
		cal.set(Calendar.HOUR_OF_DAY,hours);
		cal.set(Calendar.MINUTE,min);
		cal.set(Calendar.SECOND,sec);
		this.calendar = cal;
	}

	public QuattroSetDateTime(long quattroDateTime)
	{
		this(String.valueOf(quattroDateTime));
	}
	
	public Calendar getTime()
	{
		return calendar;
	}
	public String getTimeAsString()
	{
		return Util.formateDate(calendar.getTime());
	}

	public byte[] toICAP()
	{
		// braidsSeconds = Second + (Minute << 6) + (Hour << 12) + (Day << 17) + (Month << 22) + (Year << 26);
		StringBuffer buffer = new StringBuffer();
		buffer.append("A0EC");
		buffer.append("=");

		byte[] bytes;
		// The fields are written in reverse order from seconds to year, the same order in which
		// the packed form lays them out from its low bits upward.
		bytes = Util.getShortInC(calendar.get(Calendar.SECOND));
		buffer.append(trimZero(Hex.encodeHex(bytes)));
		buffer.append(",");
		
		bytes = Util.getShortInC(calendar.get(Calendar.MINUTE));
		buffer.append(trimZero(Hex.encodeHex(bytes)));
		buffer.append(",");

		bytes = Util.getShortInC(calendar.get(Calendar.HOUR_OF_DAY));
		buffer.append(trimZero(Hex.encodeHex(bytes)));
		buffer.append(",");

		bytes = Util.getShortInC(calendar.get(Calendar.DATE));
		buffer.append(trimZero(Hex.encodeHex(bytes)));
		buffer.append(",");

		bytes = Util.getShortInC(calendar.get(Calendar.MONTH)+1); // starts at 0
		buffer.append(trimZero(Hex.encodeHex(bytes)));
		buffer.append(",");

		// The year goes out as an offset from 2000, the same as the year field of the packed form.
		bytes = Util.getShortInC(calendar.get(Calendar.YEAR)-2000); 
		buffer.append(trimZero(Hex.encodeHex(bytes)));

		byte[] bytesToSend = null;
		try
		{
			// If US-ASCII is reported unsupported, the error is logged and null is returned.
			bytesToSend = buffer.toString().getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException e) 
		{
			log.error("Error: ", e);
		}
		return bytesToSend;
	}
	
	/**
	 * Builds the same text as toICAP() but puts the caller's command ID before the "="; a null ID
	 * is appended as the text "null".
	 */
	public byte[] toICAP(String commandID)
	{
		// braidsSeconds = Second + (Minute << 6) + (Hour << 12) + (Day << 17) + (Month << 22) + (Year << 26);
		StringBuffer buffer = new StringBuffer();
		buffer.append(commandID);
		buffer.append("=");

		byte[] bytes;
		bytes = Util.getShortInC(calendar.get(Calendar.SECOND));
		buffer.append(trimZero(Hex.encodeHex(bytes)));
		buffer.append(",");
		
		bytes = Util.getShortInC(calendar.get(Calendar.MINUTE));
		buffer.append(trimZero(Hex.encodeHex(bytes)));
		buffer.append(",");

		bytes = Util.getShortInC(calendar.get(Calendar.HOUR_OF_DAY));
		buffer.append(trimZero(Hex.encodeHex(bytes)));
		buffer.append(",");

		bytes = Util.getShortInC(calendar.get(Calendar.DATE));
		buffer.append(trimZero(Hex.encodeHex(bytes)));
		buffer.append(",");

		bytes = Util.getShortInC(calendar.get(Calendar.MONTH)+1); // starts at 0
		buffer.append(trimZero(Hex.encodeHex(bytes)));
		buffer.append(",");

		bytes = Util.getShortInC(calendar.get(Calendar.YEAR)-2000); 
		buffer.append(trimZero(Hex.encodeHex(bytes)));

		byte[] bytesToSend = null;
		try
		{
			bytesToSend = buffer.toString().getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException e) 
		{
			log.error("Error: ", e);
		}
		return bytesToSend;
	}

	private char[] trimZero(char[] bytes)
	{
		// Holds the index of the first non-'0' char, or stays -1 when every char is '0'.
		int prefix = -1;
		for(int n = 0; n < bytes.length; n++)
		{
			if(bytes[n] != '0')
			{
				prefix = n;
				break;
			}
		}

		if(prefix == -1)
		{
			// An all-zero field still needs a value in the list, so it is sent as "00" instead of
			// an empty string.
			return new char[]{'0','0'};
		}

		// For example, {'0','0','1','e'} is trimmed to {'1','e'}.
		char[] trimmedBytes = new char[bytes.length-prefix];
		System.arraycopy(bytes, prefix, trimmedBytes, 0, bytes.length - prefix );
		return trimmedBytes;
	}

}
