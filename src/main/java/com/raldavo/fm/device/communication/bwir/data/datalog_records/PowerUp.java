/*
 * Represents a power-up datalog entry. parse discards one leading byte and then reads the event
 * time as an UnsignedLong seconds value. The two CSV forms print that time either as a raw count
 * or through getTimeString(baseTime).
 */
package com.raldavo.fm.device.communication.bwir.data.datalog_records;

import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;

import java.io.IOException;
import java.io.InputStream;

/**
 * Datalog Record for Power Up Event
 *
 */
public class PowerUp extends ATimeBasedRecord
{
	public static byte getControlByte()
	{
		return (byte) 0x10;
	}

	@Override
	public void parse(InputStream in) throws IOException
	{
		in.read();	// Throw away first byte
		seconds = new UnsignedLong(in); 
}

	public PowerUp (InputStream in) throws IOException
	{
		super(in);
	}

	@Override
	public String toCSVString()
	{
		return "Powerup event," + seconds.bigIntegerValue().toString();
	}

	@Override
	public String toCSVString(long baseTime)
	{
		return "Powerup event," + getTimeString(baseTime);
	}
	
	public static String getCSVHeaders()
	{
		return "Powerup event,Event Time";
	}
}
