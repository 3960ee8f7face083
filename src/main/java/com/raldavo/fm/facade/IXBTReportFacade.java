/*
 * Builds a usage and exposure report for one gas-detection instrument, identified by serial
 * number, over a time range; returns the figures and also writes them to a CSV file. The public
 * method loads valid-reading and blanking thresholds from a properties file, reads the device's
 * datalog rows once, and reads its session rows grouped by device session id. It turns each
 * session row into one operation map of on/off times, first alarm, peak readings and alarm
 * setpoints, while building report-wide alarm counts, valid-reading counts and calibration dates.
 * Operations are then filtered and bucketed by duration, and the counts are packed into a
 * fixed-index array. writeToCSV renders every section from those same maps; two private helpers
 * select one operation's datalog rows and add a peak only when it beats its blanking threshold.
 */
package com.raldavo.fm.facade;

import au.com.bytecode.opencsv.CSVWriter;

import com.raldavo.fm.dao.DatalogDao;
import com.raldavo.fm.dao.IXDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatalogDatabaseRepository;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.IXSessionLogUpdater;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;

public class IXBTReportFacade {
	/**
	 * Class-wide logger; failures it records, such as closing the thresholds stream or an
	 * unparseable datalog timestamp, are logged rather than thrown.
	 */
	static Logger  log = Logger.getLogger("BTReportFacade");
	
	static ResourceLocator msgResource = MessageResourceFactory.getDatabaseMessageResource();

