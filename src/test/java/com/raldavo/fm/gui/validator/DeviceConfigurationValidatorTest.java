package com.raldavo.fm.gui.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.raldavo.fm.exception.FMApplicationException;

import org.junit.Test;

/**
 * A device configuration field's value as typed: a number with trailing letters is refused, and a
 * whole number of ten million or more keeps its precision.
 */
public class DeviceConfigurationValidatorTest {

	@Test
	public void aNumberFollowedByLettersIsNotANumber() {
		DeviceConfigurationValidator validator = new DeviceConfigurationValidator("Interval", 0, 100, 0);
		try {
			validator.validate("12abc");
			fail("12abc was accepted");
		} catch (FMApplicationException e) {
			assertEquals("NotNumber", e.getKey());
		}
	}

	@Test
	public void aWholeNumberOfTenMillionHasNoDecimals() throws FMApplicationException {
		DeviceConfigurationValidatorForBronco validator = new DeviceConfigurationValidatorForBronco("Interval", 0,
				20000000, 0);
		assertEquals("10000000", validator.validate("10000000"));
	}
}
