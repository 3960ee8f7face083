package com.raldavo.fm.device.communication.bwir.data.datalog_records;

import com.raldavo.fm.device.communication.bwir.data.UnitDataPage;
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
		
		// Handles codes LANG_EN to LANG_PR only. Any other value adds no name and no comma, so the option
		// columns move one position left.
		switch (language.intValue())
		{
		case UnitDataPage.LANG_EN: 
			line += "English,";
			break;
		case UnitDataPage.LANG_FR: 
			line += "French,";
			break;
		case UnitDataPage.LANG_GR: 
			line += "German,";
			break;
		case UnitDataPage.LANG_ES: 
			line += "Spanish,";
			break;
		case UnitDataPage.LANG_PR: 
			line += "Portugese,";
			break;
		}
		
		// Each option is one bit of options, from CONFIDENCE through IR_STEALTH. Every column, including the last,
		// ends with a comma.
		line += optionTextValue("Confidence",options.longValue(),UnitDataPage.CONFIDENCE) + ",";
		line += optionTextValue("Force Cal",options.longValue(),UnitDataPage.FORCE_CAL) + ",";
		line += optionTextValue("Force Bump",options.longValue(),UnitDataPage.FORCE_BUMP) + ",";
		line += optionTextValue("Cal Lock",options.longValue(),UnitDataPage.CAL_LOCK) + ",";
		line += optionTextValue("Low Alarm Ack",options.longValue(),UnitDataPage.LOW_ALARM_ACK) + ",";
		line += optionTextValue("Latch Alarms",options.longValue(),UnitDataPage.LATCH_ALARMS) + ",";
		line += optionTextValue("Safe",options.longValue(),UnitDataPage.SAFE) + ",";
		line += optionTextValue("Stealth",options.longValue(),UnitDataPage.STEALTH) + ",";
		line += optionTextValue("IR Stealth",options.longValue(),UnitDataPage.IR_STEALTH) + ",";
		return line;
	}

	public static String getCSVHeaders()
	{
		String result = "Unit Options," + "Language,Option Status";
		return result;
	}
}
