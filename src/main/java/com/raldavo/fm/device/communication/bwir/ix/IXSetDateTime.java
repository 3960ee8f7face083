/*
 * Converts between Calendar times and a count of seconds since midnight on 1 January 1900 in the
 * default time zone, both for reading device timestamps and for building a "929B=" command. The
 * constructor fixes that 1900 base once; the two read methods turn an unsigned seconds value, from
 * a stream or from hex text, into a formatted date through getNTPDateFromSeconds, with the zone
 * offset taken back out. toICAP and getICAPDate work the other way on the calendar given to the
 * constructor. With the no-argument constructor that calendar is null, so only the read methods
 * can be used.
 */
package com.raldavo.fm.device.communication.bwir.ix;

import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;
import com.raldavo.fm.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

public class IXSetDateTime 
{
    private Calendar calendar;
	private Calendar baseInstance;
	
	Logger log = Logger.getLogger("IXSetDateTime");
    
	public IXSetDateTime(Calendar calendar)
	{
		this.calendar = calendar;
		// Every field down to milliseconds is set, so the base is exactly midnight in the default
		// zone; an unset millisecond field would keep the current time's milliseconds and skew
		// every result.
		baseInstance = Calendar.getInstance();
		baseInstance.set(Calendar.YEAR,1900);
		baseInstance.set(Calendar.MONTH,Calendar.JANUARY);
		baseInstance.set(Calendar.DAY_OF_MONTH,1);
		baseInstance.set(Calendar.HOUR_OF_DAY,0);
		baseInstance.set(Calendar.MINUTE,0);
		baseInstance.set(Calendar.SECOND,0);
		baseInstance.set(Calendar.MILLISECOND,0);
	}
	
	public IXSetDateTime()
	{
	    this(null);
	}

	public String getDateFromNTPBytes(InputStream inputStream) throws IOException
	{
		UnsignedLong unsignedLong = new UnsignedLong(inputStream);
		long seconds = unsignedLong.longValue();

		// One byte after the value is read and dropped so the stream is left past the whole
		// record.
		inputStream.read(); // skip the trailing byte

		String calDate = getNTPDateFromSeconds(seconds);
		return calDate;
	}
	
	private String getNTPDateFromSeconds(long seconds)
	{
		Calendar cal = Calendar.getInstance();
		// For example, 86400 seconds gives the base plus one day, which is 2 January 1900 before
		// the zone correction.
		long deviceTimeInMillis = baseInstance.getTimeInMillis() + (seconds*1000);
		cal.setTimeInMillis(deviceTimeInMillis);
		// Remove the time zone offset.
		cal.add(Calendar.MILLISECOND, -cal.get(Calendar.ZONE_OFFSET));
		// Subtracting ZONE_OFFSET undoes the offset that getICAPDate adds when it writes a time.
		return Util.formateDate(cal.getTime());
	}

	public String getDateFromHexEncodedNTPBytes(String hexString)throws IOException
	{
		String calDate = "";
		Hex hex = new Hex();
		try
		{
			byte[] bytes = hex.decode(hexString.getBytes("US-ASCII"));
			byte[] time  = new byte[4];
			// Decoded byte 0 is skipped and bytes 1 to 4 are read as big-endian seconds, matching
			// the "00" prefix written by getICAPDate; fewer than five decoded bytes makes
			// arraycopy throw.
			System.arraycopy(bytes, 1, time, 0, 4);
			long seconds = Util.getUnsignedIntFromBigendianBytes(time);
			calDate = getNTPDateFromSeconds(seconds);
		} 
		catch (DecoderException e)
		{
			log.error("Error: ", e);
		}
		// Stays an empty string when the hex text cannot be decoded.
		return calDate;
	}
	
	public byte[] toICAP()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("929B");
		buffer.append("=");
		buffer.append(getICAPDate());
		byte[] bytes = null;
		try
		{
			bytes = buffer.toString().getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException e) 
		{
			log.error("Error: ", e);
		}
		return bytes;
	}

	public String getICAPDate()
	{
		// Seconds since January 1st 1900 00:00:00, shifted by the time zone offset,
		// written as "00" followed by the hex encoded C long bytes.

		StringBuffer buffer = new StringBuffer();
		// Example: in a UTC+1 zone, a calendar one hour after the base gives 3,600,000 + 3,600,000
		// = 7,200,000 ms, so 7200 seconds are written.
		long deviceTimeInMillis = calendar.getTimeInMillis() - baseInstance.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET);
		long deviceTimeInSeconds = deviceTimeInMillis / 1000;
		byte[] cLongBytes = new UnsignedLong(deviceTimeInSeconds).toCLongBytes();

		buffer.append('0');
		buffer.append('0');
		buffer.append(Hex.encodeHex(cLongBytes));
		return buffer.toString();
	}

}
