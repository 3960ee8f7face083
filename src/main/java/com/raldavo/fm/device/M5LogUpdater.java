/*
 * Reads M5 data log files into per-instrument databases. update optionally runs an external
 * converter that writes the M5d.fm file, then hands that file to addToDB, which feeds each CSV
 * line through mapRow. mapRow opens a new database and inserter whenever the serial number in
 * column 0 changes, committing the previous one first. It then translates coded status,
 * sensor-type and correction letters into message text. lastSN and db carry state between mapRow
 * calls and are reset or shut down at the end of update, so update must be called once per input
 * file.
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

/**
 * Code for converting and storing M5 data log files.
 *
 */
public class M5LogUpdater extends Updater {
	private static final String M5DataLogFile = "M5d.fm";
	/**
	 * Static, so it is shared by every instance and reloaded by each init; if loading fails the
	 * error is logged and the previous value (null on first load) remains.
	 */
	private static String[] M5Dcolumns;
	private Map<String, String> sensorTypeMap;
	private Map<String, String> statusMap;
	private Map<String, String> tx1CorrectionMap;
	private Map<String, String> lelCorrectionMap;
	private Map<String, String> lelUnitMap;
	/**
	 * Serial number of the rows currently being inserted; update resets it after each file so the
	 * next file's first row opens a fresh database.
	 */
	private String lastSN = "";
	/**
	 * Separate from the database passed to the constructor, which goes to the superclass; this one
	 * stays null until mapRow opens the database for a serial number.
	 */
	private Database db;
	/**
	 * When true, update skips the converter and reads whatever M5d.fm is already in the output
	 * directory.
	 */
	private boolean noCvt = false;
	public M5LogUpdater(Database db) throws SQLException {
		super(db);
		init();
	}
	/**
	 * The boolean is stored directly in noCvt, so passing true suppresses conversion.
	 */
	public M5LogUpdater(Database db, boolean cvt) throws SQLException {
		super(db);
		noCvt = cvt;
		init();
	}	
	public M5LogUpdater() throws SQLException { 
		init();
	}

	/**
	 * Column definitions are loaded before the lookup maps; a missing definition file does not
	 * stop the maps from being built.
	 */
	private void init() {
		try {
			M5Dcolumns = DBTableMgr.getTableColumnDefinitions("M5DataLog");
		} catch (IOException e) {
			log.error("Error loading column definition file!", e);
		}
		initSensorTypeMap();
		initStatusMap();
		initTx1CorrectionMap();
		initLelCorrectionMap();
		initLelUnitMap();
		
	}
	
	@Override
	public String update(String inputFile) throws SQLException {
		log.info("M5LogConverter about to update M5 Data logs for:"+inputFile);
		String result="";
		String conversionType = "M5D2F";
		// An old output file is deleted before conversion so a converter failure cannot leave
		// stale rows to be imported.
		File outputDir = new File(CvtProcRunner.outDir);
		File f;
		if(!noCvt){
		
			f = new File(outputDir, M5DataLogFile);
			if(f.exists()) {
				f.delete();
			}
		}
		if(!outputDir.exists()) {
			log.error("output directory doesn't exist:"+CvtProcRunner.outDir);
			return "cvtRunError";
		}
		
		if(!noCvt){
			String cvtResult = runConverter(conversionType, inputFile);
			if (!cvtResult.equals("good"))
				return cvtResult;
		}
		
		// db is only non-null here if mapRow ran for at least one row, so the commit and device
		// enable happen only when data was read.
		result = addToDB(M5DataLogFile);
		if (db != null) {
			db.commit();
			Devices.enableDevice(Devices.M5);
		}
		// only update the contents file if the converter puts out some lines 
		if(numRowsAdded > 0) {

			// lastSN still holds the serial number of the final row, so the contents file is
			// updated for that instrument only.
			DeviceDatalogDatabaseImpl.updateContentsFile(db, Devices.getText(Devices.M5), lastSN);
		}
		lastSN="";
		// Only the database of the last serial number is shut down here; earlier ones were
		// committed when mapRow switched away from them.
		if (db != null)
			db.cleanShutdown();
		return result;
	}
	
