/*
 * Drives the DeviceUserDao singleton against a folder database of its own. openDatabase creates
 * empty DeviceUsers and MicroDocks tables and points the singleton at that database with setDB
 * before each test, because the singleton keeps its database from one test to the next. The first
 * test traces how a saved period splits the period it falls into, the second tests the return
 * value of the dock update, and the third tests a log time of "None".
 */
package com.raldavo.fm.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.FolderDatabase;
import com.raldavo.fm.database.MemoryDatabase;
import com.raldavo.fm.gui.tableview.dialogs.EditableDetailsDialog;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DAO paths of the Device Users and MicroDocks pages: save from the details dialog, delete,
 * and the dock edit.
 */
public class DeviceUserDaoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FolderDatabase db;

	@Before
	public void openDatabase() throws Exception {
		// the DAO closes the connection between its steps, so the database reopens from its folder
		db = FolderDatabase.open(tmp.newFolder("db"));
		// The tables are made from DBTableMgr's definitions, so the DAO sees the same columns as
		// the program does.
		for (String table : new String[] {"DeviceUsers", "MicroDocks"}) {
			new DatabaseInserter(db).prepare(table, DBTableMgr.getTableColumnDefinitions(table), null);
		}
		// setDB has to be called after open(): the DAO would otherwise still point at the previous
		// test's database, which has been shut down.
		DeviceUserDao.getInstance().setDB(db);
	}

	@After
	public void closeDatabase() throws Exception {
		MemoryDatabase.close();
	}

	@Test
	public void aSavedPeriodSplitsTheUserItFallsIntoAndDeleteRemovesTheDevice() throws Exception {
		DeviceUserDao dao = DeviceUserDao.getInstance();
		// Both whole-range users are stored with the end date 2100-01-01, one day after the
		// 2099-12-31 that was typed.
		dao.createOrUpdateDeviceUsers(user("SN1", "2000-01-01", "2099-12-31", "Alice"));
		dao.createOrUpdateDeviceUsers(user("SN2", "2000-01-01", "2099-12-31", "Bob"));
		// the end date typed is inclusive; the stored one is the day after
		dao.createOrUpdateDeviceUsers(user("SN1", "2021-03-01", "2021-03-31", "Carol"));

		// Alice's period is cut at Carol's start, 2021-03-01, and resumes at Carol's stored end,
		// 2021-04-01, keeping its own end of 2100-01-01. SN2's Bob is untouched because only the
		// periods of the same serial number are split.
		assertEquals("[SN1 2000-01-01 2021-03-01 Alice, SN1 2021-03-01 2021-04-01 Carol, "
				+ "SN1 2021-04-01 2100-01-01 Alice, SN2 2000-01-01 2100-01-01 Bob]", rows());

		// saving the same period again replaces it
		dao.createOrUpdateDeviceUsers(user("SN1", "2021-03-01", "2021-03-31", "Dan"));
		// Dan takes Carol's place, and Alice's two pieces are not split a second time.
		assertEquals("[SN1 2000-01-01 2021-03-01 Alice, SN1 2021-03-01 2021-04-01 Dan, "
				+ "SN1 2021-04-01 2100-01-01 Alice, SN2 2000-01-01 2100-01-01 Bob]", rows());

		// deleteSN removes every DeviceUsers row of SN1, which here means all three periods, and
		// leaves only SN2.
		EditableDetailsDialog.deleteSN(db, "DeviceUsers", "SN1");
		assertEquals("[SN2 2000-01-01 2100-01-01 Bob]", rows());
	}

	@Test
	public void dockEditUpdatesOnlyAnExistingDock() throws Exception {
		// Twelve fields: the serial number, the location and the type, which lands in Type1 as the
		// assert below shows; the rest are empty.
		String[] dock = {"MD1", "Lab", "GasAlertMicro", "", "", "", "", "", "", "", "", ""};
		DeviceUserDao dao = DeviceUserDao.getInstance();
		// false: the details dialog then inserts the new dock
		assertFalse(dao.updateDockSN(dock));

		// The dock row is inserted and committed directly, so it is in place before the DAO runs
		// its own statements.
		db.update("INSERT INTO MicroDocks (SerialNumber, Location) VALUES ('MD1', 'Lab')");
		db.commit();
		dock[1] = "Plant";
		// Now that MD1 exists, the update returns true and writes the new location and the type.
		assertTrue(dao.updateDockSN(dock));
		ResultSet rs = db.getStatement().executeQuery("SELECT Location, Type1 FROM MicroDocks");
		assertTrue(rs.next());
		assertEquals("Plant GasAlertMicro", rs.getString(1) + " " + rs.getString(2));
		// Only one row exists, so the update changed the existing dock and did not add a second
		// one.
		assertFalse(rs.next());
	}

	@Test
	public void aLogTimeOfNoneGivesEmptyUserFields() throws Exception {
		DeviceUserDao dao = DeviceUserDao.getInstance();
		dao.createOrUpdateDeviceUsers(user("SN1", "2000-01-01", "2099-12-31", "Alice"));
		// Even though SN1 has a user for every date, a log time of "None" gives fields that are
		// all empty, so joining them gives "".
		assertEquals("", String.join("", dao.getDeviceUserInfobySerialNumberAndTime("SN1", "None")));
	}

	/** A row as DeviceUserDetailsDialog.getNewValues gives it. */
	private static String[] user(String sn, String start, String end, String name) {
		// Fourteen fields: serial number, start date, inclusive end date, user name, type and
		// status, then eight empty fields.
		return new String[] {sn, start, end, name, "GasAlertMicro", "Active", "", "", "", "", "", "", "", ""};
	}

	private String rows() throws Exception {
		// The rows are sorted by serial number and start date, so the pieces of a split period are
		// listed in time order.
		ResultSet rs = db.getStatement().executeQuery(
				"SELECT SerialNumber, StartDate, EndDate, UserName FROM DeviceUsers ORDER BY SerialNumber, StartDate");
		List<String> rows = new ArrayList<String>();
		while (rs.next())
			rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
		return rows.toString();
	}
}
