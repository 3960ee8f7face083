/*
 * Reads test-result records (bump test, calibration or hibernate) from a dock's tsr byte stream
 * and turns each record into a map of column names to display strings. findNext frames one record:
 * a two-byte ASCII header, a two-byte big-endian length, the payload and a checksum byte. On a bad
 * frame it rewinds and skips one byte so the caller can scan forward. parseLog reads the payload's
 * four-byte time and then the tagged fields, which getICAP decodes through the tag table built in
 * the constructor. It then merges the per-sensor dates into overall LastBump, NextBump, LastCal
 * and NextCal values and adds device user data. testType is set by findNext, dockLocation by init,
 * and calendar, deviceType and sensorResultMap during parsing, so each record's findNext must run
 * before its parseLog.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.dao.DeviceUserDao;
import com.raldavo.fm.dao.NGFMDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.device.communication.bwir.quattro.commands.QuattroDate;
import com.raldavo.fm.device.communication.bwir.quattro.commands.QuattroSetDateTime;
import com.raldavo.fm.io.Report;
import com.raldavo.fm.util.ConversionUtil;
import com.raldavo.fm.util.DateUtil;
import com.raldavo.fm.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * The fields assigned here but not declared in this class (log, serialNumber, tableName, ErrorKey,
 * fileName, fileList, recordSize, db, message, isWrong) are inherited from
 * AbstractIntellidoXUpdater, as are isValidChecksum and the two message resources.
 */
public class IntelliDoXTestResultsUpdater extends AbstractIntellidoXUpdater{

    /**
     * Maps a sensor slot digit such as "1" to the raw result code from the bump or calibration
     * result tag. It is cleared at the start of each parseLog call so codes from one record never
     * reach the next.
     */
    private HashMap<String, String> sensorResultMap = new HashMap<String, String>();

    /**
     * Chains to the dock constructor with an empty serial number, so the tables are built,
     * fileName becomes ".tsr" and init skips the dock lookup. Only then is fileList replaced with
     * the given files.
     */
    public IntelliDoXTestResultsUpdater(ArrayList<String> filesToBeImported) {
        this("");
        this.fileList = filesToBeImported;
    }
    
