/*
 * Turns binary datalog records into column maps and inserts them as rows of the BroncoDataLog
 * table. readFileHeaderAndCheck reads the text header, remembers the serial number, firmware and
 * battery pack fields, opens the per-serial database and returns the record count. findNext cuts
 * out one framed record and sets RecordType as a side effect. parseLogAndUpdateDatabase then
 * decodes that payload through parseLogs, using the ID tables that initializeSelf builds, and
 * inserts the rows. postProcess registers the device and commits. RecordType, isPowerupEvent,
 * readingAndSetting, datalogSynRecord and the zero flags carry over between calls, so each
 * record's findNext must run before its parseLogs, and records must be fed in file order.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.dao.DeviceUserDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.DatalogDatabaseRepository;
import com.raldavo.fm.database.DeviceDatalogDatabaseImpl;
import com.raldavo.fm.device.communication.BroncoCommandConstants;
import com.raldavo.fm.device.communication.bwir.quattro.commands.QuattroSetDateTime;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMInMemoryParameterMap;
import com.raldavo.fm.util.Util;
import com.raldavo.parser.BitValuesFromBytes;
import com.raldavo.parser.value.BWBitFromBytesTypeParser;
import com.raldavo.parser.value.BWEventRecordTypeParser;
import com.raldavo.parser.value.BWFLTypeParser;
import com.raldavo.parser.value.BWSL256xTypeParser;
import com.raldavo.parser.value.BWSSTypeParser;
import com.raldavo.parser.value.BWStringParser;
import com.raldavo.parser.value.BWUCTypeParser;
import com.raldavo.parser.value.BWULToNameTypeParser;
import com.raldavo.parser.value.BWULTypeParser;
import com.raldavo.parser.value.BWUS100xTypeParser;
import com.raldavo.parser.value.BWUS10xTypeParser;
import com.raldavo.parser.value.BWUSDateSince2000TypeParser;
import com.raldavo.parser.value.BWUSTypeParser;
import com.raldavo.parser.value.ICAPCmdEntity;
import com.raldavo.parser.value.IValueParser;
import com.raldavo.parser.value.SimpleField;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

public class BroncoDatalogUpdater extends AbstractLogUpdater {
	/**
	 * Record-level IDs, keyed by the four-character uppercase hex form of the two ID bytes. Each
	 * entity's length says how many value bytes parseLogs reads after the ID, and its parser turns
	 * those bytes into named fields.
	 */
	private Map<String, ICAPCmdEntity> logCMD = new HashMap<String, ICAPCmdEntity>();
	/**
	 * Per-slot IDs, keyed by a slot class ID followed by a suffix constant. The field names carry
	 * no slot prefix; parseLogs adds one from BroncoCommandConstants.slotClassIDs.
	 */
	private Map<String, ICAPCmdEntity> sensorCMD = new HashMap<String, ICAPCmdEntity>();
	/**
	 * Last Delta or Syn row, kept across parseLogs calls so that later Zero records can copy its
	 * values. readFileHeaderAndCheck clears it for each new file.
	 */
	private Map<String, String> datalogSynRecord = new HashMap<String, String>();

	private ResourceLocator msgResource = MessageResourceFactory.getDatabaseMessageResource();
	/**
	 * Set by findNext to Event, Config, Syn, Delta or Zero, and read by the next parseLogs call to
	 * choose how the row is built.
	 */
	private String RecordType = "";
	private String logType = "";
	private String firmwareVer = "";
	private String batteryPackSN ="";
	private String batteryPackHardwareRevision= "";
	/**
	 * Code-to-name tables for the BWULToNameTypeParser entries below. languageOpts has no entry
	 * for code 5.
	 */
	private Map<Integer, String> lelGasType = new HashMap<Integer, String>();
	private Map<Integer, String> vocGasType = new HashMap<Integer, String>();
	private Map<Integer, String> enable208Type = new HashMap<Integer, String>();
	private Map<Integer, String> languageOpts = new HashMap<Integer, String>();
	private Map<Integer, String> readingCases = new HashMap<Integer, String>();
	/**
	 * Set when ID 4600 appears in a payload, and kept across calls until a Config or Syn record
	 * consumes it in parseLogs.
	 */
	private boolean isPowerupEvent = false;
	/**
	 * Holds a pending combined row for the Config and Syn branches of parseLogs; each of those
	 * branches replaces it with a fresh empty map after use.
	 */
	private Map<String, String> readingAndSetting = new HashMap<String, String>();
	/**
	 * Reset to true at the start of each parseLogs call and cleared when any watched reading holds
	 * a value other than a zero or dash value.
	 */
	private boolean isZeroReading = true;
	/**
	 * zeroRecordFlag turns zero filtering on, and zeroRecordSkipFlag marks the current record as
	 * all-zero; rows are dropped only when both are true.
	 */
	public boolean zeroRecordFlag = false, zeroRecordSkipFlag = false;

	public boolean isZeroRecordFlag() {
		return zeroRecordFlag;
	}

	public void setZeroRecordFlag(boolean zeroRecordFlag) {
		this.zeroRecordFlag = zeroRecordFlag;
	}

	/**
	 * Fills both ID tables and the name tables. Because later puts replace earlier ones under the
	 * same key, running this again rebuilds the same entries. A constructor that skips this call
	 * leaves the tables empty, and parseLogs then skips every ID.
	 */
	private void initializeSelf() {
		lelGasType.put(0, "BUTANE");
		lelGasType.put(1, "HYDROGEN");
		lelGasType.put(2, "METHANE");
		lelGasType.put(3, "PENTANE");
		lelGasType.put(4, "PROPANE");
		lelGasType.put(5, "CUSTOM");
		vocGasType.put(0, "ACETONE");
		vocGasType.put(1, "BUTADIENE");
		vocGasType.put(2, "DIESEL");
		vocGasType.put(3, "GASOLINE");
		vocGasType.put(4, "ISOBUTYLENE");
		vocGasType.put(5, "JP8");
		vocGasType.put(6, "METHYLE_ETHYLE_KEYTONE");
		vocGasType.put(7, "STYRENE");
		vocGasType.put(8, "VINYL");
		vocGasType.put(9, "CUSTOM");
		
		enable208Type.put(0, "20.9 %vol baseline");
		enable208Type.put(1, "20.8 %vol baseline");

		languageOpts.put(0, msgResource.getMessage("English"));
		languageOpts.put(1, msgResource.getMessage("French"));
		languageOpts.put(2, msgResource.getMessage("German"));
		languageOpts.put(3, msgResource.getMessage("Spanish"));
		languageOpts.put(4, msgResource.getMessage("Portuguese"));
		languageOpts.put(6, msgResource.getMessage("Chinese"));
		languageOpts.put(7, msgResource.getMessage("Russian"));
		
		// special gas reading values: not defined, positive and negative overrange
		readingCases.put(-2147483647, "--");
		readingCases.put(Integer.MAX_VALUE, "+OL");
		readingCases.put(Integer.MIN_VALUE, "-OL");
		
		// The third argument is the value length in bytes: for example, ConfiguredLanguage
		// consumes one byte after its two ID bytes, and InstrumentOpts consumes two.
		ICAPCmdEntity cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.ConfiguredLanguage, "Language", 1,
				new BWULToNameTypeParser(languageOpts));
		logCMD.put(BroncoCommandConstants.ConfiguredLanguage, cmdEntity);

		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.DatalogIntervalForLog, "LogInterval", 2,
				new BWUSTypeParser());
		logCMD.put(BroncoCommandConstants.DatalogIntervalForLog, cmdEntity);

		// Descriptor list for the 2-byte InstrumentOpts value; each entry adds one labelled field
		// to the decoded output.
		List<BitValuesFromBytes> listAll = new ArrayList<BitValuesFromBytes>();
		listAll.add(new BitValuesFromBytes(15, 15, 1, msgResource.getMessage("SafetyLock")));
		listAll.add(new BitValuesFromBytes(14, 14, 1, msgResource.getMessage("Safe")));
		listAll.add(new BitValuesFromBytes(12, 12, 1, msgResource.getMessage("ConfidenceBeep")));
		listAll.add(new BitValuesFromBytes(11, 11, 1, msgResource.getMessage("LatchAlarms")));
		listAll.add(new BitValuesFromBytes(10, 10, 1, msgResource.getMessage("ForceCal")));
		listAll.add(new BitValuesFromBytes(9, 9, 1, msgResource.getMessage("ForceBump")));
		listAll.add(new BitValuesFromBytes(8, 8, 1, msgResource.getMessage("CalLock")));
		listAll.add(new BitValuesFromBytes(7, 7, 1, msgResource.getMessage("Stealth")));
		listAll.add(new BitValuesFromBytes(6, 6, 1, msgResource.getMessage("FlipDisplay")));
		listAll.add(new BitValuesFromBytes(5, 5, 1, msgResource.getMessage("PowerOffButtonDisable")));
		listAll.add(new BitValuesFromBytes(4, 4, 1, msgResource.getMessage("SelfTestFailLockOut")));
		listAll.add(new BitValuesFromBytes(0, 1, "IntelliflashMode"));
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.InstrumentOpts, "UnitOptions", 2,
				new BWBitFromBytesTypeParser(listAll, true));
		logCMD.put(BroncoCommandConstants.InstrumentOpts, cmdEntity);

		// Same approach for InstrumentStatus, with a 4-byte value; the mapped entry turns a small
		// numeric code into a status label.
		listAll = new ArrayList<BitValuesFromBytes>();
		Map<Integer, String> mapVal = new HashMap<Integer, String>();
		mapVal.put(0, msgResource.getMessage("SensorPass"));
		mapVal.put(1, msgResource.getMessage("AutoZeroing"));
		mapVal.put(2, msgResource.getMessage("Spanning"));
		mapVal.put(3, msgResource.getMessage("SelfTestError"));
		mapVal.put(4, msgResource.getMessage("SelfTestErrorAcked"));
		mapVal.put(5, msgResource.getMessage("LowAlarm"));
		mapVal.put(6, msgResource.getMessage("LowAlarmAcked"));
		mapVal.put(7, msgResource.getMessage("TWAAlarm"));
		mapVal.put(8, msgResource.getMessage("STELAlarm"));
		mapVal.put(9, msgResource.getMessage("HighAlarm"));
		mapVal.put(10, msgResource.getMessage("MultiAlarm"));
		mapVal.put(11, msgResource.getMessage("BumpChecking"));
		mapVal.put(12, msgResource.getMessage("Disabled"));
		listAll.add(new BitValuesFromBytes(0, 4, mapVal));
		listAll.add(new BitValuesFromBytes(5, 5, 1, msgResource.getMessage("CalDue")));
		listAll.add(new BitValuesFromBytes(6, 6, 1, msgResource.getMessage("CalDueIgnored")));
		listAll.add(new BitValuesFromBytes(7, 7, 1, msgResource.getMessage("BumpDue")));
		listAll.add(new BitValuesFromBytes(8, 8, 1, msgResource.getMessage("BumpDueIgnored")));
		listAll.add(new BitValuesFromBytes(9, 9, 1, msgResource.getMessage("Charging")));
		listAll.add(new BitValuesFromBytes(10, 10, 1, msgResource.getMessage("LowBattery")));
		listAll.add(new BitValuesFromBytes(11, 11, 1, msgResource.getMessage("CriticalBattery")));
		listAll.add(new BitValuesFromBytes(12, 12, 1, msgResource.getMessage("AutoZeroFailedIgnored")));
		listAll.add(new BitValuesFromBytes(13, 13, 1, msgResource.getMessage("CalibrationFailedIgnored")));
		listAll.add(new BitValuesFromBytes(14, 14, 1, msgResource.getMessage("BumpFailedIgnored")));
		listAll.add(new BitValuesFromBytes(15, 15, 1, msgResource.getMessage("LatchedAlarmAcked")));
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.InstrumentStatus, "UnitStatus", 4,
				new BWBitFromBytesTypeParser(listAll, true));
		logCMD.put(BroncoCommandConstants.InstrumentStatus, cmdEntity);

		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.Enable208Reading, "Enable208VolO2Reading", 1,
				new BWULToNameTypeParser(enable208Type));
		logCMD.put(BroncoCommandConstants.Enable208Reading, cmdEntity);

		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.Temperature, "Temperature", 2,
				new BWSSTypeParser());
		logCMD.put(BroncoCommandConstants.Temperature, cmdEntity);

		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.BatteryVoltage, "BatteryReading", 4,
				new BWFLTypeParser(1000, 2));
		logCMD.put(BroncoCommandConstants.BatteryVoltage, cmdEntity);

		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.PeriodicLoggingInterval, "PeriodicLogInterval", 2,
				new BWUSTypeParser());
		logCMD.put(BroncoCommandConstants.PeriodicLoggingInterval, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.ZeroRecordsRepeast, "ZeroRecordsRepeats", 2,
				new BWUSTypeParser());
		logCMD.put(BroncoCommandConstants.ZeroRecordsRepeast, cmdEntity);
		
		// mapVal is reassigned here, but only listAll is passed to the parser. Note that label
		// keys such as the auto-zero one include a trailing space, and that space is part of the
		// message lookup key.
		listAll = new ArrayList<BitValuesFromBytes>();
		mapVal = new HashMap<Integer, String>();
		listAll.add(new BitValuesFromBytes(5, 7, "DisplayUnit"));
		listAll.add(new BitValuesFromBytes(0, 0, 1, msgResource.getMessage("SensorDisabled")));
		listAll.add(new BitValuesFromBytes(1, 1, 1, msgResource.getMessage("auto-zero ")));
		listAll.add(new BitValuesFromBytes(4, 4, 1, msgResource.getMessage("20.8 base")));
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.SensorOptionFlagForSlot1, "Slot1_Options", 1,
				new BWBitFromBytesTypeParser(listAll,true));
		logCMD.put(BroncoCommandConstants.SensorOptionFlagForSlot1, cmdEntity);

		listAll = new ArrayList<BitValuesFromBytes>();
		mapVal = new HashMap<Integer, String>();
		listAll.add(new BitValuesFromBytes(5, 7, "DisplayUnit"));
		listAll.add(new BitValuesFromBytes(0, 0, 1, msgResource.getMessage("SensorDisabled")));
		listAll.add(new BitValuesFromBytes(1, 1, 1, msgResource.getMessage("auto-zero ")));
		listAll.add(new BitValuesFromBytes(2, 2, 1, msgResource.getMessage("LowAlarmAck ")));
		listAll.add(new BitValuesFromBytes(3, 3, 1, msgResource.getMessage("OSHA"), 0, msgResource.getMessage("ACGIHTWA")));
		// Slot 2 and Slot 3 options use the same listAll instance, so any later change to that
		// list affects both decoders.
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.SensorOptionFlagForSlot2, "Slot2_Options", 1,
				new BWBitFromBytesTypeParser(listAll, true));
		logCMD.put(BroncoCommandConstants.SensorOptionFlagForSlot2, cmdEntity);
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.SensorOptionFlagForSlot3, "Slot3_Options", 1,
				new BWBitFromBytesTypeParser(listAll, true));
		logCMD.put(BroncoCommandConstants.SensorOptionFlagForSlot3, cmdEntity);

		listAll = new ArrayList<BitValuesFromBytes>();
		mapVal = new HashMap<Integer, String>();
		listAll.add(new BitValuesFromBytes(5, 7, "DisplayUnit"));
		listAll.add(new BitValuesFromBytes(0, 0, 1, msgResource.getMessage("SensorDisabled")));
		listAll.add(new BitValuesFromBytes(1, 1, 1, msgResource.getMessage("auto-zero ")));
		listAll.add(new BitValuesFromBytes(2, 2, 1, msgResource.getMessage("LowAlarmAck ")));
		listAll.add(new BitValuesFromBytes(3, 3, 1, msgResource.getMessage("5% LEL overspan")));
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.SensorOptionFlagForSlot4, "Slot4_Options", 1,
				new BWBitFromBytesTypeParser(listAll,true));
		logCMD.put(BroncoCommandConstants.SensorOptionFlagForSlot4, cmdEntity);
		
		listAll = new ArrayList<BitValuesFromBytes>();
		mapVal = new HashMap<Integer, String>();
		listAll.add(new BitValuesFromBytes(5, 7, "DisplayUnit"));
		listAll.add(new BitValuesFromBytes(0, 0, 1, msgResource.getMessage("SensorDisabled")));
		listAll.add(new BitValuesFromBytes(1, 1, 1, msgResource.getMessage("auto-zero ")));
		listAll.add(new BitValuesFromBytes(2, 2, 1, msgResource.getMessage("LowAlarmAck ")));
		listAll.add(new BitValuesFromBytes(3, 3, 1, msgResource.getMessage("OSHA"), 0, msgResource.getMessage("ACGIHTWA")));
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.SensorOptionFlagForSlot5, "Slot5_Options", 1,
				new BWBitFromBytesTypeParser(listAll,true));
		logCMD.put(BroncoCommandConstants.SensorOptionFlagForSlot5, cmdEntity);
		
		// One descriptor list is shared by all five slot status entities below. Its code table has
		// no entry for 0, while the InstrumentStatus table above does.
		listAll = new ArrayList<BitValuesFromBytes>();
		mapVal = new HashMap<Integer, String>();
		mapVal.put(1, msgResource.getMessage("AutoZeroing"));
		mapVal.put(2, msgResource.getMessage("Spanning"));
		mapVal.put(3, msgResource.getMessage("SelfTestError"));
		mapVal.put(4, msgResource.getMessage("SelfTestErrorAcked"));
		mapVal.put(5, msgResource.getMessage("LowAlarm"));
		mapVal.put(6, msgResource.getMessage("LowAlarmAcked"));
		mapVal.put(7, msgResource.getMessage("TWAAlarm"));
		mapVal.put(8, msgResource.getMessage("STELAlarm"));
		mapVal.put(9, msgResource.getMessage("HighAlarm"));
		mapVal.put(10, msgResource.getMessage("MultiAlarm"));
		mapVal.put(11, msgResource.getMessage("BumpChecking"));
		mapVal.put(12, msgResource.getMessage("Disabled"));
		listAll.add(new BitValuesFromBytes(0, 4, mapVal));
		listAll.add(new BitValuesFromBytes(5, 5, 1, msgResource.getMessage("latched")));
		listAll.add(new BitValuesFromBytes(6, 6, 1, msgResource.getMessage("lastBumpFailed")));
		listAll.add(new BitValuesFromBytes(7, 7, 1, msgResource.getMessage("lastCalFailed")));
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.SensorStatusSlot1, "Slot1_Status", 1,
				new BWBitFromBytesTypeParser(listAll,true));
		logCMD.put(BroncoCommandConstants.SensorStatusSlot1, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.SensorStatusSlot2, "Slot2_Status", 1,
				new BWBitFromBytesTypeParser(listAll,true));
		logCMD.put(BroncoCommandConstants.SensorStatusSlot2, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.SensorStatusSlot3, "Slot3_Status", 1,
				new BWBitFromBytesTypeParser(listAll,true));
		logCMD.put(BroncoCommandConstants.SensorStatusSlot3, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.SensorStatusSlot4, "Slot4_Status", 1,
				new BWBitFromBytesTypeParser(listAll,true));
		logCMD.put(BroncoCommandConstants.SensorStatusSlot4, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.SensorStatusSlot5, "Slot5_Status", 1,
				new BWBitFromBytesTypeParser(listAll,true));
		logCMD.put(BroncoCommandConstants.SensorStatusSlot5, cmdEntity);

		// CorrectionFactor and PercentageOfCH4 are declared with a length of 1 byte, even though
		// they use the US parsers.
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.CorrectionFactor, "Slot4_CorrectionFactorLEL", 1,
				new BWUS10xTypeParser());
		logCMD.put(BroncoCommandConstants.CorrectionFactor, cmdEntity);

		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.PercentageOfCH4, "PercentageOfCH4", 1,
				new BWUS100xTypeParser());
		logCMD.put(BroncoCommandConstants.PercentageOfCH4, cmdEntity);

		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.OperatorID, "OperatorID", 4, new BWULTypeParser());
		logCMD.put(BroncoCommandConstants.OperatorID, cmdEntity);

		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.LocationID, "LocationID", 4, new BWULTypeParser());
		logCMD.put(BroncoCommandConstants.LocationID, cmdEntity);

		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.Slot4_LELGasType, "Slot4_LELGasType", 1,
				new BWULToNameTypeParser(lelGasType));
		logCMD.put(BroncoCommandConstants.Slot4_LELGasType, cmdEntity);

		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.Slot5_CorrectionFactoVOC, "Slot5_CorrectionFactoVOC", 1,
				new BWUS10xTypeParser());
		logCMD.put(BroncoCommandConstants.Slot5_CorrectionFactoVOC, cmdEntity);

		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.Slot5_VOCGasType, "Slot5_VOCGasType", 1,
				new BWULToNameTypeParser(vocGasType));
		logCMD.put(BroncoCommandConstants.Slot5_VOCGasType, cmdEntity);

		// Battery pack strings take a fixed 19 bytes of the payload each.
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.BatteryPackSN, "BatteryPackSN", 19,
				new BWStringParser());
		logCMD.put(BroncoCommandConstants.BatteryPackSN, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.BatteryPackHardwareRevision, "BatteryPackHardwareRevision", 19,
				new BWStringParser());
		logCMD.put(BroncoCommandConstants.BatteryPackHardwareRevision, cmdEntity);
		
		cmdEntity = new ICAPCmdEntity(BroncoCommandConstants.BatteryPackHardwareRevision, "BatteryPackHardwareRevision", 19,
				new BWStringParser());
		logCMD.put(BroncoCommandConstants.BatteryPackHardwareRevision, cmdEntity);

		// Generate module classes;
		for (String slotID : BroncoCommandConstants.slotClassIDs.keySet()) {
			cmdEntity = new ICAPCmdEntity(slotID + BroncoCommandConstants.LowAlarmSetPoint, "LowAlarm", 4,
					new BWSL256xTypeParser());
			sensorCMD.put(slotID + BroncoCommandConstants.LowAlarmSetPoint, cmdEntity);

			cmdEntity = new ICAPCmdEntity(slotID + BroncoCommandConstants.HighAlarmSetPoint, "HighAlarm", 4,
					new BWSL256xTypeParser());
			sensorCMD.put(slotID + BroncoCommandConstants.HighAlarmSetPoint, cmdEntity);

			cmdEntity = new ICAPCmdEntity(slotID + BroncoCommandConstants.CalibrationInterval, "CalInterval", 2,
					new BWUSTypeParser());
			sensorCMD.put(slotID + BroncoCommandConstants.CalibrationInterval, cmdEntity);

			cmdEntity = new ICAPCmdEntity(slotID + BroncoCommandConstants.LastCalibrationDate, "DaysSinceLastCal", 2,
					new BWUSDateSince2000TypeParser());
			sensorCMD.put(slotID + BroncoCommandConstants.LastCalibrationDate, cmdEntity);

			cmdEntity = new ICAPCmdEntity(slotID + BroncoCommandConstants.BumpTestInterval, "BumpInterval", 2,
					new BWUSTypeParser());
			sensorCMD.put(slotID + BroncoCommandConstants.BumpTestInterval, cmdEntity);

			cmdEntity = new ICAPCmdEntity(slotID + BroncoCommandConstants.LastBumpDate, "DaysSinceLastBump", 2,
					new BWUSDateSince2000TypeParser());
			sensorCMD.put(slotID + BroncoCommandConstants.LastBumpDate, cmdEntity);

			cmdEntity = new ICAPCmdEntity(slotID + BroncoCommandConstants.TWAPeriod, "TWAAvgPeriod", 1,
					new BWUCTypeParser());
			sensorCMD.put(slotID + BroncoCommandConstants.TWAPeriod, cmdEntity);

			cmdEntity = new ICAPCmdEntity(slotID + BroncoCommandConstants.STELPeriod, "STELAvgPeriod", 1,
					new BWUCTypeParser());
			sensorCMD.put(slotID + BroncoCommandConstants.STELPeriod, cmdEntity);

			cmdEntity = new ICAPCmdEntity(slotID + BroncoCommandConstants.TWAAlarmSestPoint, "TWAAlarm", 4,
					new BWSL256xTypeParser());
			sensorCMD.put(slotID + BroncoCommandConstants.TWAAlarmSestPoint, cmdEntity);

			cmdEntity = new ICAPCmdEntity(slotID + BroncoCommandConstants.STELAlarmSetPoint, "STELAlarm", 4,
					new BWSL256xTypeParser());
			sensorCMD.put(slotID + BroncoCommandConstants.STELAlarmSetPoint, cmdEntity);
			
			// GasReading, TWAReading and STELReading use readingCases, so the special raw values
			// are stored as "--", "+OL" or "-OL" instead of as numbers.
			cmdEntity = new ICAPCmdEntity(slotID + BroncoCommandConstants.GasReading, "GasReading", 4,
					new BWSL256xTypeParser(readingCases,1));
			sensorCMD.put(slotID + BroncoCommandConstants.GasReading, cmdEntity);
			
			cmdEntity = new ICAPCmdEntity(slotID + BroncoCommandConstants.TWAReading, "TWAReading", 4,
					new BWSL256xTypeParser(readingCases,1));
			sensorCMD.put(slotID + BroncoCommandConstants.TWAReading, cmdEntity);
			
			cmdEntity = new ICAPCmdEntity(slotID + BroncoCommandConstants.StelReading, "STELReading", 4,
					new BWSL256xTypeParser(readingCases,1));
			sensorCMD.put(slotID + BroncoCommandConstants.StelReading, cmdEntity);
		}

		// Generate event classes;
		for (String evlICAPID : BroncoCommandConstants.eventIDs.keySet()) {
			cmdEntity = new ICAPCmdEntity(evlICAPID, BroncoCommandConstants.EventTypeColumnName, 2,
					new BWEventRecordTypeParser(BroncoCommandConstants.eventIDs.get(evlICAPID).evDefinition));
			logCMD.put(evlICAPID, cmdEntity);
		}
	}

	/**
	 * Decodes one record payload and inserts its rows. The insert is skipped only when zero
	 * filtering is on and parseLogs has marked the record as all-zero. For example, with
	 * zeroRecordFlag true and zeroRecordSkipFlag false, the rows are inserted.
	 */
	@Override
	public void parseLogAndUpdateDatabase(byte[] input, Map<String, String> slot1to5SensorTypes)
			throws SQLException, IOException {
		// The returned list can hold datalogSynRecord itself, which later calls overwrite, so rows
		// are inserted here before the next record is parsed.
		List<Map<String,String>> dataTobeInsreted = parseLogs(input, slot1to5SensorTypes);
		if(!zeroRecordFlag || !zeroRecordSkipFlag)
			insertrows(dataTobeInsreted);
	}

	/**
	 * Used to import a given list of files. this("") first builds the default file path and
	 * tables, and then the given list replaces fileList. serialNumber and the header-derived
	 * fields start as null until readFileHeaderAndCheck fills them.
	 */
	public BroncoDatalogUpdater(ArrayList<String> filesToBeImported) {
		this("");
		fileList = filesToBeImported;
		this.serialNumber = null;
		this.firmwareVer = null;
		this.batteryPackSN = null;
		this.batteryPackHardwareRevision = null;
		recordSize = 500;
		initializeSelf();
	}

	@Override
	public void init() {
		
	}

	/**
	 * Sets only the logger. The ID tables stay empty, and no file list is built.
	 */
	public BroncoDatalogUpdater() {
		log = Logger.getLogger("BroncoDatalogUpdater");
	}

	/**
	 * When no file list is set yet, it builds a single default path: the python.output.directory
	 * property, then the device ID folder text, then a name made of the BR short text, the dock
	 * serial and the .dal extension.
	 */
	public BroncoDatalogUpdater(String dockSerialNumber) {
		log = Logger.getLogger("BroncoDatalogUpdater");
		ErrorKey = "DataLogProcessingError";
		if (fileList == null) {
			String outDir = new StringBuilder().append(Util.getApplicationProperties("python.output.directory"))
					.append("//").append(Devices.getText(Devices.ID)).toString();
			fileName = new StringBuilder().append(Devices.getShortText(Devices.BR))
					.append(dockSerialNumber).append(".").append("dal").toString();
			fileName = new StringBuilder().append(outDir)
					.append("//").append(fileName).toString();
			fileList = new ArrayList<String>();
			fileList.add(fileName);
		}
		initializeSelf();
	}

	/**
	 * Reads one record framed as two ASCII header bytes (a letter followed by '!'), one length
	 * byte s, s payload bytes and one checksum byte computed over header, length and payload. It
	 * returns only the payload. For example, the bytes 45 21 02 AA BB cc give RecordType Event and
	 * the payload AA BB. It returns null at an unknown header or at end of data.
	 */
	@Override
	protected byte[] findNext(ByteArrayInputStream logFile) throws IOException {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byte[] headerBytes1 = new byte[1];
			byte[] headerBytes2 = new byte[1];
			byte[] size = null;
			String header1, header2;
			// At end of stream the read leaves the byte as 0, which fails the letter test, so null
			// is returned.
			logFile.read(headerBytes1);
			header1 = new String(headerBytes1, "US-ASCII");
			// The letter test ignores case, but the exact checks below require uppercase, so a
			// lowercase letter still leads to null.
			if (	header1.equalsIgnoreCase("C")  || 
					header1.equalsIgnoreCase("S")	||
					header1.equalsIgnoreCase("D")	||
					header1.equalsIgnoreCase("E")	||
					header1.equalsIgnoreCase("Z")	){
				logFile.read(headerBytes2);
				header2 = new String(headerBytes2, "US-ASCII");
				if (	header1.equals("E")&& 
						header2.equals("!")	) {
					RecordType = "Event";
				} else if ( header1.equals("C") && 
							header2.equals("!") ) {
					RecordType = "Config";
				} else if ( header1.equals("S") && 
							header2.equals("!") ) {
					RecordType = "Syn";
				} else if ( header1.equals("D") && 
						header2.equals("!") ) {
					RecordType = "Delta";
				} else if ( header1.equals("Z") && 
						header2.equals("!") ) {
					RecordType = "Zero";
				} else {
					return null;
				}
			}else {
				return null;
			}
			// read() yields the length as 0 to 255; at end of stream it gives -1, the array
			// allocation throws, and the catch below turns that into null.
			int s = logFile.read();
			size = new byte[s];
			logFile.read(size);
			byteArrayOutputStream.write(headerBytes1);
			byteArrayOutputStream.write(headerBytes2);
			byteArrayOutputStream.write(s);
			byteArrayOutputStream.write(size);
			byte[] crc = new byte[1];
			logFile.read(crc);
			// The checksum byte is compared against header, length byte and payload together,
			// which is why they are first rebuilt into one buffer.
			boolean found = isValidChecksum(crc[0], byteArrayOutputStream.toByteArray());
			String logHex = new String(Hex.encodeHex(byteArrayOutputStream.toByteArray()));
			String crcHex = new String(Hex.encodeHex(crc));
			log.info("findNext(): " + RecordType + "; " + logHex.toUpperCase() + "; crc = " + crcHex.toUpperCase());
			if (found) {
				return size;
			} else {
				log.info("findNext(): Invalid Checksum " + new String(Hex.encodeHex(crc)).toUpperCase());
				return size;
			}
		}catch(Exception ee){
			log.error(ee);
		}
		return null;
	}

	/**
	 * Same framing as the stream version, but for a file. The two header bytes are read together
	 * and must match exactly in uppercase, and exceptions from the file propagate to the caller
	 * instead of being caught.
	 */
	@Override
	protected byte[] findNext(RandomAccessFile logFile) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] headerBytes = new byte[2];
		byte[] size = null;
		String header;
		logFile.read(headerBytes);
		header = new String(headerBytes, "US-ASCII");
		if ( header.equals("E!") ) {
			RecordType = "Event";
		} else if ( header.equals("C!") ) {
			RecordType = "Config";
		} else if ( header.equals("S!") ) {
			RecordType = "Syn";
		}
		else if ( header.equals("D!") ) {
			RecordType = "Delta";
		}
		else if ( header.equals("Z!") ) {
			RecordType = "Zero";
		} else {
			return null;
		}
		int s = logFile.read();
		size = new byte[s];
		logFile.read(size);
		byteArrayOutputStream.write(headerBytes);
		byteArrayOutputStream.write(s);
		byteArrayOutputStream.write(size);
		byte[] crc = new byte[1];
		logFile.read(crc);
		boolean found = isValidChecksum(crc[0], byteArrayOutputStream.toByteArray());
		String logHex = new String(Hex.encodeHex(byteArrayOutputStream.toByteArray()));
		log.info("findNext(): " + RecordType + "; " + logHex.toUpperCase());
		if (found) {
			return size;
		} else {
			log.info("findNext(): Invalid Checksum " + new String(Hex.encodeHex(crc)).toUpperCase());
			return size;
		}
	}

	/**
	 * Progress text for the import dialog, built from the current serial number and the percentage
	 * finished.
	 */
	@Override
	public String getDisplay() {
		return dialogMessageResource.getMessage("ImportingBroncoDatalogs", new String[] { this.serialNumber,
				this.getPercentageFinishedString() });
	}

	@Override
	public Map<String, String> parseLog(byte[] input) throws IOException, SQLException {
		return null;
	}

	/**
	 * Decodes one record payload into row maps. The payload starts with a 4-byte big-endian
	 * timestamp, followed by repeated pairs of a 2-byte ID and its value bytes. How many rows come
	 * back depends on RecordType: one row for most types, several rows for a Zero record, and none
	 * when the input is shorter than 4 bytes.
	 */
	public List<Map<String, String>> parseLogs(byte[] input, Map<String, String> slot1to5SensorTypes)
			throws IOException, SQLException {
		// The FilterZero parameter turns zero filtering on when its value is "1". When the
		// parameter is absent, the flag is set to true.
		String filterZero = (String) FMInMemoryParameterMap.getValueForName("FilterZero");
		if(filterZero != null)
			setZeroRecordFlag(filterZero.equals("1"));
		else
			setZeroRecordFlag("1".equals("1"));
		zeroRecordSkipFlag = false;
		isZeroReading = true;
		Map<String, String> values = new HashMap<String, String>();
		List<Map<String, String>> listValues = new ArrayList<Map<String,String>>();
		ByteArrayInputStream inputStream = new ByteArrayInputStream(input);
		// Fewer than 4 bytes cannot hold the timestamp, so an empty list comes back and nothing is
		// inserted.
		if (input.length < 4) {
			for (Map<String, String> value : listValues) {
				if (!value.containsKey("EventType")) {
					value.put("EventType", " ");
				}
				if (!value.containsKey("UnitStatus")) {
					value.put("UnitStatus", " ");
				}
				break;
			}
			return listValues;
		}
		
		// The sensor type columns come from the caller's map; a key missing from that map stores
		// null.
		if(null != slot1to5SensorTypes){
			values.put(BroncoCommandConstants.Slot1SensorTypeColumnName,slot1to5SensorTypes.get(BroncoCommandConstants.Slot1SensorType));
			values.put(BroncoCommandConstants.Slot2SensorTypeColumnName,slot1to5SensorTypes.get(BroncoCommandConstants.Slot2SensorType));
			values.put(BroncoCommandConstants.Slot3SensorTypeColumnName,slot1to5SensorTypes.get(BroncoCommandConstants.Slot3SensorType));
			values.put(BroncoCommandConstants.Slot4SensorTypeColumnName,slot1to5SensorTypes.get(BroncoCommandConstants.Slot4SensorType));
			values.put(BroncoCommandConstants.Slot5SensorTypeColumnName,slot1to5SensorTypes.get(BroncoCommandConstants.Slot5SensorType));
		}
		// Example: the bytes 00 00 01 00 form the unsigned value 256, which QuattroSetDateTime
		// turns into the log time string.
		byte[] dateTime = new byte[4];
		inputStream.read(dateTime);
		QuattroSetDateTime qSetDateTime = new QuattroSetDateTime(
				Util.getUnsignedIntFromBigendianBytes(dateTime));
		
		String timeAsString = qSetDateTime.getTimeAsString();
		values.put(BroncoCommandConstants.SerialNumberColumnName, this.serialNumber);
		values.put(BroncoCommandConstants.LogTimeColumnName, timeAsString); //fetch the display value
		// LogType starts out equal to RecordType; an event ID found below can replace it with that
		// event's type.
		values.put(BroncoCommandConstants.LogTypeColumnName, RecordType);
		values.put(BroncoCommandConstants.RecordTypeColumnName, RecordType);
		values.put(BroncoCommandConstants.BatteryPackSNColumnName, this.batteryPackSN);
		values.put(BroncoCommandConstants.BatteryPackHardwareRevisionColumnName, this.batteryPackHardwareRevision);

		String logHex = new String(Hex.encodeHex(input));

		log.info("parseLog(): " + RecordType + "; Timestamp = " + timeAsString  + "; Payload = "+logHex.toUpperCase());
		// The loop stops when fewer than two bytes remain, so a trailing single byte is ignored.
		while (inputStream.available() >= 2) {
			byte[] icap = new byte[2];
			inputStream.read(icap);
			// Example: the ID bytes 0x44 0x0A become the key "440A", which matches the uppercase
			// keys of the two tables.
			String strICAP = new String(Hex.encodeHex(icap)).toUpperCase();
			int byLength = 2;
			try{
				if (logCMD.containsKey(strICAP)) {
					ICAPCmdEntity cmdEntity = logCMD.get(strICAP);
					byLength = cmdEntity.getLength();
				} else if (sensorCMD.containsKey(strICAP)) {
					ICAPCmdEntity cmdEntity = sensorCMD.get(strICAP);
					byLength = cmdEntity.getLength();
				} 
				else {
					// An unknown ID consumes no value bytes, so the next two bytes are read as a
					// new ID; the payload stays aligned only if every ID in it is known.
					continue;
				}
				byte[] value;
				value = new byte[byLength];
				inputStream.read(value);
				new String(Hex.encodeHex(value)).toUpperCase();
	
				// This flag outlives the call and is consumed by a later Config or Syn record.
				if(strICAP.equals("4600")){
					isPowerupEvent = true;
				}
	
				if (BroncoCommandConstants.eventIDs.containsKey(strICAP)) {
					values.put(BroncoCommandConstants.LogTypeColumnName,
							BroncoCommandConstants.eventIDs.get(strICAP).evType);
				}
	
	
				//We do not insert VOC values when VOC SensorType is not selected.
				if (null != values.get("Slot5_SensorType") && !values.get("Slot5_SensorType").trim().isEmpty() && !values.get("Slot5_SensorType").equalsIgnoreCase("VOC") &&(strICAP.equalsIgnoreCase("1520") || strICAP.equalsIgnoreCase("1539") )) {
					continue;
				}
				if (logCMD.containsKey(strICAP)) {
					ICAPCmdEntity cmdEntity = logCMD.get(strICAP);
					IValueParser parser = cmdEntity.getValueParser();
					List<SimpleField> listFields = null;
					if (parser != null) {
						//The ICAP's which are the part of the Event Message need a special handling. 
						if (strICAP.equalsIgnoreCase("440A") || strICAP.equalsIgnoreCase("440B") || strICAP.equalsIgnoreCase("4414") || strICAP.equalsIgnoreCase("4405") || 
							strICAP.equalsIgnoreCase("4409") || strICAP.equalsIgnoreCase("4407") || strICAP.equalsIgnoreCase("4411") || strICAP.equalsIgnoreCase("2247") ||
							strICAP.equalsIgnoreCase("2248") || strICAP.equalsIgnoreCase("4625") || strICAP.equalsIgnoreCase("4626") || strICAP.equalsIgnoreCase("4500") || 
							strICAP.equalsIgnoreCase("4501") || strICAP.equalsIgnoreCase("4502") || strICAP.equalsIgnoreCase("4503") || strICAP.equalsIgnoreCase("4504") ||
							strICAP.equalsIgnoreCase("442C") || strICAP.equalsIgnoreCase("442A") || strICAP.equalsIgnoreCase("442E") || strICAP.equalsIgnoreCase("4404") ||
							strICAP.equals("4600")
							) {
							// These IDs pass their own ID to the parser along with the bytes.
							listFields = parser.getValueFromBytes(value,strICAP);
						//The ICAP's which are sensor specific and need a special handling.
						} else if (strICAP.equalsIgnoreCase("4525") || strICAP.equalsIgnoreCase("4526") 
								|| strICAP.equalsIgnoreCase("4527") || strICAP.equalsIgnoreCase("4528") 
								|| strICAP.equalsIgnoreCase("4529") || strICAP.equalsIgnoreCase("452A") 
								|| strICAP.equalsIgnoreCase("452B") || strICAP.equalsIgnoreCase("452C") 
								|| strICAP.equalsIgnoreCase("452D") || strICAP.equalsIgnoreCase("452E")){
							// These IDs also pass the Slot 5 sensor type from the caller's map, so
							// that map must be non-null whenever they appear.
							listFields = parser.getValueFromBytes(value,strICAP, slot1to5SensorTypes.get(BroncoCommandConstants.Slot5SensorType));
	                    } else {
	                    	listFields = parser.getValueFromBytes(value);                 
	                    }
						
						// Decoded fields are merged by name, so when an ID repeats in the payload,
						// the last value wins.
						for (SimpleField field : listFields) {
							values.put(field.name, field.value);
						}
					}
				} else if (sensorCMD.containsKey(strICAP)) {
					ICAPCmdEntity cmdEntity = sensorCMD.get(strICAP);
					IValueParser parser = cmdEntity.getValueParser();
					// The first two hex characters are looked up in slotClassIDs. The slot name
					// becomes the column prefix, which gives keys such as Slot2_GasReading that
					// the zero check below looks for.
					String slotClassID = strICAP.substring(0, 2);
					String slotName = BroncoCommandConstants.slotClassIDs.get(slotClassID);
					
					if (parser != null) {
						List<SimpleField> listFields = parser.getValueFromBytes(value);
						for (SimpleField field : listFields) {
							values.put(slotName + "_" + field.name, field.value);
						}					
					}
				}
			}catch(Exception e){
				log.error(e);
			}
		}
		
		// Zero check on the freshly decoded values. The record counts as zero only if every
		// watched reading that is present reads 0, 0.0, - or --, and Slot1_GasReading reads 20.8,
		// 20.9, - or --. For example, Slot2_GasReading "0" with Slot1_GasReading "20.9" sets the
		// skip flag; Slot2_GasReading "5" does not.
		if(zeroRecordFlag){
			String[] zeroElementsArray = {"Slot2_GasReading", "Slot3_GasReading", "Slot4_GasReading", "Slot5_GasReading",
					"Slot3_STELReading", "Slot4_STELReading", "Slot5_STELReading",
					"Slot3_TWAReading", "Slot4_TWAReading", "Slot5_TWAReading" };
			List<String> zeroElementsList = new ArrayList<String>();
			zeroElementsList.addAll(Arrays.asList(zeroElementsArray));
			for (String zeroElement : zeroElementsList) {
				if (values.containsKey(zeroElement) && !values.get(zeroElement).trim().equalsIgnoreCase("0.0")
						   && !values.get(zeroElement).trim().equalsIgnoreCase("0")
						   && !values.get(zeroElement).trim().equalsIgnoreCase("-")
						   && !values.get(zeroElement).trim().equalsIgnoreCase("--")) {
						isZeroReading = false;
					} 
			}
			
			if(isZeroReading && values.containsKey("Slot1_GasReading") && (values.get("Slot1_GasReading").trim().equalsIgnoreCase("20.8") || values.get("Slot1_GasReading").trim().equalsIgnoreCase("20.9") || values.get("Slot1_GasReading").trim().equalsIgnoreCase("-")
					|| values.get("Slot1_GasReading").trim().equalsIgnoreCase("--"))) {
				zeroRecordSkipFlag = true;
			}
		}
		
		// A Config record that follows ID 4600 is returned right away as its own row. This path
		// skips the zero check at the end and the Delta/Syn bookkeeping.
		if (RecordType.equals("Config") && isPowerupEvent) {
			readingAndSetting.clear();
			readingAndSetting.putAll(values);
			listValues.add(readingAndSetting);
			isPowerupEvent = false;
			readingAndSetting = new HashMap<String, String>();
			for (Map<String, String> value : listValues) {
				if (!value.containsKey("EventType")) {
					value.put("EventType", " ");
				}
				if (!value.containsKey("UnitStatus")) {
					value.put("UnitStatus", " ");
				}
				break;
			}
			return listValues;
		}
		else if (RecordType.equals("Syn") && isPowerupEvent && !readingAndSetting.isEmpty()){
			logType = msgResource.getMessage("ReadingsWithSettings");
			values.put(BroncoCommandConstants.LogTypeColumnName, logType);
			readingAndSetting.putAll(values);
			listValues.add(readingAndSetting);
			isPowerupEvent = false;
			readingAndSetting = new HashMap<String, String>();
			for (Map<String, String> value : listValues) {
				if (!value.containsKey("EventType")) {
					value.put("EventType", " ");
				}
				if (!value.containsKey("UnitStatus")) {
					value.put("UnitStatus", " ");
				}
				break;
			}
			return listValues;
		}else if(RecordType.equals("Delta") || RecordType.equals("Syn")) {
			for (String key : values.keySet()) {				
				datalogSynRecord.put(key, values.get(key));
			}
			datalogSynRecord.put(BroncoCommandConstants.LogTimeColumnName, timeAsString);
			// logType stays empty until a Syn record with settings sets it, and after that it
			// keeps its value.
			datalogSynRecord.put(BroncoCommandConstants.LogTypeColumnName, logType);
			datalogSynRecord.put(BroncoCommandConstants.RecordTypeColumnName, " ");
			listValues.add(datalogSynRecord);
		} else if (RecordType.equals("Zero")) {
			for (String key : datalogSynRecord.keySet()) {				
				values.put(key, datalogSynRecord.get(key));
			}
			values.put(BroncoCommandConstants.LogTimeColumnName, timeAsString);
			values.put(BroncoCommandConstants.LogTypeColumnName, logType);
			values.put(BroncoCommandConstants.RecordTypeColumnName, " ");
			// If PeriodicLogInterval or ZeroRecordsRepeats is missing or not numeric, the parse
			// throws, the error is logged and no rows are produced.
			try {
				int logInterval = Integer.parseInt(values.get("PeriodicLogInterval"));
				int repeatNumber = Integer.parseInt(values.get("ZeroRecordsRepeats"));
				// Example: an interval of 60 with 3 repeats at time T gives rows at T-60, T-120
				// and T-180 seconds. A repeat count of 0 gives no rows.
				for(int i = 1; i <= repeatNumber; i++) {
					Map<String, String> newValues = new HashMap<String, String>(values);
					// A new date object is built for each row, so each offset is applied to the
					// original timestamp rather than added on top of the last one.
					QuattroSetDateTime recordDatetime = new QuattroSetDateTime(
							Util.getUnsignedIntFromBigendianBytes(dateTime));
					recordDatetime.getTime().add(Calendar.SECOND, (logInterval*i)*-1);
					timeAsString = recordDatetime.getTimeAsString();
					newValues.put(BroncoCommandConstants.LogTimeColumnName, timeAsString);
					// Only the first row keeps the repeat count and interval columns; the later
					// rows drop them.
					if(i == 1) {
						newValues.put("ZeroRecordsRepeats", Integer.toString(repeatNumber));
						newValues.put("PeriodicLogInterval", Integer.toString(logInterval));
					} else {
						newValues.remove("ZeroRecordsRepeats");
						newValues.remove("PeriodicLogInterval");
					}
					listValues.add(newValues);
				}
			} catch (Exception e) {
				log.error(e);
			}
		}
		else {
			listValues.add(values);
		}
		// only the first record gets the default event type and unit status
		for (Map<String, String> value : listValues) {
			if (!value.containsKey("EventType")) {
				value.put("EventType", " ");
			}
			if (!value.containsKey("UnitStatus")) {
				value.put("UnitStatus", " ");
			}
			break;
		}
		
		// The same zero check runs again on the first row to be returned. For a Zero record, that
		// row holds the merged Delta/Syn values. Because isZeroReading is not reset between the
		// two checks, a non-zero reading found in either check keeps the record.
		if(zeroRecordFlag && !listValues.isEmpty()){
			Map<String, String> newValues = listValues.get(0);
			String[] zeroElementsArray = {"Slot2_GasReading", "Slot3_GasReading", "Slot4_GasReading", "Slot5_GasReading",
					"Slot3_STELReading", "Slot4_STELReading", "Slot5_STELReading",
					"Slot3_TWAReading", "Slot4_TWAReading", "Slot5_TWAReading" };
			List<String> zeroElementsList = new ArrayList<String>();
			zeroElementsList.addAll(Arrays.asList(zeroElementsArray));
			for (String zeroElement : zeroElementsList) {
				if (newValues.containsKey(zeroElement) && !newValues.get(zeroElement).trim().equalsIgnoreCase("0.0")
						   && !newValues.get(zeroElement).trim().equalsIgnoreCase("0")
						   && !newValues.get(zeroElement).trim().equalsIgnoreCase("-")
						   && !newValues.get(zeroElement).trim().equalsIgnoreCase("--")) {
						isZeroReading = false;
					} 
			}
			
			if(isZeroReading && newValues.containsKey("Slot1_GasReading") && (newValues.get("Slot1_GasReading").trim().equalsIgnoreCase("20.8") || newValues.get("Slot1_GasReading").trim().equalsIgnoreCase("20.9") || newValues.get("Slot1_GasReading").trim().equalsIgnoreCase("-") || newValues.get("Slot1_GasReading").trim().equalsIgnoreCase("--"))) {
				zeroRecordSkipFlag = true;
			}
		}
		
		return listValues;
	}

	/**
	 * Reads the text header line by line. It returns the record count, or -1 when a line is
	 * missing or does not split on ':' into exactly two parts. A value that itself contains ':'
	 * therefore fails the check. As a side effect it opens the database for this serial number.
	 */
	@Override
	public int readFileHeaderAndCheck(RandomAccessFile logFile) {
		int size = -1;
		boolean bWUltraFlag = false;
		try {
			String line = logFile.readLine();
			if (line == null)
				return -1;
			// A first line with this marker means two extra battery pack lines come later, and the
			// serial line is then the following line.
			if (line.startsWith("BW Ultra datalog file")) {
				line = logFile.readLine();
				bWUltraFlag = true;
				this.bWUltraFlagGlobal = true;
			}
			if (line == null)
				return -1;
			String[] splits = line.split(":");
			if (splits == null || splits.length != 2)
				return -1;
			String sn = splits[1].trim();
			// When the serial number changes between files, the previous device is registered and
			// its database is closed before the new one is opened below.
			if (this.serialNumber != null && !sn.equals(this.serialNumber)) {
				addDeviceToTable(this.serialNumber, db);
			}
			this.serialNumber = sn;

			// The first of these two reads is discarded; the second read supplies the firmware
			// line.
			line = logFile.readLine();
			line = logFile.readLine();
			splits = line.split(":");
			if (splits == null || splits.length != 2)
				return -1;
			this.firmwareVer = splits[1].trim();
			
			
			if(bWUltraFlag) {
				line = logFile.readLine();
				splits = line.split(":");
				if (splits == null || splits.length != 2)
					return -1;
				this.batteryPackSN = splits[1].trim();
				
				line = logFile.readLine();
				splits = line.split(":");
				if (splits == null || splits.length != 2)
					return -1;
				this.batteryPackHardwareRevision = splits[1].trim();
			}
			
			// The text after the first ':' is kept as is, without trimming.
			line = logFile.readLine();
			this.iDoxGasIds = line.split(":")[1];

			line = logFile.readLine();
			splits = line.split(":");
			if (splits == null || splits.length != 2)
				return -1;
			// The count is parsed trimmed, so spaces around it are allowed.
			size = Integer.parseInt(splits[1].trim());
			// Clearing this keeps Zero records in the new file from inheriting values from the
			// previous file.
			datalogSynRecord.clear();
			try {
				db = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(Devices.getText(Devices.BR),
						this.serialNumber);
				tableName = "BroncoDataLog";
				DatabaseInserter di = new DatabaseInserter(db);
				// The insert target is prepared with an index named LogTime_idx on the LogTime
				// column; any failure here ends the method with -1.
				di.prepare("BroncoDataLog", "LogTime_idx", new String[] { "LogTime" });
			} catch (Exception e) {
				log.error("Error: ", e);
				return -1;
			}
		} catch (IOException e) {
			log.error(e);
			return -1;
		}
		return size;
	}

	// add device to device table
	protected boolean addDevice(String devSN, String devType) {
		// Ensures the device/user table has an entry for devSN. An existing entry gets only its
		// device type updated; a new one is created as a 14-column row whose unset columns are
		// empty strings. Returns false only when a database error occurs.
		boolean success= false;
		try {
			DeviceUserDao deviceUserDao = DeviceUserDao.getInstance();
			boolean exists = deviceUserDao.doesDeviceUsersExistForSerialNumber(devSN);
			if (exists) {
				deviceUserDao.updateDeviceTypeForDeviceUsersForSerialNumber(devSN, devType);
			}else {
				log.info("add new row in device/user table for SN:"+devSN);
				String[] values = new String[14];
				for(int i =0; i <values.length ; i++) {
					values[i] = ""; //rest of them are empty
				}
				//init serial number, start date, end date, device type, status
				values[0] = devSN;
				values[4] = devType;
				values[5] = msgResource.getMessage("Active");
				values[1] = "2000-01-01";
				values[2] = "2099-12-31";
				deviceUserDao.createOrUpdateDeviceUsers(values);
			}
			success = true;
		} catch (SQLException e) {
			log.warn("unable to query device user table for SN:" + devSN);
		}
		
		return success;
	}

	@Override
	public void postProcess() {
		if (this.serialNumber == null)
			return;
		addDevice(this.serialNumber, Devices.getText(Devices.BR));
		try {
			if (db != null) {
				db.commit();
				Devices.enableDevice(Devices.BR);
			}
		} catch (Exception e) {
			log.error(e);
		}
		DeviceDatalogDatabaseImpl.updateContentsFile(db, Devices.getText(Devices.BR),
				this.serialNumber);
	}

	/*
	 * helper functions
	 */
	
	private void addDeviceToTable(String sn, Database db) {
		// Closes out one device when the serial number changes within an import. It registers the
		// device and commits like postProcess, then shuts the database down when it is a
		// DeviceDatalogDatabaseImpl, because readFileHeaderAndCheck then opens a new database for
		// the next serial number.
		addDevice(sn, Devices.getText(Devices.BR));
		try {
			if (db != null) {
				db.commit();
				Devices.enableDevice(Devices.BR);
			}
		} catch (Exception e) {
			log.error(e);
		}
		if(db instanceof DeviceDatalogDatabaseImpl) {
			try {
				db.cleanShutdown();
			} catch (SQLException e) {
				log.error("Error: ", e);
			}
		}
		DeviceDatalogDatabaseImpl.updateContentsFile(db, Devices.getText(Devices.BR),
				sn);
	}
}
