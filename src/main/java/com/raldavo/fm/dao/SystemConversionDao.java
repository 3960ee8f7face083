/*
 * Brings an existing database and its data-log folder up to the layout this program expects, then
 * records a new version string in the Version table. The constructor reads the stored version once
 * into a field. checkForUpdate then runs nine gated steps in a fixed order. Each step passes a
 * threshold string and that same field to Util.firstVersionGreaterThanSecond and does its work
 * only when the call returns true. Each SQL step builds its own JdbcTemplate over a
 * SingleConnectionDataSource that wraps one connection from the adaptor. A failure in one step is
 * logged and does not stop the next. modifyDatabaseUserPassword stands apart and is not called
 * from checkForUpdate.
 */
package com.raldavo.fm.dao;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.FMDatasourceAdaptor;
import com.raldavo.fm.util.PasswordEncrypter;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class SystemConversionDao {

	/**
	 * Source of every connection used here; each method calls getConnection once and runs all of
	 * its statements on that connection.
	 */
	private FMDatasourceAdaptor db;

	/**
	 * Version string read once by the constructor. setDBVersion takes a parameter of the same name
	 * and never assigns this field, so after checkForUpdate the field still holds the starting
	 * value. A second checkForUpdate on the same instance therefore re-evaluates every gate
	 * against the old version.
	 */
	private String version;

	/**
	 * Named with a plain string, so log configuration must use "SystemConversionDao" rather than
	 * the fully qualified class name.
	 */
	private static final Logger log = Logger.getLogger("SystemConversionDao");

	/**
	 * Queries the database during construction, so db must already be able to hand out
	 * connections. A null from getDBVersion, from an empty Version table or a failed query, is
	 * stored as is and passed to every gate.
	 */
	public SystemConversionDao(FMDatasourceAdaptor db) {
		this.db = db;
		this.version = getDBVersion();
	}

	/**
	 * Steps run in version order, 2.2 first and 4.4.5 last, regardless of the order they are
	 * declared below. Each step has its own try so a failure is only logged at debug level. A
	 * schema change that already exists, or an update that fails partway, does not block later
	 * steps.
	 */
	public void checkForUpdate() {
		try {
			checkForUpdate2Dot2();
		} catch (Exception e1) {
			log.debug("Error: ", e1);
		}
		try {
			checkForUpdate2Dot3();
		} catch (Exception e) {
			log.debug("Error: ", e);
		}
		try {
			checkForUpdate3Dot0();
		} catch (Exception e) {
			log.debug("Error: ", e);
		}
		try {
			checkForUpdate3Dot2();
		} catch (Exception e) {
			log.debug("Error: ", e);
		}
		try {
			// Must run before the 4.4.5 step, which widens the SensorNZeroStatus columns that
			// 4.0.12 sets. Where both run, those columns end at VARCHAR(50): 4.0.12 sets 25, then
			// 4.4.5 sets 50.
			checkForUpdate4Dot0Dot12();
		} catch (Exception e) {
			log.debug("Error: ", e);
		}
		try {
			checkForUpdate4Dot0Dot14();
		} catch (Exception e) {
			log.debug("Error: ", e);
		}
		try {
			checkForUpdate4Dot0Dot17();
		} catch (Exception e) {
			log.debug("Error: ", e);
		}
		try {
			checkForUpdate4Dot0Dot41();
		} catch (Exception e) {
			log.debug("Error: ", e);
		}
		try {
			checkForUpdate4Dot4Dot5();
		} catch (Exception e) {
			log.debug("Error: ", e);
		}
		// The final write is gated only on the starting version, not on whether the steps
		// succeeded. For example, a stored "4.0.12" whose 4.4.5 step threw is still recorded as
		// "4.5.60" when the comparison returns true.
		if (Util.firstVersionGreaterThanSecond("4.5.60", version)) {
			setDBVersion("4.5.60");
		}
	}

	/**
	 * Same gate pattern as the other checkForUpdate methods. Exceptions from the update, including
	 * Spring's unchecked DataAccessException, propagate to checkForUpdate's catch.
	 */
	private void checkForUpdate4Dot0Dot12() throws SQLException {
		if (Util.firstVersionGreaterThanSecond("4.0.12", this.version)) {
			updateTo4Dot0Dot12();
		}
	}

	private void checkForUpdate4Dot0Dot14() throws SQLException {
		if (Util.firstVersionGreaterThanSecond("4.0.14", this.version)) {
			updateTo4Dot0Dot14();
		}
	}

	private void checkForUpdate3Dot0() throws SQLException {
		if (Util.firstVersionGreaterThanSecond("3.0", this.version)) {
			updateTo3Dot0();
		}
	}

	private void checkForUpdate2Dot3() throws SQLException {
		// add start/end date columns and make (serial number, start date) unique
		if (Util.firstVersionGreaterThanSecond("2.3", this.version)) {
			// The second argument, false, does not suppress close. JdbcTemplate still leaves the
			// wrapped connection open between calls because it belongs to this data source, so
			// every statement below shares it.
			SingleConnectionDataSource singleDs = new SingleConnectionDataSource(
					db.getConnection(), false);
			JdbcTemplate template = new JdbcTemplate(singleDs);
			// BEFORE places the new column ahead of UserName in the table's column order instead
			// of appending it at the end.
			String sql = "ALTER TABLE DeviceUsers ADD COLUMN StartDate DATE BEFORE UserName";
			template.update(sql);
			sql = "ALTER TABLE DeviceUsers ADD COLUMN EndDate DATE BEFORE UserName";
			template.update(sql);
			// Existing rows get a start far in the past and an end far in the future, so each one
			// keeps a non-null date range.
			sql = "update DeviceUsers set StartDate=? where StartDate is null";
			template.update(sql, new String[] { "2000-01-01" });
			sql = "update DeviceUsers set EndDate=? where EndDate is null";
			template.update(sql, new String[] { "2100-01-01" });
			// Table and constraint type are compared in upper case, as the catalog stores unquoted
			// identifiers.
			sql = "select CONSTRAINT_NAME from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where Table_Name='DEVICEUSERS' and CONSTRAINT_TYPE='UNIQUE'";
			List list = template.query(sql, new RowMapper() {
				public Object mapRow(ResultSet rs, int rowNum)
						throws SQLException {
					return rs.getString(1);
				}
			});
			// Only the first UNIQUE constraint returned is dropped. With none, the code goes
			// straight to adding the new one.
			if (list.size() > 0) {
				template.update("ALTER TABLE DeviceUsers DROP CONSTRAINT "
						+ (String) list.get(0));
			}
			// Because every existing row was given StartDate 2000-01-01, two existing rows with
			// the same serial number would violate this constraint. The add would then fail and
			// the exception reaches checkForUpdate.
			template.update("ALTER TABLE DeviceUsers ADD CONSTRAINT SYS_DeviceUsers_UNIQUE UNIQUE (SERIALNUMBER,STARTDATE)");
		}
	}

	private void checkForUpdate2Dot2() throws SQLException {
		if (Util.firstVersionGreaterThanSecond("2.2", this.version)) {
			updateTo2Dot2();
		}
	}

	/**
	 * Statements run in sequence with no per-statement catch, so the first failure (for example, a
	 * column that already exists) skips every column after it. The exception goes up to
	 * checkForUpdate.
	 */
	private void updateTo2Dot2() throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(
				db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "ALTER TABLE MCEvents ADD COLUMN UserEmail VARCHAR(50) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE MCEvents ADD COLUMN SupervisorEmail VARCHAR(50) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE DeviceUsers ADD COLUMN UserEmail VARCHAR(50) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE DeviceUsers ADD COLUMN SupervisorEmail VARCHAR(50) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE AXEvents ADD COLUMN UserEmail VARCHAR(50) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE AXEvents ADD COLUMN SupervisorEmail VARCHAR(50) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE ACEvents ADD COLUMN UserEmail VARCHAR(50) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE ACEvents ADD COLUMN SupervisorEmail VARCHAR(50) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE Results ADD COLUMN TestNotes VARCHAR(150) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE Results ADD COLUMN UserEmail VARCHAR(50) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE Results ADD COLUMN SupervisorEmail VARCHAR(50) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE MXEvents ADD COLUMN UserEmail VARCHAR(50) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE MXEvents ADD COLUMN SupervisorEmail VARCHAR(50) DEFAULT ''";
		template.update(sql);
	}
	
	private void checkForUpdate3Dot2() throws SQLException {
		if (Util.firstVersionGreaterThanSecond("3.2", this.version)) {
			updateTo3Dot2();
		}
	}

	/**
	 * Same all-or-rest behavior as updateTo2Dot2: a failed ALTER skips the remaining ones.
	 */
	private void updateTo3Dot2() throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(
				db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "ALTER TABLE ImportLog ADD COLUMN Type INTEGER DEFAULT 0";
		template.update(sql);
		sql = "ALTER TABLE Connex1Events ADD COLUMN UserNotes VARCHAR(150) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE IXGasAlarmLog ADD COLUMN UserNotes VARCHAR(150) DEFAULT ''";
		template.update(sql);
	}
	
	private void checkForUpdate4Dot0Dot17() throws SQLException { 
		// The threshold passed here is "4.0.18", not "4.0.17".
		if (Util.firstVersionGreaterThanSecond("4.0.18", version)) {
			updateTo4Dot0Dot17();
		}
	}

	/**
	 * Works on the file system only, not the database. It merges the "GasAlertMicroClip XT" folder
	 * under the configured data-log location into "GasAlertMicroClip". If the property lookup
	 * returns null, new File throws NullPointerException, which checkForUpdate catches.
	 */
	private void updateTo4Dot0Dot17() throws SQLException {
		String datalogsPath = Util.getApplicationProperties("database.datalogs.location.url");
		File path = new File(datalogsPath);
		// Nothing happens when the base folder or the XT folder is missing, so running this again
		// after a successful move is a no-op.
		if (path.exists()) {
			File microclipXTDir = new File(datalogsPath + File.separator + "GasAlertMicroClip XT");
			if (microclipXTDir.exists()) {
				try {
					File microclipDir = new File(datalogsPath + File.separator + "GasAlertMicroClip");
					if (!microclipDir.exists()) {
						microclipDir.mkdir();
					}
					// copyDirectory copies into the existing target and overwrites files with the
					// same name. Deleting only after the copy returns means a failed copy leaves
					// the source folder in place.
					FileUtils.copyDirectory(microclipXTDir, microclipDir);
					FileUtils.deleteDirectory(microclipXTDir);
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}
		}
	}
	
	private void checkForUpdate4Dot0Dot41() throws SQLException {
		if (Util.firstVersionGreaterThanSecond("4.0.41", version)) {
			updateTo4Dot0Dot41();
		}
	}
	
	/**
	 * Any failure, such as the column already existing, is swallowed without logging.
	 * checkForUpdate never sees an error from this step.
	 */
	private void updateTo4Dot0Dot41() throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "ALTER TABLE IntellidoXTestResults ADD COLUMN UnitConfigUpdateStatus VARCHAR(25)";
		try {
			template.update(sql);
		}
		catch(Exception e) {
		}
	}
	
	private void checkForUpdate4Dot4Dot5() throws SQLException {
		if (Util.firstVersionGreaterThanSecond("4.4.5", version)) {
			updateTo4Dot4Dot5();
		}
	}
	
	/**
	 * Uses SET DATA TYPE to widen Test and the six SensorNZeroStatus columns to VARCHAR(50). A
	 * failed ALTER skips the rest.
	 */
	private void updateTo4Dot4Dot5() throws SQLException {
		log.info("Enter updateTo4Dot4Dot5()");
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		
		String sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Test SET DATA TYPE VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor1ZeroStatus SET DATA TYPE VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor2ZeroStatus SET DATA TYPE VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor3ZeroStatus SET DATA TYPE VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor4ZeroStatus SET DATA TYPE VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor5ZeroStatus SET DATA TYPE VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor6ZeroStatus SET DATA TYPE VARCHAR(50)";
		template.update(sql);
	}
	
	/**
	 * Public and not part of checkForUpdate, so callers must invoke it themselves. Only getting
	 * the connection can throw out of this method; a failed ALTER USER is printed to standard
	 * error and swallowed.
	 */
	public void modifyDatabaseUserPassword() throws SQLException {	
		log.info("Enter modifyDatabaseUserPassword");
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(
				db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		
		// The stored value is the unsalted hash of Database.DB_NEW_PASSWORD, not the plain
		// constant.
		String pwd = PasswordEncrypter.getHashWithoutSalt(Database.DB_NEW_PASSWORD);
		try {
			// Built by concatenation, with the hash inside double quotes and the user name
			// unquoted, so both constants must form valid SQL text when inserted.
			String sql = "ALTER USER "+Database.DB_USERNAME+" SET PASSWORD \""+pwd+"\"";
			template.update(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each ALTER has its own empty catch, so a column that already exists does not keep the other
	 * three from being added.
	 */
	private void updateTo4Dot0Dot14() throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(
				db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "ALTER TABLE BCEvents ADD COLUMN UtcStartTime TIMESTAMP(0)";
		try {
			template.update(sql);
		}
		catch(Exception e) {}
		sql = "ALTER TABLE BCEvents ADD COLUMN Temperature DOUBLE";
		try {
			template.update(sql);
		}
		catch(Exception e) {}
		sql = "ALTER TABLE BCEvents ADD COLUMN BatteryVoltageInAlarm DOUBLE";
		try {
			template.update(sql);
		}
		catch(Exception e) {}
		sql = "ALTER TABLE BCEvents ADD COLUMN FirmwareVersion VARCHAR(25)";
		try {
			template.update(sql);
		}
		catch(Exception e) {}
	}

	/**
	 * Adds two ACEvents columns, retypes many IntellidoXTestResults columns, then adds seven new
	 * ones. There is no per-statement catch, so on a rerun the first ACEvents ADD fails and
	 * nothing after it runs.
	 */
	private void updateTo4Dot0Dot12() throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(
				db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		
		String sql = "ALTER TABLE ACEvents ADD COLUMN SensorType VARCHAR(20) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE ACEvents ADD COLUMN RemainingHibernateTime VARCHAR(100) DEFAULT ''";
		template.update(sql);
		
		// This form (ALTER COLUMN name type) changes the declared type directly. updateTo4Dot4Dot5
		// uses the SET DATA TYPE form instead.
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN SerialNumber VARCHAR(25)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN TestResult VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN ReprogramStatus VARCHAR(25)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN MDSerialNumber VARCHAR(25)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN LastBump VARCHAR(25)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN NextBump VARCHAR(25)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN LastCal VARCHAR(25)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN NextCal VARCHAR(25)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN DataLogInterval VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN STELPeriod VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN H2SSTELPeriod VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN COSSTELPeriod VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN AudioSensors VARCHAR(15)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN VideoSensors VARCHAR(15)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN IntelliFlashResult VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN ViberatorResult VARCHAR(50)";
		template.update(sql);
		
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor1ZeroStatus VARCHAR(25)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor1Result VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor1FinalReading VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor1LowerTestLimit VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor1UpperTestLimit VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor1LowAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor1HighAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor1STELAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor1TWAAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor1STELPeriod VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor1TWAPeriod VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor1NextCalibrationDue VARCHAR(25)";
		template.update(sql);

		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor2ZeroStatus VARCHAR(25)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor2Result VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor2FinalReading VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor2LowerTestLimit VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor2UpperTestLimit VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor2LowAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor2HighAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor2STELAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor2TWAAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor2STELPeriod VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor2TWAPeriod VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor2NextCalibrationDue VARCHAR(25)";
		template.update(sql);

		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor3ZeroStatus VARCHAR(25)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor3Result VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor3FinalReading VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor3LowerTestLimit VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor3UpperTestLimit VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor3LowAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor3HighAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor3STELAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor3TWAAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor3STELPeriod VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor3TWAPeriod VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor3NextCalibrationDue VARCHAR(25)";
		template.update(sql);

		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor4ZeroStatus VARCHAR(25)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor4Result VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor4FinalReading VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor4LowerTestLimit VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor4UpperTestLimit VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor4LowAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor4HighAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor4STELAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor4TWAAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor4STELPeriod VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor4TWAPeriod VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor4NextCalibrationDue VARCHAR(25)";
		template.update(sql);

		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor5ZeroStatus VARCHAR(25)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor5Result VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor5FinalReading VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor5LowerTestLimit VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor5UpperTestLimit VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor5LowAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor5HighAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor5STELAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor5TWAAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor5STELPeriod VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor5TWAPeriod VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor5NextCalibrationDue VARCHAR(25)";
		template.update(sql);

		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor6ZeroStatus VARCHAR(25)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor6Result VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor6FinalReading VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor6LowerTestLimit VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor6UpperTestLimit VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor6LowAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor6HighAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor6STELAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor6TWAAlarm VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor6STELPeriod VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor6TWAPeriod VARCHAR(20)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor6NextCalibrationDue VARCHAR(25)";
		template.update(sql);

		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Inlet1Concentration VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Inlet1Notes VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Inlet1Used VARCHAR(30)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Inlet2Concentration VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Inlet2Notes VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Inlet2Used VARCHAR(30)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Inlet3Concentration VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Inlet3Notes VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Inlet3Used VARCHAR(30)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Inlet4Concentration VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Inlet4Notes VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Inlet4Used VARCHAR(30)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Inlet5Concentration VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Inlet5Notes VARCHAR(50)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Inlet5Used VARCHAR(30)";
		template.update(sql);
		
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor1SerialNumber VARCHAR(25)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor2SerialNumber VARCHAR(25)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor3SerialNumber VARCHAR(25)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor4SerialNumber VARCHAR(25)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor5SerialNumber VARCHAR(25)";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ALTER COLUMN Sensor6SerialNumber VARCHAR(25)";
		template.update(sql);
		
		// The added columns come last, so any failed retype above leaves these seven columns
		// absent.
		sql = "ALTER TABLE IntellidoXTestResults ADD COLUMN DeviceHardwareVersion VARCHAR(20) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ADD COLUMN DockMainBoardVersion VARCHAR(20) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ADD COLUMN DockUIBoardVersion VARCHAR(20) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ADD COLUMN DockRouterBoardVersion VARCHAR(20) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ADD COLUMN DockSensorBoardVersion VARCHAR(20) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ADD COLUMN ShipConfigMode VARCHAR(30) DEFAULT ''";
		template.update(sql);
		sql = "ALTER TABLE IntellidoXTestResults ADD COLUMN HibernateModeResult VARCHAR(60) DEFAULT ''";
		template.update(sql);
	}

	/**
	 * Copies rows by column name, so every column DBTableMgr reports for Results must also exist
	 * in IntellidoXTestResults. Only the IOException from reading column names is caught here; SQL
	 * failures reach checkForUpdate.
	 */
	private void updateTo3Dot0() throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(
				db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		try {
			// copy all rows of Results into IntellidoXTestResults with DockType 'MicroDock2'
			String[] tableColumnNames = DBTableMgr
					.getTableColumnNames("Results");
			StringBuffer buffer = new StringBuffer();

			buffer.append("insert into IntellidoXTestResults (");
			buffer.append("DockType,");
			// The comma goes between names and ") " after the last one. For columns A and B this
			// yields "insert into IntellidoXTestResults (DockType,A,B) ".
			for (int i = 0; i < tableColumnNames.length; i++) {
				buffer.append(tableColumnNames[i]);
				if (i < tableColumnNames.length - 1)
					buffer.append(",");
				else
					buffer.append(") ");
			}
			// Same list in the same order, prefixed with the literal. For A and B this gives
			// "select 'MicroDock2',A,B from Results", so each copied row gets DockType
			// 'MicroDock2'. With an empty array neither closing text is appended, the statement is
			// incomplete, and the database rejects it.
			buffer.append("select 'MicroDock2',");
			for (int i = 0; i < tableColumnNames.length; i++) {
				buffer.append(tableColumnNames[i]);
				if (i < tableColumnNames.length - 1)
					buffer.append(",");
				else
					buffer.append(" from Results");
			}
			template.update(buffer.toString());
		} catch (IOException e) {
			log.debug("Error: ", e);
		}
	}

	/**
	 * Returns null when the query fails or the table has no rows. Any exception is swallowed, so a
	 * missing Version table also gives null. With more than one row, the first one the query
	 * returns wins.
	 */
	public String getDBVersion() {
		List value = new ArrayList();
		try {
			SingleConnectionDataSource singleDs = new SingleConnectionDataSource(
					db.getConnection(), false);
			JdbcTemplate template = new JdbcTemplate(singleDs);
			String sql = "select version from Version";
			value = template.query(sql, new RowMapper() {
				public Object mapRow(ResultSet rs, int rowNum)
						throws SQLException {
					return rs.getString(1);
				}
			});
		} catch (Exception e) {
		}
		if (value.isEmpty())
			return null;
		return (String) value.get(0);
	}

	/**
	 * Keeps Version at one row by deleting every row before inserting. If the insert fails after
	 * the delete, the table is left empty and the next getDBVersion returns null.
	 */
	public void setDBVersion(String version) {
		try {
			SingleConnectionDataSource singleDs = new SingleConnectionDataSource(
					db.getConnection(), false);
			JdbcTemplate template = new JdbcTemplate(singleDs);
			template.update("delete from Version");
			template.update("insert into Version(version) values(?)",
					new String[] { version });
		} catch (Exception e) {
			// Only the attempted version is logged, not the exception itself.
			log.error("set version to:" + version + " failed");
		}
	}
}
