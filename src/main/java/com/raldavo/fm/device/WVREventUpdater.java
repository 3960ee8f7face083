/*
 * Turns comma-separated event lines from the WR event file into rows for the WREvents table, and
 * supplies the file name, table name, column definitions, conversion type and delete statement
 * that AbstractEventUpdater asks for. getEventRow is called once per line. On the first line, and
 * whenever the serial number changes, it registers the device, enables the WR device type and
 * re-prepares the insert. It then reorders the raw fields, translates some through genericMap and
 * o2TriggerMap, and appends ten fields from getDeviceInfo. Every constructor reloads the column
 * definitions into a static array, so all instances share the last loaded set.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WVREventUpdater extends AbstractEventUpdater
{
  private static String WVReventFile = "WRev.fm";

  /**
   * Name/type pairs from the WREvents definition, so a row has half as many values as this array
   * has entries.
   */
  private static String[] WREcolumns;
  /**
   * With updatedDeviceUserTable, this limits device registration to the first line and to lines
   * whose serial differs from the line before.
   */
  private String lastSN = "";

  /**
   * Maps O2 trigger codes 0, 1 and 2 to localized labels; it is filled once when the class loads.
   */
  protected static Map<String, String> o2TriggerMap = new HashMap<String, String>();

  private boolean updatedDeviceUserTable = false;

  static {
	  initO2TriggerSetting();
  }

  public WVREventUpdater(Database db) throws java.sql.SQLException {
	  super(db);
	  init();
  }

  public WVREventUpdater(Database db, boolean echo) throws java.sql.SQLException {
	  super(db, echo);
	  init();
  }

  public WVREventUpdater() throws java.sql.SQLException {
	  init();
  }

  /**
   * A failed load is only logged, which leaves the previously loaded array, or null, in place.
   */
  private void init() {
		try {
			WREcolumns = DBTableMgr.getTableColumnDefinitions("WREvents");
		}
		catch (IOException e) {
			log.error("error loading table definitions!", e);
		}
		addedRows = new ArrayList<>();
  }

  private static void initO2TriggerSetting() {
	  o2TriggerMap.put("0", msgResource.getMessage("Disabled"));
	  o2TriggerMap.put("1", msgResource.getMessage("Rising"));
	  o2TriggerMap.put("2", msgResource.getMessage("Falling"));
  }

 

  /**
   * Delegates to the two-argument update with an empty second argument.
   */
  @Override
  public String update(String spreadsheetFilename) throws java.sql.SQLException {
	return this.update(spreadsheetFilename, "");
}
  
  @Override
protected String getEventFileName() {
	  return WVReventFile;
  }
  
  @Override
protected String[] getEventColumnsNameAndType() {
	  return WREcolumns;
  }
  
  @Override
protected String getEventTableName() {
	  return "WREvents";
  }
  
  @Override
protected String getConversionType() {
	  return "WRDE2F";
  }

  
  /**
   * Returns null for lines whose second field is "None", so the caller gets no row for them. Field
   * positions are fixed: for example, raw fields 5 to 12 fill columns 7 to 14, raw field 2 goes to
   * column 15, and raw field 36 goes to column 18.
   */
  @Override
