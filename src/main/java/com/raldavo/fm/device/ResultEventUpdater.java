package com.raldavo.fm.device;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.io.CertificateAutoGenerateSettings;
import com.raldavo.fm.io.CertificateAutoGenerator;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Parses MicroDock result and event files and populates the appropriate tables with data found in them.
 *
 */
public class ResultEventUpdater extends Updater {
	
  /**
   * fileType selects the conversion in update(). FT_DOCK imports every table; the other types stop
   * after their own table.
   */
  public static final int FT_DOCK = 0; // results file
  public static final int FT_AX = 1;  // Alarm event file
  public static final int FT_MC = 2;  // MCEvent file
  public static final int FT_MX = 3;  // MXEvent file
  public static final int FT_AQ = 4;  // AQ event file
  public static final int FT_CO = 5;  // CO event file
  public static final int FT_COD = 6;  // CO/D event file
  public static final int FT_PLD = 7; // BCDE event file
  public static final int FT_MCIE = 8; // MCIE event file
  public static final int FT_BR = 9; // Base Reading (BR) event file
  public static final int FT_MXIE = 10; // MXIE event file
  
  private int fileType = FT_DOCK;     // results file by default
  
  private String resultFile = "results.fm";
  private String MCeventFile = "MCev.fm";
  private String MXeventFile = "MXev.fm";
  private String AXeventFile = "AXev.fm";
  private String ACeventFile = "ACev.fm";
  private String AQeventFile = "AQev.fm";
  private String COeventFile = "COev.fm";
  private String BCeventFile = "BCev.fm";

  private static String[] MCEcolumns;
  private static String[] MXEcolumns;
  private static String[] AQEcolumns;
  private static String[] AXEcolumns;
  private static String[] ACEcolumns;
  private static String[] BCEcolumns;
  private static String[] ResultColumns;
  private static String[] MDockColumns;
  private static String[] DevColumns;
  
  private Map<String, String> statusMap;
  private Map<String, String> gasCodeMap;  
  private Map<String, String> genericMap;
  private String lastSN = ""; // used when adding MCIE, ConneX1 and PLD device types
  
  /** maps a gas code to a units code */
  private Map<String, Integer> gasCodeToUnitCodeMap;
  /** maps a units code to a corresponding text string */
  private Map<Integer, String> unitCodeToUnitTextMap;

  private static final int GC_UNITS_PARTS_PER_MILLION = 0;
  private static final int GC_UNITS_PERCENT = 1;
  private static final int GC_UNITS_PERCENT_LEL = 2;
  private static final int GC_UNITS_NONE = 3;

  private static final int CF_NA = 0;
  private static final int CF_RES = 1;
  private static final int CF_MC = 2;
  private static final int CF_MX = 3;
  private static final int CF_AX = 4;
  private static final int CF_AC = 5;
  private static final int CF_AQ = 6;
  private static final int CF_CO = 7;
  private static final int CF_BC = 8; // PLDE
  
  private int curFile = CF_NA; // current file used in mapRow
  
  private boolean updatedDeviceUserTable = false;

  private boolean noCvt = false;
  
  private String COEcolumns[];
  
  public ResultEventUpdater(Database db) throws SQLException {
    super(db);
    init();
  }
  
  /**
   * Construct a new ResultEventUpdator of specific type
   */
  public ResultEventUpdater( Database db, int fileType ) throws SQLException {
	    super(db);
	    this.fileType = fileType;
	    init();	  
  }
  
  /**
   *  When cvt is true the converter is not run and existing output files are used.
   */
  public ResultEventUpdater(Database db, boolean cvt) throws SQLException {
    super(db);
    noCvt = cvt;
    init();
  }
  
  public ResultEventUpdater() throws SQLException {
    init();
  }
  
  /**
   * Apart from COEcolumns, the column arrays are static, so each new updater reloads them for all
   * instances. If loading throws IOException they keep their previous values, which are null on
   * the first construction.
   */
  private void init(){
	  try {
	      ResultColumns = DBTableMgr.getTableColumnDefinitions("IntellidoXTestResults");
	      MCEcolumns = DBTableMgr.getTableColumnDefinitions("MCEvents");
	      MXEcolumns = DBTableMgr.getTableColumnDefinitions("MXEvents");
	      AQEcolumns = DBTableMgr.getTableColumnDefinitions("AQEvents");
	      COEcolumns = DBTableMgr.getTableColumnDefinitions("Connex1Events");
	      AXEcolumns = DBTableMgr.getTableColumnDefinitions("AXEvents");
	      ACEcolumns = DBTableMgr.getTableColumnDefinitions("ACEvents");
	      BCEcolumns = DBTableMgr.getTableColumnDefinitions("BCEvents");
	      MDockColumns = DBTableMgr.getTableColumnDefinitions("MicroDocks");
	      DevColumns = DBTableMgr.getTableColumnDefinitions("DeviceUsers");
	    } catch (IOException e) {
	      log.error("error loading table definitions!",e);
	    }

	  initStatusMap();
	  initGenericMap();
	  initUnitCodeToUnitTextMap();
	  initGasCodeMap();
	  
	  addedRows = new ArrayList<>();
  }

  @Override
  public String update(String inputFile) throws SQLException{
    return update(inputFile, "");
  }
  
