/*
 * Checks that DatabaseMergeDao.process adds the rows of an archive that the current database
 * lacks, without overwriting a row whose key it already holds. An "old" folder database gets two
 * DeviceUsers rows and one MicroDocks row and is archived to old.fmdb. Then a second folder
 * database becomes current with a clashing SN1 row, the archive is unpacked through
 * ArchiveDatabase and the two are merged. rows() queries Database.getInstance(), so it reads
 * whichever database was opened last.
 */
package com.raldavo.fm.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldavo.fm.database.ArchiveDatabase;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseArchive;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.FolderDatabase;
import com.raldavo.fm.database.MemoryDatabase;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Merge: the rows of an .fmdb archive that the current database lacks are added to it; rows whose
 * key is already there are left alone.
 */
public class DatabaseMergeDaoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeDatabase() throws Exception {
		MemoryDatabase.close();
	}

	@Test
	public void mergeAddsTheArchivedRowsTheCurrentDatabaseLacks() throws Exception {
		// FolderDatabase.open makes this the singleton, so updateFromCurrent below archives this
		// database and no other.
		Database old = tables(FolderDatabase.open(tmp.newFolder("old")));
		old.update("INSERT INTO DeviceUsers (SerialNumber, StartDate, UserName) VALUES ('SN1', '2020-01-01', 'archived')");
		old.update("INSERT INTO DeviceUsers (SerialNumber, StartDate, UserName) VALUES ('SN2', '2020-01-01', 'Bo')");
		old.update("INSERT INTO MicroDocks (SerialNumber, Location) VALUES ('MD-9', 'Yard')");
		File archives = tmp.newFolder("archives");
		new DatabaseArchive(archives, "old" + DatabaseArchive.EXT).updateFromCurrent();

		// Opening this folder shuts the old database down through MemoryDatabase.close and makes
		// the new one the instance that the merge and rows() use.
		Database current = tables(FolderDatabase.open(tmp.newFolder("current")));
		current.update("INSERT INTO DeviceUsers (SerialNumber, StartDate, UserName) VALUES ('SN1', '2020-01-01', 'kept')");
		ArchiveDatabase archive = new ArchiveDatabase(new File(archives, "old" + DatabaseArchive.EXT).getPath(),
				tmp.newFolder("unzipped").getPath() + "/", "fmdb", true);

		// ArchiveDatabase reads the .fmdb from the archives folder and unpacks it into its own
		// "unzipped" folder, apart from the current database's files.
		assertTrue((Boolean) new DatabaseMergeDao(current, archive).process());

		// SN1 keeps "kept" and not "archived" because a row with the same serial number and start
		// date already exists; SN2 is only in the archive, so it is added.
		assertEquals("[SN1 kept, SN2 Bo]", rows("SELECT SerialNumber, UserName FROM DeviceUsers ORDER BY SerialNumber"));
		// MicroDocks had no rows in the current database, so the archived dock arrives whole.
		assertEquals("[MD-9 Yard]", rows("SELECT SerialNumber, Location FROM MicroDocks"));
	}

	/**
	 * Creates both tables with the program's own column definitions, as startup does, on the given
	 * database.
	 */
	private static Database tables(Database db) throws Exception {
		for (String table : new String[] { "DeviceUsers", "MicroDocks" })
			new DatabaseInserter(db).prepare(table, DBTableMgr.getTableColumnDefinitions(table), null);
		return db;
	}

	private static String rows(String sql) throws Exception {
		ResultSet rs = Database.getInstance().getStatement().executeQuery(sql);
		List<String> rows = new ArrayList<String>();
		while (rs.next())
			rows.add(rs.getString(1) + " " + rs.getString(2));
		// Each row becomes its first two columns joined by a space, and the list prints as "[a,
		// b]".
		return rows.toString();
	}
}
