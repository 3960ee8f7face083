/*
 * Turns comma-separated MX event lines into rows of the MXEvents table by supplying the hooks
 * AbstractEventUpdater calls: file name, column definitions, table name, conversion type, row
 * mapping and the delete SQL for one record. Column definitions are loaded in every constructor
 * into a static array that all instances share. getEventRow registers the device in the
 * device/user table on the first row and whenever the serial number changes, then re-prepares the
 * insert. A record is identified by serial number, start time and event type.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

public class MXEventUpdater extends AbstractEventUpdater {
	private static String MXeventFile = "MXev.fm";

	/**
	 * Static and reloaded by every constructor; if loading fails, it keeps its earlier value or
	 * stays null. Its length is twice the row width, as getEventRow divides it by 2.
	 */
	private static String[] MXEcolumns;
	private String lastSN = "";
	private boolean updatedDeviceUserTable = false;
	/**
	 * Only the three-argument constructor changes this; it picks conversion type MXE2F (true) or
	 * MXDE2F (false).
	 */
	private boolean isStandalone = true;
	
	public MXEventUpdater(Database db) throws SQLException{
		super(db);
		init();
	}
	
	public MXEventUpdater(Database db,boolean cvt,boolean isStandalone) throws SQLException {
		super(db, cvt);
		init();
		this.isStandalone = isStandalone;
	}
	
	public MXEventUpdater() throws SQLException{
		init();
	}
	
	private void init(){
		try {
			MXEcolumns = DBTableMgr.getTableColumnDefinitions("MXEvents");
		} catch (IOException e) {
			log.error("error loading table definitions!",e);
		}
		addedRows = new ArrayList<>();
	}
	
	/**
	 * Delegates to the two-argument update with an empty second argument.
	 */
	public String update(String inputFile) throws SQLException {
		return update(inputFile, "");
	}
	
	@Override
	protected String getEventFileName() {
		return MXeventFile;
	}

	@Override
	protected String[] getEventColumnsNameAndType() {
		return MXEcolumns;
	}

	@Override
	protected String getEventTableName() {
		return "MXEvents";
	}

	@Override
	protected String getConversionType() {
		if(isStandalone)
			return "MXE2F";
		else
			return "MXDE2F";
	}

	@Override
	protected String[] getEventRow(String csvLine)throws SQLException {
		
		// A line whose start time isn't "None" needs at least 19 fields, indices 0 to 18, or
		// indexing throws ArrayIndexOutOfBoundsException.
		String[] raw = csvLine.split(",");
		// register the device again whenever the serial number changes
		if(!updatedDeviceUserTable || !raw[0].equals(lastSN)){
			prepareDeviceUserTableForAddition();
			lastSN = raw[0];
			addDevice(raw[0],Devices.getText(Devices.MX));
			Devices.enableDevice(Devices.MX);
			updatedDeviceUserTable = true;
			try {
				// The insert is prepared again after the device/user table changes; a failure is
				// only logged.
				di.prepare("MXEvents", MXEcolumns, DBTableMgr.getConstraints("MXEvents"));
			} catch (SQLException e) {
				//we want to keep continuing if this failed
				log.warn("Unable to reprepare row for WVR Event addition");
			}
		}
		
		// One entry per table column; at least 29 are needed for indices 0 to 28.
		String[] DBcolumns = new String[MXEcolumns.length/2];
		
		// A start time of "None" makes this method return null for the line.
		if(raw[1] != null && !"None".equals(raw[1])) {

			DBcolumns[0] = raw[0]; //serial number
			DBcolumns[1] = raw[1]; //start time
			String[] deviceInfo = getDeviceInfo(DBcolumns[0],DBcolumns[1]);

			// The event type is translated through genericMap when a mapping exists, otherwise
			// copied unchanged.
			if(genericMap.containsKey(raw[2]))
				DBcolumns[2] = genericMap.get(raw[2]); //event type
			else
				DBcolumns[2] = raw[2];

			DBcolumns[3] = raw[3];

			// Five groups of three fields sit at raw[4..18]. The first and third fields of each
			// group are copied. The middle status field is split on ':', "-" and blank parts are
			// dropped, and each part is mapped through statusMap, then genericMap, then left as
			// is, joined with commas. For example, "A:-:B" with A mapped to "a" and B unmapped
			// gives "a,B".
			int j = 4;
			for(int i=0;i<5;i++){
				DBcolumns[j+i*3] = raw[j+i*3];
				String[] status = raw[j+i*3+1].split(":"); //entry i status
				String statusResult = "";
				for(String sta:status) {
					if(sta.trim().equals("-") || sta.trim().isEmpty())
						continue;
					else if(statusMap.containsKey(sta))
						statusResult += statusMap.get(sta) + ",";
					else if(genericMap.containsKey(sta))
						statusResult += genericMap.get(sta) + ",";
					else
						statusResult += sta + ",";
				}

				if(statusResult.endsWith(","))
					statusResult = statusResult.substring(0,statusResult.length()-1);
				DBcolumns[j+i*3+1] = statusResult;
				DBcolumns[j+i*3+2] = raw[j+i*3+2];
			}

			// Columns 19 to 28 come from getDeviceInfo, which must return at least 10 entries. The
			// first two are swapped: deviceInfo[1] goes first, then deviceInfo[0].
			int count = 19;
			DBcolumns[count+0] = deviceInfo[1];
			DBcolumns[count+1] = deviceInfo[0];
			DBcolumns[count+2] = deviceInfo[2];
			DBcolumns[count+3] = deviceInfo[3];
			DBcolumns[count+4] = deviceInfo[4];
			DBcolumns[count+5] = deviceInfo[5];
			DBcolumns[count+6] = deviceInfo[6];
			DBcolumns[count+7] = deviceInfo[7];
			DBcolumns[count+8] = deviceInfo[8];
			DBcolumns[count+9] = deviceInfo[9];
			
		}else{
			DBcolumns = null;
		}

		return DBcolumns;
	}
	
	@Override
	protected String getDeleteSQLForUniqueRecord() {
		String deleteSQL = "DELETE FROM MXEvents WHERE SerialNumber=? AND StartTime=? AND EventType=?";
		return deleteSQL;
	}

	@Override
	protected void setPreparedStatementForUniqueRecord(
			PreparedStatement preparedStatement, String[] rowValue)
			throws SQLException {
		// Binds in the order of the placeholders in getDeleteSQLForUniqueRecord: serial number,
		// start time, event type.
		preparedStatement.setString(1, rowValue[0]);
		preparedStatement.setString(2, rowValue[1]);
		preparedStatement.setString(3, rowValue[2]);
	}
}
