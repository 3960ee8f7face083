/*
 * Runs ad hoc SQL against the application database for lookup lists, bulk text replacement, notes,
 * language settings and row-count checks. Each method builds its own JdbcTemplate or raw JDBC
 * statement over the shared db adaptor, which the constructor either takes as given or fetches
 * from Database. Several methods log failures and return an empty or default result. The notes,
 * language and generic query methods let Spring's exceptions reach the caller. The stored language
 * feeds removeExistingDefaultFilters, which picks the default-filter file by that language code.
 */
package com.raldavo.fm.dao;

import au.com.bytecode.opencsv.CSVReader;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.FMDatasourceAdaptor;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class SystemDao {
	
	/**
	 * Source of connections for every query; it stays null if the fallback lookup in the
	 * constructor fails.
	 */
	private FMDatasourceAdaptor db;
	Logger log = Logger.getLogger("SystemDao");
	
	/**
	 * A null argument falls back to Database.getInstance(); a busy or failing database is only
	 * logged, which leaves db unset.
	 */
	public SystemDao(FMDatasourceAdaptor db) {
		if (db == null) {
			try {
				this.db = Database.getInstance();
			} catch (Database.DatabaseBusyException e) {
				log.error("Error: ", e);
			} catch (SQLException e) {
				log.error("Error: ", e);
			}
		} else {
			this.db = db;
		}
	}
	/**
	 * Uses the shared Database instance through the null fallback above.
	 */
	public SystemDao() {
		this(null);
	}
	
	/**
	 * Closes whichever of the three resources are non-null, logging rather than throwing on each
	 * failure so that one bad close does not stop the others.
	 */
	private void closeStatement(PreparedStatement preparedStatement, Connection connection, ResultSet rs) {
		if (preparedStatement != null) {
			try {
				preparedStatement.close();//Closing Statement is necessary. 
			} catch (SQLException e) {
				log.error("Error: ", e);
			}				
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				log.error("Error: ", e);
			}
		}
		if (rs != null) {
			try {
				rs.close();//Closing ResultSet is necessary. 
			} catch (SQLException e) {
				log.error("Error: ", e);
			}				
		}			
	}
	
	/**
	 * Returns up to 30 distinct values of one column, sorted, as display strings. The column and
	 * table names are spliced into the SQL text, so they must be valid identifiers. A SQL error is
	 * logged, and whatever values were read before it are still returned.
	 */
	public String[] getDistinctValuesForColumnAndTable(String sqlColumnName, String tableName) {
		PreparedStatement preparedStatement = null;
		ArrayList<String> results = new ArrayList<String>();
		Connection connection = null;
		ResultSet rs = null;
		try {
			String selectQuery = "SELECT distinct " + sqlColumnName + " from " +
					tableName + " order by " + sqlColumnName;
			connection = db.getConnection();
			preparedStatement = connection.prepareStatement(selectQuery);
			rs = preparedStatement.executeQuery();
			ResultSetMetaData metaData = rs.getMetaData();
			int i = 0;
			// The row cap stops reading after 30 values, even if more distinct values exist.
			while (rs.next() && i < 30) {//hardcoded max results
				String value = rs.getString(1);
				// Strips a trailing ".000000000" fraction, so a value read as "12.000000000"
				// becomes "12".
				if (value != null && value.endsWith(".000000000")) {
					value = value.substring(0, value.indexOf(".000000000"));
				}
				// DOUBLE columns are passed through Util.getI18NNumber for display.
				if (metaData.getColumnType(1) == Types.DOUBLE) {
					value = Util.getI18NNumber(value);
				}
				// SQL NULL is kept as an empty string, so the array has one entry per row read.
				if (value != null) {
					results.add(value);
				} else {
					results.add("");
				}
				
				i++;
			}
		} catch (SQLException se) {			
			log.error(se);
		} finally {
			closeStatement(preparedStatement, connection, rs);	
		}	
		return results.toArray(new String[0]);
	}
	
	/**
	 * Variant that reuses the FROM/WHERE part of an existing parameterised query, so the distinct
	 * values follow that query's filter. The map is read for one query string and its bound
	 * values; with several entries, whichever key is iterated last is used.
	 */
	public String[] getDistinctValuesForColumnAndTable(String sqlColumnName, HashMap<String, String[]> sqlQuery) {
		PreparedStatement preparedStatement = null;
		ArrayList<String> results = new ArrayList<String>();
		Connection connection = null;
		ResultSet rs = null;
		String query = null;
		String []values = null;
		for (String sqlQ : sqlQuery.keySet()) {
			query = sqlQ;
			values = sqlQuery.get(sqlQ);
		}
		// Takes the text between the first uppercase FROM and ORDER BY. For example, "SELECT a
		// FROM Results WHERE x=? ORDER BY a" gives " Results WHERE x=? ", and that leading space
		// is why "from" below has no trailing space. The match is case-sensitive, so the query
		// must spell FROM and ORDER BY in capitals.
		String fromClause = query.split("FROM", 2)[1].split("ORDER BY")[0];
		try {
			String selectQuery = "SELECT distinct " + sqlColumnName + " from" +
					fromClause + " order by " + sqlColumnName;
			connection = db.getConnection();
			preparedStatement = connection.prepareStatement(selectQuery);
			// Binds the original query's values in order, so the reused WHERE clause must have
			// exactly one placeholder per value.
			for (int i = 0; i < values.length; i++) {
				preparedStatement.setString(i + 1, values[i]);
			}
			rs = preparedStatement.executeQuery();
			ResultSetMetaData metaData = rs.getMetaData();
			int i = 0;
			while (rs.next() && i < 30) {//hardcoded max results
				String value = rs.getString(1);
				if (value != null && value.endsWith(".000000000")) {
					value = value.substring(0, value.indexOf(".000000000"));
				}
				if (metaData.getColumnType(1) == Types.DOUBLE) {
					value = Util.getI18NNumber(value);
				}
				if (value != null) {
					results.add(value);
				} else {
					results.add("");
				}
				
				i++;
			}
		} catch (SQLException se) {			
			log.error(se);
		} finally {
			closeStatement(preparedStatement, connection, rs);
		}	
		return results.toArray(new String[0]);
	}


	/**
	 * Sets columnName to targetText only on rows whose value equals sourceText exactly; any error
	 * is logged and swallowed.
	 */
	public void fullReplaceForTableAndColumn(String tableName, String columnName, String sourceText, String targetText) {
		try {
			JdbcTemplate jdbcTemplate = new JdbcTemplate(db);
			jdbcTemplate.update("update " + tableName + " set " + columnName + "=? where " + columnName + "=?",
					new Object[] { targetText, sourceText });
		} catch (Exception e) {
			log.error("Error: ", e);
		}
	}
	
	/**
	 * Replaces every occurrence of sourceText inside the column on all rows. For example, "abcd"
	 * with source "ab" and target "x" becomes "xd". Errors are logged and swallowed.
	 */
	public void partialReplaceForTableAndColumn(String tableName, String columnName, 
			String sourceText, String targetText) {
		try {
			JdbcTemplate jdbcTemplate = new JdbcTemplate(db);
			// The correlated subquery matches each row to itself by id, so the table needs an id
			// column that identifies rows uniquely. Rows that do not contain sourceText keep their
			// value.
			jdbcTemplate.update("update " + tableName + " set " + columnName + "=(select REPLACE(" + columnName + 
					",?,?) from " + tableName + " as B where " + tableName + ".id=B.id)", new Object[] { sourceText, targetText });
		} catch (Exception e) {
			log.error("Error: ", e);
		}
	}
	
	/**
	 * Keeps a single stored language: it inserts when none is present and otherwise overwrites
	 * name on every row of Language.
	 */
	public void setLanguage(String language) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(db);
		if (getLanguage().length() == 0) {
			jdbcTemplate.update("insert into Language(name) values(?)", new Object[] {language});
		} else {
			jdbcTemplate.update("update Language set name=?", new Object[] {language});
		}
	}
	
	/**
	 * Deletes from Saved_Filters every filter named in the language-specific default file. A
	 * missing or unreadable file, or one with no rows, leaves the table untouched.
	 */
	public void removeExistingDefaultFilters() {
		//Read database_definition folder files to get a list of default reports
		String sqlFile = 
				new StringBuilder().append(Util.getApplicationProperties("database.application.definition.dir")).
						append("/").append("Saved_Filters").append("_").append(getLanguageWithDefault()).append(".sql").toString();
		File file = new File(sqlFile);
		CSVReader reader = null;
		StringBuffer defaultFilterNameParams = new StringBuffer();
		ArrayList<String> defaultFilterNames = new ArrayList<String> ();
		try {
			if (file.exists()) {
				reader = new CSVReader(new FileReader(file));
				String[] values = reader.readNext();
				while (values != null) {
					// The third CSV field is taken as the filter name, so every row needs at least
					// three fields.
					defaultFilterNames.add(values[2]);
					// Builds one placeholder per name with commas between them, so three rows give
					// "?,?,?".
					defaultFilterNameParams.append("?");
					values = reader.readNext();
					if (values != null) {
						defaultFilterNameParams.append(",");
					}
				}
			}
		} catch (FileNotFoundException e) {
			log.error("Error: ", e);
		} catch (IOException e) {
			log.error("Error: ", e);
		}finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				log.error("Error: ", e);
			}
		}

		// An empty "in ()" list is not valid SQL
		if (defaultFilterNames.isEmpty()) {
			return;
		}
		JdbcTemplate jdbcTemplate = new JdbcTemplate(db);
		jdbcTemplate.update("delete from Saved_Filters where filtername in (" + defaultFilterNameParams.toString() + ")", defaultFilterNames.toArray());
	}
	
	/**
	 * Returns the name from the first row of Language, or an empty string when the table has no
	 * rows; database errors are not caught here.
	 */
	public String getLanguage() {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(db);
		
		List list = jdbcTemplate.query("select name from Language", new RowMapper() {
			  public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				  return rs.getString(1);
				}
		});
		
		if (list.isEmpty()) {
			return "";
		} else {
			String langName = (String )list.get(0);
			return langName;
		}
	}
	
	/**
	 * Falls back to "en" when no language is stored or the lookup throws. When a language is
	 * present, it is queried twice.
	 */
	public String getLanguageWithDefault() {
		String lang = "en";
		try {
			if (getLanguage().length() != 0) {
				lang =  getLanguage();;
			}
		} catch (Exception e) {
			log.error("Error: ", e);
		}
		
		return lang;
	}
	
	/**
	 * Updates notes on Results rows that match both the test time and the serial number. The array
	 * order follows the placeholders: notes, then time, then serial.
	 */
	public void setTestNotesForSerialNumberAndTestTime (Object serialNumber, Object testTime, String testNotes) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(db);
		jdbcTemplate.update("update Results set TestNotes=? where TestDateTime=? and SerialNumber=?", new Object[] { testNotes, testTime, serialNumber });
	}
	
	/**
	 * Same as the method above, but for IntellidoXTestResults.
	 */
	public void setIntellidoXTestNotesForSerialNumberAndTestTime (Object serialNumber, Object testTime, String testNotes) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(db);
		jdbcTemplate.update("update IntellidoXTestResults set TestNotes=? where TestDateTime=? and SerialNumber=?", new Object[] { testNotes, testTime, serialNumber });
	}
	
	/**
	 * Only the exact table names "Connex1Events" and the combined "IXGasAlarmLog,IXSessionLog"
	 * select a statement. For the second, sensorType binds to GasType and durationOrAlarmType
	 * binds to AlarmType, and only IXGasAlarmLog is updated.
	 */
	public void setUserNotesForUniqueKey (Object serialNumber, Object startTime, String userNotes, String tableName, 
			String sensorType, Object durationOrAlarmType) {
		String sql = "";
		if (tableName.equals("Connex1Events")) { 
			sql = "update Connex1Events set UserNotes=? where StartTime=? and SerialNumber=? and SensorType=? and Duration=?";
		} else if (tableName.equals("IXGasAlarmLog,IXSessionLog")) { 
			sql = "update IXGasAlarmLog set UserNotes=? where StartTime=? and SerialNumber=? and GasType=? and AlarmType=?";
		}
		JdbcTemplate jdbcTemplate = new JdbcTemplate(db);	
		jdbcTemplate.update(sql, 
				new Object[] { userNotes, startTime, serialNumber, sensorType, durationOrAlarmType });
	}
	
	/**
	 * Returns the first matching IntellidoXTestResults row as strings, without its first column.
	 * When no row matches or the query fails, the error is logged and an empty array is returned.
	 */
	public String[] getTestResultForDeviceTypeAndTestType(final String deviceType, final String testType) {
		String[] content = new String[] {};
		JdbcTemplate jdbcTemplate = new JdbcTemplate(db);
		try {
			content = (String[])jdbcTemplate.queryForObject("select top 1 * from IntellidoXTestResults where DeviceType=? and Test=?", 
					new Object[] {deviceType, testType}, new RowMapper() {
				  public Object mapRow(ResultSet rs, int rowNum) throws SQLException {		 
					  int columnCount = rs.getMetaData().getColumnCount();
					  // Has one slot fewer than the column count because column 1 is dropped; for
					  // example, 5 columns put the values of columns 2 to 5 in slots 0 to 3.
					  String[] values = new String[columnCount - 1];
					  for (int i = 2; i <= columnCount; i++) {//first column is skipped
						  values[i - 2] = rs.getString(i);
					  }
					  return values;
					}
			});//This throws exception if there are no rows
		} catch (Exception e) {
			log.error("Error: ", e);
		}
		
		return content;
	}
	
	/**
	 * Returns true when the named table holds at least one row; the table name is placed into the
	 * SQL text as given. A failure to get a connection is logged and yields false.
	 */
	public boolean isDeviceEnabled(String tableName) {
		boolean isEnabled = false;
		try {
			// Wraps one connection from db so the template runs on it; the false argument is
			// SingleConnectionDataSource's suppressClose flag.
			SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false); 
			JdbcTemplate template = new JdbcTemplate(singleDs);
			
			String sql = "select count(*) from " + tableName;
			isEnabled = template.queryForObject(sql, Integer.class) > 0;
		} catch (SQLException e) {
			log.error("Error: ", e);
		}
		
		return isEnabled;
	}
	
	/**
	 * Returns true when at least one IntellidoXTestResults row has the given dockType; a failure
	 * to get a connection is logged and yields false.
	 */
	public boolean isDockEnabledForDockType(String dockType) {
		boolean isEnabled = false;
		try {
			SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false); 
			JdbcTemplate template = new JdbcTemplate(singleDs);
			
			String sql = "select count(*) from IntellidoXTestResults where dockType=?";
			isEnabled = template.queryForObject(sql, Integer.class, new String[] {dockType}) > 0;
		} catch (SQLException e) {
			log.error("Error: ", e);
		}
		
		return isEnabled;
	}
		
	/**
	 * Runs any SQL with positional string parameters and returns each row as a String[] of all its
	 * columns, with nulls turned into empty strings. Errors propagate to the caller.
	 */
	public List<String[]> executeQueryWithParameters(String sql, ArrayList<String> parameters) {	
		JdbcTemplate jdbcTemplate = new JdbcTemplate(db);
		List list = jdbcTemplate.query(sql, parameters.toArray(new String[0]), new RowMapper() {
			  public Object mapRow(ResultSet rs, int arg1) throws SQLException {
				  int columnCount = rs.getMetaData().getColumnCount();
				  String [] result = new String[columnCount];
				  for (int i = 0; i < result.length; i++) {
					  String value = rs.getString(i + 1);
					  if (value != null && value.endsWith(".000000000")) {
						  value = value.substring(0, value.indexOf(".000000000"));
					  }
					  try {
						  // Values in exponent form ending E0, E1 or E2 are re-rendered through
						  // Double, so "1.5E2" becomes "150.0". Text that fails to parse is left
						  // unchanged by the empty catch.
						  if (StringUtils.isNotBlank(value) && 
								  (value.endsWith("E0") || value.endsWith("E1") || value.endsWith("E2"))) {
							  double doubleValue = Double.valueOf(value);
							  value = String.valueOf(doubleValue);
						  }
					  } catch (NumberFormatException e) {
					
					  }
					  if (value != null) {
						  result[i] = value;
					  } else {
						  result[i] = "";
					  }
				  }
				  return result;
				}
		});
		return list;
	}
}
