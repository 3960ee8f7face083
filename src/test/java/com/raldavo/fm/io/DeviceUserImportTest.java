/*
 * Before each test a folder database with an empty device users table is registered with the DAO
 * singleton. Each test imports rows through one of two importers and saves them through the DAO.
 * It then reads the table back, sorted by serial, as one string. The CSV test covers header
 * skipping, the column mapping, status case and an unknown device type. The .mdb test creates a
 * small database file through UCanAccess and checks which fields carry over.
 */
package com.raldavo.fm.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldavo.fm.dao.DeviceUserDao;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.FolderDatabase;
import com.raldavo.fm.database.MemoryDatabase;
import com.raldavo.fm.device.Devices;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Device Users import: rows read from a CSV file through the user's column mapping, and from an
 * older version's MS Access file (.mdb, read with UCanAccess), saved to DeviceUsers.
 */
public class DeviceUserImportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void openDatabase() throws Exception {
		// before Devices is first used: its setup reads the database; the DAO closes the connection
		// between its steps, so the database has to open again from its folder
		FolderDatabase db = FolderDatabase.open(tmp.newFolder("db"));
		new DatabaseInserter(db).prepare("DeviceUsers", DBTableMgr.getTableColumnDefinitions("DeviceUsers"), null);
		DeviceUserDao.getInstance().setDB(db);
	}

	@After
	public void closeDatabase() throws Exception {
		// Runs after each test so the next test's @Before starts from a new folder.
		MemoryDatabase.close();
	}

	@Test
	public void csvRowsAfterTheHeaderAreImportedWithTheMappedColumns() throws Exception {
		// Positions count from 1: SerialNumber is the first CSV field, UserName the second and so
		// on.
		Map<String, Integer> mapping = new HashMap<String, Integer>();
		mapping.put("SerialNumber", 1);
		mapping.put("UserName", 2);
		mapping.put("DeviceType", 3);
		mapping.put("DeviceStatus", 4);
		// A header line, then two rows: the first has a known device type and a lower-case
		// inactive status, the second an unknown type and an empty status.
		String csv = "serial,name,type,status\nQ-1,Al," + Devices.getText(Devices.AQ) + ",inactive\nQ-2,Bo,toaster,\n";

		// With 2 as the third argument the header line is not imported, as the expected result
		// shows.
		save(new DeviceUserCSVFileImporter(new StringReader(csv), mapping, 2).extractDataModel());

		// The known type is kept and inactive comes back as Inactive; the unknown type and the
		// empty status both end up empty, which leaves two spaces after Bo.
		assertEquals("[Q-1 Al " + Devices.getText(Devices.AQ) + " Inactive, Q-2 Bo  ]", users());
	}

	@Test
	public void mdbDeviceUsersAreImported() throws Exception {
		String mdb = new File(tmp.getRoot(), "fm1.mdb").getPath();
		// newdatabaseversion=V2000 makes UCanAccess create a new file in that format;
		// try-with-resources closes it before the importer opens the same path.
		try (Connection access = DriverManager.getConnection("jdbc:ucanaccess://" + mdb + ";newdatabaseversion=V2000")) {
			access.createStatement().execute("CREATE TABLE tblDeviceUser (SerialNumber TEXT(50), DetectorType TEXT(50), "
					+ "DeviceUser TEXT(50), DetectorStatus TEXT(50), Supervisor TEXT(50), Location TEXT(50), "
					+ "Field1 TEXT(50), Field2 TEXT(50), Field3 TEXT(50), Field4 TEXT(50))");
			// Ten values in column order; the expected result shows the detector type mapped to
			// the device's type name, while supervisor, location and the four extra fields are not
			// checked.
			access.createStatement().execute("INSERT INTO tblDeviceUser VALUES ('X-7', 'GasAlert Extreme', 'Cy', "
					+ "'Active', 'Di', 'Pit', 'a', 'b', 'c', 'd')");
		}

		save(new DeviceUserMSAccessImporter(mdb).extractDataModel());

		assertEquals("[X-7 Cy " + Devices.getText(Devices.AX) + " Active]", users());
	}

	/**
	 * Fails the test unless the DAO reports that the save succeeded.
	 */
	private static void save(ArrayList<String[]> rows) throws Exception {
		assertTrue(DeviceUserDao.getInstance().saveDeviceUsers(rows));
	}

	/**
	 * One entry per row, its four columns joined by spaces, rows ordered by serial; a null column
	 * would print as the text null.
	 */
	private static String users() throws Exception {
		ResultSet rs = MemoryDatabase.getInstance().getStatement()
				.executeQuery("SELECT SerialNumber, UserName, DeviceType, DeviceStatus FROM DeviceUsers ORDER BY SerialNumber");
		List<String> users = new ArrayList<String>();
		while (rs.next())
			users.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4));
		return users.toString();
	}
}
