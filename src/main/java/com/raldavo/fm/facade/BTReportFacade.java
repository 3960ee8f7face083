/*
 * Builds an instrument usage report for one serial number over a time window. It loads threshold
 * values from a properties file, reads the datalog rows for that window, and splits them into
 * operations that run from one power-up to the next shutdown or power-up. For each operation it
 * records the on and off times, the peak gas readings, the setpoints and the first alarm. It also
 * counts valid readings and alarms across the whole window and sorts operations into duration
 * buckets. writeToCSV then renders all of this into a report file, and addPeakReading decides
 * which peaks are stored at all.
 */
package com.raldavo.fm.facade;

import au.com.bytecode.opencsv.CSVWriter;

import com.raldavo.fm.dao.DatalogDao;
import com.raldavo.fm.database.DatalogDatabaseRepository;
import com.raldavo.fm.device.Devices;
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
import org.hsqldb.HsqlException;
import org.springframework.dao.DataAccessException;

/**
 * Holds no instance state; the logger and message resource are static and shared by every
 * instance.
 */
public class BTReportFacade {
	
	static Logger log = Logger.getLogger("BTReportFacade"); 
	
	/**
	 * Supplies the texts that the record-type column and status column of each datalog row are
	 * compared against, such as the power-up, shutdown and alarm messages.
	 */
	static ResourceLocator msgResource = MessageResourceFactory.getDatabaseMessageResource();
	
