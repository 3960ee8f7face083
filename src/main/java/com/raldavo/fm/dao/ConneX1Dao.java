/*
 * Returns the distinct DeviceSessionId values from Connex1DataLog whose LogTime falls in a one-day
 * window starting at the given timestamp, queried through a Spring JdbcTemplate over a single
 * connection taken from the shared Database.
 */
package com.raldavo.fm.dao;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.util.DateUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class ConneX1Dao{
	private Database db;
	Logger log = Logger.getLogger("ConneX1Dao");
	public ConneX1Dao(Database db){
		this.db=db;
	}
	/**
	 * To get all sessionids of the connex1 where logtime is the given day.
	 * @return
	 * @throws SQLException
	 */
	@SuppressWarnings("deprecation")
	public List<Integer> getSessionidsByDateAndSerialNumber(String date) throws SQLException {
		List<Integer> list=new ArrayList<Integer>();
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The input must match the yyyy-MM-dd HH:mm:ss pattern; its time of day is kept, so
			// the window runs from that exact instant to the value DateUtil.addDays returns for
			// one day later, not over a calendar day.
			String oneDayAfterDate = formatter.format(DateUtil.addDays(formatter.parse(date), 1));
			SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
			JdbcTemplate template = new JdbcTemplate(singleDs);
			String sql = "select distinct(DeviceSessionId) from Connex1DataLog where LogTime>=? and LogTime<?";
			// Both bounds are bound as strings, and the half-open range (>= start, < end) leaves a
			// row stamped exactly at the upper bound out of this window.
			Object[] parameters = { date, oneDayAfterDate };
			RowMapper mapper = new RowMapper() {
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					return new Integer(rs.getInt(1));
				}
			};
			list = template.query(sql, parameters, mapper);
		} catch (ParseException e) {
			// An unparseable date is only logged, so the caller gets the empty list; SQLException
			// from the query still propagates.
			log.error("Error: ", e);
		}
		
		return list;
	}
}
