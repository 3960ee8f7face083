/*
 * Holds mail server settings. The port is parsed from a string and falls back to 25, and
 * getPassword decrypts the stored password through Util.decryptEmailPassword on every call.
 */
package com.raldavo.fm.model;

import com.raldavo.fm.util.Util;

import java.io.Serializable;

public class EmailSetup implements Serializable {
	private static final long	serialVersionUID	= 3869704196396238353L;
	private String				fromEmailAddress;
	private String				host;
	private String				password;
	private int					port;
	private boolean				useAuth;
	private String				userName;

	public EmailSetup() {
		// Empty host, null port (so 25) and no authentication.
		this("", null, false, "", "", "");
	}

	public EmailSetup(final String host, final String port, final boolean useAuth, final String userName, final String password, final String email) {
		this.host = host;
		this.port = 25;
		// A null or unparsable port keeps 25; "587" gives 587, while "abc" leaves 25.
		if (port != null) {
			try {
				this.port = Integer.valueOf(port);
			} catch (final Exception e) {
				/* ignore exception, keep default value */
			}
		}
		this.useAuth = useAuth;
		this.userName = userName;
		this.password = password;
		this.fromEmailAddress = email;
	}

	public String getFromEmailAddress() {
		return fromEmailAddress;
	}

	public String getHost() {
		return host;
	}

	public String getPassword() {
		// Returns the decrypted form of the value passed to the constructor; the encrypted form is
		// never returned.
		return Util.decryptEmailPassword(password);
	}

	public int getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isUseAuth() {
		return useAuth;
	}

}
