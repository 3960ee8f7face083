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

/**
 * This implementation of the {@link Updater} class inserts downloaded AX
 * data logs into the AXDataLog table of the database.
 */
public class AXLogUpdater extends Updater
{
    /**
     * Name of the converter output file, looked up in CvtProcRunner.outDir and read back by
     * addToDB.
     */
    private static final String AXDataLogFile = "AXd.fm";
    private static String[] AXDcolumns;
    private String lastSN = "";
    
    private Map<String,String> cmdTypeMap;
    private Map<String,String> gasTypeMap;
    private Map<String,String> statusMap;
    private Map<String,String> unitOptionsMap;
    
    private Database db;
    /**
     * When true, update reads an AXd.fm already in the output directory and never runs the
     * converter.
     */
    private boolean noCvt = false;
    
    public 
    AXLogUpdater(Database db)
    throws SQLException
    {
        super(db); 
        init();
    }

    public 
    AXLogUpdater()
    throws SQLException
    {
        init();
    }

    /**
     * @param db
     * @param cvt if true, skip conversion step.
     * @throws SQLException
     */
    public 
    AXLogUpdater(Database db, boolean cvt)
    throws SQLException
    {
        super(db);
        // The cvt argument is stored as noCvt, so passing true skips conversion.
        noCvt = cvt;
        init();
    }

    private void
    init()
    {
        try 
        {
            AXDcolumns = DBTableMgr.getTableColumnDefinitions("AXDataLog");
        }
        catch (IOException e) 
        {
            log.error("Error loading column definition file!", e);
        }
        
        initCmdTypeMap();
        initStatusMap();
        initUnitOptionsMap();
        initGasTypeMap();
    }
    
    /**
     * Insert AX data log records into the AX data log table of the datalog database.
     * If {@code noCvt} is <code>false</code>, convert the AX data log to CSV format first.
     * 
     * @param inputFile name of the file to read log data from.
     * @throws SQLException
     */
    @Override public String 
    update(String inputFile)
    throws SQLException
    {
        log.info("AXLogConverter about to update AX Data logs for:" + inputFile);
        String conversionType = "AXD2F";
        
        File outputDir = new File(CvtProcRunner.outDir);
        if (!noCvt)
        {
            //remove the converter output file from previous conversions
            File axdFile = new File(outputDir, AXDataLogFile);
            // Only when converting: if the converter fails to write a new file, no older AXd.fm is
            // left behind to be imported. With noCvt the existing file is the input and must stay.
            if (axdFile.exists())
                axdFile.delete();
        }
        
        //validate
        if (!outputDir.exists())
        {
            log.error("output directory doesn't exist:" + CvtProcRunner.outDir);
            return "cvtRunError";
        }
        
        //run the converter 
        if (!noCvt)
        {
            // Any result other than "good" is returned as is, and nothing is added to the
            // database.
            String cvtResult = runConverter(conversionType, inputFile);
            if (!cvtResult.equals("good"))
                return cvtResult;
        }
        
        //add result file to DB
        String result = addToDB(AXDataLogFile);
        
        //commit changes
        if (db != null)
        {
            // This class's db is assigned only in mapRow, so it stays null when no row was mapped.
            // This commit covers the rows of the last serial number; earlier serial numbers were
            // committed in mapRow when the serial number changed.
            db.commit();
            //if we've gotten this far, there must be some records in the AXDataLog table.
            //update the devices table
            Devices.enableDevice(Devices.AX);
        }
        
        //update datalog contents file
        if (numRowsAdded > 0)
            DeviceDatalogDatabaseImpl.updateContentsFile(db,
                                                         Devices.getText(Devices.AX),
                                                         lastSN);
        
        //close connection
        lastSN = "";
        // lastSN was just cleared, so the first row of the next update counts as a new serial
        // number and reopens a database through mapRow.
        if (db != null) db.cleanShutdown();
        
        return result;
    }
    