protected String[] getEventRow(String line) throws SQLException{

    String[] rawValues = line.split(",");
    
    if (!updatedDeviceUserTable || !rawValues[0].equals(lastSN))
    {
      prepareDeviceUserTableForAddition();
      lastSN = rawValues[0];
      addDevice(rawValues[0], Devices.getText(Devices.WR));
      Devices.enableDevice(Devices.WR);
      updatedDeviceUserTable = true;

      try {
    	  //needed to reprepare the row to insert to account for the new User we added
        di.prepare("WREvents", WREcolumns, DBTableMgr.getConstraints("WREvents"));
      }
      catch (SQLException e) {
        log.warn("Unable to reprepare row for WVR Event addition");
      }
    }
    
    
    String[] DBcolumns = new String[WREcolumns.length / 2];
    
    // WR events without event types are generated to mark the end of an interval,
    // so ignore them
    if (rawValues[1] != null && !"None".equals(rawValues[1]))
    {
      DBcolumns[0] = rawValues[0]; //SN
      DBcolumns[1] = rawValues[1]; //Start

      String[] deviceInfo = this.getDeviceInfo(DBcolumns[0], DBcolumns[1]);
      
      //convert to minute
      double minutes = Double.parseDouble(rawValues[13]) / 60;
      //now days
      double days = minutes / (24 * 60);
      // Raw field 13 is seconds and is shown in column 3 as whole days, hours and minutes, with
      // seconds dropped: 93784 s is 1563.07 min, one full day leaves 123.07 min, and that gives "1
      // days, 2 hrs, 3 mins".
      int dayFloor = (int)days;
      
      minutes = minutes - dayFloor * 24 * 60;
      
      double hrs = minutes / 60;
      int hrsFloor = (int)hrs;
      
      int min = (int)(minutes - hrsFloor * 60);
      
      DBcolumns[2] = rawValues[13];
      DBcolumns[3] = dayFloor + " " + msgResource.getMessage("days") + ", " + hrsFloor + " " + msgResource.getMessage("hrs") + ", " + min
          + " " + msgResource.getMessage("mins");
      

      // Event type codes found in genericMap are replaced by their text; any other code is stored
      // unchanged.
      if (genericMap.containsKey(rawValues[3]))
      {
        DBcolumns[4] = genericMap.get(rawValues[3]);
      }
      else
      {
        DBcolumns[4] = rawValues[3];
      }

      DBcolumns[5] = rawValues[4];

      DBcolumns[6] = rawValues[14];

      DBcolumns[7] = rawValues[5];
      DBcolumns[8] = rawValues[6];
      DBcolumns[9] = rawValues[7];
      DBcolumns[10] = rawValues[8];
      
      DBcolumns[11] = rawValues[9];
      DBcolumns[12] = rawValues[10];
      DBcolumns[13] = rawValues[11];
      DBcolumns[14] = rawValues[12];
      DBcolumns[15] = rawValues[2];
      
      try
      {
        DBcolumns[16] = rawValues[15]; //User
        DBcolumns[17] = rawValues[16]; //LogType
      }
      catch (Exception ex)
      { // missing trailing columns stay empty
      }

      DBcolumns[18] = rawValues[36];
      
      DBcolumns[19] = rawValues[17];
      DBcolumns[20] = rawValues[18];
      DBcolumns[21] = rawValues[19];
      DBcolumns[22] = rawValues[20];
      DBcolumns[23] = rawValues[21];
      DBcolumns[24] = rawValues[22];
      DBcolumns[25] = rawValues[23];
      DBcolumns[26] = rawValues[24];
      DBcolumns[27] = rawValues[25];
      DBcolumns[28] = rawValues[26];
      DBcolumns[29] = rawValues[27];
      DBcolumns[30] = rawValues[28];
      // Raw fields 29 and 30 are O2 trigger codes; codes other than 0 to 2 pass through as they
      // are.
      if(o2TriggerMap.containsKey(rawValues[29])){
    	  DBcolumns[31] = o2TriggerMap.get(rawValues[29]);
      }
      else{
    	  DBcolumns[31] = rawValues[29];
      }
      if(o2TriggerMap.containsKey(rawValues[30])){
    	  DBcolumns[32] = o2TriggerMap.get(rawValues[30]);
      }
      else{
    	  DBcolumns[32] = rawValues[30];
      }
      DBcolumns[33] = rawValues[35];
      DBcolumns[34] = rawValues[33];
      DBcolumns[35] = rawValues[34];
      DBcolumns[36] = rawValues[37];
      // The last ten columns hold device context looked up by serial and start time; getDeviceInfo
      // returns site before user, so its indexes 0 and 1 are swapped here.
      int indexOfStandard = 37;
      DBcolumns[indexOfStandard + 0] = deviceInfo[1]; //User
      DBcolumns[indexOfStandard + 1] = deviceInfo[0]; //Site
      DBcolumns[indexOfStandard + 2] = deviceInfo[2]; //Facility
      DBcolumns[indexOfStandard + 3] = deviceInfo[3]; //Department
      DBcolumns[indexOfStandard + 4] = deviceInfo[4]; //Area
      DBcolumns[indexOfStandard + 5] = deviceInfo[5]; //Location
      DBcolumns[indexOfStandard + 6] = deviceInfo[6]; //Manufacturer
      DBcolumns[indexOfStandard + 7] = deviceInfo[7]; //Calibration due date
      DBcolumns[indexOfStandard + 8] = deviceInfo[8]; //fill age limit
      DBcolumns[indexOfStandard + 9] = deviceInfo[9]; //fill time shift
    }
    else
    {
      DBcolumns = null;
    }
    return DBcolumns;
  }
  
  @Override
protected String getDeleteSQLForUniqueRecord() {

    // Identifies a stored copy of an event by serial, start, type, channel and duration.
    String deleteSQL = "DELETE FROM WREvents WHERE SerialNumber=? AND StartTime=? AND EventType=? AND EventChannel=? AND Duration=?";
	return deleteSQL;
  }
  
  @Override
protected void setPreparedStatementForUniqueRecord(
		PreparedStatement preparedStatement, String[] rowValue)
		throws SQLException {
	
	// Binds row positions 0, 1, 4, 5 and 6 as built by getEventRow, so any reordering there must
	// be mirrored here; position 4 holds the translated event type, not the raw code.
	preparedStatement.setString(1, rowValue[0]);  //SN
	preparedStatement.setString(2, rowValue[1]);  //Start
	preparedStatement.setString(3, rowValue[4]);  //Type
	preparedStatement.setString(4, rowValue[5]);  //Channel
	preparedStatement.setString(5, rowValue[6]);  //Duration
  
  }
}
