/*
 * Moves device datalog rows between the live database held in db and per-month archive databases,
 * and reads date summaries and rows for display. To archive, rows are read from db with
 * getArchiveRows, written into an archive file by merge through update, and then deleted with
 * removeRowsFromDB. To unarchive, getYearMonthDates splits the range into month chunks, and
 * unarchiveForDeviceTypeAndSNAndDateRange reads each month file that exists and inserts its rows
 * into db through update. The volatile isCanceled flag is set by setCancel and checked between the
 * stages of merge and update, which abort with a "Canceled" FMApplicationException.
 */
package com.raldavo.fm.dao;

import com.raldavo.fm.database.ArchiveDatabase;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatalogArchiveManager;
import com.raldavo.fm.database.FMDatasourceAdaptor;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class DatalogDao {
	/**
	 * Live datalog database used by every method here except the archive-reading getArchiveRows;
	 * update takes its own adaptor argument, which shadows this field inside it.
	 */
	private FMDatasourceAdaptor db;
	/**
	 * Volatile so that a setCancel call from another thread is seen by a running merge or update;
	 * nothing here resets it, so once set, every later merge or update on this instance aborts.
	 */
	private volatile boolean isCanceled;
	private static final Logger log = Logger.getLogger("DatalogDao");
	public DatalogDao(FMDatasourceAdaptor db){
		this.db = db;
	}
	
	/**
	 * Builds "CREATE INDEX name_table ON table (c1,c2,...)"; for example, table T, name
	 * LogTime_idx and columns {"LogTime"} give "CREATE INDEX LogTime_idx_T ON T (LogTime)". The
	 * statement is closed in finally even when execution fails.
	 */
	private void createIndex(String tableName, String indexName, String[] indexingColumns, Connection connection) throws SQLException{
		StringBuffer createStatement = new StringBuffer();
		createStatement.append("CREATE INDEX ");
		createStatement.append(indexName);
		createStatement.append("_");
		createStatement.append(tableName);
		createStatement.append(" ON ");
		createStatement.append(tableName);
		createStatement.append(" (");
		for (int i = 0; i < indexingColumns.length; i++) {
			createStatement.append(indexingColumns[i]);
			if (i < indexingColumns.length-1)
				createStatement.append(",");
		}
		createStatement.append(")");
		Statement st = null;
		try{
		st = connection.createStatement();
		st.executeUpdate(createStatement.toString());
		}finally{
			if (st != null)
				st.close();
		}
	}
	
	/**
	 * columnNamesAndTypes is a flat list of name/type pairs, and an odd trailing element is
	 * dropped by length/2; {"LogTime","TIMESTAMP","SN","VARCHAR(20)"} gives "CREATE TABLE T (id
	 * INTEGER IDENTITY, LogTime TIMESTAMP, SN VARCHAR(20));". The leading id column is why update
	 * skips element 0 of each row.
	 */
	private void createTable (String tableName,String[] columnNamesAndTypes,String tableConstraints, Connection connection) throws SQLException {
		String createStatement = "";
		createStatement = createStatement + "CREATE TABLE " + tableName + " (";
		createStatement = createStatement + "id INTEGER IDENTITY, ";
		for (int i = 0; i < columnNamesAndTypes.length/2; i++) {
			createStatement = createStatement + columnNamesAndTypes[i*2] + " " + columnNamesAndTypes[i*2+1];
			if (i<columnNamesAndTypes.length/2-1)
				createStatement += ", ";
		}
		if (tableConstraints != null)
			createStatement = createStatement + ", "+ tableConstraints + " );";
		else
			createStatement = createStatement + ");";
		Statement st = null;
		try{
			st = connection.createStatement();
			st.executeUpdate(createStatement);
		}finally{
			if (st!= null)
				st.close();
		}
	}
	
	private boolean doesTableExist (String tableName, Connection connection) throws SQLException {
		try{
			DatabaseMetaData meta = connection.getMetaData();
			// The name is upper-cased before the metadata lookup, and only objects of type TABLE
			// count.
			ResultSet result = meta.getTables(null, null, tableName.toUpperCase(), new String[]{"TABLE"});
			
			try{
  			if (result.next()){
  				return true;
  			} else {
  				return false;
  			}
			}finally{
				result.close();
			}
		}catch (SQLException e){
			// Error code -22 is treated as "table absent"; any other SQL error propagates to the
			// caller.
			if (e.getErrorCode() == -22) {
				return false;
			}else{
				throw e;
			}
		}
	}
	
	//*********************** Archive Datalog ********************************/
	// HSQLDB compares a java.sql.Date bound with the TIMESTAMP column LogTime keeping the date's
	// time of day, so each bound is taken from the start of its day and the ranges are whole days.
	private static java.sql.Date startOfDay(long time){
		// Formatting to the yyyy-mm-dd text of java.sql.Date and parsing it back drops the time of
		// day in the default time zone, so a time of 14:30 becomes 00:00 of the same day.
		return java.sql.Date.valueOf(new java.sql.Date(time).toString());
	}

	/**
	 * Reads every column of each row, as strings, from the device's table in archiveDatabase, for
	 * whole days from startDate through endDate; any SQLException becomes "DatalogUnarchiveError",
	 * and the connection is always handed back through closeConnection.
	 */
	public List getArchiveRows(String deviceType, Date startDate, Date endDate, ArchiveDatabase archiveDatabase) throws FMApplicationException{
		Calendar instance = Calendar.getInstance();
		instance.setTime(endDate);
		// One day is added so that the exclusive upper bound covers endDate's whole day: a start
		// on the 3rd and an end on the 5th give [3rd 00:00, 6th 00:00).
		instance.add(Calendar.DATE, 1);
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try{
			connection = archiveDatabase.getConnection();			
			String sql = "select * from " + Devices.getDLogTableName(Devices.getID(deviceType)) +
			" where LogTime>=? and LogTime<?";
			statement = connection.prepareStatement(sql);
			statement.setDate(1, startOfDay(startDate.getTime()));
			statement.setDate(2, startOfDay(instance.getTimeInMillis()));
			rs = statement.executeQuery();
		    List<String[]> rows = new ArrayList<String[]>();
		    // Rows keep every column, including the identity id at index 0, which update skips
		    // when inserting.
		    int columnCount = rs.getMetaData().getColumnCount();
		    while(rs.next()){
		    	String[] row = new String[columnCount];
		    	for(int j = 0; j<row.length; j++){
		    		row[j] = rs.getString(j+1);
		    	}
		    	rows.add(row);
		    }
		    return rows;
		}catch(SQLException e){
			throw new FMApplicationException("DatalogUnarchiveError");
		}finally{
			if(statement != null){
				try{
					statement.close();
				}catch(SQLException e){
					log.error("Error: ",e);
				}
			}
			if(rs!=null){
				try{
					rs.close();
				}catch(SQLException e){
					log.error("Error: ",e);
				}
			}
			archiveDatabase.closeConnection(connection);
		}
	}
	
	/**
	 * Same row read as the archive variant, but against the live db, with both bounds taken from
	 * Util.getStartAndEndDateForDatalogArchive and truncated to day starts; the second bound is
	 * exclusive.
	 */
	public List getArchiveRows(String deviceType, String yearMonth, Date startDate, Date endDate)throws SQLException{
		Date[] startAndEndDateForDatalogArchive = Util.getStartAndEndDateForDatalogArchive(yearMonth, startDate, endDate);
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "select * from " +Devices.getDLogTableName(Devices.getID(deviceType)) +
					 " where LogTime >=? and LogTime<?";
		Object[] parameters = {startOfDay(startAndEndDateForDatalogArchive[0].getTime()),
							   startOfDay(startAndEndDateForDatalogArchive[1].getTime())};
		return template.query(sql,parameters,new RowMapper(){
			
			// Each row becomes a String array holding all columns, id first, matching the layout
			// update expects.
			public Object mapRow(ResultSet rs, int rowNum)throws SQLException{
				int columnCount = rs.getMetaData().getColumnCount();
				String[] row = new String[columnCount];
				for (int j = 0; j < row.length; j++) {
					row[j] = rs.getString(j+1);	
				}
				return row;
			}

			
		});
	}
	
	/**
	 * Counts rows per day of month over the whole table, with no year or month filter, giving day
	 * to count; days without rows get no entry, and SQL errors become "DatalogArchiveError".
	 */
	public HashMap<Integer, Integer> getContentsInfo(String deviceType)throws FMApplicationException{
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		try{
			connection = db.getConnection();
			String sql = "select DAYOFMONTH(LogTime), count(*) from " + Devices.getDLogTableName(Devices.getID(deviceType)) +
			" group by DAYOFMONTH(LogTime)";
			statement = connection.prepareStatement(sql);
			resultSet = statement.executeQuery();
			while(resultSet.next()){
				map.put(resultSet.getInt(1), resultSet.getInt(2));
			}
		}catch(SQLException e){
			throw new FMApplicationException("DatalogArchiveError");
		}finally{
			if(statement != null){
				try{
					statement.close();
				}catch(SQLException e){
					log.error("Error: ",e);
				}
			}
			if(resultSet!=null){
				try{
					resultSet.close();
				}catch(SQLException e){
					log.error("Error: ",e);
				}
			}
			// The connection is returned through ArchiveDatabase.closeConnection, so this method
			// expects db to be an ArchiveDatabase.
			if (connection != null)
				((ArchiveDatabase)db).closeConnection(connection);
		}
		return map;
	}
	
	/**
	 * Returns the distinct year-month labels, passed through Util.toDatalogFormat, of rows before
	 * the day after endTime and, when startTime is given, from the start of startTime's day; any
	 * failure is logged and an empty list is returned.
	 */
	public List getYearMonthInRange(String deviceType, Date startTime, Date endTime)throws SQLException{
		Calendar instance = Calendar.getInstance();
		instance.setTime(endTime);
		instance.add(Calendar.DATE, 1);		
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "select distinct(YEAR(LogTime)+'-'+MONTH(LogTime)) from "+Devices.getDLogTableName(Devices.getID(deviceType))+
		 " where LogTime<?";
		Object[] parameters;
		if(startTime !=null){
			// The upper bound is bound first because "LogTime<?" precedes this appended ">=?", and
			// the parameter array follows that order.
			sql += " and LogTime>=?";
			parameters = new Object[]{startOfDay(instance.getTimeInMillis()),
					      startOfDay(startTime.getTime())};
		}else{
			parameters = new Object[]{startOfDay(instance.getTimeInMillis())};
		}
		ArrayList<String> result = new ArrayList<String>();
		try{
		result = (ArrayList<String>) template.query(sql, parameters,
				new RowMapper(){
			     public Object mapRow(ResultSet rs, int rowNum) throws SQLException{
			    	 return Util.toDatalogFormat(rs.getString(1));
			     }
		});
		}catch(Exception e){
			log.error("Error: ",e);
		}
		return result;
	}
	
	/**
	 * Lists the distinct year-month-day labels over every row of the device's table, sorted as
	 * strings after Util.toDatalogFormat.
	 */
	public List getYearMonthAndDateForDeviceType(String deviceType)throws SQLException{
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "select distinct(YEAR(LogTime)+'-'+MONTH(LogTime)+'-'+DAYOFMONTH(LogTime)) from "+Devices.getDLogTableName(Devices.getID(deviceType));
		List results = template.query(sql, new RowMapper(){

			@Override
			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				return Util.toDatalogFormat(rs.getString(1));
			}
			
		});
		Collections.sort(results);
		return results;
	}
	
	//*********************** Unarchive Datalog ********************************/
	public ArrayList<Date[]> getYearMonthDates(Date startDate, Date endDate){
		HashMap<String, List<Date>> yearMonthAndDates = new LinkedHashMap<String, List<Date>>();
		Calendar instance = Calendar.getInstance();
		instance.setTime(startDate);
		// Stepping keeps startDate's time of day, so if endDate has an earlier time than that,
		// endDate's own day is not reached: a start at 10:00 and an end at 09:00 stop on the day
		// before the end.
		while(!instance.getTime().after(endDate)){
			int year = instance.get(Calendar.YEAR);
			int month = instance.get(Calendar.MONTH);
			String key = String.valueOf(year) + String.valueOf(month);
			if(yearMonthAndDates.containsKey(key)){
				yearMonthAndDates.get(key).add(instance.getTime());
			}else{
				ArrayList<Date> dates= new ArrayList<Date>();
				dates.add(instance.getTime());
				yearMonthAndDates.put(key, dates);
			}
			instance.add(Calendar.DATE, 1);
		}
		ArrayList<Date[]> datesList = new ArrayList<Date[]>();
		for(List<Date> dates: yearMonthAndDates.values()){
			datesList.add(new Date[]{Collections.min(dates), Collections.max(dates)});
		}
		return datesList;
	}
	
	/**
	 * Reads the month's rows from the live db, opens the archive database at file, and writes the
	 * rows into it with update, returning the archive database to the caller; cancellation is
	 * checked after each stage.
	 */
	public ArchiveDatabase merge(String deviceType,
			File file,
			String yearMonth,
			Date startDate,
			Date endDate)throws FMApplicationException, SQLException{
		long then = System.currentTimeMillis();
		List archiveRows = getArchiveRows(deviceType, yearMonth, startDate, endDate);
		String dir = Util.getApplicationProperties("database.application.definition.dir")+"temp/";
		if(isCanceled){
			System.out.println("cancelled after got rows");
			throw new FMApplicationException("Canceled");		
		}
		long now =  System.currentTimeMillis();
		System.out.println("got rows " + now + "  (" + (now-then) + ")");
		then=now; 
		// The archive's temporary directory is the application definition directory plus "temp/".
		ArchiveDatabase archiveDatabase = new ArchiveDatabase(file.getAbsolutePath(),dir,"datalogs",false);
		if(isCanceled){
			System.out.println("cancelled after create archive db");
			throw new FMApplicationException("Canceled");		
		}
		now =  System.currentTimeMillis();
		System.out.println("create archive db " + now + "  (" + (now-then) + ")");
		then=now;	
		update(deviceType, archiveRows, archiveDatabase);
		return archiveDatabase;
	}
	
	/**
	 * Deletes rows using the same bounds and parameter order as getYearMonthInRange: before the
	 * day after endDate and, when startDate is given, from startDate's day onward. A commit is
	 * issued only when db is a Database.
	 */
	public void removeRowsFromDB(String deviceType, Date startDate, Date endDate)throws SQLException{
		Calendar instance = Calendar.getInstance();
		instance.setTime(endDate);
		instance.add(Calendar.DATE, 1);
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "delete from " + Devices.getDLogTableName(Devices.getID(deviceType)) +
		" where LogTime<?";
		Object[] parameters;
		if(startDate != null){		
			sql +=" and LogTime>=?";
			parameters = new Object[]{startOfDay(instance.getTimeInMillis()),
							  startOfDay(startDate.getTime())};
		}else{
			parameters = new Object[]{startOfDay(instance.getTimeInMillis())};
		}
		template.update(sql, parameters);
		if(db instanceof Database)		
			((Database)db).commit();
	}
	
	/**
	 * Deletes every row of the device's table and, when db is a Database, commits and defragments.
	 */
	public void removeAllRowsFromDB(String deviceType)throws SQLException{
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "delete from " + Devices.getDLogTableName(Devices.getID(deviceType));
		template.update(sql);
		if(db instanceof Database)
			((Database)db).commitAndDefrag();
	}
	
	/**
	 * For each month chunk, looks for baseDir/sn_yyyy_MM.fmdl, where a chunk in March gives
	 * sn_<year>_03.fmdl; it reads that chunk's days from each file, collects every row in memory,
	 * and then inserts them all into the live db in a single update call.
	 */
	public void unarchiveForDeviceTypeAndSNAndDateRange(String deviceType, String sn, Date startDate, Date endDate) throws FMApplicationException{
		ArrayList<Date[]> yearMonthDates = getYearMonthDates(startDate, endDate);
		String baseDirName = DatalogArchiveManager.getDataLogArchiveRootDirName()+deviceType+"/"+sn+"/";
		List archiveRows = new ArrayList();
		String fileName;
		String yearMonth;
		File file;
		String dir;
		ArchiveDatabase archiveDatabase;
		for(Date[] dates: yearMonthDates){
			yearMonth = Util.formateDate(dates[0], "yyyy_MM");
			fileName = baseDirName+sn+"_"+yearMonth+".fmdl";
			file = new File(fileName);
			// months without an archive file are skipped
			if(file.exists()){
				dir = Util.getApplicationProperties("database.application.definition.dir")+"temp/";
				archiveDatabase = new ArchiveDatabase(fileName,dir,"datalogs",false);
				archiveRows.addAll(getArchiveRows(deviceType, dates[0], dates[1], archiveDatabase));
			}
		}
		update(deviceType, archiveRows, db);
	}
	
	/**
	 * Inserts string rows into the device's table in the given adaptor, creating the table and its
	 * LogTime index first when the table is missing. IO and SQL errors become
	 * "DatalogArchiveError", and any FMApplicationException raised in the try is rethrown as
	 * "Canceled".
	 */
	public void update(String deviceType, List archiveRows, FMDatasourceAdaptor db) throws FMApplicationException{
		Connection connection = null;
		PreparedStatement statement = null;
		long now =  System.currentTimeMillis();
		System.out.println("start update " + now);
		long then=now; 
		try{
			connection = db.getConnection();
			if(isCanceled){
				System.out.println("cancelled after got connection");
				throw new FMApplicationException("Canceled");		
			}
			now =  System.currentTimeMillis();
			System.out.println("got connection " + now + "  (" + (now-then) + ")");
			then=now;
			String tableName = Devices.getDLogTableName(Devices.getID(deviceType));
			if(!doesTableExist(tableName, connection)){
				createTable(tableName, DBTableMgr.getTableColumnDefinitions(tableName), DBTableMgr.getConstraints(tableName),connection);
				now =  System.currentTimeMillis();
				System.out.println("created table " + now + "  (" + (now-then) + ")");
				then=now;
				createIndex(tableName, "LogTime_idx", new String[]{"LogTime"}, connection);
				now =  System.currentTimeMillis();
				System.out.println("created index " + now + "  (" + (now-then) + ")");
				then=now;
			}
			String[] tableColumnNames = DBTableMgr.getTableColumnNames(tableName);
			// Builds the insert from DBTableMgr's column names; {LogTime, SN} on table T gives
			// "insert into T(LogTime,SN) values (?,?)".
			String sql = "insert into "+tableName+"(";
			StringBuffer values = new StringBuffer();
			for(int i=0; i<tableColumnNames.length; i++){
				sql +=tableColumnNames[i];
				values.append("?");
				if(i < tableColumnNames.length-1){
					sql += ",";
					values.append(",");
				}
			}
			sql +=") values ("+values.toString()+")";
			statement = connection.prepareStatement(sql);
			if(isCanceled){
				System.out.println("cancelled after prepared stmt");
				throw new FMApplicationException("Canceled");		
			}
			now =  System.currentTimeMillis();
			System.out.println("prepared statement " + now + "  (" + (now-then) + ")");
			then=now;
			for(Object row: archiveRows){
				if(isCanceled){
					System.out.println("cancelled after got row");
					throw new FMApplicationException("Canceled");		
				}
				// Clearing the parameters stops a row that is shorter than expected from reusing
				// the previous row's values.
				statement.clearParameters();
				String[] rowString = (String[])row;
				// column 0 holds the identity id, which is not inserted
				for(int i=1; i<rowString.length; i++)
					statement.setString(i, rowString[i]);
				try{
					statement.executeUpdate();
				}catch(SQLException e){
					// -104: duplicate row, skipped
					if(e.getErrorCode() != -104){
						throw e;
					}
				}
			}
			now =  System.currentTimeMillis();
			System.out.println("added rows " + now + "  (" + (now-then) + ")");
			then=now;
		}catch(IOException e){
			throw new FMApplicationException("DatalogArchiveError");
		}catch(SQLException e){
			log.error("Error: ",e);
			throw new FMApplicationException("DatalogArchiveError");
		}catch(FMApplicationException e){
			throw new FMApplicationException("Canceled");
		}
		finally{
			if(statement!=null){
				try{
					statement.close();
				}catch(SQLException e){
					log.error("Error: ",e);
				}
			}
			// An archive connection goes back through closeConnection; any other connection is
			// closed directly, and a close error is only logged.
			if(connection != null){
				if (db instanceof ArchiveDatabase)
					((ArchiveDatabase)db).closeConnection(connection);
				else{
					try{
						connection.close();
					}catch(SQLException e){
						log.error("Error: ",e);
					}
				}
			}
			now =  System.currentTimeMillis();
			System.out.println("closed connection " + now + "  (" + (now-then) + ")");
			then=now; 
		}
	
	}
	
	public void setCancel(){
		isCanceled = true;
	}

	/**
	 * Reads AQDataLog rows whose LogTime lies inclusively between the two times, after both are
	 * converted with Util.formatDate and bound as strings, upper bound first. Each row holds 59
	 * values starting at column 2, which leaves out the id column.
	 */
	public List<String[]> getQuattroDatalogByStarttimeAndEndtime(String startTime, String endTime)throws SQLException{
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "select * from AQDataLog where LogTime<=? and LogTime>=?";
		endTime=Util.formatDate(endTime);
	  	startTime=Util.formatDate(startTime);
		return template.query(sql,new String[]{endTime, startTime},new RowMapper(){
			public Object mapRow(ResultSet rs, int rowNum)throws SQLException{
				String[] row = new String[59];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getString(i+2);
					try{
						// Values ending in E0, E1 or E2 are parsed and re-printed as plain
						// doubles, so "1.5E1" becomes "15.0"; values that fail to parse are kept
						// as read.
						if(StringUtils.isNotBlank(row[i]) && (row[i].endsWith("E0") || row[i].endsWith("E1") || row[i].endsWith("E2"))){
						double value = Double.valueOf(row[i]);
						row[i] = String.valueOf(value);
						}
					}catch(NumberFormatException e){
						//Ignore
					}
				}
				// Element 1 comes from column 3 and is replaced by that column's timestamp,
				// formatted through Util.formateDate.
				row[1] = Util.formateDate(new Date(rs.getTimestamp(3).getTime()));
				return row;
			}

			});
	}
	
	/**
	 * Reads IXGasReadingLog rows inclusively between the two times, formatted and bound in the
	 * same way as the AQDataLog reader, taking 41 values from column 2 onward.
	 */
	public List<String[]> getIXDatalogByStarttimeAndEndtime(String startTime, String endTime)throws SQLException{
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "select * from IXGasReadingLog where LogTime<=? and LogTime>=?";
		endTime=Util.formatDate(endTime);
	  	startTime=Util.formatDate(startTime);
		return template.query(sql,new String[]{endTime, startTime},new RowMapper(){
			public Object mapRow(ResultSet rs, int rowNum)throws SQLException{
				String[] row = new String[41];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getString(i+2);
				}
				
				// Element 2 comes from column 4 and is replaced by that column's timestamp,
				// formatted through Util.formateDate.
				row[2] = Util.formateDate(new Date(rs.getTimestamp(4).getTime()));
				return row;
			}

			});
	}
	
}
