/*
 * Loads one kind of device event file into a database table, with subclasses supplying the file
 * name, table, columns, converter type and row parsing. A call to update builds the event file
 * name from an optional serial-number prefix and ensures the shared output directory exists.
 * Unless conversion is turned off, it deletes any old output and runs the converter. It then
 * prepares the event table and adds the converted file's rows, with mapRow handing each line to
 * the subclass. Static maps, built once when the class is loaded, turn device code letters into
 * localized text for the subclasses to use.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractEventUpdater extends Updater
{
	/**
	 * Unit codes serve as values in gasCodeToUnitCodeMap and as keys in unitCodeToUnitTextMap, so
	 * a gas code resolves to a unit text in two lookups.
	 */
	private static final int GC_UNITS_PARTS_PER_MILLION = 0;
	private static final int GC_UNITS_PERCENT = 1;
	private static final int GC_UNITS_PERCENT_LEL = 2;
	@SuppressWarnings("unused")
	private static final int GC_UNITS_NONE = 3;
	/**
	 * Static, so every constructor overwrites it for all instances; if reading the definitions
	 * throws IOException, it keeps its previous value, which is null if no earlier read succeeded.
	 */
	private static String[] DevColumns; 
	private boolean noCvt = false;
	
	protected abstract String getEventFileName();
	protected abstract String[] getEventColumnsNameAndType();
	protected abstract String getEventTableName(); 
	protected abstract String getConversionType();
	protected abstract String[] getEventRow(String csvLine) throws SQLException;
	protected abstract String getDeleteSQLForUniqueRecord();
	protected abstract void setPreparedStatementForUniqueRecord(PreparedStatement ps, String[] row) throws SQLException;
	
	
	/**
	 * Leaves noCvt false, so update deletes old output and runs the converter.
	 */
	public AbstractEventUpdater(Database _db) throws SQLException{
        super(_db);
        try {
            DevColumns = DBTableMgr.getTableColumnDefinitions("DeviceUsers"); 
        } catch (IOException e) {
            log.error("Error: ", e);
        } 
	}
	
	/**
	 * Passing true for isCvt sets noCvt, so update skips the converter and reads whatever event
	 * file is already in the output directory.
	 */
	public AbstractEventUpdater(Database _db,boolean isCvt) throws SQLException{
		super(_db);
		noCvt = isCvt;
		try {
			DevColumns = DBTableMgr.getTableColumnDefinitions("DeviceUsers");
		} catch (IOException e) {
		    log.error("Error: ", e);
		}
	}
	
	public AbstractEventUpdater() throws SQLException{
		super();
        try {
            DevColumns = DBTableMgr.getTableColumnDefinitions("DeviceUsers");
        } catch (IOException e) {
            log.error("Error: ", e);
        }
	}
	/**
	 * Uses an empty serial number, so the event file name is just getEventFileName().
	 */
	@Override
	public String update(String fileName) throws SQLException {
		return update(fileName,"");
	}
	public String update(String fileName,String serialNumber) throws SQLException {
		// The serial number is a plain prefix, e.g. "AB12" plus "events.csv" gives
		// "AB12events.csv".
		String eventFileName = serialNumber+getEventFileName();
		String converterType = getConversionType();
		File outputFileDir = new File(CvtProcRunner.outDir);
				
		//first check if the output directory exists, if not create it---need to do this
		//before trying to delete the file to be written
		if (!outputFileDir.exists()) {
			try {
			    outputFileDir.mkdirs();
			} catch( Exception e ) {
			    log.error("Error: ", e);
			}
		}
		
		// A leftover file is deleted only when the converter will write a new one; with noCvt set,
		// that existing file is the input addToDB reads.
		if(noCvt == false) {
			File fileToDelete = new File(outputFileDir, eventFileName);
			if(fileToDelete.exists()) {
				fileToDelete.delete();
			}
		}
		
		// Checked again after mkdirs, so a directory that could not be created ends the import
		// with "cvtRunError".
		if (!outputFileDir.exists() ){
			log.error("output directory doesn't exist:" + CvtProcRunner.outDir);
			return "cvtRunError";	
		}
		
		
		if(noCvt == false) {
			// Any status other than "good" or "partiallyGood" is returned unchanged, and no rows
			// are loaded.
			String ret = runConverter(converterType, fileName, eventFileName);
			
			//if the result is not good or partially good, return the status
			if  (!ret.equals("good") && !ret.equals("partiallyGood")) return ret;
		}
		
		
		
		// The table is prepared with its columns and constraints before addToDB runs, and each
		// update call reads the constraints again.
		String tableConstraints = DBTableMgr.getConstraints(getEventTableName());
		di.prepare(getEventTableName(),  getEventColumnsNameAndType(), tableConstraints);
		String resStatus = addToDB(eventFileName);
		
		
		return resStatus;
	}
		                                                
	
	//overrides method from Updater
	@Override
	protected String runConverter(String converterType, String fileNameWithPath, String outputFileName) {
		return super.runConverter(converterType, fileNameWithPath, outputFileName);
	}


	
	@Override
	protected String[] mapRow(final String row) throws SQLException {
		return getEventRow(row);
	}
	
	/**
	 * Shared by all subclasses and filled once by the static block; keys are the exact codes, with
	 * no trimming or case folding.
	 */
	protected static Map<String, String> statusMap; 
	protected static Map<String, String> gasCodeMap;
	protected static Map<String, String> genericMap;
	protected static Map<String, Integer> gasCodeToUnitCodeMap;
	protected static Map<Integer, String> unitCodeToUnitTextMap;

	static {
		// The gas map must be built after the unit constants, which it stores as values; each init
		// method creates a new map and does not rely on the others.
		initStatusMap();
		initGenericMap();
		initUnitCodeToUnitTextMap();
		initGasCodeMap();
	}
	
	
	 
	/**
	 * Returns false only when preparing throws SQLException, after logging a warning; it uses the
	 * static DevColumns from the last constructor.
	 */
	protected boolean prepareDeviceUserTableForAddition(){
        try {
            di.prepare("DeviceUsers", DevColumns, DBTableMgr.getConstraints("DeviceUsers"));
        } catch (SQLException e1) {
            log.warn("unable to prepare device/user's table for addition");
            return false;
        } 
        return true;
	}
	
	@Override
	public int deleteRow(String []row) throws SQLException{
		int numberUpdated = 0;
		PreparedStatement ps = null;
		Connection conn = null;
		
		String sql = getDeleteSQLForUniqueRecord(); 
		if(sql == null) 
			return 0;
		

		conn = this.db.getConnection();
		ps = conn.prepareStatement(sql);	
		
		// The finally block closes the statement even when binding the row's values or the update
		// throws.
		try {
			setPreparedStatementForUniqueRecord(ps, row);
		
			numberUpdated = ps.executeUpdate();
		} finally {
			ps.close();
		}
		return numberUpdated;									
		
	}
	
	/**
	 * Returns the same shared directory that update writes the event file into and reads it from.
	 */
	public String getOutFolder(){
		return CvtProcRunner.outDir;
	}
	
	private static void initStatusMap(){

		statusMap = new HashMap<>();
		statusMap.put("T", msgResource.getMessage("TWAAlarm"));
		statusMap.put("S", msgResource.getMessage("STELAlarm"));
		statusMap.put("L", msgResource.getMessage("LOWAlarm"));
		statusMap.put("H", msgResource.getMessage("HIGHAlarm"));
		statusMap.put("M", msgResource.getMessage("MultiAlarm"));
		statusMap.put("Z", msgResource.getMessage("AutoZeroing"));
		statusMap.put("B", msgResource.getMessage("BatteryLow"));
		statusMap.put("C", msgResource.getMessage("Calibrating"));
		statusMap.put("D", msgResource.getMessage("DownscaleAlarm"));
		// "-" maps to an empty string rather than to a message, so it adds no status text.
		statusMap.put("-", ""); //equivalent to NULL;
	      statusMap.put("SP", msgResource.getMessage("Spanning"));
	      statusMap.put("E", msgResource.getMessage("Error"));
	      statusMap.put("AE", msgResource.getMessage("ErrorAcked"));
	      statusMap.put("AL", msgResource.getMessage("LowAcknowledged"));
	      statusMap.put("BT", msgResource.getMessage("BumpChecking"));
	      statusMap.put("DI", msgResource.getMessage("Disabled"));
	}
	
	private static void initUnitCodeToUnitTextMap(){
		unitCodeToUnitTextMap = new HashMap<>();
		// Each unit text except the none code starts with a space, and GC_UNITS_NONE maps to an
		// empty string, so appending it adds nothing. For example, code "M" gives
		// GC_UNITS_PARTS_PER_MILLION (0), then " " plus the "ppm" message.
		unitCodeToUnitTextMap.put(GC_UNITS_PARTS_PER_MILLION, " "+msgResource.getMessage("ppm"));
		unitCodeToUnitTextMap.put(GC_UNITS_PERCENT, " "+msgResource.getMessage("%"));
		unitCodeToUnitTextMap.put(GC_UNITS_PERCENT_LEL, " "+msgResource.getMessage("%LEL"));
		unitCodeToUnitTextMap.put(GC_UNITS_NONE, "");
	}
	
	private static void initGasCodeMap() {
		gasCodeToUnitCodeMap = new HashMap<>();
		gasCodeMap = new HashMap<>(); 
		// Several symbols are made only of spaces; " ", "  " and "   " are three different keys,
		// so a lookup must keep the exact number of spaces.
		initGasCode("0", GC_UNITS_PERCENT, msgResource.getMessage("Purge"));
		initGasCode("X", GC_UNITS_PERCENT, msgResource.getMessage("O2"));
		initGasCode("A", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("NH3"));
		initGasCode("M", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("CO"));
		initGasCode("E", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("ETO"));
		initGasCode("C", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("Cl2"));
		initGasCode("Y", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("H2"));
		initGasCode("Z", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("HCN"));
		initGasCode("H", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("H2S"));
		initGasCode("N", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("NO"));
		initGasCode("D", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("NO2"));
		initGasCode("P", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("PH3"));
		initGasCode("S", GC_UNITS_PARTS_PER_MILLION,msgResource.getMessage("SO2"));
		initGasCode("   ", GC_UNITS_PERCENT_LEL, msgResource.getMessage("Ethanol"));
		initGasCode("B", GC_UNITS_PERCENT_LEL, msgResource.getMessage("IR"));
		initGasCode("3", GC_UNITS_PERCENT_LEL, msgResource.getMessage("EthanolEquivalent"));
		initGasCode("  ", GC_UNITS_PERCENT_LEL, msgResource.getMessage("Hexane"));
		initGasCode("Q", GC_UNITS_PERCENT, msgResource.getMessage("PID"));
		initGasCode("4", GC_UNITS_PERCENT_LEL, msgResource.getMessage("HexaneEquivalent"));
		initGasCode("J", GC_UNITS_PERCENT_LEL, msgResource.getMessage("Methane"));
		initGasCode("5", GC_UNITS_PERCENT_LEL, msgResource.getMessage("MethaneEquivalent"));
		initGasCode("K", GC_UNITS_PERCENT_LEL, msgResource.getMessage("Pentane"));
		initGasCode("6", GC_UNITS_PERCENT_LEL, msgResource.getMessage("PentaneEquivalent"));
		initGasCode("R", GC_UNITS_PERCENT_LEL, msgResource.getMessage("Propane"));
		initGasCode("7", GC_UNITS_PERCENT_LEL,msgResource.getMessage( "PropaneEquivalent"));
		initGasCode("1", GC_UNITS_NONE, msgResource.getMessage("4GasMixtureVolCH4"));
		initGasCode("2", GC_UNITS_NONE, msgResource.getMessage("4GasMixtureEquivalent"));
		initGasCode("9", GC_UNITS_NONE, msgResource.getMessage("Custom4Gas"));
		initGasCode(" ", GC_UNITS_NONE, msgResource.getMessage("Custom3Gas"));
		initGasCode("T", GC_UNITS_NONE, msgResource.getMessage("Custom2Gas"));
		initGasCode("8", GC_UNITS_NONE, msgResource.getMessage("3GasSO2Mixture"));
		initGasCode("#", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("Isobutylene"));
		initGasCode("W", GC_UNITS_PERCENT_LEL, msgResource.getMessage("LEL"));
		initGasCode("U", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("CO2"));
		initGasCode("@", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("CO2ZeroingGas"));
		// Symbol "-" appears in both this map and statusMap, but each map is looked up separately,
		// so the two entries do not clash.
		initGasCode("-", GC_UNITS_NONE, msgResource.getMessage("Disabled"));
		initGasCode("G", GC_UNITS_PERCENT, msgResource.getMessage("O3"));
		initGasCode("F", GC_UNITS_NONE, msgResource.getMessage("Custom5Gas"));
		initGasCode("V", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("ClO2"));
		initGasCode("L", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("HCL"));
		// "O" and "X" share the O2 message, and "O" adds the range suffix so the two stay
		// distinguishable.
		initGasCode("O", GC_UNITS_PERCENT, msgResource.getMessage("O2")+" (0-100%)");
	}
	
	/**
	 * Keeps the two gas maps in step by writing both with the same key; a repeated symbol would
	 * overwrite both entries.
	 */
	private static void initGasCode(String symbol, int unit, String text) {
		gasCodeToUnitCodeMap.put(symbol, unit);
		gasCodeMap.put(symbol, text);
	}
	
	private static void initGenericMap(){
	    genericMap = new HashMap<>();
	    genericMap.put("Y",  msgResource.getMessage("Yes"));
	    genericMap.put("N",  msgResource.getMessage("No"));
	    genericMap.put("P",  msgResource.getMessage("Pass"));
	    genericMap.put("F",  msgResource.getMessage("Fail"));
	    genericMap.put("-",  msgResource.getMessage("NA"));
	    genericMap.put("C",  msgResource.getMessage("Calibration"));
	    genericMap.put("B",  msgResource.getMessage("BumpTest"));
	    genericMap.put("PKE",msgResource.getMessage( "PeakExposure"));
	    genericMap.put("D",  msgResource.getMessage("NewData"));
	    // "N" and "X" both resolve to the same "No" message.
	    genericMap.put("X",  msgResource.getMessage("No"));
	    genericMap.put("Z",  msgResource.getMessage("Zeroed"));
	    genericMap.put("E",  msgResource.getMessage("Enabled"));
	    genericMap.put("AZ", msgResource.getMessage("AutoZero"));
	    genericMap.put("A",  msgResource.getMessage("Alarm"));
	    genericMap.put("HA", msgResource.getMessage("HygieneAlarm"));
	    genericMap.put("ZC", msgResource.getMessage("ZeroCal"));
	    genericMap.put("BF", msgResource.getMessage("BumpFail"));
	    genericMap.put("ZF", msgResource.getMessage("ZeroFail"));
	    genericMap.put("CF", msgResource.getMessage("CalibrationFail"));
	    genericMap.put("LD", msgResource.getMessage("LatchedDisplay"));
	    genericMap.put("FWUF", msgResource.getMessage("FWUpdateFail"));
	    genericMap.put("CUF",  msgResource.getMessage("ConfigurationUpdateFail"));
	    genericMap.put("LB", msgResource.getMessage("LowBattery"));
	    genericMap.put("TMS", msgResource.getMessage("TravelModeS"));
	    genericMap.put("TME", msgResource.getMessage("TravelModeE"));
	}
}
