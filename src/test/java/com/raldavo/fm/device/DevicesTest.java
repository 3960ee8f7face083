package com.raldavo.fm.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
}