  /**
   * 
   * @param inputFile Input file containing data to be parsed.
   * @param dockSerialNumber Docking station serial number used as a prefix for the event file names.
   * Note this is not the MicroDock's SN.
   * @return good or error
   */
  public String update(String inputFile, String dockSerialNumber) throws SQLException {
      // The names are reset before prefixing so that repeated calls on one updater do not stack
      // prefixes. With dock serial "D7", the MC file becomes "D7MCev.fm". resultFile, AXeventFile
      // and ACeventFile never get the prefix.
      MCeventFile = "MCev.fm";
      AQeventFile = "AQev.fm";
      COeventFile = "COev.fm";
      BCeventFile = "BCev.fm";
	  MXeventFile = "MXev.fm"; 

      // prefix the event file names with the dock serial number
      COeventFile = dockSerialNumber+COeventFile;
      AQeventFile = dockSerialNumber+AQeventFile;
      BCeventFile = dockSerialNumber+BCeventFile;
      MCeventFile = dockSerialNumber+MCeventFile;
      MXeventFile = dockSerialNumber+MXeventFile;
      
	  String conversionType;
	  // Only the CODE2F, BCDE2F, MCIE2F and MXDE2F conversions pass an output file name to the
	  // converter; all others pass an empty string.
	  String outputFile = "";
	  
	  if (fileType == FT_DOCK)
		  conversionType = "R2F";
	  else if (fileType == FT_AX)
		  conversionType = "AXE2F";
	  else if (fileType == FT_MC)
		  conversionType = "MCE2F";
      else if (fileType == FT_MX)
          conversionType = "MXE2F";
	  else if (fileType == FT_AQ)
	      conversionType = "AQE2F";
	  else if (fileType == FT_CO)
	      conversionType = "COE2F";
	  else if (fileType == FT_COD) {
			  conversionType = "CODE2F";
			  outputFile = COeventFile;
	  }
	  else if (fileType == FT_PLD) { // this handles the BCEvent files
	      conversionType = "BCDE2F";
	      outputFile = BCeventFile;
	  }
	  else if (fileType == FT_MCIE) { // handles the MicroIntellie MCEvent files
	      conversionType = "MCIE2F";
	      outputFile = MCeventFile;
	  }
	  else if (fileType == FT_MXIE) { // handles the MicroIntellie MXEvent files
	      conversionType = "MXDE2F";
	      outputFile = MXeventFile;
	  }
	  else
    		{
	      		log.warn("Unsupported input file type:" + fileType);
    			return "unsupportedConversion";
    		}
	  // see if output directory exists
	  File od = new File(CvtProcRunner.outDir);
	  if ( !od.exists() ) {
		  try{
			  od.mkdirs();
		  }
		  catch(Exception e){
			 log.error("Error: ", e);
		  }
	  }

	  // Old outputs are deleted so that a file the converter does not rewrite is not imported a
	  // second time. With noCvt set they are kept, because they are then the input.
	  if (!noCvt) {
	      File rf = new File(od, resultFile);
		  File mcf = new File(od, MCeventFile);
		  File mxf = new File(od, MXeventFile);
		  File axf = new File(od, AXeventFile);
		  File acf = new File(od, ACeventFile);
		  File aqf = new File(od, AQeventFile);
		  File cof = new File(od, COeventFile);
		  File pof = new File(od, BCeventFile);
		  
		  if (rf.exists()) rf.delete();
		  if (mcf.exists()) mcf.delete();
		  if (mxf.exists()) mxf.delete();
		  if (axf.exists()) axf.delete();
		  if (acf.exists()) acf.delete();
		  if (aqf.exists()) aqf.delete();
		  if (cof.exists()) cof.delete();
		  if (pof.exists()) pof.delete();
	  }

	  if (!od.exists()) {
          log.error("output directory doesn't exist:" + CvtProcRunner.outDir);
          return "cvtRunError";
	  }

	  if (!noCvt) {
	      String cvtResult = runConverter(conversionType, inputFile, outputFile);
	      // "partiallyGood" still goes on to the import.
	      if (!cvtResult.equals("good") && !cvtResult.equals("partiallyGood"))
	        return cvtResult;
	  }
	  
	  // This runs for every file type. Its returned status is ignored, so the event imports below
	  // still run when results.fm is missing.
	  updateDevMDTables( resultFile );
	      
	  // Each step imports one table and returns only when the conversion type matches. A type thus
	  // attempts its own table and every table before it in this chain; an AQE2F run also imports
	  // the MC and MX files. The results file is imported last.
	  curFile = CF_MC;
	  String constraints = DBTableMgr.getConstraints("MCEvents");
	  di.prepare("MCEvents", MCEcolumns, constraints);
	  String resStatus = addToDB( MCeventFile );
	  
	  // These type strings are fixed, so startsWith acts as an equality test here.
	  if (conversionType.startsWith("MCE2F") || conversionType.startsWith("MCIE2F")) {
	         return resStatus;
	  }
	  else {
		  curFile = CF_MX;
		  constraints = DBTableMgr.getConstraints("MXEvents");
		  di.prepare("MXEvents", MXEcolumns, constraints);
		  resStatus = addToDB( MXeventFile );
		  if (conversionType.startsWith("MXE2F") || conversionType.startsWith("MXDE2F"))
			  return resStatus;
		  else {
			  curFile = CF_AQ;
			  constraints = DBTableMgr.getConstraints("AQEvents");
			  di.prepare("AQEvents", AQEcolumns, constraints);
			  resStatus = addToDB( AQeventFile );
			  if (conversionType.startsWith("AQE2F"))
		          return resStatus;
			  else
		      {
		          curFile = CF_CO;
		          constraints = DBTableMgr.getConstraints("Connex1Events");
		          di.prepare("Connex1Events", COEcolumns, constraints);
		          resStatus = addToDB( COeventFile );

		          if ((conversionType.startsWith("COE2F")) || ((conversionType.startsWith("CODE2F"))))
		                  return resStatus;
			      else
			      {
		            curFile = CF_AX;
	                constraints = DBTableMgr.getConstraints("AXEvents");
	                di.prepare("AXEvents", AXEcolumns, constraints);
	                resStatus = addToDB( AXeventFile );
	                if ( conversionType.startsWith ("AXE2F"))
	                    return resStatus;
	                else
	                {
	                    curFile = CF_AC;
	                    constraints = DBTableMgr.getConstraints("ACEvents");
	                    di.prepare("ACEvents", ACEcolumns, constraints);
	                    addToDB( ACeventFile );

	                    curFile = CF_BC;
	                    constraints = DBTableMgr.getConstraints("BCEvents");
	                    di.prepare("BCEvents", BCEcolumns, constraints);
	                    resStatus = addToDB( BCeventFile );

	                    // Conversion types that returned earlier never reach this commit.
	                    if (db != null){
	                    	db.commit();  	
	                    }
	                    
	                    if (conversionType.startsWith("BCDE2F"))
	                        return resStatus;

	                    curFile = CF_RES; // must import after MCEvent, AXEvent, ACEvent files!!!
	                    // needToSaveAddedRows is true only while the results file is being
	                    // imported.
	                    needToSaveAddedRows = true;
	                    constraints = DBTableMgr.getConstraints("IntellidoXTestResults");
	                    di.prepare("IntellidoXTestResults", ResultColumns, constraints);
	                    resStatus = addToDB(resultFile);
	                    needToSaveAddedRows = false;
	                    CertificateAutoGenerator cag = new CertificateAutoGenerator();
	                    log.info("Need to check for auto-generation of certificates for new rows:"+addedRows.size());
	                    cag.generate(addedRows, CertificateAutoGenerateSettings.IMPORTS); // see if automatic certificate field should be set
	                    curFile = CF_NA;
	                    if (!resStatus.equals("good"))
	                        return resStatus;
	                    else
	                        return "good";
	                }
			      }
			  }
		  }
	  }
  }
  
  /**
   * Map a given line from the current file into the proper columns for its table
   */
  @Override
  protected String[] mapRow( String line ) throws SQLException {
	  // update() sets curFile before each import. CF_NA, which update() restores after the results
	  // import, makes this log and return an empty row.
	  if (curFile == CF_RES)
		return getResultRow(line);
	  else if (curFile == CF_MC)
		return getMCEventRow(line);
	  else if (curFile == CF_MX) // mx events file
		return getMXEventRow(line);
	  else if (curFile == CF_AQ) 
	    return getAQEventRow(line);
	  else if (curFile == CF_CO) 
	    return getCOEventRow(line);
	  else if (curFile == CF_AX)
		return getAXEventRow(line);
	  else if (curFile == CF_AC)
		return getACEventRow(line);
	  else if (curFile == CF_BC)
        return getBCEventRow(line);
	  
	  log.error("curFile not set validly:"+(new Integer(curFile)).toString());
	  return new String[0];
  }

