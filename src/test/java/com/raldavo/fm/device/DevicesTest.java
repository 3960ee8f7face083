/*
 * Checks the static Devices registry. The lists of enabled devices without IX and for MicroDock2
 * leave out IX and ID, while isEnabled still reports both as enabled. BR counts as enabled once
 * BroncoEvents holds a row in the in-memory database, and BR's text is the same whether looked up
 * by constant or by short name. The state is static, so each test enables IX and ID itself rather
 * than rely on test order.
 */
package com.raldavo.fm.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldavo.fm.database.MemoryDatabase;

import org.junit.Test;

/** The enabled-device lists leave out IX and ID without disabling them. */
public class DevicesTest {

	@Test
	public void listWithoutIXKeepsIXAndDockEnabled() {
		Devices.enableDevice(Devices.IX);
		Devices.enableDevice(Devices.ID);

		assertFalse(Devices.getEnabledDevicesWithoutIX().contains(Devices.IX));
		assertTrue(Devices.isEnabled(Devices.IX));
		assertTrue(Devices.isEnabled(Devices.ID));
	}

	@Test
	public void microdock2ListKeepsIXAndDockEnabled() {
		Devices.enableDevice(Devices.IX);
		Devices.enableDevice(Devices.ID);

		assertFalse(Devices.getEnabledMicrodock2Devices().contains(Devices.ID));
		assertTrue(Devices.isEnabled(Devices.IX));
		assertTrue(Devices.isEnabled(Devices.ID));
	}

	@Test
	public void ultraEventsEnableTheUltra() throws Exception {
		MemoryDatabase db = MemoryDatabase.open("devices");
		// Every table in this list is created with a single ID column, and only BroncoEvents gets
		// a row.
		for (String table : new String[] {"IXSessionLog", "ACEvents", "AQEvents", "AXEvents", "BCEvents",
				"MCEvents", "MXEvents", "WREvents", "BroncoEvents"}) {
			db.update("CREATE TABLE " + table + " (ID INTEGER)");
		}
		db.update("INSERT INTO BroncoEvents VALUES (1)");

		boolean enabled = Devices.getEnabledDevices().contains(Devices.BR);
		// The database is closed before the assertion, so a failing assert does not leave it open
		// for the next test.
		MemoryDatabase.close();
		assertTrue(enabled);
	}

	@Test
	public void ultraShortNameGivesItsName() {
		// getText accepts either the BR constant or the string BR and must give the same name for
		// both.
		assertEquals(Devices.getText(Devices.BR), Devices.getText("BR"));
	}
}
