/*
 * Checks the admin password kept by SecurityModel against an in-memory database holding only the
 * Saved_Settings table. A fresh install accepts only the default password. A changed password
 * replaces it, is stored in a form other than its plain text, and still works after the singleton
 * is destroyed. Each test opens its own database first and tears down both singletons and the
 * database afterwards, so no login state or cached setting carries into the next test.
 */
package com.raldavo.fm.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.MemoryDatabase;
import com.raldavo.fm.exception.FMApplicationException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SecurityModelTest {

	private MemoryDatabase db;

	@Before
	public void openDatabase() throws Exception {
		db = MemoryDatabase.open("security");
		// the Saved_Settings table as a fresh install creates it
		DBTableMgr.initializeData(DBTableMgr.SAVED_SETTINGS, db);
	}

	@After
	public void closeDatabase() throws Exception {
		// Destroying the singletons before closing the database makes the next test's getInstance
		// start from its own new database.
		SecurityModel.destroy();
		SavedSettingsModel.destroy();
		MemoryDatabase.close();
	}

	@Test
	public void freshInstallLogsInWithTheFirstAdminPasswordOnly() throws Exception {
		SecurityModel security = SecurityModel.getInstance();
		try {
			security.authenticateAdmin("wrong");
			fail("a wrong password must not log in");
		} catch (FMApplicationException expected) {
			// A refused login must leave the session unauthenticated.
			assertFalse(security.isAdminAuthenticated());
		}
		assertTrue(security.authenticateAdmin(SecurityModel.DEFAULT_ADMIN_PASSWORD));
		assertTrue(security.isAdminAuthenticated());

		security.clearAuthentication();
		assertFalse(security.isAdminAuthenticated());
	}

	@Test
	public void changedPasswordReplacesTheFirstOneAndIsStoredHashed() throws Exception {
		SecurityModel security = SecurityModel.getInstance();
		assertTrue(security.changePassword("s3cret-pw"));

		assertFalse(security.isValidPassword(SecurityModel.ADMIN_USER, SecurityModel.DEFAULT_ADMIN_PASSWORD));
		assertTrue(security.isValidPassword(SecurityModel.ADMIN_USER, "s3cret-pw"));
		String stored = SavedSettingsModel.getInstance().loadSetting(SecurityModel.ADMIN_USER,
				SavedSettingsModel.NON_DEVICE_DATAPATH_SPECIFIC, SavedSettingsModel.NON_TABLE_SPECIFIC,
				SecurityModel.PASSWORD_SETTING);
		assertNotEquals("s3cret-pw", stored);

		// the password lives in the database, so it holds after the session ends
		SecurityModel.destroy();
		// getInstance after destroy builds a new SecurityModel, so this check reads the password
		// back from Saved_Settings and the login flag starts cleared.
		assertTrue(SecurityModel.getInstance().isValidPassword(SecurityModel.ADMIN_USER, "s3cret-pw"));
		assertFalse(SecurityModel.getInstance().isAdminAuthenticated());
	}

	@Test
	public void freshInstallIsInUserSetting() {
		SecurityModel.setSystemConfigSetting(1);
		// The value 1 set just above must be overridden with 0 by the fresh-install
		// initialization.
		SecurityModel.initializeSystemConfigSetting();
		assertEquals(0, SecurityModel.getSystemConfigSetting());
	}
}
