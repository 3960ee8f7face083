package com.raldavo.fm.device;

import com.raldavo.fm.dao.DeviceUserDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * This abstract class updates the database with data from a file
 */
public abstract class Updater {

    private ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
    protected Logger log;
    protected Database db;

    protected DatabaseInserter di;

    protected DatabaseContentProvider dcp;
    protected CvtProcRunner cpr; // to run the converter

    protected BroncoDatalogUpdater bcu;

    protected String cvtDetails = ""; // from converter
    protected String details = ""; // all info

    /**
     * Used both as the batch size for commits in addToDB and as the interval, in lines, between
     * progress bar updates.
     */
    private static final int commitFrequency = 5000;

    /**
     * Filled lazily by getMicroDockLocation and stays null until the first lookup.
     */
    private Map<String, String> DockSNDocklocationMap;

    private int percentCompleteAddToDB = 0;

    static ResourceLocator msgResource = MessageResourceFactory.getDatabaseMessageResource();
    // for return results
    protected List<String[]> addedRows;
    /**
     * When true, addedRows must already hold a list, because addToDB appends to it but never
     * creates it.
     */
    protected boolean needToSaveAddedRows = false;
    protected int numRowsAdded;

    // used internally and by subclasses to get the correct fields from the
    // parsed
    // device/user info. Indices must be set correctly in the subclass
    public static final int DI_USER = 0;
    public static final int DI_STATUS = 1;
    public static final int DI_SUPERVISOR = 2;
    public static final int DI_LOCATION = 3;
    public static final int DI_DEFINABLE1 = 4;
    public static final int DI_DEFINABLE2 = 5;
    public static final int DI_DEFINABLE3 = 6;
    public static final int DI_DEFINABLE4 = 7;
    public static final int DI_USEREMAIL = 8;
    public static final int DI_SUPERVISOREMAIL = 9;

    ProgressBar progBar;

    /**
     * Constructor
     * 
     * @param db
     * @throws SQLException
     */
    public Updater(Database db) throws SQLException {
        this.db = db;
        di = new DatabaseInserter(db);
        dcp = new DatabaseContentProvider(db);

        init();
    }

    /**
     * Constructor
     * 
     * @throws SQLException
     */
    public Updater() throws SQLException {
        db = Database.getInstance();
        di = new DatabaseInserter(Database.getInstance());
        dcp = new DatabaseContentProvider(Database.getInstance());

        init();
    }

    private void init() {
        log = Logger.getLogger("Updater");

        cpr = new CvtProcRunner();
        bcu = new BroncoDatalogUpdater();
    }

    /**
     * update the database with a file with the given name
     * 
     * @param inputFile
     * @return
     * @throws SQLException
     */
    public abstract String update(String inputFile) throws SQLException;

    /**
     * sets conversion flags.
     * 
     * @param the
     *            converter flags
     */
    public void setFlags(String flags) {
        // flags must not be null. The converter gets the string unchanged; only the exact string
        // "1" turns on the zero-record flag.
        cpr.setCvtFlags(flags);
        bcu.setZeroRecordFlag(flags.equals("1")); // used by bronco updater
    }
    
    public String getDetails() {
        return details;
    }

    /**
     * Run a converter and converts the input file and place it in the output
     * directory
     * 
     * @param conversion
     *            type
     * @param input
     *            file name
     * @param the
     *            name of the output file, empty if the input file extension
     *            doesn't change
     * @return status: "good" if all went well, "cvtRunError" otherwise
     */
    protected String runConverter(String conversionType, String inputFile, String outputFile) {
        String result = cpr.runConverter(conversionType, inputFile, outputFile);
        // Kept so that addToDB can start its details text with the converter output.
        cvtDetails = cpr.getDetails();
        return result;
    }

    /**
     * Run the converter given the type and file. The output file has the same
     * name as the input file but in the output directory
     * 
     * @param conversionType
     * @param input
     *            file name
     * @return status: "good" if all went well, "cvtRunError" otherwise
     */
    protected String runConverter(String conversionType, String inputFile) {
        return runConverter(conversionType, inputFile, "");
    }

