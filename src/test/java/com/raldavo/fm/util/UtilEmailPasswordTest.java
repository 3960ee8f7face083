package com.raldavo.fm.util;

import static org.junit.Assert.assertEquals;

import java.util.Base64;

import org.junit.Test;

public class UtilEmailPasswordTest {

	@Test
	public void decryptsLongPasswordStoredWithLineBreaks() {
		// The JDK 8 encoder the settings were written with broke its output into lines of 76 characters.
		String password = "a-long-password-that-runs-past-fifty-seven-bytes-0123456789-abcdefghij";
		String stored = Base64.getMimeEncoder().encodeToString(password.getBytes());
		assertEquals(password, Util.decryptEmailPassword(stored));
	}
}