    /**
     * Maps one CSV line of the converter output to a row of the AXDataLog table,
     * switching to the datalog database of a new serial number when one is encountered.
     * 
     * @param csvLine
     * @return the mapped row
     * @throws SQLException
     */
    @SuppressWarnings("null")
    @Override protected String[]
    mapRow(String csvLine)
    throws SQLException
    {
        log.debug("csvLine:" + csvLine);
        // String.split drops trailing empty fields. The line must yield all ten fields (serial
        // number through user ID), or raw[9] is out of bounds.
        String[] raw = csvLine.split(",");
        
        //get the serial number
        if (!lastSN.equals(raw[0])) //new SN encountered
        {
            log.debug("SN:" + raw[0]);
            // Commits the previous serial number's rows before db is replaced.
            if (lastSN!="" && db != null) db.commit(); //commit the last ax id's inserted records, if any
            lastSN = raw[0];
            
            //create a new datalog database if necessary
            db = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(Devices.getText(Devices.AX),
                                                                        lastSN);
            di = new DatabaseInserter(db);
            // The inserter is bound to the current db, so it must be rebuilt after every switch.
            di.prepare("AXDataLog",
                        AXDcolumns,
                        DBTableMgr.getConstraints("AXDataLog"),
                        "LogTime_idx",
                        new String[] {"LogTime"});
        }
        
        // AXDcolumns has two entries per column, so 20 entries give a 10-field row.
        String[] row = new String[AXDcolumns.length/2];
        
        //copy raw data to row
        int i = 0;

        //serialNumber TEXT NOT NULL
        row[i] = raw[i++];
        
        //gasType TEXT NOT NULL
        row[i] = gasTypeMap.get(raw[i++]);
        
        //logTime TEXT NOT NULL
        row[i] = raw[i++];
        
        //logType TEXT NOT NULL
        row[i] = cmdTypeMap.get(raw[i++]);

        //OL REAL
        if (!isFloat(raw[i])) raw[i] = null; //parse as float
        // Java evaluates the left index before i++, so row[i] and raw[i] refer to the same
        // position. A value that is not a float is stored as null instead of as text.
        row[i] = raw[i++];
        
        //TWA REAL
        if (!isFloat(raw[i])) raw[i] = null; //parse as float
        row[i] = raw[i++];
        
        //STEL REAL
        if (!isFloat(raw[i])) raw[i] = null; //parse as float
        row[i] = raw[i++];
        
        //status TEXT
        row[i] = statusMap.get(raw[i++]);
        
        //unitOptions TEXT
        row[i] = "";
        // Unit options are colon-separated codes, each translated and appended. For example
        // "EN:LA" gives the English and LatchAlarms phrases, each followed by "; ".
        String[] uOpts = raw[i].split(":");
        for (int opt=0; opt<uOpts.length; opt++)
        {
            // String.concat throws on null, so every code must be a key of unitOptionsMap.
            row[i] = row[i].concat(unitOptionsMap.get(uOpts[opt]));
        }
        i++;

        //userID INTEGER
        if (!isInt(raw[i])) raw[i] = null; //parse as int
        // Last column, so i is not advanced.
        row[i] = raw[i];
        
        return row;
    }
    
    /**
     * Initializes (translates) csv string codes for the command type to english phrases
     * and loads into reloadable hashmap class variable.
     */  
    private void
    initCmdTypeMap()
    {
        //initialize command type map
        cmdTypeMap = new HashMap<String,String>();
        cmdTypeMap.put("R", msgResource.getMessage("Reading"));
        cmdTypeMap.put("LS", msgResource.getMessage("LowSetPoint"));
        cmdTypeMap.put("HS", msgResource.getMessage("HighSetPoint"));
        cmdTypeMap.put("TS", msgResource.getMessage("TWASetPoint"));
        cmdTypeMap.put("SS", msgResource.getMessage("STELSetPoint"));
        cmdTypeMap.put("CD", msgResource.getMessage("NextCalibration"));
        cmdTypeMap.put("CL", msgResource.getMessage("LastCalibration"));
        cmdTypeMap.put("O", msgResource.getMessage("UnitOptions"));
        cmdTypeMap.put("F", msgResource.getMessage("Failure"));
    }
    
    /**
     * Initializes (translates) csv string codes for the gas type to short english strings
     * and loads into reloadable hashmap class variable.
     */  
    private void
    initGasTypeMap()
    {
        //initialize gas type map
        gasTypeMap = new HashMap<String,String>();
        gasTypeMap.put("X", msgResource.getMessage("O2"));
        // Both "X" and "O" map to the O2 text.
        gasTypeMap.put("O", msgResource.getMessage("O2"));
        gasTypeMap.put("M", msgResource.getMessage("CO"));
        gasTypeMap.put("H", msgResource.getMessage("H2S"));
        gasTypeMap.put("S", msgResource.getMessage("SO2"));
        gasTypeMap.put("C", msgResource.getMessage("Cl2"));
        gasTypeMap.put("A", msgResource.getMessage("NH3"));
        gasTypeMap.put("P", msgResource.getMessage("PH3"));
        gasTypeMap.put("D", msgResource.getMessage("NO2"));
        gasTypeMap.put("Z", msgResource.getMessage("HCN"));
        gasTypeMap.put("E", msgResource.getMessage("ETO"));
        gasTypeMap.put("V", msgResource.getMessage("ClO2"));
        gasTypeMap.put("G", msgResource.getMessage("O3"));
        gasTypeMap.put("N", msgResource.getMessage("NO"));
    }
    
