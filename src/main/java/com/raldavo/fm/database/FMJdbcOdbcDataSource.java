package com.raldavo.fm.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * An adaptor between the FMDatasource interface and the UCanAccess JDBC driver (MS Access files).
 *
 */
public class FMJdbcOdbcDataSource extends FMDatasourceAdaptor {

	private static FMJdbcOdbcDataSource instance;
	
	protected static Logger log = Logger.getLogger("FMJdbcOdbcDataSource");
	
	/**
	 * Created on the first call and reused afterwards, without locking.
	 */
	public static FMJdbcOdbcDataSource getInstance() {

		if(instance == null)
			instance = new FMJdbcOdbcDataSource();
		
		return instance;
	}
	
	private FMJdbcOdbcDataSource() {
		// Load the JDBC driver
		try {
			// Failure is only logged, so getConnection later fails in DriverManager.
			Class.forName("net.ucanaccess.jdbc.UcanaccessDriver");
		} catch (ClassNotFoundException e) {
			log.error("Unable to resolve database driver",e);
		} 
	}

	public Connection getConnection( String dataSourceLocation ) throws SQLException {
		// dataSourceLocation is the path of the Access .mdb file, opened through UCanAccess.
		return DriverManager.getConnection("jdbc:ucanaccess://" + dataSourceLocation);
	}
}
