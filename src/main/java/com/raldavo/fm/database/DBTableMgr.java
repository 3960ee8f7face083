/*
 * Sets up and describes the application's database tables through static state and static methods.
 * Each table's column list is read from a "<table>.tbl" definition file in the configured
 * directory, parsed into name/definition pairs and cached, and its SQL constraint clause comes
 * from an in-memory map. initializeAllTables is the startup path: it creates missing tables with
 * DatabaseInserter using those columns and constraints, or runs a table's script through
 * initializeData, and refreshes every table's data through Util.populateData. It then enables
 * devices whose tables or data-log folders hold content, rewrites stored text when the database
 * language differs from the installed one, and loads user-defined column headers.
 * translateColumnName turns column names into display names using those headers and the message
 * resources, so headers only reflect the user's file after initializeAllTables has run.
 */
package com.raldavo.fm.database;

import com.raldavo.fm.dao.SystemConversionDao;
import com.raldavo.fm.dao.SystemDao;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.resources.message.DatabaseMessageResource;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

import org.apache.log4j.Logger;

/*
 * Static table specific routines: table definitions, column translation and table initialization.
 */
public class DBTableMgr {

	// where to find the Sql definitions of tables
    private static final String SQLTABLES_DEFINITION_DIRECTORY = "database.table.definition.dir";

    /**
     * Each constant is both the SQL table name and the base of its file names:
     * getTableColumnDefinitions appends ".tbl", and translateTableContents appends
     * "Translate.tbltr".
     */
    public static final String RESULTS_TABLENAME = "Results";

    public static final String AX_EVENTS_TABLENAME = "AXEvents";

    public static final String AC_EVENTS_TABLENAME = "ACEvents";

    public static final String MC_EVENTS_TABLENAME = "MCEvents";

    public static final String MC_DATALOG_TABLENAME = "MCDataLog";

    public static final String AQ_DATALOG_TABLENAME = "AQDataLog";

    public static final String BRONCO_DATALOG_TABLENAME = "BroncoDataLog";
    
    public static final String BRONCO_EVENTLOG_TABLENAME = "BroncoEvents";
    
    public static final String WR_EVENTS_TABLENAME = "WREvents";
    
    public static final String CO_DATALOG_TABLENAME = "Connex1DataLog";
    
    public static final String CO_EVENTLOG_TABLENAME = "Connex1Events";

    public static final String IX_SESSIONLOG_TABLENAME ="IXSessionLog";
    
    public static final String IX_DATALOG_TABLENAME ="IXGasReadingLog";

    public static final String IX_EVENTLOG_TABLENAME = "IXEventLog";

    public static final String IX_GASALARMLOG_TABLENAME = "IXGasAlarmLog";

    public static final String IX_MESSAGELOG_TABLENAME = "IXMessageLog";

    public static final String IX_CALLOG_TABLENAME = "IXCalibrationLog";

    public static final String IX_BUMPLOG_TABLENAME = "IXBumpLog";

    public static final String MX_EVENTS_TABLENAME = "MXEvents";

    public static final String AQ_EVENTS_TABLENAME = "AQEvents";

    public static final String MX_DATALOG_TABLENAME = "MXDataLog";

    public static final String M5_DATALOG_TABLENAME = "M5DataLog";

    public static final String MI_DATALOG_TABLENAME = "MIDataLog";

    public static final String AX_DATALOG_TABLENAME = "AXDataLog";

    public static final String INTELLIDOX_DATALOG_TABLENAME = "IntellidoXDataLog";
    
    public static final String INTELLIDOX_TESTRESULTS_TABLENAME = "IntellidoXTestResults";

    public static final String DEVICE_USERS_TABLENAME = "DeviceUsers";

    public static final String DEVICE_USERS_HISTORY_TABLENAME = "DeviceHistory";

    public static final String MICRODOCKS_TABLENAME =  "MicroDocks";

    public static final String SAVED_VIEWS = "Saved_Views";

    public static final String SAVED_FILTERS = "Saved_Filters";

    public static final String SAVED_SETTINGS = "Saved_Settings";

    public static final String IMPORTLOG_TABLENAME = "ImportLog";

    public static final String IMPORTLOGDETAIL_TABLENAME = "ImportLogDetail";

    public static final String LANGUAGE_TABLENAME = "Language";

    public static final String VERSION_TABLENAME = "Version";
    
    public static final String NGDocks_TABLENAME ="NGDocks";

    public static final String DEVICEGASALARMS_TABLENAME ="DeviceGasAlarms";

    public static final String BC_EVENTS_TABLENAME = "BCEvents";

