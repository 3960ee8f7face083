package com.raldavo.fm.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Test fixture: the program's Database singleton over HSQLDB files in a folder of the test's own
 * (no server); closing the last connection shuts the files down, a later use opens them again.
 */
public class FolderDatabase extends Database {

	private final File folder;

	public static FolderDatabase open(File folder) throws SQLException {
		MemoryDatabase.close();
		FolderDatabase db = new FolderDatabase(folder);
		db.dbConn = db.getNewConnection();
		instance = db;
		return db;
	}

	private FolderDatabase(File folder) throws SQLException {
		super();
		this.folder = folder;
	}

	@Override
	protected void initDB() {
		// no server: open() supplies the connection
	}

	@Override
	public String getDatabaseLocation() {
		return new File(folder, DB_NAME).getPath();
	}

	@Override
	public Connection getNewConnection() throws SQLException {
		return DriverManager.getConnection("jdbc:hsqldb:file:" + getDatabaseLocation() + ";shutdown=true", "SA", "");
	}
}
