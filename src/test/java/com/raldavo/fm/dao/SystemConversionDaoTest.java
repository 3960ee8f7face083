/*
 * Builds a version 2.2 schema by hand: a Version table saying 2.2 and a DeviceUsers table with no
 * date columns and a unique SerialNumber. It then runs checkForUpdate once. The converted table
 * accepts a second SN1 row with its own start date, the old row gets the dates 2000-01-01 and
 * 2100-01-01, and the stored version reads 4.5.60.
 */
package com.raldavo.fm.dao;

import static org.junit.Assert.assertEquals;

import com.raldavo.fm.database.MemoryDatabase;

import java.sql.ResultSet;

import org.junit.After;
import org.junit.Test;

/**
 * Opening a version 2.2 database: DeviceUsers gets its start and end dates, and its unique serial
 * number becomes unique per serial number and start date.
 */
public class SystemConversionDaoTest {

	@After
	public void closeDatabase() throws Exception {
		MemoryDatabase.close();
	}

	@Test
	public void a2Dot2DatabaseAllowsOneSerialNumberWithTwoStartDates() throws Exception {
		MemoryDatabase db = MemoryDatabase.open("conversion");
		db.update("CREATE TABLE Version (ID INTEGER IDENTITY PRIMARY KEY, version VARCHAR(20))");
		db.update("INSERT INTO Version (version) VALUES ('2.2')");
		db.update("CREATE TABLE DeviceUsers (ID INTEGER IDENTITY PRIMARY KEY, SerialNumber VARCHAR(50), "
				+ "UserName VARCHAR(50), UNIQUE(SerialNumber))");
		db.update("INSERT INTO DeviceUsers (SerialNumber, UserName) VALUES ('SN1', 'Al')");

		// checkForUpdate reads the stored version "2.2" and chooses the conversion steps from it.
		new SystemConversionDao(db).checkForUpdate();

		// Before the conversion this insert would fail twice over: StartDate did not exist and SN1
		// was unique.
		db.update("INSERT INTO DeviceUsers (SerialNumber, StartDate, UserName) VALUES ('SN1', '2024-05-01', 'Bo')");
		ResultSet rs = db.getStatement().executeQuery("SELECT StartDate, EndDate FROM DeviceUsers WHERE UserName='Al'");
		rs.next();
		assertEquals("2000-01-01 2100-01-01", rs.getString(1) + " " + rs.getString(2));
		// A new SystemConversionDao reads the version back from the database, so 4.5.60 is what
		// the conversion wrote.
		assertEquals("4.5.60", new SystemConversionDao(db).getDBVersion());
	}
}
