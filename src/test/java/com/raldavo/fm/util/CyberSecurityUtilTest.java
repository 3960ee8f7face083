/*
 * Checks that a 16-byte key encrypted with a password decrypts back to the same bytes when both
 * calls use the same password.
 */
package com.raldavo.fm.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CyberSecurityUtilTest {

	@Test
	public void symmetricKeyRoundTripsWithAnEmptyPassword() {
		byte[] key = new byte[] {1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16};
		byte[] encrypted = CyberSecurityUtil.getEncryptedSymmetricKey(key, "");
		assertArrayEquals(key, CyberSecurityUtil.getDecryptedSymmetricKey(encrypted, ""));
	}
}
