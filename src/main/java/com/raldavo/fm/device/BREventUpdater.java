/*
 * Turns comma-separated event lines for the BR device into rows for the BroncoEvents table,
 * supplying the table name, column definitions, conversion type and unique-key delete to
 * AbstractEventUpdater. getEventRow registers the device whenever the serial number in column 0
 * changes, then prepares the importer again. Rows are keyed by serial number, start time and event
 * type, and the delete SQL and its parameter binding use these in the same order.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

public class BREventUpdater extends AbstractEventUpdater {
	
	private static String BReventFile = "BRev.fm";
	
	/**
	 * Static, and reloaded by every constructor. The array holds name and type pairs, so the row
	 * width is half its length.
	 */
	private static String[] BREcolumns;
	private String lastSN = "";
	private boolean updatedDeviceUserTable = false;
	/**
	 * Picks the conversion type; only the three-argument constructor sets it, after init.
	 */
	private boolean isStandalone = true;
	
	public BREventUpdater(Database db) throws SQLException {
		super(db);
		this.init();
	}
	
	public BREventUpdater(Database db, boolean cvt, boolean isStandalone) throws SQLException {
		super(db, cvt);
		this.init();
		this.isStandalone = isStandalone;
	}
	
	public BREventUpdater() throws SQLException {
		this.init();
	}
	
	private void init() {
		try {
			BREcolumns = DBTableMgr.getTableColumnDefinitions("BroncoEvents");
		} catch (IOException e){
			log.error("error loading table definitions!",e);
			throw new IllegalStateException("error loading table definitions!", e);
		}
		
		addedRows = new ArrayList<String[]>();
	}
	
	@Override
	public String update(String inputFile) throws SQLException {
		return update(inputFile, "");
	}

	@Override
	protected String getEventFileName() {
		return BReventFile;
	}

	@Override
	protected String[] getEventColumnsNameAndType() {
		return BREcolumns;
	}

	@Override
	protected String getEventTableName() {
		return "BroncoEvents";
	}

	@Override
	protected String getConversionType() {
		return isStandalone ? "BRE2F" : "BRDE2F";
	}

	@Override
	protected String[] getEventRow(String csvLine) throws SQLException {
		// split the row into all elements
		String[] raw = csvLine.split(",");
		
		// make sure we have updated the devices
		if(!updatedDeviceUserTable || !raw[0].equals(lastSN)) {
			// Runs on the first line and whenever the serial number changes. The device is added
			// and BR enabled, then the importer is prepared for BroncoEvents again.
			prepareDeviceUserTableForAddition();
			lastSN = raw[0];
			addDevice(raw[0], Devices.getText(Devices.BR));
			Devices.enableDevice(Devices.BR);
			updatedDeviceUserTable = true;
			//re-prepare the downloadingimporter for database inserts
			try {
				di.prepare("BroncoEvents", BREcolumns, DBTableMgr.getConstraints("BroncoEvents"));
			} catch (SQLException e) {
				// A failed re-prepare is only logged, and the line is still processed.
				log.warn("Unable to reprepare row for WVR Event addition");
			}
		}
		
		String[] DBcolumns = new String[BREcolumns.length/2];
		
		// rows without a start time are skipped
		if(raw[1] == null || "None".equals(raw[1])){
			DBcolumns = null;
		} else {
			DBcolumns[0] = raw[0];
			DBcolumns[1] = raw[1];
	
			// mapping other non-user data
			// get the device id
			String[] deviceInfo = getDeviceInfo(DBcolumns[0], DBcolumns[1]);
			
			// event type ----------------
			if(genericMap.containsKey(raw[2])) {
				// Event type codes are translated through genericMap when known and otherwise kept
				// as given.
				DBcolumns[2] = genericMap.get(raw[2]);
			}
			else {
				DBcolumns[2] = raw[2];
			}
			
			DBcolumns[3] = raw[3];
			
			// 5 groups of [value, status, count] columns
			for(int i=0;i<5;i++) {

				// Group i uses input and output columns 4+3i to 6+3i, so the five groups span
				// columns 4 to 18.
				String tmpConc = raw[4 + i*3];
				String tmpStatus = raw[4 + i*3 + 1];
				String tmpCount = raw[4 + i*3 + 2];
				// Example: status A:-:B, with A mapped to X in statusMap and B unknown, becomes
				// X,B. Dashes and blank parts are dropped, and statusMap is checked before
				// genericMap.
				String[] statusConv = tmpStatus.split(":");
				
				DBcolumns[4 + i*3] = tmpConc;
				
				String newStatus = "";
				for(String sta : statusConv) {
					if(sta.trim().equals("-") || sta.trim().isEmpty()){
					} else if(statusMap.containsKey(sta)) {
						newStatus += statusMap.get(sta) + ",";
					} else if(genericMap.containsKey(sta)) {
						newStatus += genericMap.get(sta) + ",";
					} else {
						newStatus += sta + ",";
					}
				}
				// remove last ','
				if (newStatus.endsWith(",")){
					newStatus = newStatus.substring(0, newStatus.length()-1);
				}
				DBcolumns[4 + i*3 + 1] = newStatus;
				
				DBcolumns[4 + i*3 + 2] = tmpCount;
			}
			
			// mapping the last 7 + 3 user columns
			int idx = 19;
			DBcolumns[idx + 0] = deviceInfo[1];
			DBcolumns[idx + 1] = deviceInfo[0];
			DBcolumns[idx + 2] = deviceInfo[2];
			DBcolumns[idx + 3] = deviceInfo[3];
			DBcolumns[idx + 4] = deviceInfo[4];
			DBcolumns[idx + 5] = deviceInfo[5];
			DBcolumns[idx + 6] = deviceInfo[6];
			DBcolumns[idx + 7] = deviceInfo[7];
			DBcolumns[idx + 8] = deviceInfo[8];
			DBcolumns[idx + 9] = deviceInfo[9];
		}
		
		return DBcolumns;
	}

	@Override
	protected String getDeleteSQLForUniqueRecord()
	{
		// The key columns match setPreparedStatementForUniqueRecord, which binds row values 0, 1
		// and 2 in this order.
		String deleteSQL = "DELETE FROM " 
				+ getEventTableName()
				+ " WHERE SerialNumber=?"
				+ " AND StartTime=?"
				+ " AND EventType=?";
		
		return deleteSQL;
	}
	
	@Override
	protected void setPreparedStatementForUniqueRecord(PreparedStatement preparedStatement, String[] rowValue) throws SQLException
	{
		preparedStatement.setString(1, rowValue[0]);
		preparedStatement.setString(2, rowValue[1]);
		preparedStatement.setString(3, rowValue[2]);
	}
}
