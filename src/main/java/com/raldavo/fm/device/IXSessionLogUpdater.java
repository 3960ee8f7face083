/*
 * Decodes one IX session-log record from a byte array into a column-to-value map, turning device,
 * alarm, TWA and operation-mode codes into messages through lookup maps built in the constructor.
 * Before returning the map, parseLog asks the database whether a row with the same serial number,
 * session id and start time already exists. If one does, parseLog only updates that row's end time
 * and returns null. getSessionInfoForSN reads stored sessions for one serial number, optionally
 * limited to a time range, and groups the rows by device session id. The constructor fills the
 * inherited settings (logger, database, table, file name, record size) that the shared updater
 * code works with.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;
import com.raldavo.fm.device.communication.bwir.ix.IXSetDateTime;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * this class parse the session log file of IX and update the data to database
 * 
 */
public class IXSessionLogUpdater extends AbstractIXUpdater 
{
	
	/**
	 * Maps bit positions 0 to 5 of the sensor status byte to one message per channel. Bits 6 and 7
	 * have no entry, and the map is used only for SensorEnabledStatus.
	 */
	private HashMap<Integer, String> bitMap;
	/**
	 * Keys are decimal strings because Util.getUnsignedIntFromByte yields a String, which is
	 * looked up here directly. A code with no entry, such as 3 for device type, stores null for
	 * that column.
	 */
	private HashMap<String, String> deviceTypeMap;
	/**
	 * Codes 0 to 2 for each channel's Alarm1Type and Alarm2Type; any other code stores null.
	 */
	private HashMap<String, String> alarmTypeMap;
	/**
	 * Codes 0 to 2 for each channel's TWA method; any other code stores null.
	 */
	private HashMap<String, String> twaMethodMap;
	private HashMap<String, String> operationModeMap;
	
	/**
	 * Every message is read from databaseMessageResource inside this constructor, so that
	 * inherited resource must already be set once the superclass constructor has run.
	 */
	public IXSessionLogUpdater(Database db, String sn)
	{
		log = Logger.getLogger("IXSessionLogUpdater");
		this.db = db;
		tableName = "IXSessionLog";
		ErrorKey = "SesssionLogProcessingError";
		serialNumber = sn;
		fileName = "IXSessionlog.bwt";
		// Record length in bytes, kept in the inherited field alongside the table and file names
		// set above.
		recordSize = 621;
		
		bitMap = new HashMap<Integer, String>();
		bitMap.put(0, databaseMessageResource.getMessage("Channel1Enabled"));
		bitMap.put(1, databaseMessageResource.getMessage("Channel2Enabled"));
		bitMap.put(2, databaseMessageResource.getMessage("Channel3Enabled"));
		bitMap.put(3, databaseMessageResource.getMessage("Channel4Enabled"));
		bitMap.put(4, databaseMessageResource.getMessage("Channel5Enabled"));
		bitMap.put(5, databaseMessageResource.getMessage("Channel6Enabled"));
		
		deviceTypeMap = new HashMap<String, String>();
		deviceTypeMap.put("1", databaseMessageResource.getMessage("DeviceTypeMultiGasSensor"));
		deviceTypeMap.put("2", databaseMessageResource.getMessage("DeviceTypeMultiGasSensorFixed"));
		deviceTypeMap.put("10", databaseMessageResource.getMessage("DeviceTypeSingleGasSensor"));
		deviceTypeMap.put("11", databaseMessageResource.getMessage("DeviceTypeSingleGasSensorFixed"));
		
		alarmTypeMap = new HashMap<String, String>();
		alarmTypeMap.put("0", databaseMessageResource.getMessage("AlarmDisabled"));
		alarmTypeMap.put("1", databaseMessageResource.getMessage("RisingAlarm"));
		alarmTypeMap.put("2", databaseMessageResource.getMessage("FallingAlarm"));
		
		twaMethodMap = new HashMap<String, String>();
		twaMethodMap.put("0", databaseMessageResource.getMessage("NotApplicable"));
		twaMethodMap.put("1", databaseMessageResource.getMessage("OSHA"));
		twaMethodMap.put("2", databaseMessageResource.getMessage("ACGIH"));
		
		operationModeMap = new HashMap<String, String>();
		operationModeMap.put("0", databaseMessageResource.getMessage("NormalOperationMode"));
		operationModeMap.put("1", databaseMessageResource.getMessage("StealthMode"));
		operationModeMap.put("2", databaseMessageResource.getMessage("SafeMode"));
		
	}
	