	@Override
	protected String[] mapRow(String csvLine) throws SQLException {
		String[] fields = csvLine.split(",");
		// Note that "lastSn" is expected to be set to "" when this method is first called...
		if(!lastSN.equals(fields[0])) {
			// On the first row lastSN is still the initial empty string, so there is nothing to
			// commit yet.
			if (lastSN != "" && db != null)  {
				db.commit();
				
			}
			lastSN = fields[0];
			db = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(Devices.getText(Devices.M5),
					lastSN);

			di = new DatabaseInserter(db);
			di.prepare("M5DataLog", M5Dcolumns, DBTableMgr.getConstraints("M5DataLog"), "LogTime_idx", new String[]{"LogTime"});
		}
		
		int i = 0;
		
		// The output has one slot per two entries of M5Dcolumns; it must hold at least 29 values
		// (indices 0 to 28), so the definitions need at least 58 entries.
		String[] t = new String[M5Dcolumns.length/2];
		
		// Input and output share the index i, which advances by one per field, so field n always
		// lands in slot n. Coded fields become message text, and codes missing from a map become
		// null.
		t[i] = fields[i++]; // Serial Number
		t[i] = fields[i++]; // RTC Date/Time
		
		t[i] = sensorTypeMap.get(fields[i++]); // S1 Type
		t[i] = statusMap.get(fields[i++]); // S1 Status
		t[i] = tx1CorrectionMap.get(fields[i++]); // S1 Correction
		
		// Readings that isFloat rejects are stored as null rather than as text.
		if(! isFloat(fields[i])) fields[i] = null;
		t[i] = fields[i++]; // S1 Reading 1
		
		if(! isFloat(fields[i])) fields[i] = null;
		t[i] = fields[i++]; // S1 Reading 2
		
		if(! isFloat(fields[i])) fields[i] = null;
		t[i] = fields[i++]; // S1 Reading 3
		
		t[i] = sensorTypeMap.get(fields[i++]); // S2 Type
		t[i] = statusMap.get(fields[i++]); // S2 Status

		if(! isFloat(fields[i])) fields[i] = null;
		t[i] = fields[i++]; // S2 Reading 1
		
		if(! isFloat(fields[i])) fields[i] = null;
		t[i] = fields[i++]; // S2 Reading 2
		
		if(! isFloat(fields[i])) fields[i] = null;
		t[i] = fields[i++]; // S2 Reading 3
		
		t[i] = sensorTypeMap.get(fields[i++]); // S3 Type
		t[i] = statusMap.get(fields[i++]); // S3 Status
		if(! isFloat(fields[i])) fields[i] = null;
		t[i] = fields[i++]; // S3 Reading 1
		
		if(! isFloat(fields[i])) fields[i] = null;
		t[i] = fields[i++]; // S3 Reading 2
		
		if(! isFloat(fields[i])) fields[i] = null;
		t[i] = fields[i++]; // S3 Reading 3
		
		// Sensor 4 has no type field; its correction uses the LEL table and its units the LEL unit
		// table, unlike sensor 1's correction.
		t[i] = statusMap.get(fields[i++]); // S4 Status 
		t[i] = lelCorrectionMap.get(fields[i++]); // S4 Correction
		t[i] = lelUnitMap.get(fields[i++]); // S4 LEL Units
		if(! isFloat(fields[i])) fields[i] = null;
		t[i] = fields[i++]; // S4 Reading 1
		t[i] = statusMap.get(fields[i++]); // S5 Status 
		
		if(! isFloat(fields[i])) fields[i] = null;
		t[i] = fields[i++]; // S5 Reading 1
		
		t[i] = statusMap.get(fields[i++]); // S6 Status
		t[i] = statusMap.get(fields[i++]); // Magnet Status
		
		// Here "C" means a beep confidence rather than statusMap's Calibration, so it is checked
		// first; both branches consume exactly one field.
		if (fields[i].equals("C")) { // Positive Beep Confidence
			t[i] = msgResource.getMessage("ConfidenceBeep");
			i += 1;
		} else {
			t[i] = statusMap.get(fields[i++]);
		}
		
		if (fields[i].equals("C")) { // Negative Beep Confidence
			t[i] = msgResource.getMessage("ConfidenceBeep");
			i += 1;
		} else {
			t[i] = statusMap.get(fields[i++]);
		}
		
		// The field at index 28 is copied without translation or float checking.
		t[i] = fields[i];
		return t;
	}	
	
