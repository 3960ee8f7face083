package com.raldavo.fm.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Select Archive: the current database archived to <name>.fmdb, found by the manager, switched to
 * after the current data changed.
 */
public class DatabaseArchiveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeDatabase() throws Exception {
		MemoryDatabase.close();
	}

	@Test
	public void archivedRowsComeBackWhenTheArchiveIsSwitchedTo() throws Exception {
		FolderDatabase db = FolderDatabase.open(tmp.newFolder("db"));
		new DatabaseInserter(db).prepare("MicroDocks", DBTableMgr.getTableColumnDefinitions("MicroDocks"), null);
		db.update("INSERT INTO MicroDocks (SerialNumber, Location) VALUES ('MD-1', 'Lab')");

		File archives = tmp.newFolder("archives");
		new DatabaseArchive(archives, "week1" + DatabaseArchive.EXT).updateFromCurrent();
		db.update("DELETE FROM MicroDocks");

		DatabaseArchive found = new DatabaseArchiveManager() {
			@Override
			public File getArchiveDir() {
				return archives;
			}
		}.getArchivedDBs().getFirst();
		assertEquals("week1", found.getName());
		found.writeToCurrent();

		ResultSet rs = Database.getInstance().getStatement().executeQuery("SELECT SerialNumber FROM MicroDocks");
		assertTrue(rs.next());
		assertEquals("MD-1", rs.getString(1));
	}

	@Test
	public void anArchiveThatCannotBeWrittenIsReported() throws Exception {
		FolderDatabase.open(tmp.newFolder("db"));
		// the archive's place is taken by a folder that can't be deleted, so the zip can't be written
		File archives = tmp.newFolder("archives");
		new File(archives, "full" + DatabaseArchive.EXT + "/x").mkdirs();
		try {
			new DatabaseArchive(archives, "full" + DatabaseArchive.EXT).updateFromCurrent();
			fail("no error for an archive that was not written");
		} catch (IOException expected) {
		}
	}
}
