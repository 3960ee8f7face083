/*
 * Saves device, email and datalog settings through the program's own calls and reads them back.
 * TestSettings gives each test its own copy of the properties file and restores the original file
 * name afterwards.
 */
package com.raldavo.fm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldavo.fm.device.DeviceSettings;
import com.raldavo.fm.model.EmailSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The settings the Settings dialogs store in the definition folder and read back at the next
 * start.
 */
public class StoredSettingsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void definitionFolderOfTheTest() throws Exception {
		// The added line points the definition folder at a fresh temporary folder, so nothing is
		// saved into the real one.
		TestSettings.use(tmp, "database.application.definition.dir=" + tmp.newFolder("definition").getPath() + "/");
	}

	@After
	public void restore() {
		TestSettings.restore();
	}

	@Test
	public void deviceIntervalsAndStatusesAreReadBackAfterARestart() throws Exception {
		DeviceSettings.updateSetting("AQ_BUMP_INTERVAL", "30");
		assertTrue(DeviceSettings.saveUserDefDeviceSettings());
		// initialize rereads the saved settings, so this unsaved 99 is dropped and 30 comes back.
		DeviceSettings.updateSetting("AQ_BUMP_INTERVAL", "99"); // not saved
		DeviceSettings.initialize();
		assertEquals("30", DeviceSettings.getSetting("AQ_BUMP_INTERVAL"));

		// the dialog hands over all six boxes; blank ones at the end are no statuses
		DeviceSettings.setDeviceStatuses(new String[] {"Active", " Lost ", "", ""});
		// Statuses are trimmed, so " Lost " is kept as "Lost".
		assertArrayEquals(new String[] {"Active", "Lost"}, DeviceSettings.getDeviceStatuses());
	}

	@Test
	public void emailSetupKeepsThePasswordReadable() {
		Util.saveObject("EmailSetup", new EmailSetup("127.0.0.1", "2525", true, "mailer",
				Util.encryptEmailPassword("pw123"), "fleet@example.test"));
		EmailSetup stored = (EmailSetup) Util.getObject("EmailSetup");
		assertEquals("pw123", stored.getPassword());
		// The port is handed over as the text "2525" and read back as a number.
		assertEquals(2525, stored.getPort());
		assertEquals("127.0.0.1", stored.getHost());
	}

	@Test
	public void datalogSettingsAreKeptAndAnOutOfRangeAgeGivesTheDefault() {
		Util.saveDatalogProperty("datalogAutoArchiveAge", "14");
		Util.saveDatalogProperty("datalogAutoArchiveEnable", "0");
		assertEquals(14, Util.getDatalogIntegerProperty("datalogAutoArchiveAge", 7, 5000));
		assertEquals(0, Util.getDatalogIntegerProperty("datalogAutoArchiveEnable", 1, 1));

		Util.saveDatalogProperty("datalogAutoArchiveAge", "6000");
		// The second argument is the fallback and the third the largest accepted value: 6000
		// exceeds 5000, so 7 comes back.
		assertEquals(7, Util.getDatalogIntegerProperty("datalogAutoArchiveAge", 7, 5000));
	}
}