    /**
     * Tables that initializeAllTables creates when absent, in this order. IMPORTLOG_TABLENAME
     * comes before IMPORTLOGDETAIL_TABLENAME, so the table named in ImportLogDetail's foreign key
     * already exists when ImportLogDetail is created. Data-log tables such as those in
     * logTableNames are not listed, so this startup pass does not create them.
     */
    public static final String[] tableNames = new String[] {
            RESULTS_TABLENAME,
            MC_EVENTS_TABLENAME,
            AX_EVENTS_TABLENAME,
            AC_EVENTS_TABLENAME,
            MX_EVENTS_TABLENAME,
            AQ_EVENTS_TABLENAME,
            DEVICE_USERS_TABLENAME,
            DEVICE_USERS_HISTORY_TABLENAME,
            MICRODOCKS_TABLENAME,
            IMPORTLOG_TABLENAME,
            BC_EVENTS_TABLENAME,
            IMPORTLOGDETAIL_TABLENAME,
            SAVED_VIEWS,
            LANGUAGE_TABLENAME,
            VERSION_TABLENAME,
            IX_BUMPLOG_TABLENAME,
            IX_CALLOG_TABLENAME,
            IX_EVENTLOG_TABLENAME,
            IX_GASALARMLOG_TABLENAME,
            IX_MESSAGELOG_TABLENAME,
            IX_SESSIONLOG_TABLENAME,
            CO_EVENTLOG_TABLENAME,
            NGDocks_TABLENAME,
            INTELLIDOX_DATALOG_TABLENAME,
            INTELLIDOX_TESTRESULTS_TABLENAME,
            BRONCO_DATALOG_TABLENAME,
            WR_EVENTS_TABLENAME,
            BRONCO_EVENTLOG_TABLENAME};

    /**
     * These tables are created by initializeData, which executes their .tbl file as an SQL script,
     * rather than by DatabaseInserter.prepare with parsed column pairs.
     */
    public static final String[] tablesWithoutId = new String[] {
            SAVED_SETTINGS,
            SAVED_FILTERS};

    /**
     * Event tables that, when they hold at least one row at startup, enable the device that
     * Devices.getIDforTbl maps to the table.
     */
    public static final String[] eventTableNames = new String[]{
            AQ_EVENTS_TABLENAME,
            MX_EVENTS_TABLENAME,
            MC_EVENTS_TABLENAME,
            AX_EVENTS_TABLENAME,
            AC_EVENTS_TABLENAME,
            CO_EVENTLOG_TABLENAME,
            BC_EVENTS_TABLENAME,
            WR_EVENTS_TABLENAME,
            BRONCO_EVENTLOG_TABLENAME};

    /**
     * Tables whose stored text translateTableContents rewrites when the database language differs
     * from the installed one. Each needs a "<name>Translate.tbltr" file; without one, the table is
     * logged and left unchanged.
     */
    public static final  String[] tablesToTranslate = new String[]{
            INTELLIDOX_TESTRESULTS_TABLENAME,
            MX_EVENTS_TABLENAME,
            MC_EVENTS_TABLENAME,
            AQ_EVENTS_TABLENAME,
            AX_EVENTS_TABLENAME,
            AC_EVENTS_TABLENAME,
            BC_EVENTS_TABLENAME,
            WR_EVENTS_TABLENAME,
            BRONCO_EVENTLOG_TABLENAME};

    /**
     * Data-log table names, each of which has a constraint clause in initName2Constraints.
     */
    public static final String[] logTableNames = new String[] {
            MC_DATALOG_TABLENAME,
            MX_DATALOG_TABLENAME,
            M5_DATALOG_TABLENAME,
            MI_DATALOG_TABLENAME,
            AX_DATALOG_TABLENAME,
            AQ_DATALOG_TABLENAME,
            BRONCO_DATALOG_TABLENAME};

    static Logger log = Logger.getLogger("DBTableMgr");

    /**
     * Parsed column definitions keyed by table name. Only a fully read file is stored, so a
     * missing or unreadable definition is attempted again on the next call. The stored array is
     * handed out directly, so a caller that changes it changes the cache.
     */
    public static HashMap<String, String[]> tableNameToColumnsMap = new HashMap<String, String[]>();
    
    /**
     * Table that an instance is bound to, used by the instance methods. It is null when the
     * protected no-argument constructor is used.
     */
    protected String tableName = null;

    /**
     * Null until initName2Constraints runs, either from getConstraints on first use or at the
     * start of initializeAllTables.
     */
    private static Map<String, String>name2constraints;

