/*
 * Decodes one fixed-size device message-log record into a map of named values. The constructor
 * sets the inherited table name, error key, file name and 49-byte record size, and builds three
 * lookup tables from raw byte codes to resource keys. parseLog reads the record's fields strictly
 * in order from one stream: session id, NTP timestamp, type, network mode, source, then the
 * message body. Each coded byte goes through its table and then through getMessage, which resolves
 * the key to display text.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.device.communication.bwir.ix.IXSetDateTime;
import com.raldavo.fm.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class IXMessagelogUpdater extends AbstractIXUpdater
{
	/**
	 * Keys are the decimal strings from Util.getUnsignedIntFromByte, so parseLog can look a byte
	 * up directly, e.g. byte 2 gives "2" and then "EntrantAttendantMode".
	 */
	private HashMap<String, String> networkModeMap;
	private HashMap<String, String> messageSourceMap;
	private HashMap<String, String> messageTypeMap;
	
	public IXMessagelogUpdater(Database db, String serialNumber)
	{
		log = Logger.getLogger("IXMessagelogUpdater");
		this.db = db;
		this.serialNumber = serialNumber;
		this.tableName = "IXMessageLog";
		this.ErrorKey = "MessageLogProcessingError";
		this.fileName = "IXMessagelog.bwt";
		this.recordSize = 49;

		networkModeMap = new HashMap<String, String>();
		networkModeMap.put("0","InfrastructureMode");
		networkModeMap.put("1","IncidentResponseMode");
		networkModeMap.put("2","EntrantAttendantMode");
	
		messageSourceMap = new HashMap<String, String>();
		messageSourceMap.put("1","DeviceItself");
		messageSourceMap.put("2","LocationManager");
		messageSourceMap.put("3","Attendant");
		messageSourceMap.put("4","Repeater1");
		messageSourceMap.put("5","Repeater2");
		messageSourceMap.put("6","Entrant");
		messageSourceMap.put("7","Broadcast");
		
		messageTypeMap = new HashMap<String, String>();
		messageTypeMap.put("0","Received");
		messageTypeMap.put("1","Sent");		
	}

	
	/**
	 * Nothing to prepare, because all lookup tables are built in the constructor.
	 */
	@Override
	public void init()
	{
	}
			
			
	@Override
	public Map<String, String> parseLog(byte[] input) throws IOException, SQLException
	{
		// The order of the reads below must match the record layout; each read advances the shared
		// stream past the bytes the next field expects.
		Map<String, String> values = new HashMap<String, String>();
		//INITIAL ONE BYTE (UNSIGNED INT)
		ByteArrayInputStream inputStream = new ByteArrayInputStream(input);
		String deviceSessionId = Util.getUnsignedIntFromByte((byte)inputStream.read());
		values.put("DeviceSessionId", deviceSessionId);
		
		//APPEND SERIAL NUMBER
		values.put("SerialNumber", serialNumber);
		
		//NEXT BYTES (DATE TIME NTP)
		String dateTime = (new IXSetDateTime()).getDateFromNTPBytes(inputStream);
		values.put("DateTime", dateTime);
	
		//THE NEXT BYTE IS MESSAGE TYPE
		String messageType = messageTypeMap.get(Util.getUnsignedIntFromByte((byte)inputStream.read()));
		// A code missing from the table gives null, which getMessage turns into an empty string
		// rather than storing null.
		values.put("MessageType", getMessage(messageType));
		
		//THE NEXT BYTE IS NETWORK MODE
		String networkMode = networkModeMap.get(Util.getUnsignedIntFromByte((byte)inputStream.read()));
		values.put("NetworkMode", getMessage(networkMode));
		
		//THE NEXT BYTE IS MESSAGE SOURCE
		String messageSource = messageSourceMap.get(Util.getUnsignedIntFromByte((byte)inputStream.read()));
		values.put("MessageSource", getMessage(messageSource));
		
		//NEXT 40 BYTES (20 UTF16 CHARS)
		byte[] message = new byte[40];
		// If fewer than 40 bytes remain, the tail of the array stays zero; trim() strips those NUL
		// characters along with padding spaces.
		inputStream.read(message);
		values.put("MessageBody", (new String(message, "UTF-16LE")).trim());
		
		return values;
	}
	
	/**
	 * Resolves a resource key through databaseMessageResource, so the stored value is localized
	 * text and not the raw key; null becomes "".
	 */
	private String getMessage(String messageType)
	{
		if (messageType != null)
		{
			messageType = databaseMessageResource.getMessage(messageType);
		}
		else
		{
			messageType = "";
		}
		return messageType;
	}
	
	@Override
	public String getDisplay() 
	{
		// Progress text for the import dialog, filled with the current completion percentage.
		return dialogMessageResource.getMessage("ImportingMessagelog", new String[]{getPercentageFinishedString()});
	}
}
