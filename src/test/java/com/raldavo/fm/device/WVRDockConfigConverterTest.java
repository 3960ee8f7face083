package com.raldavo.fm.device;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** A BW Clip4 dock setting written by the dock dialog reads back from its ICAP string. */
public class WVRDockConfigConverterTest {

	@Test
	public void writtenDockOptionsReadBackWithAutoCalOnFailedBumpOff() throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		values.put("AutoBumpOnInsertion", "1");
		values.put("AutoCalOnFailedBump", "1");
		WVRDockConfigConverter converter = new WVRDockConfigConverter();

		Map<String, String> parsed = converter.parseConfigInputString(converter.mapToICAP(values));

		assertEquals("1", parsed.get("AutoBumpOnInsertion"));
		assertEquals("0", parsed.get("AutoCalOnFailedBump"));
	}
}
