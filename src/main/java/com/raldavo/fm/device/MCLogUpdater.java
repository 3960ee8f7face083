/*
 * Converts MC data log output into the MCDataLog table, with one datalog database per device
 * serial. update deletes the previous MCd.fm, runs the converter with type MCD2F unless noCvt is
 * set, and passes MCd.fm to the inherited addToDB. mapRow maps each comma-separated line to a row;
 * on a serial change it commits, records and shuts down the previous serial's database, then opens
 * the new one with a fresh DatabaseInserter. update finishes the last serial the same way and
 * resets lastSN, so the next file starts with no serial.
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

public class MCLogUpdater extends Updater
{
    // Constants
    private static final String MCDataLogFile = "MCd.fm";

    /**
     * Static, so each instance's init overwrites it; it stays null if the definition file can't be
     * read, and mapRow's row sizing then throws NullPointerException.
     */
    private static String[] MCDcolumns;

    private Map<String, String> cmdTypeMap;
    private Map<String, String> MCStatMap;
    private Map<String, String> ucStatMap;
    private Map<String, String> ovStatMap;
    private Map<String, String> unitOptionsMap;
    private Map<String, String> languageMap;
    private Map<String, String> configMap;
    private Map<String, String> genericMap;
    /**
     * Serial of the rows being written; while empty, a serial change closes nothing.
     */
    private String lastSN = "";

    /**
     * Opened by mapRow for each serial and shut down on the next serial change or at the end of
     * update.
     */
    private Database db;

    /**
     * When true, update keeps the existing MCd.fm and imports it without running the converter.
     */
    private boolean noCvt = false;

    public MCLogUpdater(Database db) throws SQLException
    {
        super(db);
        init();
    }

    /**
     * Uses the superclass's implicit no-argument constructor.
     */
    public MCLogUpdater() throws SQLException
    {
        init();
    }

    /**
     * The cvt argument is stored as noCvt, so true skips conversion.
     */
    public MCLogUpdater(Database db, boolean cvt) throws SQLException
    {
        super(db);
        noCvt = cvt;
        init();
    }

    /**
     * A failed definition load is only logged; the code maps are filled regardless.
     */
    private void init()
    {
        try
        {
            MCDcolumns = DBTableMgr.getTableColumnDefinitions("MCDataLog");
        }
        catch (IOException e)
        {
            log.error("Error loading column definition file!", e);
        }

        initCmdTypeMap();
        initMCStatMap();
        initUcStatMap();
        initOvStatMap();
        initUnitOptionsMap();
        initLanguageMap();
        initConfigMap();
        initGenericMap();
    }

    @Override
    public String update(String inputFile) throws SQLException
    {
        // Always uses the fixed file MCd.fm and type MCD2F. Returns "cvtRunError" if the output
        // directory is missing, the converter's result if it isn't "good", otherwise addToDB's
        // result.
        log.info("MCLogConverter about to update MC Data logs for:" + inputFile);

        String conversionType = "MCD2F";

        // delete previous DeviceComConverter output file of this type and name, if any
        File od = new File(CvtProcRunner.outDir);
        // Removing the old file first means only this run's converter output gets imported; with
        // noCvt that file is the input and stays.
        if (!noCvt)
        {
            File mcd = new File(od, MCDataLogFile);
            if (mcd.exists())
                mcd.delete();
        }

        if (!od.exists())
        {
            log.error("output directory doesn't exist:" + CvtProcRunner.outDir);
            return "cvtRunError";
        }

        if (!noCvt)
        {
            String cvtResult = runConverter(conversionType, inputFile);
            if (!cvtResult.equals("good"))
                return cvtResult;
        }

        String result = addToDB(MCDataLogFile);

        // Commit and device enabling happen whenever a database was opened, even with no new rows;
        // the contents file is updated only when rows were added.
        if (db != null)
        {
            db.commit();
            Devices.enableDevice(Devices.MC);
        }
        if (numRowsAdded > 0)
            DeviceDatalogDatabaseImpl.updateContentsFile(db, Devices.getText(Devices.MC), lastSN);
        // Cleared so the next file's first line is treated as a new serial rather than continuing
        // this one.
        lastSN = "";

        // Shut down only after the commit and contents update, which both receive db.
        if (db != null)
            db.cleanShutdown();
        return result;
    }

    // map fields to the data logs
    @Override
    protected String[] mapRow(String csvLine) throws SQLException
    {
        // raw[0] is the serial, raw[1] the log type, raw[2] the log time, raw[3] the device count;
        // later fields depend on the type.
        String[] raw = csvLine.split(",");

        if (!lastSN.equals(raw[0]))    //serial number changed
        {
            // Skipped on a file's first line; commit and the contents update run before
            // cleanShutdown so both still have an open database.
            if (lastSN != "" && db != null)
            {
                db.commit();
                DeviceDatalogDatabaseImpl.updateContentsFile(db, Devices.getText(Devices.MC), lastSN);
                db.cleanShutdown();
            }
            lastSN = raw[0];

            // create the data logs instance
            db = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(Devices.getText(Devices.MC), lastSN);
            // Each serial gets its own inserter on MCDataLog, prepared with the LogTime_idx index
            // on LogTime.
            di = new DatabaseInserter(db);
            di.prepare("MCDataLog", MCDcolumns, DBTableMgr.getConstraints("MCDataLog"), "LogTime_idx",
                new String[]{"LogTime"});
        }

        // Row width is half the definition length, e.g. 60 entries give 30 slots.
        String[] row = new String[MCDcolumns.length / 2];
        row[0] = raw[0]; //serial number
        row[1] = cmdTypeMap.get(raw[1]); //log type
        row[2] = raw[2]; //log time
        row[3] = raw[3]; //device count
        // Caps counts of ten or more characters at "1000000000".
        if (row[3].length() > 9)
            row[3] = "1000000000";

        if (raw[1].equals("GR"))
        {
            // First character picks the alarm text, null if unlisted; any second character sets
            // row[5] to Yes.
            row[4] = MCStatMap.get(raw[4].substring(0, 1));  //alarm status
            if (raw[4].length() == 2)
                row[5] = msgResource.getMessage("Yes");
            else
                row[5] = msgResource.getMessage("No");


            // row[i] takes raw[i-1] for slots 6 to 13, with non-numeric values nulled.
            for (int i = 6; i < 14; i++)
            {       //real measurements
                if (!isFloat(raw[i - 1]))
                {
                    raw[i - 1] = null;
                }
                row[i] = raw[i - 1];
            }

            for (int i = 14; i < MCDcolumns.length / 2; i++)
            {         //following measurements
                row[i] = null;                //empty measurements
            }
        }
        else if (raw[1].equals("ST"))
        {
            for (int i = 4; i < 14; i++)
                row[i] = null;

            // Slots 14 to 17 read raw[4] to raw[7] through ucStatMap.
            for (int i = 14; i < 18; i++)
                row[i] = ucStatMap.get(raw[i - 10]);

            row[18] = ovStatMap.get(raw[8]);

            for (int i = 19; i < MCDcolumns.length / 2; i++)
                row[i] = null;                //empty measurements
        }
        else if (raw[1].equals("UO"))
        {
            for (int i = 4; i < 19; i++)
                row[i] = null;

            // Each colon-separated code adds its message plus "; ", e.g. "CB:FC"; an unknown code
            // makes concat throw NullPointerException.
            String[] uOpts = raw[4].split(":");
            row[19] = "";
            for (int opt = 0; opt < uOpts.length; opt++)
            {
                row[19] = row[19].concat(unitOptionsMap.get(uOpts[opt]));
            }

            row[20] = languageMap.get(raw[5]);

            for (int i = 21; i < MCDcolumns.length / 2; i++)
                row[i] = null;
        }
        else if (raw[1].endsWith("O"))
        {
            // Covers types ending in O other than UO, such as HO, CO, OO and LO.
            for (int i = 4; i < 21; i++)
                row[i] = null;

            row[21] = configMap.get(raw[4]);

            // row[i] reads raw[i-17]: row[22] from raw[5], row[26] from raw[9]; only slots 26 and
            // above are nulled when non-numeric.
            for (int i = 22; i < MCDcolumns.length / 2; i++)
            {
                if ((i >= 26) && (!isFloat(raw[i - 17])))
                    raw[i - 17] = null;
                row[i] = raw[i - 17];
            }

            // For LO and OO the last three slots are cleared, e.g. slots 27 to 29 of 30.
            if (raw[1].equals("LO") || raw[1].equals("OO"))
            {
                for (int i = 1; i < 4; i++)
                    row[MCDcolumns.length / 2 - i] = null;
            }

        }
        else
        {
            for (int i = 4; i < MCDcolumns.length / 2; i++)
                row[i] = null;


        }

        // Empty rather than null so deleteRow's UnitOptions=? can match; SQL equality with NULL is
        // never true.
        if (!raw[1].equals("UO"))
            row[19] = "";

        return row;
    }

    /**
     * Each map turns a device code into a msgResource message; "-" gives an empty string.
     */
    private void initCmdTypeMap()
    {
        cmdTypeMap = new HashMap<String, String>();

        cmdTypeMap.put("GR", msgResource.getMessage("Readings"));
        cmdTypeMap.put("GZ", msgResource.getMessage("Readings"));
        cmdTypeMap.put("PU", msgResource.getMessage("PowerUp"));
        cmdTypeMap.put("SD", msgResource.getMessage("Shutdown"));
        cmdTypeMap.put("UO", msgResource.getMessage("UnitOptions"));
        cmdTypeMap.put("HO", msgResource.getMessage("H2SOptions"));
        cmdTypeMap.put("CO", msgResource.getMessage("COOptions"));
        cmdTypeMap.put("OO", msgResource.getMessage("O2Options"));
        cmdTypeMap.put("LO", msgResource.getMessage("LELOptions"));
        cmdTypeMap.put("ST", msgResource.getMessage("Status"));

    }

    private void initMCStatMap()
    {
        MCStatMap = new HashMap<String, String>();
        MCStatMap.put("D", msgResource.getMessage("DownscaleAlarm"));
        MCStatMap.put("T", msgResource.getMessage("TWAAlarm"));
        MCStatMap.put("S", msgResource.getMessage("STELAlarm"));
        MCStatMap.put("L", msgResource.getMessage("LOWAlarm"));
        MCStatMap.put("H", msgResource.getMessage("HIGHAlarm"));
        MCStatMap.put("M", msgResource.getMessage("MultiAlarm"));
        MCStatMap.put("B", msgResource.getMessage("BatteryLow"));
        MCStatMap.put("Z", msgResource.getMessage("AutoZeroing"));
        MCStatMap.put("C", msgResource.getMessage("Calibrating"));
        MCStatMap.put("-", "");
    }

    private void initUcStatMap()
    {
        ucStatMap = new HashMap<String, String>();
        ucStatMap.put("CD", msgResource.getMessage("CalDue"));
        ucStatMap.put("BF", msgResource.getMessage("BumpFail"));
        ucStatMap.put("SF", msgResource.getMessage("SelfTestFail"));
        ucStatMap.put("ZF", msgResource.getMessage("ZeroFault"));
        ucStatMap.put("CF", msgResource.getMessage("CalFault"));
        ucStatMap.put("-", "");
    }

    private void initOvStatMap()
    {
        ovStatMap = new HashMap<String, String>();
        ovStatMap.put("NC", msgResource.getMessage("NotCharging"));
        ovStatMap.put("CG", msgResource.getMessage("Charging"));
        ovStatMap.put("CD", msgResource.getMessage("Charged"));
        ovStatMap.put("AC", msgResource.getMessage("AbortedCal"));
        ovStatMap.put("-", "");
    }

    private void initUnitOptionsMap()
    {
        unitOptionsMap = new HashMap<String, String>();
        unitOptionsMap.put("CB", msgResource.getMessage("ConfidenceBeep") + "; ");
        unitOptionsMap.put("FC", msgResource.getMessage("ForceCal") + "; ");
        unitOptionsMap.put("FB", msgResource.getMessage("ForceBump") + "; ");
        unitOptionsMap.put("CL", msgResource.getMessage("CalLock") + "; ");
        unitOptionsMap.put("BL", msgResource.getMessage("BumpLock") + "; ");
        unitOptionsMap.put("LA", msgResource.getMessage("LatchAlarms") + "; ");
        unitOptionsMap.put("SF", msgResource.getMessage("Safe") + "; ");
        unitOptionsMap.put("ST", msgResource.getMessage("Stealth") + "; ");
        unitOptionsMap.put("IS", msgResource.getMessage("IRStealth") + "; ");
        unitOptionsMap.put("-", "");
    }

    private void initLanguageMap()
    {
        languageMap = new HashMap<String, String>();
        languageMap.put("0", msgResource.getMessage("English"));
        languageMap.put("1", msgResource.getMessage("French"));
        languageMap.put("2", msgResource.getMessage("German"));
        languageMap.put("3", msgResource.getMessage("Spanish"));
        languageMap.put("4", msgResource.getMessage("Portuguese"));
        languageMap.put("-", "");
    }

    private void initConfigMap()
    {
        configMap = new HashMap<String, String>();
        configMap.put("LV", msgResource.getMessage("LELByVolume"));
        configMap.put("SD", msgResource.getMessage("SensorDisabled"));
        configMap.put("AC", msgResource.getMessage("O2AutoCalibrate"));
        configMap.put("-", "");
    }

    private void initGenericMap()
    {
        // Here "-" maps to the NA message instead of an empty string.
        genericMap = new HashMap<String, String>();
        genericMap.put("Y", msgResource.getMessage("Yes"));
        genericMap.put("N", msgResource.getMessage("No"));
        genericMap.put("P", msgResource.getMessage("Pass"));
        genericMap.put("F", msgResource.getMessage("Fail"));
        genericMap.put("-", msgResource.getMessage("NA"));
        genericMap.put("C", msgResource.getMessage("Calibration"));
        genericMap.put("B", msgResource.getMessage("BumpTest"));
        genericMap.put("D", msgResource.getMessage("NewData"));
        genericMap.put("X", msgResource.getMessage("NoNewData"));
        genericMap.put("Z", msgResource.getMessage("Zeroed"));
    }

    @Override
    public int deleteRow(String row[]) throws SQLException
    {
        // The row must match what mapRow built, including the empty UnitOptions and the capped
        // count, for the delete to find it.
        int numberUpdated = 0;
        PreparedStatement preparedStatement = null;
        Connection connection = null;
        String sql = "DELETE FROM MCDataLog WHERE SerialNumber=? AND LogType=? AND UnitOptions=? AND DeviceCount=?";

        try
        {
            connection = db.getConnection();

            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1, row[0]); // serial number
            preparedStatement.setString(2, row[1]); // LogType
            preparedStatement.setString(3, row[19]); // UnitOptions
            preparedStatement.setString(4, row[3]); // DeviceCount


            numberUpdated = preparedStatement.executeUpdate();
        }
        finally
        {
            // Runs whether or not the delete throws.
            closeStatement(preparedStatement, connection);
        }
        return numberUpdated;
    }
}
