/*
 * Decodes an instrument status datalog entry into one CSV row. After a discarded byte and a
 * seconds timestamp, parse reads five single status bytes in a fixed order: H2S, CO, O2, LEL,
 * overall. Each gas byte becomes a list of its fault labels and the overall byte becomes a charge
 * state, filling the seven header columns.
 */
package com.raldavo.fm.device.communication.bwir.data.datalog_records;

import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Datalog Record showing instrument status
 *
 */
public class StatusRecord extends ATimeBasedRecord
{
	/**
	 * ByteBitFlags
	 */
	public static final byte CALIBRATION_DUE = 0x01;
	/**
	 * Values 0x01 to 0x10 apply to each per-gas byte. The reused values 0x01 to 0x08 below are
	 * checked only against OverallStatus, so the overlap never clashes.
	 */
	public static final byte BUMP_FAIL = 0x02;
	public static final byte SELF_TEST_FAIL = 0x04;
	public static final byte ZERO_FAULT = 0x08;
	public static final byte CAL_FAULT = 0x10;
	public static final byte NOT_CHARGING = 0x01;
	public static final byte CHARGING = 0x02;
	public static final byte CHARGED = 0x04;
	public static final byte ABORTED_CAL = 0x08;
	
	/**
	 * Fields
	 */
	byte H2SStatus;
	byte COStatus;
	byte O2Status;
	byte LELStatus;
	byte OverallStatus;
	
	/**
	 * Packet Control Byte
	 */
	public static byte getControlByte()
	{
		return (byte) 0x50;
	}
	
	/**
	 * Checks the five gas bits in ascending order and joins the matching labels with "/". For
	 * example, with CALIBRATION_DUE and ZERO_FAULT set, gasType "H2S" gives "H2S flags on:
	 * Calibration due/Zero fault". With no flags set, the result is just the prefix.
	 */
	public String getGasStatusString(String gasType, byte gasFlags)
	{
		ArrayList<String> flags = new ArrayList<String>();
		
		if (checkBitFlag(gasFlags,CALIBRATION_DUE))
		{
			flags.add("Calibration due");
		}
		if (checkBitFlag(gasFlags,BUMP_FAIL))
		{
			flags.add("Bump failed");
		}
		if (checkBitFlag(gasFlags,SELF_TEST_FAIL))
		{
			flags.add("Self-test failed");
		}
		if (checkBitFlag(gasFlags,ZERO_FAULT))
		{
			flags.add("Zero fault");
		}
		if (checkBitFlag(gasFlags,CAL_FAULT))
		{
			flags.add("Cal fault");
		}
		
		String result = gasType + " flags on: ";
		for (int i = 0; i < flags.size(); i++)
		{
			if (i > 0)
			{
				result += "/";
			}
			result += flags.get(i);
		}
		
		return  result;
	}
	
	private String getOverallStatusString()
	{
		String result = "";
		
		// The three charge states overwrite one another, so when several are flagged the last one
		// checked wins. ABORTED_CAL is appended, as in "Charging and Aborted Cal", or stands alone
		// when no charge state is set.
		if (checkBitFlag(OverallStatus,NOT_CHARGING))
		{
			result = "Not Charging";
		}
		if (checkBitFlag(OverallStatus,CHARGING))
		{
			result = "Charging";
		}
		if (checkBitFlag(OverallStatus,CHARGED))
		{
			result = "Charged";
		}
		if (checkBitFlag(OverallStatus,ABORTED_CAL))
		{
			if (result.length() > 0)
			{
				result += " and ";
			}
			result += "Aborted Cal";
		}
		
		return result;
	}
	
	@Override
	public void parse(InputStream in) throws IOException
	{
		in.read();	// Throw away first byte
		seconds = new UnsignedLong(in);
		// The five reads must stay in this order to match the field layout.
		H2SStatus = (byte) (in.read() & 0x00FF);
		COStatus = (byte) (in.read() & 0x00FF);
		O2Status = (byte) (in.read() & 0x00FF);
		LELStatus = (byte) (in.read() & 0x00FF);
		OverallStatus = (byte) (in.read() & 0x00FF);
	}

	public StatusRecord(InputStream in) throws IOException
	{
		super(in);
	}

	@Override
	public String toCSVString()
	{
		return "Status," + seconds.toString() + ","
				+ getGasStatusString("H2S",H2SStatus) + ","
				+ getGasStatusString("CO",COStatus) + ","
				+ getGasStatusString("O2",O2Status) + ","
				+ getGasStatusString("LEL",LELStatus) + ","
				+ getOverallStatusString();
	}

	@Override
	public String toCSVString(long baseTime)
	{
		return "Status," + getTimeString(baseTime) + ","
				+ getGasStatusString("H2S",H2SStatus) + ","
				+ getGasStatusString("CO",COStatus) + ","
				+ getGasStatusString("O2",O2Status) + ","
				+ getGasStatusString("LEL",LELStatus) + ","
				+ getOverallStatusString();
	}
	
	public static String getCSVHeaders()
	{
		return "Status,Status Time,H2S Status,CO Status,O2 Status,LEL Status,Overall Status";
	}
}
