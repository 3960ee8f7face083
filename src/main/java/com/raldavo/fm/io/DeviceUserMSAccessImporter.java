/*
 * Reads device users from an Access database file through MSAccessDao and normalizes each row into
 * the import data model. In each row, column 4 (device type) is replaced by its display text and
 * column 5 (status) is kept only if it is a known device status; otherwise either field is
 * blanked. fillNullData then finishes the row. A message-keyed FMApplicationException signals that
 * there was nothing to import.
 */
package com.raldavo.fm.io;

import com.raldavo.fm.dao.MSAccessDao;
import com.raldavo.fm.device.DeviceSettings;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.FMApplicationException;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class DeviceUserMSAccessImporter extends DeviceUserImporter {

	private static Logger log = Logger.getLogger(DeviceUserMSAccessImporter.class);
	private String MSAccessFileLocation;

	public DeviceUserMSAccessImporter(String MSAccessFileLocation) {
		this.MSAccessFileLocation = MSAccessFileLocation;

	}

	public ArrayList<String[]> extractDataModel() throws FMApplicationException {
		ArrayList<String[]> dataModel = new ArrayList<String[]>();
		// A new DAO is created on each call, using the file path given at construction.
		MSAccessDao dao = new MSAccessDao(MSAccessFileLocation);
		ArrayList<String[]> fm1Data = dao.findAllDeviceUsers();
		// An empty result is reported as an error rather than returned as an empty model.
		if( fm1Data.isEmpty() ) {
			throw new FMApplicationException("DeviceUserCSVFileImporter.NothingToImport");
		}

		for (String[] row : fm1Data) {
			//Device Type
			Integer deviceID = Devices.getDeviceID(row[4]);
			if(deviceID != null) {
				row[4] = Devices.getText(deviceID.intValue());
			}else {
				row[4] = "";
			}
			
			//Device Status
			String[] deviceStatuses = DeviceSettings.getDeviceStatuses();
			// Trimmed first, then matched exactly against the known statuses through
			// List.contains.
			String deviceStatus = row[5].trim();
			
			if(Arrays.asList(deviceStatuses).contains(deviceStatus)) {
				row[5] = deviceStatus;
			} else {
				row[5] = ""; 
			}
			fillNullData(row);
			dataModel.add(row);
		}
		if( dataModel.isEmpty() ) {
			throw new FMApplicationException("DeviceUserCSVFileImporter.NoNewerRecordToImport");
		}
		
		return dataModel;
	}
}