  /**
   * Maps result data into database table columns.
   */
  private String[] getResultRow(String line) throws SQLException {
	// String.split drops trailing empty fields. A results line must therefore reach raw[82] with a
	// non-empty last field, or the indexing below throws ArrayIndexOutOfBoundsException.
	String[] raw = line.split( "," );

	String mdLocation = this.getMicroDockLocation( raw[6] );
	String[] deviceInfo = getDeviceInfo( raw[1], raw[0] );
		
	// The fixed indices below go up to row[133], so the column definition array needs at least 268
	// entries. Indices never assigned (7, 8, 14, 26, 27, 130 and the gaps in each sensor block)
	// stay null.
	String[] row = new String[ResultColumns.length/2];
	row[0] = raw[0]; // date/time stamp
	row[1] = raw[1]; // serial number
	String sn = row[1];
	row[2] = genericMap.get(raw[2]); // test passed?
	row[3] = genericMap.get(raw[3]); // new data?
	row[4] = deviceInfo[0]; 	// device type
	row[5] = deviceInfo[2]; // site name
	row[6]= deviceInfo[1]; // user id
	row[9] = genericMap.get(raw[4]); // longterm alarm instance count restored?
	row[10] = Devices.getText( raw[5] );
	row[11] = deviceInfo[3]; // battery level
	
	row[12] = raw[6]; // microdock serial number
	row[13] = mdLocation;
	row[17] = raw[7]; // 4ma output enabled
	row[18] = raw[8]; // 20ma output enabled
	row[15] = raw[9]; // PPM units
	row[16] = raw[10]; // % units
	
	if ( !isInt(raw[11])) raw[11] = null;
	row[19] = raw[11]; // TWA time left

	if ( !isInt(raw[12])) raw[12] = null;
	row[20] = raw[12]; // STEL time left
	
	if ( !isInt(raw[13])) raw[13] = null;
	row[21] = raw[13];  // pump operational minutes
	
	if ( !isInt(raw[14])) raw[14] = null;
	row[22] = raw[14]; // pump life left in minutes
	
	row[23] = genericMap.get(raw[15]); // shorter TWA intervals used?
	row[24] = genericMap.get(raw[16]); // any STELs outside of OSHA limits?
	row[25] = genericMap.get(raw[17]); // any TWAs outside of OSHA limits?
	
	// Each of the five sensors reads 9 input fields starting at raw[18] and fills a 13-column
	// block starting at row[28]. For example, sensor 2 reads raw[36..44] into row[54..57],
	// row[60..63] and row[66]. Offsets 4, 5, 10 and 11 of each block are never set and stay null.
	for (int sensor=0; sensor<5; sensor++){
		row[28+sensor*13] = gasCodeMap.get(raw[18+sensor*9]); // sensor type
        row[29+sensor*13] = genericMap.get(raw[19+sensor*9]); // is sensor calibrated?
        row[30+sensor*13] = genericMap.get(raw[20+sensor*9]); // is sensor Qualified
        // Double.valueOf followed by String.valueOf normalizes the text, so "5" is stored as "5.0"
        // and "1e2" as "100.0".
        if ( raw[21 + sensor*9] != null  && isFloat(raw[21 + sensor * 9]) )
        	row[31+sensor*13] = String.valueOf(Double.valueOf(raw[21+sensor*9])); // time weighted average (D1)
        else
        	row[31+sensor*13] = null;
        
        if ( raw[22 + sensor*9] != null  && isFloat(raw[22 + sensor * 9]) )
        	row[34+sensor*13] = String.valueOf(Double.valueOf(raw[22+sensor*9])); // high error limit (D2)
        else
        	row[34+sensor*13] = null;
        
        if (raw[23 + sensor*9] != null  && isFloat(raw[23 + sensor * 9]) )
        	row[35+sensor*13] = String.valueOf(Double.valueOf(raw[23+sensor*9])); // low error limit (D3)
        else
        	row[35+sensor*13] = null;
          
        if ( raw[24 + sensor*9] != null  && isFloat(raw[24 + sensor * 9]) )
        row[36+sensor*13] = String.valueOf(Double.valueOf(raw[24+sensor*9])); // high error limit (old method) (D4)
        else
        	row[36+sensor*13] = null;
        
        if ( raw[25 + sensor*9] != null  && isFloat(raw[25 + sensor * 9]) )
        row[37+sensor*13] = String.valueOf(Double.valueOf(raw[25+sensor*9])); // low error limit (old method) (D5)
        else
        	row[37+sensor*13] = null;
        
        row[40+sensor*13] = raw[26+sensor*9]; // sensor's serial number
	} // sensor for
	
	// Inlets start right after the last sensor field, raw[62]. Inlet n reads raw[63+4n..66+4n]
	// into row[106+4n..109+4n], so inlet 4 ends at raw[82] and row[125].
	for (int inlet=0; inlet<5; inlet++){
        // Units are looked up with the original gas code, before the G/Q/B substitution below
        // overwrites raw[64+inlet*4].
        String units = unitCodeToUnitTextMap.get(gasCodeToUnitCodeMap.get(raw[64+inlet*4]));
        
        //Get the string representation (according to locale) of the number...
        String inletConc = raw[63+inlet*4];
        inletConc = Util.getI18NNumber(inletConc);
        //...and then append the units
        inletConc += units;

        row[106+inlet*4] = inletConc; // inlet concentration	
        
        // The codes substituted here, " ", "  " and "   ", are keys registered in initGasCodeMap.
        // row[107+inlet*4] therefore gets the names stored under those keys, while the units above
        // still follow G, Q or B.
        if (raw[64+inlet*4].equals("G")) // ozone sensor?
          raw[64+inlet*4] = " ";
        if (raw[64+inlet*4].equals("Q")) // pid ?
          raw[64+inlet*4] = "  ";
        if (raw[64+inlet*4].equals("B")) // ir ?
          raw[64+inlet*4] = "   ";
        
        row[107+inlet*4] = gasCodeMap.get(raw[64+inlet*4]); // gas code
        row[108+inlet*4] = raw[65+inlet*4]; // inlet serial number
        row[109+inlet*4] = genericMap.get(raw[66+inlet*4]);  // inlet enabled?
	}
	
	row[126] = deviceInfo[4]; // firmware version (typ)
	row[127] = deviceInfo[5]; // firmware version (min)
	row[128] = deviceInfo[6]; // hardware version
	row[129] = deviceInfo[7]; // Startup Calibration Instances
	
	row[131] = deviceInfo[8]; // Site ID
	row[132] = deviceInfo[9]; // Group ID
	row[133] = "MicroDock2"; // Add device connection type 
	
	// Every mapped result row is kept in addedRows, which update() passes to the certificate
	// generator once the results import ends.
	addedRows.add(row);
	return row;	
  }
  
