/*
 * Converts a device's CO datalog into rows of the Connex1DataLog table, keeping one database for
 * each instrument serial number. update removes stale converter output, runs the external
 * converter unless conversion is turned off, and then passes the output file to the inherited
 * addToDB. mapRow is the override that turns one comma-separated line into a table row, using the
 * lookup maps and the column definitions that init loads when the object is built. update and
 * mapRow share lastSN and db: a new serial number in the data commits the previous database and
 * opens the next one, and update commits the last one and clears lastSN.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.DatalogDatabaseRepository;
import com.raldavo.fm.database.DeviceDatalogDatabaseImpl;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;


public class COLogUpdater extends Updater
{
    /**
     * Used only to localize the gas name written to row[3]; the code-to-text maps below use the
     * inherited msgResource instead.
     */
    private final static ResourceLocator guiMessageResource = MessageResourceFactory.getGUIMessageResource();

    public static final String STANDALONE = "COD2F";

    public static final String DOCK = "CODD2F";

    /**
     * Base name of the converter output; update puts the dock serial in front of it, so dockSN
     * "ABC" gives "ABCCOd.fm" and an empty dockSN gives "COd.fm".
     */
    private static final String CODataLogFile = "COd.fm";

    /**
     * Static, so all instances share it, and each constructor reloads it. mapRow takes half its
     * length as the row width, so an array of 62 entries gives 31 columns.
     */
    private static String[] CODcolumns;

    /**
     * Each map is filled once by init with localized text keyed by the CSV code. Every map except
     * this one maps "-" to an empty string.
     */
    private Map<String, String> cmdTypeMap;

    private Map<String, String> statMap;

    private Map<String, String> eventMap;

    private Map<String, String> unitStatusMap;

    private Map<String, String> unitOptionsMap;

    private Map<String, String> languageMap;

    private Map<String, String> sensorOptMap;

    private Map<String, String> sensorStatusMap;

    /**
     * Serial number of the rows now being mapped; the empty string means no per-serial database
     * has been opened yet in this run.
     */
    private String lastSN = "";

    /**
     * Database of the current serial number, opened by mapRow. It stays null until a line is
     * mapped, which is why update checks it before committing.
     */
    private Database db;

    /**
     * When true, update neither deletes nor regenerates the output file and reads whatever file is
     * already in the output directory.
     */
    private boolean noCvt = false;

    /**
     * Passed to runConverter; the boolean constructor never sets it, so it stays null there.
     */
    private String conversionType;

    /**
     * Index into the raw fields, not the row. On event lines, which are the only lines that reach
     * its use, this field holds the event code.
     */
    private static final int UNIT_STAT_COL = 5;


    /**
     * Creates an updater that runs the converter with the given conversion type before loading the
     * output.
     */
    public COLogUpdater(final Database db, String conversionType) throws SQLException {
        super(db);
        this.conversionType = conversionType;
        init();
    }

    /**
     * The flag is stored directly in noCvt, so passing true skips conversion and reloads an
     * existing output file.
     */
    public COLogUpdater(final Database db, boolean cvt) throws SQLException {
        super(db);
        noCvt = cvt;
        init();
    }

    /**
     * Column definitions load first. If reading them throws IOException, the error is logged,
     * CODcolumns keeps its previous value, and the maps are still built.
     */
    private void init() {
        try {
            CODcolumns = DBTableMgr.getTableColumnDefinitions("Connex1DataLog");
        } catch (IOException error) {
            log.error("Error loading column definition file!", error);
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
    public String update(String inputFile) throws SQLException {
        // Uses an empty dock serial, so the output file is plain "COd.fm".
        return update(inputFile, "");
    }

    /**
     * The result string is either a converter failure code or whatever addToDB returns.
     */
    public String update(String inputFile, String dockSN) throws SQLException {
        log.info("COLogConverter about to update CO data logs for:" + inputFile);

        String outFile = dockSN + CODataLogFile;
        File outDirectory = new File(CvtProcRunner.outDir);
        // Deleting old output before conversion keeps a failed run from loading an earlier file.
        // It is skipped when conversion is off, because that file is then the input.
        if (!noCvt) {
            File existingOut = new File(outDirectory, outFile);
            if (existingOut.exists()) {
                existingOut.delete();
            }
        }
        // The missing-directory case is reported as "cvtRunError" before the converter is tried.
        if (!outDirectory.exists()) {
            log.error("output directory doesn't exist:"+CvtProcRunner.outDir);
            return "cvtRunError";
        }

        if (!noCvt) {
            // Any converter result other than "good" is passed straight back to the caller, and
            // nothing is loaded.
            String cvtResult = runConverter(conversionType, inputFile, outFile);
            if (!cvtResult.equals("good")) {
                return cvtResult;
            }
        }

        // mapRow opens and commits the per-serial databases while this runs. Every serial except
        // the last is already committed when it returns.
        String result = addToDB(outFile);

        // Device registration, the final commit and the contents update happen only when at least
        // one row was added. They all use lastSN, which at this point is the last serial seen.
        if (numRowsAdded > 0) {
            addDevice(lastSN, Devices.getText(Devices.C1));
            if(db!=null) {
                db.commit();
                Devices.enableDevice(Devices.C1);
            }
            DeviceDatalogDatabaseImpl.updateContentsFile(db,Devices.getText(Devices.C1),lastSN);
        }
        // Clearing lastSN makes the first line of the next update open a database again, even when
        // it has the same serial.
        lastSN = "";
        return result;
    }


    @Override
    protected String[] mapRow(final String csvLine) throws SQLException {
        // String.split drops trailing empty strings, so a line that ends in commas yields fewer
        // fields, and later indexes can then go out of range.
        String[] raw = csvLine.split(",");

        for (int i = 0; i < raw.length; i++) {
            // A field of "None" becomes "0". Event parameters then count as absent, and threshold
            // fields parse as integers.
            if (raw[i].equals("None")) {
                raw[i] = "0";
            }
        }
        log.debug("CO datalog line:"+csvLine);

        // Serial numbers are compared line by line, so lines for one serial should be next to each
        // other. Each switch commits and reopens a database.
        if (!lastSN.equals(raw[0])) {
            // Commits the previous serial's database before switching. On the first line lastSN is
            // still the initial empty string, so there is nothing to commit yet.
            if (lastSN != "") {
                if(db!=null) {
                    db.commit();
                }
            }
            lastSN = raw[0];

            db = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(Devices.getText(Devices.C1),lastSN);

            // A new inserter is bound to the newly opened database, using the LogTime_idx index on
            // LogTime.
            di = new DatabaseInserter(db);
            di.prepare("Connex1DataLog", CODcolumns, DBTableMgr.getConstraints("Connex1DataLog"),
                    "LogTime_idx", new String[] { "LogTime" });
        }

        int numColumns = CODcolumns.length / 2;
        String[] row = new String[numColumns];
        row[0] = raw[0];
        row[1] = raw[1];
        String logType = raw[2];
        // An unknown log type gives null here. Every type other than BR and FR falls through to
        // the event branch below.
        row[2] = cmdTypeMap.get(logType);

        String gasName = raw[3];

        row[3] = guiMessageResource.getMessage(gasName);

        row[4] = raw[4];

        // Reading lines. BR fills columns 0 to 12; FR also fills the settings columns 15 to 30.
        if ((logType.equals("BR")) || (logType.equals("FR"))) {
            // Each status field must contain a colon: a code before it and a colon-separated list
            // after it, with "-" meaning no list. For example, "L:CD:BL" maps "L" through statMap
            // and "CD:BL" through unitStatusMap, giving "low text (due text; battery text)".
            String[] status = raw[5].split(":", 2);
            row[5] = statMap.get(status[0]);

            if (!status[1].equals("-")) {
                row[5] += " (" + mapListing(status[1], unitStatusMap) + ")";
            }

            status = raw[6].split(":", 2);
            row[6] = statMap.get(status[0]);

            if (!status[1].equals("-")) {
                row[6] += " (" + mapListing(status[1], sensorStatusMap) + ")";
            }

            // validateFloat turns any field that isFloat rejects into null instead of failing the
            // row.
            row[7] = validateFloat(raw[7]);
            row[8] = validateFloat(raw[8]);
            row[9] = validateFloat(raw[9]);

                // For O2 the unit becomes "%O2" and columns 8 and 9 are cleared after validation.
                // All other gases use "ppm".
                if (gasName.equals("O2")) {
                    row[10] = "%O2";
                    row[8] = null;
                    row[9] = null;
                } else {
                    row[10] = "ppm";
                }
            row[11] = validateFloat(raw[10]);
            row[12] = validateFloat(raw[11]);

            // A BR line stops here, so columns 13 and above stay null.
            if (logType.equals("BR"))
            {
                return row;
            }

            // Column 13 is set to null, and column 14 is never set on reading lines.
            row[13] = null;

            row[15] = mapListing(raw[12], unitOptionsMap);
            // ACGIH is added to the sensor options of a non-O2 sensor unless they already end with
            // OSHA. "-" becomes "ACGIH", and "AZ" becomes "AZ:ACGIH".
            if ((!gasName.equals("O2")) && (!raw[13].endsWith("OSHA"))) {
                if (raw[13].equals("-"))
                {
                    raw[13] = "ACGIH";
                }
                else
                {
                    raw[13] = raw[13].concat(":ACGIH");
                }
            }
            row[16] = mapListing(raw[13], sensorOptMap);

            row[17] = raw[14];
            row[18] = languageMap.get(raw[15]);
            row[19] = "";
            row[20] = "";
            // Both fields are decoded as hex into UTF-16LE text. If the first decode fails, both
            // stay empty; if only the second fails, the first keeps its text. DecoderException is
            // swallowed, and other exceptions are logged.
            try {
                row[19] = new String(new Hex().decode(raw[16].getBytes()), "UTF-16LE").trim();
                row[20] = new String(new Hex().decode(raw[17].getBytes()), "UTF-16LE").trim();
            } catch (DecoderException error) {
            } catch (Exception error) {
                log.error("Error: ", error);
            }
            row[21] = raw[18];
            row[22] = raw[19];
            row[23] = raw[20];
            row[24] = raw[21];
            row[25] = raw[22];
            row[26] = raw[23];
            row[27] = raw[24];
            row[28] = raw[25];

            // These two fields must parse as integers. A value above 3400 is stored as null, and
            // 3400 itself is kept.
            if (Integer.valueOf(raw[26]).intValue() > 3400) {
                row[29] = null;
            } else {
                row[29] = raw[26];
            }
            if (Integer.valueOf(raw[27]).intValue() > 3400) {
                row[30] = null;
            } else {
                row[30] = raw[27];
            }


            // For O2 these copied fields are cleared again after the copy.
            if (gasName.equals("O2")) {
                row[23] = null;
                row[24] = null;
                row[25] = null;
                row[26] = null;

            }

            return row;
        }

        // Event lines. Here raw[5] is the event code and raw[6] its parameter, where "0" means
        // none.
        row[5] = eventMap.get(raw[5]);
        String eventParameter = raw[6];

        if (!eventParameter.equals("0")) {
            if (!(raw[5].equals("TextToLM")) && !(raw[5].equals("TextFromLM"))) {
                // Zeroing-end codes such as CZEP and AutoZeroEndF put the parameter into column
                // 14. Codes starting with CSE, including CSER, put it into column 13. Any other
                // code gets the parameter added in brackets, for example "PowerUp [5]".
                if ((raw[5].startsWith("CZE")) || (raw[5].startsWith("AutoZeroEnd"))) {
                    row[14] = eventParameter;
                } else if (raw[5].startsWith("CSE")) {
                    row[13] = eventParameter;
                } else {
                    row[5] = row[5] + " [" + eventParameter + "]";
                }
            } else {
                // Text events carry the parameter as hex of UTF-16LE text. If decoding fails, the
                // error is logged and row[5] keeps only the event text.
                try {
                    row[5] = row[5] + " [" + new String(new Hex().decode(eventParameter.getBytes()),"UTF-16LE").trim() + "]";
                } catch (UnsupportedEncodingException error) {
                    log.error("Error: ", error);
                } catch (DecoderException error) {
                    log.error("Error: ", error);
                }
            }
        }

        // Charging start and end lines get an empty log type instead of the mapped one.
        if ((raw[UNIT_STAT_COL].equals("CHS")) || (raw[UNIT_STAT_COL].equals("CHE"))) {
            row[2] = "";
        }
        return row;
    }

    /**
     * Turns a colon-separated list of codes into text. Each mapped value is expected to end in ";
     * ", so "FD:CB" gives "flip text; beep text" after the last two characters are cut. "-" maps
     * to "", so it gives an empty result and nothing is cut.
     */
    private String mapListing(final String listing, final Map<String, String> mapping) {
        String[] sItems = listing.split(":");

        String result = "";
        for (int item = 0; item < sItems.length; item++) {
            // Unknown codes are logged and skipped, so a list of only unknown codes gives an empty
            // string.
            if (!mapping.containsKey(sItems[item])) {
                log.error("unknown item read from csv file (Connex1 log)" + sItems[item]);
            } else {
                result = result.concat(mapping.get(sItems[item]));
            }
        }

        // drop the trailing "; " separator
        if (!result.equals("")) {
            result = result.substring(0, result.length() - 2);
        }

        return result;
    }

    /**
     * Returns the value unchanged if isFloat accepts it and null otherwise, so bad numbers are
     * stored as nulls.
     */
    private String validateFloat(final String value) {
        if (!isFloat(value)) {
            return null;
        }
        return value;
    }

    /**
     * BR and FR send a line down the readings branch in mapRow; the other codes are treated as
     * events. No "-" entry exists here.
     */
    private void initCmdTypeMap() {
        cmdTypeMap = new HashMap<String, String>();
        cmdTypeMap.put("BR", msgResource.getMessage("Readings"));
        cmdTypeMap.put("FR", msgResource.getMessage("ReadingsWithSettings"));
        cmdTypeMap.put("UE", msgResource.getMessage("UserEvent"));
        cmdTypeMap.put("SE", msgResource.getMessage("SensorEvent"));
        cmdTypeMap.put("DE", msgResource.getMessage("IntelliDoXEvent"));
        cmdTypeMap.put("IE", msgResource.getMessage("UnitEvent"));
        cmdTypeMap.put("FE", msgResource.getMessage("FleetManagerEvent"));
    }

    /**
     * Keys are the raw event codes in field 5. mapRow also matches some of them by prefix (CZE,
     * CSE, AutoZeroEnd) or exactly (TextToLM, TextFromLM, CHS, CHE).
     */
    private void initEventMap() {
        eventMap = new HashMap<String, String>();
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
        eventMap.put("AVBeepTestP", msgResource.getMessage("AVBeepTestPassed"));
        eventMap.put("AVBeepTestF", msgResource.getMessage("AVBeepTestFailed"));
        eventMap.put("AVBeepTestIgnore", msgResource.getMessage("AVBeepTestIgnored"));
        eventMap.put("AVLEDTestP", msgResource.getMessage("AVLEDTestPassed"));
        eventMap.put("AVLEDTestF", msgResource.getMessage("AVLEDTestFailed"));
        eventMap.put("AVLEDTestIgnore", msgResource.getMessage("AVLEDTestIgnored"));
        eventMap.put("AVVibratorTestP", msgResource.getMessage("AVVibratorTestPassed"));
        eventMap.put("AVVibratorTestF", msgResource.getMessage("AVVibratorTestFailed"));
        eventMap.put("AVVibratorTestIgnore", msgResource.getMessage("AVVibratorTestIgnored"));
        eventMap.put("AVIntelliFlashTestP", msgResource.getMessage("AVIntelliFlashTestPassed"));
        eventMap.put("AVIntelliFlashTestF", msgResource.getMessage("AVIntelliFlashTestFailed"));
        eventMap.put("AVIntelliFlashTestIgnore", msgResource.getMessage("AVIntelliFlashTestIgnored"));
        eventMap.put("AlarmStartL", msgResource.getMessage("LowAlarmStarted"));
        eventMap.put("AlarmStartH", msgResource.getMessage("HighAlarmStarted"));
        eventMap.put("AlarmStartT", msgResource.getMessage("TWAAlarmStarted"));
        eventMap.put("AlarmStartS", msgResource.getMessage("STELAlarmStarted"));
        eventMap.put("AlarmStartO", msgResource.getMessage("OLStarted"));
        eventMap.put("AlarmStartU", msgResource.getMessage("ULStarted"));
        eventMap.put("OE", msgResource.getMessage("OLEnded"));
        eventMap.put("UE", msgResource.getMessage("ULEnded"));
        eventMap.put("AE", msgResource.getMessage("AlarmEnded"));
        eventMap.put("DMS", msgResource.getMessage("DockModeStarted"));
        eventMap.put("CHS", msgResource.getMessage("ChargingStarted"));
        eventMap.put("CHE", msgResource.getMessage("ChargingEnded"));
        eventMap.put("DUS", msgResource.getMessage("DatalogUploadStarted"));
        eventMap.put("DUE", msgResource.getMessage("DatalogUploadEnded"));
        eventMap.put("EU", msgResource.getMessage("EventsUploaded"));
        eventMap.put("CU", msgResource.getMessage("ConfigurationUpdated"));
        eventMap.put("DTC", msgResource.getMessage("DateTimeChanged"));
        eventMap.put("PanicAlarmStartLM", msgResource.getMessage("PanicAlarmStartLM"));
        eventMap.put("PanicAlarmStartMandown", msgResource.getMessage("PanicAlarmStartMandown"));
        eventMap.put("PanicAlarmEnd", msgResource.getMessage("PanicAlarmEnd"));
        eventMap.put("TextToLM", msgResource.getMessage("TextToLM"));
        eventMap.put("TextFromLM", msgResource.getMessage("TextFromLM"));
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
        eventMap.put("CZEP", msgResource.getMessage("CalZeroingEndedPass"));
        eventMap.put("CZEF", msgResource.getMessage("CalZeroingEndedFail"));
        eventMap.put("CZET", msgResource.getMessage("CalZeroingEndedTimedOut"));
        eventMap.put("CZEA", msgResource.getMessage("CalZeroingEndedAborted"));
        eventMap.put("CSS", msgResource.getMessage("CalSpanningStarted"));
        eventMap.put("CSEP", msgResource.getMessage("CalSpanningEndedPass"));
        eventMap.put("CSEF", msgResource.getMessage("CalSpanningEndedFail"));
        eventMap.put("CSET", msgResource.getMessage("CalSpanningEndedTimedOut"));
        eventMap.put("CSEA", msgResource.getMessage("CalSpanningEndedAborted"));
        eventMap.put("CSER", msgResource.getMessage("CalSpanningEndedPartial"));
        eventMap.put("IRCalLockIgnored", msgResource.getMessage("IRCalLockIgnored"));
        eventMap.put("EventLogCleared", msgResource.getMessage("EventLogCleared"));
        eventMap.put("BumpLogCleared", msgResource.getMessage("BumpLogCleared"));
        eventMap.put("AVBeepTestFailIgnored", msgResource.getMessage("AVBeepTestFailIgnored"));
        eventMap.put("AVLEDTestFailIgnored", msgResource.getMessage("AVLEDTestFailIgnored"));
        eventMap.put("VibrationTestFailIgnored", msgResource.getMessage("VibrationTestFailIgnored"));
        eventMap.put("AutoZeroStart", msgResource.getMessage("AutoZeroStart"));
        eventMap.put("AutoZeroEndP", msgResource.getMessage("AutoZeroEndPass"));
        eventMap.put("AutoZeroEndF", msgResource.getMessage("AutoZeroEndFail"));
        eventMap.put("AutoZeroEndA", msgResource.getMessage("AutoZeroEndAbort"));
        eventMap.put("CalibrationEnd", msgResource.getMessage("CalibrationEnd"));
        eventMap.put("FWU", msgResource.getMessage("FirmwareUploaded"));
        eventMap.put("RL", msgResource.getMessage("ResetLogs"));
        eventMap.put("RA", msgResource.getMessage("ResetAll"));
        eventMap.put("SNS", msgResource.getMessage("SerialNumberSet"));
        eventMap.put("-", "");
    }

    /**
     * Keys are the part before the colon in the unit and sensor status fields of reading lines.
     */
    private void initStatMap() {
        statMap = new HashMap<String, String>();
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
     * Values end in "; " because mapListing cuts those last two characters from the joined text.
     */
    private void initSensorStatusMap() {
        sensorStatusMap = new HashMap<String, String>();
        sensorStatusMap.put("LD", msgResource.getMessage("latched") + "; ");
        sensorStatusMap.put("BF", msgResource.getMessage("lastBumpFailed") + "; ");
        sensorStatusMap.put("CF", msgResource.getMessage("lastCalFailed") + "; ");
        sensorStatusMap.put("-", "");
    }

    /**
     * Used for the list after the colon in the unit status field; a key that is put twice keeps
     * the last value.
     */
    private void initUnitStatusMap() {
        unitStatusMap = new HashMap<String, String>();
        unitStatusMap.put("CD", msgResource.getMessage("CalDue") + "; ");
        unitStatusMap.put("CI", msgResource.getMessage("CalDueIgnored") + "; ");
        unitStatusMap.put("BD", msgResource.getMessage("BumpDue") + "; ");
        unitStatusMap.put("BI", msgResource.getMessage("BumpDueIgnored") + "; ");
        unitStatusMap.put("CG", msgResource.getMessage("Charging") + "; ");
        unitStatusMap.put("BL", msgResource.getMessage("LowBattery") + "; ");
        unitStatusMap.put("BC", msgResource.getMessage("CriticalBattery") + "; ");
        unitStatusMap.put("CG", msgResource.getMessage("Charging") + "; ");
        unitStatusMap.put("AFI", msgResource.getMessage("AutoZeroFailedIgnored") + "; ");
        unitStatusMap.put("CFI", msgResource.getMessage("CalibrationFailedIgnored") + "; ");
        unitStatusMap.put("BFI", msgResource.getMessage("BumpFailedIgnored") + "; ");
        unitStatusMap.put("LDA", msgResource.getMessage("LatchedAlarmAcked") + "; ");
        unitStatusMap.put("AVBeepTestFailIgnored", msgResource.getMessage("AVBeepTestFailIgnored") + "; ");
        unitStatusMap.put("AVLEDTestFailIgnored", msgResource.getMessage("AVLEDTestFailIgnored") + "; ");
        unitStatusMap.put("-", "");
    }

    /**
     * Keys are numeric strings from field 15 of FR lines; an unknown code gives null in column 18.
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
     * Used for field 12 of FR lines; values end in "; " for mapListing.
     */
    private void initUnitOptionsMap() {
        unitOptionsMap = new HashMap<String, String>();
        unitOptionsMap.put("FD", msgResource.getMessage("FlipDisplay") + "; ");
        unitOptionsMap.put("CF", msgResource.getMessage("ConfidenceFlash") + "; ");
        unitOptionsMap.put("SM", msgResource.getMessage("Stealth") + "; ");
        unitOptionsMap.put("SF", msgResource.getMessage("Safe") + "; ");
        unitOptionsMap.put("LA", msgResource.getMessage("LatchAlarms") + "; ");
        unitOptionsMap.put("SL", msgResource.getMessage("SafetyLock") + "; ");
        unitOptionsMap.put("CL", msgResource.getMessage("CalLock") + "; ");
        unitOptionsMap.put("FB", msgResource.getMessage("ForceBump") + "; ");
        unitOptionsMap.put("FC", msgResource.getMessage("ForceCal") + "; ");
        unitOptionsMap.put("CB", msgResource.getMessage("ConfidenceBeep") + "; ");
        unitOptionsMap.put("-", "");
    }

    /**
     * Includes ACGIH and OSHA, because mapRow may append ":ACGIH" before looking these codes up.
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
     * Deletes the rows whose four key columns match row[0] to row[3], bound in that order to
     * SerialNumber, LogTime, LogType and UnitStatus. Returns the number of rows removed. It uses
     * the current per-serial db, so it needs mapRow to have opened one first.
     */
    @Override
    public int deleteRow(String[] row) throws SQLException {
        int numberUpdated = 0;
        PreparedStatement preparedStatement = null;
        Connection connection = null;

        String sql = "DELETE FROM Connex1DataLog "
                + "WHERE SerialNumber=?"
                + " AND LogTime=?"
                + " AND LogType=?"
                + " AND UnitStatus=?";
        try {
            connection = db.getConnection();
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1, row[0]);
            preparedStatement.setString(2, row[1]);
            preparedStatement.setString(3, row[2]);
            preparedStatement.setString(4, row[3]);
            numberUpdated = preparedStatement.executeUpdate();
        } finally {
            // Closing in finally releases the statement and connection even when the delete
            // throws.
            closeStatement(preparedStatement, connection);
        }
        return numberUpdated;
    }
}