	/**
	 * Letter N is absent, so a type code of N maps to null.
	 */
	private void initSensorTypeMap() {
		sensorTypeMap = new HashMap<String, String>();
		sensorTypeMap.put("A", msgResource.getMessage("NoSensor"));
		sensorTypeMap.put("B", msgResource.getMessage("H2S"));
		sensorTypeMap.put("C", msgResource.getMessage("H2SCOSH"));
		sensorTypeMap.put("D", msgResource.getMessage("CO"));
		sensorTypeMap.put("E", msgResource.getMessage("COCOSH"));
		sensorTypeMap.put("F", msgResource.getMessage("SO2"));
		sensorTypeMap.put("G", msgResource.getMessage("PH3"));
		sensorTypeMap.put("H", msgResource.getMessage("NO2"));
		sensorTypeMap.put("I", msgResource.getMessage("HCN"));
		sensorTypeMap.put("J", msgResource.getMessage("Cl2"));
		sensorTypeMap.put("K", msgResource.getMessage("NH3"));
		sensorTypeMap.put("L", msgResource.getMessage("ClO2"));
		sensorTypeMap.put("M", msgResource.getMessage("O3"));
		sensorTypeMap.put("O", msgResource.getMessage("LEL"));
		sensorTypeMap.put("P", msgResource.getMessage("PID"));
		sensorTypeMap.put("Q", msgResource.getMessage("IR"));
	}
		
	/**
	 * Codes are case-sensitive: for example "C" is Calibration and "c" is DockCalibration, and
	 * both "'" and "-" mean Normal.
	 */
	private void initStatusMap() {
		statusMap = new HashMap<String, String>();
		statusMap.put("'", msgResource.getMessage("Normal"));
		statusMap.put("-", msgResource.getMessage("Normal"));
		statusMap.put("1", msgResource.getMessage("LowAlarmSetpoint"));
		statusMap.put("2", msgResource.getMessage("HighAlarmSetpoint"));
		statusMap.put("3", msgResource.getMessage("TWAAlarmSetpoint"));
		statusMap.put("4", msgResource.getMessage("STELAlarmSetpoint"));
		statusMap.put("B", msgResource.getMessage("LowBattery"));
		statusMap.put("C", msgResource.getMessage("Calibration"));
		statusMap.put("c", msgResource.getMessage("DockCalibration"));
		statusMap.put("D", msgResource.getMessage("DueDate"));
		statusMap.put("E", msgResource.getMessage("Elapsed"));
		statusMap.put("F", msgResource.getMessage("Failure"));
		statusMap.put("f", msgResource.getMessage("FreshAirDelay"));
		statusMap.put("G", msgResource.getMessage("Backlight"));
		statusMap.put("H", msgResource.getMessage("HighAlarm"));
		statusMap.put("I", msgResource.getMessage("TimeSet"));
		statusMap.put("K", msgResource.getMessage("Docked"));
		statusMap.put("k", msgResource.getMessage("Undocked"));
		statusMap.put("L", msgResource.getMessage("LowAlarm"));
		statusMap.put("M", msgResource.getMessage("MultiAlarm"));
		statusMap.put("O", msgResource.getMessage("Overload"));
		statusMap.put("P", msgResource.getMessage("Plugged"));
		statusMap.put("p", msgResource.getMessage("DockBump"));
		statusMap.put("Q", msgResource.getMessage("OffQuit"));
		statusMap.put("R", msgResource.getMessage("RTCCFail"));
		statusMap.put("s", msgResource.getMessage("STELAlarm"));
		statusMap.put("S", msgResource.getMessage("Shutdown"));
		statusMap.put("T", msgResource.getMessage("TWAAlarm"));
		statusMap.put("t", msgResource.getMessage("Testing"));
		statusMap.put("U", msgResource.getMessage("TWALowAlarms"));
		statusMap.put("u", msgResource.getMessage("STELLowAlarms"));
		statusMap.put("V", msgResource.getMessage("TWAHighAlarms"));
		statusMap.put("v", msgResource.getMessage("STELHighAlarms"));
		statusMap.put("w", msgResource.getMessage("TWASTELAlarms"));
		statusMap.put("x", msgResource.getMessage("TWASTELLowAlarms"));
		statusMap.put("y", msgResource.getMessage("TWASTELHighAlarms"));
		statusMap.put("Z", msgResource.getMessage("Zero"));
	}
	
