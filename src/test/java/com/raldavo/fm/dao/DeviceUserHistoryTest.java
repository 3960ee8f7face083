/*
 * Tests DeviceUserDao's device history on an in-memory database that holds only the history table.
 * It saves one entry singly and two more in a batch, reads one serial number's entries oldest
 * first, deletes one by the id it returns and exports the rest with a header row. setDB points the
 * singleton at this database before any call.
 */
package com.raldavo.fm.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.MemoryDatabase;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class DeviceUserHistoryTest {

	@After
	public void closeDatabase() throws Exception {
		MemoryDatabase.close();
	}

	@Test
	public void historyOfADeviceComesBackOldestFirstAndExportsWithItsHeader() throws Exception {
		MemoryDatabase db = MemoryDatabase.open("history");
		// DeviceHistory is created at startup like the other tables of DBTableMgr.tableNames
		new DatabaseInserter(db).prepare(DBTableMgr.DEVICE_USERS_HISTORY_TABLENAME,
				DBTableMgr.getTableColumnDefinitions(DBTableMgr.DEVICE_USERS_HISTORY_TABLENAME), null);
		DeviceUserDao dao = DeviceUserDao.getInstance();
		dao.setDB(db);

		// This entry is saved first, yet it is dated a day after the batch entry for SN2 and is
		// listed second, so the order follows the time and not the order of saving.
		dao.saveDeviceUserHistory("SN2", new SimpleDateFormat("yyyy-MM-dd").parse("2021-05-02"), "user changed");
		dao.saveDeviceUserHistories(Arrays.asList(new String[] {"SN2", "2021-05-01", "new device"},
				new String[] {"SN9", "2021-05-03", "other device"}));

		List<Object[]> history = dao.getDeviceUserHistoriesForSN("SN2");
		assertEquals(2, history.size());
		// Each entry comes back as an array of id, time as a yyyy-MM-dd string, and action.
		assertEquals("2021-05-01", history.get(0)[1]);
		assertEquals("new device", history.get(0)[2]);
		assertEquals("user changed", history.get(1)[2]);

		// the id in column 0 is what the edit and delete buttons pass back
		dao.removeDeviceUserHistoryForId((Integer) history.get(0)[0]);
		assertEquals(1, dao.getDeviceUserHistoriesForSN("SN2").size());

		// After the delete, the export holds the header at 0, SN2's remaining entry at 1 and SN9's
		// entry at 2.
		List<String[]> export = dao.getDeviceUserHistories();
		assertArrayEquals(new String[] {"SerialNumber", "Time", "Action"}, export.get(0));
		assertArrayEquals(new String[] {"SN9", "2021-05-03", "other device"}, export.get(2));
	}
}
