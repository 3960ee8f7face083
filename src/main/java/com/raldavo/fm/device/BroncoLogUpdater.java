/*
 * Loads one device log into the database. update optionally clears and regenerates a fixed output
 * file through the converter, then hands it to addToDB. mapRow, the Updater override for each
 * comma-separated line, builds a row array sized by the BroncoDataLog column definitions. Readings
 * lines (BR, FR) keep per-sensor readings, and FR lines also keep unit and sensor settings; every
 * other type becomes an event row with four filled columns. Codes become localized text through
 * lookup tables that init builds from msgResource. A change in a line's first field commits
 * pending work and starts a fresh DatabaseInserter.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseInserter;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class BroncoLogUpdater extends Updater
{
       
  /**
   * Name of the file in CvtProcRunner.outDir that update deletes before converting and then passes
   * to addToDB.
   */
  private static final String BroncoDataLogFile = "Broncod.fm";
  
  /**
   * Column definitions for the BroncoDataLog table, two entries per column, since mapRow sizes
   * rows as length/2. The field is static, so every construction reloads it for all instances.
   */
  private static String[] BroncoLogcolumns;
   
  
  /**
   * Code-to-text tables built once per instance by init. The list tables' non-empty values end in
   * "; ", which mapListing trims from the end of its result.
   */
  private Map<String,String> cmdTypeMap; 
  private Map<String,String> statMap; 
  private Map<String,String> eventMap;
  private Map<String,String> unitStatusMap; 
  private Map<String,String> unitOptionsMap; 
  private Map<String,String> languageMap; 
  private Map<String,String> sensorOptMap; 
  private Map<String,String> sensorStatusMap;
  
  /**
   * First field of the last mapped line, which marks the current group. Empty means no group has
   * started yet.
   */
  private String lastSN = "";
  
  private Database db;
  
  /**
   * When true, update skips both the delete and the converter and loads whatever output file
   * already exists.
   */
  private boolean noCvt = false;
  
  /**
   * Index of the event code in event lines; the same index holds the unit status field in readings
   * lines.
   */
  private static final int UNIT_STAT_COL = 3;
  
  /**
   * @param db 
   * @throws SQLException
   */
  public BroncoLogUpdater(Database db) throws SQLException
  {
	super(db);
	init();
  }
  /**
   * @throws SQLException
   */
  public BroncoLogUpdater() throws SQLException
  {
	// Without a Database argument, only the superclass's no-argument constructor runs before init.
	init();
  }
  
  
  
  /**
   * @param db 
   * @param cvt
   * @throws SQLException
   */
  public BroncoLogUpdater(Database db, boolean cvt) throws SQLException
  {
	// Passing cvt as true sets noCvt, so this updater only loads existing output and never runs
	// the converter.
	super(db);
	this.noCvt = cvt;
	init();
  }
  private void init()
  {
	// If the definition file cannot be read, the error is only logged and BroncoLogcolumns keeps
	// its previous value, which is null before any successful load. mapRow reads its length on
	// every line.
	try {
		BroncoLogcolumns = DBTableMgr.getTableColumnDefinitions("BroncoDataLog");
	} catch (IOException ioe) {
		log.error("Error loading column definition file!", ioe);
	}
	// The tables take their text from msgResource here, so translations are fixed when the updater
	// is built.
	initCmdTypeMap();
	initStatMap();
    initEventMap();
    initUnitStatusMap(); 
    initUnitOptionsMap(); 
    initLanguageMap();
    initSensorOptMap(); 
    initSensorStatusMap();
  }
  
    
  /* (non-Javadoc)
   * @see Updater#update
   */
  @Override
  public String update(String inputFile) throws SQLException
  {
	log.info("BroncoLogConverter about to update Bronco data logs for:"+inputFile);
	
	// Conversion type passed to runConverter along with the input file.
	String conversionType = "BroncoD2F";
	
	File od = new File(CvtProcRunner.outDir);
	
	// Removing the old file first means the file loaded below can only come from this run's
	// conversion.
	if(!noCvt)
	{
		// remove any previously converted output file
		
		File broncodFile = new File(od, BroncoDataLogFile);
		if(broncodFile.exists()) { 
			broncodFile.delete();
		}
	}
	
	if(!od.exists()) {
		// cannot create the output files if the output directory doesn't exit.
		log.error("output directory doesn't exist:"+CvtProcRunner.outDir);
		return "cvtRunError";
	}
	
	if(!noCvt)
	{
		// run the converter
		String cvtResult = runConverter(conversionType,inputFile);
		// Any converter result other than "good" goes back to the caller unchanged, and nothing is
		// loaded.
		if(!cvtResult.equals("good")) return cvtResult;
		
	}
	
	// With noCvt set, nothing above touches the file, so an existing BroncoDataLogFile is loaded
	// as it is.
	String result = addToDB(BroncoDataLogFile);
	
	// Commits the rows of the last group; mapRow commits the earlier groups whenever the first
	// field changes.
	if( db != null) db.commit();
	
	if(numRowsAdded > 0)
	{
		;
	}
	// Reset so that the first line of a later update starts a new group instead of being compared
	// with this file's last value.
	lastSN = "";
	
	if(db != null) db.cleanShutdown();
	
	return result;
  }
  /*
   * map the row from FM converted string array to DB required
   * 
   * (non-Javadoc)
   * @see Updater#mapRow(java.lang.String)
   */
  @Override
  protected String[] mapRow(String csvLine) throws SQLException
  {
	// Plain comma split, so fields cannot contain commas. String.split also drops trailing empty
	// fields.
	String[] raw = csvLine.split(",");
	
	log.debug("Bronco datalog line:"+csvLine);
	
	// A new first field starts a group. Pending work of the previous group is committed, except
	// before the very first group, and a new DatabaseInserter goes into the inherited di field.
	if(!lastSN.equals(raw[0])) {
	    if( lastSN != "" && db != null) db.commit();
		
		lastSN = raw[0];
		di = new DatabaseInserter(db);
	}
	
	// Unfilled slots stay null. An FR line fills indexes 0 to 58, so the definitions must describe
	// at least 59 columns.
	int numColumns = BroncoLogcolumns.length/2;
	String[] row = new String[numColumns];
	
	int i=0;
	
	// Index 0 (the first field) and index 1 (the time) are copied unchanged. i advances alongside,
	// so raw and row stay aligned index for index.
	row[i] = raw[i++];
	row[i] = raw[i++];
	log.debug("time:"+row[i-1]);
	
	String logType = raw[i];
	
	// A log type missing from cmdTypeMap gives null in this column.
	row[i++] = cmdTypeMap.get(logType);
	
	log.debug("log type:"+cmdTypeMap.get(logType)+" "+logType);
	
	if(logType.equals("BR") || logType.equals("FR")) {
		// readings record or readings with settings record
		// this should be column 3
		
		String[] status = (raw[i]).split(":",2);   // should split into [0] and [1]
		
		// Status (byte 1)
		row[i] = statMap.get(status[0]);
		log.debug("raw unit status:"+raw[i]+" 0:"+status[0]+" 1:"+status[1]+" sz:"+status.length );

		// The part after the colon is a ':'-separated flag list, and "-" means none. For example,
		// "L:CD:BL" gives the LowAlarm text, then " (", then the CalDue and LowBattery texts
		// joined by "; ", then ")". The field must contain a colon for status[1] to exist.
		if(!status[1].equals("-")) row[i] += ( " ("+ mapListing(status[1], unitStatusMap)+ ")" );
		
		i++;

		int sensor = 0;
		// Sensors 0 and 1 each take a status and three readings, and sensors 2 and 3 a status and
		// one reading. This uses indexes 4 to 15, so i leaves the loop at 16.
		for (sensor = 0; sensor < 4; sensor++) 
		{
			// Start at col 5 (index 4) and loop for individual sensor info 
		    log.debug("record statuses for sensor:"+sensor);
			status = (raw[i]).split(":",2);
			log.debug("row:"+i+" sensor:"+sensor+" sensor status:"+raw[i]+", "+status.length);
			
			row[i] = statMap.get(status[0]);
						
			if(!status[1].equals("-")) row[i] += " (" + mapListing(status[1], sensorStatusMap) + ")";
			
			i++;

			// Current value  for the sensor		
			row[i] = validateFloat(raw[i++]);
			
			
			if (sensor < 2)
			{
				// for sensors 1 and 2, add two more readings
				row[i] = validateFloat(raw[i++]);
				row[i] = validateFloat(raw[i++]);
			}
		} 

		// next two cols on input are Errors 1 and 2
		row[i] = validateFloat(raw[i++]);
		// Indexes 16 and 17 hold the two errors. As with the readings, anything isFloat rejects is
		// stored as null.
		row[i] = validateFloat(raw[i++]);

		// A BR row ends here, with indexes 18 onward left null. For FR lines, index 18 is an
		// option list mapped through unitOptionsMap, 19 is the run time copied as is, and 20 is a
		// language code looked up in languageMap. The per-sensor settings start at index 21.
		if(logType.equals("BR")) {
			// we are done for readings records 
			// the rest of the columns do not have data
			return row;
		}

		
		// ie col 19 on input
		row[i] = mapListing(raw[i++], unitOptionsMap);
				
		// run time
		row[i] = raw[i++];
		
		// Display Language 
		row[i] = languageMap.get(raw[i++]);
		
				
		// sensor options and settings
		
		for(sensor=0; sensor < 4; sensor++ )
		{
			// acgih vs osha
			log.debug("record settings for sensor:"+sensor);
			
			// sensors 1 and 2 default to ACGIH unless OSHA is set
			if (sensor < 2 && !raw[i].endsWith("OSHA")) 
			{
				// Sensors 0 and 1 always carry a standard entry. "-" becomes "ACGIH" alone and any
				// other list gets ":ACGIH" appended, so "AZ" becomes "AZ:ACGIH"; lists ending in
				// OSHA are left as they are. raw is changed in place.
				if (raw[i].equals("-"))	{
					raw[i] = "ACGIH";
				} else {
					raw[i] = raw[i].concat(":ACGIH");
				}
			}

			// Per sensor: options, zero span, act limit, four lat values for sensors 0 and 1,
			// gogas and gocal for sensor 3, then lolim, ulim and two threshold-checked values.
			// That is 11 columns for sensors 0 and 1, 7 for sensor 2 and 9 for sensor 3, so
			// starting at 21 the loop ends at index 59.
			row[i] = mapListing(raw[i++], sensorOptMap);
			row[i] = raw[i++]; // next col is zero span
			row[i] = raw[i++]; // next is act limit
			if (sensor < 2) {
				row[i] = raw[i++]; // try latlow
				row[i] = raw[i++]; // try lathigh
				row[i] = raw[i++]; // try latwa
				row[i] = raw[i++]; // try latstel
			}
			if (sensor == 3) {
				row[i] = raw[i++];  // gogas
				row[i] = raw[i++];  // gocal
			}
			row[i] = raw[i++]; // try lolim
			row[i] = raw[i++]; // try ulim
			  // check the threshold values for ridiculous numbers
			  if(overThreshold(raw[i])) {
				  // Values that are not numbers, such as "-", are kept as they are. Values above
				  // 3400 are stored as null; zero and negative
				  // values are kept.
				  row[i] = null;
			  } else {
			       row[i] = raw[i];
			  }
			  i++;
			  // The second value after ulim gets the same check as the first.
			  if(overThreshold(raw[i])) {
				  row[i] = null;
			  } else {
			      row[i] = raw[i];
			  }
			  
			  i++;
		}
		
		return row;
	}
	
	// various event table records
	row[i] = eventMap.get(raw[i]);
	
	// check the next col. if there is something then that is part of the event string
	String eventParameter = raw[i+1];
	// Index 4 holds the event parameter, and "0" means none. Any other value is appended in
	// brackets: code "SNS" with parameter "12" gives the SerialNumberSet text followed by " [12]".
	if(!eventParameter.equals("0")) {
		row[i]+=( " [" + eventParameter +"]" );
	}
	
	// blank out the rest of the string array
	for(int col=4;col < numColumns; col++) 
		row[col] = null;
	
	// charging events get an empty log type
	if(raw[UNIT_STAT_COL].equals("CHS") || raw[UNIT_STAT_COL].equals("CHE") ) 
	   row[2] = "";
	
	return row;
	
  }

  /**
   * Splits a ':'-separated code list, looks each code up and concatenates the texts, then cuts the
   * last two characters. Unknown codes are logged and skipped. For example, "FD:SM" yields the
   * FlipDisplay and Stealth texts joined by "; ", while "-" or only unknown codes yield "". The
   * cut assumes that every non-empty value in the table ends in "; ".
   */
  private String mapListing(String listing,Map<String,String> mapping)
  {
	  String[] sItems = listing.split(":");
	  String result = "";
	  for(int item = 0; item < sItems.length; item++) 
	  {
		  if(!mapping.containsKey(sItems[item]))     {
			log.error("unknown item read from csv file (AQ log)"+sItems[item]);
		  } else {
			  result = result.concat(mapping.get(sItems[item]));
		  }
	  }
	  if(!result.equals("")) result = result.substring(0, result.length() - 2);
	  return result;
  }
  
  /**
   * Returns value when the inherited isFloat accepts it, and null otherwise.
   */
  private String validateFloat(String value)
  {
	  if( !isFloat(value) ) return null;
	  else return value;
  }

  /**
   * True only for numbers above 3400. Exactly 3400, negatives and unparsable text such as "-" all
   * give false.
   */
  private boolean overThreshold(String value)
  {
	  try {
		  return Double.parseDouble(value) > 3400;
	  } catch (NumberFormatException e) {
		  return false;
	  }
  }
  
  /**
   * map the command types
   */
  private void initCmdTypeMap()
  {
	// Keys are the log type codes at index 2. BR and FR select the readings layouts in mapRow; any
	// other code, including one not listed, takes the event path.
	cmdTypeMap = new HashMap<String,String>();
		
	cmdTypeMap.put("BR", msgResource.getMessage("Readings"));
	cmdTypeMap.put("FR", msgResource.getMessage("ReadingsWithSettings"));
	cmdTypeMap.put("UE", msgResource.getMessage("UserEvent"));
	cmdTypeMap.put("SE", msgResource.getMessage("SensorEvent"));
   	cmdTypeMap.put("DE", msgResource.getMessage("DockEvent"));
   	cmdTypeMap.put("IE", msgResource.getMessage("UnitEvent"));
   	cmdTypeMap.put("FE", msgResource.getMessage("FleetManagerEvent"));
	  
  }
  private void initEventMap()
  {
	  // Event codes read from index 3 of event lines; "-" maps to empty text.
	  eventMap = new HashMap<String,String>();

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
	  eventMap.put("DMS", msgResource.getMessage("DockModeStarted"));
	  eventMap.put("CHS", msgResource.getMessage("ChargingStarted"));
	  eventMap.put("CHE", msgResource.getMessage("ChargingEnded"));
	  eventMap.put("DUS", msgResource.getMessage("DatalogUploadStarted"));
	  eventMap.put("DUE", msgResource.getMessage("DatalogUploadEnded"));
	  eventMap.put("EU", msgResource.getMessage("EventsUploaded"));
	  eventMap.put("CU", msgResource.getMessage("ConfigurationUpdated"));
	  eventMap.put("DTC", msgResource.getMessage("DateTimeChanged"));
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
	  eventMap.put("CST", msgResource.getMessage("CalSpanningEndedTimedOut"));
	  eventMap.put("CSA", msgResource.getMessage("CalSpanningEndedAborted"));
	  eventMap.put("CSR", msgResource.getMessage("CalSpanningEndedPartial"));
	  eventMap.put("IRCalLockIgnored", msgResource.getMessage("IRCalLockIgnored"));
	  eventMap.put("EventLogCleared", msgResource.getMessage("EventLogCleared"));
	  eventMap.put("BumpLogCleared", msgResource.getMessage("BumpLogCleared"));
	  eventMap.put("AVBeepTestFailIgnored", msgResource.getMessage("AVBeepTestFailIgnored"));
	  eventMap.put("AVLEDTestFailIgnored", msgResource.getMessage("AVLEDTestFailIgnored"));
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
  
  /*
   * 
   * Initializes the Status Mapping.
   * 
   */
  private void initStatMap()
  {
	  // Looked up for the part before the colon in the unit and sensor status fields. Each field
	  // holds one code, not a list, so these values carry no "; " suffix.
	  statMap = new HashMap<String,String>();
	 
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
  
  private void initSensorStatusMap()
  {
	  // Flags after the colon in each sensor status field. Values end in "; " for mapListing.
	  sensorStatusMap = new HashMap<String,String>();
	  
	  sensorStatusMap.put("LD", msgResource.getMessage("latched")+"; ");
	  sensorStatusMap.put("BF", msgResource.getMessage("lastBumpFailed")+"; ");
	  sensorStatusMap.put("CF", msgResource.getMessage("lastCalFailed")+"; ");
	  sensorStatusMap.put("-", "");
  }
	  

  private void initUnitStatusMap()
  {
	  // Flags after the colon in the unit status field at index 3. Values end in "; " for
	  // mapListing.
	  unitStatusMap = new HashMap<String,String>();
	  
	  unitStatusMap.put("CD", msgResource.getMessage("CalDue")+"; ");
	  unitStatusMap.put("CI", msgResource.getMessage("CalDueIgnored")+"; ");
	  unitStatusMap.put("BD", msgResource.getMessage("BumpDue")+"; ");
	  unitStatusMap.put("BI", msgResource.getMessage("BumpDueIgnored")+"; ");
	  
	  unitStatusMap.put("CG", msgResource.getMessage("Charging")+"; ");
	  unitStatusMap.put("BL", msgResource.getMessage("LowBattery")+"; ");
	  unitStatusMap.put("BC", msgResource.getMessage("CriticalBattery")+"; ");	  
	  unitStatusMap.put("CG", msgResource.getMessage("Charging")+"; ");
	  
	  unitStatusMap.put("AFI", msgResource.getMessage("AutoZeroFailedIgnored")+"; ");
	  unitStatusMap.put("CFI", msgResource.getMessage("CalibrationFailedIgnored")+"; ");
	  unitStatusMap.put("BFI", msgResource.getMessage("BumpFailedIgnored")+"; ");
	  unitStatusMap.put("LDA", msgResource.getMessage("LatchedAlarmAcked")+"; ");
	  unitStatusMap.put("AVBeepTestFailIgnored", msgResource.getMessage("AVBeepTestFailIgnored")+"; ");
	  unitStatusMap.put("AVLEDTestFailIgnored", msgResource.getMessage("AVLEDTestFailIgnored")+"; ");
	  
	  unitStatusMap.put("-", "");
  }
  
  /*
   * 
   * Language names for display
   * 
   */
  private void initLanguageMap()
  {
	  // Looked up directly, not as a list, for the single code at index 20 of FR lines. Codes
	  // missing here give null.
	  languageMap = new HashMap<String,String>();
	  
	  languageMap.put("0", msgResource.getMessage("English"));
	  languageMap.put("1", msgResource.getMessage("French"));
	  languageMap.put("2", msgResource.getMessage("German"));
	  languageMap.put("3", msgResource.getMessage("Spanish"));
	  languageMap.put("4", msgResource.getMessage("Portuguese"));
	  languageMap.put("5", msgResource.getMessage("Arabic"));
	  languageMap.put("6", msgResource.getMessage("Chinese"));
	  languageMap.put("-", "");
  }
  


  private void initUnitOptionsMap()
  {
	  // Option list at index 18 of FR lines.
	  unitOptionsMap = new HashMap<String,String>();
	  
	  unitOptionsMap.put("FD", msgResource.getMessage("FlipDisplay")+"; ");
	  unitOptionsMap.put("CF", msgResource.getMessage("ConfidenceFlash")+"; ");
	  unitOptionsMap.put("SM", msgResource.getMessage("Stealth")+"; ");
	  unitOptionsMap.put("SF", msgResource.getMessage("Safe")+"; ");
	  unitOptionsMap.put("LA", msgResource.getMessage("LatchAlarms")+"; ");
	  unitOptionsMap.put("SL", msgResource.getMessage("SafetyLock")+"; ");
	  unitOptionsMap.put("CL", msgResource.getMessage("CalLock")+"; ");
	  unitOptionsMap.put("FB", msgResource.getMessage("ForceBump")+"; ");
	  unitOptionsMap.put("FC", msgResource.getMessage("ForceCal")+"; ");
	  unitOptionsMap.put("CB", msgResource.getMessage("ConfidenceBeep")+"; ");
	 
	  unitOptionsMap.put("-", "");
  }
  

  private void initSensorOptMap() 
  {
	  // Option lists in the per-sensor settings of FR lines. The ACGIH and OSHA keys also cover
	  // the default that mapRow adds for sensors 0 and 1.
	  sensorOptMap = new HashMap<String,String>();
	  
	  sensorOptMap.put("SD", msgResource.getMessage("SensorDisabled")+"; ");
	  sensorOptMap.put("AZ", msgResource.getMessage("AutoZero")+"; ");
	  sensorOptMap.put("LA", msgResource.getMessage("LowAlarmAck")+"; ");
	  sensorOptMap.put("MM", msgResource.getMessage("mm/m3")+"; ");
	  sensorOptMap.put("OS", msgResource.getMessage("OverSpan")+"; ");
	  sensorOptMap.put("CH", msgResource.getMessage("%CH4")+"; ");
	  sensorOptMap.put("O8", msgResource.getMessage("20.8Base")+"; ");
	  sensorOptMap.put("ACGIH", msgResource.getMessage("ACGIH")+"; ");
	  sensorOptMap.put("OSHA", msgResource.getMessage("OSHA")+"; ");
	   
	  sensorOptMap.put("-", "");
  }

@Override
public int deleteRow(String[] row) throws SQLException{
	int numberUpdated = 0;
	PreparedStatement preparedStatement = null;
	Connection connection = null;
	String sql = "";
	try {
		connection = db.getConnection();
		// Binds row[0] to row[3] as parameters 1 to 4 and returns the update count. closeStatement
		// runs in finally, so the statement and connection are released even when preparing or
		// executing throws.
		preparedStatement = connection.prepareStatement(sql);
		preparedStatement.setString(1, row[0]);
		preparedStatement.setString(2, row[1]);
		preparedStatement.setString(3, row[2]);
		preparedStatement.setString(4, row[3]);
		numberUpdated = preparedStatement.executeUpdate();
	} finally {
		closeStatement(preparedStatement, connection);
	}
	return numberUpdated;
}  
}
