package com.raldavo.fm.device.communication.bwir.data.datalog_records;

import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;

import java.io.IOException;
import java.io.InputStream;

/**
 * Datalog Record for unit configuration options
 *
 */
public class UnitOptions extends DatalogRecord
{
	
	/**
	 * Fields
	 */
	private UnsignedLong options;
	private UnsignedShort language;
	
	
	public static byte getControlByte()
	{
		return (byte) 0x30;
	}

	public UnitOptions(InputStream in) throws IOException
	{
		super(in);
	}

	@Override
	public void parse(InputStream in) throws IOException
	{
		// Discards one byte before the options word, like the other records.
		in.read();
		options = new UnsignedLong(in);
		language = new UnsignedShort(in);
	}

	@Override
	public String toCSVString()
	{
		String line = "";

		line += "User options event,Language ";
		
		// Handles codes 0 to 4 only. Any other value adds no name and no comma, so the option
		// columns move one position left.
		switch (language.intValue())
		{
		case 0: 
			line += "English,";
			break;
		case 1: 
			line += "French,";
			break;
		case 2: 
			line += "German,";
			break;
		case 3: 
			line += "Spanish,";
			break;
		case 4: 
			line += "Portugese,";
			break;
		}
		
		// Each option is one bit of options, from 1 through 256. Every column, including the last,
		// ends with a comma.
		line += optionTextValue("Confidence",options.longValue(),1) + ",";
		line += optionTextValue("Force Cal",options.longValue(),2) + ",";
		line += optionTextValue("Force Bump",options.longValue(),4) + ",";
		line += optionTextValue("Cal Lock",options.longValue(),8) + ",";
		line += optionTextValue("Low Alarm Ack",options.longValue(),16) + ",";
		line += optionTextValue("Latch Alarms",options.longValue(),32) + ",";
		line += optionTextValue("Safe",options.longValue(),64) + ",";
		line += optionTextValue("Stealth",options.longValue(),128) + ",";
		line += optionTextValue("IR Stealth",options.longValue(),256) + ",";
		return line;
	}

	public static String getCSVHeaders()
	{
		String result = "Unit Options," + "Language,Option Status";
		return result;
	}
}