	/**
	 * Returns a five-element array: index 0 the int[15] counts, 1 the list of operation maps, 2
	 * the earliest calibration date, 3 the calibration due date, 4 the path of the CSV written.
	 * Any failure, such as a missing property, an unparseable number or date, or an out-of-range
	 * column, surfaces as FMApplicationException.
	 */
	public Object[] generateBTReportForSNAndStartDateAndEndDate(String sn, String startTime, String endTime, String operatorName, String operatorId) throws FMApplicationException {
		Object[] returnValue = new Object[5];
		
		FileInputStream fileInputStream = null;
		try {
			// The same configured directory holds the thresholds file read here and the reports
			// folder used by writeToCSV.
			String dir = Util.getApplicationProperties("database.application.definition.dir");
			
			//read LEL, CO and H2S valid reading thresholds from property file
			Properties thresholds = new Properties();
			// Opened outside try-with-resources, so the finally block below is what closes it.
			fileInputStream = new FileInputStream(new File(dir, "valid_reading_threshold.properties"));
			thresholds.load(fileInputStream);
			
			// Double.valueOf throws on a missing key (null) or a non-numeric value, and the
			// generic catch turns that into FMApplicationException.
			double lelValidReadingThreshold = Double.valueOf(thresholds.getProperty("Flammable_ValidReading_Threshold"));
			double coValidReadingThreshold = Double.valueOf(thresholds.getProperty("CO_ValidReading_Threshold"));
			double h2sValidReadingThreshold = Double.valueOf(thresholds.getProperty("H2S_ValidReading_Threshold"));
			
			//operations to be reported on.
			ArrayList<Map<String, String>> operations = new ArrayList<>();
			
			//summary data
			int numberOfValidLELReading = 0, numberOfValidCOReading = 0,numberOfValidH2SReading = 0, numberOfLELAlarms = 0,
					numberOfO2LowAlarms = 0, numberOfO2HighAlarms = 0,numberOfCOAlarms = 0, numberOfCOSTELAlarms = 0, numberOfCOTWAAlarms = 0,
					numberOfH2SAlarms = 0, numberOfH2SSTELAlarms = 0, numberOfH2STWAAlarms = 0;
			
			//read blanking thresholds from property file
			double lelBlankingThresold = Double.valueOf(thresholds.getProperty("Flammable_Blanking_Threshold"));
			double coBlankingThresold = Double.valueOf(thresholds.getProperty("CO_Blanking_Threshold"));
			double coStelBlankingThresold = Double.valueOf(thresholds.getProperty("CO_STEL_Blanking_Threshold"));
			double coTWABlankingThresold = Double.valueOf(thresholds.getProperty("CO_LTEL_Blanking_Threshold"));
			double h2sBlankingThresold = Double.valueOf(thresholds.getProperty("H2S_Blanking_Threshold"));
			double h2sStelBlankingThresold = Double.valueOf(thresholds.getProperty("H2S_STEL_Blanking_Threshold"));
			// Each peak variable below starts at its blanking threshold, so a peak only moves, and
			// is later reported, when a reading is strictly above that threshold.
			double h2sTWABlankingThresold = Double.valueOf(thresholds.getProperty("H2S_LTEL_Blanking_Threshold"));
			
			//init peak reading variables for each operation
			double lelPeakReading = lelBlankingThresold, o2PeakReadingLow = 100, o2PeakReadingHigh = 0,
					coPeakReading = coBlankingThresold, coSTELPeakReading = coStelBlankingThresold,
					coTWAPeakReading = coTWABlankingThresold, h2sPeakReading = h2sBlankingThresold,
					h2sSTELPeakReading = h2sStelBlankingThresold, h2sTWAPeakReading = h2sTWABlankingThresold;
			
			
			//get datalogs for device
			DatalogDao datalogDao = new DatalogDao(DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(Devices.getText(Devices.IX), sn));
			// Loaded once for the whole range; each operation later filters this list by session
			// id and its own on/off times instead of querying again.
			List<String[]> datalogs = datalogDao.getIXDatalogByStarttimeAndEndtime(startTime, endTime);
			
			Database database = Database.getInstance();
			// Session rows come back keyed by device session id, one String[] per operation; the
			// code reads on time at index 0, off time at 1, gas names at odd indexes 3 to 13 of
			// the first row, and from index 35 onward calibration pairs and setpoints.
			IXSessionLogUpdater ixSessionLogUpdater = new IXSessionLogUpdater(database, sn);
			//get sessions info for device with sn
			Map<String, List<String[]>> sessionInfoForSN = ixSessionLogUpdater.getSessionInfoForSN(sn, startTime, endTime);
			
			//init earliest calibration
			Date earliestCalDate = new Date();
			
			//init last calibration
			Calendar instance = Calendar.getInstance();
			// Latest calibration starts at a fixed past baseline so any later parsed calibration
			// date replaces it, while the earliest calibration starts at the current time for the
			// opposite reason.
			instance.set(Calendar.YEAR, 2000);
			instance.set(Calendar.MONTH, Calendar.JANUARY);
			instance.set(Calendar.DATE, 1);
			Date latestCal = instance.getTime();
			
			
			//init next calibration
			Date calDueDate = new Date();
			
			// Declared outside the session loop, so a gas-to-channel mapping found in one session
			// stays in the map for later sessions unless it is overwritten.
			HashMap<String, Integer> gasNameChannelIdMap = new HashMap<>();
			
			//gases to report on
			ArrayList<String> gasToReportOn = new ArrayList<>();
			// Only these four gas names get channel ids, first-alarm entries and report columns;
			// alarm counting below compares the names directly.
			gasToReportOn.add("CO");
			gasToReportOn.add("H2S");
			gasToReportOn.add("LEL");
			gasToReportOn.add("O2");
			
			//now extract gas alarms and datalogs for each operation
			for(String deviceSessionId : sessionInfoForSN.keySet()) {
				// Only the first row of each session is used to map gases to channels, so every
				// row of a session is taken to share its channel layout.
				List<String[]> list = sessionInfoForSN.get(deviceSessionId);
				String[] row = list.get(0);
				//get corresponding channelId for known gases
				for(int i = 3; i < 15; i +=2) {
					// Gas names sit at odd indexes, one per channel; (i - 1) / 2 gives channels 1
					// to 6, e.g. a name at index 7 maps to channel 3.
					String gasName = row[i];
					if(gasToReportOn.contains(gasName)) {
						gasNameChannelIdMap.put(gasName, (i - 1)/2);
					}
				} 
					
				for (String[] sessionlog : list) {
					// One map per session row is one operation; every later section of the report
					// reads its values back by these string keys.
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("OperationOnTime", sessionlog[0]);
					map.put("OperationOffTime", sessionlog[1]);
									
					// The alarm query runs once per operation but uses the report's whole range in
					// startTime and endTime, not this operation's on/off times.
					List<String[]> gasAlarms = new IXDao(database).getGasAlarmLogBySerialNumberAndStartTimeAndEndTime(sn, startTime, endTime);
					//extract first gas alarm
					if(gasAlarms.size() > 0) {
						// The first row returned is taken as the first alarm: time at index 2,
						// alarm type at 5, gas name at 7. An alarm on an unlisted gas leaves all
						// three keys unset.
						String[] alarmLog = gasAlarms.get(0);
						if (gasToReportOn.contains(alarmLog[7])) {
							map.put("FirstAlarmTime", alarmLog[2]);
							map.put("GasType", alarmLog[7]);
							map.put("AlarmType", alarmLog[5]);
						}
					}
					
					//count gas alarms per gas and alarm type
					for (String[] alarmLog : gasAlarms) {
						// LEL alarms of any type are counted together, while O2, CO and H2S count
						// only the listed started-alarm types; any other type or gas is ignored.
						String gasType = alarmLog[7];
						String alarmType = alarmLog[5];
						//LEL
						if(gasType.equals("LEL")) {
							numberOfLELAlarms++;
						}
						//O2
						if(gasType.equals("O2")) {
							if(alarmType.equals("LowAlarmStarted")) {
								numberOfO2LowAlarms++;
							} else if(alarmType.equals("HighAlarmStarted")) {
								numberOfO2HighAlarms++;
							}
						}
						//CO
						if(gasType.equals("CO")) {
							if(alarmType.equals("LowAlarmStarted")) {
								numberOfCOAlarms++;
							} else if(alarmType.equals("STELAlarmStarted")) {
								numberOfCOSTELAlarms++;
							} else if(alarmType.equals("TWAAlarmStarted")) {
								numberOfCOTWAAlarms++;
							}
						}
						//H2S
						if(gasType.equals("H2S")) {
							if(alarmType.equals("LowAlarmStarted")) {
								numberOfH2SAlarms++;
							} else if(alarmType.equals("STELAlarmStarted")) {
								numberOfH2SSTELAlarms++;
							} else if(alarmType.equals("TWAAlarmStarted")) {
								numberOfH2STWAAlarms++;
							}
						}
					}
						
						
					//now extract datalogs that fall within this session
					ArrayList<String[]> gasLogs = getDatalogsForDeviceSessionIdAndStartAndEndTime(datalogs, deviceSessionId, sessionlog[0], sessionlog[1]);
					// All four must be mapped: unboxing a null channel id in the column arithmetic
					// below throws NullPointerException, which ends the whole report in
					// FMApplicationException.
					Integer lelId = gasNameChannelIdMap.get("LEL");
					Integer o2Id = gasNameChannelIdMap.get("O2");
					Integer h2sId = gasNameChannelIdMap.get("H2S");
					Integer coId = gasNameChannelIdMap.get("CO");
					
					//now get the peak readings for this operation
					for (String[] gasLog : gasLogs) {
						//each channel takes 5 columns; reading, STEL and TWA are at offsets 2, 3 and 4
						String lelReading = gasLog[lelId*5 +  2];
						// Example: O2 on channel 4 gives reading column 4*5 + 2 = 22.
						String o2Reading = gasLog[o2Id*5 +  2];
						String h2sReading = gasLog[h2sId*5 +  2];
						String h2sSTELReading = gasLog[h2sId*5 +  3];
						String h2sTWAReading = gasLog[h2sId*5 +  4];
						String coReading = gasLog[coId*5 +  2];
						String coSTELReading = gasLog[coId*5 +  3];
						String coTWAReading = gasLog[coId*5 +  4];
						
						//LEL
						if(lelReading != null) {
							// A reading counts as valid when it is strictly above the
							// valid-reading threshold, whether or not it raised the peak; these
							// counts accumulate across all operations.
							Double x = Double.valueOf(lelReading);
							if(x > lelPeakReading) {
								lelPeakReading = x;
							}
							
							if(x > lelValidReadingThreshold) {
								numberOfValidLELReading++;
							}
						}
						//CO
						if(coReading != null) {
							Double x = Double.valueOf(coReading);
							if(x > coPeakReading) {
								coPeakReading = x;
							}
							
							if(x >  coValidReadingThreshold) {
								numberOfValidCOReading++;
							}
						}
						//CO STEL
						if(coSTELReading != null) {
							Double x = Double.valueOf(coSTELReading);
							if(x > coSTELPeakReading) {
								coSTELPeakReading = x;
							}
						}
						//CO TWA
						if(coTWAReading != null) {
							Double x = Double.valueOf(coTWAReading);
							if(x > coTWAPeakReading) {
								coTWAPeakReading = x;
							}
						}
						//H2S
						if(h2sReading != null) {
							Double x = Double.valueOf(h2sReading);
							if(x > h2sPeakReading) {
								h2sPeakReading = x;
							}
							if(x >  h2sValidReadingThreshold) {
								numberOfValidH2SReading++;
							}
							
						}
						//H2S STEL
						if(h2sSTELReading != null) {
							Double x = Double.valueOf(h2sSTELReading);
							if(x > h2sSTELPeakReading) {
								h2sSTELPeakReading = x;
							}
						}
						//H2S TWA
						if(h2sTWAReading != null) {
							Double x = Double.valueOf(h2sTWAReading);
							if(x > h2sTWAPeakReading) {
								h2sTWAPeakReading = x;
							}
						}
						//O2
						if(o2Reading != null) {
							Double x = Double.valueOf(o2Reading);
							// O2 tracks both extremes: high starts at 0 and low at 100, so a
							// reading such as 20.9 moves both bounds on the first row.
							if(x > o2PeakReadingHigh) {
								o2PeakReadingHigh = x;
							}
							if(x < o2PeakReadingLow) {
								o2PeakReadingLow = x;
							}
						}
						
					}
					
					//now add peak readings greater that blanking threshold to operation record
					addPeakReading(lelPeakReading, lelBlankingThresold, map, "LELPeakReading");
					// 100 is the low bound's starting value, so the low is written only if some
					// reading fell below it; likewise the high is written only if some reading
					// rose above 0.
					if(o2PeakReadingLow < 100) {
						map.put("O2PeakReadingLow", String.valueOf(o2PeakReadingLow));
					}
					addPeakReading(o2PeakReadingHigh, 0, map, "O2PeakReadingHigh");
					addPeakReading(coPeakReading, coBlankingThresold, map, "COPeakReading");
					addPeakReading(coSTELPeakReading, coStelBlankingThresold, map, "COSTELPeakReading");
					addPeakReading(coTWAPeakReading, coTWABlankingThresold, map, "COTWAPeakReading");
					addPeakReading(h2sPeakReading, h2sBlankingThresold, map, "H2SPeakReading");
					addPeakReading(h2sSTELPeakReading, h2sStelBlankingThresold, map, "H2SSTELPeakReading");
					addPeakReading(h2sTWAPeakReading, h2sTWABlankingThresold, map, "H2STWAPeakReading");
					
					
					//add operation record to list of operations to be reported on
					operations.add(map);
					
					//re-init next operation peak readings
					lelPeakReading = lelBlankingThresold; 
					// Reset after the map is added, so the next operation's peaks start again from
					// their blanking thresholds.
					o2PeakReadingLow = 100;
					o2PeakReadingHigh = 0;
					coPeakReading = coBlankingThresold;
					coSTELPeakReading = coStelBlankingThresold;
					coTWAPeakReading = coTWABlankingThresold;
					h2sPeakReading = h2sBlankingThresold;
					h2sSTELPeakReading = h2sStelBlankingThresold;
					h2sTWAPeakReading = h2sTWABlankingThresold;
					
					// Every pair from index 35 to the end of the row is read as (interval in days,
					// last successful calibration date); a value that does not parse as a date or
					// an integer fails the whole report.
					for (int i = 35; i < sessionlog.length; i+=2) {
						String calInterval = sessionlog[i];
						String lastSuccessfulCal = sessionlog[i + 1];
						Date lastSuccessfulCalDate = Util.parseDateString(lastSuccessfulCal);
						
						//calculate earliest cal
						if(lastSuccessfulCalDate.getTime() < earliestCalDate.getTime()) {
							// Earliest and latest calibration are tracked across every channel of
							// every operation, not per operation.
							earliestCalDate = lastSuccessfulCalDate;
						}
						
						//calculate last cal
						if(lastSuccessfulCalDate.getTime() > latestCal.getTime()) {
							latestCal = lastSuccessfulCalDate;
						}
						
						//calculate next cal
						Calendar calendar = Calendar.getInstance();
						// The due date is recomputed for every pair from the latest calibration
						// seen so far plus this pair's interval, so the value kept comes from the
						// last pair processed; e.g. an interval of 180 gives a date 180 days after
						// that latest calibration.
						calendar.setTime(latestCal);
						calendar.add(Calendar.DATE, Integer.valueOf(calInterval));
						calDueDate = calendar.getTime();
					}
					
					//set alarm thresholds for each operation state info
					map.put("LELSetpointLow",    sessionlog[47 + (lelId - 1)*4]);
					// Setpoints take four columns per channel, starting at 47 for channel 1:
					// offset 0 low, 1 high, 2 STEL, 3 TWA. For example, CO on channel 3 reads low
					// at 55, STEL at 57 and TWA at 58. The map is already in operations as the
					// same object, so these entries still reach the report.
					map.put("O2SetpointLow",     sessionlog[47 + (o2Id - 1)*4]);
					map.put("O2SetpointHigh",    sessionlog[48 + (o2Id - 1)*4]);
					map.put("COSetpointLow",     sessionlog[47 + (coId - 1)*4]);
					map.put("COSetpointSTEL",    sessionlog[49 + (coId - 1)*4]);
					map.put("COSetpointTWA",     sessionlog[50 + (coId - 1)*4]);
					map.put("H2SSetpointLow",    sessionlog[47 + (h2sId - 1)*4]);
					map.put("H2SSetpointSTEL",   sessionlog[49 + (h2sId - 1)*4]);
					map.put("H2SSetpointTWA",    sessionlog[50 + (h2sId - 1)*4]);
					
				}
			}
			
			//now gather data into buckets
			int numberOf2To10Operations = 0, numberOf10To120Operations = 0, numberOfOver120Operations = 0;
			// An explicit Iterator is needed so operations can be removed while walking the list.
			Iterator<Map<String, String>> iterator = operations.iterator();
			
			while (iterator.hasNext()) {
				Map<String, String> map = iterator.next();
				String onTime = map.get("OperationOnTime");
				Date onTimeDate = Util.parseDateString(onTime);
				String offTime = map.get("OperationOffTime");
				if(offTime != null) {
					Date offTimeDate = Util.parseDateString(offTime);
					// Duration in minutes as a double; e.g. on and off times 45 minutes apart give
					// 45.0 and land in the 10 to 120 bucket. Operations of 2 minutes or less are
					// dropped from the list and from the total operation count written later.
					double durationInMinutes = (offTimeDate.getTime() - onTimeDate.getTime()) / (1000d * 60);
					//remove operation from operations list
					if(durationInMinutes <= 2) {
						iterator.remove();
					} else if(durationInMinutes > 2 && durationInMinutes <= 10 ) {
						numberOf2To10Operations++;
					} else if(durationInMinutes > 10 && durationInMinutes <= 120 ) {
						numberOf10To120Operations++;
					} else {
						numberOfOver120Operations++;
					}
				} else {
					// An operation with no off time is removed only when it is last in the list;
					// one elsewhere stays in the report but is counted in no duration bucket.
					if(!iterator.hasNext()) {
						iterator.remove();
					}
				}
				
			}
			
			
			// Fixed layout read by writeToCSV: indexes 0 to 2 hold valid readings (LEL, CO, H2S),
			// 3 to 11 alarm counts, and 12 to 14 the duration buckets.
			int[] counts = new int[15];
			counts[0] = numberOfValidLELReading;
			counts[1] = numberOfValidCOReading;
			counts[2] = numberOfValidH2SReading;
			counts[3] = numberOfLELAlarms;
			counts[4] = numberOfO2LowAlarms;
			counts[5] = numberOfO2HighAlarms;
			counts[6] = numberOfCOAlarms;
			counts[7] = numberOfCOSTELAlarms;
			counts[8] = numberOfCOTWAAlarms;
			counts[9] = numberOfH2SAlarms;
			counts[10] = numberOfH2SSTELAlarms; 
			counts[11] = numberOfH2STWAAlarms;
			counts[12] = numberOf2To10Operations;
			counts[13] = numberOf10To120Operations;
			counts[14] = numberOfOver120Operations;
			
			returnValue[0] = counts;
			returnValue[1] = operations;
			returnValue[2] = earliestCalDate;
			returnValue[3] = calDueDate;
			
			// The CSV is written from the already filtered operations, so its rows match
			// returnValue[1].
			String fileName = writeToCSV(operations, counts, earliestCalDate, calDueDate, operatorName, operatorId, sn);
			
			returnValue [4] = fileName; 
			
			
		} catch(DataAccessException e) {
			Throwable cause = e.getRootCause();
			// Only this root SQL error code is reported as no datalog for the serial number; any
			// other data access error passes on its own message.
			if(cause instanceof SQLException && ((SQLException) cause).getErrorCode() == -22) {
				throw new FMApplicationException("NoDatalogAvailable", new String[] {sn});
			}
			throw new FMApplicationException(e.getMessage());
		} catch (Exception e) {
			throw new FMApplicationException(e.getMessage());

		} finally {
			// Runs on both success and failure; a close error is only logged, so it cannot replace
			// the result or the original exception.
			if(fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					log.error("Error: ",e);
				}
			}
		}
		
