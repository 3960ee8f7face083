/*
 * Loads AQ instrument datalogs into one database per instrument serial. update can first run the
 * external converter on a zip file to produce AQd.fm in the converter's output directory, then
 * calls addToDB on that file, and mapRow turns each comma-separated line into one AQDataLog row of
 * display text. Whenever the serial changes between lines, mapRow commits and registers the
 * finished instrument and opens a database and inserter for the next one. lastSN and db carry that
 * state from one mapRow call to the next, and update clears both when it ends.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.DatalogDatabaseRepository;
import com.raldavo.fm.database.DeviceDatalogDatabaseImpl;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class AQLogUpdater extends com.raldavo.fm.device.Updater {
	// AQLog updater has to figure out how to divide up AQ logs
	private static final String AQDataLogFile = "AQd.fm";
	/**
	 * Column definitions for AQDataLog, shared by all instances and reloaded by each init; if
	 * loading fails the previous value stays, which is null when the first load fails.
	 */
	private static String[] AQDcolumns;

	/**
	 * Maps the log-type code in field 2 to display text.
	 */
	private Map<String, String> cmdTypeMap; // readings,events
	private Map<String, String> statMap;
	private Map<String, String> eventMap;
	private Map<String, String> unitStatusMap;
	private Map<String, String> unitOptionsMap;
	private Map<String, String> languageMap;
	private Map<String, String> sensorOptMap;
	private Map<String, String> sensorStatusMap;
	/**
	 * Serial whose rows are currently being inserted; empty before the first row and after update
	 * finishes, which forces the next row to open a database.
	 */
	private String lastSN = "";
	/**
	 * Database for lastSN, opened in mapRow; separate from the database passed to Updater, so it
	 * is null until the first row is mapped and again after update.
	 */
	private Database db;
	private boolean noCvt = false; // use traditional column mapping instead of
									// executing the convert exe
	private static final int UNIT_STAT_COL = 3;

	/**
	 * The given database goes only to Updater; rows go to the per-serial databases that mapRow
	 * opens.
	 */
	public AQLogUpdater(Database db) throws SQLException {
		super(db);
		init();
	}

	public AQLogUpdater() throws SQLException {
		init();
	}

	/**
	 * The flag is stored as noCvt: true skips the converter run and the deletion of a previous
	 * AQd.fm, so update loads whatever AQd.fm already sits in the output directory.
	 */
	public AQLogUpdater(Database db, boolean cvt) throws SQLException {
		super(db);
		this.noCvt = cvt;
		init();
	}

	/**
	 * Column definitions load first, then every code-to-text map is built from msgResource text.
	 */
	private void init() {
		try {
			AQDcolumns = DBTableMgr.getTableColumnDefinitions("AQDataLog");
		} catch (IOException ioe) {
			log.error("Error loading column definition file!", ioe);
		}

		initCmdTypeMap();
		initStatMap();
		initEventMap();
		initUnitStatusMap();
		initUnitOptionsMap();
		initLanguageMap();
		initSensorOptMap();
		initSensorStatusMap();
	}

	@Override
	public String update(String zipFile) throws SQLException {

		log.info("AQLogConverter about to update AQ data logs for:" + zipFile);

		String cType = "AQD2F";

		File outDir = new File(CvtProcRunner.outDir);

		// Removing the old AQd.fm before converting means the file read below can only come from
		// this converter run.
		if (!noCvt) {
			File aqdf = new File(outDir, AQDataLogFile);
			if (aqdf.exists())
				aqdf.delete();
		}

		// A missing output directory ends the update with cvtRunError before anything is read.
		if (!outDir.exists()) {
			log.error("output directory doesn't exist:" + CvtProcRunner.outDir);
			return "cvtRunError";
		}

		String ret = "good";

		// Any converter result other than good is returned unchanged and nothing is loaded.
		if (!noCvt) {
			ret = runConverter(cType, zipFile);
			// if not good, return
			if (!ret.equals("good"))
				return ret;
		}

		// read datalog contents files and move these into db
		ret = addToDB(AQDataLogFile);

		// lastSN holds the last serial mapped by addToDB, so this registers the last instrument in
		// the file; it is empty when no row was read.
		if (!lastSN.isEmpty())
			addDevice(lastSN, Devices.getText(Devices.AQ));

		// db is null when no row was mapped, so nothing is committed and the device is not enabled
		// then.
		if (null != db) {
			db.commit();
			// enable device in the overview summary
			Devices.enableDevice(Devices.AQ);
		}

		// Earlier serials had their contents file updated in mapRow when the serial changed; this
		// covers only the last one, and only when Updater's numRowsAdded is positive.
		if (0 < numRowsAdded)
			DeviceDatalogDatabaseImpl
					.updateContentsFile(db, Devices.getText(Devices.AQ),
							lastSN);

		// Clearing lastSN and db lets the next update open a fresh database even if its first
		// serial matches this file's last one.
		lastSN = "";

		if (null != db) {
			db.cleanShutdown();
			db = null;
		}

		return ret;
	}

	@Override
	protected String[] mapRow(String loadStr) throws SQLException {

		// Fields are positional and split on every comma, so no field may contain one. Field 0 is
		// the serial, 1 the time, 2 the log-type code.
		String[] comS = loadStr.split(",");// line data separated by ,

		log.debug("AQ datalog line:" + loadStr);

		// HANDLE NEXT ASSET
		if (!lastSN.equals(comS[0])) {
			// Before switching, the finished instrument's rows are committed, the instrument
			// registered and its contents file updated; skipped on the first row, when lastSN is
			// empty.
			if ("" != lastSN && null != db) {
				db.commit();
				addDevice(lastSN, Devices.getText(Devices.AQ));
				DeviceDatalogDatabaseImpl.updateContentsFile(db,
						Devices.getText(Devices.AQ), lastSN);
			}

			lastSN = comS[0];

			// Each serial gets its own database from the repository, and a new inserter is
			// prepared for AQDataLog with the LogTime index.
			db = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(
					Devices.getText(Devices.AQ), lastSN);

			// create the JDBC insert template IF about to handle a new
			// instrument
			di = new DatabaseInserter(db);
			di.prepare("AQDataLog", AQDcolumns,
					DBTableMgr.getConstraints("AQDataLog"), "LogTime_idx",
					new String[] { "LogTime" });
		}

		// dbEventLogs strings
		String[] mS = new String[AQDcolumns.length / 2];

		// mS holds one value per output column, sized to half of AQDcolumns; slots never filled
		// stay null. i walks comS and mS together, so field n of the line goes to column n.
		int i = 0;

		mS[i] = comS[i++];// SerialNumber

		mS[i] = comS[i++];// DateTime
		log.debug("time:" + mS[i - 1]);
		String logType = comS[i];
		// An unknown log-type code stores null here, and the row is still handled as an event
		// below.
		mS[i++] = cmdTypeMap.get(logType);// LogType"
		log.debug("log type:" + cmdTypeMap.get(logType) + " "
				+ logType);
		// if event data type:
		if (!logType.equals("BR") && !logType.equals("FR")) {

			// Event rows: field 3 is the event code, field 4 its value. For event BLS with value
			// 15 the column becomes the BatteryLowStarted text plus " [15]"; value 0 adds nothing.
			// An unknown code with a value gives "null [15]" by string concatenation.
			mS[i] = eventMap.get(comS[i]);// Event;

			// if event has value:
			String val = comS[i + 1];// NoVal
			if (!val.equals("0"))
				mS[i] += " [" + val + "]";

			for (int eRow = 4; eRow < mS.length; eRow++) {
				mS[eRow] = null;
			}

			// some event percolate back to Log Type field
			if (comS[UNIT_STAT_COL].equals("CHS")
					|| comS[UNIT_STAT_COL].equals("CHE"))
				mS[2] = "";

			return mS;

		}

		// else: readings
		String[] sS;
		// RawUnitStatus
		sS = comS[i].split(":", 2);
		// Readings rows: the unit status is a status code, a colon, then a colon-separated flag
		// list, e.g. "L:CD:BD" gives sS {"L", "CD:BD"} and the column becomes the LowAlarm text
		// plus " (CalDue; BumpDue)" in message text. The limit of 2 keeps the list whole; a field
		// without a colon has no sS[1] and throws.
		mS[i] = statMap.get(sS[0]);

		log.debug("raw unit status:" + comS[i] + " 0:" + sS[0] + " 1:" + sS[1]
				+ " sz:" + sS.length);
		// "-" after the colon means no flags, so no parenthesised list is added.
		if (!sS[1].equals("-"))
			mS[i] += " (" + mapListing(sS[1], unitStatusMap) + ")";

		i++;

		// sensor data:
		for (int sens = 0; sens < 4; sens++) {
			// Each sensor gives a status and a value, and sensors 0 and 1 also STEL and TWA, so
			// sensors 0 and 1 fill columns 4-7 and 8-11, sensors 2 and 3 fill 12-13 and 14-15.
			log.debug("record statuses for sensor:" + sens);

			sS = comS[i].split(":", 2);
			// log type field
			log.debug("row:" + i + " sensor:" + sens + " sensor status:"
					+ comS[i] + ", " + sS.length);
			mS[i] = statMap.get(sS[0]);

			if (!sS[1].equals("-"))
				mS[i] += " (" + mapListing(sS[1], sensorStatusMap) + ")";
			i++;

			// Non-numeric readings are stored as null through validateFloat.
			mS[i] = validateFloat(comS[i++]);// is value valid?

			if (sens < 2) {
				mS[i] = validateFloat(comS[i++]);// STEL
				mS[i] = validateFloat(comS[i++]);// TWA
			}
		}

		// cal gas concentration
		mS[i] = validateFloat(comS[i++]);// CalGas

		mS[i] = validateFloat(comS[i++]);// AlkGas

		// Columns 16 and 17 hold CalGas and AlkGas; BR rows end here with columns 18 onward null,
		// FR rows go on to the settings.
		if (logType.equals("BR"))
			return mS;

		// user unit options & settings, raw
		mS[i] = mapListing(comS[i++], unitOptionsMap);// RawUnitOptions;

		// Columns 18-20: unit options list, LEL format as given, and the language code, where an
		// unknown code stores null.
		mS[i] = comS[i++];// LEL format

		mS[i] = languageMap.get(comS[i++]);// Language

		// BumpAlarm1-4; CalAlarm1-4; ConcReading
		for (int sens = 0; sens < 4; sens++) {
			// Per-sensor settings fill columns 21-31 for sensor 0, 32-42 for sensor 1, 43-49 for
			// sensor 2 and 50-58 for sensor 3, so an FR line needs at least 59 fields and mS at
			// least 59 slots.
			log.debug("record settings for sensor:" + sens);

			// Sensors 0 and 1 get ACGIH added unless the list ends with OSHA: "-" becomes "ACGIH",
			// "AZ" becomes "AZ:ACGIH" and maps to the AutoZero and ACGIH texts joined by "; ".
			if (sens < 2 && !comS[i].endsWith("OSHA"))
				comS[i] = comS[i].equals("-") ? "ACGIH" : comS[i]
						.concat(":ACGIH");

			mS[i] = mapListing(comS[i++], sensorOptMap);// Options

			mS[i] = comS[i++];// BumpGas
			mS[i] = comS[i++];// BumpAlarm

			// Sensors 0 and 1 carry four extra setpoint fields and sensor 3 two; sensor 2 has
			// neither.
			if (sens < 2) {
				mS[i] = comS[i++];// high alm setpt
				mS[i] = comS[i++];// low alm setpt
				mS[i] = comS[i++];// STEL
				mS[i] = comS[i++];// TWA
			}
			if (sens == 3) {
				mS[i] = comS[i++];// O2 high alm setpt
				mS[i] = comS[i++];// O2 low alm setpt
			}

			mS[i] = comS[i++];// CalAlarm
			mS[i] = comS[i++];// BumpAlarm2ppb

			// NULL values: raw values above 3400 are outside the valid range
			mS[i] = (3400 < Integer.valueOf(comS[i]).intValue()) ? null
					: comS[i];
			i++;
			// Both trailing fields must parse as integers, since Integer.valueOf throws on
			// anything else, "-" included; 3500 becomes null while 3400 is kept.
			mS[i] = (3400 < Integer.valueOf(comS[i]).intValue()) ? null
					: comS[i];
			i++;
		}

		return mS;

	}

	/**
	 * Turns a colon-separated code list into joined text. Every value in the maps passed here ends
	 * with "; ", so the last two characters are cut: "CD:BD" gives "CalDue; BumpDue" in message
	 * text. Unknown codes are logged and skipped; "-" maps to empty, so "-" alone yields an empty
	 * string and nothing is cut.
	 */
	private String mapListing(String l, Map<String, String> map) {

		String[] sItems = l.split(":");
		String s = "";
		for (int sItem = 0; sItem < sItems.length; sItem++) {
			if (!map.containsKey(sItems[sItem]))
				log.error("unknown item read from csv file (AQ log)"
						+ sItems[sItem]);
			else
				s = s.concat(map.get(sItems[sItem]));
		}

		if (!s.equals(""))
			s = s.substring(0, s.length() - 2);

		return s;
	}

	/**
	 * isFloat comes from Updater; a value it rejects is stored as null instead of failing the row.
	 */
	private String validateFloat(String value) {
		return (isFloat(value) ? value : null);
	}

	/**
	 * BR and FR are the two readings types; mapRow handles every other code as an event.
	 */
	private void initCmdTypeMap() {
		cmdTypeMap = new HashMap<String, String>();
		cmdTypeMap.put("BR", msgResource.getMessage("Readings"));
		cmdTypeMap.put("FR", msgResource.getMessage("ReadingsWithSettings"));
		cmdTypeMap.put("UE", msgResource.getMessage("UserEvent"));
		cmdTypeMap.put("SE", msgResource.getMessage("SensorEvent"));
		cmdTypeMap.put("DE", msgResource.getMessage("DockEvent"));
		cmdTypeMap.put("IE", msgResource.getMessage("UnitEvent"));
		cmdTypeMap.put("FE", msgResource.getMessage("FleetManagerEvent"));
	}

	/**
	 * Event codes from field 3 of event rows; "-" maps to empty so a row without an event code
	 * stores an empty event column.
	 */
	private void initEventMap() {
		eventMap = new HashMap<String, String>();

		// user events:
		eventMap.put("PU", msgResource.getMessage("PowerUp"));
		eventMap.put("SD", msgResource.getMessage("Shutdown"));
		eventMap.put("BS", msgResource.getMessage("BumpStarted"));
		eventMap.put("CS", msgResource.getMessage("CalibrationStarted"));
		eventMap.put("CTS", msgResource.getMessage("ClearedTWASTEL"));
		eventMap.put("TFI", msgResource.getMessage("SelfTestFailIgnored"));
		eventMap.put("LAA", msgResource.getMessage("LowAlarmAcked"));
		eventMap.put("BDI", msgResource.getMessage("BumpDueIgnored"));
		eventMap.put("CDI", msgResource.getMessage("CalDueIgnored"));
		eventMap.put("AFI", msgResource.getMessage("AutoZeroFailIgnored"));
		eventMap.put("BFI", msgResource.getMessage("BumpFailIgnored"));
		eventMap.put("CFI", msgResource.getMessage("CalFailIgnored"));
		eventMap.put("LOA", msgResource.getMessage("LELOverLimitAcked"));
		eventMap.put("LDA", msgResource.getMessage("LatchedAlarmAcked"));
		eventMap.put("WRA", msgResource.getMessage("WatchdogResetAcked"));
		eventMap.put("AVBeepTestP",
				msgResource.getMessage("AVBeepTestPassed"));
		eventMap.put("AVBeepTestF",
				msgResource.getMessage("AVBeepTestFailed"));
		eventMap.put("AVBeepTestIgnore",
				msgResource.getMessage("AVBeepTestIgnored"));
		eventMap.put("AVLEDTestP", msgResource.getMessage("AVLEDTestPassed"));
		eventMap.put("AVLEDTestF", msgResource.getMessage("AVLEDTestFailed"));
		eventMap.put("AVLEDTestIgnore",
				msgResource.getMessage("AVLEDTestIgnored"));

		// sensor events:
		eventMap.put("ACL", msgResource.getMessage("COLowAlarmStarted"));
		eventMap.put("ACH", msgResource.getMessage("COHighAlarmStarted"));
		eventMap.put("ACT", msgResource.getMessage("COTWAAlarmStarted"));
		eventMap.put("ACS", msgResource.getMessage("COSTELAlarmStarted"));
		eventMap.put("ACO", msgResource.getMessage("COOLStarted"));
		eventMap.put("ACU", msgResource.getMessage("COULStarted"));
		eventMap.put("OEC", msgResource.getMessage("OLEndedCO"));
		eventMap.put("UEC", msgResource.getMessage("ULEndedCO"));

		eventMap.put("AHL", msgResource.getMessage("H2SLowAlarmStarted"));
		eventMap.put("AHH", msgResource.getMessage("H2SHighAlarmStarted"));
		eventMap.put("AHT", msgResource.getMessage("H2STWAAlarmStarted"));
		eventMap.put("AHS", msgResource.getMessage("H2SSTELAlarmStarted"));
		eventMap.put("AHO", msgResource.getMessage("H2SOLStarted"));
		eventMap.put("AHU", msgResource.getMessage("H2SULStarted"));
		eventMap.put("OEH", msgResource.getMessage("OLEndedH2S"));
		eventMap.put("UEH", msgResource.getMessage("ULEndedH2S"));

		eventMap.put("AOL", msgResource.getMessage("O2LowAlarmStarted"));
		eventMap.put("AOH", msgResource.getMessage("O2HighAlarmStarted"));
		eventMap.put("AOO", msgResource.getMessage("O2OLStarted"));
		eventMap.put("AOU", msgResource.getMessage("O2ULStarted"));
		eventMap.put("OEO", msgResource.getMessage("OLEndedO2"));
		eventMap.put("UEO", msgResource.getMessage("ULEndedO2"));

		eventMap.put("ALL", msgResource.getMessage("LELLowAlarmStarted"));
		eventMap.put("ALH", msgResource.getMessage("LELHighAlarmStarted"));
		eventMap.put("ALO", msgResource.getMessage("LELOLStarted"));
		eventMap.put("ALU", msgResource.getMessage("LELULStarted"));
		eventMap.put("OEL", msgResource.getMessage("OLEndedLEL"));
		eventMap.put("UEL", msgResource.getMessage("ULEndedLEL"));
		eventMap.put("AE", msgResource.getMessage("AlarmEnded"));

		// dock events
		eventMap.put("DMS", msgResource.getMessage("DockModeStarted"));
		// CHS and CHE also clear the log-type column in mapRow.
		eventMap.put("CHS", msgResource.getMessage("ChargingStarted"));
		eventMap.put("CHE", msgResource.getMessage("ChargingEnded"));

		eventMap.put("DUS", msgResource.getMessage("DatalogUploadStarted"));
		eventMap.put("DUE", msgResource.getMessage("DatalogUploadEnded"));
		eventMap.put("EU", msgResource.getMessage("EventsUploaded"));
		eventMap.put("CU", msgResource.getMessage("ConfigurationUpdated"));
		eventMap.put("DTC", msgResource.getMessage("DateTimeChanged"));

		// inst event
		eventMap.put("STS", msgResource.getMessage("SelfTestStarted"));
		eventMap.put("STP", msgResource.getMessage("SelfTestEndedPass"));
		eventMap.put("STF", msgResource.getMessage("SelfTestEndedFail"));
		eventMap.put("IE", msgResource.getMessage("InstrumentError"));
		eventMap.put("ASD", msgResource.getMessage("AutomaticShutdown"));

		eventMap.put("BLS", msgResource.getMessage("BatteryLowStarted"));
		eventMap.put("BNS", msgResource.getMessage("BatteryNormalStarted"));
		eventMap.put("BCS", msgResource.getMessage("BatteryCriticalStarted"));

		eventMap.put("LOP", msgResource.getMessage("LELOLProtect"));
		eventMap.put("WR", msgResource.getMessage("WatchdogReset"));

		eventMap.put("BEP", msgResource.getMessage("BumpEndedPass"));
		eventMap.put("BEF", msgResource.getMessage("BumpEndedFail"));
		eventMap.put("BET", msgResource.getMessage("BumpEndedTimedOut"));
		eventMap.put("BEA", msgResource.getMessage("BumpEndedAborted"));
		eventMap.put("CZS", msgResource.getMessage("CalZeroingStarted"));
		eventMap.put("CZP", msgResource.getMessage("CalZeroingEndedPass"));
		eventMap.put("CZF", msgResource.getMessage("CalZeroingEndedFail"));
		eventMap.put("CZT", msgResource.getMessage("CalZeroingEndedTimedOut"));
		eventMap.put("CZA", msgResource.getMessage("CalZeroingEndedAborted"));
		eventMap.put("CSS", msgResource.getMessage("CalSpanningStarted"));
		eventMap.put("CSP", msgResource.getMessage("CalSpanningEndedPass"));
		eventMap.put("CSF", msgResource.getMessage("CalSpanningEndedFail"));
		eventMap.put("CST",
				msgResource.getMessage("CalSpanningEndedTimedOut"));
		eventMap.put("CSA", msgResource.getMessage("CalSpanningEndedAborted"));
		eventMap.put("CSR", msgResource.getMessage("CalSpanningEndedPartial"));

		eventMap.put("IRCalLockIgnored",
				msgResource.getMessage("IRCalLockIgnored"));

		eventMap.put("EventLogCleared",
				msgResource.getMessage("EventLogCleared"));
		eventMap.put("BumpLogCleared", msgResource.getMessage("BumpLogCleared"));

		eventMap.put("AVBeepTestFailIgnored",
				msgResource.getMessage("AVBeepTestFailIgnored"));
		eventMap.put("AVLEDTestFailIgnored",
				msgResource.getMessage("AVLEDTestFailIgnored"));

		// fm events
		eventMap.put("AutoZeroStart", msgResource.getMessage("AutoZeroStart"));
		eventMap.put("AutoZeroEndP", msgResource.getMessage("AutoZeroEndPass"));
		eventMap.put("AutoZeroEndF", msgResource.getMessage("AutoZeroEndFail"));
		eventMap.put("AutoZeroEndA",
				msgResource.getMessage("AutoZeroEndAbort"));
		eventMap.put("CalibrationEnd",
				msgResource.getMessage("CalibrationEnd"));
		eventMap.put("FWU", msgResource.getMessage("FirmwareUploaded"));
		eventMap.put("RL", msgResource.getMessage("ResetLogs"));
		eventMap.put("RA", msgResource.getMessage("ResetAll"));
		eventMap.put("SNS", msgResource.getMessage("SerialNumberSet"));

		eventMap.put("-", "");
	}

	/**
	 * Status codes before the colon in unit and sensor status fields; these values carry no "; "
	 * because mapListing never joins them.
	 */
	private void initStatMap() {
		statMap = new HashMap<String, String>();
		// sensor & unit statuses
		statMap.put("Z", msgResource.getMessage("AutoZeroing"));
		statMap.put("SP", msgResource.getMessage("Spanning"));
		statMap.put("E", msgResource.getMessage("SelfTestError"));
		statMap.put("AE", msgResource.getMessage("SelfTestErrorAcked"));
		statMap.put("L", msgResource.getMessage("LowAlarm"));
		statMap.put("AL", msgResource.getMessage("LowAlarmAcked"));
		statMap.put("T", msgResource.getMessage("TWAAlarm"));
		statMap.put("S", msgResource.getMessage("STELAlarm"));
		statMap.put("H", msgResource.getMessage("HighAlarm"));
		statMap.put("M", msgResource.getMessage("MultiAlarm"));

		statMap.put("BT", msgResource.getMessage("BumpChecking"));

		statMap.put("DI", msgResource.getMessage("Disabled"));

		statMap.put("-", "");
	}

	/**
	 * Flags after the colon in sensor status fields, joined by mapListing.
	 */
	private void initSensorStatusMap() {
		sensorStatusMap = new HashMap<String, String>();
		// sensor & unit statuses
		sensorStatusMap.put("LD", msgResource.getMessage("latched") + "; ");
		sensorStatusMap
				.put("BF", msgResource.getMessage("lastBumpFailed") + "; ");
		sensorStatusMap
				.put("CF", msgResource.getMessage("lastCalFailed") + "; ");
		sensorStatusMap.put("-", "");
	}

	/**
	 * Flags after the colon in the unit status field; each value ends with "; " for the join in
	 * mapListing.
	 */
	private void initUnitStatusMap() {
		unitStatusMap = new HashMap<String, String>();
		// sensor & unit statuses
		unitStatusMap.put("CD", msgResource.getMessage("CalDue") + "; ");
		unitStatusMap
				.put("CI", msgResource.getMessage("CalDueIgnored") + "; ");
		unitStatusMap.put("BD", msgResource.getMessage("BumpDue") + "; ");
		unitStatusMap
				.put("BI", msgResource.getMessage("BumpDueIgnored") + "; ");
		unitStatusMap.put("CG", msgResource.getMessage("Charging") + "; ");
		unitStatusMap.put("BL", msgResource.getMessage("LowBattery") + "; ");
		unitStatusMap.put("BC",
				msgResource.getMessage("CriticalBattery") + "; ");
		unitStatusMap.put("CG", msgResource.getMessage("Charging") + "; ");

		unitStatusMap.put("AFI",
				msgResource.getMessage("AutoZeroFailedIgnored") + "; ");
		unitStatusMap.put("CFI",
				msgResource.getMessage("CalibrationFailedIgnored") + "; ");
		unitStatusMap.put("BFI",
				msgResource.getMessage("BumpFailedIgnored") + "; ");
		unitStatusMap.put("LDA",
				msgResource.getMessage("LatchedAlarmAcked") + "; ");

		unitStatusMap.put("AVBeepTestFailIgnored",
				msgResource.getMessage("AVBeepTestFailIgnored") + "; ");
		unitStatusMap.put("AVLEDTestFailIgnored",
				msgResource.getMessage("AVLEDTestFailIgnored") + "; ");
		unitStatusMap.put("-", "");
	}

	/**
	 * Language codes 0 to 6 from column 20 of FR rows.
	 */
	private void initLanguageMap() {
		languageMap = new HashMap<String, String>();
		languageMap.put("0", msgResource.getMessage("English"));
		languageMap.put("1", msgResource.getMessage("French"));
		languageMap.put("2", msgResource.getMessage("German"));
		languageMap.put("3", msgResource.getMessage("Spanish"));
		languageMap.put("4", msgResource.getMessage("Portuguese"));
		languageMap.put("5", msgResource.getMessage("Arabic"));
		languageMap.put("6", msgResource.getMessage("Chinese"));
		languageMap.put("-", "");
	}

	/**
	 * Unit option codes in column 18 of FR rows, joined by mapListing.
	 */
	private void initUnitOptionsMap() {
		unitOptionsMap = new HashMap<String, String>();
		unitOptionsMap.put("FD", msgResource.getMessage("FlipDisplay") + "; ");
		unitOptionsMap.put("CF", msgResource.getMessage("ConfidenceFlash")
				+ "; ");
		unitOptionsMap.put("SM", msgResource.getMessage("Stealth") + "; ");
		unitOptionsMap.put("SF", msgResource.getMessage("Safe") + "; ");
		unitOptionsMap.put("LA", msgResource.getMessage("LatchAlarms") + "; ");
		unitOptionsMap.put("SL", msgResource.getMessage("SafetyLock") + "; ");
		unitOptionsMap.put("CL", msgResource.getMessage("CalLock") + "; ");
		unitOptionsMap.put("FB", msgResource.getMessage("ForceBump") + "; ");
		unitOptionsMap.put("FC", msgResource.getMessage("ForceCal") + "; ");
		unitOptionsMap.put("CB", msgResource.getMessage("ConfidenceBeep")
				+ "; ");
		unitOptionsMap.put("-", "");
	}

	/**
	 * Per-sensor option codes in FR rows; ACGIH and OSHA cover the entries mapRow adds for sensors
	 * 0 and 1.
	 */
	private void initSensorOptMap() {
		sensorOptMap = new HashMap<String, String>();
		sensorOptMap.put("SD", msgResource.getMessage("SensorDisabled") + "; ");
		sensorOptMap.put("AZ", msgResource.getMessage("AutoZero") + "; ");
		sensorOptMap.put("LA", msgResource.getMessage("LowAlarmAck") + "; ");
		sensorOptMap.put("MM", msgResource.getMessage("mm/m3") + "; ");
		sensorOptMap.put("OS", msgResource.getMessage("OverSpan") + "; ");
		sensorOptMap.put("CH", msgResource.getMessage("%CH4") + "; ");
		sensorOptMap.put("O8", msgResource.getMessage("20.8Base") + "; ");
		sensorOptMap.put("ACGIH", msgResource.getMessage("ACGIH") + "; ");
		sensorOptMap.put("OSHA", msgResource.getMessage("OSHA") + "; ");
		sensorOptMap.put("-", "");
	}

	/**
	 * Deletes rows matching the first four values of row, which mapRow fills with serial, time,
	 * log-type text and the event or unit status text, and returns the count deleted. It runs on
	 * this class's db, which must be non-null: that holds only between the first mapRow and the
	 * end of update.
	 */
	@Override
	public int deleteRow(String[] row) throws SQLException {
		int i = 0;
		PreparedStatement pstmt = null;
		Connection conn = null;
		String del = "DELETE FROM AQDataLog WHERE "
				+ "SerialNumber=? AND LogTime=? AND LogType=? AND UnitStatus=?";
		try {
			conn = this.db.getConnection();
			pstmt = conn.prepareStatement(del);

			pstmt.setString(1, row[0]);
			pstmt.setString(2, row[1]);
			pstmt.setString(3, row[2]);
			pstmt.setString(4, row[3]);

			i = pstmt.executeUpdate();

		} finally {
			// closeStatement from Updater runs even when the delete throws.
			closeStatement(pstmt, conn);
		}
		return i;
	}
}