    /**
     * Display names for DEFINABLE columns, keyed by upper-case name such as DEFINABLE1.
     * initializeAllTables fills them, updateUserDefTblHeader changes them, and
     * saveUserDefTblHeaders writes them back to userDef.properties.
     */
    private static Properties userDefTblHeaders = new Properties();

	final static String schemaFile = "schema.fm";

    /**
     * Joined with String.format. For example, format(tblQuery, "ACEvents") gives SELECT * FROM
     * ACEvents. Appending devTypeClause adds a second placeholder for the device type text,
     * producing WHERE DeviceType='<text>'.
     */
    private static final String tblQuery = "SELECT * FROM %s";

    private static final String devTypeClause = " WHERE DeviceType='%s'";

    /**
     * Read the SQL Table definition file and parse the information into table columns
     * Returns the columns of the table as pairs of column name and column definition. The begin index contains
     * the column name of the first column.
     */
    public static String[] getTableColumnDefinitions(String table) throws IOException {
        // A cache hit returns the same array object that was stored, without reading the file
        // again.
        if (tableNameToColumnsMap.keySet().contains(table)) {
            return tableNameToColumnsMap.get(table);
        }
        // The definition file is <dir>/<table>.tbl, where dir comes from the application property
        // named by SQLTABLES_DEFINITION_DIRECTORY.
        String tblDefDir = Util.getApplicationProperties(SQLTABLES_DEFINITION_DIRECTORY);
        String fileName = table.concat(".tbl");
        File od = new File(tblDefDir);
        File fd = new File(od, fileName);
        // A missing file gives an empty array and is not cached, so callers such as
        // getTableColumnNames see zero columns.
        if (!fd.exists()) {
            log.error("table definition file doesn't exist:" + tblDefDir + File.separator + fileName);
            return new String[0];
        }
        // The file is read in two passes: the first counts usable lines to size the array, and the
        // second fills it. Both passes skip blank lines and lines starting with #, so the count
        // and the fill agree.
        int lineNum = 0;
        try {
            BufferedReader in = new BufferedReader(new FileReader(fd));
            String line = null;
            while ((line = in.readLine()) != null) {
            	line = line.trim();
            	if (line.length() > 0 && !line.startsWith("#")) {
                    lineNum++;
            	}
            }
            in.close();
            // The array holds two slots per column, the name at an even index and the definition
            // at the following odd index. For example, the lines "ID:INTEGER" and
            // "Name:VARCHAR(20)" give [ID, INTEGER, Name, VARCHAR(20)].
            String result[] = new String[lineNum * 2];
            in = new BufferedReader(new FileReader(fd));
            lineNum = 0;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length()>0 && !line.startsWith("#")) {
                    // Only the whole line is trimmed, not each part, so "ID : INTEGER" keeps the
                    // spaces around both parts. Text after a second colon is dropped, because only
                    // items[0] and items[1] are used.
                    String[] items = line.split(":");
                    result[lineNum * 2] = items[0];
                    result[1 + lineNum * 2] = items[1];
                    log.debug("mapping " + items[0] + " to column definition " + items[1]);
                    lineNum++;
                }
            }
            in.close();
            log.debug("read in definition for:" + table + " number of columns:" + (new Integer(result.length/2).toString()));
            // The parsed result is cached only after both passes complete.
            tableNameToColumnsMap.put(table, result);
            return result;
         }
         catch (IOException e) {
            // A read error is logged rather than propagated, and the caller receives an empty
            // array that is not cached.
            log.error("exception trying to read: " + fileName + " msg:" + e.getMessage());
        }
        return new String[0];
    }

    /**
     * Read the SQL Table definition file and parse the information into table columns
     * Returns the columns of the table as pairs of column name and column definition. The begin index contains
     * the column name of the first column.
     */
    public String[] getTableColumnDefinitions() throws IOException {
        return getTableColumnDefinitions(tableName);
    }
    
    /**
     * return just the column names, no definitions
     * @param tableName
     * @return
     */
    public static String[] getTableColumnNames(String tableName) throws IOException {
        // Keeps the even slots of the name/definition pairs. For example, [ID, INTEGER, Name,
        // VARCHAR(20)] gives [ID, Name], and a table with no definition file gives an empty array.
        String [] columnDefinitions = getTableColumnDefinitions(tableName);
        String columnNames[] = new String[columnDefinitions.length/2];
        for (int idx = 0; idx < columnNames.length; idx++) {
            columnNames[idx] = columnDefinitions[2*idx];
        }
        return columnNames;
    }
    
    /**
     * return the translated display names for the given columns
     * @param table
     * @param columnNames
     * @return
     */
    public static String[] getTranslatedColumnNames(String table, String[] columnNames) {
        // The output has the same length and order as columnNames, with each entry translated on
        // its own.
        String[] translatedNames = new String[columnNames.length];
        
        for (int idx = 0; idx < columnNames.length; idx++) {
            translatedNames[idx] = translateColumnName(table, columnNames[idx]);
        }
        
        return translatedNames;
    }
    
    /**
     * Resolves a display name in three stages. First, a user-defined header is used for DEFINABLE
     * columns. Next, the column-messages resource maps TABLE.COLUMN to a key, and the database
     * message resource maps that key to text. If a lookup fails, the raw column name is returned.
     */
    public static String translateColumnName(String table, String columnName) {
        String result = null;
        // The DEFINABLE prefix is matched without regard to case. A DEFINABLE column that has no
        // stored header falls through to the message lookup.
        if (columnName.toUpperCase(Locale.US).startsWith("DEFINABLE")) {
            log.debug("Check definable column:" + columnName);
            String value = userDefTblHeaders.getProperty(columnName.toUpperCase(Locale.US));
            if (value != null) {
                log.debug("user defined header for:" + columnName  + " is:" + value);
                return value;
            }
        }
        try {
                String keyForDBMessage = null;
                // A dotted name supplies its own table prefix and the table argument is ignored.
                // For example, "Results.SerialNumber" looks up RESULTS.SERIALNUMBER. Because the
                // test is indexOf > 0, a leading dot does not count as a prefix, and only the
                // first two dot-separated parts are used.
                if (columnName.indexOf(".") > 0) {
                String[] split = columnName.split("\\.");
                keyForDBMessage = MessageResourceFactory.getDatabaseColumnsMessageResource().getMessage(split[0].toUpperCase(Locale.US) + "." + split[1].toUpperCase(Locale.US));
            } else {
                  // The key is built from the table argument. For example, table "MCEvents" with
                  // column "Event" looks up MCEVENTS.EVENT.
                  keyForDBMessage = MessageResourceFactory.getDatabaseColumnsMessageResource().getMessage(table.toUpperCase(Locale.US) + "." + columnName.toUpperCase(Locale.US));
              }

            // When there is no database message resource, result stays null and the raw column
            // name is returned below.
            ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();
            if (databaseMessageResource != null) {
               result = databaseMessageResource.getMessage(keyForDBMessage);
            } else {
               log.info("no table mappings found for " + table);
            }
        }
        catch (MissingResourceException e) {
            // A key missing from either resource falls back to the untranslated column name.
            result = columnName;
        }
        if (result == null) {
            log.info("no column name mapping found for " + table + "." + columnName);
            return columnName;
        }
        return result;
    }
    
    public String translateColumnName(String columnName) throws IOException {
        return translateColumnName(tableName, columnName);
    }
    
    /**
     * Translate the table contents from the source language to the target language
     * Read a definition file to figure which fields need to be translated
     * - map column:texttotranslate,texttotranslate
     * @param table
     * @param srcLanguage
     * @param tgtLanguage
     * @throws IOException
     * @return
     */
    public static boolean translateTableContents(Database db, String table, String srcLanguage, String tgtLanguage) throws IOException{
        // The table name also serves as the translation file name.
        return translateTableContents(db, table, table, srcLanguage, tgtLanguage);
    }

    /**
     * Translate the table contents from the source language to the target language
     * Read a definition file to figure which fields need to be translated
     * - map column:texttotranslate,texttotranslate
     * @param table
     * @param srcLanguage
     * @param tgtLanguage
     * @throws IOException
     * @return
     */
    public static boolean translateTableContents(Database db, String table, String fileTableName, String srcLanguage, String tgtLanguage)  throws IOException{

        SystemDao dao = new SystemDao(db);
        // Translation files are in the "translation" subdirectory of the table definition
        // directory, named "<fileTableName>Translate.tbltr". This lets one file serve a table of a
        // different name.
        String tblTranlateDefDir = Util.getApplicationProperties(SQLTABLES_DEFINITION_DIRECTORY) + "/translation";
        File od = new File(tblTranlateDefDir);
        String fileName = fileTableName.concat("Translate.tbltr");
        File fd = new File(od, fileName);
        // Without a file nothing is changed and false is returned. initializeAllTables ignores
        // that result and moves on to the next table.
        if (!fd.exists()) {
            log.error("table tranlation file doesn't exist:" + tblTranlateDefDir + File.separator + fileName);
            return false;
        }
        // One resource per language resolves the same property key, so the old and new text for
        // that key can be compared.
        ResourceLocator srcMsgResource  = new DatabaseMessageResource(srcLanguage);
        ResourceLocator tgtMsgResource  = new DatabaseMessageResource(tgtLanguage);
        
        try {
            BufferedReader in = new BufferedReader(new FileReader(fd));
            try {
            String line = null;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length()>0 && !line.startsWith("#")) {
                    log.debug("translate defn line:" + line);
                    // Each line has the form column:key1,key2,... A line that does not split into
                    // exactly two parts at the colon is logged and skipped.
                    String[] items = line.split(":");
                    if (items.length != 2) {
                        log.warn("table:" + table + " bad translate defn line:" + line);
                        continue;
                    }
                    String columnName = items[0];
                    String tableTransList[] = items[1].split(",");
                    for (String property: tableTransList) {
                        boolean usingPartialMatch = false;
                        // A leading & selects the dao's partial replace instead of the full
                        // replace. String.replace removes every & in the entry, not only the
                        // leading one; for example, "&KEY" becomes key KEY with partial matching.
                        if (property.startsWith("&")) {
                            property = property.replace("&", "");
                            usingPartialMatch = true;
                        }
                        String srcLanguageText = srcMsgResource.getMessage(property);
                        String tgtLanguageText = tgtMsgResource.getMessage(property);
                        // When a key has the same text in both languages, no update is needed and
                        // the key is skipped.
                        if (!srcLanguageText.equals(tgtLanguageText)) {
                            log.debug("for table:" + table +  " column:" + columnName +
                                      " change:" + srcLanguageText + " to:" + tgtLanguageText + " using partial:" + usingPartialMatch);
                            if (usingPartialMatch) {
                                dao.partialReplaceForTableAndColumn(table, columnName, srcLanguageText, tgtLanguageText);
                            }
                            else {
                                dao.fullReplaceForTableAndColumn(table, columnName, srcLanguageText, tgtLanguageText);
                            } 
                        }
                    }
                }
            }
            } finally {
                // The reader is closed even when handling a line throws.
                in.close();
            }
            log.info("successfully translated table:" + table +
                        " from:" + srcLanguage + " to:" + tgtLanguage);
            // True means the whole file was processed, not that any row was changed.
            return true; //return with success
        }
        catch (IOException e) {
            log.error("exception trying to read: " + fileName + " msg:" + e.getMessage());
        }
        return false;
    }

    /**
     * Re-initialize the database user password through the conversion dao
     */
    public static void modifyDBUserPassword() {
        log.info("Enter modifyDBUserPassword");
        try {
            // Errors from creating the dao or changing the password are printed to standard error
            // and not rethrown, so callers cannot tell whether the change took effect.
            SystemConversionDao systemConversionDao = new SystemConversionDao(Database.getInstance());
            systemConversionDao.modifyDatabaseUserPassword();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order of steps is significant. Tables are created or refreshed first, then stored text
     * is translated and the conversion dao checks for updates. After that the shared test-results
     * table is scanned again, and user headers are loaded last.
     */
    public static void initializeAllTables() throws Exception {
        //log basic information
        log.info("Version: 4.5.60 build:" + Util.getBuildTime());
        log.info("java.library.path" + '=' + System.getProperty("java.library.path"));
        log.info("os" + '=' + System.getProperty("os.name"));
        log.info("os version" + '=' + System.getProperty("os.version"));
        log.info("os patch version" + '=' + System.getProperty("sun.os.patch.level"));
        
        DatabaseInserter di = new DatabaseInserter();
        // Rebuilds the constraint map on every startup, even if getConstraints has already built
        // it.
        initName2Constraints();
        Database db = Database.getInstance();
        DatabaseContentProvider dcp = new DatabaseContentProvider(db);
        for (String tableName: tableNames) {
            // An existing table is only scanned for device content and refreshed; a missing table
            // is created instead.
            if (db.doesTableExist(tableName)) {
                // If table is the common IntellidoXTestResults then it may have multiple devices
                // check the contents of the table to figure which device types have results
                if (tableName.equals(INTELLIDOX_TESTRESULTS_TABLENAME)) {
                    for (int devID:Devices.getAllDevices()) {
                        // Devices.getText(devID) supplies the DeviceType value, so each device is
                        // counted with its own filter, and any match enables that device.
                        String query = String.format(tblQuery  + devTypeClause, INTELLIDOX_TESTRESULTS_TABLENAME, Devices.getText(devID));
                        int numRows = dcp.getNumMatchingRows(query);
                        if (numRows > 0) {
                            Devices.enableDevice(devID);
                            log.debug("enabled:" + Devices.getShortText(devID) + " due to Results table");
                        }
                    }
                }
                // if table is an 'Event' table, enable the device if any rows are found
                else if (Arrays.asList(eventTableNames).contains(tableName)) {
                    String query = String.format(tblQuery, tableName);
                    int numRows = dcp.getNumMatchingRows(query);
                    if (numRows > 0) {
                        // The code treats an ID of 0 as no device for this table and enables
                        // nothing.
                        int iDforTbl = Devices.getIDforTbl(tableName);
                        if (iDforTbl != 0) {
                            Devices.enableDevice(iDforTbl);
                            log.debug("enabled:" + Devices.getShortText(iDforTbl) + " due to table:" + tableName);
                        }
                    }
                }
                // the table exists, just update any data to the latest versions
                Util.populateData(tableName);
            }
            // table doesn't exist create it
            else {
                try {
                    // The column pairs and the constraint clause, which is null when the table has
                    // none, go to DatabaseInserter.prepare. A missing .tbl file gives an empty
                    // column array here rather than an exception.
                    di.prepare(tableName, getTableColumnDefinitions(tableName), getConstraints(tableName));
                    // and add/update any data to the latest
                    Util.populateData(tableName);
                }
                catch (IOException e) {
                    // A failure on one table is logged, and the loop continues with the remaining
                    // tables.
                    log.error("error creating table:" + tableName + " problem:" + e);
                }
            }
        }
        
        // these tables don't have an index column
        for (String tableWithoutId:tablesWithoutId) {
            // The script is run only for a missing table, while populateData runs in both cases.
            if (!db.doesTableExist(tableWithoutId)) {
                initializeData(tableWithoutId, db);
            }
            // and add/update any data to the latest
            Util.populateData(tableWithoutId);
        }
        SystemDao dao = new SystemDao(db);
        // check the contents of the database to see if it is the same is the installed language
        String dbContentsLanguage = dao.getLanguageWithDefault();
        String installedLanguage = Util.getLanguageString();
        log.info("db lang:" + dbContentsLanguage + " installed lang:" + installedLanguage);
        if (!dbContentsLanguage.equals(installedLanguage)) {
            // Translate contents of database to new language
            for (String table:tablesToTranslate) {
                DBTableMgr.translateTableContents(db, table, dbContentsLanguage, installedLanguage);
            }
            dao.removeExistingDefaultFilters();
            // setLanguage runs last, so if an exception escapes an earlier step the old language
            // stays recorded and the translation is attempted again on the next start.
            dao.setLanguage(installedLanguage);
        }

        SystemConversionDao systemConversionDao = new SystemConversionDao(db);
        // Runs after all tables exist and their text is in the installed language.
        systemConversionDao.checkForUpdate();
        
        // Repeats the per-device scan of the shared test-results table after checkForUpdate, so
        // rows present only after that step still enable their device. Event tables are not
        // scanned again here.
        for (String tableName: tableNames) {
            // If table is the common IntellidoXTestResults then it may have multiple devices
            // check the contents of the table to figure which device types have results
            if (db.doesTableExist(tableName)) {
                if (tableName.equals(INTELLIDOX_TESTRESULTS_TABLENAME)) {
                    for (int devID:Devices.getAllDevices()) {
                        String query = String.format(tblQuery  + devTypeClause, INTELLIDOX_TESTRESULTS_TABLENAME, Devices.getText(devID));
                        int numRows = dcp.getNumMatchingRows(query);
                        if (numRows > 0) {
                            Devices.enableDevice(devID);
                            log.debug("enabled:" + Devices.getShortText(devID) + " due to Results table");
                        }
                    }
                }
            }
        }
        // A device is also enabled when a folder named with its text exists under the data-log
        // location, even if no table holds its rows.
        File dbDir = new File(Util.getApplicationProperties("database.datalogs.location.url"));
        for (int devID:Devices.getAllDevices()) {
            File devLogDir = new File(dbDir, Devices.getText(devID));
            if (devLogDir.exists()) {
                Devices.enableDevice(devID);
                log.debug("enabled:" + Devices.getShortText(devID) + " due to data logs");
            }
        }
        
        // read in any user defined table headers
        File userDefFile = getUserDefTblPropFile();
        try {
            if (userDefFile.exists()) {
                FileInputStream userDefIn = new FileInputStream(userDefFile);
                try {
                    // Properties.load adds or overwrites keys and does not clear existing ones.
                    userDefTblHeaders.load(userDefIn);
                } finally {
                    userDefIn.close();
                }
            }
            else {
                // Without a saved file, DEFINABLE1 to DEFINABLE4 get their defaults from the
                // database message resource. saveUserDefTblHeaders later writes out whatever is
                // held in memory.
                ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();
                // just pupulate with defaults
                userDefTblHeaders.put("DEFINABLE1", databaseMessageResource.getMessage("DEFINABLE1"));
                userDefTblHeaders.put("DEFINABLE2", databaseMessageResource.getMessage("DEFINABLE2"));
                userDefTblHeaders.put("DEFINABLE3", databaseMessageResource.getMessage("DEFINABLE3"));
                userDefTblHeaders.put("DEFINABLE4", databaseMessageResource.getMessage("DEFINABLE4"));
            }
        }
        catch (Exception e) {
            // Any exception from reading the file or building the defaults is logged, and the
            // method returns without the closing summary line.
            log.warn("Unable to read user defined column names", e);
            return;
        }
		log.info("read in user defined header properties, file:" + userDefFile + " number:" + userDefTblHeaders.size());
    }

    public static void initializeData(String tableName, Database db) {
        try {
            // Reads the same property that SQLTABLES_DEFINITION_DIRECTORY names, written out
            // literally. The .tbl file is executed as SQL and then committed.
            String sqlFile = Util.getApplicationProperties("database.table.definition.dir")+"/"+tableName+".tbl";
            db.runScript(sqlFile);
            db.commit();
        }
        catch (FileNotFoundException e) {
            // Each failure is logged and swallowed, so the caller carries on whether or not the
            // table was created.
            log.error("Could not find table definition file",e);
        }
        catch (IOException e) {
            log.error("Could not open table definition file",e);
        }
        catch (Database.DatabaseBusyException e) {
            log.error("Database Busy");
        }
        catch (SQLException e) {
            log.error("SQL Exception initializing security tables",e);
        }
    }

    private static File getUserDefTblPropFile() throws FileNotFoundException, IOException {
        // Both the load in initializeAllTables and saveUserDefTblHeaders use this path, so they
        // read and write the same file.
        return new File(Util.getApplicationProperties("database.application.definition.dir"), "userDef.properties");
    }

    /**
     * Set the sting to be used to represent the userdefined column. property name is parameter.
     * @param internalName
     * @param displayName
     */
    public static void updateUserDefTblHeader(String internalName, String displayName) {
        // This only changes memory; nothing is written until saveUserDefTblHeaders runs.
        // translateColumnName looks up keys in upper case, so a key stored as "definable1" would
        // never be found.
        userDefTblHeaders.setProperty(internalName, displayName);
    }

    public static void saveUserDefTblHeaders() {
        try {
            // The whole in-memory set, including defaults filled in at startup, replaces the
            // file's contents. Failures are logged as warnings and not rethrown.
            FileOutputStream userDefOut = new FileOutputStream(getUserDefTblPropFile());
            try {
                userDefTblHeaders.store(userDefOut, "");
            } finally {
                userDefOut.close();
            }
        }
        catch (FileNotFoundException e) {
            log.warn("Unable to save user defined column names, file not found");
        }
        catch (IOException e) {
            log.warn("Unable to save user defined column names, IO error");
        }
    }

    /**
     * return the constraint for the table, or null if the table has none
     */
    public static String getConstraints(String tableName) {
        // The map is built on first use, so callers that never run initializeAllTables still get
        // constraints.
        if (name2constraints == null) {
            initName2Constraints();
        }
        // Returns null for tables with no entry, for example Language or Version.
        return name2constraints.get(tableName);
    }

    /**
     * Leaves tableName null, so it must be set before the instance methods are used.
     */
    protected DBTableMgr() {
        
    }

    public DBTableMgr(String tableName) {
        this.tableName = tableName;
    }

    private static void initName2Constraints() {
        // Each call builds a new map that replaces any earlier one. The values are SQL
        // table-constraint clauses that initializeAllTables passes to DatabaseInserter.prepare;
        // some name the constraint with CONSTRAINT and others leave it unnamed.
        name2constraints = new HashMap<String, String>();
        name2constraints.put(IX_BUMPLOG_TABLENAME, "CONSTRAINT Bumplog_UNIQUE UNIQUE (SerialNumber,TestTime)");
        name2constraints.put(IX_MESSAGELOG_TABLENAME, "CONSTRAINT Message_UNIQUE UNIQUE (SerialNumber,DateTime,MessageType)");
        name2constraints.put(IX_CALLOG_TABLENAME, "CONSTRAINT Callog_UNIQUE UNIQUE (SerialNumber,TestTime)");

        name2constraints.put(IX_DATALOG_TABLENAME,"CONSTRAINT Datalog_UNIQUE UNIQUE (LogTime, InstrumentStatus)");
        name2constraints.put(IX_GASALARMLOG_TABLENAME,"CONSTRAINT Gasalarmlog_UNIQUE UNIQUE (SerialNumber,StartTime,AlarmType,GasType)");
        name2constraints.put(IX_EVENTLOG_TABLENAME, "CONSTRAINT IXEventlog_UNIQUE UNIQUE (SerialNumber,StartTime,EventType,EventDescription,GasType)");
        name2constraints.put(IX_SESSIONLOG_TABLENAME, "CONSTRAINT sessionlog_UNIQUE UNIQUE (SerialNumber, DeviceSessionId, StartTime, EndTime)");
        name2constraints.put(RESULTS_TABLENAME, "UNIQUE (SerialNumber,TestDateTime)");
        name2constraints.put(NGDocks_TABLENAME, "UNIQUE (SerialNumber)");

        name2constraints.put(INTELLIDOX_DATALOG_TABLENAME, "CONSTRAINT IntellidoXDatalog_UNIQUE UNIQUE (SerialNumber,LogTime,Event)");
        name2constraints.put(INTELLIDOX_TESTRESULTS_TABLENAME, "CONSTRAINT IntellidoXTestResults_UNIQUE UNIQUE (SerialNumber,TestDateTime)");

        name2constraints.put(MC_EVENTS_TABLENAME, "UNIQUE (SerialNumber,StartDeviceCount,Event)");

        name2constraints.put(MX_EVENTS_TABLENAME, "UNIQUE (SerialNumber,StartTime,Duration)");
        name2constraints.put(AQ_EVENTS_TABLENAME, "UNIQUE (SerialNumber,StartTime,Duration)");
        name2constraints.put(AX_EVENTS_TABLENAME, "UNIQUE (SerialNumber,StartTime,EndTime)");
        name2constraints.put(AC_EVENTS_TABLENAME, "UNIQUE (SerialNumber,RemainingMinutes,EventType,Peak,Duration)");
        name2constraints.put(BC_EVENTS_TABLENAME, "UNIQUE (SerialNumber,RemainingMinutes,EventType,Peak,Duration)");
         
        name2constraints.put(MC_DATALOG_TABLENAME, "UNIQUE (SerialNumber,LogType,UnitOptions,DeviceCount)");
        name2constraints.put(MX_DATALOG_TABLENAME, "UNIQUE (SerialNumber,LogTime,LogType,UnitStatus)");
        name2constraints.put(AQ_DATALOG_TABLENAME, "UNIQUE (SerialNumber,LogTime,LogType,UnitStatus)");

        name2constraints.put(WR_EVENTS_TABLENAME, "UNIQUE (SerialNumber,RemainingLifeTime,EventType,EventChannel,H2SPeak,COPeak,O2Peak,LELPeak,Duration)");
        name2constraints.put(BRONCO_EVENTLOG_TABLENAME, "UNIQUE (SerialNumber,StartTime,EventType,Duration)");
        name2constraints.put(BRONCO_DATALOG_TABLENAME, "UNIQUE (SerialNumber,LogTime,LogType,UnitStatus)");

        name2constraints.put(CO_DATALOG_TABLENAME, "UNIQUE (SerialNumber,LogTime,LogType,UnitStatus)");
        name2constraints.put(CO_EVENTLOG_TABLENAME, "UNIQUE (SerialNumber,SensorType,StartTime,Duration)");

        name2constraints.put(M5_DATALOG_TABLENAME, "UNIQUE (SerialNumber,LogTime)");

        name2constraints.put(MI_DATALOG_TABLENAME, "UNIQUE (SerialNumber,LogType,LogTime)");

        name2constraints.put(AX_DATALOG_TABLENAME, "UNIQUE (SerialNumber,LogTime,LogType)");

        name2constraints.put(DEVICE_USERS_TABLENAME, "CONSTRAINT SYS_DeviceUsers_UNIQUE UNIQUE (SerialNumber,StartDate)");

        name2constraints.put(MICRODOCKS_TABLENAME, "UNIQUE (SerialNumber)");

        name2constraints.put(SAVED_VIEWS, "UNIQUE (TableName, DeviceType, ViewName)");

        name2constraints.put(SAVED_FILTERS, "UNIQUE (UserName, TableName, FilterName)");
        name2constraints.put(SAVED_SETTINGS, "UNIQUE (TableName, DevicePath, SettingName)");

        // Every ImportLogId in ImportLogDetail must match an existing ImportLog ID.
        name2constraints.put(IMPORTLOGDETAIL_TABLENAME, "FOREIGN KEY (ImportLogId) REFERENCES ImportLog (ID) ");
    }
}