    protected void closeStatement(PreparedStatement preparedStatement,
            Connection connection) {
        // Each close is attempted on its own, so a failure closing the statement is logged and the
        // connection is still closed.
        if (preparedStatement != null) {
            try {
                preparedStatement.close();
            } catch (SQLException e) {
                log.error("Error: ", e);
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                log.error("Error: ", e);
            }
        }
    }

    /**
     * Add the contents of the given file to the database.
     * 
     * @param input
     *            file name, relative to the output directory
     * @return
     * @throws SQLException
     */
    protected String addToDB(String outFile) throws SQLException {
        // Returns "cvtRunError" when the file is missing or cannot be read, "good" otherwise; SQL
        // errors with a code other than -104 are thrown to the caller.
        String[] tempRow = null;
        boolean Flag = false;
        log.debug("update table from file:" + outFile);
        // The path is built with a slash separator.
        File fd = new File(CvtProcRunner.getOutDir() + "/" + outFile);
        if (!fd.exists()) {
            log.warn("file doesn't exist:" + outFile);
            return "cvtRunError";
        } 

        // get number lines
        int numLinesToImport = cpr.getNumberOfLines();
        int numLinesProcessed = 0;

        int numRowsAddedSinceCommit = 0;
        // Reset on each call so that it reports only this file.
        numRowsAdded = 0;
        int numRowsNotNew = 0;

        // for updating the progress bar
        percentCompleteAddToDB = 0;

        log.info("start add to DB for:" + numLinesToImport + " to add");
        String line;
        BufferedReader in = null;
        long start = System.currentTimeMillis();
        try {

            boolean isOverWrite = false;
            // Only the exact, case-sensitive value "true" turns on overwrite, and the property
            // must be present.
            String overWrite = Util
                    .getApplicationProperties("database.overwrite");
            if (overWrite.equals("true")) {
                isOverWrite = true;
            }

            in = new BufferedReader(new FileReader(fd));
            String[] row = null;

            int counter = 0;

            while ((line = in.readLine()) != null) {
                try {
                    row = mapRow(line);
                    // merge repeated AX records: keep only the last of
                    // consecutive ULT rows with the same first three fields
                    if (null != row) {
                        // ULT rows are held back in tempRow instead of being inserted at once. The
                        // first one is only stored. A repeat with the same first three fields,
                        // ignoring case, replaces it and sets Flag. A ULT row with different keys
                        // falls through and causes the held row to be inserted below.
                        if (row[0].contains("ULT")) {

                            counter++;

                            if ((null != tempRow) && (row[0].equalsIgnoreCase(tempRow[0])) && (row[1].equalsIgnoreCase(tempRow[1])) && (row[2].equalsIgnoreCase(tempRow[2])) ) {
                                tempRow = row;
                                Flag = true;
                                continue;
                            } else if (null == tempRow) {
                                tempRow = row;
                                continue;
                            }
                        }
                    }
                } catch (Exception e) {
                    log.warn("unable to map line:" + line, e);
                    continue;
                }

                // mapRow may return null to skip a line.
                if (row == null) {
                    continue;
                }

                try {
                    // if we are overwriting remove the device/timestamp
                    // if it exist, provide feedback for the user
                    int deletedNum = 0;
                    // deleteRow runs against the incoming row, and its count decides below whether
                    // the row is counted as new.
                    if (isOverWrite) {
                        deletedNum = deleteRow(row);
                    }
                    try {
                        if (null != row) {
                            // For a ULT row the held row is written, not the current one, and the
                            // current row becomes the new held row. tempRow must have at least 19
                            // fields because index 18 is read.
                            if (row[0].contains("ULT")) {
    
                                // These exact strings are stored as "--". The comparison is
                                // textual, so the same number written differently is not replaced.
                                if (tempRow[18].equalsIgnoreCase("-8134408.0")
                                        || tempRow[18].equalsIgnoreCase("-8388608.0")) {
                                    tempRow[18] = "--";
                                }
                                if (tempRow[6].equalsIgnoreCase("-8388608.0")) {
                                    tempRow[6] = "--";
                                }
    
                                if (tempRow[9].equalsIgnoreCase("-8388608.0")) {
                                    tempRow[9] = "--";
                                }
    
                                if (tempRow[12].equalsIgnoreCase("-8388608.0")) {
                                    tempRow[12] = "--";
                                }
    
                                if (tempRow[15].equalsIgnoreCase("-8388608.0")) {
                                    tempRow[15] = "--";
                                }
    
                                di.insertPrepared(tempRow);
                                tempRow = row;
                                Flag = false;
    
                            } else {
                                di.insertPrepared(row);
                            }
                        } else {
                            di.insertPrepared(row);
                        }
                    } catch (SQLException e) {
                        throw e;
                    }
                    // Commits after every 5000 successful inserts; addToDB itself does not commit
                    // the final partial batch.
                    numRowsAddedSinceCommit++;
                    if (numRowsAddedSinceCommit >= commitFrequency) {
                        numRowsAddedSinceCommit = 0;
                        db.commit();
                    }
                    if (isOverWrite) {
                        // if we are overwriting the database and there where no
                        // rows removed then the row is not a duplicate
                        if (deletedNum == 0) {
                            if (needToSaveAddedRows) {
                                addedRows.add(row);
                            }
                            numRowsAdded++;
                        } else {
                            numRowsNotNew++;
                        }
                    } else {
                        if (needToSaveAddedRows) {
                            addedRows.add(row);
                        }
                        numRowsAdded++;
                    }
                } catch (SQLException e) {
                    log.warn("number:" + e.getErrorCode()
                            + ", exception when adding: " + e.getMessage());
                    if (row.length >= 4) {
                        log.debug("row not unique:" + row[0] + "," + row[1]
                                + "," + row[2] + "," + row[3]);
                    }

                    // only throw error if something other then the primary key
                    // constraint is violated
                    if (e.getErrorCode() != -104) {
                        throw e;
                    } else if (!isOverWrite) {
                        // if a unique constraint is violated and we're not
                        // overwriting then let's assume this was a duplicate
                        // row
                        numRowsNotNew++;
                    }
                }
                numLinesProcessed++;

                // Progress is recomputed every 5000 processed lines. Example: 10000 of 40000 lines
                // gives 25 percent, and with start 50 and span 50 the bar shows 50 + 25*50/100 =
                // 62. The zero check avoids dividing by zero when the converter reported no lines.
                // 100 * numLinesProcessed stays within int only up to about 21 million lines.
                if ((numLinesProcessed % commitFrequency) == 0) {
                    if (numLinesToImport != 0) {
                        percentCompleteAddToDB = (100 * numLinesProcessed)
                                / numLinesToImport;
                    }
                    // A span of 0 means setProgressBar was never called, so progBar may be null.
                    if (progressBarSpan != 0) {
                        progBar.setSelection(startProgressBar
                                + ((percentCompleteAddToDB * progressBarSpan) / 100));
                    }
                }
            }

            // insert the last pending merged AX record
            if (null != tempRow) {
                // Flag true means the held row replaced an earlier repeat, so any stored row with
                // its keys is deleted before the insert. This final row is not added to
                // numRowsAdded or addedRows, and an insert failure other than -104 is thrown.
                if (tempRow[0].contains("ULT")) {
                    try {

                        if (Flag) {
                            deleteRow(tempRow);
                        }

                        if (tempRow[18].equalsIgnoreCase("-8134408.0")
                                || tempRow[18].equalsIgnoreCase("-8388608.0")) {
                            tempRow[18] = "--";
                        }
                        if (tempRow[6].equalsIgnoreCase("-8388608.0")) {
                            tempRow[6] = "--";
                        }

                        if (tempRow[9].equalsIgnoreCase("-8388608.0")) {
                            tempRow[9] = "--";
                        }

                        if (tempRow[12].equalsIgnoreCase("-8388608.0")) {
                            tempRow[12] = "--";
                        }

                        if (tempRow[15].equalsIgnoreCase("-8388608.0")) {
                            tempRow[15] = "--";
                        }

                        di.insertPrepared(tempRow);
                    } catch (SQLException e) {
                        log.warn("number:" + e.getErrorCode()
                                + ", exception when adding: " + e.getMessage());
                        if (e.getErrorCode() != -104) {
                            throw e;
                        }
                    }

                }
            }
            // Set to 100 even when lines were skipped, so getCurrentNumber reaches 100 once the
            // loop ends.
            percentCompleteAddToDB = 100;
            in.close();
            long elapsed = System.currentTimeMillis() - start;
            log.info("time to add to DB:" + elapsed + " ms");
            details = cvtDetails + "\n";

            // truncate details if it's too big
            int numLines = details.split("\n").length;
            final int MAX_ISSUES_TO_SHOW = 68;
            // Keeps the first 68 lines and appends a marker counting the rest. Example: 100 lines
            // keeps 68 and appends "<+32>".
            if (numLines > MAX_ISSUES_TO_SHOW) {
                // get offset of the MAX_ISSUES_TO_SHOW-th newline char.
                int position = 0;
                for (int idx = 0; idx < MAX_ISSUES_TO_SHOW; idx++) {
                    // Each search starts one past the previous newline, so after the loop position
                    // is the offset of the 68th newline; a newline at offset 0 is not counted.
                    position = details.indexOf("\n", position + 1);
                }
                log.info("truncating details:" + position);
                details = details.substring(0, position);
                numLines -= MAX_ISSUES_TO_SHOW;
                details += "\n................  <+" + numLines
                        + ">   .......\n";
            }

            // The first argument is new rows plus rows that already existed; the second is the new
            // rows only.
            details += dialogMessageResource.getMessage(
                    "UpdaterDetailMessage", new Integer[] {
                            (numRowsNotNew + numRowsAdded), numRowsAdded });
        } catch (IOException e) {
            log.warn("exception trying to read: " + outFile + " msg:"
                    + e.getMessage());
            return "cvtRunError";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ce) {
                    log.warn("unable to close: " + outFile);
                }
            }
        }

        return "good";
    }

    /**
     * Delete the row with the matching serial number and timestamp
     * 
     * @param row
     * @return
     * @throws SQLException
     */
    abstract public int deleteRow(String[] row) throws SQLException;

    /**
     * map a row of CSV data into the parsed format for storing into the
     * database
     * 
     * @param row
     * @return
     * @throws SQLException
     */
    protected String[] mapRow(String csvLine) throws SQLException {
        // Plain comma split with no quoting. Trailing empty fields are dropped, so "a,b,," yields
        // two fields. Subclasses can override this to reshape the row.
        String[] raw = csvLine.split(",");
        return raw;
    }

    /**
     * get the device info by using the serial number along with the timestamp
     * 
     * @param SerialNumber
     * @param timestamp
     * @return
     * @throws SQLException
     */
    protected String[] getDeviceInfo(String sn, String time)
            throws SQLException {
        return DeviceUserDao.getInstance()
                .getDeviceUserInfobySerialNumberAndTime(sn, time);
    }

    /**
     * get the micro dock location based on the serial number
     * 
     * @param serial
     *            number
     * @return the location or a blank string if no location
     */
    protected String getMicroDockLocation(String sn) {
        // Loaded once per Updater from the MicroDocks table, with column 1 as the serial and
        // column 2 as the location. If the query fails the map stays empty and is not reloaded. A
        // serial listed twice keeps the last location.
        if (DockSNDocklocationMap == null) {
            DockSNDocklocationMap = new HashMap<String, String>();
            SqlSelectQuery query = new SqlSelectQuery("MicroDocks");
            try {
                dcp.query(query);
                for (int i = 0; i < dcp.getRowCount(); i++) {
                    DockSNDocklocationMap.put(dcp.getContentAt(1, i), dcp
                            .getContentAt(2, i));
                }
            } catch (SQLException e) {
                // no table found; default to blank
            }
        }
        String location = DockSNDocklocationMap.get(sn);
        if (location == null) {
            location = "";
        }
        return location;

    }

    /**
     * Run the select query, return whether or not the query returned exactly
     * one row.
     * 
     * @param must
     *            take the form "SELECT * FROM [table_name] WHERE ..."
     * @return true only if the query returned exactly one row
     */
    protected boolean getDBResult(SqlSelectQuery query) {
        try {
            // Zero rows, several rows and an SQL error all give false.
            dcp.query(query);
            if (dcp.getRowCount() == 1) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException se) {
            return false;
        }
    }

    /**
     * tests to see if the given string is a valid Integer
     * 
     * @param the
     *            string to test
     * @return true only if the string represents an Integer
     */
    protected boolean isInt(String val) {
        try {
            // Accepts an optional sign. Surrounding spaces, decimals, null or values outside int
            // range give false.
            Integer.parseInt(val);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * tests to see if the given string is a valid Float
     * 
     * @param the
     *            string to test
     * @return true only if the string represents an Float
     */
    protected boolean isFloat(String val) {
        try {
            // parseFloat trims whitespace and also accepts forms such as "NaN", "Infinity" and
            // "1.5f". A null value throws NullPointerException rather than returning false.
            Float.parseFloat(val);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    // distance these values will be seperated on the progress bar
    int startProgressBar = 0;
    int progressBarSpan = 0;

    /**
     * used to set where in the process to place the progress bar (if any)
     * 
     * @param a
     *            progress bar
     * @param position
     *            percent (0 to 100)
     * @param span
     *            percent to seperate the values (100 goes to the end, any other
     *            value represents the ending position)
     */
    public void setProgressBar(ProgressBar progBar, int startProgressBar,
            int progressBarSpan) {
        this.progBar = progBar;
        // The given span is split in half: the converter gets the first half from the given start,
        // and addToDB gets the second. Example: start 0 and span 100 give the converter 0 to 50,
        // and addToDB starts at 50 with a span of 50. An odd span loses one unit to integer
        // division.
        this.startProgressBar = startProgressBar + progressBarSpan / 2;
        this.progressBarSpan = progressBarSpan / 2;

        // set progress bar for converter processor too
        cpr.setProgressBar(progBar, startProgressBar, progressBarSpan / 2);
    }

    /**
     * helper method to add a device
     * 
     * @param SN
     * @param deviceType
     * @return true if the device was added or updated
     */
    protected boolean addDevice(String devSN, String devType) {
        boolean success = false;
        // add to the device/user table if not already there
        try {
            // update the devices table with the device type
            DeviceUserDao deviceUserDao = DeviceUserDao.getInstance();
            if (deviceUserDao.doesDeviceUsersExistForSerialNumber(devSN)) {
                deviceUserDao.updateDeviceTypeForDeviceUsersForSerialNumber(
                        devSN, devType);
            } else {
                log.info("add new row in device/user table for SN:" + devSN);

                // New device rows have 14 fields, which are empty rather than null except the
                // serial, type, status and the two dates.
                String[] values = new String[14];
                for (int i = 0; i < values.length; i++) {
                    values[i] = "";
                }
                values[0] = devSN;
                values[4] = devType;
                values[5] = msgResource.getMessage("Active");
                values[1] = "2000-01-01";
                values[2] = "2099-12-31";
                deviceUserDao.createOrUpdateDeviceUsers(values);
            }
            // Also true when an existing row was updated; false only when a database call fails.
            success = true;
        } catch (SQLException e) {
            // just log if we can't get the device
            log.warn("unable to query device user table for SN:" + devSN);
        }

        return success;
    }

    /**
     * Overall progress: the conversion covers 0 to 50, adding to the database
     * covers 50 to 100.
     * 
     * @return the current number of updated (half-way = 50)
     */
    public int getCurrentNumber() {
        int currentNumber = 0;
        // Example: a converter value of 60 gives 30. Once the converter reaches 100, database
        // progress of 40 gives 70.
        if (cpr.getCurrentNumber() < 100) {
            currentNumber = cpr.getCurrentNumber() / 2;
        } else {
            currentNumber = 50 + (percentCompleteAddToDB / 2);
        }
        return currentNumber;
    }
}
