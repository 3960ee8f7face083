/*
 * Builds IXGasAlarmLog rows by pairing gas alarm start and end events that are already stored in
 * the event log for one serial number, instead of parsing a device file. Each start event opens a
 * row. An end event finds its start type through alarmStartEvents, picks an open row of that type
 * and gas type, adds end time, duration and peak reading, and closes it. Rows left open are
 * inserted too, with no end time. maxNumber and currentNumber track the inserts for the progress
 * display.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.dao.IXDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.Util;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class IXGasAlarmEventUpdater extends AbstractIXUpdater {
	
	private String serialNumber;
	/**
	 * Maps each localized alarm-ended text to the matching alarm-started text. The values of the
	 * map also identify which events are starts.
	 */
	private HashMap<String, String> alarmStartEvents;
	
	
	public IXGasAlarmEventUpdater(Database db,String serialNumber){
		log = Logger.getLogger(IXGasAlarmEventUpdater.class
				.getSimpleName());
		this.tableName = "IXGasAlarmLog";
		this.db=db;
		this.serialNumber=serialNumber;
		this.fileName="IXGasalarm.bwt";
		alarmStartEvents=new HashMap<String, String>();
		alarmStartEvents.put(databaseMessageResource.getMessage("LowAlarmEnded"), databaseMessageResource.getMessage("LowAlarmStarted"));
		alarmStartEvents.put(databaseMessageResource.getMessage("HighAlarmEnded"), databaseMessageResource.getMessage("HighAlarmStarted"));
		alarmStartEvents.put(databaseMessageResource.getMessage("TWAAlarmEnded"), databaseMessageResource.getMessage("TWAAlarmStarted"));
		alarmStartEvents.put(databaseMessageResource.getMessage("STELAlarmEnded"), databaseMessageResource.getMessage("STELAlarmStarted"));
		alarmStartEvents.put(databaseMessageResource.getMessage("HeatIndexAlarmEnded"), databaseMessageResource.getMessage("HeatIndexAlarmStarted"));
		alarmStartEvents.put(databaseMessageResource.getMessage("OverLimitAlarmEnded"), databaseMessageResource.getMessage("OverLimitAlarmStarted"));
	    
	}
	
	
	public void parseDataLogAndUpdateDatabase() throws FMApplicationException {
		
		try {
			ArrayList<Map<String, String>> gasAlarmEvents= new ArrayList<Map<String,String>>();
			ArrayList<Map<String, String>> noEndtimeGasAlarmEvents= new ArrayList<Map<String,String>>();
			IXDao ixDao=new IXDao(db);
			// Event log columns used: 0 session id, 2 time, 4 event text, 5 peak reading, 6 gas
			// type, 7 unit, 8 alarm subtype.
			List<String[]> eventlogs=ixDao.getEventlogByEventTypeAndSerialNumber(databaseMessageResource.getMessage("GasAlarmEvent"), serialNumber);
			for (String[] eventlog:eventlogs){
				
				// Any exception while handling one event, such as a bad date string, drops only
				// that event and the loop goes on.
				try {
					if (alarmStartEvents.values().contains(eventlog[4])){
						Map<String, String> row=new HashMap<String, String>();
						row.put("DeviceSessionId",eventlog[0]);
						row.put("SerialNumber", serialNumber);
						row.put("StartTime",eventlog[2]);
						row.put("AlarmType",eventlog[4]);
						row.put("AlarmSubType",eventlog[8]);
						row.put("GasType",eventlog[6]);
						row.put("MeasurementUnit",eventlog[7]);
						noEndtimeGasAlarmEvents.add(row);
					}
					String startEvent= alarmStartEvents.get(eventlog[4]);
					if (startEvent!=null){
						Map<String, String> row=AppUtil.getAlarmStartEventbyAlarmTypeAndGasType(noEndtimeGasAlarmEvents, startEvent, eventlog[6]);
						row.put("EndTime",eventlog[2]);
						// Duration is in whole seconds. For example, a start at 10:00:00 and an
						// end at 10:02:30 give 150000 ms / 1000 = 150.
						row.put("Duration", String.valueOf((Util.parseDateString(eventlog[2]).getTime()-Util.parseDateString(row.get("StartTime")).getTime())/1000));
						row.put("PeakReading",eventlog[5]);
						gasAlarmEvents.add(row);
						// Removing the paired row means a later end event of the same type and gas
						// is matched against a different open start.
						noEndtimeGasAlarmEvents.remove(row);
					}
				} catch (Exception e) {
					log.error("one gas alarm event discarded due to error");
				}
			}
			// Open starts go after the completed alarms, so they are inserted last, without
			// EndTime, Duration or PeakReading.
			gasAlarmEvents.addAll(noEndtimeGasAlarmEvents);
			// When no rows were built, maxNumber keeps its earlier value.
			if (gasAlarmEvents.size()>0)
				maxNumber=gasAlarmEvents.size();
			for (Map<String, String> row:gasAlarmEvents){
				insertrows(row,tableName);
				currentNumber++;
			}
			// Forces progress to show complete once the inserts finish.
			currentNumber=maxNumber;
		} catch (Exception e) {
			log.error("Error: ", e);
			// Any failure outside a single event, such as the event log query or an insert,
			// becomes an FMApplicationException with the IXGasAlarmLogProcessingError key.
			throw new FMApplicationException("IXGasAlarmLogProcessingError");
		}
	}
	
	
	public Map<String, String>  parseLog(byte[] input) throws IOException, SQLException {
		return null;
	}
	
	
	public void init() {
				
	}
	
	public String getDisplay() {
		return  dialogMessageResource.getMessage("ImportingGasAlarmEvents", new String[] {getPercentageFinishedString()});
	}
	

}
