/*
 * Loads MI device data logs into the MIDataLog table and can delete single rows from it. update
 * optionally runs the MID2F converter on the input file, then loads the converted MId.fm file from
 * the converter output directory. mapRow splits each comma-separated record, translates its code
 * letters through logTypeMap and statusMap, and opens a separate datalog database whenever the
 * serial number changes. lastSN carries the current serial number from mapRow back to update,
 * which records it in the contents file and then clears it.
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

/*
 * Overrides the abstract methods for doing MI data log specific things
 */
public class MILogUpdater extends Updater {
	
    private static final String MIDataLogFile = "MId.fm";
	/**
	 * Static, so it is shared by all instances and reloaded by every init; if loading fails it
	 * keeps its earlier value.
	 */
	private static String MIDcolumns[];
	private Map<String, String> logTypeMap;
	private Map<String, String> statusMap;
	/**
	 * An empty string means no record has been mapped yet, so the first record always counts as a
	 * new serial number.
	 */
	private String lastSN = "";
	private boolean noCvt = false; // set to true if we are just reprocessing partially downloaded file
	
	/**
	 * MI data log
	 * @param db - created from the DatabaseFactory
	 * @throws SQLException
	 */
	public MILogUpdater(Database db) throws SQLException {
		super(db);
		
		init();
	}
	
    /**
     * MI data log
     * @param db - created from the DatabaseFactory
     * @param noCvt - are we just re-processing partially downloaded file?
     * @throws SQLException
     */
    public MILogUpdater(Database db, boolean noCvt) throws SQLException {
    	super(db);
    	
    	this.noCvt = noCvt;
    	
    	init();
    }
    
    /**
     * no database
     * @throws SQLException 
     */
    public MILogUpdater() throws SQLException {
    	// Only the maps and column definitions are set up here, with no database passed to the
    	// base class.
    	init();
    }
    
    private void init() {
        try {
			MIDcolumns = DBTableMgr.getTableColumnDefinitions("MIDataLog");
		} catch (IOException e) {
			log.error("Error loading column definition file!", e);
		}
        
        initLogTypeMap();
    	initStatusMap();
    }

	@Override
	public String update(String inputFile) throws SQLException {
		log.info("MILogConverter about to update MI Data logs for:"+inputFile);
		String conversionType = "MID2F";

		File od = new File(CvtProcRunner.outDir);
		
		if (!noCvt) {

			// When converting, the old MId.fm is deleted first so an earlier run's output is not
			// loaded; in noCvt mode that existing file is the input.
			File mid = new File(od, MIDataLogFile);
			if (mid.exists())
				mid.delete();
			
		}

		if (!od.exists()) {
		    log.error("output directory doesn't exist:" + CvtProcRunner.outDir);
		    return "cvtRunError";
		}
		
		if (!noCvt) {
		
			// Any converter result other than "good" is returned to the caller unchanged.
			String cvtResult = runConverter(conversionType, inputFile);
			
			if (!cvtResult.equals("good"))
				return cvtResult;
			
		}

		String result = addToDB(MIDataLogFile);
		
		// mapRow may have replaced db with the last serial number's database, so this commit
		// covers that database.
		if (db != null) {
		    db.commit();
		    Devices.enableDevice(Devices.MI); // once something is in a table, it automatically becomes a known device
		}
		
		DeviceDatalogDatabaseImpl.updateContentsFile(
			db,
			Devices.getText(Devices.MI),
			lastSN);
					
		// Cleared so the next update starts with a new serial number.
		lastSN = "";
		
		if (db != null)
            db.cleanShutdown();
        
        return result;
	}
	 
