/*
 * Reads a device datalog file as fixed 87-byte records, turns each record into a column map for
 * the IXGasReadingLog table, inserts it, and commits once at the end.
 * parseDataLogAndUpdateDatabase drives the loop and parseLog decodes one record. Gas types, units,
 * operator and location come from the session info that init loads, so init has to run before
 * parsing. With zero suppression on, the lastRow field carries the previous record from one
 * parseLog call to the next. Runs of all-zero readings are then held back, and the held row is
 * inserted just before the next non-zero row.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.DatalogDatabaseRepository;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;
import com.raldavo.fm.device.communication.bwir.ix.IXSetDateTime;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public  class IXDatalogUpdater extends AbstractIXUpdater  {
	/**
	 * Maps a bit position in the four status bytes to the status name that
	 * AppUtil.getInfoFromBitmap reports. For example, bit 6 gives Channel1Alarm2 and bit 24 gives
	 * GeneralDeviceFault.
	 */
	private HashMap<Integer, String> bitMap;
	/**
	 * Previous record's values, kept between parseLog calls so zero suppression can compare
	 * consecutive records. It is null until the first record is parsed.
	 */
	private Map<String, String> lastRow;
	/**
	 * Session rows read from the main database in init, searched by device session id and log time
	 * for each record.
	 */
	private Map<String, List<String[]>> sessionInfo;
	private boolean zeroSurppresion;

	public IXDatalogUpdater(String serialNumber,boolean filterZero) throws SQLException {
		log = Logger.getLogger(IXDatalogUpdater.class.getSimpleName());
		this.serialNumber = serialNumber;
		this.tableName = "IXGasReadingLog";
		this.ErrorKey = "DataLogProcessingError";
		this.fileName = "IXDatalog.bwt";
		// Matches the 87-byte buffer that parseDataLogAndUpdateDatabase fills for each record.
		this.recordSize = 87;
		zeroSurppresion = filterZero;
		this.bitMap = new HashMap<Integer, String>();
		bitMap.put(Integer.valueOf(0), "Channel1Alarm1");
		bitMap.put(Integer.valueOf(1), "Channel2Alarm1");
		bitMap.put(Integer.valueOf(2), "Channel3Alarm1");
		bitMap.put(Integer.valueOf(3), "Channel4Alarm1");
		bitMap.put(Integer.valueOf(4), "Channel5Alarm1");
		bitMap.put(Integer.valueOf(5), "Channel6Alarm1");
		bitMap.put(Integer.valueOf(6), "Channel1Alarm2");
		bitMap.put(Integer.valueOf(7), "Channel2Alarm2");
		bitMap.put(Integer.valueOf(8), "Channel3Alarm2");
		bitMap.put(Integer.valueOf(9), "Channel4Alarm2");
		bitMap.put(Integer.valueOf(10), "Channel5Alarm2");
		bitMap.put(Integer.valueOf(11), "Channel6Alarm2");
		bitMap.put(Integer.valueOf(12), "Channel1TWAAlarm");
		bitMap.put(Integer.valueOf(13), "Channel2TWAAlarm");
		bitMap.put(Integer.valueOf(14), "Channel3TWAAlarm");
		bitMap.put(Integer.valueOf(15), "Channel4TWAAlarm");
		bitMap.put(Integer.valueOf(16), "Channel5TWAAlarm");
		bitMap.put(Integer.valueOf(17), "Channel6TWAAlarm");
		bitMap.put(Integer.valueOf(18), "Channel1STELAlarm");
		bitMap.put(Integer.valueOf(19), "Channel2STELAlarm");
		bitMap.put(Integer.valueOf(20), "Channel3STELAlarm");
		bitMap.put(Integer.valueOf(21), "Channel4STELAlarm");
		bitMap.put(Integer.valueOf(22), "Channel5STELAlarm");
		bitMap.put(Integer.valueOf(23), "Channel6STELAlarm");
		bitMap.put(Integer.valueOf(24), "GeneralDeviceFault");
		bitMap.put(Integer.valueOf(25), "CalibrationInProgress");
		bitMap.put(Integer.valueOf(26), "BumpTestInProgress");
		bitMap.put(Integer.valueOf(27), "HeatIndexAlarm");
		bitMap.put(Integer.valueOf(28), "ExtendedDiagnosticsAvailable");
	}
	
	public String getDisplay() {
		return dialogMessageResource.getMessage("ImportingDatalog", new String[] {getPercentageFinishedString()});
	}
	
	/**
	 * True only when all six channels read as zero. The loop stops at the first non-zero channel,
	 * so the last value assigned is the result. Each channel needs its GasType and GasReading
	 * keys, and its STEL and TWA keys unless it is O2, or this throws. Any exception reaches
	 * parseDataLogAndUpdateDatabase, which skips the record.
	 */
	private boolean isZeroReading(Map<String,String> values)
	{
		boolean isZeroReading=true;
		for (int i=1;i<7;i++)
		{
			String gas=values.get("Channel"+i+"GasType");
			// An O2 channel counts as zero at exactly 20.9 or 20.8, so a normal oxygen level does
			// not count as a reading. An empty reading also counts as zero.
			if (gas.equals("O2"))
			{
				String reading=values.get("Channel"+i+"GasReading");
				isZeroReading=(reading.length() == 0) || (Float.valueOf(reading).floatValue() == 20.9f) || (Float.valueOf(reading).floatValue() == 20.8f);
			}
			else
			{
				String reading=values.get("Channel"+i+"GasReading");
				String STELReading=values.get("Channel"+i+"STELReading");
				String TWAReading=values.get("Channel"+i+"TWAReading");
				// Other gases count as zero only when the live, STEL and TWA values are all 0, or
				// when the reading is empty.
				isZeroReading=(reading.length() == 0) || ((Float.valueOf(reading).floatValue() == 0.0) && (Float.valueOf(STELReading).floatValue() == 0.0) && (Float.valueOf(TWAReading).floatValue() == 0.0));
			}
			if (!isZeroReading)
			{
				break;
			}
		}
		return isZeroReading;
	}

	public void parseDataLogAndUpdateDatabase(String fileName) throws FMApplicationException {
		byte[] record = new byte[87];
		BufferedInputStream bufferedInputStream =null;
		try {
			bufferedInputStream= new BufferedInputStream(new FileInputStream(fileName));
			// Only whole records are processed. A read shorter than 87 bytes ends the loop, so a
			// trailing partial record is ignored.
			while (bufferedInputStream.read(record) == record.length) {
				try {
					// A record that fails is logged and skipped, and the rest still load. A
					// returned row is inserted here; null means the row was held back.
					Map<String, String> row = parseLog(record);
					if (row != null) {
						insertrows(row);
					}
				} catch (Exception e) {
					log.error("error encoutered in parsing the IX datalog", e);
				}
			}
			// One commit covers every insert from the loop. A failed commit is only logged, so the
			// method still returns normally.
			try {
				db.commit();
			} catch (SQLException e) {
				log.error("Error: ", e);
			}
		} catch (Exception e) {
			log.error("Error: ", e);

			// A failure opening or reading the file is turned into an FMApplicationException with
			// the DataLogProcessingError key.
			throw new FMApplicationException("DataLogProcessingError") ;
		}
		finally
		{
			if (bufferedInputStream!=null)
				try {
					bufferedInputStream.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
		}
	}

	/**
	 * Reads the record fields in order: session id byte, NTP-format time, eighteen 4-byte floats,
	 * temperature, humidity, pressure, heat index and four status bytes. Returns null when zero
	 * suppression holds the row back.
	 */
	public Map<String, String>  parseLog(byte[] input) throws IOException, SQLException {
		Map<String, String> values = new HashMap<String, String>();
		ByteArrayInputStream in = new ByteArrayInputStream(input);
		// The first byte is read unsigned, so 0xFF gives "255" rather than -1.
		String deviceSessionId = Util.getUnsignedIntFromByte((byte)in.read());
		values.put("DeviceSessionId", deviceSessionId);
		values.put("SerialNumber", serialNumber);
		String logTime = new IXSetDateTime().getDateFromNTPBytes(in);
		values.put("LogTime", logTime);
		// Session details are looked up by session id and log time, so records from different
		// sessions get their own gas types and units.
		String[] sessionRow = Util.getSessionInfoForDeviceIdAndLogtime(sessionInfo, deviceSessionId, logTime);
		boolean noSession = true;
		for (int i=0;i<sessionRow.length;i++) {
			if (sessionRow[i].length()>0) {
				noSession = false;
				break;
			}
		}

		// Session row columns 2 to 16 supply sensor status, the gas type and unit for each of six
		// channels, then operator and location.
		values.put("SensorStatus", sessionRow[2]);
		values.put("Channel1GasType", sessionRow[3]);
		values.put("Channel1MeasurementUnit", sessionRow[4]);
		values.put("Channel2GasType", sessionRow[5]);
		values.put("Channel2MeasurementUnit", sessionRow[6]);
		values.put("Channel3GasType", sessionRow[7]);
		values.put("Channel3MeasurementUnit", sessionRow[8]);
		values.put("Channel4GasType", sessionRow[9]);
		values.put("Channel4MeasurementUnit", sessionRow[10]);
		values.put("Channel5GasType", sessionRow[11]);
		values.put("Channel5MeasurementUnit", sessionRow[12]);
		values.put("Channel6GasType", sessionRow[13]);
		values.put("Channel6MeasurementUnit", sessionRow[14]);
		values.put("OperatorName", sessionRow[15]);
		values.put("Location", sessionRow[16]);
		byte[] floatNumber=new byte[4];
		// Six live readings, then six STEL and six TWA readings. Each is formatted with the
		// resolution in sessionRow[28+i], so channel 1 uses column 29 and channel 6 uses column
		// 34.
		for (int i=1;i<7;i++) {
			in.read(floatNumber);
			values.put("Channel"+i+"GasReading", Util.convertCFloatToStringWithResolution(floatNumber,sessionRow[28+i]));
		}
		for (int i=1;i<7;i++) {
			in.read(floatNumber);
			values.put("Channel"+i+"STELReading", Util.convertCFloatToStringWithResolution(floatNumber,sessionRow[28+i]));
		}
		for (int i=1;i<7;i++) {
			in.read(floatNumber);
			values.put("Channel"+i+"TWAReading", Util.convertCFloatToStringWithResolution(floatNumber,sessionRow[28+i]));
		}
		// Temperature and heat index are read as signed bytes, humidity as an unsigned byte, and
		// pressure as a two-byte unsigned value.
		values.put("Temperature", Util.getSignedIntFromByte((byte)in.read()));
		values.put("RelativeHumidity", Util.getUnsignedIntFromByte((byte)in.read()));
		values.put("Pressure", String.valueOf(new UnsignedShort(in).intValue()));
		values.put("HeatIndex", Util.getSignedIntFromByte((byte)in.read()));
		byte[] bits = new byte[4];
		in.read(bits);
		String deviceStatus= AppUtil.getInfoFromBitmap(bits, bitMap);

		values.put("InstrumentStatus", deviceStatus);
		// skip runs of zero readings, but keep the last one before a non-zero reading
		if ((zeroSurppresion)&&(lastRow!=null))
		{
			// A zero row that follows a zero row is stored in lastRow and not returned, so a long
			// zero run inserts nothing more. Suppression only starts once lastRow is set, so the
			// first record is always returned.
			if (isZeroReading(values)&&(isZeroReading(lastRow)))
			{
				lastRow=values;
				return null;
			}
			else if (!isZeroReading(values)&&(isZeroReading(lastRow)))
			{
				// The first non-zero row after a zero run first inserts the last held zero row,
				// which keeps the point where readings rose.
				insertrows(lastRow);
			}
		}
		
		// Every returned row becomes the new comparison point for the next record.
		lastRow= values ;
		return values;
	}

	/**
	 * @param zeroSurppresion the zeroSurppresion to set
	 */
	public void setZeroSurppresion(boolean zeroSurppresion) {
		this.zeroSurppresion = zeroSurppresion;
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.device.AbstractIXUpdater#init()
	 */
	@Override
	public void init() {
		// Opens the per-device datalog database, prepares a LogTime index on IXGasReadingLog, and
		// loads session info for this serial number. A failure is only logged, which leaves db or
		// sessionInfo unset for the parse that follows.
		try {
			//retrieve db
			db = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(Devices.getText(Devices.IX),serialNumber);
			DatabaseInserter di= new DatabaseInserter(db);
			//handle index
			di.prepare("IXGasReadingLog","LogTime_idx",new String[] {"LogTime"});
			sessionInfo = (new IXSessionLogUpdater(Database.getInstance(),serialNumber)).getSessionInfoForSN(serialNumber,null,null);
		} catch (Exception e) {
			log.error("Error: ", e);
		}
		
	}

}
