package com.raldavo.parser.value;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BWUL100xTypeParserTest {

	/** A set point of 0.29 is written as 29 hundredths, not 28. */
	@Test
	public void twoDecimalSetPointIsWrittenExactly() {
		BWUL100xTypeParser parser = new BWUL100xTypeParser();
		new ICAPCmdEntity("A124", "H2S_Alarm1SetPoint", 4, parser);
		assertEquals("0000001D", parser.getHexStringFromValue("0.29"));
	}
}
