/*
 * Decodes dock test-result frames into maps of column name to display value, and turns newly
 * inserted rows into string arrays for certificate auto-generation. findNext scans the stream for
 * a framed payload whose header is "B!", "C!" or "H!". parseLog reads the payload's timestamp,
 * then calls getICAP for each tagged field until the payload ends. getICAP looks up each 2-byte
 * ICAP id in hashMap to get a column name, a decoder type and a byte count. postICAPValuesHandling
 * then merges the per-sensor dates, blanks untested sensors, formats values and adds dock and
 * device-user data. testType, calendar, deviceType and sensorResultMap are shared between these
 * steps, so they must run in that order for each frame.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.dao.DeviceUserDao;
import com.raldavo.fm.dao.NGFMDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.device.communication.bwir.quattro.commands.QuattroDate;
import com.raldavo.fm.device.communication.bwir.quattro.commands.QuattroSetDateTime;
import com.raldavo.fm.io.CertificateAutoGenerateSettings;
import com.raldavo.fm.io.CertificateAutoGenerator;
import com.raldavo.fm.io.Report;
import com.raldavo.fm.util.ConversionUtil;
import com.raldavo.fm.util.DateUtil;
import com.raldavo.fm.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class IDOXTestResultsUpdater extends AbstractIntellidoXUpdater {

	/**
	 * Device sentinels: a 2-byte field holding 9999, a 4-byte field holding 99999999 or a 1-byte
	 * field holding 99 is not applicable, and the paired dash strings are what getICAP stores for
	 * them. The data-log interval, STEL/TWA period and STEL/TWA alarm decoders differ: they store
	 * the dashes for 0 and an empty string for the sentinel.
	 */
	private static final int NOT_APPLICABLE_DATA_FOR_2BYTES = 9999;
	private static final String NOT_APPLICABLE_VALUE_FOR_2BYTES = "----";
	private static final int NOT_APPLICABLE_DATA_FOR_4BYTES = 99999999;
	private static final String NOT_APPLICABLE_VALUE_FOR_4BYTES = "--------";
	private static final int NOT_APPLICABLE_DATA_FOR_1BYTE = 99;
	private static final String NOT_APPLICABLE_VALUE_FOR_1BYTE = "--";
	/**
	 * Decoder codes stored as the second element of each hashMap entry. Each one picks a case in
	 * getICAP's switch.
	 */
	private static final int STRING_TYPE = 0;
	private static final int SENSORGASMAP_TYPE = 1;
	private static final int Times100GasConcentration_TYPE = 2;
	private static final int CHAR_TYPE = 3;
	private static final int DaysToNextTest_TYPE = 4;
	private static final int UNSIGNEDSHORT_TYPE = 5;
	private static final int SENSORBUMPTESTRESULT_TYPE = 6;
	private static final int TESTRESULT_TYPE = 7;
	private static final int CHARGASBLENDMAP_TYPE = 8;
	private static final int CHARGASBLENDNAMEMAP_TYPE = 9;
	private static final int INLETCONCENTRATION_TYPE = 10;
	private static final int InletUsedMap_TYPE = 11;
	private static final int Times100GasReading_TYPE = 12;
	private static final int BOOLEAN_TYPE = 14;
	private static final int DaysSinceLastTest_TYPE = 15;
	private static final int REPROGRAMSTATUS_TYPE = 16;
	private static final int Times10GasConcentration_TYPE = 17;
	private static final int SENSORCALRESULT_TYPE = 18;
	private static final int DATALOGINTERVAL_TYPE = 19;
	private static final int SENSOR_STEL_TWA_PERIOD_TYPE = 20;
	private static final int SHIPCONFIGMODE_TYPE = 21;
	private static final int INTELLIFLASH_VIBRATOR_SPECIFIC_TESTRESULT = 22;
	private static final int SENSOR_STEL_TWA_ALARM_TYPE = 23;
	private static final int HIBERNATEMODERESULT_TYPE = 24;
	private static final int UNSIGNEDSHORTLITTLEINDIAN_TYPE = 26;
	
	/**
	 * Localized test name taken from the frame header by findNext and written into the record's
	 * "Test" value.
	 */
	private String testType;

	/**
	 * Key is the ICAP id as four uppercase hex digits. The value is {column name, decoder code,
	 * fixed byte count}. A count of 0 means the decoder reads a NUL-terminated or zero-ended
	 * sequence from the stream itself.
	 */
	private HashMap<String, Object[]> hashMap;

	/**
	 * Gas code as two uppercase hex digits mapped to a gas name. It is used by the sensor gas map
	 * and the inlet type decoders.
	 */
	private HashMap<String, String> gasCodeMap;

	/**
	 * Result digit mapped to localized text. Digits "2" and "4" also mark sensors whose values
	 * postICAPValuesHandling blanks.
	 */
	private HashMap<String, String> testResultMap;

	private HashMap<String, String> gasBlendMap;

	/**
	 * One ASCII status character mapped to localized Pass, Fail or NA text.
	 */
	private HashMap<String, String> reprogramStatusMap;

	/**
	 * Time of the record being parsed. parseLog sets it before any ICAP is decoded, because
	 * day-offset decoders add to it.
	 */
	private Calendar calendar;

	/**
	 * Raw two-letter device code from ICAP 2440 mapped to display text. deviceIDMap maps the same
	 * codes to Devices ids so that the device type can be enabled.
	 */
	private static HashMap<String, String> deviceTypeMap = new HashMap<String, String>();
	/**
	 * While ICAPs are decoded, this holds the raw code set by the 2440 case.
	 * postICAPValuesHandling then replaces it with display text. It is an instance field, so it
	 * persists across records.
	 */
	private String deviceType;
	private static HashMap<String, Integer> deviceIDMap;
	
	/**
	 * Location of the dock, filled by init. It is written as MDLocation on every record.
	 */
	private String dockLocation;
	
	/**
	 * Decimal places used to format FinalReading, by gas name.
	 */
	private static HashMap<String, Integer> gasPrecisionMap;
	
	/**
	 * Gas name mapped to the message key of its unit. The unit is appended to each inlet
	 * concentration.
	 */
	private static HashMap<String, String> unitMap;
	
	/**
	 * Slot digit mapped to the raw bump or calibration result code of the current record. It is
	 * cleared at the start of each parseLog.
	 */
	private HashMap<String, String> sensorResultMap = new HashMap<String, String>();

	/**
	 * Rows built by postProcess from inserted records, in mapToStringArray column order.
	 */
	private List<String[]> addedRows = new ArrayList<String[]>();

	static {
		// Keys match the raw DeviceType string that getICAP decodes from ICAP 2440.
		deviceTypeMap.put("C1", Devices.getText(Devices.C1));
		deviceTypeMap.put("BC", Devices.getText(Devices.BC));
		deviceTypeMap.put("MC", Devices.getText(Devices.MC));
		deviceTypeMap.put("WR", Devices.getText(Devices.WR));
		deviceTypeMap.put("BR", Devices.getText(Devices.BR));
		deviceTypeMap.put("MX", Devices.getText(Devices.MX));
		
		deviceIDMap = new HashMap<String, Integer>();
		deviceIDMap.put("C1", Devices.C1);
		deviceIDMap.put("BC", Devices.BC);
		deviceIDMap.put("MC", Devices.MC);
		deviceIDMap.put("WR", Devices.WR);
		deviceIDMap.put("BR", Devices.BR);
		deviceIDMap.put("MX", Devices.MX);
		
		gasPrecisionMap = new HashMap<String, Integer>();
		gasPrecisionMap.put("O2", 1);
		gasPrecisionMap.put("LowRangeH2S", 1);
		gasPrecisionMap.put("SO2", 1);
		gasPrecisionMap.put("H2S", 0);
		gasPrecisionMap.put("CO", 0);
		gasPrecisionMap.put("LEL", 1);
		
		unitMap = new HashMap<String, String>();
		unitMap.put("H2S", "ppm");
		unitMap.put("CO", "ppm");
		unitMap.put("O2", "%vol");
		unitMap.put("IRLEL", "%vol");
		unitMap.put("SO2", "ppm");
		unitMap.put("LEL", "%LEL");
		unitMap.put("CH4", "%LEL");
		
		unitMap.put("NH3", "ppm");
		unitMap.put("H2", "ppm");
		unitMap.put("CO2", "ppm");
		unitMap.put("VOC", "ppm");
		unitMap.put("CL2", "ppm");
		unitMap.put("Cl2", "ppm");
		unitMap.put("NO2", "ppm");
		unitMap.put("HCN", "ppm");
		unitMap.put("NO", "ppm");
		unitMap.put("COH", "ppm");
		
		unitMap.put("C4H8", "ppm");
	}

	/**
	 * Used for file imports. The empty serial makes fileName ".tsr" and makes init set
	 * dockLocation to an empty string.
	 */
	public IDOXTestResultsUpdater(ArrayList<String> filesToBeImported) {
		this("");
		fileList = filesToBeImported;
	}

	/**
	 * Sets the base-class import settings for one dock, then builds the ICAP and code tables.
	 * Every message lookup here is resolved once, so the stored texts are in the locale active at
	 * construction.
	 */
	public IDOXTestResultsUpdater(String dockSerialNumber) {
		log = Logger.getLogger("IDOXTestResultsUpdater");
		serialNumber = dockSerialNumber;
		tableName = "IntellidoXTestResults";
		ErrorKey = "DataLogProcessingError";
		fileName = dockSerialNumber + "." + "tsr";
		recordSize = 500;

		hashMap = new HashMap<String, Object[]>();

		// Device Information ICAPs
		hashMap.put("2440", new Object[] { "DeviceType", STRING_TYPE, 0 });
		// Entries with size 0 read no fixed bytes; their decoder reads the NUL-terminated string
		// that follows the id.
		hashMap.put("2439", new Object[] { "SensorGasMap", SENSORGASMAP_TYPE,
				0 });

		// Gas sensor information ICAPs
		populateForAllSensor("34", "BumpGasConcentration",
				Times10GasConcentration_TYPE, 2);
		// Per-sensor ICAP ids are a slot prefix plus the function id. For example, "35" registers
		// 2A35 as Sensor1LowerTestLimit and 2535 as Sensor6LowerTestLimit.
		populateForAllSensor("35", "LowerTestLimit", CHAR_TYPE, 1);
		populateForAllSensor("36", "UpperTestLimit", CHAR_TYPE, 1);

		// All six slot ids write the same column, so the last one decoded in a record wins.
		hashMap.put("2A38", new Object[] { "CSABumpTest", BOOLEAN_TYPE, 1 });
		hashMap.put("2938", new Object[] { "CSABumpTest", BOOLEAN_TYPE, 1 });
		hashMap.put("2838", new Object[] { "CSABumpTest", BOOLEAN_TYPE, 1 });
		hashMap.put("2738", new Object[] { "CSABumpTest", BOOLEAN_TYPE, 1 });
		hashMap.put("2638", new Object[] { "CSABumpTest", BOOLEAN_TYPE, 1 });
		hashMap.put("2538", new Object[] { "CSABumpTest", BOOLEAN_TYPE, 1 });
		// For MC and MX devices, getICAP reads ICAP 2491 as a 2-byte little-endian number instead
		// of a string.
		hashMap.put("2490", new Object[] { "SerialNumber", STRING_TYPE, 0 });
		hashMap.put("2492", new Object[] { "DeviceFirmwareVersion", STRING_TYPE, 0 });
		hashMap.put("2491", new Object[] { "DeviceHardwareVersion", STRING_TYPE, 0 });
		// NextBump and NextCalibrationDue are signed day offsets that are turned into dates at
		// decode time. LastBump and LastCal stay as day counts until postICAPValuesHandling.
		populateForAllSensor("B1", "NextBump", DaysToNextTest_TYPE, 2);
		populateForAllSensor("41", "LastBump", DaysSinceLastTest_TYPE, 2);
		populateForAllSensor("B0", "NextCalibrationDue", DaysToNextTest_TYPE,
				2);
		populateForAllSensor("45", "LastCal", DaysSinceLastTest_TYPE, 2);
		// Both statuses are one ASCII character looked up in reprogramStatusMap.
		hashMap.put("2442", new Object[] { "ReprogramStatus",
				REPROGRAMSTATUS_TYPE, 1 });
		hashMap.put("244C", new Object[] { "UnitConfigUpdateStatus",
				REPROGRAMSTATUS_TYPE, 1 });
		hashMap.put("2432", new Object[] { "DataLogInterval",
				DATALOGINTERVAL_TYPE, 2 });
		// Alarm levels are 4-byte unsigned values in hundredths; the STEL/TWA decoder also
		// recognizes 0, the sentinel and all-ones.
		populateForAllSensor("12", "TWAAlarm", SENSOR_STEL_TWA_ALARM_TYPE, 4);
		populateForAllSensor("13", "STELAlarm", SENSOR_STEL_TWA_ALARM_TYPE, 4);
		populateForAllSensor("10", "LowAlarm", Times100GasConcentration_TYPE, 4);
		populateForAllSensor("11", "HighAlarm", Times100GasConcentration_TYPE, 4);
		populateForAllSensor("40", "STELPeriod", SENSOR_STEL_TWA_PERIOD_TYPE, 1);
		populateForAllSensor("48", "TWAPeriod", SENSOR_STEL_TWA_PERIOD_TYPE, 1);
		populateForAllSensor("15", "Sensitivity", Times100GasConcentration_TYPE, 4);
		
		// Test Result ICAPs
		hashMap.put("24D3", new Object[] { "SensorBumpTestResult",
				SENSORBUMPTESTRESULT_TYPE, 0 });
		// Both result ICAPs are NUL-terminated strings of slot/result character pairs, and both
		// also fill sensorResultMap.
		hashMap.put("24D4", new Object[] { "SensorCalResult",
				SENSORCALRESULT_TYPE, 0 });

		// One-byte result digit translated through testResultMap.
		hashMap.put("24D9", new Object[] { "AudioSensors", TESTRESULT_TYPE, 1 });
		hashMap.put("24DA", new Object[] { "VideoSensors", TESTRESULT_TYPE, 1 });
		hashMap.put("232D", new Object[] { "TestResult", TESTRESULT_TYPE, 1 });
		
		// These two use their own mapping of 0, 1 and 2. Any other byte is stored as an empty
		// string.
		hashMap.put("24DB", new Object[] { "IntelliFlashResult", INTELLIFLASH_VIBRATOR_SPECIFIC_TESTRESULT, 1 });
		hashMap.put("24DC", new Object[] { "ViberatorResult", INTELLIFLASH_VIBRATOR_SPECIFIC_TESTRESULT, 1 });
		
		// Signed 4-byte reading in hundredths.
		populateForAllSensor("43", "FinalReading", Times100GasReading_TYPE, 4);

		// Inlet Information ICAPS
		hashMap.put("230B", new Object[] { "Inlet1GasBlend",
				CHARGASBLENDMAP_TYPE, 1 });
		// Each inlet uses four consecutive ids (blend, type, concentration, notes). The block for
		// inlet n starts four above the one for inlet n-1.
		hashMap.put("230F", new Object[] { "Inlet2GasBlend",
				CHARGASBLENDMAP_TYPE, 1 });
		hashMap.put("2313", new Object[] { "Inlet3GasBlend",
				CHARGASBLENDMAP_TYPE, 1 });
		hashMap.put("2317", new Object[] { "Inlet4GasBlend",
				CHARGASBLENDMAP_TYPE, 1 });

		// The type is read byte by byte up to a zero byte. Each byte is a gas code, and the result
		// is a comma-separated list of gas names.
		hashMap.put("230C", new Object[] { "Inlet1Type",
				CHARGASBLENDNAMEMAP_TYPE, 0 });
		hashMap.put("2310", new Object[] { "Inlet2Type",
				CHARGASBLENDNAMEMAP_TYPE, 0 });
		hashMap.put("2314", new Object[] { "Inlet3Type",
				CHARGASBLENDNAMEMAP_TYPE, 0 });
		hashMap.put("2318", new Object[] { "Inlet4Type",
				CHARGASBLENDNAMEMAP_TYPE, 0 });

		// Twelve bytes hold six 2-byte concentrations in tenths.
		hashMap.put("230D", new Object[] { "Inlet1Concentration",
				INLETCONCENTRATION_TYPE, 12 });
		hashMap.put("2311", new Object[] { "Inlet2Concentration",
				INLETCONCENTRATION_TYPE, 12 });
		hashMap.put("2315", new Object[] { "Inlet3Concentration",
				INLETCONCENTRATION_TYPE, 12 });
		hashMap.put("2319", new Object[] { "Inlet4Concentration",
				INLETCONCENTRATION_TYPE, 12 });

		hashMap.put("230E", new Object[] { "Inlet1Notes", STRING_TYPE, 0 });
		hashMap.put("2312", new Object[] { "Inlet2Notes", STRING_TYPE, 0 });
		hashMap.put("2316", new Object[] { "Inlet3Notes", STRING_TYPE, 0 });
		hashMap.put("231A", new Object[] { "Inlet4Notes", STRING_TYPE, 0 });

		// One byte whose low four bits mark Inlet1Used to Inlet4Used.
		hashMap.put("2344", new Object[] { "InletUsed", InletUsedMap_TYPE, 1 });

		// DOCK Information ICAPS
		hashMap.put("2390",
				new Object[] { "MDSerialNumber", STRING_TYPE, 0 });
		// The decoded MDSerialNumber is later overwritten by the updater's own serialNumber.
		hashMap.put("2392", new Object[] { "DockFirmwareVersion", STRING_TYPE, 0 });
		hashMap.put("2393", new Object[] { "DockMainBoardVersion", STRING_TYPE, 0 });
		hashMap.put("2394", new Object[] { "DockUIBoardVersion", STRING_TYPE, 0 });
		hashMap.put("2395", new Object[] { "DockRouterBoardVersion", STRING_TYPE, 0 });
		hashMap.put("2396", new Object[] { "DockSensorBoardVersion", STRING_TYPE, 0 });
		
		// One-byte codes with their own fixed mappings in getICAP.
		hashMap.put("2449", new Object[] { "ShipConfigMode", SHIPCONFIGMODE_TYPE, 1 });
		hashMap.put("234B", new Object[] { "HibernateModeResult", HIBERNATEMODERESULT_TYPE, 1 });
		// Columns ending in "GasConcentration" have their bytes consumed by getICAP, but nothing
		// is stored for them.
		populateForAllSensor("32", "ZeroGasConcentration", Times10GasConcentration_TYPE, 2);
		populateForAllSensor("33", "SpanGasConcentration", Times10GasConcentration_TYPE, 2);
		// Gas codes
		gasCodeMap = new HashMap<String, String>();
		// Keys are uppercase, matching the uppercase hex that getICAP produces.
		gasCodeMap.put("01", "H2S");
		gasCodeMap.put("02", "CO");
		gasCodeMap.put("03", "O2");
		gasCodeMap.put("04", "CH4");
		gasCodeMap.put("05", "N2");
		gasCodeMap.put("06", "C3H8");
		gasCodeMap.put("07", "C4H8");
		gasCodeMap.put("08", "C5H12");
		gasCodeMap.put("09", "C6H6");
		gasCodeMap.put("0A", "NH3");
		gasCodeMap.put("0B", "CO2");
		gasCodeMap.put("0C", "SO2");
		gasCodeMap.put("0D", "HCN");
		gasCodeMap.put("0E", "Cl2");
		gasCodeMap.put("0F", "PH3");
		gasCodeMap.put("10", "NO2");
		gasCodeMap.put("11", "LEL");
		gasCodeMap.put("12", "VOC");
		gasCodeMap.put("13", "LowRangeH2S");
		gasCodeMap.put("14", "LowRangeSO2");
		gasCodeMap.put("15", "C6H14");
		gasCodeMap.put("16", "NO");
		gasCodeMap.put("17", "H2");
		gasCodeMap.put("18", "IRLEL");
		gasCodeMap.put("19", "COH");

		// ReprogramStatus codes
		reprogramStatusMap = new HashMap<String, String>();
		reprogramStatusMap.put("P", databaseMessageResource.getMessage("Pass"));
		reprogramStatusMap.put("F", databaseMessageResource.getMessage("Fail"));
		reprogramStatusMap.put("-", databaseMessageResource.getMessage("NA"));

		// Test Result codes
		testResultMap = new HashMap<String, String>();
		// A result code is a single digit character.
		testResultMap.put("4", databaseMessageResource.getMessage("ZeroFailSpanNotTested"));
		testResultMap.put("3", databaseMessageResource.getMessage("ZeroPassSpanFail"));
		testResultMap.put("2", databaseMessageResource.getMessage("NotTested"));
		testResultMap.put("1", databaseMessageResource.getMessage("Pass"));
		testResultMap.put("0", databaseMessageResource.getMessage("Fail"));

		// Gas blend codes
		gasBlendMap = new HashMap<String, String>();
		// Number of gases in a blend mapped to a localized blend name.
		gasBlendMap.put("1", databaseMessageResource.getMessage("SingleGas"));
		gasBlendMap.put("2", databaseMessageResource.getMessage("2GasBlend"));
		gasBlendMap.put("3", databaseMessageResource.getMessage("3GasBlend"));
		gasBlendMap.put("4", databaseMessageResource.getMessage("4GasBlend"));
		gasBlendMap.put("5", databaseMessageResource.getMessage("5GasBlend"));
		gasBlendMap.put("6", databaseMessageResource.getMessage("6GasBlend"));

	}

	/**
	 * Slot prefixes run down from 2A for Sensor1 to 25 for Sensor6. For example, ("45", "LastCal")
	 * maps 2A45 to Sensor1LastCal and 2945 to Sensor2LastCal.
	 */
	private void populateForAllSensor(String functionId, String icapName,
			int icapType, int icapSize) {
		// Gas sensor information ICAPs
		hashMap.put("2A" + functionId, new Object[] { "Sensor1" + icapName, icapType, icapSize });
		hashMap.put("29" + functionId, new Object[] { "Sensor2" + icapName, icapType, icapSize });
		hashMap.put("28" + functionId, new Object[] { "Sensor3" + icapName, icapType, icapSize });
		hashMap.put("27" + functionId, new Object[] { "Sensor4" + icapName, icapType, icapSize });
		hashMap.put("26" + functionId, new Object[] { "Sensor5" + icapName, icapType, icapSize });
		hashMap.put("25" + functionId, new Object[] { "Sensor6" + icapName, icapType, icapSize });
	}

	/**
	 * The first element after sorting is the smallest day count, meaning the most recent test. For
	 * example, ["12", "----", "3"] becomes ["3", "12", "----"]: the shorter string wins before any
	 * character comparison.
	 */
	private static void sortByDayCount(List<String> dates) {
		Collections.sort(dates, new Comparator<String>() {
			public int compare(String a, String b) {
				boolean naA = a.equals(NOT_APPLICABLE_VALUE_FOR_2BYTES);
				boolean naB = b.equals(NOT_APPLICABLE_VALUE_FOR_2BYTES);
				if (naA != naB) {
					return naA ? 1 : -1;
				}
				if (a.length() != b.length()) {
					return a.length() - b.length();
				}
				return a.compareTo(b);
			}
		});
	}

	@Override
	public byte[] findNext(InputStream input) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		byte[] headerBytes = new byte[2];
		// The mark is set before the header so that both rejection paths can rewind to the frame
		// start.
		input.mark(1002);
		input.read(headerBytes);

		String header = new String(headerBytes, "US-ASCII");
		// testType is set from the header before the checksum is checked, so a rejected frame
		// still changes it. An unknown header returns null after only its first byte has been
		// consumed.
		if (header.equals("B!")) {
			testType = databaseMessageResource.getMessage("BumpTest");
		} else if (header.equals("C!")) {
			testType = databaseMessageResource.getMessage("Calibration");
		} else if (header.equals("H!")) {
			testType = databaseMessageResource.getMessage("Hibernate");
		} else {
			input.reset();
			input.read();
			return null;
		}


		byte[] sizeBytes = new byte[2];
		input.read(sizeBytes);

		// The length is unsigned. For example, bytes 0x01 0x2C give a 300-byte payload.
		int size = (int) Util.getUnsignedIntFromBigendianBytes(sizeBytes);
		byte[] payload = new byte[size];
		input.read(payload);

		byteArrayOutputStream.write(headerBytes);
		byteArrayOutputStream.write(sizeBytes);
		byteArrayOutputStream.write(payload);

		// The checksum byte directly follows the payload. It is checked against the header, length
		// and payload bytes together.
		byte checksum = (byte) input.read();
		// calculate the checksum for byteArrayOutputStream
		boolean checkSumResult = isValidChecksum(checksum,
				byteArrayOutputStream.toByteArray());

		if (checkSumResult) {
			return payload;
		} else {
			// reset() rewinds to the mark set just before the two header bytes, and the stream is
			// left one byte past the frame start. It works only while no more than the 1002-byte
			// read limit has been read since the mark.
			input.reset();
			input.read();
			return null;
		}
	}

	@Override
	public String getDisplay() {
		if (isWrong) {
			return message;
		} else {
			return dialogMessageResource.getMessage("ImportingTestResults",
					new String[] { serialNumber, getPercentageFinishedString() });
		}
	}

	@Override
	@SuppressWarnings("unused")
	public Map<String, String> parseLog(byte[] input) throws IOException, SQLException {
		Map<String, String> values = new HashMap<String, String>();
		ByteArrayInputStream inputStream = new ByteArrayInputStream(input);

		byte[] dateTime = new byte[4];
		inputStream.read(dateTime);
		QuattroSetDateTime quattroSetDateTime = new QuattroSetDateTime(
				Util.getUnsignedIntFromBigendianBytes(dateTime));

		String timeAsString = quattroSetDateTime.getTimeAsString();
		// calendar must be set before the ICAP loop, because the day-offset decoders add to it.
		calendar = quattroSetDateTime.getTime();

		try {
			// Clearing sensorResultMap stops results from the previous frame from blanking sensors
			// in this one.
			sensorResultMap.clear();
			// For a ByteArrayInputStream, available() is the count of unread payload bytes, so the
			// loop ends at the end of the payload.
			while (inputStream.available() > 0) {
				// An empty or null result, meaning an unknown id or a skipped concentration
				// column, adds nothing. A later ICAP with the same column name overwrites an
				// earlier one.
				Map<String, String> nameAndValue = getICAP(inputStream);
				if (nameAndValue != null && !nameAndValue.isEmpty()) {
					values.putAll(nameAndValue);
				}
			}
		} catch (Exception e) {
			log.error(e);
		}

		Map<String, String> retValues = postICAPValuesHandling(values,
				timeAsString);
		return retValues;

	}

	/**
	 * Turns raw decoded values into the stored record. It reduces per-sensor dates to one value
	 * per test kind, blanks untested sensors, formats readings and inlet concentrations, and
	 * converts day counts to dates. It also resolves device type, statuses and device-user fields,
	 * and may create a device-user entry.
	 */
	private Map<String, String> postICAPValuesHandling(
			Map<String, String> values, String timeAsString) throws SQLException {
		
		String date;
		ArrayList<String> dates = new ArrayList<String>();
		for (int i = 1; i <= 6; i++) {
			date = values.get("Sensor" + i + "LastBump");
			values.remove("Sensor" + i + "LastBump");
			// Per-sensor keys are removed so only the combined LastBump remains. The sort compares
			// day counts numerically, and "----" sorts after any count.
			if (date != null && date.length() >= 0) {
				dates.add(date);
			}
		}
		if (dates.size() > 0) {
			sortByDayCount(dates);
			values.put("LastBump", dates.get(0));
		}

		// NextBump values are already date strings. Empty and "----" values are dropped, the first
		// in plain string order is kept, and "----" is stored when none remain.
		dates.clear();
		for (int i = 1; i <= 6; i++) {
			date = values.get("Sensor" + i + "NextBump");
			values.remove("Sensor" + i + "NextBump");
			if (date != null && date.length() > 0 && !date.equals("----")) {
				dates.add(date);
			}
		}
		if (dates.size() > 0) {
			Collections.sort(dates);
			values.put("NextBump", dates.get(0));
		} else {
			values.put("NextBump", "----");
		}

		// Works like LastBump, except that empty strings are also left out.
		dates.clear();
		for (int i = 1; i <= 6; i++) {
			date = values.get("Sensor" + i + "LastCal");
			values.remove("Sensor" + i + "LastCal");
			if (date != null && date.length() > 0) {
				dates.add(date);
			}
		}
		if (dates.size() > 0) {
			sortByDayCount(dates);
			values.put("LastCal", dates.get(0));
		}

		dates.clear();
		// Sensors whose result code is "2" or "4" get their own NextCalibrationDue forced to
		// "----" and are left out of NextCal. The per-sensor keys are kept, because
		// mapToStringArray writes them for each sensor.
		for (int i = 1; i <= 6; i++) {
			if ("2".equals(sensorResultMap.get(String.valueOf(i))) || "4".equals(sensorResultMap.get(String.valueOf(i)))) {
				values.put("Sensor" + i + "NextCalibrationDue", "----");
			} else {
				date = values.get("Sensor" + i + "NextCalibrationDue");
				if (date != null && date.length() > 0 && !date.equals("----")) {
					dates.add(date);
				}
			}
		}
		if (dates.size() > 0) {
			Collections.sort(dates);
			values.put("NextCal", dates.get(0));
		} else {
			values.put("NextCal", "----");
		}
		
		// format final reading
		String sensorType, finalReading;
		// For example, an O2 reading "20.94" is formatted to 1 decimal place and a CO reading to
		// 0. Gases not in gasPrecisionMap keep the Double.toString form.
		for (int i = 1; i <= 6; i++) {
			sensorType = values.get("Sensor" + i + "Type");
			finalReading = values.get("Sensor" + i + "FinalReading");
			if (sensorType != null && sensorType.length() > 0 && finalReading != null && finalReading.length() > 0) {
				if (gasPrecisionMap.containsKey(sensorType)) {
					values.put("Sensor" + i + "FinalReading", Util.showPrecisionForUSLocal(finalReading, gasPrecisionMap.get(sensorType)));
				}
			}
		}
		// blank the sensor values if Not Tested or Zero Fail / Span Not Tested
		for (int i = 1; i <= 6; i++) {
			// This runs after the formatting loop, so blanked readings stay empty.
			if ("2".equals(sensorResultMap.get(String.valueOf(i))) || "4".equals(sensorResultMap.get(String.valueOf(i)))) {
				values.put("Sensor" + i + "FinalReading", "");
				values.put("Sensor" + i + "LowerTestLimit", "");
				values.put("Sensor" + i + "UpperTestLimit", "");
				
				values.put("Sensor" + i + "LowAlarm", "");
				values.put("Sensor" + i + "HighAlarm", "");
				values.put("Sensor" + i + "STELAlarm", "");
				values.put("Sensor" + i + "TWAAlarm", "");
				
				values.put("Sensor" + i + "STELPeriod", "");
				values.put("Sensor" + i + "TWAPeriod", "");
			}
		}
		
		// concatenate inlet concentration and unit of inlet type
		String type;
		String concentration;
		String[] split;
		String[] typeSplit;
		// Only as many concentrations are used as there are gas types. For example, type "CO,H2S"
		// with concentration "100.0,25.0,0.0,0.0,0.0,0.0," becomes "100.0 " plus the unit text, a
		// comma, then "25.0 " plus the unit text. split drops the trailing empty field left by the
		// decoder's last comma.
		for (int i = 1; i <= 4; i++) {
			type = values.get("Inlet" + i + "Type");
			concentration = values.get("Inlet" + i + "Concentration");
			if (type != null && concentration != null) {
				int length = type.split(",").length;
				split = concentration.split(",");
				typeSplit = type.split(",");
				StringBuffer stringBuffer = new StringBuffer();
				for (int j = 0; j < length; j++) {
					stringBuffer.append(split[j] + " ");
					stringBuffer.append(databaseMessageResource.getMessage(unitMap.get(typeSplit[j])));
					if (j < length - 1) {
						stringBuffer.append(",");
					}
				}
				
				values.put("Inlet" + i + "Concentration", stringBuffer.toString());
			}
		}
		
		// Dock-level values come from the updater, not from the frame. MDSerialNumber replaces any
		// value decoded from ICAP 2390, and MDLocation comes from init.
		values.put("TestDateTime", timeAsString);
		values.put("Test", testType);

		values.put("MDSerialNumber", serialNumber);
		values.put("DockType", Devices.getText(Devices.ID));
		values.put("MDLocation", dockLocation);

		// A known raw code enables that device type in Devices if it is not yet enabled, with any
		// failure ignored, and is then replaced by display text. An unknown code is stored
		// unchanged.
		deviceType = values.get("DeviceType");
		if (deviceTypeMap.containsKey(deviceType)) {
			
			// if device type is not enabled, enable it
			try {
				if (!Devices.isEnabled(deviceIDMap.get(deviceType))) {
					Devices.enableDevice(deviceIDMap.get(deviceType));
				}
			} catch (Exception e) {
				
			}
			
			deviceType = deviceTypeMap.get(deviceType);
		}
		values.put("DeviceType", deviceType);

		if (deviceType != null) {
			// deviceType now holds display text, so it is compared with Devices.getText and not
			// the short code.
			if (deviceType.equals(Devices.getText(Devices.MC))) {
				String lastBump = values.get("LastBump");
				if (lastBump != null && !lastBump.equals("----")) {
					try {
						// The day count is subtracted from the record time. For example, "3"
						// becomes the date three days before the test, formatted as yyyy-MM-dd and
						// then passed through DateUtil. If parsing fails, the exception message is
						// logged and the count is stored as it is.
						lastBump = Util.formateDate(new DateTime(
								calendar.getTime()).minusDays(
								Integer.parseInt(lastBump)).toDate(),
								"yyyy-MM-dd");
						lastBump = DateUtil.getDateString(lastBump);
					} catch (Exception e) {
						log.info(e.getMessage());
					}
					values.put("LastBump", lastBump);
				}

				String lastCal = values.get("LastCal");
				if (lastCal != null && !lastCal.equals("----")) {
					try {
						lastCal = Util.formateDate(new DateTime(
								calendar.getTime()).minusDays(
								Integer.parseInt(lastCal)).toDate(),
								"yyyy-MM-dd");
						lastCal = DateUtil.getDateString(lastCal);
					} catch (Exception e) {
					}
					values.put("LastCal", lastCal);
				}
			} else {
				// For other devices, the value goes through QuattroDate before DateUtil. If
				// DateUtil fails, the QuattroDate result is stored.
				String lastBump = values.get("LastBump");
				if (lastBump != null && !lastBump.equals("----")) {
					lastBump = new QuattroDate(lastBump).getDate();
					try {
						lastBump = DateUtil.getDateString(lastBump);
					} catch (Exception e) {
						log.info(e.getMessage());
					}
					values.put("LastBump", lastBump);
				}

				String lastCal = values.get("LastCal");
				if (lastCal != null && !lastCal.equals("----")) {
					lastCal = new QuattroDate(lastCal).getDate();
					try {
						lastCal = DateUtil.getDateString(lastCal);
					} catch (Exception e) {
					}
					values.put("LastCal", lastCal);
				}
			}
		}

		// getICAP already stores the mapped text, so this step changes the value only when it is
		// still one of the raw keys.
		String status = values.get("ReprogramStatus");
		if (reprogramStatusMap.containsKey(status)) {
			values.put("ReprogramStatus", reprogramStatusMap.get(status));
		}
		
		String unitConfigUpdateStatus = values.get("UnitConfigUpdateStatus");
		if (StringUtils.isNotBlank(unitConfigUpdateStatus) && reprogramStatusMap.containsKey(unitConfigUpdateStatus)) {
			values.put("UnitConfigUpdateStatus", reprogramStatusMap.get(unitConfigUpdateStatus));
		}

		DeviceUserDao instance = DeviceUserDao.getInstance();
		String sn = values.get("SerialNumber");
		String[] deviceUserInfobySerialNumberAndTime = null;
		// A serial number with no device user is stored as active, and a device-user entry is
		// created for it with the display device type. A known serial gets user, supervisor,
		// location, definable fields and e-mails as of the record time, using the column indexes
		// defined in Updater.
		if (instance.getDeviceUser(sn).isEmpty()) {
			values.put("DeviceStatus", Report.ST_ACTIVE);
			instance.createDeviceUsersForSNAndDeviceType(sn, deviceType);
		} else {
			deviceUserInfobySerialNumberAndTime = instance.getDeviceUserInfobySerialNumberAndTime(
				sn, timeAsString);
			values.put("DeviceUser", deviceUserInfobySerialNumberAndTime[Updater.DI_USER]);
			values.put("DeviceStatus", deviceUserInfobySerialNumberAndTime[Updater.DI_STATUS]);
			values.put("Supervisor", deviceUserInfobySerialNumberAndTime[Updater.DI_SUPERVISOR]);
			values.put("Location", deviceUserInfobySerialNumberAndTime[Updater.DI_LOCATION]);
			values.put("Definable1", deviceUserInfobySerialNumberAndTime[Updater.DI_DEFINABLE1]);
			values.put("Definable2", deviceUserInfobySerialNumberAndTime[Updater.DI_DEFINABLE2]);
			values.put("Definable3", deviceUserInfobySerialNumberAndTime[Updater.DI_DEFINABLE3]);
			values.put("Definable4", deviceUserInfobySerialNumberAndTime[Updater.DI_DEFINABLE4]);
			values.put("UserEmail", deviceUserInfobySerialNumberAndTime[Updater.DI_USEREMAIL]);
			values.put("SupervisorEmail", deviceUserInfobySerialNumberAndTime[Updater.DI_SUPERVISOREMAIL]);
		}
		
		return values;
	}

	@SuppressWarnings("unused")
	private Map<String, String> getICAP(ByteArrayInputStream inputStream)
			throws IOException {
		HashMap<String, String> nameValue = new HashMap<String, String>();

		byte[] icap = new byte[2];
		int read = inputStream.read(icap);
		
		if (read < 2) {
			return nameValue;
		}

		// For example, bytes 0x24 0x40 become "2440".
		String stringICAPID = new String(Hex.encodeHex(icap)).toUpperCase();
		String columnName;

		Object[] nameTypeAndSize = hashMap.get(stringICAPID);
		try {
		// deviceType still holds the raw code stored by the 2440 case, so it is compared with the
		// short device text.
		if (stringICAPID.equals("2491") && (deviceType.equals(Devices.getShortText(Devices.MC)) || deviceType.equals(Devices.getShortText(Devices.MX)))) {
			nameTypeAndSize = new Object[] { nameTypeAndSize[0], UNSIGNEDSHORTLITTLEINDIAN_TYPE, 2 };
		}
		
		if (nameTypeAndSize == null) {
			return nameValue;
		}

		// The fixed-size bytes are read before decoding, even for columns that are skipped, so the
		// stream stays aligned on the next id.
		byte[] value = new byte[(Integer) nameTypeAndSize[2]];
		inputStream.read(value);
		
		columnName = (String) nameTypeAndSize[0];
		if (!columnName.endsWith("GasConcentration")) {
			switch ((Integer) nameTypeAndSize[1]) {
			case STRING_TYPE:
				try {
					String strValue = Util.getNULLTerminatedString(inputStream);
					if (strValue.equalsIgnoreCase("5220ULT01199700032")
							|| strValue.equalsIgnoreCase("5220ULT01199900028")
							|| strValue.equalsIgnoreCase("5220ULT01188700002")) {

						System.out.println("SerialNumer:" + strValue);
					}
					nameValue.put((String) nameTypeAndSize[0], strValue);
					if (stringICAPID.equals("2440")) {
						deviceType = strValue;
					}
					return nameValue;
				} catch (Exception e) {
					e.printStackTrace();
					return nameValue;
				}
			case SENSORGASMAP_TYPE:
				// Each sensor takes three characters: the slot digit and a two-hex-digit gas code.
				// For example, "103202" gives Sensor1Type "O2" and Sensor2Type "CO". An unknown
				// code stores null.
				String valueString = Util.getNULLTerminatedString(inputStream);
				for (int i = 0; i < valueString.length(); i += 3) {
					String slotNumber = valueString.substring(i, i + 1);
					String gasCode = valueString.substring(i + 1, i + 3);
					nameValue.put("Sensor" + slotNumber + "Type", gasCodeMap.get(gasCode));
				}
				return nameValue;
			case Times100GasConcentration_TYPE:
				// For example, 1234 gives 12.34, which is rounded down to one decimal as
				// floor(123.4) / 10 = 12.3.
				double floatString = Util.getUnsignedIntFromBigendianBytes(value) / 100.0;
				// Save the value with format ROUND_DOWN(final Number * 10) / 10
				try {
					floatString = Math.floor(floatString * 10) / 10;
				} catch (Exception e) {
				}
				nameValue.put((String) nameTypeAndSize[0], String.valueOf(floatString));
				return nameValue;
			case CHAR_TYPE:
				// One unsigned byte as a decimal string.
				String byteValue = Util.getUnsignedIntFromByte(value[0]);
				nameValue.put((String) nameTypeAndSize[0], byteValue);
				return nameValue;
			case DaysToNextTest_TYPE:
				// Signed day offset added to the record time. A negative value gives an earlier
				// date, and 9999 stores "----".
				int signedShortInC = Util.getSignedShortInC(value);
				String formateDate = NOT_APPLICABLE_VALUE_FOR_2BYTES; 

				if (signedShortInC != NOT_APPLICABLE_DATA_FOR_2BYTES) {
					Calendar instance = Calendar.getInstance();
						instance.setTime(calendar.getTime());
					instance.add(Calendar.DATE, signedShortInC);
					formateDate = DateUtil.getDateString(Util.formateDate(instance.getTime()));
				}
					nameValue.put((String) nameTypeAndSize[0],	formateDate);
				return nameValue;			
			case UNSIGNEDSHORT_TYPE: 
				// Unsigned big-endian value written as a decimal string.
				long unsignedValue = Util.getUnsignedIntFromBigendianBytes(value);
				nameValue.put((String) nameTypeAndSize[0], String.valueOf(unsignedValue));
				return nameValue;				
			case SENSORBUMPTESTRESULT_TYPE:
				// Pairs of slot character and result digit. For example, "1120" gives
				// Sensor1Result Pass, Sensor2Result Fail, and sensorResultMap {1 -> "1", 2 ->
				// "0"}.
				String bumpValueString = Util.getNULLTerminatedString(inputStream);
				for (int i = 0; i < bumpValueString.length(); i += 2) {
					String slotNumber = bumpValueString.substring(i, i + 1);
					String testResult = bumpValueString.substring(i + 1, i + 2);

					nameValue.put("Sensor" + slotNumber + "Result", testResultMap.get(testResult));
					sensorResultMap.put(slotNumber, testResult);
				}
				return nameValue;
			case TESTRESULT_TYPE:
				// One result byte looked up in testResultMap. An unknown byte stores null.
				String testResult = Util.getUnsignedIntFromByte(value[0]);
				nameValue.put((String) nameTypeAndSize[0], testResultMap.get(testResult));
				return nameValue;
			case CHARGASBLENDNAMEMAP_TYPE:
				StringBuffer stringBuffer = new StringBuffer();
				// Reads until a zero byte or the end of the stream. Each byte is hex-encoded, so
				// 0x02 becomes "02" and then "CO". Unknown codes are skipped, and the last comma
				// is cut off. If no code matches, substring throws and the outer catch returns the
				// map without this column.
				while ((read = inputStream.read()) > 0) {
					try {
						String gas = new String(new Hex().encode(new byte[] { (byte) read }),
								"US-ASCII").toUpperCase();
						if (gasCodeMap.containsKey(gas)) {
							stringBuffer.append(gasCodeMap.get(gas));
							stringBuffer.append(",");
						}
					} catch (UnsupportedEncodingException e) {
					}
				}
				
				String inletType = stringBuffer.toString();
				nameValue.put((String) nameTypeAndSize[0], inletType.substring(0, inletType.length() - 1));
				return nameValue;
			case INLETCONCENTRATION_TYPE:
				StringBuffer buffer = new StringBuffer();
				// Six big-endian pairs in tenths. For example, 0x03E8 gives 100.0. Each value is
				// followed by a comma, including the last.
				for (int i = 0; i < value.length; i = i + 2) {
					double concentrationString = Util.getUnsignedIntFromBigendianBytes(new byte[] {value[i], value[i + 1] }) / 10.0;
					buffer.append(concentrationString);
					buffer.append(",");
				}
				nameValue.put((String) nameTypeAndSize[0], buffer.toString());
				return nameValue;
			case InletUsedMap_TYPE:
				// Bit position i, as Util.getBitMask numbers it, gives Inlet(i+1)Used as localized
				// Yes or No.
				for (int i = 0; i < 4; i++) {
					boolean used = Util.getBitMask(new byte[] { value[0] }, i);
					String usedString = databaseMessageResource.getMessage("No");
					if (used) {
						usedString = databaseMessageResource.getMessage("Yes");
					}
					nameValue.put("Inlet" + (i + 1) + "Used", usedString);
				}
				return nameValue;
			case Times100GasReading_TYPE:
				// Signed value in hundredths. For example, 2090 gives "20.9" and -150 gives
				// "-1.5".
				double gasReading = Util.getSignedLongInC(value) / 100.0;
				nameValue.put((String) nameTypeAndSize[0], String.valueOf(gasReading));
				return nameValue;
			case BOOLEAN_TYPE:
				// Any nonzero byte is stored as Yes, and zero as No.
				Integer option = Integer.valueOf(Util.getUnsignedIntFromByte(value[0]));
				String setString = "";
				if (option > 0) {
					setString = databaseMessageResource.getMessage("Yes");
				} else {
					setString = databaseMessageResource.getMessage("No");
				}
				nameValue.put((String) nameTypeAndSize[0], setString);
				return nameValue;
			case DaysSinceLastTest_TYPE:
				// Unsigned day count. The sentinel 9999 stores "----", which sortByDayCount places
				// last.
				int days = (int) Util.getUnsignedIntFromBigendianBytes(value);
				String daysSinceLastTest = NOT_APPLICABLE_VALUE_FOR_2BYTES;
				if (days != NOT_APPLICABLE_DATA_FOR_2BYTES) {
					daysSinceLastTest = String.valueOf(days);
				}
				nameValue.put((String) nameTypeAndSize[0], daysSinceLastTest);
				return nameValue;
			case REPROGRAMSTATUS_TYPE:
				// The single byte is read as an ASCII character. A character not in
				// reprogramStatusMap stores null.
				nameValue.put((String) nameTypeAndSize[0], reprogramStatusMap
						.get(new String(value, "US-ASCII")));
				return nameValue;
			case Times10GasConcentration_TYPE:
				// Unsigned value in tenths. For example, 250 gives "25.0".
				double times10String = Util.getUnsignedIntFromBigendianBytes(value) / 10.0;
				nameValue.put((String) nameTypeAndSize[0], String.valueOf(times10String));
				return nameValue;
			case SENSORCALRESULT_TYPE:
				// Same pair format as the bump result. The raw digit goes into sensorResultMap
				// before it is translated. Pass or ZeroPassSpanFail give ZeroStatus Pass, and
				// ZeroPassSpanFail is then reported as a Fail result. ZeroFailSpanNotTested gives
				// ZeroStatus Fail and Result NotTested. NotTested sets no ZeroStatus. For example,
				// "13" gives zero Pass and result Fail.
				String calValueString = Util.getNULLTerminatedString(inputStream);
				for (int i = 0; i < calValueString.length(); i += 2) {
					String slotNumber = calValueString.substring(i, i + 1);
					String testResultValue = calValueString.substring(i + 1, i + 2);
					sensorResultMap.put(slotNumber, testResultValue);
					
					testResultValue = testResultMap.get(testResultValue);
					nameValue.put("Sensor" + slotNumber + "Result", testResultValue);
					
					boolean zeroPassSpanFail = testResultValue.equals(databaseMessageResource.getMessage("ZeroPassSpanFail"));
					boolean zeroFailSpanNotTested = testResultValue.equals(databaseMessageResource.getMessage("ZeroFailSpanNotTested"));
					
					if (testResultValue.equals(databaseMessageResource.getMessage("Pass")) || zeroPassSpanFail) {
						nameValue.put("Sensor" + slotNumber + "ZeroStatus", databaseMessageResource.getMessage("Pass"));
					} else if (testResultValue.equals(databaseMessageResource.getMessage("Fail"))) {
						nameValue.put("Sensor" + slotNumber + "ZeroStatus", databaseMessageResource.getMessage("Fail"));
					}
					
					if (zeroPassSpanFail) {
						nameValue.put("Sensor" + slotNumber + "Result", databaseMessageResource.getMessage("Fail"));
					}
					
					if (zeroFailSpanNotTested) {
						nameValue.put("Sensor" + slotNumber + "ZeroStatus", databaseMessageResource.getMessage("Fail"));
						nameValue.put("Sensor" + slotNumber + "Result", databaseMessageResource.getMessage("NotTested"));
					}
				}
				return nameValue;
			case UNSIGNEDSHORTLITTLEINDIAN_TYPE:
				// Used only for ICAP 2491 on MC and MX devices. The bytes are read low byte first.
				long littleEndianValue = Util.getUnsignedIntFromLittleendianBytes(value);
				nameValue.put((String) nameTypeAndSize[0], String.valueOf(littleEndianValue));
				return nameValue;
			case DATALOGINTERVAL_TYPE:
				// Zero stores "----", 9999 stores an empty string, and any other value is stored
				// as the number.
				long datalogValue = Util.getUnsignedIntFromBigendianBytes(value);
				String datalogInterval = null;
				if (datalogValue == 0) {
					datalogInterval = NOT_APPLICABLE_VALUE_FOR_2BYTES;
				} else if (datalogValue == NOT_APPLICABLE_DATA_FOR_2BYTES) {
					datalogInterval = "";
				} else {
					datalogInterval = String.valueOf(datalogValue);
				}
				nameValue.put((String) nameTypeAndSize[0], datalogInterval);
				return nameValue;
			case SENSOR_STEL_TWA_PERIOD_TYPE:
				// Zero stores "--", 99 stores an empty string, 255 stores localized NA, and any
				// other value is stored as the number.
				String stel_twa_period = Util.getUnsignedIntFromByte(value[0]);
				if (stel_twa_period.equals("0")) {
					stel_twa_period = NOT_APPLICABLE_VALUE_FOR_1BYTE;
				} else if (stel_twa_period.equals(String.valueOf(NOT_APPLICABLE_DATA_FOR_1BYTE))) {
					stel_twa_period = "";
				} else if (stel_twa_period.equals(String.valueOf(ConversionUtil.toDecimal("FF")))) {
					stel_twa_period = databaseMessageResource.getMessage("NA");
				}
				
				nameValue.put((String) nameTypeAndSize[0], stel_twa_period);
				return nameValue;
			case SHIPCONFIGMODE_TYPE:
				// Only 0 and 1 are mapped. Any other byte stores an empty string.
				Integer shipConfigMode = Integer.valueOf(Util.getUnsignedIntFromByte(value[0]));
				String shipConfigModeStr = "";
				if (shipConfigMode == 0) {
					shipConfigModeStr = databaseMessageResource.getMessage("No");
				} else if (shipConfigMode == 1) {
					shipConfigModeStr = databaseMessageResource.getMessage("Yes");
				}
				nameValue.put((String) nameTypeAndSize[0], shipConfigModeStr);
				return nameValue;
			case INTELLIFLASH_VIBRATOR_SPECIFIC_TESTRESULT:
				String testResultCode = Util.getUnsignedIntFromByte(value[0]);
				
				String testResultValue = "";
				if (testResultCode.equals("0")) {
					testResultValue = databaseMessageResource.getMessage("Fail");
				} else if (testResultCode.equals("1")) {
					testResultValue = databaseMessageResource.getMessage("Pass");
				} else if (testResultCode.equals("2")) {
					testResultValue = databaseMessageResource.getMessage("NotTested");
				}
				
				nameValue.put((String) nameTypeAndSize[0], testResultValue);
				return nameValue;
			case SENSOR_STEL_TWA_ALARM_TYPE:
				// Zero stores "--------", 99999999 stores an empty string, and all ones store NA.
				// Any other value is in hundredths, so 500 gives "5.0".
				long stel_twa_alarm = Util.getUnsignedIntFromBigendianBytes(value);
				String alarmResultValue = "";
				if (stel_twa_alarm == 0) {
					alarmResultValue = NOT_APPLICABLE_VALUE_FOR_4BYTES;
				} else if (stel_twa_alarm == NOT_APPLICABLE_DATA_FOR_4BYTES) {
					alarmResultValue = "";
				} else if (stel_twa_alarm == ConversionUtil.toDecimal("FFFFFFFF")) {
					alarmResultValue = databaseMessageResource.getMessage("NA");
				} else {
					alarmResultValue = String.valueOf(stel_twa_alarm / 100.0);
				}
				nameValue.put((String) nameTypeAndSize[0], alarmResultValue);
				return nameValue;
			case HIBERNATEMODERESULT_TYPE:
				// Codes 0 to 3 map to hibernate outcomes. Any other byte stores an empty string.
				Integer hibernateMode = Integer.valueOf(Util.getUnsignedIntFromByte(value[0]));
				String hibernateModeStr = "";
				if (hibernateMode == 0) {
					hibernateModeStr = databaseMessageResource.getMessage("HibernateFailed");
				} else if (hibernateMode == 1) {
					hibernateModeStr = databaseMessageResource.getMessage("EnabledSuccessfully");
				} else if (hibernateMode == 2) {
					hibernateModeStr = databaseMessageResource.getMessage("HibernateTimeUsedUp");
				} else if (hibernateMode == 3) {
					hibernateModeStr = databaseMessageResource.getMessage("HibernateNotAvailable");
				}
				
				nameValue.put((String) nameTypeAndSize[0], hibernateModeStr);
				return nameValue;
			// Decoder codes without a case store nothing. Their fixed bytes have already been
			// consumed.
			default:
				return nameValue;
			}
		}
		// Reached only for column names ending in "GasConcentration".
		return null;
		} catch (Exception e) {
			e.printStackTrace();
			return nameValue;
		}
	}

	@Override
	public void postProcess() {
		for (Map<String, String> rec : insertedRecords) {
			addedRows.add(mapToStringArray(rec));
		}
		log.info("Need to check for auto-generation of certificates for new rows:" + addedRows.size());
		if (addedRows.size() > 0) {
			CertificateAutoGenerator cag = new CertificateAutoGenerator();
			
			cag.generate(addedRows, CertificateAutoGenerateSettings.IMPORTS);
		}		
	}	
	
	@Override
	public void init() {
		try {
			db = Database.getInstance();
			NGFMDao ngfmDao = new NGFMDao(db);
			
			if (serialNumber.equals("")) {
				dockLocation = "";
			} else {
				dockLocation = ngfmDao.getDockBySN(serialNumber).getLocation();
			}
		} catch (Exception e) {
			log.error("Error: ", e);
		}		
	}
	
	/**
	 * Flattens a record into a fixed column order for certificate generation. Every slot starts as
	 * an empty string and is filled only when its key is present, so absent keys leave blanks. The
	 * slot count must equal the number of index steps below.
	 */
	private String[] mapToStringArray(Map<String, String> values) {
		String[] ret = new String[154];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = "";
		}
		int i = 0;
		
		// Slots 0 to 27 hold the record-level columns, from TestDateTime through ViberatorResult.
		if (values.containsKey("TestDateTime")) {
			ret[i] = values.get("TestDateTime");			
		}
		i++;

		if (values.containsKey("SerialNumber")) {
			ret[i] = values.get("SerialNumber");
		}			
		i++;
		
		if (values.containsKey("Test")) {
			ret[i] = values.get("Test");
		}
		i++;
		
		if (values.containsKey("TestResult")) {
			ret[i] = values.get("TestResult");
		}
		i++;
		
		if (values.containsKey("DeviceUser")) {
			ret[i] = values.get("DeviceUser");
		}						
		i++;

		if (values.containsKey("Supervisor")) {
			ret[i] = values.get("Supervisor");
		}			
		i++;
		
		if (values.containsKey("DeviceStatus")) {
			ret[i] = values.get("DeviceStatus");		
		}
		i++;
		
		if (values.containsKey("DeviceFirmwareVersion")) {
			ret[i] = values.get("DeviceFirmwareVersion");
		}
		i++;
		
		if (values.containsKey("DockFirmwareVersion")) {
			ret[i] = values.get("DockFirmwareVersion");
		}
		i++;
		
		if (values.containsKey("ReprogramStatus")) {
			ret[i] = values.get("ReprogramStatus");
		}
		i++;
		
		if (values.containsKey("DeviceType")) {
			ret[i] = values.get("DeviceType");
		}			
		i++;
		
		if (values.containsKey("Location")) {
			ret[i] = values.get("Location");
		}			
		i++;
		
		if (values.containsKey("MDSerialNumber")) {
			ret[i] = values.get("MDSerialNumber");
		}						
		i++;
		
		if (values.containsKey("MDLocation")) {
			ret[i] = values.get("MDLocation");
		}
		i++;
		
		if (values.containsKey("CSABumpTest")) {
			ret[i] = values.get("CSABumpTest");
		}			
		i++;
		
		if (values.containsKey("LastBump")) {
			ret[i] = values.get("LastBump");
		}						
		i++;
		
		if (values.containsKey("NextBump")) {
			ret[i] = values.get("NextBump");
		}
		i++;
		
		if (values.containsKey("LastCal")) {
			ret[i] = values.get("LastCal");
		}				
		i++;
		
		if (values.containsKey("NextCal")) {
			ret[i] = values.get("NextCal");
		}
		i++;
		
		if (values.containsKey("DataLogInterval")) {
			ret[i] = values.get("DataLogInterval");
		}				
		i++;
		
		if (values.containsKey("STELPeriod")) {
			ret[i] = values.get("STELPeriod");
		}				
		i++;
		
		// The H2S and CO STEL period and PumpEnabled slots keep their positions whether or not the
		// record holds these keys.
		if (values.containsKey("H2SSTELPeriod")) {
			ret[i] = values.get("H2SSTELPeriod");
		}		
		i++;
		
		if (values.containsKey("COSSTELPeriod")) {
			ret[i] = values.get("COSSTELPeriod");
		}
		i++;
		
		if (values.containsKey("PumpEnabled")) {
			ret[i] = values.get("PumpEnabled");
		}		
		i++;
		
		if (values.containsKey("AudioSensors")) {
			ret[i] = values.get("AudioSensors");
		}		
		i++;
		
		if (values.containsKey("VideoSensors")) {
			ret[i] = values.get("VideoSensors");
		}			
		i++;
		
		if (values.containsKey("IntelliFlashResult")) {
			ret[i] = values.get("IntelliFlashResult");
		}		
		i++;
		
		if (values.containsKey("ViberatorResult")) {
			ret[i] = values.get("ViberatorResult");
		}	
		i++;
		
		String filedName = "";
		
		// Thirteen slots per sensor start at slot 28, so sensor n begins at 28 + 13(n-1). For
		// example, sensor 2 begins at slot 41, and the sensor block ends at slot 105.
		for (int index = 1; index <= 6; index++) {
			filedName = "Sensor" + index + "Type";
			if (values.containsKey(filedName)) {
				ret[i] = values.get(filedName);
			}
			i++;			
			
			filedName = "Sensor" + index + "ZeroStatus";
			if (values.containsKey(filedName)) {
				ret[i] = values.get(filedName);
			}
			i++;
			
			filedName = "Sensor" + index + "Result";
			if (values.containsKey(filedName)) {
				ret[i] = values.get(filedName);
			}
			i++;
			
			filedName = "Sensor" + index + "FinalReading";
			if (values.containsKey(filedName)) {
				ret[i] = values.get(filedName);
			}
			i++;
			
			filedName = "Sensor" + index + "LowerTestLimit";
			if (values.containsKey(filedName)) {
				ret[i] = values.get(filedName);
			}
			i++;
			
			filedName = "Sensor" + index + "UpperTestLimit";
			if (values.containsKey(filedName)) {
				ret[i] = values.get(filedName);
			}
			i++;
			
			filedName = "Sensor" + index + "LowAlarm";
			if (values.containsKey(filedName)) {
				ret[i] = values.get(filedName);
			}
			i++;
			
			filedName = "Sensor" + index + "HighAlarm";
			if (values.containsKey(filedName)) {
				ret[i] = values.get(filedName);
			}
			i++;
			
			filedName = "Sensor" + index + "STELAlarm";
			if (values.containsKey(filedName)) {
				ret[i] = values.get(filedName);
			}
			i++;
			
			filedName = "Sensor" + index + "TWAAlarm";
			if (values.containsKey(filedName)) {
				ret[i] = values.get(filedName);
			}
			i++;
			
			filedName = "Sensor" + index + "STELPeriod";
			if (values.containsKey(filedName)) {
				ret[i] = values.get(filedName);
			}
			i++;
			
			filedName = "Sensor" + index + "TWAPeriod";
			if (values.containsKey(filedName)) {
				ret[i] = values.get(filedName);
			}
			i++;
			
			filedName = "Sensor" + index + "NextCalibrationDue";
			if (values.containsKey(filedName)) {
				ret[i] = values.get(filedName);
			}
			i++;
		}
		
		// Four slots for each of five inlets occupy slots 106 to 125. Only Inlet1 to Inlet4 keys
		// come from the ICAP table, so the fifth inlet's slots stay empty unless the record has
		// them.
		for (int index = 1; index <= 5; index++) {
			filedName = "Inlet" + index + "Concentration";
			if (values.containsKey(filedName)) {
				ret[i] = values.get(filedName);
			}			
			i++;			
			
			filedName = "Inlet" + index + "Type";
			if (values.containsKey(filedName)) {
				ret[i] = values.get(filedName);
			}				
			i++;

			filedName = "Inlet" + index + "Notes";
			if (values.containsKey(filedName)) {
				ret[i] = values.get(filedName);
			}			
			i++;

			filedName = "Inlet" + index + "Used";
			if (values.containsKey(filedName)) {
				ret[i] = values.get(filedName);
			}
			i++;
		}

		// Definable fields fill slots 126 to 129, TestNotes slot 130, the e-mails slots 131 and
		// 132, and DockType slot 133.
		if (values.containsKey("Definable1")) {
			ret[i] = values.get("Definable1");
		}		
		i++;
		
		if (values.containsKey("Definable2")) {
			ret[i] = values.get("Definable2");
		}
		i++;
		
		if (values.containsKey("Definable3")) {
			ret[i] = values.get("Definable3");
		}				
		i++;
		
		if (values.containsKey("Definable4")) {
			ret[i] = values.get("Definable4");
		}			
		i++;
		
		if (values.containsKey("TestNotes")) {
			ret[i] = values.get("TestNotes");
		}
		i++;
		
		if (values.containsKey("UserEmail")) {
			ret[i] = values.get("UserEmail");
		}				
		i++;
		
		if (values.containsKey("SupervisorEmail")) {
			ret[i] = values.get("SupervisorEmail");
		}	
		i++;

		if (values.containsKey("DockType")) {
			ret[i] = values.get("DockType");
		}	
		i++;
		
		// Sensor sensitivities fill slots 134 to 139.
		if (values.containsKey("Sensor1Sensitivity")) {
			ret[i] = values.get("Sensor1Sensitivity");
		}		
		i++;
		
		if (values.containsKey("Sensor2Sensitivity")) {
			ret[i] = values.get("Sensor2Sensitivity");
		}
		i++;
		
		if (values.containsKey("Sensor3Sensitivity")) {
			ret[i] = values.get("Sensor3Sensitivity");
		}
		i++;
		
		if (values.containsKey("Sensor4Sensitivity")) {
			ret[i] = values.get("Sensor4Sensitivity");
		}				
		i++;
		
		if (values.containsKey("Sensor5Sensitivity")) {
			ret[i] = values.get("Sensor5Sensitivity");
		}
		i++;
		
		if (values.containsKey("Sensor6Sensitivity")) {
			ret[i] = values.get("Sensor6Sensitivity");
		}			
		i++;
		
		// Sensor serial numbers fill slots 140 to 145.
		if (values.containsKey("Sensor1SerialNumber")) {
			ret[i] = values.get("Sensor1SerialNumber");
		}		
		i++;
		
		if (values.containsKey("Sensor2SerialNumber")) {
			ret[i] = values.get("Sensor2SerialNumber");
		}
		i++;
		
		if (values.containsKey("Sensor3SerialNumber")) {
			ret[i] = values.get("Sensor3SerialNumber");
		}				
		i++;
		
		if (values.containsKey("Sensor4SerialNumber")) {
			ret[i] = values.get("Sensor4SerialNumber");
		}			
		i++;
		
		if (values.containsKey("Sensor5SerialNumber")) {
			ret[i] = values.get("Sensor5SerialNumber");
		}
		i++;
		
		if (values.containsKey("Sensor6SerialNumber")) {
			ret[i] = values.get("Sensor6SerialNumber");
		}			
		i++;
		
		// Hardware and board versions fill slots 146 to 150. ShipConfigMode and
		// HibernateModeResult fill slots 151 and 152.
		if (values.containsKey("DeviceHardwareVersion")) {
			ret[i] = values.get("DeviceHardwareVersion");
		}		
		i++;
		
		if (values.containsKey("DockMainBoardVersion")) {
			ret[i] = values.get("DockMainBoardVersion");
		}
		i++;
		
		if (values.containsKey("DockUIBoardVersion")) {
			ret[i] = values.get("DockUIBoardVersion");
		}				
		i++;
		
		if (values.containsKey("DockRouterBoardVersion")) {
			ret[i] = values.get("DockRouterBoardVersion");
		}			
		i++;
		
		if (values.containsKey("DockSensorBoardVersion")) {
			ret[i] = values.get("DockSensorBoardVersion");
		}	
		i++;

		if (values.containsKey("ShipConfigMode")) {
			ret[i] = values.get("ShipConfigMode");
		}	
		i++;

		if (values.containsKey("HibernateModeResult")) {
			ret[i] = values.get("HibernateModeResult");
		}	
		i++;

		// UnitConfigUpdateStatus is slot 153, the last one. After it, i reaches 154, the array
		// length, so any new column needs a larger array.
		if (values.containsKey("UnitConfigUpdateStatus")) {
			ret[i] = values.get("UnitConfigUpdateStatus");
		}	
		i++;

		return ret;
	}	
}
