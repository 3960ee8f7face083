/*
 * Reads and writes dock records in the NGDocks table and reads the IntellidoX test result and
 * datalog tables, using a Spring JdbcTemplate over one connection taken from Database for each
 * call. Dock saves follow an update-then-insert pattern: each dock is updated by serial number,
 * and it is inserted only when no row was affected. getInstrumentStatusReportDataForType folds
 * test rows into a nested map per instrument, and getConnectedDocks loads docks and then probes
 * them in parallel. Most methods log SQL errors and return empty or null results, while the
 * datalog, test-result and IP-lookup queries pass SQLException to the caller.
 */
package com.raldavo.fm.dao;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.ngfm.service.IntellidoXHttpQueryDockInfoService;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.support.rowset.SqlRowSet;

public class NGFMDao {
	
	/**
	 * Supplies a new connection to each method, which wraps it in its own
	 * SingleConnectionDataSource, so no connection or template is shared between calls.
	 */
	private Database db;
	Logger log = Logger.getLogger("NGFMDao");
	/**
	 * Holds the message texts used to match stored test names and to set dock status strings.
	 */
	private static final ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();
	
	public NGFMDao(Database db) {
		this.db = db;
	}
	
	// update existing docks in db and insert those that aren't in db yet
	public void newDocks(List<IntellidoX> docks, boolean fromAutoDetect) {
		try {
			SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), true);
			JdbcTemplate template = new JdbcTemplate(singleDs);
			
			// The default statement writes the user-editable Location and NetworkPasscode. The
			// auto-detect variant below writes Status and FirmwareVersion instead and leaves
			// Location untouched.
			String sql = "update NGDocks set Location=?, IPAddress=?, MacAddress=?, "
					+ "Type=?, IpMode=?, NetworkPasscode=? where SerialNumber=?";
			
			if(fromAutoDetect){
				sql = "update NGDocks set IPAddress=?, MacAddress=?, "
					+ "Status=?, Type=?, IpMode=?, FirmwareVersion=? where SerialNumber=?";
			}
						
			// new docks are those that weren't updated with sql above
			final ArrayList<IntellidoX> newDocks = new ArrayList<IntellidoX>();
			
			// update each dock in db or add to newDocks
			for(IntellidoX ngfmDock: docks) {

				int update = 0;
				// update dock in db
				if(fromAutoDetect){
					// The argument order must match the placeholders of the auto-detect statement,
					// with the serial number last for the where clause.
					update = template.update(sql, new Object[] {
						ngfmDock.getIpAddress(), ngfmDock.getMacAddress(),
						ngfmDock.getStatus(), ngfmDock.getType(),
						ngfmDock.getIpMode(), ngfmDock.getFirmwareVersion(),
						ngfmDock.getSerialNumber()
					});
				} else {
					// The argument order must match the default statement, with the serial number
					// last for the where clause.
					update = template.update(sql, new Object[] {
						ngfmDock.getLocation(), ngfmDock.getIpAddress(),
						ngfmDock.getMacAddress(), ngfmDock.getType(),
						ngfmDock.getIpMode(), ngfmDock.getNetworkPasscode(),
						ngfmDock.getSerialNumber()
					});
				}
				// no dock found to update so we add dock to newDocks list
				if(update == 0) {
					// An update count of zero means no row has this serial number. For example,
					// with docks A (stored) and B (not stored), A is updated in place and only B
					// is queued for the insert below.
					newDocks.add(ngfmDock);
				}						
			}
			
			// insert newDocks in the next step
			sql ="insert into NGDocks(SerialNumber,Location,IPAddress,"
					+ "MacAddress,Type,Status,IpMode,FirmwareVersion,NetworkPasscode) "
					+ "values(?,?,?,?,?,?,?,?,?)";
						
