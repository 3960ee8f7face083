package com.raldavo.parser.value;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BWEventRecordTypeParserTest {

	/** A slot 5 sensitivity event whose raw value is above 32767 shows a positive sensitivity. */
	@Test
	public void slot5SensitivityOfAHighRawValueIsPositive() {
		BWEventRecordTypeParser parser = new BWEventRecordTypeParser("Sensitivity");
		new ICAPCmdEntity("452E", "Event", 2, parser);
		// 0x9C40 is 40000: 64000000 / (40000 * 65535) = 0.024
		SimpleField field = parser.getValueFromBytes(new byte[] { (byte) 0x9C, 0x40 }, "452E", null).get(0);
		assertEquals("Sensitivity [0.02 mv/ppm]", field.value);
	}
}
