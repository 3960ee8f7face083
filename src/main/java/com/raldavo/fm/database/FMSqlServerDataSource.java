/*
 * Supplies JDBC connections to a SQL Server database through one lazily created shared instance.
 * Creating that instance loads the driver class, and each getConnection call opens a new
 * connection with a fixed URL, user and password.
 */
package com.raldavo.fm.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class FMSqlServerDataSource extends FMDatasourceAdaptor {
	private static FMSqlServerDataSource instance;
	protected static Logger log = Logger.getLogger("FMSqlServerDataSource");

	public static FMSqlServerDataSource getInstance() {
		if (instance == null) {
			instance = new FMSqlServerDataSource();
		}
		return instance;
	}

	private FMSqlServerDataSource() {
		try {
			// Loading the driver class registers it with DriverManager so the URL in getConnection
			// can be resolved; a failure here is only logged, and later getConnection calls then
			// fail with SQLException.
			Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
		} catch (ClassNotFoundException e) {
			log.error("Unable to resolve database driver", e);
		}
	}

	@Override
	public Connection getConnection() throws SQLException {

		return DriverManager.getConnection("jdbc:microsoft:sqlserver://db-server.example:1433", "DB_USER_PLACEHOLDER", "DB_PASSWORD_PLACEHOLDER");

	}
}
