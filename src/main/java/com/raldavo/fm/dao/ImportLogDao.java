package com.raldavo.fm.dao;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.model.ImportLog;
import com.raldavo.fm.model.ImportLogDetail;
import com.raldavo.fm.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Every method builds a new JdbcTemplate over db, which serves as the data source.
 */
public class ImportLogDao {
	private Database db;

	public ImportLogDao(Database database) {
		db = database;
	}

	//Save an import log into the database.
	//This method returns the id of the saved log.
	public long saveImportLog(String dateTime, int status, String notes, int Type) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(db);
		KeyHolder keyHolder = new GeneratedKeyHolder();
		jdbcTemplate.update(new PreparedStatementCreator() {
			@Override
			public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
				PreparedStatement ps = con.prepareStatement("insert into ImportLog (ImportTime, Status, Notes, Type) values (?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
				ps.setString(1, dateTime);
				ps.setInt(2, status);
				ps.setString(3, notes);
				ps.setInt(4, Type);
				return ps;
			}
		}, keyHolder);

		//get generated log id
		long id = keyHolder.getKey().longValue();
		return id;
	}

	//Get the current import logs from the database in descending order of import time.
	public List getImportLogs() {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(db);
		return jdbcTemplate.query("select id, ImportTime, Status, Notes from ImportLog order by ImportTime DESC", new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				return new ImportLog(rs.getLong(1), rs.getString(2), rs.getInt(3), rs.getString(4));
			}
		});
	}

	/**
	 * Get the latest import log according to the log type
	 * @param type The log type
	 * @return The latest log of the given type
	 */
	public Object getLatestImportLog(int type) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(db);
		// The Type filter applies both inside the subquery and in the outer select, so only a log
		// of the requested type at that time can be returned.
		String sqlQuery = "select id, ImportTime, Status, Notes from ImportLog where Type = ? and ImportTime = (select max(ImportTime) from ImportLog where Type = ?)";
		List list = jdbcTemplate.query(sqlQuery, new Object[] { type, type }, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				return new ImportLog(rs.getLong(1), rs.getString(2), rs.getInt(3), rs.getString(4));
			}
		});

		//return null if no latest log found.
		if (list.isEmpty())
			return null;
		else
			return list.get(0);
	}

	//Get the import log detail records of the given import log id.
	public List getImportLogDetailsByLogId(long logId) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(db);
		return jdbcTemplate.query("select Type, SerialNumber, Location, ImportStartTime, ImportEndTime, Status, Notes from ImportLogDetail where ImportLogId = ?", new Object[] { logId }, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				return new ImportLogDetail(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7));
			}
		});
	}

	//Save the import log details of the given import log id.
	public void saveImportLogDetails(long logId, final ArrayList<ImportLogDetail> logDetail) {
		JdbcTemplate jdbcTemplate = new JdbcTemplate(db);
		// This runs one insert per list element, all under the same logId. The batch size is the
		// list size, so an empty list inserts nothing.
		jdbcTemplate.batchUpdate("insert into ImportLogDetail (ImportLogId, Type, SerialNumber, Location, ImportStartTime, ImportEndTime, Status, Notes) values (?, ?, ?, ?, ?, ?, ?, ?)", new BatchPreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps, int i) throws SQLException {
				ps.setLong(1, logId);
				ps.setInt(2, logDetail.get(i).getType());
				ps.setString(3, logDetail.get(i).getSN());
				ps.setString(4, logDetail.get(i).getLocation());
				ps.setString(5, logDetail.get(i).getImportStartTime());
				ps.setString(6, logDetail.get(i).getImportEndTime());
				ps.setString(7, logDetail.get(i).getStatus());
				ps.setString(8, logDetail.get(i).getNotes());
			}

			@Override
			public int getBatchSize() {
				return logDetail.size();
			}
		});
	}

	public String getLastSuccessfulImportlogBySerialNumber(String dockSN) {
		String lastDateTime = null;
		JdbcTemplate jdbcTemplate = new JdbcTemplate(db);
		// max() always yields one row, so queryForObject does not fail when nothing matches. The
		// value is then null and is passed to stripOffNanoSeconds as is. Only details whose Status
		// equals ImportLogDetail.SUCCEEDED count.
		lastDateTime = (String) jdbcTemplate.queryForObject("select max(ImportStartTime) from ImportLogDetail where SerialNumber = ? and Status = ?", new Object[] { dockSN, ImportLogDetail.SUCCEEDED }, new RowMapper() {
			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				return Util.stripOffNanoSeconds(rs.getString(1));
			}
		});
		return lastDateTime;
	}

}
