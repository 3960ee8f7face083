/*
 * Saves two ImportLog entries with the same timestamp for two scheduled import types and checks
 * that getLatestImportLog returns each type's own entry. The entries are matched by the id that
 * saveImportLog returns, so the latest entry per type cannot be decided by the time alone.
 */
package com.raldavo.fm.dao;

import static org.junit.Assert.assertEquals;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.MemoryDatabase;
import com.raldavo.fm.model.ImportLog;

import org.junit.After;
import org.junit.Test;

/** The import log that the scheduled imports write and the Import Log page reads. */
public class ImportLogDaoTest {

	@After
	public void closeDatabase() throws Exception {
		MemoryDatabase.close();
	}

	@Test
	public void twoImportsInTheSameSecondKeepTheirOwnLogs() throws Exception {
		MemoryDatabase db = MemoryDatabase.open("importlog");
		new DatabaseInserter(db).prepare("ImportLog", DBTableMgr.getTableColumnDefinitions("ImportLog"), null);
		ImportLogDao dao = new ImportLogDao(db);

		// saveImportLog returns the new row's id as a long; the asserts compare it with getId of
		// the entry read back.
		long docks = dao.saveImportLog("2021-05-01 10:00:00", ImportLog.SUCCEEDED, "docks", ImportLog.SCHEDULED_DOCK_RESULTS);
		long intellidox = dao.saveImportLog("2021-05-01 10:00:00", ImportLog.FAILED, "IntelliDoX",
				ImportLog.SCHEDULED_INTELLIDOX_RESULTS);

		// Although the two timestamps are equal, asking for the second type gives its own row and
		// not the row saved before it.
		assertEquals(intellidox, ((ImportLog) dao.getLatestImportLog(ImportLog.SCHEDULED_INTELLIDOX_RESULTS)).getId());
		assertEquals(docks, ((ImportLog) dao.getLatestImportLog(ImportLog.SCHEDULED_DOCK_RESULTS)).getId());
	}
}
