package com.raldavo.fm.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;

/**
 * Unsalted SHA-256 hashes of the database password: the same input always gives the same text,
 * which holds only hex digits or Base64 characters (never a double quote), so it can be used as
 * the HSQLDB user password.
 */
public class PasswordEncrypter {

	private static byte[] sha256(String password) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}

	/** Lower-case hex of the hash. */
	public static String getHashWithoutSalt(String password) {
		return Hex.encodeHexString(sha256(password));
	}

	/** Base64 of the hash. */
	public static String getHashWithoutSaltAndBase64(String password) {
		return Base64.getEncoder().encodeToString(sha256(password));
	}

	/**
	 * The hex hash in upper case, as a database that went through an HSQLDB upgrade holds it
	 * (older HSQLDB versions upper-cased passwords).
	 */
	public static String getHashForHSQLDBUpgradation(String password) {
		return getHashWithoutSalt(password).toUpperCase(Locale.US);
	}
}