  /**
   * Maps MCEvent data into database table columns.
   */
  private String[] getMCEventRow( String line ) throws SQLException {
	String[] raw = line.split( "," );
	
	// Handling for the standalone MCEvent file cases..
	if ( (fileType == FT_MC && ! this.updatedDeviceUserTable) ||
		 fileType == FT_MCIE && (! this.updatedDeviceUserTable || !raw[1].equals(this.lastSN)) ){
		log.debug("standalone MC event file adding sn:"+raw[1]+" to device/user table");
		this.prepareDeviceUserTableForAddition();
		this.lastSN = raw[1];
		this.addDevice(raw[1], Devices.getText(Devices.MC));	// MicroInteg.
		Devices.enableDevice( Devices.MC );	
		this.updatedDeviceUserTable = true;
		// prepare it once more for the MCEvents table since it 
		// got prepared for the Devices/Users table above in this.prepareDeviceUserTable
		try{
			di.prepare("MCEvents", MCEcolumns, DBTableMgr.getConstraints("MCEvents"));
		}
		catch( SQLException sqle ){
			log.warn("Unable to reprepare row for MC Event addition");
		}
	}
	
	String[] deviceInfo = getDeviceInfo( raw[1], raw[2] );

	String[] row = new String[MCEcolumns.length/2];
	row[0] = raw[1]; // device serial number
	row[1] = raw[2]; // timestamp
	row[2] = raw[3]; // start count

	// counts longer than 9 digits are replaced so the row can still be processed
	if (row[2].length() > 9) {
		row[2] = "1000000000"; // bogus value, but row allows to be processed
	}
	
	if ( !isFloat(raw[4]) ) raw[4] = null;
	row[5] = raw[4]; // start (D1)
		
	if ( !isFloat(raw[5]) ) raw[5] = null;
	row[6] = raw[5]; // min (D2)
	
	if ( !isFloat(raw[6]) ) raw[6] = null;
	row[7] = raw[6]; // max (D3)
	
	if ( !isFloat(raw[7]) ) raw[7] = null;
	row[8] = raw[7]; // avg (D4)
	
	if ( !isInt(raw[8]) ) raw[8] = null;
	row[9] = raw[8]; // duration

	// Only the first character of the event code is mapped, so two-letter statusMap keys such as
	// "SP" never match here. A code of exactly two characters marks a multiple event: "TS" gives
	// the TWA alarm text and Yes, while a three-character code gives No. An empty field throws
	// StringIndexOutOfBoundsException.
	row[3] = statusMap.get( raw[9].substring(0,1)); // event
	
	if ( raw[9].length() == 2 )
	  row[4] = msgResource.getMessage("Yes"); // multiple event?
	else
	  row[4] = msgResource.getMessage("No"); // multiple event?
	
	row[10] = deviceInfo[1]; // user id
	row[11] = deviceInfo[0]; // model id
	row[12] = deviceInfo[2]; // site name
	row[13] = deviceInfo[3]; // battery level
	row[14] = deviceInfo[4]; // firmware version (typ)
	row[15] = deviceInfo[5]; // firmware version (min)
	row[16] = deviceInfo[6]; // hw version
	row[17] = deviceInfo[7]; // startup cal instances
	row[18] = deviceInfo[8]; // site ID
	row[19] = deviceInfo[9]; // group ID
	
	return row;
  }
  
  /**
   * Maps MXEvent data into database table columns.
   */
  private String[] getMXEventRow( String line ) throws SQLException {
		String[] raw = line.split( "," );
		
		// Handling for the standalone MXEvent file case..
		if (fileType == FT_MX && !this.updatedDeviceUserTable) {
			log.debug("standalone MX event file adding sn:"+raw[1]+" to device/user table");
			this.prepareDeviceUserTableForAddition();
			this.addDevice(raw[0], Devices.getText(Devices.MX));	// MX		
			Devices.enableDevice( Devices.MX );
			this.updatedDeviceUserTable = true;
			// prepare it once more for the MXEvents table since it 
			// got prepared for the Devices/Users table above in this.prepareDeviceUserTable
			try{
				di.prepare("MXEvents", MXEcolumns, DBTableMgr.getConstraints("MXEvents"));
			}
			catch( SQLException sqle ){
				log.warn("Unable to reprepare row for MX Event addition");
			}
		}
		
		String[] deviceInfo = getDeviceInfo( raw[0], raw[1] );

		String[] row = new String[MXEcolumns.length/2];
		int idx=0;
		// row[idx] = raw[idx++] copies field i into column i: Java evaluates the left-hand index
		// before the right-hand side runs, so both sides use the same idx and the increment takes
		// effect only for the next line. After these four lines idx is 4.
		row[idx] = raw[idx++/*0*/]; // device serial number
		row[idx] = raw[idx++/*1*/]; // timestamp
		row[idx] = genericMap.get(raw[idx++/*2*/]);
		row[idx] = raw[idx++/*3*/]; // duration

		// Four sensors with two fields each leave idx at 12 for the device columns below.
		for (int sensor=0; sensor<4; sensor++){
			row[idx] = statusMap.get(raw[idx++/*4, 6, 8, 10*/]);
			
			if ( !isFloat( raw[idx/*5, 7, 9, 11*/]) ) raw[idx] = null;
			row[idx] = raw[idx++/*5, 7, 9, 11*/]; // avg
		}
		
		row[idx++/*12*/] = deviceInfo[1]; // user id
		row[idx++/*13*/] = deviceInfo[0]; // model id
		row[idx++/*14*/] = deviceInfo[2]; // site name
		row[idx++/*15*/] = deviceInfo[3]; // battery level
		row[idx++/*16*/] = deviceInfo[4]; // firmware version (typ)
		row[idx++/*17*/] = deviceInfo[5]; // firmware version (min)
		row[idx++/*18*/] = deviceInfo[6]; // hw version
		row[idx++/*19*/] = deviceInfo[7]; // startup cal instances
		row[idx++/*20*/] = deviceInfo[8]; // site ID
		row[idx++/*21*/] = deviceInfo[9]; // group ID
		return row;
  }
  
  /**
   * Maps AQEvent data into database table columns.
   */
  private String[] getAQEventRow( String line ) throws SQLException {
        String[] raw = line.split( "," );
		
		// Handling for the standalone AQEvent file case..
		if ( fileType == FT_AQ && ! this.updatedDeviceUserTable ){
			log.debug("standalone AQ event file adding sn:"+raw[1]+" to device/user table");
			this.prepareDeviceUserTableForAddition();
			this.addDevice(raw[0], Devices.getText(Devices.AQ));	// AQ
			Devices.enableDevice( Devices.AQ );
			this.updatedDeviceUserTable = true;
			// prepare it once more for the AQEvents table since it 
			// got prepared for the Devices/Users table above in this.prepareDeviceUserTable
			try{
				di.prepare("AQEvents", AQEcolumns, DBTableMgr.getConstraints("AQEvents"));
			}
			catch( SQLException sqle ){
				log.warn("Unable to reprepare row for AQ Event addition");
			}
		}
		
		String[] deviceInfo = getDeviceInfo( raw[0], raw[1] );

		String[] row = new String[AQEcolumns.length/2];
		int idx=0;
		row[idx] = raw[idx++/*0*/]; // device serial number
		row[idx] = raw[idx++/*1*/]; // timestamp
		row[idx] = genericMap.get(raw[idx++/*2*/]);
		row[idx] = raw[idx++/*3*/]; // duration

		for (int sensor=0; sensor<4; sensor++){
			// For example, "H:12" is looked up as "H".
			row[idx] = statusMap.get(raw[idx++/*4, 6, 8, 10*/].split(":")[0]); //trim off index number (:### or :#)
			
			if ( !isFloat( raw[idx/*5, 7, 9, 11*/]) ) raw[idx] = null;
			row[idx] = raw[idx++/*5, 7, 9, 11*/]; // avg
		}
		
		row[idx++/*12*/] = deviceInfo[1]; // user id
		row[idx++/*13*/] = deviceInfo[0]; // model id
		row[idx++/*14*/] = deviceInfo[2]; // site name
		row[idx++/*15*/] = deviceInfo[3]; // battery level
		row[idx++/*16*/] = deviceInfo[4]; // firmware version (typ)
		row[idx++/*17*/] = deviceInfo[5]; // firmware version (min)
		row[idx++/*18*/] = deviceInfo[6]; // hw version
		row[idx++/*19*/] = deviceInfo[7]; // startup cal instances
		row[idx++/*20*/] = deviceInfo[8]; // site ID
		row[idx++/*21*/] = deviceInfo[9]; // group ID
		return row;
  }

