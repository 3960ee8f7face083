/*
 * Checks the database login and the sharing of connections. After modifyDBUserPassword, the
 * in-memory database accepts the hex SHA-256 of DB_NEW_PASSWORD and rejects DB_PASSWORD. A Spring
 * JdbcTemplate that uses the Database as its DataSource leaves the shared connection open.
 */
package com.raldavo.fm.database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.raldavo.fm.util.PasswordEncrypter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class DatabaseLoginTest {

	@After
	public void closeDatabase() throws Exception {
		MemoryDatabase.close();
	}

	@Test
	public void startupSetsThePasswordTheLaterLoginsPresent() throws Exception {
		MemoryDatabase.open("login");
		// MainWin.startup: the user's password becomes the hash of db.newpassword
		DBTableMgr.modifyDBUserPassword();

		String url = "jdbc:hsqldb:mem:login";
		// Database.properties builds the connection properties for a password; the lower-case hex
		// hash from getHashWithoutSalt is the one that logs in.
		DriverManager.getConnection(url,
				Database.properties(PasswordEncrypter.getHashWithoutSalt(Database.DB_NEW_PASSWORD))).close();
		try {
			DriverManager.getConnection(url, Database.properties(Database.DB_PASSWORD)).close();
			fail("the first password must no longer log in");
		} catch (SQLException expected) {
		}
	}

	@Test
	public void jdbcTemplateLeavesTheSharedConnectionOpen() throws Exception {
		MemoryDatabase db = MemoryDatabase.open("shared");
		// getConnection hands out the singleton's shared connection, the same one the program's
		// other queries use.
		Connection shared = db.getConnection();
		new JdbcTemplate(db).queryForObject("VALUES 1", Integer.class);
		// JdbcTemplate releases its connection after the query, and that release must not close
		// the shared connection.
		assertFalse(shared.isClosed());
	}
}