    /**
     * Initializes (translates) csv string codes for the status column
     * and loads into reloadable hashmap class variable.
     */  
    private void
    initStatusMap()
    {
        //initialize status map
        statusMap = new HashMap<String,String>();
        statusMap.put("-", "-");
        statusMap.put("BL", msgResource.getMessage("BacklightOn"));
        statusMap.put("BT", msgResource.getMessage("LowBattery"));
        statusMap.put("TA", msgResource.getMessage("TWAAlarm"));
        statusMap.put("SA", msgResource.getMessage("STELAlarm"));
        statusMap.put("LA", msgResource.getMessage("LowAlarm"));
        statusMap.put("HA", msgResource.getMessage("HighAlarm"));
        statusMap.put("MA", msgResource.getMessage("MultiAlarm"));
        statusMap.put("OV", msgResource.getMessage("Overflow"));
        statusMap.put("CZ", msgResource.getMessage("AutoZeroing"));
        statusMap.put("CS", msgResource.getMessage("Calibrating"));
        statusMap.put("MU", msgResource.getMessage("ChangingOptions"));
        statusMap.put("MS", msgResource.getMessage("ManualShutdown"));
        statusMap.put("AS", msgResource.getMessage("AutomaticShutdown"));
        statusMap.put("-", "");
    }
    
    /**
     * Initializes (translates) csv string codes for the unit options column
     * and loads into reloadable hashmap class variable.
     */  
    private void
    initUnitOptionsMap()
    {
        //initialize unit options map
        unitOptionsMap = new HashMap<String,String>();
        // Each phrase ends with "; " so that the concatenation in mapRow separates options. "-"
        // adds nothing.
        unitOptionsMap.put("EN", msgResource.getMessage("English") + "; ");
        unitOptionsMap.put("FR", msgResource.getMessage("French") + "; ");
        unitOptionsMap.put("GE", msgResource.getMessage("German") + "; ");
        unitOptionsMap.put("SP", msgResource.getMessage("Spanish") + "; ");
        unitOptionsMap.put("PO", msgResource.getMessage("Portuguese") + "; ");
        unitOptionsMap.put("LA", msgResource.getMessage("LatchAlarms") + "; ");
        unitOptionsMap.put("ST", msgResource.getMessage("StealthMode") + "; ");
        unitOptionsMap.put("PW", msgResource.getMessage("PasswordProtect") + "; ");
        unitOptionsMap.put("CB", msgResource.getMessage("ConfidenceBeep") + "; ");
        unitOptionsMap.put("BK", msgResource.getMessage("AutoBacklight") + "; ");
        unitOptionsMap.put("CL", msgResource.getMessage("CalLock") + "; ");
        unitOptionsMap.put("-", "");
    }

  @Override
  public int deleteRow(String[] row) throws SQLException {
	    int numberUpdated = 0;
	    PreparedStatement preparedStatement = null;
	    Connection connection = null;
	    String sql = "DELETE FROM AXDataLog WHERE SerialNumber=? AND LogTime=? AND LogType=?";

	    try
	    {
	      connection= db.getConnection();
	      preparedStatement = connection.prepareStatement(sql);
	      // Indexes 0, 2 and 3 are serialNumber, logTime and logType as laid out by mapRow.
	      // LogType holds the translated phrase, so the row must come from the same mapping.
	      preparedStatement.setString(1, row[0]);
	      preparedStatement.setString(2, row[2]);
	      preparedStatement.setString(3, row[3]);
	      numberUpdated = preparedStatement.executeUpdate();
	    }
	    finally
	    {
	      // Runs even when the delete throws, so the statement and connection are released either
	      // way.
	      closeStatement(preparedStatement, connection);
	    }
	    return numberUpdated;
  }
    
  
}