  /**
   * Maps COEvent data into database table columns.
   */
  private String[] getCOEventRow( String line ) throws SQLException {
        String[] raw = line.split( "," );
		
		// Handling for the standalone CO/CODEvent file case..
		if ( ! this.updatedDeviceUserTable || !raw[0].equals(this.lastSN) ){
			log.debug("standalone ConneX1 event file adding sn:"+raw[1]+" to device/user table");
			this.prepareDeviceUserTableForAddition();
			this.lastSN = raw[0];
			this.addDevice(raw[0], Devices.getText(Devices.C1));	// ConneX1
			Devices.enableDevice( Devices.C1 );
			// updatedDeviceUserTable is shared by all event readers and is only ever set to true
			// in this class. A device added here therefore also counts as done for the standalone
			// checks in later steps of the same updater.
			this.updatedDeviceUserTable = true;
			// prepare it once more for the Connex1Events table since it 
			// got prepared for the Devices/Users table above in this.prepareDeviceUserTable
			try{
				di.prepare("Connex1Events", COEcolumns, DBTableMgr.getConstraints("Connex1Events"));
			}
			catch( SQLException sqle ){
				log.warn("Unable to reprepare row for AQ Event addition");
			}
		}
		
		String[] deviceInfo = getDeviceInfo( raw[0], raw[1] );

		String[] row = new String[COEcolumns.length/2];
    	row[0] = raw[0];
    	row[1] = raw[1];
			row[2] = raw[2];
			row[3] = genericMap.get(raw[3]);
			row[4] = raw[4];
			row[5] = statusMap.get(raw[5].split(":")[0]); //trim off index number (:### or :#)
			row[6] = raw[6];

	    // Only the O2 gas code gets percent units; every other code, unknown ones included, is
	    // labeled ppm.
	    if (raw[2].equals("O2"))
	      row[7] = "%O2";
	    else 
	      row[7] = "ppm";

	    row[8] = deviceInfo[1]; // user id
			row[9] = deviceInfo[0]; // model id
			row[10] = deviceInfo[2]; // site name
			row[11] = deviceInfo[3]; // battery level
			row[12] = deviceInfo[4]; // firmware version (typ)
			row[13] = deviceInfo[5]; // firmware version (min)
			row[14] = deviceInfo[6]; // hw version
			row[15] = deviceInfo[7]; // startup cal instances
			row[16] = deviceInfo[8]; // site ID
			row[17] = deviceInfo[9]; // group ID
			return row;
  }
  
  /**
   * Maps AXEvent data into database table columns.
   */
  private String[] getAXEventRow( String line ) throws SQLException {
		String[] raw = line.split( "," );
		
		// Handling for the standalone AXEvent file case..
		if ( fileType == FT_AX && ! this.updatedDeviceUserTable ){
			this.prepareDeviceUserTableForAddition();
			this.addDevice(raw[0], Devices.getText(Devices.AX));	// MCX	
			Devices.enableDevice( Devices.AX );
			this.updatedDeviceUserTable = true;
			// prepare it once more for the AXEvents table since it 
			// got prepared for the Devices/Users table above in this.prepareDeviceUserTable
			try{
				di.prepare("AXEvents", AXEcolumns, DBTableMgr.getConstraints("AXEvents"));
			}
			catch( SQLException sqle ){
				log.warn("Unable to reprepare row for AX Event addition");
			}
		}
		
		// The device lookup uses raw[4], the start time, as its timestamp.
		String[] deviceInfo = getDeviceInfo( raw[0], raw[4] );

		String[] row = new String[AXEcolumns.length/2];
		row[0] = raw[0]; // serial number
		row[1] = this.gasCodeMap.get(raw[1]); // test gas code
		// Any code other than "B" is recorded as a peak exposure.
		if ( raw[2].equals("B") )
			row[2] = msgResource.getMessage("BumpTest"); // event
		else
			row[2] = msgResource.getMessage("PeakExposure"); // event
		
		if ( !isFloat( raw[3]) ) raw[3] = null;
		row[3] = raw[3]; // peak value
		row[4] = raw[4]; // starttime
		row[5] = raw[5]; // endtime

		row[6] = deviceInfo[1]; // user id
		row[7] = deviceInfo[0]; // model id
		row[8] = deviceInfo[2]; // site name
		row[9] = deviceInfo[3]; // battery level
		row[10] = deviceInfo[4]; // firmware version (typ)
		row[11] = deviceInfo[5]; // firmware version (min)
		row[12] = deviceInfo[6]; // hw version
		row[13] = deviceInfo[7]; // startup cal instances
		row[14] = deviceInfo[8]; // site ID
		row[15] = deviceInfo[9]; // group ID
		return row;
  }
  
  /**
   * Maps ACEvent data into database table columns.
   */
  private String[] getACEventRow( String line ) throws SQLException {
		String[] raw = line.split( "," );
		
		// No handling here for the standalone ACEvent file case as it always
		// comes in concert with an AXEvent file.
		String[] deviceInfo = getDeviceInfo( raw[0], raw[1] );

		String[] row = new String[ACEcolumns.length/2];
		row[0] = raw[0]; // serial number
		row[1] = raw[1]; // timestamp
		// raw[2] must be an integer, or a NumberFormatException propagates to the caller. For
		// example, 3000 minutes splits into 2 days (2880), 2 hrs (120) and 0 mins.
		int remainingMins = Integer.parseInt(raw[2]);
		int days = remainingMins/(24*60);
		remainingMins -= days*24*60;
		int hrs = remainingMins / 60;
		int mins = remainingMins-hrs*60;
		row[2] = raw[2]; // remaining minutes
		row[3] = days+" "+msgResource.getMessage("days")+", "+hrs+" "+msgResource.getMessage("hrs")+", "+mins+" "+ msgResource.getMessage("mins"); 
		row[4] = genericMap.get(raw[3]); // event
		
		if ( !isFloat( raw[4]) ) raw[4] = null; // float errors, like Infinity or -Infinity
		row[5] = raw[4]; // peak sensor value
		
		if ( !isInt( raw[5]) ) raw[5] = null;
		row[6] = raw[5]; // length
		
		if ( !isFloat( raw[6]) ) raw[6] = null;
		row[7] = raw[6]; // relative humidity
		
		if ( !isFloat( raw[7]) ) raw[7] = null;
		row[8] = raw[7]; // temperature
		
		if ( !isInt( raw[8]) ) raw[8] = null;
		row[9] = raw[8]; // number of tests
		
		if ( !isInt( raw[9]) ) raw[9] = null;
		row[10] = raw[9]; // number of fails

		if ( !isInt( raw[10]) ) raw[10] = null;
		row[11] = raw[10]; // number of aborted

		row[12] = deviceInfo[1]; // user name
		row[13] = deviceInfo[0]; // model name
		row[14] = deviceInfo[2]; // site name
		row[15] = deviceInfo[3]; // battery level
		row[16] = deviceInfo[4]; // fw version (typ)
		row[17] = deviceInfo[5]; // fw version (min)
		row[18] = deviceInfo[6]; // hw version
		row[19] = deviceInfo[7]; // num prestart cal
		row[20] = deviceInfo[8]; // site ID
		row[21] = deviceInfo[9]; // group ID
		// raw[11] is the last field read. If it is empty, split drops it and this index throws.
		row[22] = raw[11]; // reactionTime90Percent
		return row;
  }
  
