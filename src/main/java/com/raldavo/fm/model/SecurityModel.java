package com.raldavo.fm.model;

import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.Util;

import java.sql.SQLException;

import org.apache.commons.codec.DecoderException;
import org.apache.log4j.Logger;

/**
 * Security levels of the user interface, the admin login and the system config setting.
 * <p>
 * Levels: a sidebar button shows while its level is at most the current one. NOAUTH is the level
 * after a logout, DEFAULT the start level, ADMIN after the admin login, DEVELOPER in setting 1.
 * <p>
 * System config setting (MainWin): 0 User, 1 Developer, 2 Factory, 3 Service. It is read from the
 * application properties (key system.config.setting, 0 when absent); the File menu toggles change
 * it for the running session only.
 * <p>
 * The admin password is kept, hashed (Util.encrypt), in the Saved_Settings table of the current
 * database (user "Admin", setting "Password"). Until it is first changed, the password is
 * DEFAULT_ADMIN_PASSWORD.
 */
public class SecurityModel {

	private static final Logger log = Logger.getLogger("SecurityModel");

	public static final int NOAUTH_LEVEL = 0;
	public static final int DEFAULT_LEVEL = 1;
	public static final int ADMIN_LEVEL = 2;
	public static final int DEVELOPER_LEVEL = 3;

	/** Product options: ConneX1 and Bronco devices and docks are handled; no debug dock. */
	public static final boolean CONNEX1_ENABLED = true;
	public static final boolean BRONCO_ENABLED = true;
	public static final boolean DEBUG_ENABLED = false;

	public static final String SYSTEM_CONFIG_SETTING_PROPERTY = "system.config.setting";

	public static final String ADMIN_USER = "Admin";
	/** The admin password of a database whose password was never changed. */
	public static final String DEFAULT_ADMIN_PASSWORD = "admin";
	static final String PASSWORD_SETTING = "Password";

	/** The IntelliDoX dock login passwords, TEA-encrypted (Util.decrypt). */
	private static final String FMADMIN_DOCK_PASSWORD = "A540B6BEF0BEC25B3AD1180D54591139";

	/** Key of the dock configuration and firmware files. */
	private static final byte[] WOLVERINE_SYS_KEY = new byte[16];

	private static int systemConfigSetting = 0;

	private static SecurityModel instance = null;

	private boolean adminAuthenticated = false;

	private SecurityModel() {
	}

	public static synchronized SecurityModel getInstance() {
		if (instance == null) {
			instance = new SecurityModel();
		}
		return instance;
	}

	/** Ends the session's login (the database is closing). */
	public static synchronized void destroy() {
		instance = null;
		log.info("SecurityModel singleton terminated.");
	}

	public static int getSystemConfigSetting() {
		return systemConfigSetting;
	}

	public static void setSystemConfigSetting(int setting) {
		log.info("system config setting " + systemConfigSetting + " -> " + setting);
		systemConfigSetting = setting;
	}

	/** Reads the configured setting; an absent or unreadable value gives 0 (User). */
	public static void initializeSystemConfigSetting() {
		String value = Util.getApplicationProperties(SYSTEM_CONFIG_SETTING_PROPERTY);
		int setting = 0;
		if (value != null) {
			try {
				setting = Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				log.warn("Invalid " + SYSTEM_CONFIG_SETTING_PROPERTY + ": " + value);
			}
		}
		if (setting < 0 || setting > 3) {
			log.warn("Unknown " + SYSTEM_CONFIG_SETTING_PROPERTY + ": " + setting);
			setting = 0;
		}
		systemConfigSetting = setting;
		log.info("system config setting=" + setting);
	}

	public static byte[] getWolverineSysBytesKey() {
		return WOLVERINE_SYS_KEY.clone();
	}

	public boolean isAdminAuthenticated() {
		return adminAuthenticated;
	}

	public void clearAuthentication() {
		adminAuthenticated = false;
	}

	/**
	 * Logs the admin in. A wrong password throws (key PasswordIncorrect) and leaves the login as
	 * it was; an unreadable database throws DatabaseError.
	 */
	public boolean authenticateAdmin(String password) throws FMApplicationException {
		boolean valid;
		try {
			valid = checkPassword(ADMIN_USER, password);
		} catch (SQLException e) {
			log.error("Cannot read the admin password", e);
			throw new FMApplicationException("DatabaseError");
		}
		if (!valid) {
			throw new FMApplicationException("PasswordIncorrect");
		}
		adminAuthenticated = true;
		return true;
	}

	/** False also when the stored password cannot be read. */
	public boolean isValidPassword(String user, String password) {
		try {
			return checkPassword(user, password);
		} catch (SQLException e) {
			log.error("Cannot read the password of " + user, e);
			return false;
		}
	}

	/** Stores a new admin password; false if it could not be saved. */
	public boolean changePassword(String newPassword) {
		if (newPassword == null || newPassword.length() == 0) {
			return false;
		}
		try {
			SavedSettingsModel.getInstance().saveSetting(ADMIN_USER, SavedSettingsModel.NON_TABLE_SPECIFIC,
					SavedSettingsModel.NON_DEVICE_DATAPATH_SPECIFIC, PASSWORD_SETTING, Util.encrypt(newPassword));
			return true;
		} catch (SQLException e) {
			log.error("Cannot save the admin password", e);
			return false;
		}
	}

	/**
	 * The password the program logs in to IntelliDoX docks with, for the given dock user.
	 */
	public String decryptiDoxAdminPassword(String userName) throws FMApplicationException {
		if (!"fmadmin".equals(userName)) {
			throw new FMApplicationException("LoginFail");
		}
		try {
			return Util.decrypt(FMADMIN_DOCK_PASSWORD);
		} catch (DecoderException e) {
			throw new FMApplicationException("LoginFail");
		}
	}

	private boolean checkPassword(String user, String password) throws SQLException {
		if (password == null) {
			return false;
		}
		String storedHash = loadPasswordHash(user);
		if (storedHash == null) {
			// Never changed: only the admin has a password, the first one.
			return ADMIN_USER.equals(user) && DEFAULT_ADMIN_PASSWORD.equals(password);
		}
		return storedHash.equals(Util.encrypt(password));
	}

	/** The stored hash, or null if none was saved. */
	private String loadPasswordHash(String user) throws SQLException {
		try {
			return SavedSettingsModel.getInstance().loadSetting(user, SavedSettingsModel.NON_DEVICE_DATAPATH_SPECIFIC,
					SavedSettingsModel.NON_TABLE_SPECIFIC, PASSWORD_SETTING);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}
}