	/**
	 * Used only for sensor 1's correction field; letters A to U each map to one compound name,
	 * with U meaning a custom value.
	 */
	private void initTx1CorrectionMap() {
		tx1CorrectionMap = new HashMap<String, String>();
		tx1CorrectionMap.put("A", msgResource.getMessage("Acetaldehyde"));
		tx1CorrectionMap.put("B", msgResource.getMessage("Acetone"));
		tx1CorrectionMap.put("C", msgResource.getMessage("Ammonia"));
		tx1CorrectionMap.put("D", msgResource.getMessage("Benzene"));
		tx1CorrectionMap.put("E", msgResource.getMessage("Butadiene"));
		tx1CorrectionMap.put("F", msgResource.getMessage("Diesel"));
		tx1CorrectionMap.put("G", msgResource.getMessage("Ethanol"));
		tx1CorrectionMap.put("H", msgResource.getMessage("Ethylene"));
		tx1CorrectionMap.put("I", msgResource.getMessage("Gasoline"));
		tx1CorrectionMap.put("J", msgResource.getMessage("Hexane"));
		tx1CorrectionMap.put("K", msgResource.getMessage("Isobutylene"));
		tx1CorrectionMap.put("L", msgResource.getMessage("JP8"));
		tx1CorrectionMap.put("M", msgResource.getMessage("Kerosene"));
		tx1CorrectionMap.put("N", msgResource.getMessage("MEK"));
		tx1CorrectionMap.put("O", msgResource.getMessage("Naptha"));
		tx1CorrectionMap.put("P", msgResource.getMessage("Styrene"));
		tx1CorrectionMap.put("Q", msgResource.getMessage("Toluene"));
		tx1CorrectionMap.put("R", msgResource.getMessage("Turpentine"));
		tx1CorrectionMap.put("S", msgResource.getMessage("VinylCl"));
		tx1CorrectionMap.put("T", msgResource.getMessage("Xylene"));
		tx1CorrectionMap.put("U", msgResource.getMessage("Custom"));
	}
	
	/**
	 * Used only for sensor 4's correction field; its letters mean different compounds than
	 * tx1CorrectionMap, e.g. B is Benzene here but Acetone there.
	 */
	private void initLelCorrectionMap() {
		lelCorrectionMap = new HashMap<String, String>();
		lelCorrectionMap.put("A", msgResource.getMessage("Acetone"));
		lelCorrectionMap.put("B", msgResource.getMessage("Benzene"));
		lelCorrectionMap.put("C", msgResource.getMessage("Butane"));
		lelCorrectionMap.put("D", msgResource.getMessage("Cyclohexane"));
		lelCorrectionMap.put("E", msgResource.getMessage("Ethanol"));
		lelCorrectionMap.put("F", msgResource.getMessage("EthylAce"));
		lelCorrectionMap.put("G", msgResource.getMessage("Gasoline"));
		lelCorrectionMap.put("H", msgResource.getMessage("Heptane"));
		lelCorrectionMap.put("I", msgResource.getMessage("Hexane"));
		lelCorrectionMap.put("J", msgResource.getMessage("Hydrogen"));
		lelCorrectionMap.put("K", msgResource.getMessage("Isobutylene"));
		lelCorrectionMap.put("L", msgResource.getMessage("Isopropanol"));
		lelCorrectionMap.put("M", msgResource.getMessage("MEK"));
		lelCorrectionMap.put("N", msgResource.getMessage("Methane"));
		lelCorrectionMap.put("O", msgResource.getMessage("Methanol"));
		lelCorrectionMap.put("P", msgResource.getMessage("Octane"));
		lelCorrectionMap.put("Q", msgResource.getMessage("Pentane"));
		lelCorrectionMap.put("R", msgResource.getMessage("Propane"));
		lelCorrectionMap.put("S", msgResource.getMessage("Toluene"));
		lelCorrectionMap.put("T", msgResource.getMessage("Turpentine"));
		lelCorrectionMap.put("U", msgResource.getMessage("Custom"));
	}
	
	/**
	 * Only V and L are known unit codes; any other unit letter yields null.
	 */
	private void initLelUnitMap() {
		lelUnitMap = new HashMap<String, String>();
		lelUnitMap.put("V", msgResource.getMessage("LELByVolCh4"));
		lelUnitMap.put("L", msgResource.getMessage("LEL%LEL"));
	}
	
	@Override
	public int deleteRow(String[] columns) throws SQLException {
		int numberUpdated = 0;
		PreparedStatement preparedStatement = null;
		Connection connection = null;
		String sql ="DELETE FROM M5DataLog WHERE SerialNumber=? AND LogTime=?";
		try {
			connection = db.getConnection();
			preparedStatement = connection.prepareStatement(sql);
			preparedStatement.setString(1, columns[0]);
			preparedStatement.setString(2, columns[1]);
			numberUpdated = preparedStatement.executeUpdate();
			
		} finally {
			closeStatement(preparedStatement, connection);
		} 
		return numberUpdated;
	}
	}