  /**
   * Maps BCEvent data into database table columns.
   */
  private String[] getBCEventRow( String line ) throws SQLException {
    String[] raw = line.split( "," );
    
    
    // This runs only for FT_PLD files. The device is re-added whenever the serial changes, so one
    // file may list several devices.
    if ( fileType == FT_PLD && ( !this.updatedDeviceUserTable || !raw[0].equals(this.lastSN) ) ){
      this.prepareDeviceUserTableForAddition();
      this.lastSN = raw[0];
      this.addDevice(raw[0], Devices.getText(Devices.BC)); 
      Devices.enableDevice( Devices.BC );
      this.updatedDeviceUserTable = true;
      // prepare it once more for the BCEvents table since it 
      // got prepared for the Devices/Users table above in this.prepareDeviceUserTable
      try{
        di.prepare("BCEvents", BCEcolumns, DBTableMgr.getConstraints("BCEvents"));
      }
      catch( SQLException sqle ){
        log.warn("Unable to reprepare row for BC Event addition");
      }
    }

    // no row if there is no dock id
    String[] row = new String[BCEcolumns.length/2];
    
    // A dock id of "None" makes this return null instead of a column array.
    if ( raw[1] == null || "None".equals(raw[1])){
      row = null;
    }
        
    else {
      row[0] = raw[0];
      row[1] = raw[1];
      
      String[] deviceInfo = getDeviceInfo( row[0], row[1] );
      
      int remainingMins = Integer.parseInt(raw[2]);
      int days = remainingMins/(24*60);
      remainingMins -= days*24*60;
      int hrs = remainingMins / 60;
      int mins = remainingMins-hrs*60;
      row[2] = raw[2]; // remaining min
      row[3] = days+" "+msgResource.getMessage("days")+", "+hrs+" "+msgResource.getMessage("hrs")+", "+mins+" "+ msgResource.getMessage("mins");
      // The start date goes to column 22, after the device columns, not next to the remaining
      // minutes.
      row[22] = raw[3]; //start date
      
      row[4] = genericMap.get(raw[4]); // event
      // Calibration events store an empty peak value; all other events round it to one decimal.
      if(msgResource.getMessage("Calibration").equals(row[4]))
          row[5] = "";
      else{
        // values that round to 0.0 are shown as -OL
        if ( !isFloat( raw[5]) ) raw[5] = null;
        // A value that fails isFloat leaves row[5] null.
        if(raw[5] != null){
        // Math.round(x*10) followed by /10 keeps one decimal: 12.345 gives 123, then 12.3. Both
        // 0.04 and -0.04 round to 0.
        double pv = Math.round(Double.valueOf(raw[5])*10);
        pv = pv/10;
          if(pv == 0)
              row[5] = "-OL";
          else
              row[5] = String.valueOf(pv);
          }
      }

      if ( !isInt( raw[6]) ) raw[6] = null;
      row[6] = raw[6];
      
      if ( !isFloat( raw[7]) ) raw[7] = null;
      if(raw[7] != null){
        // This uses the same one-decimal rounding as the peak value, but a result of 0 is stored
        // as "0.0", not "-OL".
        double dv = Math.round(Double.valueOf(raw[7])*10);
        row[7] = String.valueOf(dv/10); // gas accumulated amount 
      }
      
      if ( !isFloat( raw[8]) ) raw[8] = null;
      if(raw[8] != null){
        double pv = Math.round(Double.valueOf(raw[8])*10);
        row[8] = String.valueOf(pv/10); // accumulated %LEL
      }
      
      if ( !isInt( raw[9]) ) raw[9] = null;
      row[9] = raw[9]; // zero calibration passed
      
      if ( !isInt( raw[10]) ) raw[10] = null;
      row[10] = raw[10]; // gas calibration passed
      
      if ( !isInt( raw[11]) ) raw[11] = null;
      row[11] = raw[11]; // gas calibration failed

      row[12] = deviceInfo[1]; // user name
      row[13] = deviceInfo[0]; // model name
      row[14] = deviceInfo[2]; // site name
      row[15] = deviceInfo[3]; // battery level
      row[16] = deviceInfo[4]; // fw version (typ)
      row[17] = deviceInfo[5]; // fw version (min)
      row[18] = deviceInfo[6]; // hw version
      row[19] = deviceInfo[7]; // num prestart cal
      row[20] = deviceInfo[8]; // site id
      row[21] = deviceInfo[9]; // group id
      
      
      // Any exception in this block, such as a short line or a non-integer raw[13], is swallowed.
      // Fields assigned before the failure keep their values, so a missing raw[16] also leaves
      // row[23] unset.
      try{
        if ("-".equals(raw[12])){
          row[24] = null; 
        }
        else{
          row[24] = raw[12]; // end time
        }
                        
        row[27] = raw[16]; // IIT
        
        // raw[13] is in seconds. 90061 splits into 1 day (86400), 1 hr (3600), 1 min (60) and 1
        // sec.
        int hibernateTime = Integer.parseInt(raw[13]);
        int hibernateDays = hibernateTime/86400;
        hibernateTime -= hibernateDays*86400;
        int hibernateHours = hibernateTime/3600;
        hibernateTime -= hibernateHours*3600;
        int hibernateMins = hibernateTime/60;
        hibernateTime -= hibernateMins*60;
        int hibernateSecs = hibernateTime;
        row[23] = hibernateDays+" " + msgResource.getMessage("days")+", "+hibernateHours+" "+ msgResource.getMessage("hrs")+", "+hibernateMins+" "+ msgResource.getMessage("mins")+", "+hibernateSecs+" "+ msgResource.getMessage("seconds");
        
      }
      catch( Exception e ){ }     
      
      // Columns 25 and 26 are filled only when this setting is 1; otherwise they stay null.
      if (SecurityModel.getSystemConfigSetting() == 1){
        try{
          row[25] = raw[14]; // end user id
          row[26] = raw[15]; // end dock id
        }
        catch( Exception e ){ }
      }
    } 
    return row;
  }
  