	/**
	 * Returns five slots: [0] the int[15] summary, [1] the list of operation maps, [2] the
	 * earliest calibration date or null, [3] the calibration due date or null, and [4] the CSV
	 * path; every failure surfaces as FMApplicationException.
	 */
	public Object[] generateBTReportForSNAndStartDateAndEndDate ( String serialnumber, String startTime, String endTime,String operatorName, String operatorId) throws FMApplicationException {
		
		
		Object[] returnValue = new Object[5];
		// Declared outside the try so the finally block can close the stream even when loading or
		// parsing the thresholds fails part way.
		FileInputStream fis = null;
		try {
			
			String applicationDefnDir = Util.getApplicationProperties("database.application.definition.dir");
			
			Properties validReadingprops = new Properties();
			 // A missing thresholds file throws here, and the generic catch below turns it into
			 // FMApplicationException.
			 fis = new FileInputStream(new File(applicationDefnDir,"valid_reading_threshold.properties"));
			 validReadingprops.load(fis);
			 		 
			 // getProperty gives null for an absent key, and Double.valueOf then throws, so every
			 // threshold key read in this method must be present in the file.
			 double lelValidReadingThreshold = Double.valueOf(validReadingprops.getProperty("Flammable_ValidReading_Threshold")).doubleValue();
			 double coValidReadingThreshold = Double.valueOf(validReadingprops.getProperty("CO_ValidReading_Threshold")).doubleValue();
			 double h2sValidReadingThreshold = Double.valueOf(validReadingprops.getProperty("H2S_ValidReading_Threshold")).doubleValue();
			
			// Membership in these per-gas lists later decides the gas type of an alarm, and
			// allAlarms, their union, is the first filter that decides whether a row's status
			// counts as an alarm at all.
			ArrayList<String> coAlarms = new ArrayList<String>();
			coAlarms.add(msgResource.getMessage("COLowAlarmStarted"));
			coAlarms.add(msgResource.getMessage("COTWAAlarmStarted"));
			coAlarms.add(msgResource.getMessage("COSTELAlarmStarted"));
			
			ArrayList<String>h2sAlarms = new ArrayList<String>();
			h2sAlarms.add(msgResource.getMessage("H2SLowAlarmStarted"));
			h2sAlarms.add(msgResource.getMessage("H2STWAAlarmStarted"));
			h2sAlarms.add(msgResource.getMessage("H2SSTELAlarmStarted"));
			
			ArrayList<String>o2Alarms = new ArrayList<String>();
			o2Alarms.add(msgResource.getMessage("O2LowAlarmStarted"));
			o2Alarms.add(msgResource.getMessage("O2HighAlarmStarted"));
			
			ArrayList<String> lelAlarms = new ArrayList<String>();
			lelAlarms.add(msgResource.getMessage("LELLowAlarmStarted"));
			lelAlarms.add(msgResource.getMessage("LELHighAlarmStarted"));
			
			ArrayList<String> allAlarms = new ArrayList<String>();
			allAlarms.addAll(coAlarms);
			allAlarms.addAll(h2sAlarms);
			allAlarms.addAll(o2Alarms);
			allAlarms.addAll(lelAlarms);
			
			
			
			// Holds one map per operation, appended at each power-up; the last element is always
			// the operation currently being filled.
			ArrayList<Map<String,String>> operationDatalog = new ArrayList<Map<String,String>>();
			
			DatalogDao datalogDao = new DatalogDao(DatalogDatabaseRepository.getDeviceDatalogDatabaseImpl(Devices.getText(Devices.AQ),serialnumber));
			// Each row is a String array read by fixed positions: [1] timestamp, [2] record type,
			// [3] status text, 5 to 15 readings, and 22 to 57 setpoints and calibration fields.
			List<String[]> datalog = datalogDao.getQuattroDatalogByStarttimeAndEndtime(startTime, endTime);
			
			// These counters span the whole window and are never reset per operation, so readings
			// and alarms logged before the first power-up still count.
			int validLelCount = 0;
			int validCOCount = 0;
			int validH2SCount = 0;
			int lelAlarmCount = 0;
			int o2LowAlarmCount = 0;
			int o2HighAlarmCount = 0;
			int coAlarmCount = 0;
			int coSTELAlarmCount = 0;
			int coTWAAlarmCount = 0;
			int h2sAlarmCount = 0;
			int h2sSTELAlarmCount = 0;
			int h2sTWAAlarmCount = 0;
			
			double lelBlankThreshold = Double.valueOf(validReadingprops.getProperty("Flammable_Blanking_Threshold")).doubleValue();
			double coBlankThreshold = Double.valueOf(validReadingprops.getProperty("CO_Blanking_Threshold")).doubleValue();
			double coSTELBlankThreshold = Double.valueOf(validReadingprops.getProperty("CO_STEL_Blanking_Threshold")).doubleValue();
			double coTWABlankThreshold = Double.valueOf(validReadingprops.getProperty("CO_LTEL_Blanking_Threshold")).doubleValue();
			double h2sBlankThreshold = Double.valueOf(validReadingprops.getProperty("H2S_Blanking_Threshold")).doubleValue();
			double h2sSTELBlankThreshold = Double.valueOf(validReadingprops.getProperty("H2S_STEL_Blanking_Threshold")).doubleValue();
			double h2sTWABlankThreshold = Double.valueOf(validReadingprops.getProperty("H2S_LTEL_Blanking_Threshold")).doubleValue();
			
			// Peaks start at their blanking thresholds, so a reading only registers when it
			// exceeds that floor. O2 low starts at 100 and high at 0 so any reading moves them;
			// for example, readings 20.9 then 19.5 give low 19.5 and high 20.9.
			double lelPeakReading = lelBlankThreshold;
			double o2PeakReadingLow = 100;
			double o2PeakReadingHigh = 0;
			double coPeakReading = coBlankThreshold;
			double coSTELPeakReading = coSTELBlankThreshold;
			double coTWAPeakReading = coTWABlankThreshold;
			double h2sPeakReading =  h2sBlankThreshold;
			double h2sSTELPeakReading = h2sSTELBlankThreshold;
			double h2sTWAPeakReading = h2sTWABlankThreshold;
			
			
			// Keeps the previous row so a power-up can close an operation that never logged a
			// shutdown, using that row's time as the off time.
			String[] lastDatalog = null;
			for(String[] data : datalog){
				
				//If "Power Up" record
				if(data[3].indexOf(msgResource.getMessage("PowerUp"))>=0){									    				
					// lastDatalog is non-null here, because a non-empty list means an earlier
					// power-up row has already been processed.
					if(!operationDatalog.isEmpty()){
						Map<String,String> lastOperationElement = operationDatalog.get(operationDatalog.size()-1);
						// Skipped when a shutdown already closed the operation, because the
						// shutdown has already written the off time and peaks.
						if(lastOperationElement.get("OperationOffTime")==null){
							lastOperationElement.put("OperationOffTime", lastDatalog[1]);
							addPeakReading(lelPeakReading,lelBlankThreshold,lastOperationElement,"LELPeakReading");
							// O2 low uses its own sentinel instead of addPeakReading because it
							// needs a less-than test; it stays absent when no O2 reading was seen.
							if(o2PeakReadingLow<100){
								lastOperationElement.put("O2PeakReadingLow", String.valueOf(o2PeakReadingLow));
							}
							// A threshold of 0 stores the high O2 peak whenever any positive
							// reading was seen.
							addPeakReading(o2PeakReadingHigh,0,lastOperationElement,"O2PeakReadingHigh");
							addPeakReading(coPeakReading,coBlankThreshold,lastOperationElement,"COPeakReading");
							addPeakReading(coSTELPeakReading,coSTELBlankThreshold,lastOperationElement,"COSTELPeakReading");
							addPeakReading(coTWAPeakReading,coTWABlankThreshold,lastOperationElement,"COTWAPeakReading");
							addPeakReading(h2sPeakReading,h2sBlankThreshold,lastOperationElement,"H2SPeakReading");
							addPeakReading(h2sSTELPeakReading,h2sSTELBlankThreshold,lastOperationElement,"H2SSTELPeakReading");
							addPeakReading(h2sTWAPeakReading,h2sTWABlankThreshold,lastOperationElement,"H2STWAPeakReading");
						}						
					}
					
					// The new operation is identified by the power-up row's timestamp; every later
					// row until the next power-up attaches to it.
					HashMap<String,String> operationElement = new HashMap<String,String>();
					operationElement.put("OperationOnTime", data[1]);
					operationDatalog.add(operationElement);	
					
					
					
					//reset peak reading counters
					 lelPeakReading = lelBlankThreshold;
					 o2PeakReadingLow = 100;
					 o2PeakReadingHigh = 0;
					 coPeakReading = coBlankThreshold;
					 coSTELPeakReading = coSTELBlankThreshold;
					 coTWAPeakReading = coTWABlankThreshold;
					 h2sPeakReading =  h2sBlankThreshold;
					 h2sSTELPeakReading = h2sSTELBlankThreshold;
					 h2sTWAPeakReading = h2sTWABlankThreshold;
				}
				
				//If "Shutdown" record				
				if(data[3].indexOf(msgResource.getMessage("Shutdown"))>=0){									    				
					// Peaks are not reset on shutdown, only at the next power-up. A second
					// shutdown before a power-up overwrites the off time and rewrites the peaks.
					if(!operationDatalog.isEmpty()){
						Map<String,String> lastOperationElement = operationDatalog.get(operationDatalog.size()-1);						
						lastOperationElement.put("OperationOffTime", data[1]);
						addPeakReading(lelPeakReading,lelBlankThreshold,lastOperationElement,"LELPeakReading");
						if(o2PeakReadingLow<100){
							lastOperationElement.put("O2PeakReadingLow", String.valueOf(o2PeakReadingLow));
						}
						addPeakReading(o2PeakReadingHigh,0,lastOperationElement,"O2PeakReadingHigh");
						addPeakReading(coPeakReading,coBlankThreshold,lastOperationElement,"COPeakReading");
						addPeakReading(coSTELPeakReading,coSTELBlankThreshold,lastOperationElement,"COSTELPeakReading");
						addPeakReading(coTWAPeakReading,coTWABlankThreshold,lastOperationElement,"COTWAPeakReading");
						addPeakReading(h2sPeakReading,h2sBlankThreshold,lastOperationElement,"H2SPeakReading");
						addPeakReading(h2sSTELPeakReading,h2sSTELBlankThreshold,lastOperationElement,"H2SSTELPeakReading");
						addPeakReading(h2sTWAPeakReading,h2sTWABlankThreshold,lastOperationElement,"H2STWAPeakReading");						
					}					
				}
				
				// Both record types carry readings at the same column positions, so they share
				// this block.
				if((data[2].equals(msgResource.getMessage("ReadingsWithSettings")))||(data[2].equals(msgResource.getMessage("Readings")))){
					
					String lelReading = data[15];
					String o2Reading = data[13];
					String coReading = data[9];
					String coSTELReading = data[10];
					String coTWAReading = data[11];
					
					String h2sReading = data[5];
					String h2sSTELReading = data[6];
					String h2sTWAReading = data[7];
					
					// A null column is skipped, but a non-numeric string makes Double.valueOf
					// throw, which aborts the whole report through the generic catch.
					if(lelReading!=null){
					   Double reading = Double.valueOf(lelReading).doubleValue();
					   if(reading>lelPeakReading){
						   lelPeakReading = reading;
					   }
					   
					   //count valid LEL readings
					   if(reading>lelValidReadingThreshold){
					 	  validLelCount++;
					   }
					}
					if(coReading!=null){
						Double reading = Double.valueOf(coReading).doubleValue();
						if(reading>coPeakReading){
							coPeakReading= reading;
						}
						
						//count valid CO readings
						if(reading>coValidReadingThreshold){
							validCOCount++;
						}
					}
					if(coSTELReading!=null){
						Double reading = Double.valueOf(coSTELReading).doubleValue();
						if(reading>coSTELPeakReading){
							coSTELPeakReading= reading;
						}
					}
					if(coTWAReading!=null){
						Double reading = Double.valueOf(coTWAReading).doubleValue();
						if(reading>coTWAPeakReading){
							coTWAPeakReading= reading;
						}
					}
					if(h2sReading!=null){
						Double reading = Double.valueOf(h2sReading).doubleValue();
						if(reading>h2sPeakReading){
							h2sPeakReading= reading;
						}
						
						//count valid H2S readings
						if(reading>h2sValidReadingThreshold){
							validH2SCount++;
						}
					}
					if(h2sSTELReading!=null){
						Double reading = Double.valueOf(h2sSTELReading).doubleValue();
						if(reading>h2sSTELPeakReading){
							h2sSTELPeakReading= reading;
						}
					}
					if(h2sTWAReading!=null){
						Double reading = Double.valueOf(h2sTWAReading).doubleValue();
						if(reading>h2sTWAPeakReading){
							h2sTWAPeakReading= reading;
						}
					}
					// O2 is tracked in both directions because it can alarm low or high.
					if(o2Reading!=null){
						Double reading = Double.valueOf(o2Reading).doubleValue();
						if(reading>o2PeakReadingHigh){
							o2PeakReadingHigh= reading;
						}
						if(reading<o2PeakReadingLow){
							o2PeakReadingLow= reading;
						}
					}
				}
				
				// Each settings row overwrites the previous one, so an operation keeps the last
				// settings seen. SettingTime is the date later used to derive the calibration
				// dates.
				if(data[2].equals(msgResource.getMessage("ReadingsWithSettings"))){
					if(!operationDatalog.isEmpty()){
						Map<String,String> operationDataloRecord = operationDatalog.get(operationDatalog.size()-1);					 
					    operationDataloRecord.put("LELSetpointLow",data[51]);
					    operationDataloRecord.put("O2SetpointLow",data[44]);
					    operationDataloRecord.put("O2SetpointHigh",data[45]);
					    operationDataloRecord.put("COSetpointLow",data[33]);
					    operationDataloRecord.put("COSetpointSTEL",data[36]);
					    operationDataloRecord.put("COSetpointTWA",data[35]);
					    operationDataloRecord.put("H2SSetpointLow",data[22]);
					    operationDataloRecord.put("H2SSetpointSTEL",data[25]);
					    operationDataloRecord.put("H2SSetpointTWA",data[24]);
					    // CalInterval and DaysSinceLastCal are always written together from the
					    // same row, which the calibration calculations below rely on.
					    operationDataloRecord.put("CalInterval",data[55]);
					    operationDataloRecord.put("DaysSinceLastCal",data[57]);
					    operationDataloRecord.put("SettingTime", data[1]);
					}
				}
				
				
				String status = data[3];
				// Alarm statuses are matched by exact equality, unlike the power-up and shutdown
				// checks above, which match a substring with indexOf.
				if(allAlarms.contains(status)){
					
					String gasType = "";
					String alarmType="";
					// Within CO, any alarm that is not Low or STEL falls through to TWA, coded
					// "L". The codes I, S and L become the cell values in the CSV alarm columns.
					if(coAlarms.contains(status)){
						gasType="CO";
						if(status.equals(msgResource.getMessage("COLowAlarmStarted"))){
							alarmType="I";
							coAlarmCount++;
						}
						else if(status.equals(msgResource.getMessage("COSTELAlarmStarted"))){
							alarmType="S";
							coSTELAlarmCount++;
						}
						else{
							alarmType="L";
							coTWAAlarmCount++;
						}
					}
					if(h2sAlarms.contains(status)){
						gasType="H2S";
						if(status.equals(msgResource.getMessage("H2SLowAlarmStarted"))){
							alarmType="I";
							h2sAlarmCount++;
						}
						else if(status.equals(msgResource.getMessage("H2SSTELAlarmStarted"))){
							alarmType="S";
							h2sSTELAlarmCount++;
						}
						else{
							alarmType="L";
							h2sTWAAlarmCount++;
						}
					}
					// O2 alarms are coded L for low and H for high.
					if(o2Alarms.contains(status)){
						gasType="O2";
						if(status.equals(msgResource.getMessage("O2LowAlarmStarted"))){
							alarmType="L";
							o2LowAlarmCount++;
						}
						else{
							alarmType="H";
							o2HighAlarmCount++;
						}
					}
					// Low and high flammable alarms add to one counter; only the code
					// distinguishes them.
					if(lelAlarms.contains(status)){
						gasType="Flam";
						lelAlarmCount++;
						if(status.equals(msgResource.getMessage("LELLowAlarmStarted"))){
						    alarmType="L";					
						}
						else{
							alarmType="H";
						}
					}
					
					// Only the first alarm of an operation is attached to it. Alarms before any
					// power-up are counted but attached to nothing.
					if(!operationDatalog.isEmpty()){
						Map<String,String> operationDataloRecord = operationDatalog.get(operationDatalog.size()-1);
						if(!operationDataloRecord.containsKey("FirstAlarmTime")){
							operationDataloRecord.put("FirstAlarmTime", data[1]);
							operationDataloRecord.put("GasType", gasType);
							operationDataloRecord.put("AlarmType", alarmType);
						}
					}
				}
				
				// Updated last so that the power-up branch of the next iteration sees this row as
				// the previous one.
				lastDatalog = data;
			}
			
			Date earliestCalibrationDate=null;
			Date calibrationDueDate =null;
			// The earliest calibration date comes from the first operation, in list order, that
			// has settings.
			boolean isEarliestCalibrationDateFound = false;
			
			
			int greaterThan2MinsTo10Mins =0;
			int greaterThan10MinsTo2hrs =0;
			int greaterThan2hrs =0;
			
			// An explicit Iterator is used so short or unfinished operations can be removed during
			// traversal.
			Iterator<Map<String,String>> iDatalog = operationDatalog.iterator();
			while(iDatalog.hasNext()){
				
				Map<String,String> operationDataloRecord = iDatalog.next();
				
				
				
				String operationOntime = operationDataloRecord.get("OperationOnTime");
				Date operationOnTime = Util.parseDateString(operationOntime);
				String operationOfftime = operationDataloRecord.get("OperationOffTime");
				String daysSinceLastCalibration = operationDataloRecord.get("DaysSinceLastCal");
				String calibrationInterval = operationDataloRecord.get("CalInterval");
				String lastReadingSettingDate = operationDataloRecord.get("SettingTime");
				
			   
			    // Subtracts the days since calibration from the settings time; for example,
			    // settings on 10 March with 4 days gives 6 March.
			    if((!isEarliestCalibrationDateFound)&&(daysSinceLastCalibration!=null)){
			    	
			    	Calendar earliestCalDate = Calendar.getInstance();
			    	Date lastReadingSettingDateObj = Util.parseDateString(lastReadingSettingDate);
			    	earliestCalDate.setTime(lastReadingSettingDateObj);
			    	earliestCalDate.add(Calendar.DAY_OF_MONTH, -( Integer.valueOf(daysSinceLastCalibration)).intValue());
			    	
			    	earliestCalibrationDate = earliestCalDate.getTime();
				    isEarliestCalibrationDateFound = true;
			    }
			    
			    /**
			     * To find Calibration Due date.
			     */
			    if (daysSinceLastCalibration !=null){
			    	// This is recomputed for every operation with settings, so the last one wins.
			    	// Interval 30 and 4 days from 10 March gives 10 March plus 26, which is 5
			    	// April. These dates are taken before short operations are removed, so removed
			    	// operations still contribute.
			    	Calendar calDueDate = Calendar.getInstance();
			    	Date lastReadingSettingDateObjForCalDue = Util.parseDateString(lastReadingSettingDate);
			    	calDueDate.setTime(lastReadingSettingDateObjForCalDue);
			    	calDueDate.add(Calendar.DAY_OF_MONTH, Integer.valueOf(calibrationInterval).intValue() -Integer.valueOf(daysSinceLastCalibration).intValue());
			    	
			    	calibrationDueDate= calDueDate.getTime();	
			    }
			    
			    if(operationOfftime!=null){
				    
				    Date operationOffTime = Util.parseDateString(operationOfftime);			
					
					// The millisecond difference is divided by 60000 to give minutes. For example,
					// on at 08:00:00 and off at 08:01:30 gives 1.5 and the operation is removed,
					// while an 08:30:00 off time gives 30 and counts in the 10-minute to 2-hour
					// bucket.
					double operationDuration = (operationOffTime.getTime()-operationOnTime.getTime())/(1000*60.00); //in minutes
					// The boundaries are inclusive at the top: exactly 2 minutes is removed,
					// exactly 10 goes to the 2 to 10 bucket, and exactly 120 goes to the 10 to 120
					// bucket.
					if(operationDuration<=2){
						iDatalog.remove();
					}
					else if((operationDuration>2)&&(operationDuration<=10)){			
						greaterThan2MinsTo10Mins++;
					}
					else if((operationDuration>10)&&(operationDuration<=120)){
						greaterThan10MinsTo2hrs++;
					}
					else{
						greaterThan2hrs++;
					}			
					
			    }
			    else{
			    	// Each power-up closes the prior operation, so only the last one can lack an
			    	// off time; it is dropped as unfinished.
			    	if(!iDatalog.hasNext()){
			    		iDatalog.remove();
			    	}
			    }
			}			
			
			// Positions 0-2 are valid counts, 3-11 are alarm counts and 12-14 are duration
			// buckets. writeToCSV reads them by index, so this order must be kept.
			int[] summary = {validLelCount,validCOCount,validH2SCount,lelAlarmCount,
					         o2LowAlarmCount,o2HighAlarmCount,coAlarmCount,coSTELAlarmCount,coTWAAlarmCount,
					         h2sAlarmCount,h2sSTELAlarmCount,h2sTWAAlarmCount,
					         greaterThan2MinsTo10Mins,greaterThan10MinsTo2hrs,greaterThan2hrs};
			
			returnValue[0] = summary;
			returnValue[1] = operationDatalog;
			returnValue[2] = earliestCalibrationDate;		           
			returnValue[3] = calibrationDueDate;		
			
			// Runs after the other slots are set, but any write failure propagates to the catch
			// and the whole call fails.
			String filePath = writeToCSV(operationDatalog, summary, earliestCalibrationDate, calibrationDueDate, operatorName, operatorId, serialnumber);
			returnValue[4] = filePath;
			
		} catch(DataAccessException e){
    		// These specific HSQL and SQL error codes are reported as NoDatalogAvailable for the
    		// serial number; every other data-access error keeps only its message.
    		if(e.getRootCause() instanceof HsqlException){
        		HsqlException hsql = (HsqlException)e.getRootCause();
        		int errorCode = hsql.getErrorCode();
        		if(errorCode==-5501){
        			throw new FMApplicationException("NoDatalogAvailable", new String[]{serialnumber});
        		}
        		else{
        			throw new FMApplicationException(e.getMessage());
        		}
        	}
        	else if(e.getRootCause() instanceof SQLException){
        		SQLException sql = (SQLException)e.getRootCause();
        		int errorCode = sql.getErrorCode();
        		if(errorCode==-22){
        			throw new FMApplicationException("NoDatalogAvailable", new String[]{serialnumber});
        		}
        		else{
        			throw new FMApplicationException(e.getMessage());
        		}
        	}
        	else{
        		throw new FMApplicationException(e.getMessage());
        	}
    			
    	}
		catch(Exception e){
			// Only the message is passed on, so the original exception is not attached to the new
			// one.
			throw new FMApplicationException(e.getMessage());
		}
		finally{
			if(fis != null) {
				try {
					// A close failure is only logged, so it cannot replace the method's result or
					// the exception already in flight.
					fis.close();
				} catch (IOException e) {
					log.error("Error: ",e);
				}
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Stores the peak as text only when it is strictly above the threshold. A peak still equal to
	 * its starting floor leaves the key absent, and the report cell for it carries no value.
	 */
	private void addPeakReading(double gasPeakReading,double threshold,Map<String,String> operationDatalog,String key){
		if(gasPeakReading>threshold){							
			operationDatalog.put(key, String.valueOf(gasPeakReading));
		}
	}
	
	/**
	 * Writes four sections in order, header, summary, per-operation times and alarms, peak levels
	 * and alarm thresholds, and returns the path of the file written.
	 */
	private String writeToCSV(ArrayList<Map<String,String>> operationDatalog,int[] summary,
			                  Date earliestCalibrationDate,Date calibrationDueDate,String operatorName,
			                  String operatorId,String serialnumber) throws IOException, ParseException {
		
		String applicationDefnDir = Util.getApplicationProperties("database.application.definition.dir");
		String reportGenerationDate = Util.formateDate(new Date(), "dd/MM/yyyy");
		String reportFileGenerationDate = Util.formateDate(new Date(), "yyyy-MM-dd");
		String reportGenerationTime = Util.formateDate(new Date(), "HH:mm:ss");
		// The directory value is joined directly with "reports/", so it must already end with a
		// separator. The name holds only the date, and FileWriter is opened with append false, so
		// a second report for the same serial number, operator and day replaces the first.
		String filePath = applicationDefnDir+"reports/"+serialnumber+"_"+operatorId+"_"+reportFileGenerationDate+".CSV";		
		
		File csvFile = new File(filePath);
		CSVWriter cswv = null;
		try{
		    cswv =  new CSVWriter(new FileWriter(csvFile,false));
		    cswv.writeNext(new String[]{"Instrument Report"});
		    cswv.writeNext(new String[]{"Operator Name",operatorName});
		    cswv.writeNext(new String[]{"Operator ID",operatorId});
		    cswv.writeNext(new String[]{"Date",reportGenerationDate});
		    cswv.writeNext(new String[]{"Time",reportGenerationTime});
		    cswv.writeNext(new String[]{"Serial Number",serialnumber});
		    if(earliestCalibrationDate!=null){
			    cswv.writeNext(new String[]{"Earliest Calibration",Util.formateDate(earliestCalibrationDate, "dd/MM/yyyy")});
		    }
		    else{
		    	cswv.writeNext(new String[]{"Earliest Calibration",""});
		    }
		    if(calibrationDueDate !=null){
		    cswv.writeNext(new String[]{"Calibration Due",Util.formateDate(calibrationDueDate, "dd/MM/yyyy")});
		    } else{
		    	 cswv.writeNext(new String[]{"Calibration Due",""});
		    }
		    cswv.writeNext(new String[]{"Summary Data"});
		    cswv.writeNext(new String[]{"Valid Readings","","Alarm Events"});
		    
		    // Sums indices 3 to 11, all nine alarm counters, leaving out the duration buckets at
		    // 12 to 14.
		    int totalAlarms = 0;
		    for(int i=3;i<12;i++){
		    	totalAlarms = totalAlarms + summary[i];
		    }
		    // Each summary row pairs a valid-reading or usage value on the left with an alarm
		    // count on the right, taken from the index layout of summary.
		    cswv.writeNext(new String[]{"Flammable",String.valueOf(summary[0]),"Flammable",String.valueOf(summary[3])});
		    cswv.writeNext(new String[]{"CO",String.valueOf(summary[1]),"O2 Low",String.valueOf(summary[4])});
		    cswv.writeNext(new String[]{"H2S",String.valueOf(summary[2]),"O2 High",String.valueOf(summary[5])});
		    // This counts operations left after short and unfinished ones were removed.
		    cswv.writeNext(new String[]{"Total Operations",String.valueOf(operationDatalog.size()),"CO Inst",String.valueOf(summary[6])});
		    cswv.writeNext(new String[]{"","","CO STEL",String.valueOf(summary[7])});
		    cswv.writeNext(new String[]{"","","CO LTEL",String.valueOf(summary[8])});
		    cswv.writeNext(new String[]{"Usage Pattern","","H2S Inst",String.valueOf(summary[9])});
		    cswv.writeNext(new String[]{"2 - 10 mins",String.valueOf(summary[12]),"H2S STEL",String.valueOf(summary[10])});
		    cswv.writeNext(new String[]{"10 Mins - 2 hrs",String.valueOf(summary[13]),"H2S LTEL",String.valueOf(summary[11])});
		    cswv.writeNext(new String[]{"> 2 hrs",String.valueOf(summary[14]),"Total",String.valueOf(totalAlarms)});
		    
		    cswv.writeNext(new String[]{"Time & Alarm Event Data"});
		    cswv.writeNext(new String[]{"Op","Date", "On", "Off","Alarm", "Flam", "O2", "CO", "H2S"});
		    
		    // Numbering restarts at 1 in each section, so the same Op number refers to the same
		    // operation in all three tables.
		    int operationCount = 0;
		    for(Map<String,String> data : operationDatalog){	
		        operationCount = operationCount + 1;
		        
		        String alarm = "";
		        
		        String flam = "";
		        String o2 = "";
		        String co = "";
		        String h2s = "";
		        
		        Date onTime = Util.parseDateString(data.get("OperationOnTime"));
		        String offTime = data.get("OperationOffTime");
		        if(offTime!=null){
		            Date off = Util.parseDateString(offTime);
		            offTime = Util.formateDate(off, "HH:mm:ss");
		        }
		        else{
		        	// An operation without an off time gets an empty Off cell.
		        	offTime = "";
		        }
		        
		        String firstAlarmTime = data.get("FirstAlarmTime");
		        // Only the column of the alarm's gas receives its code; the other gas columns stay
		        // empty.
		        if(firstAlarmTime!=null){
		        	Date firstalarm = Util.parseDateString(firstAlarmTime);
		        	alarm = Util.formateDate(firstalarm, "HH:mm:ss");
		        	String alarmGasType = data.get("GasType");
		        	if(alarmGasType.equals("Flam")){
		        		flam = data.get("AlarmType");
		        	}
		        	else if(alarmGasType.equals("O2")){
		        		o2 = data.get("AlarmType");
		        	}
		        	else if(alarmGasType.equals("CO")){
		        		co = data.get("AlarmType");
		        	}
		        	else if(alarmGasType.equals("H2S")){
		        		h2s = data.get("AlarmType");
		        	}
		        }
		        
		        cswv.writeNext(new String[]{
		        		String.valueOf(operationCount),Util.formateDate(onTime, "dd/MM/yyyy"),
		        		Util.formateDate(onTime, "HH:mm:ss"),
		        		offTime,
		        		alarm,
		        		flam,
		        		o2,
		        		co,
		        		h2s});
		    }
		    
		    cswv.writeNext(new String[]{"Peak Level Data"});
		    cswv.writeNext(new String[]{"OP", "Flam", "O2", "O2", "CO", "CO","CO", "H2S","H2S","H2S"});
		    cswv.writeNext(new String[]{"", "High", "Low", "High", "Inst", "STEL", "LTEL", "Inst","STEL","LTEL"});
		    cswv.writeNext(new String[]{"", "(%LEL)", "(%VOL)", "(%VOL)"});	        
		    operationCount = 0;
		    for(Map<String,String> data : operationDatalog){
		    	operationCount = operationCount + 1;
		    	 // Peaks that addPeakReading never stored come back as null from the map.
		    	 cswv.writeNext(new String[]{
			        		String.valueOf(operationCount),
			        		data.get("LELPeakReading"),
			        		data.get("O2PeakReadingLow"), 
			        		data.get("O2PeakReadingHigh"), 
			        		data.get("COPeakReading"), 
			        		data.get("COSTELPeakReading"), 
			        		data.get("COTWAPeakReading"), 
			        		data.get("H2SPeakReading"), 
			        		data.get("H2SSTELPeakReading"), 
			        		data.get("H2STWAPeakReading")});
		    	        
		    }
		    
		    cswv.writeNext(new String[]{"Alarm Threshold Data"});
		    cswv.writeNext(new String[]{"OP", "Flam", "O2", "O2", "CO", "CO","CO", "H2S","H2S","H2S"});
		    cswv.writeNext(new String[]{"", "High", "Low", "High", "Inst", "STEL", "LTEL", "Inst","STEL","LTEL"});
		    cswv.writeNext(new String[]{"", "(%LEL)", "(%VOL)", "(%VOL)"});	        
		    operationCount = 0;
		    for(Map<String,String> data : operationDatalog){
		    	operationCount = operationCount + 1;
		    	 // Setpoints are null for an operation that saw no settings row.
		    	 cswv.writeNext(new String[]{
		    			 String.valueOf(operationCount),
		    			 data.get("LELSetpointLow"),
		    			 data.get("O2SetpointLow"), 
		    			 data.get("O2SetpointHigh"), 
		    			 data.get("COSetpointLow"), 
		    			 data.get("COSetpointSTEL"), 
		    			 data.get("COSetpointTWA"), 
		    			 data.get("H2SSetpointLow"), 
		    			 data.get("H2SSetpointSTEL"), 
		    			 data.get("H2SSetpointTWA")});
		    	        
		    }
		    
		    
		}
		finally{
			// Closing in finally releases the file even when a write throws part way through.
			if(cswv!=null){
				cswv.close();
			}
		}
		
		return filePath;
	}

}
