/*
 * Writes a map of ConneX1 settings to an ICAP string for the H2S gas and parses it back. The test
 * expects the same map, without the CO setting and with an added GasName entry.
 */
package com.raldavo.fm.device;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** The ConneX1 settings the factory dialog writes come back from their ICAP string. */
public class Connex1ConfigConverterTest {

	@Test
	public void icapStringRoundTripKeepsOnlyTheChosenGas() throws Exception {
		Map<String, String> values = new TreeMap<String, String>();
		values.put("datalogInterval", "30");
		values.put("EnableForceBump", "1");
		values.put("GasId", "0");
		values.put("H2S_CalInterval", "180");
		values.put("H2S_Alarm1SetPoint", "10.0");
		values.put("CO_CalInterval", "90");
		Connex1ConfigConverter converter = new Connex1ConfigConverter();

		// The converter gets its own copy, so values serves only as the expected result below.
		String icap = converter.convertMapToConfigString(new TreeMap<String, String>(values), "H2S");
		// parseConfigInputString is given the ICAP string behind a <CONFIG USER> prefix.
		Map<String, String> parsed = converter.parseConfigInputString("<CONFIG USER>" + icap);

		// The setting for a gas other than H2S is expected to be dropped, and GasName to hold the
		// gas named at conversion.
		values.remove("CO_CalInterval");
		values.put("GasName", "H2S");
		assertEquals(values, new TreeMap<String, String>(parsed));
	}
}
