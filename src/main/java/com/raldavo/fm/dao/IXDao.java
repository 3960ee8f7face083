/*
 * Reads one device's records from several IX log tables, matched by serial number, and returns
 * each row as an array of strings. Each query method takes a connection from the shared Database
 * and wraps it in a new SingleConnectionDataSource. It then runs a parameterized query through a
 * JdbcTemplate. An anonymous RowMapper copies each row's columns by position and replaces the time
 * columns with text from Util.formateDate. The arrays carry no column names, so callers must know
 * each table's column order.
 */
package com.raldavo.fm.dao;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.util.DateUtil;
import com.raldavo.fm.util.Util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class IXDao {
	private Database db;
	/**
	 * Logger named after the class's simple name; only the one-day session query writes to it.
	 */
	Logger log = Logger.getLogger(IXDao.class.getSimpleName());

	/**
	 * Keeps the Database; no connection is taken until a query method runs.
	 */
	public IXDao(Database db) {
		this.db = db;
	}

	/**
	 * The row array follows the select list from SerialNumber at index 0 to AlarmSubType at index
	 * 7, so JDBC column i+1 lands in slot i. StartTime must be non-null, because its timestamp is
	 * dereferenced before formatting. When no rows match, the result is an empty list.
	 */
	@SuppressWarnings("unchecked")
	public List<String[]> getEventsBySerialNumber(String sn) throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);

		String sql = "select SerialNumber,StartTime,EventType,EventDescription,EventDetail,GasType,MeasurementUnit,AlarmSubType from IXEventLog where SerialNumber=?";
		Object[] parameters = { sn };
		List<String[]> list = (List<String[]>) template.query(sql, parameters, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				String[] result = new String[8];
				for (int i = 0; i < result.length; i++)
					result[i] = rs.getString(i + 1);

				// format the date
				result[1] = Util.formateDate(new Date(rs.getTimestamp(2).getTime()));
				return result;
			}
		});
		return list;
	}

	/**
	 * Uses select *, so the array follows the table's physical column order. The loop starts at
	 * column 2, skipping the first column, and copies 41 values, so slot i holds column i+2. Slot
	 * 2 is column 4, which is why the date rewrite reads getTimestamp(4). Adding or reordering
	 * table columns shifts every index callers rely on.
	 */
	@SuppressWarnings("unchecked")
	public List<String[]> getDatalogBySerialNumber(String sn) throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);

		String sql = "select * from IXGasReadingLog where SerialNumber=?";
		Object[] parameters = { sn };

		List<String[]> list = (List<String[]>) template.query(sql, parameters, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				String[] result = new String[41];
				for (int i = 0; i < result.length; i++)
					result[i] = rs.getString(i + 2);

				// format the date
				result[2] = Util.formateDate(new Date(rs.getTimestamp(4).getTime()));
				return result;
			}
		});
		return list;
	}

	/**
	 * Uses the same offset as the datalog query: 10 values from columns 2 to 11. Slots 2 and 3 are
	 * columns 4 and 5, and both are rewritten as formatted dates, so both must be non-null.
	 */
	@SuppressWarnings("unchecked")
	public List<String[]> getGasAlarmLogBySerialNumber(String sn) throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);

		String sql = "select * from IXGasAlarmLog where SerialNumber=?";
		Object[] parameters = { sn };
		List<String[]> list = (List<String[]>) template.query(sql, parameters, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				String[] result = new String[10];
				for (int i = 0; i < result.length; i++)
					result[i] = rs.getString(i + 2);

				// format the date

				result[2] = Util.formateDate(new Date(rs.getTimestamp(4).getTime()));
				result[3] = Util.formateDate(new Date(rs.getTimestamp(5).getTime()));
				return result;
			}
		});
		return list;
	}

	/**
	 * Adds an inclusive window on StartTime: a row matches when startTime <= StartTime <= endTime,
	 * and rows come back in ascending StartTime. The bounds are bound as strings, so the
	 * database's own conversion rules decide how they compare with the column. The row mapping
	 * matches getGasAlarmLogBySerialNumber.
	 */
	@SuppressWarnings("unchecked")
	public List<String[]> getGasAlarmLogBySerialNumberAndStartTimeAndEndTime(String sn, String startTime, String endTime) throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);

		String sql = "select * from IXGasAlarmLog where SerialNumber=? and StartTime>=? and StartTime<=? order by StartTime";
		Object[] parameters = { sn, startTime, endTime };
		List<String[]> list = (List<String[]>) template.query(sql, parameters, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				String[] result = new String[10];
				for (int i = 0; i < result.length; i++)
					result[i] = rs.getString(i + 2);
				// format the date
				result[2] = Util.formateDate(new Date(rs.getTimestamp(4).getTime()));
				result[3] = Util.formateDate(new Date(rs.getTimestamp(5).getTime()));
				return result;
			}
		});
		return list;
	}

	/**
	 * Copies 19 named columns starting at column 1, so slot i is column i+1, and TestTime at slot
	 * 2 is read from column 3. Each channel from 1 to 6 then fills two slots, its result followed
	 * by its final reading.
	 */
	@SuppressWarnings("unchecked")
	public List<String[]> getBumpsBySerialNumber(String sn) throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);

		String sql = "select DeviceSessionId,SerialNumber,TestTime,BumpTestType,TestResult,Channel1Result,Channel1FinalReading,Channel2Result,Channel2FinalReading,Channel3Result,Channel3FinalReading,Channel4Result,Channel4FinalReading,Channel5Result,Channel5FinalReading,Channel6Result,Channel6FinalReading,VisualTestResult,AudialTestResult from IXBumpLog where SerialNumber=?";
		Object[] parameters = { sn };

		List<String[]> list = (List<String[]>) template.query(sql, parameters, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				String[] result = new String[19];
				for (int i = 0; i < result.length; i++)
					result[i] = rs.getString(i + 1);

				// format the date

				result[2] = Util.formateDate(new Date(rs.getTimestamp(3).getTime()));
				return result;
			}
		});
		return list;
	}

	/**
	 * Copies 35 named columns, with slot i taken from column i+1. Only TestTime in slot 2 is
	 * reformatted. The six per-channel CalDueDate values in slots 29 to 34 stay in the raw string
	 * form the driver returns.
	 */
	@SuppressWarnings("unchecked")
	public List<String[]> getCallogBySerialNumber(String sn) throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "select DeviceSessionId,SerialNumber,TestTime,CalibrationType,TestResult,Channel1Result,Channel1CalGasConcentration,Channel1FinalReading,Channel1CalFactorRatio,Channel2Result,Channel2CalGasConcentration, Channel2FinalReading,Channel2CalFactorRatio,Channel3Result,Channel3CalGasConcentration,Channel3FinalReading,Channel3CalFactorRatio,Channel4Result,Channel4CalGasConcentration,Channel4FinalReading,Channel4CalFactorRatio,Channel5Result,Channel5CalGasConcentration,Channel5FinalReading,Channel5CalFactorRatio,Channel6Result,Channel6CalGasConcentration,Channel6FinalReading,Channel6CalFactorRatio,Channel1CalDueDate,Channel2CalDueDate,Channel3CalDueDate,Channel4CalDueDate,Channel5CalDueDate,Channel6CalDueDate from IXCalibrationLog where SerialNumber=?";
		Object[] parameters = { sn };
		List<String[]> list = (List<String[]>) template.query(sql, parameters, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				String[] result = new String[35];
				for (int i = 0; i < result.length; i++)
					result[i] = rs.getString(i + 1);
				// format the date
				result[2] = Util.formateDate(new Date(rs.getTimestamp(3).getTime()));

				return result;
			}
		});
		return list;
	}

	/**
	 * Copies seven named columns, with slot i taken from column i+1; only the DateTime column in
	 * slot 2 is reformatted.
	 */
	@SuppressWarnings("unchecked")
	public List<String[]> getMessagelogBySerialNumber(String sn) throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "select DeviceSessionId,SerialNumber,DateTime,MessageType,NetworkMode,MessageSource,MessageBody from IXMessageLog where SerialNumber=?";
		Object[] parameters = { sn };
		List<String[]> list = (List<String[]>) template.query(sql, parameters, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				String[] result = new String[7];
				for (int i = 0; i < result.length; i++)
					result[i] = rs.getString(i + 1);

				// format the date

				result[2] = Util.formateDate(new Date(rs.getTimestamp(3).getTime()));
				return result;
			}
		});
		return list;
	}

	/**
	 * Uses select * and reads from column 2 onward into 144 slots, so the table must have at least
	 * 145 columns or getString throws. Slots 2 and 3, which are columns 4 and 5, are rewritten as
	 * formatted dates.
	 */
	@SuppressWarnings("unchecked")
	public List<String[]> getSessionlogBySerialNumber(String sn) throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "select * from IXSessionLog where SerialNumber=?";
		Object[] parameters = { sn };

		List<String[]> list = (List<String[]>) template.query(sql, parameters, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				String[] result = new String[144];
				for (int i = 0; i < result.length; i++)
					result[i] = rs.getString(i + 2);

				// format the date

				result[2] = Util.formateDate(new Date(rs.getTimestamp(4).getTime()));
				result[3] = Util.formateDate(new Date(rs.getTimestamp(5).getTime()));
				return result;
			}
		});
		return list;
	}

	/**
	 * Parameters go in as sn and then the event type to match the placeholder order, which
	 * reverses the method's argument order. Nine values are read from column 2 onward, slot 2
	 * (column 4) is reformatted, and rows come back ordered by StartTime.
	 */
	@SuppressWarnings("unchecked")
	public List<String[]> getEventlogByEventTypeAndSerialNumber(String gasAlarmEvent, String sn) throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "select * from IXEventLog where SerialNumber=? and EventType=? order by StartTime";
		Object[] parameters = { sn, gasAlarmEvent };

		List<String[]> list = (List<String[]>) template.query(sql, parameters, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				String[] result = new String[9];
				for (int i = 0; i < result.length; i++)
					result[i] = rs.getString(i + 2);

				// format the date

				result[2] = Util.formateDate(new Date(rs.getTimestamp(4).getTime()));
				return result;
			}
		});
		return list;
	}

	/**
	 * Finds sessions that start within one day of the given moment; the string must match
	 * yyyy-MM-dd HH:mm:ss. The window runs from that moment up to, but not including, the same
	 * time a day later, so a midnight input covers that whole calendar day. A session must also
	 * have an EndTime no later than the window's end, or one after the fixed cutoff literal in the
	 * query. Each row holds DeviceSessionId, the formatted StartTime and the formatted EndTime.
	 */
	@SuppressWarnings("unchecked")
	public List<String[]> getSessionlogByDateAndSerialNumber(String date, String serialNum) throws SQLException {
		// Starts empty so that a parse failure returns an empty list rather than null.
		List<String[]> list = new ArrayList<>();
		try {
			Date parseDateString = Util.parseDateString(date, "yyyy-MM-dd HH:mm:ss");
			Date oneDayAfter = DateUtil.addDays(parseDateString, 1);
			SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
			JdbcTemplate template = new JdbcTemplate(singleDs);

			String sql = "select DeviceSessionId,StartTime,EndTime from IXSessionLog where SerialNumber=? and StartTime>=? and StartTime<? and (EndTime<=? or EndTime>'2036-02-07 00:00:00')";
			// The same oneDayAfter value serves as both the StartTime upper bound and the EndTime
			// bound. The java.util.Date values are passed as parameters for JdbcTemplate to
			// convert.
			Object[] parameters = { serialNum, parseDateString, oneDayAfter, oneDayAfter };
			list = (List<String[]>) template.query(sql, parameters, new RowMapper() {
				@Override
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					String[] result = new String[3];
					result[0] = rs.getString(1);
					result[1] = Util.formateDate(new Date(rs.getTimestamp(2).getTime()));
					result[2] = Util.formateDate(new Date(rs.getTimestamp(3).getTime()));
					return result;
				}
			});
		} catch (ParseException e) {
			// Only the parse failure is caught here; an SQLException from the query still reaches
			// the caller.
			log.error("Error: ", e);
		}
		return list;
	}
}
