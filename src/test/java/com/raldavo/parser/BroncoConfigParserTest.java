/*
 * Reads a device configuration string into named settings, writes the settings back to that string
 * form and checks that reading it again gives the same map.
 */
package com.raldavo.parser;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class BroncoConfigParserTest {

	/** A device configuration read, written back and read again keeps its settings. */
	@Test
	public void configurationSurvivesRoundTrip() {
		String fromDevice = "<CONFIG USER  >4100=0;4103=000F;4120=1;4132=00000007;"
				+ "4301=5220BWC01140100000;4302=BRONE-10A";
		BroncoConfigParser parser = new BroncoConfigParser();
		Map<String, String> settings = parser.getConfigurationFromICAPHexString(fromDevice);
		// The hex field 4103=000F reads as 15.
		assertEquals("15", settings.get("datalog_interval"));
		assertEquals("5220BWC01140100000", settings.get("serial_number"));

		String written = parser.getICAPHexStringConfiguration(settings);
		assertEquals(settings, parser.getConfigurationFromICAPHexString(written));
	}
}