  /**
   * open the results.fm file and extract device, microdock and user infos and load
   * them into whichever table they belong.
   * @return good or cvtRunError
   * @throws SQLException
   */
  private String updateDevMDTables( String resultFile ) throws SQLException {
	  // The microdock serial is taken from raw[6] of the first line only, so at most one
	  // MicroDocks row is inserted per file.
	  String mdockSN = "";
	  // Only the serial column is filled; the other 11 columns are inserted as empty strings.
	  String[] mdRow = {"", "", "", "", "", "", "", "", "", "", "", ""};
	  Set<String> devSNs = new HashSet<>();	  
	  Set<String> seenDevTypes = new HashSet<>();
	  
	  log.debug("updateDevMDTables tables from file:"+resultFile);
	  
	  File fd = new File( CvtProcRunner.getOutDir()+"/"+resultFile );
	  
	  if (! fd.exists() ){
		log.warn("file doesn't exist:"+resultFile);
		return "cvtRunError";
	  }
	  
	  // use prepared statement for efficiency
	  boolean status = this.prepareDeviceUserTableForAddition();
	  if ( status == false ) return "cvtRunError";
	  
	    try (BufferedReader in = new BufferedReader( new FileReader( fd ))){
	    String line;
	      while ((line=in.readLine()) != null){
	    	String[] raw = line.split(",");
	    	if ( mdockSN == "" ) mdockSN = raw[6];
	    	String devType = Devices.getText( raw[5] );
	    	String devSN = raw[1];
	    	// A serial that appears on many result lines is added only once per file.
	    	if ( devSNs.contains(devSN)) continue;
	    	devSNs.add(devSN);
	    	seenDevTypes.add(devType);	    	
	    	log.debug("inserting device SN:"+devSN+" type:"+devType+ " + MD_SN:"+mdockSN);
	    		  
	    	status = this.addDevice( devSN, devType );
	    	if ( status == false ) return "cvtRunError";
	      }
	      in.close();
	      
	      // enable any new device types that have shown up.
		    for (String devType : seenDevTypes){
		      Devices.enableDevice( Devices.getID(devType) );
		      
		      // device type AC also needs device type BC enabled
		      if (devType.equals(Devices.getText(Devices.AC)))
		        Devices.enableDevice( Devices.BC );

		    }
	    }
	    catch( IOException ioe ){
	      log.warn("exception trying to read: "+resultFile+" msg:"+ioe.getMessage());
	      return "cvtRunError";
	    }
	    
	    //drop in the microdock entry
	    if ( mdockSN != "" ){
	    	di.prepare("MicroDocks", MDockColumns, DBTableMgr.getConstraints("MicroDocks"));
	    	mdRow[0] = mdockSN;
	        try{
	        	di.insertPrepared(mdRow);
	        }
	      catch( SQLException sqle ){
	        // Error code -104 is treated as a duplicate dock serial and ignored; any other SQL
	        // error propagates.
	        if ( sqle.getErrorCode() == -104 ){
	    log.debug("duplicate MicroDock SN:"+mdockSN);
	        }
	        else{
	        	throw sqle;
	        }
	      }
	    }
	  return "good";
  }
  
  private boolean prepareDeviceUserTableForAddition(){
	  try{
	      di.prepare("DeviceUsers", DevColumns, DBTableMgr.getConstraints("DeviceUsers"));
	      return true;
	  }
	  catch( SQLException sqle ){
		  log.warn("unable to prepare device/user's table for addition");
		  return false;
	  }
  }
  
  // Maps status codes to more userfriendly status text
  private void initStatusMap(){
	  // Keys are compared as whole strings. MC events look up one character, AQ and CO events the
	  // part before ':', and MX events the whole field.
	  statusMap = new HashMap<>();
	  
	  statusMap.put( "T", msgResource.getMessage("TWAAlarm") );
	  statusMap.put( "S", msgResource.getMessage("STELAlarm") );
	  statusMap.put( "L", msgResource.getMessage("LOWAlarm") );
	  statusMap.put( "H", msgResource.getMessage("HIGHAlarm") );
	  statusMap.put( "M", msgResource.getMessage("MultiAlarm" ));
	  statusMap.put( "Z", msgResource.getMessage("AutoZeroing" ));
	  statusMap.put( "B", msgResource.getMessage("BatteryLow" ));
	  statusMap.put( "C", msgResource.getMessage("Calibrating" ));
	  statusMap.put( "D", msgResource.getMessage("DownscaleAlarm" ));
	  statusMap.put( "-", "");
        statusMap.put( "SP", msgResource.getMessage("Spanning" ));
        statusMap.put( "E", msgResource.getMessage("Error"));
        statusMap.put( "AE", msgResource.getMessage("ErrorAcked"));
        statusMap.put( "AL", msgResource.getMessage("LowAcknowledged"));
        statusMap.put( "BT", msgResource.getMessage("BumpChecking"));
        statusMap.put( "DI", msgResource.getMessage("Disabled"));
  }
  
  private void initUnitCodeToUnitTextMap() {
    this.unitCodeToUnitTextMap = new HashMap<>();
    // Each text begins with a space so it can be appended directly to a number, giving for example
    // "12.5 ppm". GC_UNITS_NONE appends nothing.
    this.unitCodeToUnitTextMap.put(new Integer(GC_UNITS_PARTS_PER_MILLION), " "+msgResource.getMessage("ppm"));
    this.unitCodeToUnitTextMap.put(new Integer(GC_UNITS_PERCENT), " "+msgResource.getMessage("%"));
    this.unitCodeToUnitTextMap.put(new Integer(GC_UNITS_PERCENT_LEL), " "+msgResource.getMessage("%LEL"));
    this.unitCodeToUnitTextMap.put(new Integer(GC_UNITS_NONE), "");
  }
  
  private void initGasCodeMap(){
	  gasCodeToUnitCodeMap = new HashMap<>();
	  gasCodeMap = new HashMap<>();
	  this.initGasCode("0", GC_UNITS_PERCENT, msgResource.getMessage("Purge") );
      this.initGasCode("X", GC_UNITS_PERCENT, msgResource.getMessage("O2") );
	  this.initGasCode("A", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("NH3") );
	  this.initGasCode("M", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("CO"));
	  this.initGasCode("E", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("ETO"));
	  this.initGasCode("C", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("Cl2"));
	  this.initGasCode("Y", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("H2"));
	  this.initGasCode("Z", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("HCN"));
	  this.initGasCode("H", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("H2S"));
	  this.initGasCode("N", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("NO"));
	  this.initGasCode("D", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("NO2"));
	  this.initGasCode("P", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("PH3"));
	  this.initGasCode("S", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("SO2"));
	  // The blank codes "   ", "  " and " " are the targets of getResultRow's B, Q and G
	  // substitution.
	  this.initGasCode("   ", GC_UNITS_PERCENT_LEL, msgResource.getMessage("Ethanol"));
	  this.initGasCode("B", GC_UNITS_PERCENT_LEL, msgResource.getMessage("IR"));
	  this.initGasCode("3", GC_UNITS_PERCENT_LEL, msgResource.getMessage("EthanolEquivalent"));
	  this.initGasCode("  ", GC_UNITS_PERCENT_LEL, msgResource.getMessage("Hexane"));
	  this.initGasCode("Q", GC_UNITS_PERCENT, msgResource.getMessage("PID"));
	  this.initGasCode("4", GC_UNITS_PERCENT_LEL, msgResource.getMessage("HexaneEquivalent"));
	  this.initGasCode("J", GC_UNITS_PERCENT_LEL, msgResource.getMessage("Methane"));
	  this.initGasCode("5", GC_UNITS_PERCENT_LEL, msgResource.getMessage("MethaneEquivalent"));
	  this.initGasCode("K", GC_UNITS_PERCENT_LEL, msgResource.getMessage("Pentane"));
	  this.initGasCode("6", GC_UNITS_PERCENT_LEL, msgResource.getMessage("PentaneEquivalent"));
	  this.initGasCode("R", GC_UNITS_PERCENT_LEL, msgResource.getMessage("Propane"));
	  this.initGasCode("7", GC_UNITS_PERCENT_LEL, msgResource.getMessage("PropaneEquivalent"));
	  this.initGasCode("1", GC_UNITS_NONE, msgResource.getMessage("4GasMixtureVolCH4"));
	  this.initGasCode("2", GC_UNITS_NONE, msgResource.getMessage("4GasMixtureEquivalent"));
	  this.initGasCode("9", GC_UNITS_NONE, msgResource.getMessage("Custom4Gas"));
	  this.initGasCode(" ", GC_UNITS_NONE, msgResource.getMessage("Custom3Gas"));
	  this.initGasCode("T", GC_UNITS_NONE, msgResource.getMessage("Custom2Gas"));
	  this.initGasCode("8", GC_UNITS_NONE, msgResource.getMessage("3GasSO2Mixture"));
	  this.initGasCode("#",GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("Isobutylene"));		
	  this.initGasCode("W",GC_UNITS_PERCENT_LEL, msgResource.getMessage("LEL"));
	  this.initGasCode("U", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("CO2"));
	  this.initGasCode("@", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("CO2ZeroingGas"));
	  this.initGasCode("-", GC_UNITS_NONE, msgResource.getMessage("Disabled"));
	  this.initGasCode("G", GC_UNITS_PERCENT, msgResource.getMessage("O3"));
	  this.initGasCode("F", GC_UNITS_NONE, msgResource.getMessage("Custom5Gas") );
	  this.initGasCode("V", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("ClO2"));
	  this.initGasCode("L", GC_UNITS_PARTS_PER_MILLION, msgResource.getMessage("HCL"));
	  this.initGasCode("O", GC_UNITS_PERCENT, msgResource.getMessage("O2")+" (0-100%)");
  }
  
