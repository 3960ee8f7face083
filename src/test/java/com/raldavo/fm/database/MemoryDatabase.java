package com.raldavo.fm.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Test fixture: the program's Database singleton over an in-memory HSQLDB database instead of
 * the server on the database folder.
 */
public class MemoryDatabase extends Database {

	public static MemoryDatabase open(String name) throws SQLException {
		close();
		MemoryDatabase db = new MemoryDatabase();
		db.name = name;
		db.dbConn = db.getNewConnection();
		instance = db;
		return db;
	}

	/** Drops the in-memory database and the singleton. */
	public static void close() throws SQLException {
		if (instance != null) {
			instance.dbConn.createStatement().execute("SHUTDOWN");
			instance = null;
		}
	}

	private String name;

	/** The program closes connections it is done with; the next one opens the same memory database. */
	@Override
	public Connection getNewConnection() throws SQLException {
		return DriverManager.getConnection("jdbc:hsqldb:mem:" + name, "SA", "");
	}

	private MemoryDatabase() throws SQLException {
		super();
	}

	@Override
	protected void initDB() {
		// no server: open() supplies the connection
	}
}
