/*
 * Represents a zero-gas datalog entry whose stream data is only a timestamp: parse skips one byte
 * and then reads seconds. The O2 span value is not parsed. It is supplied through setO2SpanGas and
 * stays zero until that is called.
 */
package com.raldavo.fm.device.communication.bwir.data.datalog_records;

import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;

import java.io.IOException;
import java.io.InputStream;

/**
 * Datalog Record showing results of a cal
 *
 */
public class ZeroGasRecord extends ATimeBasedRecord
{

	private UnsignedShort O2SpanGas = new UnsignedShort(0L);
	
	public static byte getControlByte()
	{
		return (byte) 0x21;
	}
	
	public void setO2SpanGas(UnsignedShort spanGas)
	{
		O2SpanGas = spanGas;
	}
	
	@Override
	public void parse(InputStream in) throws IOException
	{
		in.read();	//Throw away first byte
		seconds = new UnsignedLong(in);
	}

	public ZeroGasRecord(InputStream in) throws IOException
	{
		super(in);
	}

	@Override
	public String toCSVString()
	{
		return "Zero gas record," + seconds.toString(); 
	}

	@Override
	public String toCSVString(long baseTime)
	{
		String rec = "Zero gas record," + getTimeString(baseTime);
		// Six zeros fill the H2S and CO Reading, STEL and TWA columns. The span gas then falls in
		// the O2 Reading column, and the final zero in LEL Reading.
		for (int i = 0; i < 6; i++)
		{
			rec += ",0";
		}
		rec += "," + O2SpanGas.toOneTenthString();
		rec += ",0";
		return rec;
	}
	
	public static String getCSVHeaders()
	{
		return "Zero gas record,Event Time,H2S Reading (ppm),H2S STEL,H2S TWA,CO Reading (ppm),CO STEL,CO TWA,O2 Reading (%O2),LEL Reading (%LEL),Alarm Status";
	}

}