			// insert newDocks if there are any
			if(newDocks != null && newDocks.size() > 0) {
				// The batch insert writes all nine columns whichever statement was used above.
				// Spring calls setValues once for each row index from 0 up to getBatchSize() minus
				// one.
				template.batchUpdate(sql, new BatchPreparedStatementSetter() {					
					public void setValues(PreparedStatement statement, int row) throws SQLException {
						statement.setString(1, newDocks.get(row).getSerialNumber());
						statement.setString(2, newDocks.get(row).getLocation());
						statement.setString(3, newDocks.get(row).getIpAddress());
						statement.setString(4, newDocks.get(row).getMacAddress());
						statement.setString(5, newDocks.get(row).getType());
						statement.setString(6, newDocks.get(row).getStatus());
						statement.setString(7, newDocks.get(row).getIpMode());
						statement.setString(8, newDocks.get(row).getFirmwareVersion());		
						statement.setString(9, newDocks.get(row).getNetworkPasscode());	
					}
					
					// The batch size equals the number of queued docks, so each queued dock gets
					// exactly one insert.
					public int getBatchSize() {
						return newDocks.size();
					}
				});
			}
		} catch (SQLException e) {
			log.error("Error: ", e);
		}
	}
	
	// delete dock with existingSerialNumber, then update or insert dock with serialNumber
	public void updateDockWithOldSerialNumber(String serialNumber, String ip,
			String location, String macAddress, String type, String ipMode,
			String networkPasscode, String existingSerialNumber) {
		try {
			// delete dock with old serial no
			deleteDockBySerialNumbers(new String[]{existingSerialNumber});
			// The delete runs first on its own connection. If the old and new serial numbers are
			// the same, the row is gone, the update below matches nothing, and the insert
			// recreates the dock with an empty Status.
			SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db
					.getConnection(), false);
			JdbcTemplate template = new JdbcTemplate(singleDs);
			String sql = "update NGDocks set Location=?, IPAddress=?, MacAddress=?, type=?,"
					+ " IpMode=?, NetworkPasscode=? where SerialNumber=?";

			int update = template.update(sql, new Object[] { 
					location, ip, macAddress,type, ipMode,
					networkPasscode, serialNumber });
			
			if (update == 0) {
				// insert new dock
				sql = "insert into NGDocks(SerialNumber,Location,IPAddress,"
						+ "MacAddress,Type,Status,IpMode,NetworkPasscode) "
						+ "values(?,?,?,?,?,?,?,?)";
				
				// Status is inserted as an empty string, and FirmwareVersion is not in the column
				// list, so it gets whatever the table supplies.
				template.update(sql, 
					new Object[]{serialNumber,location,ip,macAddress,type,"",ipMode,
						networkPasscode});								
			}
		} catch (SQLException e) {
			log.error("Error: ", e);
		}
	}
	
	// test status of all instruments of this type, keyed by instrument serial number
	public Map<String, Object> getInstrumentStatusReportDataForType(String detectorType){
		// The result maps each instrument serial number to an inner map. That map holds
		// "FirmwareVersion" with a string, each test type with {latest test time, next due,
		// count}, and each sensor type with {latest test time, sensitivity}.
		final Map<String, Object> values = new HashMap<String, Object>();
		
		try{		
			SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
			JdbcTemplate template = new JdbcTemplate(singleDs);			
			String sql = "select TestDateTime, SerialNumber, DeviceFirmwareVersion, Test, NextBump, NextCal, " +
					"Sensor1Type, Sensor1SerialNumber, Sensor1Sensitivity, " +
					"Sensor2Type, Sensor2SerialNumber, Sensor2Sensitivity, " +
					"Sensor3Type, Sensor3SerialNumber, Sensor3Sensitivity, " +
					"Sensor4Type, Sensor4SerialNumber, Sensor4Sensitivity from IntellidoXTestResults where DeviceType=?";
			
			// The row mapper is run only for its side effect of filling values as rows stream in.
			// It returns null, so the list that query builds is discarded.
			template.query(sql, new String[]{detectorType}, new RowMapper<Object>(){
				
				@SuppressWarnings("unchecked")
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					String detectorSN = rs.getString("SerialNumber");
					String testType = rs.getString("Test");
					// The test time is kept as a formatted string. Later rows replace a stored
					// time only when their string compares greater.
					String testTime = Util.formateDate(new Date(rs.getTimestamp("TestDateTime").getTime()));
										
					// read sensor info
					String sensor1Type = rs.getString("Sensor1Type");
					String sensor2Type = rs.getString("Sensor2Type");
					String sensor3Type = rs.getString("Sensor3Type");
					String sensor4Type = rs.getString("Sensor4Type");
					
					String sensor1Sensitivity = rs.getString("Sensor1Sensitivity");
					String sensor2Sensitivity = rs.getString("Sensor2Sensitivity");
					String sensor3Sensitivity = rs.getString("Sensor3Sensitivity");
					String sensor4Sensitivity = rs.getString("Sensor4Sensitivity");
					
					String nextTest = "";
					// Test names are compared with the message texts. A match is renamed to BUMP
					// or CAL and takes its next-due value from NextBump or NextCal. Any other test
					// keeps its stored name and an empty next-due value.
					if (testType.equals(databaseMessageResource.getMessage("BumpTest"))) {
						testType = "BUMP";
						nextTest = rs.getString("NextBump");
					} else if (testType.equals(databaseMessageResource.getMessage("Calibration"))) {
						testType = "CAL";
						nextTest = rs.getString("NextCal");
					}
					// The first row for a serial number creates that instrument's map with the
					// firmware version from that row. Later rows for the same serial number never
					// change the firmware version.
					if(!values.containsKey(detectorSN)){
						Map<String, Object> hashMap = new HashMap<String, Object>();
						hashMap.put("FirmwareVersion", rs.getString("DeviceFirmwareVersion"));
						// test type -> {last test time, next test, test count}
						hashMap.put(testType, new String[]{testTime, nextTest, "1"});
						// A sensor slot with a null or empty type adds no entry.
						addToMap(hashMap, sensor1Type, new String[]{testTime, sensor1Sensitivity});
						addToMap(hashMap, sensor2Type, new String[]{testTime, sensor2Sensitivity});
						addToMap(hashMap, sensor3Type, new String[]{testTime, sensor3Sensitivity});
						addToMap(hashMap, sensor4Type, new String[]{testTime, sensor4Sensitivity});						
						values.put(detectorSN, hashMap);
					} else{
						Map<String, Object> map = (Map<String,Object>)values.get(detectorSN);
						if(map.containsKey(testType)){
							String[] datesAndCount = (String[])map.get(testType);
							// The count goes up for every row of this test type, whatever its
							// time. For example, three bump rows give "3".
							datesAndCount[2] = String.valueOf(Integer.valueOf(datesAndCount[2]) + 1);
							// Only a newer test time replaces both the stored time and the
							// next-due value, so they always come from the same row.
							if(testTime.compareTo(datesAndCount[0]) > 0 ){
								datesAndCount[0] = testTime;
								datesAndCount[1] = nextTest;
							}
						} else {
							map.put(testType, new String[]{testTime, nextTest, "1"});
						}
												
						// Each sensor slot keeps the sensitivity from its newest row, or is added
						// on its first appearance.
						getLastCalForSensorType(testTime, sensor1Type, sensor1Sensitivity, map);
						getLastCalForSensorType(testTime, sensor2Type, sensor2Sensitivity, map);
						getLastCalForSensorType(testTime, sensor3Type, sensor3Sensitivity, map);
						getLastCalForSensorType(testTime, sensor4Type, sensor4Sensitivity, map);
					}									
					return null;
				}				
			});
		} catch(SQLException e){
			log.error("Error: ", e);
		}
		return values;
	}
	
	// update dock status
	public void updateDockStatusBySerialNumber(String serialNumber, String status, String firmwareVersion) {
		try {
			SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db
					.getConnection(), false);
			JdbcTemplate template = new JdbcTemplate(singleDs);	
			// There is no insert fallback here. If the serial number is not stored, the update
			// affects zero rows and the count is ignored.
			String sql = "update NGDocks set Status=?, FirmwareVersion=? where SerialNumber=?";
			template.update(sql, new Object[] { status, firmwareVersion, serialNumber });
		} catch (SQLException e) {
			log.error("Error: ", e);
		}
	}
	
	// delete all docks with given serial numbers
	public void deleteDockBySerialNumbers(String[] serialNumbers) {
		try {
			SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db
					.getConnection(), false);
			JdbcTemplate template = new JdbcTemplate(singleDs);
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append("delete from NGDocks where SerialNumber in (");
			// Builds one placeholder per serial number. For example, three serials give "in
			// (?,?,?)". An empty array gives "in ()".
			for(int i=0;i<serialNumbers.length;i++) {
				stringBuffer.append("?");
				if(i<serialNumbers.length-1) {
					stringBuffer.append(",");
				}
				
			}
			stringBuffer.append(")");			
			// The serial number array is passed as the argument array, so each placeholder is
			// bound in order.
			template.update(stringBuffer.toString(), serialNumbers);
		} catch (SQLException e) {
			log.error("Error: ", e);
		}
	}
	
	// key is serial number
	public IntellidoX getDockBySN(String sn) {
		try {
			SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db
					.getConnection(), false);
			JdbcTemplate template = new JdbcTemplate(singleDs);
			String sql = "select SerialNumber, IPAddress, Location, MacAddress, Type, Status, "
					+ "IpMode, FirmwareVersion, NetworkPasscode from NGDocks where SerialNumber=?";
			// queryForObject expects exactly one row. No match or a duplicate serial number makes
			// Spring throw, and the broad catch below turns that into a null return.
			return (IntellidoX)template.queryForObject(sql, new Object[]{sn},
					new RowMapper<Object>(){

						public Object mapRow(ResultSet rs, int rowNum)
							throws SQLException {
							// The column order of the select matches the IntellidoX constructor
							// order: serial, IP, location, MAC, type, status, IP mode, firmware,
							// passcode.
							return new IntellidoX(rs.getString(1), rs.getString(2), rs.getString(3), 
									rs.getString(4), rs.getString(5), rs.getString(6),
									rs.getString(7), rs.getString(8), rs.getString(9));
						}						
					});
		} catch (Exception e) {
			log.error("Error: ", e);
			return null;
		} 
	}
	
	@SuppressWarnings("rawtypes")
	public List<IntellidoX> getAllDocks() {
		final List<IntellidoX> docks = new ArrayList<IntellidoX>(); 
		
		try{
			SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
			JdbcTemplate template = new JdbcTemplate(singleDs);
			String sql = "select SerialNumber, IPAddress, Location, Type, IpMode from NGDocks";
						
			template.query(sql, new RowMapper(){
					
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {

					// for SerialNumber, IPAddress, Location, Type, IpMode
					docks.add(new IntellidoX(rs.getString(1), rs.getString(2), rs.getString(3), null, 
							rs.getString(4), "", rs.getString(5), null, null));
					return null;
				}				
			});
			
		} catch(SQLException e){
			log.error("Error: ", e);
		}
		
		return docks;
	}
	
	/**
	 * Returns every datalog column as a disconnected row set. Any SQLException goes to the caller.
	 */
	public SqlRowSet getDockDatalogBySerialNumber(String serialNumber) throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "select * from IntellidoXDatalog where SerialNumber=?";
		return template.queryForRowSet(sql, new Object[]{serialNumber});
	}
	
	/**
	 * Returns every stored test result column for the serial number. Any SQLException goes to the
	 * caller.
	 */
	public SqlRowSet getDockTestResultsBySerialNumber(String serialNumber) throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);
		String sql = "select * from IntellidoXTestResults where SerialNumber=?";
		return template.queryForRowSet(sql, new Object[]{serialNumber});
	}
	
	public boolean doesIPAddressExistsInExistingDocks(String ipAddress) throws SQLException {
		SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
		JdbcTemplate template = new JdbcTemplate(singleDs);			
		// Any stored dock with this IP address makes the count greater than zero, so the method
		// returns true.
		String sql = "select count(id) from NGDocks where IPAddress=?";			
		return template.queryForObject(sql, new Object[]{ipAddress}, Integer.class) > 0;
	}
	
	// docks from db that respond, checked concurrently per dock
	@SuppressWarnings({"rawtypes"})
	public List<IntellidoX> getConnectedDocks(final boolean checkObsolete) {
		final List<IntellidoX> docks = new ArrayList<IntellidoX>();
		try{
			SingleConnectionDataSource singleDs = new SingleConnectionDataSource(db.getConnection(), false);
			JdbcTemplate template = new JdbcTemplate(singleDs);
			String sql = "select SerialNumber, IPAddress, Location, Type, NetworkPasscode from NGDocks";
			// When ConneX1 support is off, docks of that type are never loaded and so are never
			// probed.
			if(!SecurityModel.CONNEX1_ENABLED) {
				sql += " where Type != 'ConneX1'";
			}			
			
			template.query(sql, new RowMapper(){
					
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					// 1:serialnumber, 2:ipaddress, 3:location, 4:type, 5:networkpasscode 
					docks.add(new IntellidoX(rs.getString(1), rs.getString(2), 
							rs.getString(3), null, rs.getString(4), "", "", null, rs.getString(5)));
					return null;
				}				
			});
		} catch(SQLException e){
			log.error("Error: ", e);
		}
		final List<IntellidoX> connectedDocks = new ArrayList<IntellidoX>();
		
		if(docks.size() > 0) {				
			// The fixed pool runs up to 50 probes at once. With more docks, the extra tasks wait
			// in the pool's queue.
			final ExecutorService threadPool = Executors.newFixedThreadPool(50);
			ArrayList<Future<Boolean>> arrayList = new ArrayList<Future<Boolean>>();
			for(final IntellidoX dock: docks){			
				Callable<Boolean> callable = new Callable<Boolean>() {
					
					@Override
					public Boolean call() {
						// Each dock starts as NotConnected. A dock is counted only when the HTTP
						// query returns info. A different serial number at that address marks the
						// stored dock Obsolete, yet it is still returned as responding.
						if(checkObsolete){
							// check for obsolete
							try {
								dock.setStatus(databaseMessageResource.getMessage("NotConnected"));
								IntellidoXHttpQueryDockInfoService intellidoXHttpQueryDockInfoService = new IntellidoXHttpQueryDockInfoService(dock.getIpAddress());
								IntellidoX intelliDoX = (IntellidoX) intellidoXHttpQueryDockInfoService.process();
								
								if (intelliDoX != null) {
									// a different dock answers at this address, so the stored one is obsolete
									if(!dock.getSerialNumber().equals(intelliDoX.getSerialNumber())){
										dock.setStatus(databaseMessageResource.getMessage("Obsolete"));
										return true;
									} else {
										dock.setStatus(databaseMessageResource.getMessage("Connected"));
										return true;
									}
								}								
							}
							//catches all exceptions which might be caused from network error
							catch (Exception e) {
								log.error("Error: ", e);
							}
							// A network error or a null answer leaves the NotConnected status and
							// excludes the dock.
							return false;
						} else {
							// Without the obsolete check, a dock counts if its host is reachable,
							// and its status is left as loaded.
							if (Util.isHostReachable(dock.getIpAddress())) {
								return true;
							}
						}
						return false;
					}
				};
				Future<Boolean> future = threadPool.submit(callable);
				arrayList.add(future);
			}
			// check which docks are live
			for(int i = 0; i < arrayList.size(); i++){ 
				boolean connected = false;
				try {
					// this blocks until the future is Done
					Future<Boolean> future = arrayList.get(i);
					// If a probe fails or the wait is interrupted, connected stays false and that
					// dock is left out.
					connected = future.get();
				} catch (InterruptedException e) {
					log.error("Error: ", e);
				} catch (ExecutionException e) {
					log.error("Error: ", e);
				}
				if (connected) {
					connectedDocks.add(docks.get(i));
				}
			}
			// By this point every future has been waited on, so shutting the pool down only
			// releases its threads.
			threadPool.shutdownNow();
		}
		return connectedDocks;
	}	
	
	// helper method - add value to hashmap if sensor type is not empty
	private void addToMap(Map<String, Object> hashMap, String sensorType, String[] value) {
		// Skipping a null or empty type means empty sensor slots never create a map key.
		if(sensorType != null && sensorType.length() > 0){
			hashMap.put(sensorType, value);
		}
	}
	
	// helper method - keep latest test time and sensitivity for sensor type
	private void getLastCalForSensorType(String testTime, String sensorType,
			String sensorSensitivity, Map<String, Object> map) {
		// Keeps the newest reading per sensor type. For example, an entry {t1, s1} followed by a
		// row with time t2 later than t1 becomes {t2, s2}, while an older row leaves it unchanged.
		if(map.containsKey(sensorType)){
			String[] datesAndSensitivity = (String[])map.get(sensorType);
			if(testTime.compareTo(datesAndSensitivity[0]) > 0 ){
				datesAndSensitivity[0] = testTime;
				datesAndSensitivity[1] = sensorSensitivity;
			}
		} else{
			addToMap(map, sensorType, new String[]{testTime, sensorSensitivity});
		}
	}
}
