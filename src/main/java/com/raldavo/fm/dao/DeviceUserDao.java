/*
 * Keeps, per device serial number, a set of user assignments in the DeviceUsers table, each valid
 * over a date range, and also reads and writes device history, MicroDocks details and result-table
 * dock locations. One shared instance does this work, using one Database. saveDeviceUsers drives
 * the main path. For each row, createOrUpdateDeviceUsers carves the new range out of the existing
 * ranges and inserts it. updateOtherTables then copies the user fields onto result and event rows
 * that fall in the same window. Older methods use raw JDBC and closeStatement. Newer ones use
 * Spring JdbcTemplate, either on the Database itself or on a SingleConnectionDataSource wrapping
 * one of its connections.
 */
package com.raldavo.fm.dao;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.gui.sidebar.dialogs.UpdateOptionsDialog;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;
import com.raldavo.fm.util.Util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class DeviceUserDao{
	private static DeviceUserDao instance=null;
	
	/**
	 * Supplies the localized device-status text that createDeviceUsersForSNAndDeviceType writes.
	 */
	static ResourceLocator msgResource = MessageResourceFactory.getDatabaseMessageResource();
	
	private static String Table = "DeviceUsers";
	
	/**
	 * Parameters 1 to 11 take values[1..11] in updateSN's layout, with no dates, and parameter 12
	 * takes the serial number. Every row of that serial number is changed, whatever its date
	 * range.
	 */
	static final String UPD_DEVICE_USERS_QUERY = "UPDATE DeviceUsers SET UserName=?, DeviceType=?, DeviceStatus=?, Supervisor=?, Location=?, Definable1=?, Definable2=?, Definable3=?, Definable4=?, UserEmail=?, SupervisorEmail=? Where SerialNumber=?";
	/**
	 * The table name is filled in by String.format. The last three parameters select the serial
	 * number and the half-open window start <= time < end, on TestDateTime here and on StartTime
	 * in the events query.
	 */
	static final String UPD_RESULTS_QUERY = "UPDATE %s SET DeviceUser=?, DeviceStatus=?, Supervisor=?, Location=?, Definable1=?, Definable2=?, Definable3=?, Definable4=?, UserEmail=?, SupervisorEmail=? Where SerialNumber=? and TestDateTime>=? and TestDateTime<?";
	static final String UPD_EVENTS_QUERY = "UPDATE %s SET DeviceUser=?, DeviceStatus=?, Supervisor=?, Location=?, Definable1=?, Definable2=?, Definable3=?, Definable4=?, UserEmail=?, SupervisorEmail=? Where SerialNumber=? and StartTime>=? and StartTime<?";
	
	/**
	 * Tables whose rows updateOtherTables rewrites. Only IntellidoXTestResults uses the
	 * TestDateTime query; the others use the StartTime one.
	 */
	static final String[] updateTbls = { "IntellidoXTestResults","ACEvents", "AXEvents", "MCEvents", "MXEvents","AQEvents","Connex1Events","BCEvents","BroncoEvents"};
	
	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static DeviceUserDao getInstance(){
		if(instance==null){
			instance = new DeviceUserDao();
		}
		return instance;
	}

	Logger log = Logger.getLogger("DeviceUserDao.class");

	private Database db;
	
	/**
	 * If Database.getInstance fails, the error is only logged and db stays null until setDB
	 * supplies one.
	 */
	private DeviceUserDao(){
		try {
			db = Database.getInstance();
		}catch(Database.DatabaseBusyException e){
			log.error("the database is busy",e);
		}catch(SQLException e){
			log.error("can not open the database",e);
		}
	}
	
	
	/**
	 * Closes the statement and then the connection, each on its own, so a null or a failure in one
	 * still lets the other be closed. Errors are logged, not thrown.
	 */
	private void closeStatement(PreparedStatement preparedStatement, Connection connection){
		if(preparedStatement != null)
			try {
				preparedStatement.close();
			} catch (SQLException e) {
				log.error("Error: ",e);
			} 
		if(connection != null)
			try {
				connection.close();
			} catch (SQLException e) {
				log.error("Error: ",e);
			} 
	}
	
	/**
	 * Returns the first DeviceUsers row for the serial number as strings. If there is no row or
	 * any exception occurs, it returns an empty list. When several date ranges exist, only row 0
	 * of the result is used.
	 */
	public ArrayList<String> getDeviceUser(String sn){
		DatabaseContentProvider dcp = null;
		ArrayList<String> result = new ArrayList<String>();
		try{
			dcp = new DatabaseContentProvider(db);
			SqlSelectQuery query = SqlSelectQuery.getTableQueryBySerialNumber(Table,sn);
			dcp.query(query);
			if(dcp.getRowCount()>0) {
				result = dcp.getContentAt(0);
			}
		}catch(Exception e){
			log.error("Error: ",e);
		}
		return result;
	}
	
	 /**
	  * Unlike getDeviceUser, this hands back the provider holding all rows. It is null if the
	  * provider could not be created, and an exception from the query is logged, not thrown.
	  */
	 public DatabaseContentProvider getDeviceUsers(String sn) throws SQLException{
		DatabaseContentProvider dcp = null;
		try{
			dcp = new DatabaseContentProvider(db);
			SqlSelectQuery query = SqlSelectQuery.getTableQueryBySerialNumber(Table,sn);
			dcp.query(query);
		}catch(Exception e){
			log.error("Error: ",e);
		}
		return dcp;
	}
	
	/**
	 * The SELECT is built by concatenating the column and table names, so both must be usable
	 * identifiers. Values come back sorted. On an SQLException, whatever was read before the
	 * failure is returned.
	 */
	public String[] getDistinceValuesForColumnAndTable(String sqlColumnName,String tableName){
		PreparedStatement preparedStatement = null;
		ArrayList<String> results = new ArrayList<String>(); 
		Connection connection = null;
		ResultSet rs=null;
		try {
			String selectQuery = "SELECT distinct "+sqlColumnName + " from "+tableName+" order by "+ sqlColumnName;
			
			connection 	= db.getConnection();
			preparedStatement = connection.prepareStatement(selectQuery);
			
			rs = preparedStatement.executeQuery();

			// at most FILTER_DROPDOWNLIST_MAX distinct values are returned
			int i=0;
			while(rs.next() && i<FMConstants.FILTER_DROPDOWNLIST_MAX) {
				results.add(rs.getString(1));
				i++;
			}
		}
		catch (SQLException se) {
			log.error(se);	
		}finally{
			closeStatement(preparedStatement, connection);
			if(rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
					log.error("Error: ",e);
				} 
		}
		
		
		return results.toArray(new String[0]);
	}
	
	/**
	 * Every history row for export: a header row, then {SerialNumber, Time, Action} rows, the
	 * format the history import reads.
	 */
	public List<String[]> getDeviceUserHistories(){
		JdbcTemplate template = new JdbcTemplate(db);
		List<String[]> rows = new ArrayList<String[]>();
		rows.add(new String[] {"SerialNumber", "Time", "Action"});
		// Ordering by id after Time keeps history rows with equal times in insertion order.
		rows.addAll(template.query("select SerialNumber, Time, Action from DeviceHistory order by SerialNumber, Time, id",
				new RowMapper<String[]>() {
					public String[] mapRow(ResultSet rs, int rowNum) throws SQLException {
						return new String[] {rs.getString(1), rs.getString(2), rs.getString(3)};
					}
				}));
		return rows;
	}

	/**
	 * The history of one device, oldest first: {id (Integer), Time, Action} rows.
	 */
	public List<Object[]> getDeviceUserHistoriesForSN(String sn){
		JdbcTemplate template = new JdbcTemplate(db);
		// The id in each row is the key that removeDeviceUserHistoryForId and
		// updateDeviceUserHistoryForId take.
		return template.query("select id, Time, Action from DeviceHistory where SerialNumber=? order by Time, id",
				new RowMapper<Object[]>() {
					public Object[] mapRow(ResultSet rs, int rowNum) throws SQLException {
						return new Object[] {Integer.valueOf(rs.getInt(1)), rs.getString(2), rs.getString(3)};
					}
				}, sn);
	}

	/**
	 * Deletes at most the one row with that id. An unknown id changes nothing and raises no error.
	 */
	public void removeDeviceUserHistoryForId(final Integer id){
		JdbcTemplate template = new JdbcTemplate(db);
		String sql = "delete from DeviceHistory where id=?";
		
		template.update(sql, id);
		return;
		
	}
	/**
	 * Inserts every element of values in one JDBC batch, each as {SerialNumber, Time, Action}. A
	 * header row left in the list is inserted like data, and an array with fewer than three
	 * elements fails with an index error.
	 */
	public void saveDeviceUserHistories(final List<String[]> values){
		
		JdbcTemplate template = new JdbcTemplate(db);
		
		String sql = "insert into DeviceHistory (SerialNumber, Time, Action) values (?, ?, ?)";
		template.batchUpdate(sql, new BatchPreparedStatementSetter(){

			public int getBatchSize() {
				return values.size();
			}

			public void setValues(PreparedStatement ps, int i)
					throws SQLException {
				ps.setString(1, values.get(i)[0]);
				ps.setString(2, values.get(i)[1]);
				ps.setString(3, values.get(i)[2]);
			}
			
		});
	}
	public void saveDeviceUserHistory(String serialNumber, Date time, String action){
		JdbcTemplate template = new JdbcTemplate(db);
		String sql = "insert into DeviceHistory (SerialNumber, Time, Action) values (?, ?, ?)";
		
		// The time is bound as a java.sql.Date built from its milliseconds. A null time throws
		// NullPointerException before any SQL runs.
		template.update(sql, serialNumber, new java.sql.Date(time.getTime()), action);
	}
	/**
	 * Processes rows in order, so a later row's range is carved out of the earlier ones for the
	 * same serial number. Each row uses createNewRecord's 14-field layout, with values[2] as the
	 * inclusive end date. Returns false only when an SQLException reaches here. JdbcTemplate
	 * failures arrive as Spring's unchecked DataAccessException and propagate to the caller.
	 */
	public boolean saveDeviceUsers(ArrayList<String[]> dataModel){
		boolean isSuccess = false;
		try{
			for(String[] values:dataModel){
				createOrUpdateDeviceUsers(values);
				updateOtherTables(values);
			}
			// Commits after all rows; updateOtherTables has already called commit once for each
			// row that succeeded.
			db.commit();
			isSuccess = true;
			
		}catch(SQLException e){
			log.error("can not save device users to database",e);
		}
		return isSuccess;
	}
	
	
	/**
	 * Replaces the database used by every later call, for instance when the constructor could not
	 * obtain one.
	 */
	public void setDB(Database db){
		this.db = db;
	}
	
	/**
	 * Changes the Time and Action of one history row, binding the date as java.sql.Date just as
	 * saveDeviceUserHistory does.
	 */
	public void updateDeviceUserHistoryForId(final Integer id, final Date date, final String action){
		JdbcTemplate template = new JdbcTemplate(db);
		String sql = "update DeviceHistory set Time=?, Action=? where id=?";
		template.update(sql, new java.sql.Date(date.getTime()), action,id);
		return;
	}
	
	/**
	 * values[0] is the dock serial number, values[1] its Location and values[2..11] Type1 to
	 * Type10. Returns true only when exactly one MicroDocks row changed, so an unknown serial
	 * number or an SQLException gives false.
	 */
	public boolean updateDockSN(String[] values) {
		int numberUpdated = 0;
		String serialNo = values[0];
		PreparedStatement preparedStatement	= null;
		String sql ="UPDATE MicroDocks SET Location=?, Type1=?, Type2=?, Type3=?, Type4=?, Type5=?, Type6=?, Type7=?, Type8=?, Type9=?, Type10=? Where SerialNumber=?";
		Connection connection 				= null;
		try {

			connection 	= db.getConnection();
			preparedStatement = connection.prepareStatement(sql);
			
			preparedStatement.setString(1, values[1]);
			preparedStatement.setString(2, values[2]);
			preparedStatement.setString(3, values[3]);
			preparedStatement.setString(4, values[4]);
			preparedStatement.setString(5, values[5]);
			preparedStatement.setString(6, values[6]);
			preparedStatement.setString(7, values[7]);
			preparedStatement.setString(8, values[8]);
			preparedStatement.setString(9, values[9]);
			preparedStatement.setString(10, values[10]);
			preparedStatement.setString(11, values[11]);
			preparedStatement.setString(12, values[0]);
			
			numberUpdated = preparedStatement.executeUpdate();
			
			if(numberUpdated == 1){
				log.info("Updated entry to the MicroDocks table for serial number:"+serialNo);
				return true;
			}

		} catch (SQLException e) {
			log.info("SQLException in update of MicroDocks Table:"+serialNo+" msg:"+e.getMessage());
		}finally{
			closeStatement(preparedStatement, connection);
		}
		return false;
	}
	
	/**
	 * Copies one device-user row onto every result and event row recorded for its serial number
	 * inside that row's window. The start date is inclusive, and the end date plus one day is
	 * exclusive. Example: a row ending on the 31st gets endDate set to the 1st of the next month,
	 * so tests on the 31st are included. DeviceType (values[4]) is not copied.
	 */
	public void updateOtherTables(String[] values){
		String serialNumber = values[0];
		PreparedStatement preparedStatement = null;  
		Connection connection = null;
		
		String endDate = Util.addDateByNumberofDays(values[2],1);
		
		try{
			for(String updateTbl: updateTbls){
				String updateQuery = String.format(UPD_EVENTS_QUERY, updateTbl);
				if(updateTbl.equals("IntellidoXTestResults")){
					updateQuery = String.format(UPD_RESULTS_QUERY, updateTbl);
				}

				log.debug("query for update: " +updateQuery);

				connection 	= db.getConnection();
				preparedStatement = connection.prepareStatement(updateQuery);
				
				preparedStatement.setString(1, values[3]);
				preparedStatement.setString(2, values[5]);
				preparedStatement.setString(3, values[6]);
				preparedStatement.setString(4, values[7]);
				preparedStatement.setString(5, values[8]);
				preparedStatement.setString(6, values[9]);
				preparedStatement.setString(7, values[10]);
				preparedStatement.setString(8, values[11]);
				preparedStatement.setString(9, values[12]);
				preparedStatement.setString(10, values[13]);
				preparedStatement.setString(11, serialNumber);
				preparedStatement.setString(12, Util.formatDate(values[1]));
				preparedStatement.setString(13, Util.formatDate(endDate));

				preparedStatement.executeUpdate();
				preparedStatement.close();
			}
			// An SQLException on any table stops the loop, so later tables are not updated and
			// this commit is skipped.
			db.commit();
		} catch (SQLException se) {
			log.info("SQLException in query on Results table for SN:"+serialNumber+" msg:"+se.getMessage());
		}finally{
			closeStatement(preparedStatement, connection);
		}
	}
	

	/**
	 * UPDATE_EMPTY_ONLY fills in only rows whose MDLocation is the empty string; rows with NULL or
	 * any other value keep it. Any other option overwrites every row of the dock.
	 */
	public void updateResultTableForMircoDock(String serialNo, String newMDLocation) {
		// The option is read from UpdateOptionsDialog's static state each time this method is
		// called.
		int updateOption = UpdateOptionsDialog.getUpdateOption();
		if( updateOption == UpdateOptionsDialog.UPDATE_EMPTY_ONLY )
			updateResultTableWithEmptyLocationForMircoDock(serialNo, newMDLocation);
		else
			updateResultTableForMircoDockWithoutEmptyCheck(serialNo, newMDLocation);
	}
	
	/**
	 * Overwrites MDLocation on every result row of the dock, whatever it held. Errors are logged
	 * and swallowed.
	 */
	public void updateResultTableForMircoDockWithoutEmptyCheck(String serialNo, String newMDLocation) {
		PreparedStatement preparedStatement = null;
		Connection connection				= null;
	
		try {
			String updateQuery = "UPDATE IntellidoXTestResults SET MDLocation=? Where MDSerialNumber=?";

			connection 	= db.getConnection();
			preparedStatement 	= connection.prepareStatement(updateQuery);
			preparedStatement.setString(1, newMDLocation);
			preparedStatement.setString(2, serialNo);

			preparedStatement.executeUpdate();
			preparedStatement.close();
		} catch (SQLException se) {
			log.info("SQLException in query on Results table for SN:"
					+ serialNo + " msg:" + se.getMessage());
		} finally {
			closeStatement(preparedStatement, connection);
		}
	}
	
	/**
	 * Behaves like the unconditional variant apart from the empty-string filter. Errors are
	 * logged, not thrown.
	 */
	public void updateResultTableWithEmptyLocationForMircoDock(String serialNo, String newMDLocation) {
		PreparedStatement preparedStatement = null;
		Connection connection				= null;
	
		try {
			String updateQuery = "UPDATE IntellidoXTestResults SET MDLocation=? Where MDSerialNumber=? and MDLocation=''";

			connection 	= db.getConnection();
			preparedStatement 	= connection.prepareStatement(updateQuery);
			preparedStatement.setString(1, newMDLocation);
			preparedStatement.setString(2, serialNo);

			preparedStatement.executeUpdate();
			preparedStatement.close();
		} catch (SQLException se) {
			log.info("SQLException in query on Results table for SN:"
					+ serialNo + " msg:" + se.getMessage());
		} finally {
			closeStatement(preparedStatement, connection);
		}
	}
	
	

	
	/**
	 * Expects 12 fields: serial number, UserName, DeviceType, DeviceStatus, Supervisor, Location,
	 * Definable1..4, UserEmail, SupervisorEmail. Returns true only when exactly one row changed.
	 * With several date ranges for the serial number, all of them are updated and false is
	 * returned.
	 */
	public boolean updateSN(String[] values) {

		int numberUpdated = 0;
		String serialNo = values[0];
		PreparedStatement preparedStatement		= null;
		Connection connection 				= null;
		try {
			
				connection 	= db.getConnection();
				preparedStatement = connection.prepareStatement(UPD_DEVICE_USERS_QUERY);
				preparedStatement.setString(1, values[1]);
				preparedStatement.setString(2, values[2]);
				preparedStatement.setString(3, values[3]);
				preparedStatement.setString(4, values[4]);
				preparedStatement.setString(5, values[5]);
				preparedStatement.setString(6, values[6]);
				preparedStatement.setString(7, values[7]);
				preparedStatement.setString(8, values[8]);
				preparedStatement.setString(9, values[9]);
				preparedStatement.setString(10, values[10]);
				preparedStatement.setString(11, values[11]);
				preparedStatement.setString(12, values[0]);
				numberUpdated = preparedStatement.executeUpdate();
				
			if (numberUpdated == 1) {
				log.info("Updated entry to the "+Table+" table for serial number:" + serialNo);
				return true;
			}

		} catch (SQLException e) {
			log.info("SQLException in update of Device/Users table:"+Table+" msg:" + e.getMessage());
		} finally {
			closeStatement(preparedStatement, connection);
		}
		return false;
	}


	/**
	 * Inserts a new date range for values[0] and trims the existing ranges of that serial number
	 * so they no longer overlap it. values[2] is the inclusive end date; one day is added so
	 * ranges are stored half-open, start <= t < end. The split runs before the trims because the
	 * end-date trim would otherwise cut a range that contains the whole new range before its tail
	 * could be copied.
	 */
	public void createOrUpdateDeviceUsers(String[] values) 
			throws SQLException {
		String serialNumber = values[0];
		String startDate 	= values[1];
		String endDate = Util.addDateByNumberofDays(values[2],1);

		// Copies the array so the caller's values keep the inclusive end date, which
		// updateOtherTables reads afterwards and shifts by one day itself.
		String localValues[] = new String[values.length];
		System.arraycopy(values, 0, localValues, 0, values.length);
		localValues[2]=endDate;
		
		// Example: an existing range runs Jan 1 to Jul 1 and the new one Mar 1 to Apr 1. Nothing
		// is deleted. The split sets the old range to Jan 1 to Mar 1 and adds Apr 1 to Jul 1. Both
		// trims then find nothing, and Mar 1 to Apr 1 is inserted.
		deleteExistingRecordsWithDateRangeWithinNewDateRange(serialNumber, startDate, endDate);
		splitExistingRecordsWithDateRangeIncludingNewDateRange(serialNumber, startDate, endDate);
		updateExistingEndDateToNewStartDate(serialNumber, startDate);
		updateExistingStartDateToNewEndDate(serialNumber, endDate);
		createNewRecord(localValues);
	}
    /**
     * Inserts one default record directly, without the overlap handling of
     * createOrUpdateDeviceUsers, so any existing ranges for devSN stay as they are.
     */
    public void createDeviceUsersForSNAndDeviceType(String devSN, String devType) throws SQLException{
    	
    	// Fields not set here are empty strings, not NULL. The 2000-01-01 to 2099-12-31 range
    	// makes this single record cover every test time; the stored EndDate is exclusive.
    	String[] values = new String[14];
    	for(int i=0;i<values.length;i++)
    		values[i]="";
    	values[0]=devSN;
    	values[4]=devType;
    	// DeviceStatus is the localized text for Active from the database message resource.
    	values[5]=msgResource.getMessage("Active");
    	values[1]="2000-01-01";
    	values[2]="2100-01-01";
    	
    	createNewRecord(values);
    }
    
	/**
	 * Finds a range that strictly contains the new one, meaning it starts before it and ends after
	 * it. It ends that range at startDate and inserts a copy starting at endDate, with the
	 * original end and fields. Only the first matching row is split. The copy assumes SELECT *
	 * returns id first and then the 14 columns in createNewRecord's order, since row[i+1] maps to
	 * value[i].
	 */
	private void splitExistingRecordsWithDateRangeIncludingNewDateRange(
			String serialNumber, String startDate, String endDate) throws SQLException {
		
		
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(),false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		
		String sql = "select * from DeviceUsers where StartDate<? and EndDate>? and SerialNumber=?";
		Object[] parameters = {startDate,endDate,serialNumber};
		
		List rows = template.query(sql, parameters,new RowMapper(){

			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				String[] values = new String[15];
				for(int i=0; i<values.length; i++){
					values[i] = rs.getString(i+1);
				}
				return values;
			}
			
		});
		if(rows.size()>0){
			String[] row = (String[])rows.get(0);
			sql="update DeviceUsers set EndDate=? where id=?";
			template.update(sql, startDate,row[0]);
			String[] value = new String[14];
			for(int i=0; i<value.length; i++){
				value[i] = row[i+1];
			}
			// value[2] keeps the original EndDate, so the copy covers the part of the old range
			// after the new one.
			value[1] = endDate;
				
			createNewRecord(value);

		}
	}

	/**
	 * values must hold exactly 14 strings in the insert's column order, because every element is
	 * bound by position.
	 */
	private void createNewRecord(String[] values) throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(),false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "insert into DeviceUsers(SerialNumber, StartDate,EndDate,UserName,DeviceType,DeviceStatus,Supervisor,Location,Definable1,Definable2,Definable3,Definable4,UserEmail,SupervisorEmail) " +
				"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		
		template.update(sql, (Object[])values);
	}


	/**
	 * Moves the start of a range that straddles the new end up to endDate. The split's copy starts
	 * exactly at endDate, so this query does not match it.
	 */
	private void updateExistingStartDateToNewEndDate(String serialNumber,
			String endDate) throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(),false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "update DeviceUsers set StartDate=? where EndDate>? and StartDate<? and SerialNumber=?";
		Object[] parameters = {endDate,endDate, endDate, serialNumber};
		template.update(sql, parameters);
	}


	/**
	 * Cuts back a range that straddles the new start so it ends at startDate. A range containing
	 * the whole new range would match too; the split runs first and leaves such a range ending at
	 * startDate.
	 */
	private void updateExistingEndDateToNewStartDate(String serialNumber,
			String startDate) throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(),false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "update DeviceUsers set EndDate=? where StartDate<? and EndDate>? and SerialNumber=?";
		Object[] parameters = {startDate,startDate, startDate, serialNumber};
		template.update(sql, parameters);
	}


	/**
	 * Deletes ranges that lie wholly inside the new range, bounds included, since the new record
	 * covers them completely.
	 */
	private void deleteExistingRecordsWithDateRangeWithinNewDateRange(
			String serialNumber,String startDate, String endDate) throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(),false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "delete from DeviceUsers where StartDate>=? and EndDate<=? and SerialNumber=?";
		Object[] parameters = {startDate, endDate,serialNumber};
		template.update(sql, parameters);
	}
	
	/**
	 * Counts every row for the serial number, whatever its date range.
	 */
	public boolean doesDeviceUsersExistForSerialNumber(String serialNumber) throws SQLException{
		boolean exists = false;
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(),false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql ="select count(id) from DeviceUsers where SerialNumber=?";
		int count = (int)template.queryForObject(sql, new Object[]{serialNumber}, Integer.class);
		if(count>0){
			exists = true;
		}
		return exists;
	}
	/**
	 * Rows whose DeviceType is NULL are not changed, because DeviceType!=? is not true for NULL
	 * under SQL comparison rules.
	 */
	public void updateDeviceTypeForDeviceUsersForSerialNumber(String serialNumber, String deviceType) throws SQLException{
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(),false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql ="update DeviceUsers set DeviceType=? where SerialNumber=? and DeviceType!=?";
		template.update(sql, deviceType,serialNumber,deviceType);
	}

	/**
	 * Returns ten fields of the range in effect at time, where StartDate <= time < EndDate. It
	 * returns empty strings when time is "None", cannot be parsed, or matches no range. Example: a
	 * range from Mar 1 to Apr 1 answers for Mar 31 but not for Apr 1. NULL columns of a matched
	 * row come back as null, and when ranges overlap the first row returned is used.
	 */
	public String[] getDeviceUserInfobySerialNumberAndTime(String sn,	String time) throws SQLException{
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(),false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql ="select UserName,DeviceStatus,Supervisor,Location,Definable1,Definable2,Definable3,Definable4,UserEmail,SupervisorEmail from DeviceUsers where StartDate<=? and EndDate>? and SerialNumber=?";
		Object[] parameters = null;
		String[] result = new String[10];
		for(int i=0;i<result.length;i++){
			result[i]="";
		}
		try {
			if(!"None".equals(time)){
				Date timestamp = Util.parseDateString(time);
				
				parameters = new Object[]{timestamp,timestamp,sn};
			}
			if(parameters == null)
				return result;
			List list = template.query(sql, parameters, new RowMapper(){

				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					String[] result = new String[10];
					for(int i=0;i<result.length;i++){
						result[i]=rs.getString(i+1);
					}
					return result;
				}
				
			});
			if(list.size()>0)
				result = (String[])list.get(0);
		
		} catch (ParseException e) {
			log.error("Error: ",e);
		}
		return result;
	}
}
