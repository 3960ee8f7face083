/*
 * Opens and manages one HSQLDB datalog database for each device type and serial number, stored
 * under the application's datalogs location as <root>/type/SN/datalogs. The constructor resolves
 * that location and connects, and it fails with DatabaseBusyException if connectToDB returns
 * false. Static helpers list the serial-number folders for a type, and write or read a dates.txt
 * contents file beside the database, one date per line, so getAvailableDays can report a device's
 * dates without opening it. Connections are reopened lazily through ensureConnection, and shutdown
 * runs an SQL SHUTDOWN before closing.
 */
package com.raldavo.fm.database;

import com.raldavo.fm.dao.DatalogDao;
import com.raldavo.fm.util.PasswordEncrypter;
import com.raldavo.fm.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DeviceDatalogDatabaseImpl extends Database {

	/**
	 * Always throws, because a datalog database cannot be built without a device type and serial
	 * number; instances come from the two-argument constructor.
	 */
	public static Database getInstance() throws SQLException{
		throw new RuntimeException("Datalog databases must supply a log device!");
	}
	
	public static final String DATALOGS_DB = "datalogs";
	private String logDeviceName;
	private String logDeviceType;
	private final static Logger log = Logger.getLogger("DeviceDatalogDatabaseImpl");
	private final static String CONTENTS_FILE_NAME = "dates.txt";  

	public DeviceDatalogDatabaseImpl(String logDeviceType, String logDeviceName) throws SQLException,DatabaseBusyException {
		this.logDeviceName = logDeviceName;
		this.logDeviceType = logDeviceType;
		// Connecting happens before the log line, so a failed connection throws out of the
		// constructor and no instance is created.
		this.initDatalogDB();
		log.info("creating new datalog database implementation for device " + logDeviceType + ":" + logDeviceName);
	}
	
	/**
	 * Connects to the datalog database of this device.
	 * @throws DatabaseBusyException
	 */
	private void initDatalogDB() throws DatabaseBusyException, SQLException{
		// Load the JDBC driver
		try {
			// A missing driver is only logged; the connect attempt below still runs.
			Class.forName("org.hsqldb.jdbc.JDBCDriver");
		}catch (ClassNotFoundException e) {
			log.error("Unable to resolve database driver",e);
		} 

		String databaseUrl = getDatabaseLocation();
		// For root "logs", type "X" and name "7" this gives "jdbc:hsqldb:logs/X/7/datalogs";
		// resolving the location also creates the SN folder.
		url = "jdbc:hsqldb:" + databaseUrl;
		System.out.println("initDatalogDB: " + url);

		long start = System.currentTimeMillis();
		if(!connectToDB(databaseUrl)){
			log.warn("connect failed.");
			throw new DatabaseBusyException("Could not obtain a database instance.");
		}
		log.info("connection to datalog db took:" + (System.currentTimeMillis() - start));
	}

	/**
	 * Returns the names of the datalog database directories (one per serial number)
	 * stored for the given device type.
	 * @return
	 */
	public static List<String> getAvailableDatalogDBs(String deviceType){
		// Returns an empty list, never null, when the type has no folder or the lookup fails.
		List<String> result = new ArrayList<String>();
		try {
			File deviceTreeTopDir = new File(Util.getApplicationProperties("database.datalogs.location.url"));
			if (!deviceTreeTopDir.isDirectory()) {
				// Creates the datalogs root on first use so later lookups find a directory.
				deviceTreeTopDir.mkdirs();
			}
			File deviceDBDir = new File(deviceTreeTopDir,deviceType);
			if(deviceDBDir.isDirectory()){
				// Each entry name in the type folder is taken as a serial number, whether or not
				// it is itself a directory.
				for(File datalogDBDir : deviceDBDir.listFiles()){
					result.add(datalogDBDir.getName());
				}
			}else if(deviceDBDir.exists()){
				// A type path that exists as a plain file is caught just below and logged, leaving
				// the list empty.
				throw new IOException(deviceDBDir.getAbsolutePath()+" is not a directory.");
			}
		}catch (IOException e) {
			log.error("Error retrieving available datalog directories",e);
		}
		return result;
	}

	/** updates the contents file in the database directory for this SN 
	 * 
	 * @param db
	 * @param deviceType
	 * @param serialNumber
	 * @return whether or not the update succeeded.
	 */
	public static boolean updateContentsFile(Database db, String deviceType, String serialNumber){
		List<String> uniqueDates;
		try {
			// On an SQL failure the method returns false and leaves any existing contents file as
			// it was.
			uniqueDates = new DatalogDao(db).getYearMonthAndDateForDeviceType(deviceType);
		} catch (SQLException e) {
			// problem, just return false
			log.warn("unable to get dates from db for:"+serialNumber);
			return false;
		}
		boolean updatedContents = DeviceDatalogDatabaseImpl.
				createDatesContentsFile(deviceType,serialNumber,uniqueDates);
		if(!updatedContents){
			log.warn("unable to update contents dates for:" + serialNumber);
			return false;
		}
		return true;
	}

	
	/** Write the list of dates to a contents file for this device
	 * 
	 * @param deviceType
	 * @param serialNumber
	 * @param datesAvailable
	 * @return  whether or not the write succeeded
	 */
	public static boolean createDatesContentsFile(
			String deviceType, 
			String serialNumber, 
			List<String> datesAvailable){

		File dir = new File(Util.getApplicationProperties("database.datalogs.location.url"));
		dir = new File(dir,deviceType);
		dir = new File(dir,serialNumber);
		// The SN folder is normally present, since resolving the database location creates it.
		if(!dir.isDirectory()){
			log.info("datalog db directory doesn't exist:"+dir);
			return false;
		}
		File contentsFile = new File(dir,CONTENTS_FILE_NAME);
		// The old file is removed first so the new file holds only the dates now in the database.
		if(contentsFile.exists()){
			contentsFile.delete();
		}
		try {
			PrintWriter writer = new PrintWriter(contentsFile);
			// One date per line, the format getAvailableDays reads back; an empty list writes an
			// empty file.
			for(String date : datesAvailable){
				writer.println(date);
			}
			writer.close();
		} catch (FileNotFoundException e1) {
			log.info("Unable to create contents file");
			return false;
		}
		log.debug("created contents file:" + contentsFile);
		return true;
	}

	public static List<String> getAvailableDays(String deviceType, String serialNumber) {
		List<String> result = new ArrayList<String>();
		File deviceTreeTopDir = new File(Util.getApplicationProperties("database.datalogs.location.url"));
		File deviceDBDir = new File(deviceTreeTopDir,deviceType);
		File snDBDir = new File(deviceDBDir,serialNumber);
		// Null means "unknown" (no SN folder, no contents file, or a read error), so the archive
		// manager opens the database; an empty list means "known to hold no dates" and lets it
		// skip this device.
		if(! snDBDir.isDirectory()){
			log.info("devices datalog db not a directory:"+deviceDBDir);
			return null;
		}
		
		File contentsFile = new File(snDBDir,CONTENTS_FILE_NAME);

		if(!contentsFile.exists()){
			return null;
		}
		
		// one date per line
		try {
			BufferedReader reader = new BufferedReader(new FileReader(contentsFile));
			String line = null;
			while((line = reader.readLine()) != null){
				result.add(line);
			}
			reader.close();
		} catch (IOException e) {
			log.info("IOException extracting dates from:"+contentsFile);
			return null;
		}
		return result;
	}

	@Override
	public String getDatabaseLocation(){
		return getDatabaseLocation(logDeviceType,logDeviceName);
	}
	
	/**
	 * Builds "<root>/type/name/datalogs", creating the SN folder as a side effect. For example,
	 * root "logs", type "X" and name "7" give "logs/X/7/datalogs". A null type gives null, and any
	 * exception gives "database/FM2".
	 */
	protected static String getDatabaseLocation(String deviceType, String deviceName) {
		String superDBLocation = null;
		try {
			if (deviceType != null){
				superDBLocation = Util.getApplicationProperties("database.datalogs.location.url");
				superDBLocation += "/" + deviceType;
				superDBLocation += "/" + deviceName;
				

				// mkdirs creates both the type and SN folders; a failure is only logged and the
				// path is still returned.
				if (!new File(superDBLocation).exists())
					if (!new File(superDBLocation).mkdirs()) {
						log.error("unable to create path" + superDBLocation);
					}
				// "datalogs" is appended after the folders are made, so it names the database
				// files inside the SN folder rather than a folder of its own.
				superDBLocation = superDBLocation + "/" + DATALOGS_DB;
				log.debug("database located at :" + superDBLocation);
			}
		} catch (Exception e) {
			superDBLocation = "database/FM2";
			log.error("Couldn't retrieve test database location, using default of " + superDBLocation);
		}
		return superDBLocation;
	}
	
	/**
	 * Setup happens in initDatalogDB, called from the constructor, so this hook has nothing to do.
	 */
	@Override
	protected void initDB() {
	}

	@Override
	public void shutdown() throws SQLException{
		// Delegates so that repository-wide shutdown also issues SQL SHUTDOWN for each datalog
		// database.
		cleanShutdown();
	}

	@Override
	public void ensureConnection() throws SQLException {
		// Reopens only when closed, so a cached repository instance can be reused after
		// cleanShutdown.
		if(dbConn.isClosed())reconnect();
	}
	
	
	@Override
	public void reconnect() throws SQLException,DatabaseBusyException {
		log.debug("database reconnecting");
		System.out.println("jdbc:hsqldb:" + getDatabaseLocation());

		try {
			// Closes any open connection first, then tries DB_PASSWORD before the hashed forms of
			// DB_NEW_PASSWORD below.
			if(!dbConn.isClosed()) dbConn.close();
			dbConn = DriverManager.getConnection("jdbc:hsqldb:" + getDatabaseLocation(), DB_USERNAME, DB_PASSWORD);
		} catch (SQLException sqe) {
			// try the old password
			try {
				// Second attempt uses the unsalted hash without base64; if that throws anything,
				// the unsalted hash from getHashWithoutSalt is tried instead.
				try {
					// try the hash password without base 64 encoding (to be base64 encoded only when storing to properties for added security)
					dbConn = DriverManager.getConnection("jdbc:hsqldb:" + getDatabaseLocation(), DB_USERNAME, PasswordEncrypter.getHashWithoutSaltAndBase64(DB_NEW_PASSWORD));
				} catch (Exception e) {
					log.error(e.getMessage());
					dbConn = DriverManager.getConnection("jdbc:hsqldb:" + getDatabaseLocation(), DB_USERNAME, PasswordEncrypter.getHashWithoutSalt(DB_NEW_PASSWORD));
				}
			} catch (SQLException e) {
				try {
					// Third and last attempt uses the upgrade hash.
					dbConn = DriverManager.getConnection("jdbc:hsqldb:" + getDatabaseLocation(), DB_USERNAME, PasswordEncrypter.getHashForHSQLDBUpgradation(DB_NEW_PASSWORD));
				} catch (SQLException se) {
					log.info("** Database.reconnect number:" + e.getErrorCode() + ", msg:" + e.getMessage());
					// The check reads the message of the second attempt's exception; lock or
					// in-use messages become DatabaseBusyException and anything else is rethrown.
					if (e.getMessage().startsWith("The database is already in use ") || e.getMessage().startsWith("Database lock acquisition failure")) {
						// Could not get access to the database file for some reason,
						// so forward it up the chain
						throw new DatabaseBusyException("Could not obtain a database instance.");
					}
					// Otherwise just toss the exception up the chain.
					throw e;	
				}
			}
		}
	}
	
	@Override
	public Connection getConnection() throws SQLException {
		// Ensuring the connection first means a caller never receives a connection closed by an
		// earlier cleanShutdown.
		ensureConnection();
		return dbConn;
	}

	@Override
	public void cleanShutdown() throws SQLException {
		// A connection closed earlier is reopened here just so SHUTDOWN can run against it.
		ensureConnection();
		Statement st = dbConn.createStatement();
		long start = System.currentTimeMillis();
    	// HSQLDB's SHUTDOWN closes the database and releases its lock, so another instance can
    	// open the same location.
    	st.execute("SHUTDOWN");
    	log.debug("Shutting Down");
	    
		st.close();
    	dbConn.close();
    	// The timing covers only SHUTDOWN and the closes, not the reconnect above.
    	long elapsed = System.currentTimeMillis()-start;
    	
    	log.info("Shut down db for "+logDeviceType+" "+logDeviceName
    			+ " took:"+elapsed+" ms");
    }
	
	
}