    /**
     * Builds every lookup table used by getICAP and parseLog. The dock serial number also names
     * the file, e.g. "D123" gives "D123.tsr".
     */
    public IntelliDoXTestResultsUpdater(String dockSerialNumber) {
        super();
        this.log = Logger.getLogger("IntelliDoXTestResultsUpdater");
        serialNumber = dockSerialNumber;
        tableName = "IntellidoXTestResults";
        ErrorKey = "DataLogProcessingError";
        fileName = dockSerialNumber + "." + "tsr";
        recordSize = 500;

        hashMap = new HashMap<String, Object[]>();
        // Each entry maps a tag, written as four uppercase hex digits, to {column name, decoder
        // type code, number of value bytes}. A size of 0 means the decoder reads its own bytes
        // afterwards, up to a NUL or zero byte.
        hashMap.put("2440", new Object[]{"DeviceType", STRING, 0});

        //mondatory sensor slot type for all sensor slot
        hashMap.put("2439", new Object[]{"SensorGasMap", SENSORGASMAP, 0}); //ComPort SensorSlot ID
        //optional sensor slot type for QUATTRO_IR_CAP
        populateForAllSensor("34","BumpGasConcentration",Times10GasConcentration,2);
        //optional sensor slot type for QUATTRO_LIR_CAP
        populateForAllSensor("35","LowerTestLimit",CHAR,1);
        //optional sensor slot type for QUATTRO_LIR_CAP
        populateForAllSensor("36","UpperTestLimit",CHAR,1);
        //optional sensor slot type for QUATTRO_CALIBRATION_CAP
        hashMap.put("2A38", new Object[]{"CSABumpTest",BOOLEAN,1});
        // All six slot-prefixed tags write the single CSABumpTest column, so when several appear
        // in one payload the last one read is kept.
        hashMap.put("2938", new Object[]{"CSABumpTest",BOOLEAN,1});
        hashMap.put("2838", new Object[]{"CSABumpTest",BOOLEAN,1});
        hashMap.put("2738", new Object[]{"CSABumpTest",BOOLEAN,1});
        hashMap.put("2638", new Object[]{"CSABumpTest",BOOLEAN,1});
        hashMap.put("2538", new Object[]{"CSABumpTest",BOOLEAN,1});
        //optional device info cap
        hashMap.put("2490", new Object[]{"SerialNumber",STRING,0});
        hashMap.put("2492", new Object[]{"DeviceFirmwareVersion",STRING,0});
        hashMap.put("2491", new Object[]{"DeviceHardwareVersion",STRING,0});
        //sensor CAP
        populateForAllSensor("B1", "NextBump", DaysToNextTest, 2);
        // LastBump and LastCal are stored as raw day counts or "----", not dates. parseLog folds
        // the six per-sensor values into one and removes the per-sensor keys.
        populateForAllSensor("41", "LastBump", DaysSinceLastTest, 2);
        // Unlike NextBump, the per-sensor NextCalibrationDue keys stay in the result next to the
        // merged NextCal.
        populateForAllSensor("B0", "NextCalibrationDue", DaysToNextTest, 2);
        populateForAllSensor("45", "LastCal", DaysSinceLastTest, 2);
        //Optional Reprogram CAP
        hashMap.put("2442", new Object[]{"ReprogramStatus",REPROGRAMSTATUS, 1});
        // The unit config status tag reuses the reprogram decoder, so its single ASCII byte is
        // looked up as P, F or -.
        hashMap.put("244C", new Object[]{"UnitConfigUpdateStatus",REPROGRAMSTATUS, 1});
        // Data Log
        hashMap.put("2432", new Object[]{"DataLogInterval", DATALOGINTERVAL, 2});
        //optional alarm sensor cap
        populateForAllSensor("12", "TWAAlarm", SENSOR_STEL_TWA_ALARM, 4);
        // The four-byte alarm values use the sentinel rules of the SENSOR_STEL_TWA_ALARM case: 0,
        // 99999999 and the all-ones value are shown as text, not divided by 100.
        populateForAllSensor("13", "STELAlarm", SENSOR_STEL_TWA_ALARM, 4);
        populateForAllSensor("10", "LowAlarm", Times100GasConcentration, 4);
        populateForAllSensor("11", "HighAlarm", Times100GasConcentration, 4);
        populateForAllSensor("40", "STELPeriod", SENSOR_STEL_TWA_PERIOD, 1);
        populateForAllSensor("48", "TWAPeriod", SENSOR_STEL_TWA_PERIOD, 1);
        // Sensitivity shares the LowAlarm and HighAlarm decoder: a four-byte value divided by 100
        // and cut to one decimal.
        populateForAllSensor("15","Sensitivity",Times100GasConcentration, 4); 
        //Optional Bump Test CAP , multiple slot type
        hashMap.put("24D3", new Object[]{"SensorBumpTestResult",SENSORBUMPTESTRESULT,0}); //ComPort Bump
        // Optional Cal Test CAP , multiple slot type
        hashMap.put("24D4", new Object[]{"SensorCalResult", SENSORCALRESULT,0}); //ComPort Calibration
        // test results
        hashMap.put("24D9", new Object[]{"AudioSensors",TESTRESULT, 1});
        // These one-byte results are looked up in testResultMap, so codes 0 to 4 give text and any
        // other code stores null.
        hashMap.put("24DA", new Object[]{"VideoSensors", TESTRESULT, 1});
        hashMap.put("232D", new Object[]{"TestResult", TESTRESULT, 1});
        // Unlike TESTRESULT, this decoder knows only codes 0, 1 and 2 and stores an empty string
        // for others.
        hashMap.put("24DB", new Object[]{"IntelliFlashResult", INTELLIFLASH_VIBRATOR_SPECIFIC_TESTRESULT, 1});
        hashMap.put("24DC", new Object[]{"ViberatorResult", INTELLIFLASH_VIBRATOR_SPECIFIC_TESTRESULT, 1});
        // FinalReading is a signed four-byte value divided by 100. parseLog later reformats it by
        // gas precision and blanks it for untested sensors.
        populateForAllSensor("43", "FinalReading", Times100GasReading,4);
        // Optional Line Drop CAP
        hashMap.put("230B", new Object[]{"Inlet1GasBlend",CHARGASBLENDMAP, 1});
        hashMap.put("230F", new Object[]{"Inlet2GasBlend",CHARGASBLENDMAP, 1});
        hashMap.put("2313", new Object[]{"Inlet3GasBlend",CHARGASBLENDMAP, 1});
        hashMap.put("2317", new Object[]{"Inlet4GasBlend",CHARGASBLENDMAP, 1});
        // Inlet types have size 0 because the decoder reads gas-code bytes until a zero byte,
        // giving a comma-separated list such as "CO,O2".
        hashMap.put("230C", new Object[]{"Inlet1Type",CHARGASBLENDNAMEMAP, 0});
        hashMap.put("2310", new Object[]{"Inlet2Type",CHARGASBLENDNAMEMAP, 0});
        hashMap.put("2314", new Object[]{"Inlet3Type",CHARGASBLENDNAMEMAP, 0});
        hashMap.put("2318", new Object[]{"Inlet4Type",CHARGASBLENDNAMEMAP, 0});
        // Twelve bytes hold six two-byte big-endian readings in tenths. parseLog pairs them with
        // the inlet's gas list to add units.
        hashMap.put("230D", new Object[]{"Inlet1Concentration", INLETCONCENTRATION, 12});
        hashMap.put("2311", new Object[]{"Inlet2Concentration", INLETCONCENTRATION, 12});
        hashMap.put("2315", new Object[]{"Inlet3Concentration", INLETCONCENTRATION, 12});
        hashMap.put("2319", new Object[]{"Inlet4Concentration", INLETCONCENTRATION, 12});
        hashMap.put("230E", new Object[]{"Inlet1Notes",STRING, 0});
        hashMap.put("2312", new Object[]{"Inlet2Notes",STRING, 0});
        hashMap.put("2316", new Object[]{"Inlet3Notes",STRING, 0});
        hashMap.put("231A", new Object[]{"Inlet4Notes",STRING, 0});
        // One byte yields four columns, Inlet1Used to Inlet4Used, from bits 0 to 3.
        hashMap.put("2344", new Object[]{"InletUsed", InletUsedMap, 1});
        
        // Optional Dock CAP
        hashMap.put("2390", new Object[]{"MDSerialNumber",STRING,0});
        hashMap.put("2392", new Object[]{"DockFirmwareVersion",STRING,0});
        hashMap.put("2393", new Object[]{"DockMainBoardVersion",STRING,0});
        hashMap.put("2394", new Object[]{"DockUIBoardVersion",STRING,0});
        hashMap.put("2395", new Object[]{"DockRouterBoardVersion",STRING,0});
        hashMap.put("2396", new Object[]{"DockSensorBoardVersion",STRING,0});
        // ShipMode
        hashMap.put("2449", new Object[]{"ShipConfigMode", SHIPCONFIGMODE,1});
        // Hibernate
        hashMap.put("234B", new Object[]{"HibernateModeResult", HIBERNATEMODERESULT,1});
        // Every column ending in GasConcentration (Bump, Zero and Span) has its bytes consumed but
        // is dropped by getICAP, so none of them reaches the result map.
        populateForAllSensor("32","ZeroGasConcentration",Times10GasConcentration,2);
        populateForAllSensor("33","SpanGasConcentration",Times10GasConcentration,2);
  
        gasCodeMap = new HashMap<String, String>();
        // Keys are two uppercase hex digits. This matches both the text pairs in the sensor gas
        // map tag and the hex encoding of each inlet type byte.
        gasCodeMap.put("01", "H2S");
        gasCodeMap.put("02", "CO");
        gasCodeMap.put("03", "O2");
        gasCodeMap.put("04", "CH4");
        gasCodeMap.put("05", "N2");
        gasCodeMap.put("06", "C3H8");
        gasCodeMap.put("07", "C4H8");       
        gasCodeMap.put("08", "C5H12");
        gasCodeMap.put("09", "C6H6");
        gasCodeMap.put("0A", "NH3");
        gasCodeMap.put("0B", "CO2");
        gasCodeMap.put("0C", "SO2");
        gasCodeMap.put("0D", "HCN");
        gasCodeMap.put("0E", "CL2");
        gasCodeMap.put("0F", "PH3");
        gasCodeMap.put("10", "NO2");
        gasCodeMap.put("11", "LEL");
        gasCodeMap.put("12", "VOC");
        gasCodeMap.put("13", "LowRangeH2S");
        gasCodeMap.put("14", "LowRangeSO2");
        gasCodeMap.put("15", "C6H14");

        
        reprogramStatusMap = new HashMap<String, String>();
        // Keyed by the single ASCII character read from the one-byte status value.
        reprogramStatusMap.put("P", databaseMessageResource.getMessage("Pass"));
        reprogramStatusMap.put("F", databaseMessageResource.getMessage("Fail"));
        reprogramStatusMap.put("-", databaseMessageResource.getMessage("NA"));
    
        testResultMap = new HashMap<String, String>();
        // Raw result codes for the whole test and for each sensor. The calibration decoder splits
        // code 3 and code 4 into separate zero and overall results.
        testResultMap.put("4", databaseMessageResource.getMessage("ZeroFailSpanNotTested"));
        testResultMap.put("3", databaseMessageResource.getMessage("ZeroPassSpanFail"));
        testResultMap.put("2", databaseMessageResource.getMessage("NotTested"));
        testResultMap.put("1", databaseMessageResource.getMessage("Pass"));
        testResultMap.put("0", databaseMessageResource.getMessage("Fail"));

        gasBlendMap = new HashMap<String, String>();
        gasBlendMap.put("1", databaseMessageResource.getMessage("SingleGas"));
        gasBlendMap.put("2", databaseMessageResource.getMessage("2GasBlend"));
        gasBlendMap.put("3", databaseMessageResource.getMessage("3GasBlend"));
        gasBlendMap.put("4", databaseMessageResource.getMessage("4GasBlend"));
        gasBlendMap.put("5", databaseMessageResource.getMessage("5GasBlend"));
        gasBlendMap.put("6", databaseMessageResource.getMessage("6GasBlend"));

        deviceTypeMap = new HashMap<String, String>();
        // deviceTypeMap and deviceIDMap share the raw short codes read from tag 2440. The first
        // gives the display text, the second the id that parseLog enables.
        deviceTypeMap.put("C1", Devices.getText(Devices.C1));
        deviceTypeMap.put("BC",Devices.getText(Devices.BC));
        deviceTypeMap.put("MC",Devices.getText(Devices.MC));
      
        deviceIDMap = new HashMap<String, Integer>();
        deviceIDMap.put("C1",Devices.C1);
        deviceIDMap.put("BC",Devices.BC);
        deviceIDMap.put("MC",Devices.MC);
        
        gasPrecisionMap = new HashMap<String, Integer>();
        // Only these gases get their FinalReading reformatted, with the given number of decimals;
        // other gas types keep the raw division result.
        gasPrecisionMap.put("O2",1);
        gasPrecisionMap.put("LowRangeH2S",1);
        gasPrecisionMap.put("SO2",1);
        gasPrecisionMap.put("H2S",0);
        gasPrecisionMap.put("CO",0);
        
        unitMap = new HashMap<String, String>();
        // The unit strings are message keys. parseLog passes them through databaseMessageResource
        // before appending them to inlet concentrations.
        unitMap.put("H2S", "ppm");
        unitMap.put("CO", "ppm");
        unitMap.put("O2", "%");
        unitMap.put("SO2", "ppm");
        unitMap.put("LEL", "%LEL");
    }

