/*
 * A row that the database rejects must reach the caller of insertPrepared as an SQLException.
 */
package com.raldavo.fm.database;

import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.After;
import org.junit.Test;

public class DatabaseInserterTest {

	@After
	public void closeDatabase() throws Exception {
		MemoryDatabase.close();
	}

	@Test
	public void aRowThatCannotBeStoredIsReported() throws Exception {
		DatabaseInserter di = new DatabaseInserter(MemoryDatabase.open("inserter"));
		// prepare takes pairs of column name and type; VARCHAR(5) cannot hold the 14-character
		// value below.
		di.prepare("Names", new String[] { "Name", "VARCHAR(5)" }, null);
		try {
			di.insertPrepared(new String[] { "Twelve letters" });
			fail("no error for a row that was not stored");
		} catch (SQLException expected) {
		}
	}
}