	/**
	 * Reads the fields in one fixed order and stores each as a string. Calling it has a side
	 * effect: it may update the EndTime of an existing IXSessionLog row.
	 */
	@Override
	public Map<String, String> parseLog(byte[] input) throws IOException, SQLException
	{			
		// LinkedHashMap keeps the keys in the order the fields are read, which is also the
		// record's byte order.
		Map<String, String> values = new LinkedHashMap<String, String>();
		
		// Every read below shares this one stream, so each call takes the next bytes. Moving,
		// adding or removing any read shifts every field after it.
		ByteArrayInputStream bais = new ByteArrayInputStream(input);
		
		// read() returns 0 to 255, or -1 once the stream is exhausted. The cast to byte turns -1
		// into 0xFF before the unsigned conversion.
		values.put("DeviceSessionId", Util.getUnsignedIntFromByte((byte)bais.read()));
		// getDateFromNTPBytes takes its timestamp bytes from the same stream and returns the date
		// as a string.
		values.put("StartTime", new IXSetDateTime().getDateFromNTPBytes(bais));
		values.put("DeviceType", deviceTypeMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		// These buffers are fixed-width ASCII fields. The 18-byte sn buffer is reused for all six
		// sensor serial numbers, and each read overwrites it only when the stream still holds 18
		// bytes.
		byte[] deviceSN = new byte[18];
		byte[] cartridgeSerialNumber = new byte[10];
		byte[] sn = new byte[18];
		bais.read(deviceSN);
		// String.trim drops leading and trailing characters at or below U+0020, so NUL padding
		// goes as well as spaces. For example, "ABC" followed by 15 zero bytes becomes "ABC".
		values.put("SerialNumber", new String(deviceSN,"US-ASCII").trim());
		bais.read(cartridgeSerialNumber);
		values.put("CartridgeSerialNumber", new String(cartridgeSerialNumber,"US-ASCII").trim());
		bais.read(sn);
		values.put("Channel1SensorSerialNumber", new String(sn,"US-ASCII").trim());
		bais.read(sn);
		values.put("Channel2SensorSerialNumber", new String(sn,"US-ASCII").trim());
		bais.read(sn);
		values.put("Channel3SensorSerialNumber", new String(sn,"US-ASCII").trim());
		bais.read(sn);
		values.put("Channel4SensorSerialNumber", new String(sn,"US-ASCII").trim());
		bais.read(sn);
		values.put("Channel5SensorSerialNumber", new String(sn,"US-ASCII").trim());
		bais.read(sn);
		values.put("Channel6SensorSerialNumber", new String(sn,"US-ASCII").trim());
		
		
		
		// One unsigned byte per channel, read in channel order 1 to 6; the same pattern holds for
		// every per-channel group below.
		values.put("Channel1GasId", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel2GasId", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel3GasId", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel4GasId", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel5GasId", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel6GasId", Util.getUnsignedIntFromByte((byte)bais.read()));
		
		// 24 bytes of UTF-16LE hold 12 code units. The buffer serves OperatorName and then
		// Location.
		byte[] unicodeName = new byte[24];
		
		bais.read(unicodeName);
		values.put("OperatorName", new String(unicodeName,"UTF-16LE").trim());
		bais.read(unicodeName);
		values.put("Location", new String(unicodeName,"UTF-16LE").trim());
		
		// 32 bytes give 16 UTF-16LE code units.
		byte[] profileName = new byte[32];
		bais.read(profileName);
		values.put("ProfileName", new String(profileName,"UTF-16LE").trim());
		
		// Five ASCII bytes per channel gas name, reusing one buffer.
		byte[] gasName = new byte[5];
		bais.read(gasName);
		values.put("Channel1GasName", new String(gasName,"US-ASCII").trim());
		bais.read(gasName);
		values.put("Channel2GasName", new String(gasName,"US-ASCII").trim());
		bais.read(gasName);
		values.put("Channel3GasName", new String(gasName,"US-ASCII").trim());
		bais.read(gasName);
		values.put("Channel4GasName", new String(gasName,"US-ASCII").trim());
		bais.read(gasName);
		values.put("Channel5GasName", new String(gasName,"US-ASCII").trim());
		bais.read(gasName);
		values.put("Channel6GasName", new String(gasName,"US-ASCII").trim());
		
		// 20 bytes give 10 UTF-16LE code units. This buffer is read again further down for
		// FLMCalGas.
		byte[] targetGasName = new byte[20];
		bais.read(targetGasName);
		values.put("TargetFLMGas", new String(targetGasName,"UTF-16LE").trim());
		
		// 40 bytes give 20 UTF-16LE code units.
		byte[] targetVOCGasName = new byte[40];
		bais.read(targetVOCGasName);
		values.put("TargetVOCGas", new String(targetVOCGasName,"UTF-16LE").trim());
		
		// FLMCalGas follows TargetVOCGas in the record and has the same 20-byte width as
		// TargetFLMGas, so that buffer is reused.
		bais.read(targetGasName);
		values.put("FLMCalGas", new String(targetGasName,"UTF-16LE").trim());
		
		byte[] mUnit = new byte[5];
		bais.read(mUnit);
		values.put("Channel1MeasurementUnit", new String(mUnit,"US-ASCII").trim());
		bais.read(mUnit);
		values.put("Channel2MeasurementUnit", new String(mUnit,"US-ASCII").trim());
		bais.read(mUnit);
		values.put("Channel3MeasurementUnit", new String(mUnit,"US-ASCII").trim());
		bais.read(mUnit);
		values.put("Channel4MeasurementUnit", new String(mUnit,"US-ASCII").trim());
		bais.read(mUnit);
		values.put("Channel5MeasurementUnit", new String(mUnit,"US-ASCII").trim());
		bais.read(mUnit);
		values.put("Channel6MeasurementUnit", new String(mUnit,"US-ASCII").trim());
		
		values.put("Channel1DecimalPoint", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel2DecimalPoint", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel3DecimalPoint", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel4DecimalPoint", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel5DecimalPoint", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel6DecimalPoint", Util.getUnsignedIntFromByte((byte)bais.read()));
		
		// One 4-byte buffer carries every float field in turn: two correction factors, then alarm
		// 1, alarm 2, STEL and TWA set points, six of each. In little-endian order the bytes 00 00
		// 80 3F encode 1.0.
		byte[] floatNumber = new byte[4];
		
		bais.read(floatNumber);
		values.put("FLMCorrectionFactor", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("VOCCorrectionFactor", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		
		bais.read(floatNumber);
		values.put("Channel1Alarm1SetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel2Alarm1SetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel3Alarm1SetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel4Alarm1SetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel5Alarm1SetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel6Alarm1SetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		
		bais.read(floatNumber);
		values.put("Channel1Alarm2SetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel2Alarm2SetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel3Alarm2SetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel4Alarm2SetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel5Alarm2SetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel6Alarm2SetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		
		// Twelve type bytes follow: all six Alarm1 types, then all six Alarm2 types, each mapped
		// through alarmTypeMap.
		values.put("Channel1Alarm1Type", alarmTypeMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		values.put("Channel2Alarm1Type", alarmTypeMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		values.put("Channel3Alarm1Type", alarmTypeMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		values.put("Channel4Alarm1Type", alarmTypeMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		values.put("Channel5Alarm1Type", alarmTypeMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		values.put("Channel6Alarm1Type", alarmTypeMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		
		values.put("Channel1Alarm2Type", alarmTypeMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		values.put("Channel2Alarm2Type", alarmTypeMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		values.put("Channel3Alarm2Type", alarmTypeMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		values.put("Channel4Alarm2Type", alarmTypeMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		values.put("Channel5Alarm2Type", alarmTypeMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		values.put("Channel6Alarm2Type", alarmTypeMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		
		bais.read(floatNumber);
		values.put("Channel1STELSetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel2STELSetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel3STELSetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel4STELSetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel5STELSetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel6STELSetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		
		bais.read(floatNumber);
		values.put("Channel1TWASetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel2TWASetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel3TWASetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel4TWASetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel5TWASetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		bais.read(floatNumber);
		values.put("Channel6TWASetPoint", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		
		// Six STEL interval bytes come first, then six TWA interval bytes. Both are stored as raw
		// numbers.
		values.put("Channel1STELInterval", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel2STELInterval", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel3STELInterval", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel4STELInterval", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel5STELInterval", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel6STELInterval", Util.getUnsignedIntFromByte((byte)bais.read()));
		
		values.put("Channel1TWAInterval", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel2TWAInterval", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel3TWAInterval", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel4TWAInterval", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel5TWAInterval", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel6TWAInterval", Util.getUnsignedIntFromByte((byte)bais.read()));
		
		
		// TWA method codes are mapped through twaMethodMap, so unknown codes become null.
		values.put("Channel1TWAMethod", twaMethodMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		values.put("Channel2TWAMethod", twaMethodMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		values.put("Channel3TWAMethod", twaMethodMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		values.put("Channel4TWAMethod", twaMethodMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		values.put("Channel5TWAMethod", twaMethodMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		values.put("Channel6TWAMethod", twaMethodMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		
		// Each UnsignedShort is built from the shared stream and takes its bytes from it. All six
		// calibration intervals are read first, then all six bump intervals, each stored as a
		// decimal string.
		values.put("Channel1CalInterval", String.valueOf(new UnsignedShort(bais).intValue()));
		values.put("Channel2CalInterval", String.valueOf(new UnsignedShort(bais).intValue()));
		values.put("Channel3CalInterval", String.valueOf(new UnsignedShort(bais).intValue()));
		values.put("Channel4CalInterval", String.valueOf(new UnsignedShort(bais).intValue()));
		values.put("Channel5CalInterval", String.valueOf(new UnsignedShort(bais).intValue()));
		values.put("Channel6CalInterval", String.valueOf(new UnsignedShort(bais).intValue()));
		
		values.put("Channel1BumpInterval", String.valueOf(new UnsignedShort(bais).intValue()));
		values.put("Channel2BumpInterval", String.valueOf(new UnsignedShort(bais).intValue()));
		values.put("Channel3BumpInterval", String.valueOf(new UnsignedShort(bais).intValue()));
		values.put("Channel4BumpInterval", String.valueOf(new UnsignedShort(bais).intValue()));
		values.put("Channel5BumpInterval", String.valueOf(new UnsignedShort(bais).intValue()));
		values.put("Channel6BumpInterval", String.valueOf(new UnsignedShort(bais).intValue()));
		
		// Language and LarchingAlarms stay as raw byte values, with no lookup map.
		values.put("Language", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("LarchingAlarms", Util.getUnsignedIntFromByte((byte)bais.read()));
		// A two-byte logging interval sits between the single-byte settings, so it must stay in
		// this position.
		values.put("LoggingInterval", String.valueOf(new UnsignedShort(bais).intValue()));
		// Only the operation mode is mapped to a message. The flags after it are stored as raw
		// bytes.
		values.put("OperationMode", operationModeMap.get(Util.getUnsignedIntFromByte((byte)bais.read())));
		values.put("InertMode", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("ConfidenceBeep", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("confidenceFlash", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("WirelessMode", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("GPSMode", Util.getUnsignedIntFromByte((byte)bais.read()));
		
		// Per-channel flags are stored as raw bytes: six auto-zero values, then six low-alarm
		// acknowledgement values.
		values.put("Channel1AutoZeroEnabled", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel2AutoZeroEnabled", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel3AutoZeroEnabled", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel4AutoZeroEnabled", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel5AutoZeroEnabled", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel6AutoZeroEnabled", Util.getUnsignedIntFromByte((byte)bais.read()));
		
		values.put("Channel1LowAlarmAcknowledgement", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel2LowAlarmAcknowledgement", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel3LowAlarmAcknowledgement", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel4LowAlarmAcknowledgement", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel5LowAlarmAcknowledgement", Util.getUnsignedIntFromByte((byte)bais.read()));
		values.put("Channel6LowAlarmAcknowledgement", Util.getUnsignedIntFromByte((byte)bais.read()));
		
		// Twelve timestamps follow: six last calibration dates, then six last bump dates, each
		// decoded by a fresh IXSetDateTime from the shared stream.
		values.put("Channel1LastSuccessfulCalDate", new IXSetDateTime().getDateFromNTPBytes(bais));
		values.put("Channel2LastSuccessfulCalDate", new IXSetDateTime().getDateFromNTPBytes(bais));
		values.put("Channel3LastSuccessfulCalDate", new IXSetDateTime().getDateFromNTPBytes(bais));
		values.put("Channel4LastSuccessfulCalDate", new IXSetDateTime().getDateFromNTPBytes(bais));
		values.put("Channel5LastSuccessfulCalDate", new IXSetDateTime().getDateFromNTPBytes(bais));
		values.put("Channel6LastSuccessfulCalDate", new IXSetDateTime().getDateFromNTPBytes(bais));
		
		values.put("Channel1LastSuccessfulBumpDate", new IXSetDateTime().getDateFromNTPBytes(bais));
		values.put("Channel2LastSuccessfulBumpDate", new IXSetDateTime().getDateFromNTPBytes(bais));
		values.put("Channel3LastSuccessfulBumpDate", new IXSetDateTime().getDateFromNTPBytes(bais));
		values.put("Channel4LastSuccessfulBumpDate", new IXSetDateTime().getDateFromNTPBytes(bais));
		values.put("Channel5LastSuccessfulBumpDate", new IXSetDateTime().getDateFromNTPBytes(bais));
		values.put("Channel6LastSuccessfulBumpDate", new IXSetDateTime().getDateFromNTPBytes(bais));
		
		// A single status byte is wrapped in an array and decoded against bitMap, which covers
		// bits 0 to 5.
		String sensorStatus = AppUtil.getInfoFromBitmap(new byte[]{(byte)bais.read()}, bitMap);
		values.put("SensorEnabledStatus", sensorStatus);
		
		// EndTime is the last field read and is the value written to an existing row.
		String endTime = new IXSetDateTime().getDateFromNTPBytes(bais);
		values.put("EndTime", endTime);
		
		//if this session already exist, update the session end time
		int numberOfUpdates = updateSessionEndTimeForSerialNumberAndSessionIdAndStartTime(values.get("SerialNumber"), values.get("DeviceSessionId"), 
				values.get("StartTime"), values.get("EndTime"));
		
		//the session already exists, so there is nothing to insert
		if( numberOfUpdates > 0 )
		{
			// Any positive count returns null, even when more than one row matched.
			return null;
		}
		
		// No existing row matched, so the full field map for a new session is returned.
		return values;
	}
	
	/**
	 * Returns rows grouped by DeviceSessionId. Each row is a 71-element array holding selected
	 * columns 2 to 72, with the start and end times reformatted.
	 */
	public Map<String, List<String[]>> getSessionInfoForSN(String serialNumber, String startTime, String endTime) throws SQLException
	{
		// Runs the queries on the connection returned by db.getConnection(), wrapped so that
		// JdbcTemplate can use it.
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false); 	
		JdbcTemplate template = new JdbcTemplate(singleDs); 
		StringBuffer stringBuffer = new StringBuffer();
		// Selects 72 columns in total. Column 1, the session id, becomes the map key, and the rest
		// fill the row array in this order. Adding or reordering columns means changing the array
		// size of 71 and the index use below.
		stringBuffer.append("select DeviceSessionId,StartTime,EndTime,SensorEnabledStatus,");
		stringBuffer.append("Channel1GasName,Channel1MeasurementUnit,");
		stringBuffer.append("Channel2GasName,Channel2MeasurementUnit,");
		stringBuffer.append("Channel3GasName,Channel3MeasurementUnit,");
		stringBuffer.append("Channel4GasName,Channel4MeasurementUnit,");
		stringBuffer.append("Channel5GasName,Channel5MeasurementUnit,");
		stringBuffer.append("Channel6GasName,Channel6MeasurementUnit,");
		stringBuffer.append("OperatorName,Location,");
		
		stringBuffer.append("Channel1Alarm1Type,Channel1Alarm2Type,");
		stringBuffer.append("Channel2Alarm1Type,Channel2Alarm2Type,");
		stringBuffer.append("Channel3Alarm1Type,Channel3Alarm2Type,");
		stringBuffer.append("Channel4Alarm1Type,Channel4Alarm2Type,");
		stringBuffer.append("Channel5Alarm1Type,Channel5Alarm2Type,");
		stringBuffer.append("Channel6Alarm1Type,Channel6Alarm2Type,");
		
		stringBuffer.append("Channel1DecimalPoint,Channel2DecimalPoint,");
		stringBuffer.append("Channel3DecimalPoint,Channel4DecimalPoint,");
		stringBuffer.append("Channel5DecimalPoint,Channel6DecimalPoint,");
		
		stringBuffer.append("Channel1CalInterval,Channel1LastSuccessfulCalDate,");
		stringBuffer.append("Channel2CalInterval,Channel2LastSuccessfulCalDate,");
		stringBuffer.append("Channel3CalInterval,Channel3LastSuccessfulCalDate,");
		stringBuffer.append("Channel4CalInterval,Channel4LastSuccessfulCalDate,");
		stringBuffer.append("Channel5CalInterval,Channel5LastSuccessfulCalDate,");
		stringBuffer.append("Channel6CalInterval,Channel6LastSuccessfulCalDate,");
		
		stringBuffer.append("Channel1Alarm1SetPoint,Channel1Alarm2SetPoint,");
		stringBuffer.append("Channel1STELSetPoint,Channel1TWASetPoint,");
		stringBuffer.append("Channel2Alarm1SetPoint,Channel2Alarm2SetPoint,");
		stringBuffer.append("Channel2STELSetPoint,Channel2TWASetPoint,");
		stringBuffer.append("Channel3Alarm1SetPoint,Channel3Alarm2SetPoint,");
		stringBuffer.append("Channel3STELSetPoint,Channel3TWASetPoint,");
		stringBuffer.append("Channel4Alarm1SetPoint,Channel4Alarm2SetPoint,");
		stringBuffer.append("Channel4STELSetPoint,Channel4TWASetPoint,");
		stringBuffer.append("Channel5Alarm1SetPoint,Channel5Alarm2SetPoint,");
		stringBuffer.append("Channel5STELSetPoint,Channel5TWASetPoint,");
		stringBuffer.append("Channel6Alarm1SetPoint,Channel6Alarm2SetPoint,");
		stringBuffer.append("Channel6STELSetPoint,Channel6TWASetPoint ");
		
		String[] parameters;
		// The time filter applies only when startTime is non-null. It keeps sessions that start at
		// or after startTime and end at or before endTime, with the values bound as strings.
		if( startTime != null )
		{
			stringBuffer.append("from IXSessionLog where SerialNumber=? and StartTime>=? and EndTime<=?");
			parameters = new String[]{serialNumber, startTime, endTime};
		}
		else
		{
			stringBuffer.append("from IXSessionLog where SerialNumber=?");
			parameters = new String[]{serialNumber};
		}
		
		// The extractor walks every row and builds the grouped map itself, so the query result is
		// cast to the map type.
		@SuppressWarnings("unchecked")
		Map<String, List<String[]>> sessionInfoMap = (Map<String, List<String[]>>)template.query(stringBuffer.toString(), parameters, 
				new ResultSetExtractor() { 
					public Object extractData(ResultSet rs) throws SQLException, DataAccessException { 
						HashMap<String, List<String[]>> result = new HashMap<String, List<String[]>>(); 
						while (rs.next()) { 
							// 71 equals 72 selected columns minus the session id. values[i] holds
							// column i + 2, so values[0] is StartTime, values[1] is EndTime and
							// values[70] is Channel6TWASetPoint.
							String[] values = new String[71]; 
							String sessionId = rs.getString(1);
							for( int i = 0; i < values.length; i++)
							{
								values[i] = rs.getString(i + 2);
							}
							// The first two entries are overwritten with the timestamps formatted
							// by Util.formateDate, replacing the raw strings read by the loop.
							values[0] = Util.formateDate(new Date(rs.getTimestamp(2).getTime()));
							values[1] = Util.formateDate(new Date(rs.getTimestamp(3).getTime()));
							// Rows that share a DeviceSessionId, for example the same id with
							// different start times, are collected in one list in row order. The
							// outer HashMap keeps no order among sessions.
							if( result.containsKey(sessionId) )
							{
								result.get(sessionId).add(values);
							}
							else
							{
								ArrayList<String[]> tmpList = new ArrayList<String[]>();
								tmpList.add(values);
								result.put(sessionId, tmpList);
							}
						} 
				// With no matching rows the result is an empty map.
				return result; 
			} 
		});
		
		return sessionInfoMap;
		
	}
	
	/**
	 * Sets EndTime on the rows matching all three keys and returns how many rows changed, 0 when
	 * none match. parseLog uses this count to decide whether a record is new.
	 */
	public int updateSessionEndTimeForSerialNumberAndSessionIdAndStartTime(String serialNumber, 
			String sessionId, String startTime, String endTime) throws SQLException {
		
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false); 	
		JdbcTemplate template = new JdbcTemplate(singleDs); 
		
		// The four parameters are bound in the order endTime, serialNumber, sessionId, startTime,
		// all as strings.
		String sql = "update IXSessionLog set EndTime = ? where SerialNumber = ? and DeviceSessionId = ? and StartTime = ?";
		
		return template.update(sql, new String[]{endTime, serialNumber, sessionId, startTime});
	} 
	
	/**
	 * Needs no setup, because every field is assigned in the constructor.
	 */
	@Override
	public void init()
	{
		
	}
	
	/**
	 * Builds the progress text by inserting the inherited percentage string into the
	 * ImportingSessionlog dialog message.
	 */
	@Override
	public String getDisplay()
	{
		return dialogMessageResource.getMessage("ImportingSessionlog", new String[] {getPercentageFinishedString()});
	}
	
	
}