    // registers the same function id for all six sensor slots
    private void populateForAllSensor(String functionId, String name, int type, int size) {
        // The first byte of the tag picks the slot and the function id supplies the second byte,
        // e.g. "43" registers 2A43 as Sensor1FinalReading through 2543 as Sensor6FinalReading.
        hashMap.put("2A" + functionId, new Object[]{"Sensor1" + name, type, size});
        hashMap.put("29" + functionId, new Object[]{"Sensor2" + name, type, size});
        hashMap.put("28" + functionId, new Object[]{"Sensor3" + name, type, size});
        hashMap.put("27" + functionId, new Object[]{"Sensor4" + name, type, size});
        hashMap.put("26" + functionId, new Object[]{"Sensor5" + name, type, size});
        hashMap.put("25" + functionId, new Object[]{"Sensor6" + name, type, size});
    }

    // Sorts day counts so that the newest comes last and "----" first. MC counts the days before
    // the test time, so fewer days are newer; C1 and BC count the days since 2000.
    private void sortByDayCount(List<String> dates) {
        // deviceType is compared with the short code, which holds only while it still carries the
        // raw value set by tag 2440 in getICAP. parseLog replaces it with display text later, so a
        // record without tag 2440 sees the previous record's display text here.
        final boolean daysBeforeTest = Devices.getShortText(Devices.MC).equals(deviceType);
        Collections.sort(dates, new Comparator<String>() {
            public int compare(String a, String b) {
                boolean naA = a.equals(NOT_APPLICABLE_VALUE_FOR_2BYTES);
                boolean naB = b.equals(NOT_APPLICABLE_VALUE_FOR_2BYTES);
                if (naA != naB) {
                    return naA ? -1 : 1;
                }
                // Comparing lengths first orders digit strings numerically without parsing them:
                // "95" sorts before "120" because it is shorter, and equal lengths fall back to a
                // character comparison.
                int order = a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
                // The reversal for MC covers only the numeric order; the "----" check returns
                // earlier, so "----" is first either way. E.g. MC ["12","3","----"] sorts to
                // "----","12","3", leaving "3" last.
                return daysBeforeTest ? -order : order;
            }
        });
    }

