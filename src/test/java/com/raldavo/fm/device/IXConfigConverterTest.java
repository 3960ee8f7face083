package com.raldavo.fm.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** An IX config read from the device gives its firmware version on every read. */
public class IXConfigConverterTest {

	@Test
	public void secondParseOnOneConverterKeepsFirmwareVersion() throws Exception {
		IXConfigConverter converter = new IXConfigConverter();
		converter.parseConfigInputString("9292=01020304");

		assertEquals("1.2.3.4", converter.parseConfigInputString("9292=01020304").get("GasMCUFirmwareVersion"));
	}
}