  /**
   * Every gas code is stored in both maps, so any code that has a name also has a unit.
   */
  private void initGasCode(String gasCode, int units, String displayedText){
    gasCodeToUnitCodeMap.put(gasCode, new Integer(units));
    gasCodeMap.put(gasCode, displayedText);
  }
  
  private void initGenericMap(){
  	genericMap = new HashMap<>();
  	genericMap.put("Y", msgResource.getMessage("Yes"));
  	genericMap.put("N", msgResource.getMessage("No"));
  	genericMap.put("P", msgResource.getMessage("Pass"));
  	genericMap.put("F", msgResource.getMessage("Fail"));
  	genericMap.put("-", msgResource.getMessage("NA"));
    genericMap.put("C", msgResource.getMessage("Calibration"));
    genericMap.put("B", msgResource.getMessage("BumpTest"));
    genericMap.put("PKE", msgResource.getMessage("PeakExposure"));
    genericMap.put("D", msgResource.getMessage("NewData"));
    // "X" reads as No, the same as "N".
    genericMap.put("X", msgResource.getMessage("No"));
    genericMap.put("Z", msgResource.getMessage("Zeroed"));
    genericMap.put("E", msgResource.getMessage("Enabled"));
    genericMap.put("AZ", msgResource.getMessage("AutoZero"));
  }

  @Override
  public int deleteRow(String[] row) throws SQLException {
    // Only results, MC, MX, AX and AC rows can be deleted. For AQ, ConneX1 and BC rows this
    // returns 0 and removes nothing.
    if (curFile == CF_RES)
      return deleteResultRow(row);
    else if (curFile == CF_MC)
      return deleteMCEventRow(row);
    else if (curFile == CF_MX)
      return deleteMXEventRow(row);
    else if (curFile == CF_AX)
      return deleteAXEventRow(row);
    else if (curFile == CF_AC)
      return deleteACEventRow(row);
    return 0;
  }

  private int deleteACEventRow(String[] row) throws SQLException {
    int numberUpdated = 0;
    PreparedStatement preparedStatement = null;
    Connection connection = null;
    String sql = "DELETE FROM ACEvents WHERE SerialNumber=? AND RemainingMinutes=? AND EventType=? AND Peak=? AND Duration=?";
    try {
      connection = db.getConnection();
      preparedStatement = connection.prepareStatement(sql);
      preparedStatement.setString(1, row[0]);
      preparedStatement.setString(2, row[2]);
      preparedStatement.setString(3, row[4]);
      preparedStatement.setString(4, row[5]);
      preparedStatement.setString(5, row[6]);
      numberUpdated = preparedStatement.executeUpdate();
    } finally {
      closeStatement(preparedStatement, connection);
    }
    return numberUpdated;
  }

  private int deleteAXEventRow(String[] row) throws SQLException {
    int numberUpdated = 0;
    PreparedStatement preparedStatement = null;
    Connection connection = null;
    String sql = "DELETE FROM AXEvents WHERE SerialNumber=? AND StartTime=? AND EndTime=?";
    try {
      connection = db.getConnection();
      preparedStatement = connection.prepareStatement(sql);
      preparedStatement.setString(1, row[0]);
      preparedStatement.setString(2, row[4]);
      preparedStatement.setString(3, row[5]);
      numberUpdated = preparedStatement.executeUpdate();
    } finally {
      closeStatement(preparedStatement, connection);
    }
    return numberUpdated;
  }
  
  private int deleteMXEventRow(String[] row) throws SQLException {
    int numberUpdated = 0;
    PreparedStatement preparedStatement = null;
    Connection connection = null;
    String sql = "DELETE FROM MXEvents WHERE SerialNumber=? AND StartTime=? AND Duration=?";
    try {
      connection = db.getConnection();
      preparedStatement = connection.prepareStatement(sql);
      preparedStatement.setString(1, row[0]);
      preparedStatement.setString(2, row[1]);
      preparedStatement.setString(3, row[3]);
      numberUpdated = preparedStatement.executeUpdate();
    } finally {
      closeStatement(preparedStatement, connection);
    }
    return numberUpdated;
  }

  private int deleteMCEventRow(String[] row) throws SQLException {
    int numberUpdated = 0;
    PreparedStatement preparedStatement = null;
    Connection connection = null;
    // The delete matches on the mapped row. StartDeviceCount is the substituted "1000000000" for
    // over-long counts, and Event is the translated status text. All such rows for one serial and
    // event are deleted together.
    String sql = "DELETE FROM MCEvents WHERE SerialNumber=? AND StartDeviceCount=? AND Event=?";
    try {
      connection = db.getConnection();
      preparedStatement = connection.prepareStatement(sql);
      preparedStatement.setString(1, row[0]);
      preparedStatement.setString(2, row[2]);
      preparedStatement.setString(3, row[3]);
      numberUpdated = preparedStatement.executeUpdate();
    } finally {
      closeStatement(preparedStatement, connection);
    }
    return numberUpdated;
  }

  private int deleteResultRow(String[] row) throws SQLException {
    int numberUpdated = 0;
    PreparedStatement preparedStatement = null;
    Connection connection = null;
    // A results row holds the timestamp at index 0 and the serial at index 1, hence the swapped
    // parameter order.
    String sql = "DELETE FROM IntellidoXTestResults WHERE SerialNumber=? AND TestDateTime=?";
    try {
      connection = db.getConnection();
      preparedStatement = connection.prepareStatement(sql);
      preparedStatement.setString(1, row[1]);
      preparedStatement.setString(2, row[0]);
      numberUpdated = preparedStatement.executeUpdate();
    } finally {
      closeStatement(preparedStatement, connection);
    }
    return numberUpdated;
  }
}