    @Override
    public byte[] findNext(InputStream input) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] headerBytes = new byte[2];
        // The mark covers the whole frame, so either failure branch can return to the header and
        // step just one byte further on.
        input.mark(1002);
        input.read(headerBytes);
        String header = new String(headerBytes, "US-ASCII");
        // The header sets testType, which parseLog copies into the Test column, so the header type
        // travels to the payload only through this field.
        if (header.equals("B!")) {
            testType = databaseMessageResource.getMessage("BumpTest");
        } else if (header.equals("C!")) {
            testType = databaseMessageResource.getMessage("Calibration");
        } else if (header.equals("H!")) {
            testType = databaseMessageResource.getMessage("Hibernate");
        } else {
            // An unknown header is rewound, and only its first byte stays consumed.
            input.reset();
            input.read();
            return null;
        }
        
        // The mark sits just before the two header bytes, so a failed checksum rewinds to the
        // header and only its first byte stays consumed. Under the InputStream contract, reset is
        // only guaranteed if at most 1002 bytes are read after the mark: 2 header bytes, 2 size
        // bytes, the payload and 1 checksum byte, so a payload of up to 997 bytes.
        byte[] sizeBytes = new byte[2];
        input.read(sizeBytes);
        // The length counts only the payload bytes; header, length and checksum are added around
        // it.
        int size = (int)Util.getUnsignedIntFromBigendianBytes(sizeBytes);
        byte[] payload = new byte[size];
        input.read(payload);

        byteArrayOutputStream.write(headerBytes);
        byteArrayOutputStream.write(sizeBytes);
        byteArrayOutputStream.write(payload);

        // The checksum byte is checked against the header, length and payload bytes together,
        // which is why all three are collected into the buffer first.
        byte checkSum = (byte)input.read();
        boolean found = isValidChecksum(checkSum, byteArrayOutputStream.toByteArray());
        if (found) {
            // Only the payload is returned, so parseLog starts directly at the four-byte test
            // time.
            return payload;
        } else {
            input.reset();
            input.read();
            return null;
        }
    }

    @Override
    public String getDisplay() {
        // When an error was flagged the stored message replaces the progress text; otherwise the
        // serial number and percentage fill the ImportingTestResults message.
        if (isWrong) {
            return message;
        } else{
            return dialogMessageResource.getMessage("ImportingTestResults",
                    new String[] {serialNumber, getPercentageFinishedString()});
        }
    }

    @Override
    public Map<String, String> parseLog(byte[] input) throws IOException, SQLException {
        Map<String, String> values = new HashMap<String, String>();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(input);
        // The first four payload bytes are an unsigned big-endian seconds count that
        // QuattroSetDateTime turns into the test time string and calendar.
        byte[] dateTime = new byte[4];
        inputStream.read(dateTime);
        long seconds = Util.getUnsignedIntFromBigendianBytes(dateTime);
        QuattroSetDateTime quattroSetDateTime = new QuattroSetDateTime(seconds);
        String timeAsString = quattroSetDateTime.getTimeAsString();
        // calendar must be set before the tag loop, because the DaysToNextTest decoder adds its
        // day offsets to this record time.
        calendar = quattroSetDateTime.getTime();
        try {
            sensorResultMap.clear();
            // Each pass decodes one tag. getICAP returns an empty map when fewer than two bytes
            // remain, so the loop ends once the stream is drained.
            while (inputStream.available() > 0) {
                Map<String, String> nameAndValue = getICAP(inputStream);
                if (nameAndValue != null && !nameAndValue.isEmpty()) {
                    values.putAll(nameAndValue);
                }
            }
        } catch (Exception ex) {
            // An exception stops decoding further tags, but values merged so far are kept and the
            // summary steps below still run.
            ex.printStackTrace();
        }
        // choose the newest LastBump over all sensors
        // limited to 6 sensor
        ArrayList<String> dates = new ArrayList<String>();
        for(int i=1;i<=6;i++){
            String date = values.get("Sensor"+i+"LastBump");
            values.remove("Sensor"+i+"LastBump");
            if (date != null && date.length() > 0){
                dates.add(date);
            }
        }
        if(dates.size()>0){
            // The values are compared as day counts, newest last. For LastBump and LastCal "----"
            // is not filtered out, and because it sorts first it is kept only when it is the sole
            // entry.
            sortByDayCount(dates);
            // The last entry after sorting is the newest day count. "----" is chosen only if every
            // sensor reported it, because it sorts first.
            values.put("LastBump",dates.get(dates.size()-1));
        }
        dates.clear();
        for(int i=1;i<=6;i++){
            String date = values.get("Sensor"+i+"NextBump");
            values.remove("Sensor"+i+"NextBump");
            if (date != null && date.length() > 0 && !date.equals("----")){
                dates.add(date);
            }
        }
        if(dates.size()>0){
            // "----" is excluded here, so the smallest remaining string is picked, and NextBump
            // falls back to "----" when no sensor has a date.
            Collections.sort(dates);
            values.put("NextBump",dates.get(0));
        }else{
            values.put("NextBump","----");
        }
        dates.clear();
        for(int i=1;i<=6;i++){
            String date = values.get("Sensor"+i+"LastCal");
            values.remove("Sensor"+i+"LastCal");
            if (date != null && date.length() > 0){
                dates.add(date);
            }
        }
        if(dates.size()>0){
            sortByDayCount(dates);
            values.put("LastCal",dates.get(dates.size()-1));
        }
        dates.clear();
        for(int i=1;i<=6;i++){
            // Raw codes "2" (not tested) and "4" (zero fail, span not tested) mark the slot's
            // calibration due date as "----" and leave it out of NextCal.
            if("2".equals(sensorResultMap.get(String.valueOf(i))) || "4".equals(sensorResultMap.get(String.valueOf(i)))){
            	values.put("Sensor"+i+"NextCalibrationDue","----");
            	continue;
            }
            String date = values.get("Sensor"+i+"NextCalibrationDue");
            if (date != null && date.length() > 0 && !date.equals("----")){
                dates.add(date);
            }
        }
        if(dates.size()>0){
            Collections.sort(dates);
            values.put("NextCal",dates.get(0));
        }else{
            values.put("NextCal","----");
        }
        
        for(int i=1;i<=6;i++){
        	String sensorType = values.get("Sensor"+i+"Type");
        	String finalReading = values.get("Sensor"+i+"FinalReading");
        	if(sensorType!=null&&sensorType.length()>0
        			&&finalReading!=null&&finalReading.length()>0
        			&& gasPrecisionMap.containsKey(sensorType)){
        		// Needs both the sensor gas type from the sensor gas map tag and a reading. E.g. a
        		// Sensor2Type of "O2" passes precision 1 for Sensor2FinalReading.
        		values.put("Sensor"+i+"FinalReading",Util.showPrecisionForUSLocal(finalReading, gasPrecisionMap.get(sensorType)));
            }
        }
        
        for(int i=1;i<=6;i++){
        	if("2".equals(sensorResultMap.get(String.valueOf(i))) || "4".equals(sensorResultMap.get(String.valueOf(i)))){
        		// This runs after the precision step and clears readings, limits, alarms and
        		// periods for sensors whose raw result is "2" or "4".
        		values.put("Sensor"+i+"FinalReading","");
        		values.put("Sensor"+i+"LowerTestLimit","");
        		values.put("Sensor"+i+"UpperTestLimit","");
        		values.put("Sensor"+i+"LowAlarm","");
        		values.put("Sensor"+i+"HighAlarm","");
        		values.put("Sensor"+i+"STELAlarm","");
        		values.put("Sensor"+i+"TWAAlarm","");
        		values.put("Sensor"+i+"STELPeriod","");
        		values.put("Sensor"+i+"TWAPeriod","");
        	}
        }
        
        for(int i=1; i<=4; i++){
    		String type = values.get("Inlet"+i+"Type");
    		String concentration = values.get("Inlet"+i+"Concentration");
    		if(type==null
    				 ||concentration==null
    				 ){
    			continue;
    		}
    		
    		// Inlets lacking either the type or the concentration are skipped above. E.g. type
    		// "CO,O2" with "25.0,18.0,0.0,0.0,0.0,0.0," keeps the first two readings, each
    		// followed by its unit message: 25.0 with the ppm message and 18.0 with the % message.
    		int length = type.split(",").length;
    		String[] split = concentration.split(",");
    		String[] typeSplit = type.split(",");
    		StringBuffer stringBuffer = new StringBuffer();
			for(int j=0;j<length;j++){
				stringBuffer.append(split[j]);
				// The trailing comma of the concentration string gives no extra element after
				// split, and readings beyond the number of gas types are dropped.
				stringBuffer.append(databaseMessageResource.getMessage(unitMap.get(typeSplit[j])));
				if(j<length-1){
					stringBuffer.append(",");
				}
			}
			values.put("Inlet"+i+"Concentration", stringBuffer.toString());
    	}
        
        // The test time and the test type from the frame header are added after the per-tag
        // values, so they overwrite any column of the same name.
        values.put("TestDateTime", timeAsString);
        values.put("Test", testType);

        // dock information
        values.put("MDSerialNumber", serialNumber);
        // dock type
        values.put("DockType", Devices.getText(Devices.ID));
        values.put("MDLocation",dockLocation);

        // deviceType is reread from this record's map, so a record without tag 2440 gets null here
        // and keeps it, and no date conversion below applies.
        deviceType = values.get("DeviceType");
        if(deviceTypeMap.containsKey(deviceType)){
            try{
                // A known device type is enabled if it is not already; any failure while enabling
                // is ignored so the import goes on.
                if(!Devices.isEnabled(deviceIDMap.get(deviceType))){
                    Devices.enableDevice(deviceIDMap.get(deviceType));
                }
            }catch(Exception ex){
            }
            deviceType = deviceTypeMap.get(deviceType);
        }
        values.put("DeviceType", deviceType);

        // From here deviceType holds display text, so these comparisons use getText, not the short
        // codes.
        if (deviceType!= null && (deviceType.equals(Devices.getText(Devices.C1)) || deviceType.equals(Devices.getText(Devices.BC)))){
            String lastBump = values.get("LastBump");
            if(lastBump!=null&&!lastBump.equals("----")){
                // For C1 and BC the day count is handed to QuattroDate to become a date string. If
                // DateUtil formatting throws, that unformatted date is stored.
                lastBump = new QuattroDate(lastBump).getDate();
                try{
                    lastBump = DateUtil.getDateString(lastBump);
                }catch(Exception e){
                    log.info(e.getMessage());
                }
                values.put("LastBump",lastBump);
            }
            String lastCal = values.get("LastCal");
            if(lastCal!=null&&!lastCal.equals("----")){
                lastCal = new QuattroDate(lastCal).getDate();
                try{
                    lastCal = DateUtil.getDateString(lastCal);
                }catch(Exception e){
                }
                values.put("LastCal",lastCal);
            }
        }else if(deviceType!= null && deviceType.equals(Devices.getText(Devices.MC))){
            String lastBump = values.get("LastBump");
            if(lastBump!=null&&!lastBump.equals("----")){
                try{
                    // For MC the day count is subtracted from the record time, e.g. "3" gives the
                    // date three days before the test, formatted as yyyy-MM-dd. A non-numeric
                    // count leaves the raw string in place.
                    lastBump = Util.formateDate(new DateTime(calendar.getTime()).minusDays(Integer.parseInt(lastBump)).toDate(), "yyyy-MM-dd");
                    lastBump = DateUtil.getDateString(lastBump);
                }catch(Exception e){
                    log.info(e.getMessage());
                }
                values.put("LastBump",lastBump);
            }
            String lastCal = values.get("LastCal");
            if(lastCal!=null&&!lastCal.equals("----")){
                try{
                    lastCal = Util.formateDate(new DateTime(calendar.getTime()).minusDays(Integer.parseInt(lastCal)).toDate(), "yyyy-MM-dd");
                    lastCal = DateUtil.getDateString(lastCal);
                }catch(Exception e){
                }
                values.put("LastCal",lastCal);
            }
        }

        // translate reprogram status
        String status = values.get("ReprogramStatus");
        // getICAP already stored translated text for this tag, so this lookup changes the value
        // only when that text is itself one of the keys P, F or -.
        if (reprogramStatusMap.containsKey(status)) {
            values.put("ReprogramStatus", reprogramStatusMap.get(status));
        } 
       
        // translate unit config update status
        String unitConfigUpdateStatus = values.get("UnitConfigUpdateStatus");
        if (StringUtils.isNotBlank(unitConfigUpdateStatus) && reprogramStatusMap.containsKey(unitConfigUpdateStatus)) {
            values.put("UnitConfigUpdateStatus", reprogramStatusMap.get(unitConfigUpdateStatus));
        } 
        
        DeviceUserDao deviceUserDao = DeviceUserDao.getInstance();
        final String sn = values.get("SerialNumber");
        // An unknown serial number gets a new device user entry with the display device type and
        // is marked active. A known one must return at least 10 fields, read by the Updater.DI_* indexes.
        if(deviceUserDao.getDeviceUser(sn).isEmpty()){
            values.put("DeviceStatus", Report.ST_ACTIVE);
            // create device user entry for an unknown device
            deviceUserDao.createDeviceUsersForSNAndDeviceType(sn, deviceType);
        }else{
            // The user data is looked up for the serial number at the test time string of this
            // record.
            String[] deviceUserInfobySerialNumberAndTime = deviceUserDao.getDeviceUserInfobySerialNumberAndTime(sn,timeAsString);
            values.put("DeviceUser", deviceUserInfobySerialNumberAndTime[Updater.DI_USER]);
            values.put("DeviceStatus", deviceUserInfobySerialNumberAndTime[Updater.DI_STATUS]);
            values.put("Supervisor", deviceUserInfobySerialNumberAndTime[Updater.DI_SUPERVISOR]);
            values.put("Location", deviceUserInfobySerialNumberAndTime[Updater.DI_LOCATION]);
            // user definable
            values.put("Definable1",deviceUserInfobySerialNumberAndTime[Updater.DI_DEFINABLE1]);
            values.put("Definable2",deviceUserInfobySerialNumberAndTime[Updater.DI_DEFINABLE2]);
            values.put("Definable3",deviceUserInfobySerialNumberAndTime[Updater.DI_DEFINABLE3]);
            values.put("Definable4",deviceUserInfobySerialNumberAndTime[Updater.DI_DEFINABLE4]);
            // user email
            values.put("UserEmail",deviceUserInfobySerialNumberAndTime[Updater.DI_USEREMAIL]);
            values.put("SupervisorEmail",deviceUserInfobySerialNumberAndTime[Updater.DI_SUPERVISOREMAIL]);
        }
        
        return values;
    }
    /**
     * Decodes one tag and its value from the current stream position and returns the columns it
     * yields. The map is empty at end of data or for an unknown tag, whose two bytes are consumed
     * so the next two bytes are read as a tag. The result is null for GasConcentration columns,
     * and any exception returns whatever was put before it.
     */
    private Map<String, String> getICAP(ByteArrayInputStream inputStream) throws IOException {
         HashMap<String, String> nameValue = new HashMap<String, String>();
         byte[] icap = new byte[2];
         int read = inputStream.read(icap);
         if (read < 2) {
             return nameValue;
         }
         // The two tag bytes become the table key, e.g. bytes 0x2A and 0x43 become "2A43".
         String string = new String(Hex.encodeHex(icap)).toUpperCase();
         Object[] nameTypeAndSize = hashMap.get(string);
         
         try {
        	// hardware version of this device type is a little endian short
        	if (string.equals("2491") && deviceType.equals(Devices.getShortText(Devices.MC))) {
        		// This changes a copy of the table entry, so only this 2491 tag is decoded as a
        		// 2-byte little-endian value.
        		nameTypeAndSize = nameTypeAndSize.clone();
        		nameTypeAndSize[1] = UNSIGNEDSHORTLITTLEINDIAN; 
        		nameTypeAndSize[2] = 2;
        	}
     		       	
	        if (nameTypeAndSize == null) {
	            return nameValue;
	        }
	        // Fixed-size values are read here; for size-0 entries nothing is read, and the decoder
	        // below pulls its own bytes from the stream.
	        byte[] value = new byte[(Integer) nameTypeAndSize[2]];
	        inputStream.read(value);
	        String columnName = (String) nameTypeAndSize[0];
	        // The value bytes have already been consumed above, so dropping the column keeps the
	        // stream aligned on the next tag.
	        if (columnName.endsWith("GasConcentration")) {
	            return null;
	        } else {
	            switch ((Integer)nameTypeAndSize[1]) {
	                case STRING: {
	                    // A size-0 string is read up to its NUL terminator.
	                    String strValue = Util.getNULLTerminatedString(inputStream);
	                    nameValue.put((String)nameTypeAndSize[0], strValue);
	                    if (string.equals("2440")) {
	                        // Tag 2440 also records the raw device code for sortByDayCount, the
	                        // 2491 override and the device type mapping in parseLog.
	                        deviceType = strValue;
	                    }
	                    break;
	                }
	                case SENSORGASMAP: {
	                    String valueString = Util.getNULLTerminatedString(inputStream);
	                    // The text is read in three-character groups, a slot digit and a two-digit
	                    // gas code. E.g. "102203" gives Sensor1Type CO and Sensor2Type O2; an
	                    // unknown code stores null.
	                    for (int i = 0; i < valueString.length(); i += 3) {
	                        String slotNumber = valueString.substring(i, i + 1);
	                        String gasCode = valueString.substring(i + 1, i + 3);
	                        nameValue.put("Sensor" + slotNumber + "Type", gasCodeMap.get(gasCode));
	                    }
	                    break;
	                }
	                case Times100GasConcentration: {
	                    // value was times 100
	            		double floatString = (((double) Util.getUnsignedIntFromBigendianBytes(value))/100.0);

	            		// truncate to one decimal
	                	try {
	                    		// Cuts rather than rounds to one decimal, e.g. a raw 2575 gives
	                    		// 25.75, then 257.5 floored to 257, so 25.7 is stored.
	                    		floatString = Math.floor(floatString*10.0)/10.0;	                    	
	                	} catch (Exception e) {
	                    		//Skip
	                	}
	                	nameValue.put((String) nameTypeAndSize[0], String.valueOf(floatString));
	                	break;
	                }
	                case CHAR:
	            	     	{
	                    		String unsignedString =  Util.getUnsignedIntFromByte(value[0]);
	                    		nameValue.put((String) nameTypeAndSize[0], unsignedString);
	                    		break;
	            		}                
	                case DaysToNextTest: {
	            		// The two bytes are a signed day offset from the record time, so a
	            		// negative value gives a date before the test. The value 9999 stays
	            		// "----".
	            		int days = Util.getSignedShortInC(value);
	            		String formateDate = "----";
	            		if(days!=NOT_APPLICABLE_DATA_FOR_2BYTES){
	            			Calendar instance = Calendar.getInstance();
	            	        instance.setTime(calendar.getTime());
	            	        instance.add(Calendar.DATE, days);
	                        formateDate  = DateUtil.getDateString(Util.formateDate(instance.getTime()));
	            		}
	            		nameValue.put((String) nameTypeAndSize[0], formateDate);
	            		break;
	                }
	                case UNSIGNEDSHORT: {
	                    long unsignedValue = Util.getUnsignedIntFromBigendianBytes(value);
	                    nameValue.put((String)nameTypeAndSize[0], String.valueOf(unsignedValue));
	                    break;
	                }
	                case UNSIGNEDSHORTLITTLEINDIAN: {
	                    long unsignedValue = Util.getUnsignedIntFromLittleendianBytes(value);
	                    nameValue.put((String)nameTypeAndSize[0], String.valueOf(unsignedValue));
	                    break;
	                }	                
	                case SENSORBUMPTESTRESULT: {
	                    String bumpValueString = Util.getNULLTerminatedString(inputStream);
	                    // The text is read in pairs of slot digit and result code, e.g. "1123"
	                    // gives Sensor1Result Pass and Sensor2Result ZeroPassSpanFail. The raw
	                    // codes go into sensorResultMap for parseLog.
	                    for (int i = 0; i < bumpValueString.length(); i += 2) {
	                        String slotNumber = bumpValueString.substring(i, i + 1);
	                        String testResult = bumpValueString.substring(i + 1, i + 2);
	                        nameValue.put("Sensor" + slotNumber + "Result", testResultMap.get(testResult));
	                        sensorResultMap.put(slotNumber, testResult);
	                    }
	                    break;
	                }
	                case TESTRESULT:              	 
	            	   {
	                	String testResult =  Util.getUnsignedIntFromByte(value[0]);          	
	            		nameValue.put((String) nameTypeAndSize[0], testResultMap.get(testResult));
	            		break;
	                    }
	                case CHARGASBLENDNAMEMAP: {
	                	StringBuffer stringBuffer = new StringBuffer();
	                	// Reads until a zero byte or end of stream. Each byte is hex-encoded and
	                	// kept only if it is a known gas code, e.g. 0x02, 0x03, 0x00 gives
	                	// "CO,O2," before the trailing comma is cut.
	                	while((read = inputStream.read())>0){
	                		try {
		            			String gas = new String(new Hex().encode(new byte[]{(byte)read}), "US-ASCII").toUpperCase();
		            			if (gasCodeMap.containsKey(gas)) {
		            				stringBuffer.append(gasCodeMap.get(gas));
		            				stringBuffer.append(",");
		            			}
		            		} catch (UnsupportedEncodingException ex) {
		            			// will not happen
		            		}
	                	}
	                	String inletType = stringBuffer.toString();
	                    // With no known gas code the buffer is empty and this substring throws,
	                    // which the outer catch handles by returning the map without this column.
	                    nameValue.put((String)nameTypeAndSize[0], inletType.substring(0, inletType.length() - 1));
	                    break;
	                }
	                case INLETCONCENTRATION: {
	                	StringBuffer buffer = new StringBuffer();
	                	// Each pair of bytes is one reading in tenths, e.g. 0x00 0xFA is 250,
	                	// stored as 25.0. Every reading is followed by a comma, including the
	                	// last.
	                	for(int i=0;i<value.length;i+=2){
	                		double concentrationString = Util.getUnsignedIntFromBigendianBytes(new byte[]{value[i],value[i+1]});
	                		concentrationString = concentrationString/10;
	                		buffer.append(concentrationString);
	                		buffer.append(",");
	                	}
	                	nameValue.put((String)nameTypeAndSize[0], buffer.toString());
	                	break;
	                }
	                case InletUsedMap:{
	                	for (int i=0;i<4;i++) {
	                		// Bits 0 to 3 of the single value byte become Inlet1Used to Inlet4Used
	                		// as Yes or No messages.
	                		boolean used = Util.getBitMask(new byte[]{value[0]}, i);
	                		String usedString = databaseMessageResource.getMessage("No");
                			if (used) {
                				usedString = databaseMessageResource.getMessage("Yes");
                			}
              				nameValue.put("Inlet"+(i+1)+"Used", usedString);
	                	}
	                	break;
	                }
	                case Times100GasReading: {
	                	// Signed, unlike the other numeric decoders, so negative readings survive,
	                	// e.g. a raw -150 gives -1.5.
	                	double gasReading = Util.getSignedLongInC(value);
	            		gasReading = gasReading / 100;
	                    nameValue.put((String)nameTypeAndSize[0], String.valueOf(gasReading));
	                    break;
	                }
	                case BOOLEAN: {
	                	Integer option =  Integer.valueOf(Util.getUnsignedIntFromByte(value[0]));
	                	String setString = "";
	                	if (option > 0) {
	                		setString = databaseMessageResource.getMessage("Yes");              		
	                	} else{
	                		setString = databaseMessageResource.getMessage("No"); 
	                	}
              
		                nameValue.put((String)nameTypeAndSize[0], setString);
		                break;
	                }
	                case DaysSinceLastTest: {
	                    // Unsigned two-byte day count. 9999 becomes "----", which sortByDayCount
	                    // in parseLog places first.
	                    int days = (int)Util.getUnsignedIntFromBigendianBytes(value);
	                    String daysSinceLastTest = "----";
	                    if(days!=NOT_APPLICABLE_DATA_FOR_2BYTES){
	                    	daysSinceLastTest = String.valueOf(days);
	                    }
	                    nameValue.put((String)nameTypeAndSize[0], daysSinceLastTest);
	                    break;
	                }
	                case REPROGRAMSTATUS: {
	                    // The single value byte is read as an ASCII character; characters other
	                    // than P, F and - store null.
	                    nameValue.put((String)nameTypeAndSize[0], reprogramStatusMap.get(new String(value, "US-ASCII")));
	                    break;
	                }
	                case Times10GasConcentration: {
	                    // value was times 10
	                    double times10String = Util.getUnsignedIntFromBigendianBytes(value) / 10.0;
	                    nameValue.put((String)nameTypeAndSize[0], String.valueOf(times10String));
	                    break;
	                }
	                case SENSORCALRESULT: {
	                    String calValueString = Util.getNULLTerminatedString(inputStream);
	                    for (int i = 0; i < calValueString.length(); i += 2) {
	                        String slotNumber = calValueString.substring(i, i + 1);
	                        String testResult = calValueString.substring(i + 1, i + 2);
	                        //put result into map
	                        sensorResultMap.put(slotNumber, testResult);
	                        // The raw code is stored before translation because parseLog tests
	                        // sensorResultMap for the codes "2" and "4".
	                        testResult = testResultMap.get(testResult);
	                        nameValue.put("Sensor" + slotNumber + "Result", testResult);

	                        boolean zeroPassSpanFail = testResult.equals(databaseMessageResource.getMessage("ZeroPassSpanFail")); // 3 = Pass Fail
	                        boolean zeroFailSpanNotTested = testResult.equals(databaseMessageResource.getMessage("ZeroFailSpanNotTested")); // 4 = Fail NotTested
	                        
	                        // Code 1 gives ZeroStatus and Result Pass; code 3 gives ZeroStatus
	                        // Pass and Result Fail; code 0 gives both Fail; code 4 gives
	                        // ZeroStatus Fail and Result NotTested; code 2 gives Result NotTested
	                        // with no ZeroStatus. An unknown code maps to null and the equals call
	                        // throws into the outer catch.
	                        if (testResult.equals(databaseMessageResource.getMessage("Pass"))
	                                || zeroPassSpanFail ) {
	                            // 1 = Pass 3 = Pass Fail
	                        	nameValue.put("Sensor" + slotNumber + "ZeroStatus", databaseMessageResource.getMessage("Pass"));
	                        } else if (testResult.equals(databaseMessageResource.getMessage("Fail"))) {
	                            // 0 = Fail
	                        	nameValue.put("Sensor" + slotNumber + "ZeroStatus",  databaseMessageResource.getMessage("Fail"));
	                        } 
	                        
	                        // PassSpanFail
	                        if (zeroPassSpanFail) {
	                        	nameValue.put("Sensor" + slotNumber + "Result", databaseMessageResource.getMessage("Fail"));
	                        } 
	                        
	                        // FailSpanNotTested
	                        if (zeroFailSpanNotTested) {
	                        	nameValue.put("Sensor" + slotNumber + "ZeroStatus", databaseMessageResource.getMessage("Fail"));
	                        	nameValue.put("Sensor" + slotNumber + "Result", databaseMessageResource.getMessage("NotTested"));
	                        }
	                    }
	                    break;
	                }
	                case DATALOGINTERVAL: { // DataLogInterval
	                    long unsignedValue = Util.getUnsignedIntFromBigendianBytes(value);
	                    String datalogInterval = null;
	                    // 0 and the 9999 sentinel are told apart: 0 shows "----" while 9999 leaves
	                    // the column empty.
	                    if (unsignedValue == 0) {
	                    	datalogInterval = "----";
	                    } else if (unsignedValue == NOT_APPLICABLE_DATA_FOR_2BYTES) {
	                    	datalogInterval = ""; 
	                    } else {
	                    	datalogInterval = String.valueOf(unsignedValue);
	                    }
	                    nameValue.put((String) nameTypeAndSize[0], datalogInterval);
	                    break;
	                }
	                case SENSOR_STEL_TWA_PERIOD: {
	                	String stel_twa_period =  Util.getUnsignedIntFromByte(value[0]);
	                	// The unsigned byte is compared as a decimal string: 0 shows "--", 99
	                	// shows empty, the value for "FF" shows the NA message, and any other
	                	// period is kept as its number.
	                	if(stel_twa_period.equals("0"))
	                	{
	                		stel_twa_period="--";
	                	} else if (stel_twa_period.equals(String.valueOf(NOT_APPLICABLE_DATA_FOR_1BYTE))) 
	                	{
	                		stel_twa_period="";
	                	} else if(stel_twa_period.equals(String.valueOf(ConversionUtil.toDecimal("FF")))) {
	                		stel_twa_period=databaseMessageResource.getMessage("NA");
	                	}
	                	nameValue.put((String) nameTypeAndSize[0], stel_twa_period);
	                	break;
	                }
	                case SHIPCONFIGMODE:{ 
	                	Integer shipConfigMode =  Integer.valueOf(Util.getUnsignedIntFromByte(value[0]));
	                	String shipConfigModeStr = "";
	                	if(shipConfigMode==0) {
	                		shipConfigModeStr = databaseMessageResource.getMessage("No");                		
	                	} else if(shipConfigMode==1) {
	                		shipConfigModeStr = databaseMessageResource.getMessage("Yes");                		 
	                	}              
		                nameValue.put((String)nameTypeAndSize[0], shipConfigModeStr);
		                break;
	                }
	                case INTELLIFLASH_VIBRATOR_SPECIFIC_TESTRESULT:{
	            	   String testResultCode =  Util.getUnsignedIntFromByte(value[0]);
	            	   //testResult..1,Pass;2,Not Tested;0,Fail
	            	   String testResultValue = "";
	            	   if(testResultCode.equals("0")) {
	            		   testResultValue = databaseMessageResource.getMessage("Fail");
	            	   } else if(testResultCode.equals("1")) {
	            		   testResultValue = databaseMessageResource.getMessage("Pass");
	            	   } else if(testResultCode.equals("2")) {
	            		   testResultValue = databaseMessageResource.getMessage("NotTested"); 
	            	   }
	            	   nameValue.put((String) nameTypeAndSize[0], testResultValue);
	            	   break;
	               }
	                case SENSOR_STEL_TWA_ALARM: {
	                  long stel_twa_alarm = Util.getUnsignedIntFromBigendianBytes(value);        
	                  String alarmResultValue = ""; 
	                  // Zero shows "--------", 99999999 shows empty, the value for "FFFFFFFF"
	                  // shows NA, and other values are divided by 100, e.g. 2500 gives 25.0.
	                  if(stel_twa_alarm == 0) {
	                	  alarmResultValue = "--------";
	                   } else if(stel_twa_alarm == NOT_APPLICABLE_DATA_FOR_4BYTES) {
	                	   alarmResultValue = "";
	                   } else if (stel_twa_alarm == ConversionUtil.toDecimal("FFFFFFFF")) {
	                	   alarmResultValue = databaseMessageResource.getMessage("NA");
	                   } else {
	                	   alarmResultValue =  String.valueOf((stel_twa_alarm/100.00));
	                   }
	                   nameValue.put((String) nameTypeAndSize[0], alarmResultValue);
	                   break;
	                }
	                case HIBERNATEMODERESULT:{ 
	                	Integer hibernateMode =  Integer.valueOf(Util.getUnsignedIntFromByte(value[0]));
	                	String hibernateModeStr = "";
	                	// 0: Hibernate Attempt Failed. 
	                	// 1: Hibernate Enabled Successfully
	                	// 2: Hibernate Running on Battery; Will automatically activate upon external power
	                	// 3: Hibernate Not Available (No External Power Applied) 
	                	if(hibernateMode==0) {
	                		hibernateModeStr = databaseMessageResource.getMessage("HibernateFailed");                		
	                	} else if(hibernateMode==1) {
	                		hibernateModeStr = databaseMessageResource.getMessage("EnabledSuccessfully"); 
	                	} else if(hibernateMode==2) {
	                		hibernateModeStr = databaseMessageResource.getMessage("HibernateTimeUsedUp");  
	                	} else if(hibernateMode==3) {
	                		hibernateModeStr = databaseMessageResource.getMessage("HibernateNotAvailable");
	                	}            
		                nameValue.put((String)nameTypeAndSize[0], hibernateModeStr);
		                break;
	                }
	            }
	        }
         } catch (Exception ex) {
        	 // Any decoding failure is only printed, so the tag's columns are lost but parsing
        	 // continues with the next tag.
        	 ex.printStackTrace();
         }
         return nameValue;
     }

    @Override
    public void init() {
        try {
            db = Database.getInstance();
            NGFMDao ngfmDao = new NGFMDao(db);
            // An empty serial number, as set by the file-list constructor, skips the dock lookup,
            // and parseLog then writes an empty MDLocation. Any lookup failure is logged and
            // leaves dockLocation unchanged.
            if(serialNumber.equals("")){
                dockLocation = "";
            }else{
                dockLocation = ngfmDao.getDockBySN(serialNumber).getLocation();
            }
        } catch (Exception e) {
            log.error("Error: ", e);
        }
    }

    /**
     * Sentinels for "no data" in two-byte, four-byte and one-byte values. The decoders compare the
     * raw number with them and store "----", an empty string or "--".
     */
    private static final int NOT_APPLICABLE_DATA_FOR_2BYTES = 9999;

    private static final String NOT_APPLICABLE_VALUE_FOR_2BYTES = "----";

    private static final int NOT_APPLICABLE_DATA_FOR_4BYTES = 99999999;
    private static final String NOT_APPLICABLE_VALUE_FOR_4BYTES = "--------";

    private static final int NOT_APPLICABLE_DATA_FOR_1BYTE = 99;
    private static final String NOT_APPLICABLE_VALUE_FOR_1BYTE = "--";

    /**
     * Decoder type codes kept in the middle slot of each hashMap entry and switched on in getICAP.
     */
    private static final int STRING = 0;
    private static final int SENSORGASMAP = 1;
    private static final int Times100GasConcentration = 2;
    private static final int CHAR = 3;
    private static final int DaysToNextTest = 4;
    private static final int UNSIGNEDSHORT = 5;
    private static final int SENSORBUMPTESTRESULT = 6;
    private static final int TESTRESULT = 7;
    private static final int CHARGASBLENDMAP = 8;
    private static final int CHARGASBLENDNAMEMAP = 9;
    private static final int INLETCONCENTRATION = 10;
    private static final int InletUsedMap = 11;
    private static final int Times100GasReading = 12;
    private static final int BOOLEAN = 14;
    private static final int DaysSinceLastTest = 15;
    private static final int REPROGRAMSTATUS = 16;
    private static final int Times10GasConcentration = 17;
    private static final int SENSORCALRESULT = 18;
    private static final int DATALOGINTERVAL = 19;
    private static final int SENSOR_STEL_TWA_PERIOD = 20;
    private static final int SHIPCONFIGMODE = 21;
    private static final int INTELLIFLASH_VIBRATOR_SPECIFIC_TESTRESULT = 22;
    private static final int SENSOR_STEL_TWA_ALARM = 23;
    private static final int HIBERNATEMODERESULT = 24;
    private static final int UNITCONFIGUPDATESTATUS = 25;
    private static final int UNSIGNEDSHORTLITTLEINDIAN = 26;
    
    /**
     * Set by findNext from the frame header and read by parseLog, so it reflects the most recently
     * framed record.
     */
    private String testType;
    /**
     * Tag table: four hex digits to {column name, decoder type code, value byte count}.
     */
    private HashMap<String, Object[]> hashMap;
    private HashMap<String, String> gasCodeMap;
    private HashMap<String, String> testResultMap;
    private HashMap<String, String> gasBlendMap;
    private HashMap<String, String> reprogramStatusMap;
    /**
     * Record time set by parseLog and used by the day-offset decoders and the MC date conversion.
     */
    private Calendar calendar;
    private HashMap<String, String> deviceTypeMap;
    /**
     * Holds the raw code from tag 2440 while tags are decoded, then the display text after
     * parseLog maps it, and it carries over to the next record.
     */
    private String deviceType;
    private HashMap<String, Integer> deviceIDMap;
    
    private String dockLocation;
    private HashMap<String, Integer> gasPrecisionMap;//gas and precision
    
    private HashMap<String, String> unitMap;//gas and unit
}
