/*
 * Writes two per-hardware default files and a local.txt into a temporary folder, then asks
 * DeviceVerifierFacade for MX settings by order number and serial. local.txt holds section
 * headers, each followed by key:value lines. The expected values show hardware defaults picked
 * with the serial, then overridden by the sections that match the gas and region parts of the
 * order number.
 */
package com.raldavo.fm.facade;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The MX factory dialog's production settings: defaults per hardware, then gas, then region. */
public class DeviceVerifierFacadeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void write(String name, String text) throws Exception {
		FileWriter writer = new FileWriter(new File(tmp.getRoot(), name));
		writer.write(text);
		writer.close();
	}

	@Test
	public void orderNumberPicksGasAndRegionSectionsOverTheSerialsDefaults() throws Exception {
		write("hw_version_4_default.txt", "H2S_lowAlarm:100\nlanguage:0\nhw:4\n");
		write("hw_version_5_default.txt", "H2S_lowAlarm:100\nlanguage:0\nhw:5\n");
		write("local.txt", "H2CO\nH2S_lowAlarm:50\nlanguage:1\nUK\nlanguage:2\n");
		DeviceVerifierFacade facade = new DeviceVerifierFacade();

		// Both the H2CO and UK sections apply here, UK after H2CO, so language ends at 2 while
		// H2S_lowAlarm takes 50 from H2CO; this serial yields the hw 4 defaults.
		Map<String, String> mx = facade.getMXSettingsByOrderNumberAndSN(tmp.getRoot().getPath(),
				"XT-H2CO-00UK", "MA123-456789");
		assertEquals("4", mx.get("hw"));
		assertEquals("50", mx.get("H2S_lowAlarm"));
		assertEquals("2", mx.get("language"));

		// No BR section exists, so only H2CO's language 1 overrides, and the other serial yields
		// the hw 5 defaults.
		mx = facade.getMXSettingsByOrderNumberAndSN(tmp.getRoot().getPath(), "XT-H2CO-00BR", "MA223-456789");
		assertEquals("5", mx.get("hw"));
		assertEquals("1", mx.get("language"));
	}
}