		return returnValue;
		
	}

	/**
	 * Keeps rows whose column 0 equals the session id and whose column 2 timestamp lies between
	 * start and end, both inclusive; the input list is not modified.
	 */
	private ArrayList<String[]> getDatalogsForDeviceSessionIdAndStartAndEndTime(List<String[]> datalogs, String deviceSessionId, String startTime, String endTime) {
		ArrayList<String[]> arrayList = new ArrayList<String[]>();
		
		for(String[] logs : datalogs) {
			try {
				// Start and end are reparsed for every row. If either fails to parse, every row is
				// logged and skipped and the result is empty; an unparseable row timestamp skips
				// only that row.
				long logDate = Util.parseDateString(logs[2]).getTime();
				long startDate = Util.parseDateString(startTime).getTime();
				long endDate = Util.parseDateString(endTime).getTime();
				if(logs[0].equals(deviceSessionId) && (logDate >= startDate) && (logDate <= endDate)) {
					arrayList.add(logs);
				}
			} catch (ParseException e) {
				log.error("Error: ",e);
			}
		}
		
		return arrayList;
	}

	/**
	 * The test is strictly greater, so a peak equal to its threshold, such as an untouched
	 * starting value, leaves the key absent from the map.
	 */
	private void addPeakReading(double peakReading, double blankingThreshold, Map<String, String> lastOperation, String key) {
		if(peakReading > blankingThreshold) {
			lastOperation.put(key, String.valueOf(peakReading));
		}
	}

	/**
	 * Writes one CSV with a header block, a summary, then per-operation times and alarms, peaks
	 * and setpoints, and returns its full path. Each per-operation section numbers rows from 1 in
	 * list order.
	 */
	private String writeToCSV(ArrayList<Map<String, String>> operations, int[] counts, Date earliestCalDate, Date calDueDate, String operatorName, String operatorId, String sn) throws IOException, ParseException {
		String logDir = Util.getApplicationProperties("database.application.definition.dir");
		String date = Util.formateDate(new Date(), "dd/MM/yyyy");
		String fileNameDate = Util.formateDate(new Date(), "yyyy-MM-dd");
		String time = Util.formateDate(new Date(), "HH:mm:ss");
		// Named from serial number, operator id and today's date in yyyy-MM-dd form, e.g. serial
		// A1 and operator 7 give A1_7_<date>.CSV. A second run on the same day overwrites it,
		// because the writer opens with append set to false.
		String reportName = sn + "_" + operatorId +"_" +  fileNameDate + ".CSV";
		// The name must be a bare file name: if the serial number or operator id contains a path
		// separator, File.getName returns only the last part and the report is refused.
		if(!new File(reportName).getName().equals(reportName)) {
			throw new IOException("Invalid report file name: " + reportName);
		}
		// This is plain concatenation, so the configured directory needs its trailing separator,
		// and the reports folder must already exist for FileWriter to open the file.
		String fileName = logDir +"reports/" +  reportName;
        File file = new File(fileName);
        CSVWriter writer = null;
        try {
	        // Create the CSVWriter
	        writer = new CSVWriter(new FileWriter(file, false));
	        
	        //add title info
	        writer.writeNext(new String[]{"Instrument Report"});
	        writer.writeNext(new String[]{"Operator Name", operatorName});
	        writer.writeNext(new String[]{"Operator ID", operatorId});
	        writer.writeNext(new String[]{"Date", date});
	        writer.writeNext(new String[]{"Time", time});
	        writer.writeNext(new String[]{"Serial Number", sn});
	        // A null calibration date writes an empty value, but the only caller always passes
	        // dates initialised to non-null values.
	        if(earliestCalDate != null) {
	        	writer.writeNext(new String[]{"Earliest Calibration", Util.formateDate(earliestCalDate, "dd/MM/yyyy")});
	        } else {
	        	writer.writeNext(new String[]{"Earliest Calibration", ""});
	        }
	        if(calDueDate != null) {
	        	writer.writeNext(new String[]{"Calibration Due", Util.formateDate(calDueDate, "dd/MM/yyyy")});
	        } else {
	        	writer.writeNext(new String[]{"Calibration Due", ""});
	        }
	        
	        
	        //add summary data
	        writer.writeNext(new String[]{"Summary Data"});
	        writer.writeNext(new String[]{"Valid Readings", "", "Alarm Events"});
	        
	        // The total sums indexes 3 to 11, the alarm counts only, leaving out valid readings
	        // and duration buckets.
	        int total = 0;
	        for(int i = 3; i < 12; i++) {
	        	total += counts[i];
	        }
	        
	        // Each summary row pairs a left label and value with a right alarm label and value,
	        // both filled from the same counts array.
	        writer.writeNext(new String[]{"Flammable", String.valueOf(counts[0]), "Flammable", String.valueOf(counts[3])});
	        writer.writeNext(new String[]{"CO", String.valueOf(counts[1]), "O2 Low", String.valueOf(counts[4])});
	        writer.writeNext(new String[]{"H2S", String.valueOf(counts[2]), "O2 High", String.valueOf(counts[5])});
	        writer.writeNext(new String[]{"Total Operations", String.valueOf(operations.size()), "CO Inst", String.valueOf(counts[6])});
	        writer.writeNext(new String[]{"", "", "CO STEL", String.valueOf(counts[7])});
	        writer.writeNext(new String[]{"", "", "CO LTEL", String.valueOf(counts[8])});
	        writer.writeNext(new String[]{"Usage Pattern", "", "H2S Inst", String.valueOf(counts[9])});
	        writer.writeNext(new String[]{"2 - 10 mins", String.valueOf(counts[12]), "H2S STEL", String.valueOf(counts[10])});
	        writer.writeNext(new String[]{"10 Mins - 2 hrs", String.valueOf(counts[13]), "H2S LTEL", String.valueOf(counts[11])});
	        writer.writeNext(new String[]{"> 2 hrs", String.valueOf(counts[14]), "Total", String.valueOf(total)});
	        
	      
	        //add time and alarm event data
	        writer.writeNext(new String[]{"Time & Alarm Event Data"});
	        writer.writeNext(new String[]{"Op","Date", "On", "Off", "Alarm", "Flam", "O2", "CO", "H2S"});
	        int i = 0;
	        for (Map<String, String> operation : operations) {
				i++;
				// The operation's on time supplies both the date and time cells; an unparseable
				// time aborts the whole report.
				Date onTime = Util.parseDateString(operation.get("OperationOnTime"));
				String offTimeString = operation.get("OperationOffTime");
				if(offTimeString != null) {
					offTimeString = Util.formateDate(Util.parseDateString(offTimeString), "HH:mm:ss");
				} else {
					offTimeString = "";
				}
				String alarm = "";
				String flam = "";
				String o2 = "";
				String co = "";
				String h2s = "";
				String alarmTime = operation.get("FirstAlarmTime");
				// Only the column of the first alarm's gas gets its alarm type; the other gas
				// columns stay empty.
				if(alarmTime != null) {
					alarm = Util.formateDate(Util.parseDateString(alarmTime), "HH:mm:ss");
					String gasType = operation.get("GasType");
					if (gasType.equals("LEL")) {
						flam = operation.get("AlarmType");
					} else if(gasType.equals("O2")) {
						o2 = operation.get("AlarmType");
					} else if(gasType.equals("CO")) {
						co = operation.get("AlarmType");
					} else if(gasType.equals("H2S")) {
						h2s = operation.get("AlarmType");
					}
				}
				
				 writer.writeNext(new String[]{String.valueOf(i), Util.formateDate(onTime, "dd/MM/yyyy"), Util.formateDate(onTime, "HH:mm:ss"), offTimeString, alarm, flam, o2, co, h2s });
			}
			
	        //add peak level data
	        writer.writeNext(new String[]{"Peak Level Data"});
	        writer.writeNext(new String[]{"OP", "Flam", "O2", "O2", "CO", "CO", "CO", "H2S", "H2S", "H2S"});
	        writer.writeNext(new String[]{"", "High","Low",  "High", "Inst", "STEL", "LTEL", "Inst", "STEL", "LTEL"});
	        writer.writeNext(new String[]{"", "(%LEL)", "(%VOL)", "(%VOL)"});
	        i = 0;
	        for (Map<String, String> operation : operations) {
				i++;
				// A peak key absent from the map, because nothing beat its blanking threshold,
				// gives a null entry in this row.
				writer.writeNext(new String[]{
						String.valueOf(i),
						operation.get("LELPeakReading"),
						operation.get("O2PeakReadingLow"),
						operation.get("O2PeakReadingHigh"),
						operation.get("COPeakReading"),
						operation.get("COSTELPeakReading"),
						operation.get("COTWAPeakReading"),
						
						operation.get("H2SPeakReading"),
						operation.get("H2SSTELPeakReading"),
						operation.get("H2STWAPeakReading")});
			}

	        //add alarm threshold data
	        writer.writeNext(new String[]{"Alarm Threshold Data"});
	        writer.writeNext(new String[]{"OP", "Flam", "O2", "O2", "CO", "CO", "CO", "H2S", "H2S", "H2S"});
	        writer.writeNext(new String[]{"", "High", "Low",  "High", "Inst", "STEL", "LTEL", "Inst", "STEL", "LTEL"});
	        writer.writeNext(new String[]{"", "(%LEL)", "(%VOL)", "(%VOL)"});
	        i = 0;
	        for (Map<String, String> operation : operations) {
	        	i++;
	        	// Setpoint cells are the raw session-row strings, written as read without parsing.
	        	writer.writeNext(new String[]{
	        			String.valueOf(i),
	        			operation.get("LELSetpointLow"),
	        			operation.get("O2SetpointLow"),
	        			operation.get("O2SetpointHigh"),
	        			operation.get("COSetpointLow"),
	        			operation.get("COSetpointSTEL"),
	        			operation.get("COSetpointTWA"),

	        			operation.get("H2SSetpointLow"),
	        			operation.get("H2SSetpointSTEL"),
	        			operation.get("H2SSetpointTWA")});
	        }
        } finally {
        	// Closing the CSVWriter also closes the FileWriter it wraps, and this happens even if
        	// writing a row fails.
        	if(writer != null) {
        		writer.close();
        	}
        }
        
        // The full path, not just the report name, becomes returnValue[4].
        return fileName;
	}
}
