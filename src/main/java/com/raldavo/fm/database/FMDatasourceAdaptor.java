package com.raldavo.fm.database;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import org.springframework.jdbc.datasource.SmartDataSource;

/**
 * Base of the program's data sources, so they can be handed to Spring's JdbcTemplate. Subclasses
 * supply getConnection().
 */
public abstract class FMDatasourceAdaptor implements SmartDataSource {

	private PrintWriter logWriter;
	private int loginTimeout;

	public Connection getConnection() throws SQLException {
		throw new SQLFeatureNotSupportedException(getClass().getSimpleName() + " has no default connection");
	}

	public Connection getConnection(String username, String password) throws SQLException {
		return getConnection();
	}

	/**
	 * Database hands out its one shared connection on every call, so a JdbcTemplate must leave it
	 * open; connections of the other data sources are new ones and are closed after use.
	 */
	public boolean shouldClose(Connection con) {
		return !(this instanceof Database);
	}

	public PrintWriter getLogWriter() throws SQLException {
		return logWriter;
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		this.logWriter = out;
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		this.loginTimeout = seconds;
	}

	public int getLoginTimeout() throws SQLException {
		return loginTimeout;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException(getClass().getName() + " is not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
