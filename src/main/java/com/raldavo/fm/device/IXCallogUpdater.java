/*
 * Decodes one calibration record from the device's calibration log into a column map for the
 * IXCalibrationLog table and, for some span calibrations, derives a due date for each channel.
 * init must run before parseLog: it loads this serial number's session records into sessionInfo,
 * which parseLog searches by session id and test time to find each channel's calibration interval
 * and last successful calibration. parseLog reads the session id, NTP date, calibration type, six
 * result codes and then three groups of six little-endian floats, strictly in that order. The
 * due-date step reads no bytes, so it sits between the result codes and the floats without
 * shifting the stream. TestResult is Fail when any channel code is 2, otherwise Pass.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.device.communication.bwir.ix.IXSetDateTime;
import com.raldavo.fm.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class IXCallogUpdater extends AbstractIXUpdater {
	/**
	 * Maps type codes "0" to "15" to message keys: codes 0-7 are zero calibrations and codes 8-15
	 * are span calibrations.
	 */
	private HashMap<String, String> calTypeMap;
	/**
	 * Result code to localized text; a code outside 0-2 puts a null into its channel column.
	 */
	private HashMap<String, String> testResultMap;
	/**
	 * Filled by init; it stays null if loading fails, because init only logs the error.
	 */
	private Map<String, List<String[]>> sessionInfo; 
	/**
	 * Instantiates a new IX calibration log updater.
	 * 
	 * @param db
	 *            the db
	 * @param serialNumber
	 *            the serial_number
	 */
	public IXCallogUpdater(Database db, String serialNumber) {
		log = Logger.getLogger("IXCallogUpdater");
		this.db = db;
		this.serialNumber = serialNumber;
		tableName = "IXCalibrationLog";
		ErrorKey = "CalLogProcessingError";
		fileName = IXDataRetrieverImpl.IXCalllogFileName;
		// Apart from the NTP date, parseLog reads 80 bytes: 1 session id, 1 type, 6 results and 72
		// for eighteen floats.
		recordSize = 85;
		calTypeMap = new HashMap<String, String>();
		
		calTypeMap.put("0", "ManualZeroCal");
		calTypeMap.put("1", "EnforcerZeroCal");
		calTypeMap.put("2", "DockZeroCal");
		calTypeMap.put("3", "PumpModeZeroCal");
		calTypeMap.put("4", "InertO2MnaualZeroCal");
		calTypeMap.put("5", "InertO2EnforcerZeroCal");
		calTypeMap.put("6", "InertO2DockZeroCal");
		calTypeMap.put("7", "InertO2PumpZeroCal");
		calTypeMap.put("8", "ManualSpanCal");
		calTypeMap.put("9", "EnforcerSpanCal");
		calTypeMap.put("10", "DockSpanCal");
		calTypeMap.put("11", "PumpModeSpanCal");
		calTypeMap.put("12", "InertO2MnaualSpanCal");
		calTypeMap.put("13", "InertO2EnforcerSpanCal");
		calTypeMap.put("14", "InertO2DockSpanCal");
		calTypeMap.put("15", "InertO2PumpSpanCal");
		
		testResultMap = new HashMap<String, String>();
		testResultMap.put("0", databaseMessageResource.getMessage("NotTested"));
		testResultMap.put("1", databaseMessageResource.getMessage("Pass"));
		testResultMap.put("2", databaseMessageResource.getMessage("Fail"));
	}

	/*
	 * Record layout, in read order:
	 * DeviceSessionId byte
	 * Date in NTP bytes
	 * Cal Type char - [0-15]
	 * Channel1Result..Channel6Result unsigned char each, 0=Not Tested, 1=Passed, 2=Failed
	 * Channel1CalGasConcentration..Channel6CalGasConcentration float (4 bytes) each
	 * Channel1FinalReading..Channel6FinalReading float (4 bytes) each
	 * Channel1CalFactorRatio..Channel6CalFactorRatio float (4 bytes) each
	 */

	@Override
	public Map<String, String> parseLog(byte[] inputBytes) throws IOException,
			SQLException {
		Map<String, String> values = new HashMap<String, String>();
		ByteArrayInputStream inputStream = new ByteArrayInputStream(inputBytes);

		// read() gives -1 once the array is exhausted; the cast keeps only the low eight bits.
		String deviceSessionId = Util.getUnsignedIntFromByte((byte) inputStream.read());
		values.put("DeviceSessionId", deviceSessionId);
		values.put("SerialNumber", serialNumber);

		// The date reader consumes bytes from this same stream, so the type byte read next follows
		// the timestamp.
		IXSetDateTime setDate = new IXSetDateTime(); //reuse date functions
		String testTime = setDate.getDateFromNTPBytes(inputStream);
		values.put("TestTime", testTime);
		
		String calTestType = Util.getUnsignedIntFromByte((byte) inputStream.read());
		String CalTypeDescription = calTypeMap.get(calTestType);
		// An unknown code, such as 16, is stored as an empty string, which also keeps the due-date
		// check below from matching.
		if (CalTypeDescription!= null) {
			CalTypeDescription = databaseMessageResource.getMessage(CalTypeDescription);
		} else {
			CalTypeDescription = "";
		}
			values.put("CalibrationType", CalTypeDescription);

		
		String testResult = Util.getUnsignedIntFromByte((byte) inputStream.read());
		// Only the six channel codes are collected here; the floats that follow carry no pass/fail
		// meaning.
		ArrayList<String> overallTest = new ArrayList<String>();
		overallTest.add(testResult);
		values.put("Channel1Result", testResultMap.get(testResult));

		testResult = Util.getUnsignedIntFromByte((byte) inputStream.read());
		overallTest.add(testResult);
		values.put("Channel2Result", testResultMap.get(testResult));
		
		testResult = Util.getUnsignedIntFromByte((byte) inputStream.read());
		overallTest.add(testResult);
		values.put("Channel3Result", testResultMap.get(testResult));
		
		testResult = Util.getUnsignedIntFromByte((byte) inputStream.read());
		overallTest.add(testResult);
		values.put("Channel4Result", testResultMap.get(testResult));
		
		testResult = Util.getUnsignedIntFromByte((byte) inputStream.read());
		overallTest.add(testResult);
		values.put("Channel5Result", testResultMap.get(testResult));
		
		testResult = Util.getUnsignedIntFromByte((byte) inputStream.read());
		overallTest.add(testResult);
		values.put("Channel6Result", testResultMap.get(testResult));
		// due dates only for manual, enforcer and dock span calibrations
		try {
			// The check compares translated text, so it matches codes 8, 9 and 10 through the same
			// message keys used in calTypeMap; the other span types (11-15) and all zero
			// calibrations get no due dates.
			String calTypeText = values.get("CalibrationType");
			if (calTypeText.equals(databaseMessageResource.getMessage("ManualSpanCal"))
	    		  || calTypeText.equals(databaseMessageResource.getMessage("EnforcerSpanCal")) 
	    		  || calTypeText.equals(databaseMessageResource.getMessage("DockSpanCal"))) {
				// The row matching this record's session id and test time is read from index 35
				// onward as pairs of calibration interval and last successful calibration date.
				String[] sessionInfoForDeviceIdAndLogtime = Util.getSessionInfoForDeviceIdAndLogtime(sessionInfo, deviceSessionId, testTime);
				Date parseDateString = Util.parseDateString(testTime);
				// i advances by 2 and channelId = (i-33)/2, so i=35 gives 1, 37 gives 2, up to 45
				// giving 6; i=47 gives 7 and breaks, so indexes 35-46 cover channels 1-6.
				for (int i = 35; i < sessionInfoForDeviceIdAndLogtime.length; i+=2) {
					int channelId = (i - 33)/2;
					if (channelId <= 6) {
						String calInterval = sessionInfoForDeviceIdAndLogtime[i];
						String lastSuccessfulCal = sessionInfoForDeviceIdAndLogtime[i+1];
						String result = values.get("Channel"+channelId+"Result");
						// A channel with an empty or missing interval gets no CalDueDate column at
						// all.
						if (calInterval != null && calInterval.length() > 0) {
							// For a passed channel the due date is the test time plus the interval
							// in days; an interval of "30" gives a date 30 days after TestTime,
							// formatted with Util's default pattern.
							if (result.equals(databaseMessageResource.getMessage("Pass"))) {
								Calendar instance = Calendar.getInstance();
								instance.setTime(parseDateString);
								instance.add(Calendar.DATE, Integer.valueOf(calInterval));
								values.put("Channel"+channelId+"CalDueDate", Util.formateDate(instance.getTime()));
							} else {
								// For a failed or untested channel the due date counts from the
								// last successful calibration, parsed and formatted as yyyy-MM-dd;
								// with none on record it is today's date.
								if (lastSuccessfulCal.length() > 0) {
									Calendar instance = Calendar.getInstance();
									instance.setTime(Util.parseDateString(lastSuccessfulCal, "yyyy-MM-dd"));
									instance.add(Calendar.DATE, Integer.valueOf(calInterval));
									values.put("Channel"+channelId+"CalDueDate", Util.formateDate(instance.getTime(),"yyyy-MM-dd"));
								} else {
									values.put("Channel"+channelId+"CalDueDate", Util.formateDate(new Date(),"yyyy-MM-dd"));
								}
							}
						}
					} else {
						break;
					}
						
				}
				
			}
		} catch (ParseException e) {
			// A date that cannot be parsed is only logged: due dates already added stay in the
			// map, and the float fields are still decoded.
			log.error("Error: ", e);
		}
		
		// One 4-byte buffer for eighteen reads in record order: six gas concentrations, six final
		// readings, then six cal factor ratios.
		byte[] floatNumber = new byte[4];
		inputStream.read(floatNumber);
		values.put("Channel1CalGasConcentration", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		inputStream.read(floatNumber);
		values.put("Channel2CalGasConcentration", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		inputStream.read(floatNumber);
		values.put("Channel3CalGasConcentration", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		
		inputStream.read(floatNumber);
		values.put("Channel4CalGasConcentration", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		inputStream.read(floatNumber);
		values.put("Channel5CalGasConcentration", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		inputStream.read(floatNumber);
		values.put("Channel6CalGasConcentration", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		
		inputStream.read(floatNumber);
		values.put("Channel1FinalReading", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		inputStream.read(floatNumber);
		values.put("Channel2FinalReading", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		inputStream.read(floatNumber);
		values.put("Channel3FinalReading", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		
		inputStream.read(floatNumber);
		values.put("Channel4FinalReading", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		inputStream.read(floatNumber);
		values.put("Channel5FinalReading", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		inputStream.read(floatNumber);
		values.put("Channel6FinalReading", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		
		inputStream.read(floatNumber);
		values.put("Channel1CalFactorRatio", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		inputStream.read(floatNumber);
		values.put("Channel2CalFactorRatio", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		inputStream.read(floatNumber);
		values.put("Channel3CalFactorRatio", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		
		inputStream.read(floatNumber);
		values.put("Channel4CalFactorRatio", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		inputStream.read(floatNumber);
		values.put("Channel5CalFactorRatio", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		inputStream.read(floatNumber);
		values.put("Channel6CalFactorRatio", Util.convertCFloatToStringWithLittelEndian(floatNumber));
		// Same verdict as for bump records: any code of 2 gives Fail, and all zeros (nothing
		// tested) still gives Pass.
		if (overallTest.contains("2")){ 
			values.put("TestResult", testResultMap.get("2"));
		} else {
			values.put("TestResult", testResultMap.get("1"));
		}
		return values;
	}

	/**
	 * Gets the display.
	 * 
	 * @return the display
	 */
	@Override
	public String getDisplay() {
		// Progress text for the import dialog, built from the inherited percentage string.
		return dialogMessageResource.getMessage(
				"ImportingCalibrationlog", new String[] {
						getPercentageFinishedString() });
	}
	
	@Override
	public void init() {
		// Must complete before parseLog is used for due dates; any failure is only logged and
		// leaves sessionInfo as it was.
		try {
			sessionInfo = new IXSessionLogUpdater(Database.getInstance(), serialNumber).getSessionInfoForSN(serialNumber, null, null);// load session
		} catch (Exception e) {
			log.error("Error: ", e);
		}
	}

}