	@Override
	protected String[] mapRow(String rec) throws SQLException {

        String rs[], fs[];

        // rs[0] is the serial number and rs[1] the log time, matching the keys deleteRow uses.
        rs = rec.split(",");
        // a new serial number gets its own datalog database
        if (!lastSN.equals(rs[0])) {
            // Commits the previous serial number's database before switching; nothing is committed
            // before the first record.
            if ((lastSN != "") && (db != null)) {
                db.commit();
            }
            lastSN = rs[0];
            log.debug("new SN:" + lastSN);
            
            db = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(Devices.getText(Devices.MI), lastSN);
            di = new DatabaseInserter(db);
            // Each new database gets an inserter for MIDataLog with an index named LogTime_idx on
            // the LogTime column.
            di.prepare(
            	"MIDataLog",
                MIDcolumns,
                DBTableMgr.getConstraints("MIDataLog"),
                "LogTime_idx",
                new String[]{"LogTime"});
        }
        // 17 fields are assigned below, so MIDcolumns needs at least 34 entries.
        fs = new String[MIDcolumns.length/2]; // Each file row needs to map to 2 sets of field-type designations
        
        // Each step reads and writes index i and then increments it, so fs[k] always comes from
        // rs[k].
        int i = 0;
		fs[i] = rs[i++];
		fs[i] = rs[i++];

		// The log type letter becomes its message text; a letter not in the map gives null.
		fs[i] = logTypeMap.get(rs[i++]);
		
		// values that are not numbers are stored as null
		if (!isInt(rs[i])) {rs[i] = null;}
		fs[i] = rs[i++];
		
		if (!isInt(rs[i])) {rs[i] = null;}
		fs[i] = rs[i++];
		
		if (!isInt(rs[i])) {rs[i] = null;}
		fs[i] = rs[i++];
		
		// The next three columns must parse as floats instead of ints.
		if (!isFloat(rs[i])) {rs[i] = null;}
		fs[i] = rs[i++];
		
		if (!isFloat(rs[i])) {rs[i] = null;}
		fs[i] = rs[i++];
		
		if (!isFloat(rs[i])) {rs[i] = null;}
		fs[i] = rs[i++];

		// Six status columns are translated the same way; case matters, so "s" and "S" give
		// different messages.
		fs[i] = statusMap.get(rs[i++]);
		fs[i] = statusMap.get(rs[i++]);
		fs[i] = statusMap.get(rs[i++]);
		fs[i] = statusMap.get(rs[i++]);
		fs[i] = statusMap.get(rs[i++]);
		fs[i] = statusMap.get(rs[i++]);		

		// The last two columns are copied without checks.
		fs[i] = rs[i++]; 
		fs[i] = rs[i++];

		return fs;
	}
	
    private void initLogTypeMap() {
        logTypeMap = new HashMap<String, String>();
        logTypeMap.put("R", msgResource.getMessage("Reading"));
        logTypeMap.put("L", msgResource.getMessage("LowSetPoints"));
        logTypeMap.put("H", msgResource.getMessage("HighSetPoints"));
        logTypeMap.put("T", msgResource.getMessage("TWASetPoints"));
        logTypeMap.put("S", msgResource.getMessage("STELSetPoints"));
        logTypeMap.put("C", msgResource.getMessage("CalibrationTimes"));
    }
    
    private void initStatusMap() {
    	statusMap = new HashMap<String, String>();
    	statusMap.put("B", msgResource.getMessage("LowBattery"));
    	statusMap.put("C", msgResource.getMessage("Calibrating"));
    	statusMap.put("F", msgResource.getMessage("Failure"));
    	statusMap.put("G", msgResource.getMessage("Backlight"));
    	statusMap.put("H", msgResource.getMessage("HighAlarm"));
    	statusMap.put("K", msgResource.getMessage("ConfidenceBeep"));
    	statusMap.put("L", msgResource.getMessage("LowAlarm"));
    	statusMap.put("M", msgResource.getMessage("MultiAlarm"));
    	statusMap.put("Q", msgResource.getMessage("ManualShutdown"));
    	statusMap.put("R", msgResource.getMessage("ClockFailure"));
    	statusMap.put("s", msgResource.getMessage("STELAlarm"));
    	statusMap.put("S", msgResource.getMessage("AutomaticShutdown"));
    	statusMap.put("T", msgResource.getMessage("TWAAlarm"));
    	statusMap.put("U", msgResource.getMessage("TWALowAlarms"));
    	statusMap.put("u", msgResource.getMessage("STELLowAlarms"));
    	statusMap.put("V", msgResource.getMessage("TWAHighAlarms"));
    	statusMap.put("v", msgResource.getMessage("STELHighAlarms"));
    	statusMap.put("w", msgResource.getMessage("TWASTELAlarms"));
    	statusMap.put("x", msgResource.getMessage("TWASTELLowAlarms"));
    	statusMap.put("y", msgResource.getMessage("TWASTELHighAlarms"));
    	statusMap.put("Z", msgResource.getMessage("AutoZeroCompleted"));
    	// "-" is the only key that maps to fixed text rather than a message.
    	statusMap.put("-", "----");
    }

	@Override
	public int deleteRow(String fields[]) throws SQLException {
    	int numberUpdated = 0;

    	// A row is identified by serial number, log type and log time together.
    	String sql = " DELETE FROM MIDataLog" +
    					" WHERE SerialNumber=?" +
    						" AND LogType=? AND LogTime=?";

    	PreparedStatement pstmt = null;
    	Connection conn = null;
    	
    	try {
        	conn = db.getConnection();

			// Prepare statement
	    	pstmt = conn.prepareStatement(sql);
	    	// Field order follows mapRow, with the log time at index 1 and the log type at index
	    	// 2, so they are bound in swapped order.
	    	pstmt.setString(1, fields[0]);
	    	pstmt.setString(2, fields[2]);
	    	pstmt.setString(3, fields[1]);

			// Execute statement
			numberUpdated = pstmt.executeUpdate();
			
		}
	    finally {
	    	
	    	// Runs in finally, so the statement and connection are closed even when the delete
	    	// throws.
	    	closeStatement(pstmt, conn);
	    	
	    }

    	return numberUpdated;
	}

}
