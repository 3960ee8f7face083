/*
 * Converts an MX instrument log into rows of the MXDataLog table, keeping a separate database for
 * each serial number. update deletes the previous output file, runs the external converter unless
 * noCvt is set, and passes the output to addToDB; mapRow turns each CSV line of that output into
 * one table row. Whenever the serial number in a line's first field changes, mapRow commits and
 * registers the previous device and opens the next device's database and inserter; update does the
 * same for the last device and then clears lastSN. The lookup maps built in init translate the
 * coded fields into localized text.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.database.DatalogDatabaseRepository;
import com.raldavo.fm.database.DeviceDatalogDatabaseImpl;
import com.raldavo.fm.model.SecurityModel;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class MXIntelliDoXLogUpdater extends Updater
{
  /**
   * Suffix of the converter's output file; update puts dockSN in front, so dockSN "ABC" gives
   * "ABCMXd.fm".
   */
  private static final String MXDataLogFile = "MXd.fm";
  public static final String DOCK = "MXDD2F";
  /**
   * Static, so all instances share it, and each constructor reloads it through init; mapRow takes
   * half its length as the column count, so it holds two entries per column.
   */
  private static String MXDcolumns[];
  public static final String MXD2F = "MXD2F";
  public static final String MXID2F = "MXID2F";
  /**
   * Passed to runConverter as the conversion to run; the constructors that take no type use
   * MXID2F.
   */
  private String conversionType;
  private Map<String, String> cmdTypeMap;
  private Map<String, String> statMap, unitEventMap, sensorEventMap;
  private Map<String, String> mscStatusMap, unitOptionsMap, languageMap;
  private Map<String, String> sensorOptMap, eventStatusMap;
  private Map<Integer, String> sensorMap;
  /**
   * Serial number of the device whose database is open; "" means none has been opened yet in this
   * run.
   */
  private String lastSN = "";
  /**
   * Separate from the Database given to the constructors: it stays null until mapRow opens a
   * device database, and then always refers to the most recent one.
   */
  private Database db;
  /**
   * When true, update neither deletes the old output nor runs the converter, so an existing output
   * file is read as it is.
   */
  private boolean noCvt = false;

  public MXIntelliDoXLogUpdater(Database db) throws SQLException
  {
    super(db);
    conversionType = MXID2F;
    init();
  }

  public MXIntelliDoXLogUpdater(Database db, String conversionType) throws SQLException
  {
    super(db);
    this.conversionType = conversionType;
    init();
  }

  public MXIntelliDoXLogUpdater() throws SQLException
  {
    conversionType = MXID2F;
    init();
  }

  /**
   * Only used for testing.
   * @param db
   * @param cvt
   * @throws SQLException 
   */
  public MXIntelliDoXLogUpdater(Database db, boolean cvt) throws SQLException
  {
    super(db);
    noCvt = cvt;
    init();
  }

  /**
   * Must run before any line is mapped, because mapRow relies on MXDcolumns and every lookup map.
   * On IOException only an error is logged, and MXDcolumns keeps its previous value (null on the
   * first load).
   */
  private void init()
  {
    try
    {
      MXDcolumns = DBTableMgr.getTableColumnDefinitions("MXDataLog");
    }
    catch (IOException e)
    {
      log.error("Error loading column definition file!", e);
    }
    initCmdTypeMap();
    initStatMap();
    initUnitEventMap();
    initMscStatusMap();
    initUnitOptionsMap();
    initLanguageMap();
    initSensorOptMap();
    initSensorEventMap();
    initEventStatusMap();
    initSensorMap();
  }

  @Override
  public String update(String inputFile) throws SQLException
  {
    // An empty dockSN makes the output file plain "MXd.fm".
    return (update(inputFile, ""));
  }

  /**
   * Returns "cvtRunError" if the output directory is missing, the converter's result if that
   * result is not "good", and otherwise the result of addToDB.
   */
  public String update(String inputFile, String dockSN) throws SQLException
  {
    log.info("MXLogConverter about to update MX Data logs for:" + inputFile);
    String outFile = dockSN + MXDataLogFile;
    File od = new File(CvtProcRunner.outDir);
    // The old output is deleted before converting so that addToDB reads only what this run writes.
    if (!noCvt)
    {
      File mcd = new File(od, outFile);
      if (mcd.exists())
        mcd.delete();
    }

    if (!od.exists())
    {
      log.error("output directory doesn't exist:" + CvtProcRunner.outDir);
      return ("cvtRunError");
    }

    if (!noCvt)
    {
      String cvtResult = runConverter(conversionType, inputFile, outFile);
      if (!cvtResult.equals("good"))
        return (cvtResult);
    }

    String result = addToDB(outFile);
    // mapRow commits and registers each device when the serial number changes, so the last
    // device's rows are committed and registered here.
    if (numRowsAdded > 0)
    {
      addDevice(lastSN, Devices.getText(Devices.MX));
      if (db != null)
      {
        db.commit();
        Devices.enableDevice(Devices.MX);
      }


      DeviceDatalogDatabaseImpl.updateContentsFile(db, Devices.getText(Devices.MX), lastSN);
    }

    // Clearing lastSN makes the first line of the next run open a fresh database without
    // committing or registering this device a second time.
    lastSN = "";
    return (result);
  }

  /**
   * Chooses one of three layouts from the log type in field 2: "IE" unit events, "SE" sensor
   * events, and readings lines for everything else. Event rows fill only columns 0 to 3, and a
   * skipped protect event returns null.
   */
  @Override
  protected String[] mapRow(String csvLine) throws SQLException
  {
    // Fields are positional. The negative limit keeps trailing empty fields.
    String raw[] = csvLine.split(",", -1);
    log.debug("MX datalog line:" + csvLine);
    // On a change of serial number, the previous device's rows are committed and the device is
    // registered before db and di are replaced. The new inserter is prepared with an index on
    // LogTime.
    if (!lastSN.equals(raw[0]))
    {
      if (lastSN != "" && db != null) {
        db.commit();
        addDevice(lastSN, Devices.getText(Devices.MX));
        DeviceDatalogDatabaseImpl.updateContentsFile(db, Devices.getText(Devices.MX), lastSN);
      }
      lastSN = raw[0];
      db = DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(Devices.getText(Devices.MX), lastSN);
      di = new DatabaseInserter(db);
      di.prepare("MXDataLog", MXDcolumns, DBTableMgr.getConstraints("MXDataLog"), "LogTime_idx", new String[] { "LogTime" });
    }

    // For example, 118 definition entries give 59 columns, exactly the number a readings line
    // fills.
    int numColumns = MXDcolumns.length / 2;
    String row[] = new String[numColumns];

    // i indexes both raw and row, because fields map one to one onto columns. In row[i] =
    // raw[i++], the left index is evaluated before the increment, so both sides use the same i.
    int i = 0;
    row[i] = raw[i++]; // SN
    row[i] = raw[i++]; // LogTime

    // An unrecognised log type maps to null in column 2.
    String logType = raw[i];
    row[i++] = cmdTypeMap.get(logType); // Logtype

    // instrument event or notes
    if (logType.startsWith("IE"))
    {
      // raw[3] holds the event code. Instrument-error and new-location codes carry a detail in
      // raw[4], which is appended after a colon: "NL" with "Bay2" gives the NewLocation text
      // followed by ":Bay2".
      String event = unitEventMap.get(raw[i]);
      if (raw[i].startsWith("IE") || raw[i].startsWith("NL"))
        event += ":" + raw[i + 1];
      row[i] = event;
      // The event was written to column 3, so every later column is cleared.
      for (int col = 4; col < numColumns; col++)
        row[col] = null;
      return (row);

    }
    else if (logType.startsWith("SE"))
    {
      // raw[3] is a sensor index from 0 to 7; text that is not a number throws
      // NumberFormatException.
      int sensor = Integer.parseInt(raw[i++]);
      String event = sensorMap.get(sensor);

      // Skip protect events when the system config setting is 0
      if ((SecurityModel.getSystemConfigSetting() == 0) && (raw[i].equals("OL") || raw[i].equals("RP") || raw[i].equals("O2")))
        return (null);

      // The text is built as sensor name + event + two status fields. Fields "1","B","P","0" give
      // the CO text, a space, the BumpChecking text, " Pass" and "". A code missing from a map
      // adds "null".
      event += sensorEventMap.get(raw[i++]);
      event += eventStatusMap.get(raw[i++]);
      event += eventStatusMap.get(raw[i]);
      log.debug("Sensor Event:" + sensor + " event:" + event);
      // The column is written as a literal 3, because i has moved on to 6 by this point.
      row[3] = event;
      for (int col = 4; col < numColumns; col++)
        row[col] = null;
      return (row);
    }
    // Readings line: raw[3] is "code:misc". The limit of 2 keeps every later colon in status[1],
    // so "L:PD:B" becomes the LowAlarm text plus " (PumpDisabled; LowBattery)". A field with no
    // colon has no status[1], so the line throws ArrayIndexOutOfBoundsException.
    String status[] = raw[i].split(":", 2); // unit status
    row[i] = statMap.get(status[0]);
    log.debug("raw unit status:" + raw[i] + " 0:" + status[0] + " 1:" + status[1] + " sz:" + status.length);
    if (!status[1].equals("-"))
      row[i] += " (" + mapListing(status[1], mscStatusMap) + ")";
    i++;

    // Record status for 4 sensors 
    for (int sensor = 0; sensor < 4; sensor++)
    {
      // Each sensor block has a "code:latch" status, a reading and two raw fields, and sensors 0
      // and 1 add two more floats. That makes 6, 6, 4 and 4 fields, 20 in all.
      log.debug("record statuses for sensor:" + sensor);
      // A latch flag of "1" appends the latched text: "H:1" gives the HighAlarm text plus "
      // (latched)".
      status = raw[i].split(":");
      log.debug("row:" + i + " sensor:" + sensor + " sensor status:" + raw[i] + ", " + status.length);
      row[i] = statMap.get(status[0]);
      if (status[1].equals("1"))
        row[i] += " (" + msgResource.getMessage("latched") + ")";
      i++;
      // A reading that is not a number is stored as null rather than as its raw text.
      row[i] = validateFloat(raw[i++]); // sensor reading

      if (sensor < 2)
      {
        row[i] = validateFloat(raw[i++]);
        row[i] = validateFloat(raw[i++]);
      }
      row[i] = raw[i++];
      row[i] = raw[i++];
    }
    // A list of codes such as "SP:LL" becomes "SensorPredict; LocationLogging" in localized text.
    row[i] = mapListing(raw[i++], unitOptionsMap); // unitOptions
    row[i] = raw[i++]; // daylightsaving

    // Codes 0 to 4 and "-" are known; any other code leaves the column null.
    row[i] = languageMap.get(raw[i++]);

    // Record settings for 4 sensors
    for (int sensor = 0; sensor < 4; sensor++)
    {
      log.debug("record settings for sensor:" + sensor);
      // Settings blocks have 9 fields for sensors 0 and 1 and 5 fields for sensors 2 and 3, 28 in
      // all.
      row[i] = mapListing(raw[i++], sensorOptMap); // sensorOptions
      row[i] = raw[i++]; // pre alarm setpoint
      row[i] = raw[i++]; // hi alarm setpoint
      if (sensor < 2)
      {
        row[i] = raw[i++];
        row[i] = raw[i++];
        row[i] = raw[i++];
        row[i] = raw[i++];
      }
      row[i] = raw[i++];
      row[i] = raw[i++];
    }
    // A readings line fills 59 columns (4 + 20 + 3 + 28 + 4), so the column definitions must
    // declare at least that many.
    row[i] = raw[i++]; // location
    row[i] = raw[i++];
    row[i] = raw[i++];
    row[i] = raw[i++];

    return (row);

  }

  /**
   * Splits the list on ':' and concatenates the mapped texts, each of which ends in "; ", then
   * cuts the final two characters. "-" maps to "" and so yields "". An unknown code makes concat
   * throw NullPointerException.
   */
  private String mapListing(String listing, Map<String, String> mapping)
  {
    String sItems[] = listing.split(":");
    String result = "";
    for (int item = 0; item < sItems.length; item++)
      result = result.concat(mapping.get(sItems[item]));
    if (!result.equals(""))
      result = result.substring(0, result.length() - 2); // chop off "; "
    return (result);
  }

  /**
   * Readings that fail the isFloat test become null instead of being stored as text.
   */
  private String validateFloat(String value)
  {
    if (!isFloat(value))
      return (null);
    return (value);
  }

  /**
   * Keys are the log-type codes found in field 2 of each line.
   */
  private void initCmdTypeMap()
  {
    cmdTypeMap = new HashMap<>();
    cmdTypeMap.put("R", msgResource.getMessage("Readings"));
    cmdTypeMap.put("IE", msgResource.getMessage("UnitEvent"));
    cmdTypeMap.put("SE", msgResource.getMessage("SensorEvent"));
  }

  /**
   * Used for both the unit status and each sensor status; "-" means no status and gives empty
   * text.
   */
  private void initStatMap()
  {
    statMap = new HashMap<>();
    statMap.put("Z", msgResource.getMessage("AutoZeroing"));
    statMap.put("SP", msgResource.getMessage("Spanning"));
    statMap.put("E", msgResource.getMessage("Error"));
    statMap.put("AE", msgResource.getMessage("ErrorAcked"));
    statMap.put("L", msgResource.getMessage("LowAlarm"));
    statMap.put("AL", msgResource.getMessage("LowAlarmAcked"));
    statMap.put("T", msgResource.getMessage("TWAAlarm"));
    statMap.put("S", msgResource.getMessage("STELAlarm"));
    statMap.put("H", msgResource.getMessage("HighAlarm"));
    statMap.put("M", msgResource.getMessage("MultiAlarm"));
    statMap.put("-", "");
  }

  private void initUnitEventMap()
  {
    unitEventMap = new HashMap<>();
    unitEventMap.put("PU", msgResource.getMessage("PowerUp"));
    unitEventMap.put("MS", msgResource.getMessage("ManualShutdown"));
    unitEventMap.put("AS", msgResource.getMessage("AutomaticShutdown"));
    unitEventMap.put("IE", msgResource.getMessage("InstrumentError"));
    unitEventMap.put("ID", msgResource.getMessage("IRDownload"));
    unitEventMap.put("TC", msgResource.getMessage("DateTimeChange"));
    unitEventMap.put("NL", msgResource.getMessage("NewLocation"));
    unitEventMap.put("-", "");
  }

  /**
   * The three protect codes have fixed English text. mapRow drops these events entirely when the
   * system config setting is 0.
   */
  private void initSensorEventMap()
  {
    sensorEventMap = new HashMap<>();

    sensorEventMap.put("T", msgResource.getMessage("Testing"));
    sensorEventMap.put("B", msgResource.getMessage("BumpChecking"));
    sensorEventMap.put("Z", msgResource.getMessage("Zeroing"));
    sensorEventMap.put("S", msgResource.getMessage("Spanning"));
    sensorEventMap.put("OL", "OL Protect");
    sensorEventMap.put("RP", "Ramp Protect");
    sensorEventMap.put("O2", "O2 Protect");
    sensorEventMap.put("-", "");
  }

  /**
   * Every value except "-" ends in "; ", because mapListing removes the last two characters of the
   * joined list.
   */
  private void initMscStatusMap()
  {
    mscStatusMap = new HashMap<>();
    mscStatusMap.put("PD", msgResource.getMessage("PumpDisabled") + "; ");
    mscStatusMap.put("PA", msgResource.getMessage("PumpAlarm") + "; ");
    mscStatusMap.put("B", msgResource.getMessage("LowBattery") + "; ");
    mscStatusMap.put("CD", msgResource.getMessage("Charged") + "; ");
    mscStatusMap.put("CG", msgResource.getMessage("Charging") + "; ");
    mscStatusMap.put("-", "");
  }

  private void initUnitOptionsMap()
  {
    unitOptionsMap = new HashMap<>();
    unitOptionsMap.put("FBT", msgResource.getMessage("ForceBlock") + "; ");
    unitOptionsMap.put("SP", msgResource.getMessage("SensorPredict") + "; ");
    unitOptionsMap.put("LL", msgResource.getMessage("LocationLogging") + "; ");
    unitOptionsMap.put("ST", msgResource.getMessage("Stealth") + "; ");
    unitOptionsMap.put("SF", msgResource.getMessage("Safe") + "; ");
    unitOptionsMap.put("LA", msgResource.getMessage("LatchAlarms") + "; ");
    unitOptionsMap.put("SL", msgResource.getMessage("SafetyLock") + "; ");
    unitOptionsMap.put("CL", msgResource.getMessage("CalLock") + "; ");
    unitOptionsMap.put("FB", msgResource.getMessage("ForceBump") + "; ");
    unitOptionsMap.put("FC", msgResource.getMessage("ForceCal") + "; ");
    unitOptionsMap.put("CB", msgResource.getMessage("ConfidenceBeep") + "; ");
    unitOptionsMap.put("-", "");
  }

  private void initLanguageMap()
  {
    languageMap = new HashMap<>();
    languageMap.put("0", msgResource.getMessage("English"));
    languageMap.put("1", msgResource.getMessage("French"));
    languageMap.put("2", msgResource.getMessage("German"));
    languageMap.put("3", msgResource.getMessage("Spanish"));
    languageMap.put("4", msgResource.getMessage("Portuguese"));
    languageMap.put("-", "");
  }

  private void initSensorOptMap()
  {
    sensorOptMap = new HashMap<>();
    sensorOptMap.put("SD", msgResource.getMessage("SensorDisabled") + "; ");
    sensorOptMap.put("AZ", msgResource.getMessage("AutoZero") + "; ");
    sensorOptMap.put("LA", msgResource.getMessage("LowAlarmAck") + "; ");
    sensorOptMap.put("OS", msgResource.getMessage("OverSpan") + "; ");
    sensorOptMap.put("CH", msgResource.getMessage("%CH4") + "; ");
    sensorOptMap.put("-", "");
  }

  /**
   * Used for both status fields of a sensor event; the leading space or bracket lets the values be
   * appended straight onto the event text.
   */
  private void initEventStatusMap()
  {
    eventStatusMap = new HashMap<>();
    eventStatusMap.put("P", " " + msgResource.getMessage("Pass"));
    eventStatusMap.put("F", " " + msgResource.getMessage("Fail"));
    eventStatusMap.put("1", " (" + msgResource.getMessage("IR") + ")");
    eventStatusMap.put("0", "");
    eventStatusMap.put("N", "");
    eventStatusMap.put("U", "");
  }

  /**
   * Keyed by the parsed sensor index; each name ends in a space so that the event text can follow
   * it directly.
   */
  private void initSensorMap()
  {
    sensorMap = new HashMap<>();
    sensorMap.put(0, msgResource.getMessage("H2S") + " ");
    sensorMap.put(1, msgResource.getMessage("CO") + " ");
    sensorMap.put(2, msgResource.getMessage("O2") + " ");
    sensorMap.put(3, msgResource.getMessage("LEL") + " ");
    sensorMap.put(4, msgResource.getMessage("Battery") + " ");
    sensorMap.put(5, msgResource.getMessage("Temperature") + " ");
    sensorMap.put(6, msgResource.getMessage("Pressure") + " ");
    sensorMap.put(7, msgResource.getMessage("Pump") + " ");
  }

  /**
   * Deletes the rows whose first four columns match, in the device database most recently opened
   * by mapRow, and returns the number of rows removed. The statement and connection are closed
   * even when execution throws.
   */
  @Override
  public int deleteRow(String[] row) throws SQLException
  {
    int numberUpdated = 0;
    PreparedStatement preparedStatement = null;
    Connection connection = null;
    String sql = "DELETE FROM MXDataLog WHERE SerialNumber=? AND LogTime=? AND LogType=? AND UnitStatus=?";
    try
    {
      connection = db.getConnection();
      preparedStatement = connection.prepareStatement(sql);
      preparedStatement.setString(1, row[0]);
      preparedStatement.setString(2, row[1]);
      preparedStatement.setString(3, row[2]);
      preparedStatement.setString(4, row[3]);
      numberUpdated = preparedStatement.executeUpdate();
    }
    finally
    {
      closeStatement(preparedStatement, connection);
    }
    return numberUpdated;
  }

  private static final int UNIT_STAT_COL = 3;
}
