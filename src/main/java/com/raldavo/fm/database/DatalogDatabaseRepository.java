package com.raldavo.fm.database;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/** A singleton repository of all the open database connections by device type / SN 
 */
public class DatalogDatabaseRepository {
	// Map from the device database location to the DB
	private static Map<String, Database> databases = new HashMap<String, Database>();

	static Logger log = Logger.getLogger("DatabaseRepository.class");
	
    /** Returns the datalog device specific database
     * @param deviceType
     * @param serialNum
     * @return Returns the one and only DatalogDatabase instance for the device type / SN pair 
     */
	public static Database getDeviceDatalogDatabaseImpl(String deviceType, String serialNum) {
		// A null location, for a null device type, gives null without creating anything.
		String databaseLocation = DeviceDatalogDatabaseImpl.getDatabaseLocation(deviceType, serialNum);
		if (databaseLocation == null) {
			return null;
		}
		DeviceDatalogDatabaseImpl db = null;
		try {
			// Keyed by database location, so every caller for the same type/SN shares one
			// instance.
			if (databases.containsKey(databaseLocation)) {
				db = (DeviceDatalogDatabaseImpl) databases.get(databaseLocation);
			} else {
				db = new DeviceDatalogDatabaseImpl(deviceType, serialNum);
				databases.put(databaseLocation, db);
			}
		} catch (Database.DatabaseBusyException e) {
			// This should NEVER happen.
			log.error("db is busy", e);
		} catch (SQLException e) {
			// This should NEVER happen. 
			log.error("can not open the database", e);
		}
		// Null when opening failed, since both exceptions are only logged.
		return db;
	}
	
	public static void remove(String databaseLocation){
		// After a shutdown this lets the next get build a fresh instance.
		databases.remove(databaseLocation);
	}

	public static void shutdown(){
		// Instances stay in the map. They reconnect on their next getConnection.
		for (Database database : databases.values()) {
			try {
				database.shutdown();
			} catch (SQLException e) {
				// This should never happen
				log.error("can not shutdown database="+database.getDatabaseLocation(), e);
			}
		}
	}
	
}
