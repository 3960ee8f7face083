/*
 * Turns CSV lines read from a Reader into device-user rows shaped by the DeviceUsers table
 * definition. extractDataModel calls preValidate to check the mapping and start row, then copies
 * mapped CSV values into each row's table slots and normalises device type and status. Each row
 * then goes through postValidate, gets fixed start and end dates, and is passed to fillNullData.
 * recordExists compares a finished row with a stored record whose first element is skipped.
 */
package com.raldavo.fm.io;

import au.com.bytecode.opencsv.CSVReader;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.device.DeviceSettings;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.FMStringUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeviceUserCSVFileImporter extends DeviceUserImporter {
  private static Logger log = Logger
      .getLogger(DeviceUserCSVFileImporter.class);

  /**
   * Maps a table column name to a 1-based CSV column position; table columns with no entry leave
   * their slot null.
   */
  private Map<String, Integer> columnMap;

  private Reader reader;

  /**
   * 1-based number of the first CSV line to import; earlier lines are read but skipped, and
   * preValidate rejects values of zero or less.
   */
  private int rowNumber;

  public static final int DEVICE_STATUS_ROW_NUMBER = 5;

  public static final int START_DATE_ROW_NUMBER = 1;

  public static final int END_DATE_ROW_NUMBER = 2;

  public static final int DEVICE_TYPE_ROW_NUMBER = 4;

  public static final int SERIALNUMBER_ROW_NUMBER = 0;
  
  public static final int DEVICE_USERS_ROW_COUNT = 14;
  
  public DeviceUserCSVFileImporter(Reader reader,
      Map<String, Integer> columnMap, int rowNumber) {
    this.reader = reader;
    this.columnMap = columnMap;
    this.rowNumber = rowNumber;
  }

  @Override
  public ArrayList<String[]> extractDataModel() throws FMApplicationException {
    ArrayList<String[]> dataModel = new ArrayList<String[]>();
    CSVReader csvReader = new CSVReader(this.reader);
    try {
      preValidate();
      // Only the even entries of the definition are used as column names, so a row has half as
      // many slots, e.g. 28 entries give 14 fields.
      String[] columns = DBTableMgr.getTableColumnDefinitions("DeviceUsers");
      int lineNumber = 0;
      String[] values;
      while ((values = csvReader.readNext()) != null) {
        lineNumber++;
        if (lineNumber >= this.rowNumber) {
          String[] row = new String[columns.length / 2];
          for (int i = 0; i < row.length; i++) {
            Integer mappingNumber = columnMap.get(columns[2 * i]);
            if (mappingNumber != null) {
              // A mapping beyond the end of a short line yields an empty value, e.g. position 9 on
              // an 8-value line gives "".
              if (mappingNumber.intValue() > values.length) {
                row[i] = "";
              } else {
                row[i] = values[(mappingNumber.intValue() - 1)].trim();
                row[i] = FMStringUtil.stripQuotes(row[i]);
              }
            }

            // The default value of Status Equal Active
            if ((i == DEVICE_STATUS_ROW_NUMBER) && row[DEVICE_STATUS_ROW_NUMBER] == null) {
              // Only an unmapped status becomes active, an empty mapped value stays empty.
              row[i] = Report.ST_ACTIVE;
            }

            // valid DeviceType
            if (i == DEVICE_TYPE_ROW_NUMBER && !Devices.getDeviceNames().contains(row[DEVICE_TYPE_ROW_NUMBER])) {
              row[i] = "";              
            }
          }
          // Runs before the dates are overwritten and fillNullData is called, so it sees the raw
          // status; an invalid status throws and aborts the whole import, not just this line.
          postValidate(row, lineNumber);
          row[START_DATE_ROW_NUMBER] = "2000-01-01";
          row[END_DATE_ROW_NUMBER] = "2099-12-31";
          fillNullData(row);
          dataModel.add(row);
        }
        // stop reading once the line limit has been passed
        if (lineNumber > CSVFileViewer.maxLines) {
          break;
        }
      }
      if (lineNumber == 0) {
        throw new FMApplicationException(
            "DeviceUserCSVFileImporter.NothingToImport");
      }

      // Reached when every line came before rowNumber, e.g. rowNumber 5 on a 3-line file.
      if (dataModel.isEmpty()) {
        throw new FMApplicationException(
            "DeviceUserCSVFileImporter.NoNewerRecordToImport");
      }
    } catch (IOException e) {
      // A read error is logged and fails the import; no partial rows are returned.
      log.error("Could not read CSV file", e);
      throw new FMApplicationException(
          "DeviceUserCSVFileImporter.NothingToImport");
    } finally {
      if (csvReader != null)
        try {
          csvReader.close();
        } catch (IOException e) {
          log.error("can not close reader");
        }
    }
    return dataModel;
  }

  /**
   * Compares row[i] with deviceUser.get(i + 1), skipping the stored record's first element; an
   * empty record never matches.
   */
  public static boolean recordExists(String[] row, ArrayList<String> deviceUser) {
    boolean recordExists = true;
    if (!deviceUser.isEmpty()) {
      for (int i = 0; i < row.length; i++) {
        if (!row[i].equals(deviceUser.get(i + 1))) {
          return false;
        }
      }
    } else {
      recordExists = false;
    }
    return recordExists;
  }

  private void postValidate(String[] row, int lineNumber)
      throws FMApplicationException {
    StringBuffer message = new StringBuffer();
    // validate device status
    String deviceStatuses[] = DeviceSettings.getDeviceStatuses();
    ArrayList<String> lowercaseDeviceStatus = new ArrayList<String>();
    for (int i = 0; i < deviceStatuses.length; i++)
      lowercaseDeviceStatus.add(deviceStatuses[i].toLowerCase(Locale.US));

    for (int i = 0; i < deviceStatuses.length; i++) {
      message.append(deviceStatuses[i]);
      if (i != deviceStatuses.length - 1) {
        message.append(", ");
      }
    }

    // A null or empty status is not checked.
    if (row[DEVICE_STATUS_ROW_NUMBER] != null && row[DEVICE_STATUS_ROW_NUMBER].length() > 0) {
      List<String> status = Arrays.asList(deviceStatuses);
      if (!status.contains(row[DEVICE_STATUS_ROW_NUMBER])) {
        String inputStatus = row[DEVICE_STATUS_ROW_NUMBER].toLowerCase(Locale.US);
        if (!lowercaseDeviceStatus.contains(inputStatus))
          throw new FMApplicationException(
              "DeviceUserCSVFileImporter.DeviceStatusNotValid", new String[] {
                  String.valueOf(lineNumber), message.toString()});

        // A status that differs only in case is replaced by the listed spelling at the same index.
        row[DEVICE_STATUS_ROW_NUMBER] = status.get(lowercaseDeviceStatus.indexOf(inputStatus));
      }
    }
  }

  private void preValidate() throws FMApplicationException {
    if (columnMap.get("SerialNumber") == null) {
      throw new FMApplicationException(
          "DeviceUserCSVFileImporter.SerialNumberNoMapping");
    }
    if (rowNumber <= 0) {
      throw new FMApplicationException("PositiveIntegerRowNumber");
    }
  }
}
