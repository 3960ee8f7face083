/*
 * Follows the same layout as the power-up record, under control byte 0x11. parse drops one byte
 * and reads the seconds value. Each CSV form puts either the raw count or the
 * getTimeString(baseTime) result after the "Shutdown event" label.
 */
package com.raldavo.fm.device.communication.bwir.data.datalog_records;

import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;

import java.io.IOException;
import java.io.InputStream;

/**
 * Datalog record for shutdown event
 *
 */
public class Shutdown extends ATimeBasedRecord
{
	public static byte getControlByte()
	{
		return (byte) 0x11;
	}
	
	public Shutdown(InputStream in) throws IOException
	{
		super(in);
	}

	@Override
	public void parse(InputStream in) throws IOException
	{
		in.read();	// Throw away first byte
		seconds = new UnsignedLong(in);
	}

	@Override
	public String toCSVString()
	{
		return "Shutdown event," + seconds.bigIntegerValue();
	}

	@Override
	public String toCSVString(long baseTime)
	{
		return "Shutdown event," + getTimeString(baseTime);
	}

	public static String getCSVHeaders()
	{
		return "Shutdown event,Event Time";
	}

}
