package com.raldavo.fm.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Select Archive: the current database archived to <name>.fmdb, found by the manager, switched to
 * and back, with the program's own database server restarted on each switch.
 */
public class DatabaseArchiveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeDatabase() throws Exception {
		if (Database.instance instanceof ServerDatabase)
			Database.instance.cleanShutdown();
		Database.instance = null;
		MemoryDatabase.close();
	}

	@Test
	public void switchingToAnArchiveAndBackBringsEachOnesRows() throws Exception {
		MemoryDatabase.close();
		ServerDatabase.folder = tmp.newFolder("db");
		Database db = Database.instance = new ServerDatabase();
		new DatabaseInserter(db).prepare("MicroDocks", DBTableMgr.getTableColumnDefinitions("MicroDocks"), null);
		File archives = tmp.newFolder("archives");
		db.update("INSERT INTO MicroDocks (SerialNumber) VALUES ('MD-1')");
		new DatabaseArchive(archives, "week1" + DatabaseArchive.EXT).updateFromCurrent();
		db.update("UPDATE MicroDocks SET SerialNumber='MD-2'");
		new DatabaseArchive(archives, "week2" + DatabaseArchive.EXT).updateFromCurrent();

		DatabaseArchiveManager manager = new DatabaseArchiveManager() {
			@Override
			public File getArchiveDir() {
				return archives;
			}
		};
		for (String week : new String[] { "week1", "week2", "week1", "week2", "week1" }) {
			for (DatabaseArchive archive : manager.getArchivedDBs())
				if (archive.getName().equals(week))
					archive.writeToCurrent();
			ResultSet rs = Database.getInstance().getStatement().executeQuery("SELECT SerialNumber FROM MicroDocks");
			rs.next();
			assertEquals(week.equals("week1") ? "MD-1" : "MD-2", rs.getString(1));
		}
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

	/** The program's database (its own server on the port in hsql.properties) in a test folder. */
	static class ServerDatabase extends Database {
		static File folder;

		ServerDatabase() throws SQLException {
			super();
		}

		@Override
		public String getDatabaseLocation() {
			return new File(folder, DB_NAME).getPath();
		}

		@Override
		protected String getServerInfoFileLocation() {
			return folder.getPath();
		}
	}
}
