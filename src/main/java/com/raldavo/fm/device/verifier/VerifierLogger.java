/*
 * Collects verification failures for an instrument in a shared static map, turns them into
 * user-facing messages and appends a summary row to a monthly CSV log. Checks record a failure
 * with log(key, value), and isPassed is true only while the map is empty. Entries persist across
 * runs until resetLogs clears them. Each generate*Report method matches keys by substring to
 * choose messages, then calls its own writer. The writer stamps the time, passed or failed, and
 * the flattened failures, and fills the remaining columns from DeviceDataRepository's device data
 * map. The writers differ in where their header list comes from and in which directory under the
 * configured definition dir they write to.
 */
package com.raldavo.fm.device.verifier;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.raldavo.fm.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The class VerifierLogger
 */
public class VerifierLogger {

    /**
     * Appended to a "yyyy-MM" stamp, so each calendar month gets its own CSV file and later runs
     * in the same month add rows to it.
     */
    private static final String LOGFILE_EXT = ".csv";
    /**
     * To define the fields in the record.
     */
    private static final String HEADER_FILE = "Verifier_log_header.vf";
    /**
     * Properties file that maps a header name to a comma-separated list of device data keys whose
     * values are joined into that one column; only logDeviceSettings reads it.
     */
    private static final String COMPLEX_HEADER_FILE = "complex_header.vf";

    /**
     * Named by the simple class name, so log4j configuration has to refer to "VerifierLogger"
     * rather than the fully qualified name.
     */
    private static final Logger log = Logger.getLogger(VerifierLogger.class.getSimpleName());

    /**
     * Log entries.
     */
    private static HashMap<String, String> logs = new HashMap<String, String>();


    /**
     * Clear the logs
     */
    public static void resetLogs() {
        // Without this call, a later report and CSV row would still include failures recorded in
        // an earlier run.
        logs.clear();
    }

    /**
     * The key chooses the report message by substring, and the value supplies detail such as
     * "low"; logging the same key again overwrites the earlier value, so each key is reported
     * once.
     */
    public static void log(String key, String value) {
        logs.put(key, value);
    }

    /**
     * Passing means no key was recorded at all; a key logged with an empty value still counts as a
     * failure.
     */
    public static boolean isPassed() {
        return logs.isEmpty();
    }

    /**
     * A key that contains several patterns produces one message per pattern, and message order
     * follows HashMap iteration, so it is not stable. The CSV row goes to the base definition
     * directory, and the logs are left in place afterwards.
     */
    public static List<String> generateReport() {
        List<String> reports = new ArrayList<String>();

        for (String key : logs.keySet()) {
            if (key.indexOf("last_cal") >= 0) {
                // getGasType takes the prefix before the first underscore, e.g. "CO_last_cal"
                // gives "CO sensor has not been calibrated."
                reports.add(getGasType(key) + " sensor has not been calibrated.");
            }

            if (key.indexOf("sensitivity") >= 0) {
                reports.add(getGasType(key) + " sensor is weak, please replace it.");
            }

            if (key.indexOf("status") >= 0) {
                // Uses the whole key rather than a gas prefix, e.g. "H2S_status" gives "H2S_status
                // is set."
                reports.add(key + " is set.");
            }

            if (key.indexOf("sensor_reading") >= 0) {
                reports.add(getGasType(key) + " sensor appears to be noisy, please check " +
                        "your zero and calibration.");
            }

            if (key.indexOf("serial_number") >= 0) {
                reports.add("Invalid serial number.");
            }

            if (key.indexOf("batt") >= 0) {
                // Any value other than "low", including an empty one, gives the too-high message;
                // the value must be non-null because equals is called on it.
                if (logs.get(key).equals("low")) {
                    reports.add("Battery voltage too low, please charge it.");
                } else {
                    reports.add("Battery voltage too high, please check the charging " +
                            "circuitry.");
                }
            }

            if (key.indexOf("temprature") >= 0) {
                // The stored value is inserted as written, e.g. a value of "high" gives
                // "Temperature is too high, please check the temperature sensor."
                reports.add("Temperature is too " + logs.get(key) +
                        ", please check the temperature sensor.");
            }

            if (key.indexOf("pressure") >= 0) {
                reports.add("Pressure is too " + logs.get(key) +
                        ", please check the pump hose connections.");
            }

            if (key.indexOf("pump") >= 0) {
                reports.add("Duty cycle is too " + logs.get(key) +
                        ", please check the pump calibration.");
            }

            if (key.indexOf("device_date") >= 0) {
                reports.add("Instruments's date/time has not been set yet.");
            }
        }

        logDeviceSettings();
        return reports;
    }

    /**
     * Works like generateReport, except that sensitivity separates "low" from every other value,
     * and pressure and pump keys produce no message; the row is written under device/QA.
     */
    public static List<String> generateQuattroReport() {
        List<String> reports = new ArrayList<String>();

        for (String key : logs.keySet()) {
            if (key.indexOf("last_cal") >= 0) {
                reports.add(getGasType(key) + " sensor has not been calibrated.");
            }

            if (key.indexOf("sensitivity") >= 0) {
                String sensitivity = logs.get(key);
                if (sensitivity.equals("low")) {
                    reports.add(getGasType(key) + " sensor is weak, please replace it.");
                } else {
                    reports.add(getGasType(key) + " sensor is too strong, please replace it.");
                }
            }

            if (key.indexOf("status") >= 0) {
                reports.add(key + " is set.");
            }

            if (key.indexOf("sensor_reading") >= 0) {
                reports.add(getGasType(key) + " sensor appears to be noisy, please check " +
                        "your zero and calibration.");
            }

            if (key.indexOf("serial_number") >= 0) {
                reports.add("Invalid serial number.");
            }

            if (key.indexOf("batt") >= 0) {
                if (logs.get(key).equals("low")) {
                    reports.add("Battery voltage too low, please charge it.");
                } else {
                    reports.add("Battery voltage too high, please check the charging " +
                            "circuitry.");
                }
            }

            if (key.indexOf("temprature") >= 0) {
                reports.add("Temperature is too " + logs.get(key) +
                        ", please check the temperature sensor.");
            }

            if (key.indexOf("device_date") >= 0) {
                reports.add("Instruments's date/time has not been set yet.");
            }
        }

        logQuattroDeviceSettings();
        return reports;
    }

    /**
     * Matches the Connex1 key names; matching is case-sensitive, so CalDueStatus does not also
     * trigger the lowercase "status" message. The row is written under device/CO.
     */
    public static List<String> generateConnex1Report() {
        List<String> reports = new ArrayList<String>();

        for (String key : logs.keySet()) {
            if (key.indexOf("CalDueStatus") >= 0) {
                reports.add(getGasType(key) + " sensor has not been calibrated.");
            }

            if (key.indexOf("SensorSensitivity") >= 0) {
                String sensitivity = logs.get(key);
                if (sensitivity.equals("low")) {
                    reports.add(getGasType(key) + " sensor is weak, please replace it.");
                } else {
                    reports.add(getGasType(key) + " sensor is too strong, please replace it.");
                }
            }

            if (key.indexOf("status") >= 0) {
                reports.add(key + " is set.");
            }

            if (key.indexOf("RadioVersion") >= 0) {
                reports.add("the radio module version is too low.");
            }

            if (key.indexOf("SensorReading") >= 0) {
                reports.add(getGasType(key) + " sensor appears to be noisy, please check " +
                        "your zero and calibration.");
            }

            if (key.indexOf("serial_number") >= 0) {
                reports.add("Invalid serial number.");
            }

            if (key.indexOf("BatteryReading") >= 0) {
                if (logs.get(key).equals("low")) {
                    reports.add("Battery voltage too low, please charge it.");
                } else {
                    reports.add("Battery voltage too high, please check the charging " +
                            "circuitry.");
                }
            }

            if (key.indexOf("TemperatureReading") >= 0) {
                reports.add("Temperature is too " + logs.get(key) +
                        ", please check the temperature sensor.");
            }

            if (key.indexOf("DateTime") >= 0) {
                reports.add("Instruments's date/time has not been set yet.");
            }
        }

        logConnex1DeviceSettings();
        return reports;
    }

    /**
     * Returns the text before the first underscore, e.g. "LEL_sensitivity" gives "LEL". A key with
     * no underscore gives an empty string, so its message starts with " sensor".
     */
    private static String getGasType(String key) {
        int i = key.indexOf("_");
        String gas = "";
        if (i >= 0) {
            gas = key.substring(0, i);
        }

        return gas;
    }

    private static void logDeviceSettings() {
        CSVWriter writer = null;
        try {
            // This directory holds both header definition files and the monthly CSV for this
            // report type.
            String logDir = Util.getApplicationProperties("database.application.definition.dir");

            Map<String, String> deviceDataMap = DeviceDataRepository.getDeviceDataMap();

            CSVReader reader = new CSVReader(new FileReader(new File(logDir, HEADER_FILE)));
            // Only the first CSV row is used as the column list; it needs at least three columns,
            // because slots 0 to 2 are filled unconditionally.
            String[] headers = reader.readNext();
            reader.close();

            String[] values = new String[headers.length];
            values[0] = Util.getDateString(new Date());
            String results = "failed";
            if (isPassed()) {
                results = "passed";
            }
            values[1] = results;
            // Each entry becomes "key=value:", or "key:" when the value is null or empty. For
            // example, {CO_last_cal="", batt="low"} flattens to "CO_last_cal:batt=low:", in map
            // iteration order.
            StringBuffer failures = new StringBuffer();
            for (String key : logs.keySet()) {
                failures.append(key);
                String status = logs.get(key);
                if (status != null && status.length() > 0) {
                    failures.append("=");
                    failures.append(status);
                }
                failures.append(":");
            }
            values[2] = failures.toString();

            Properties complexHeader = new Properties();
            FileInputStream fileInputStream = new FileInputStream(new File(logDir, COMPLEX_HEADER_FILE));
            complexHeader.load(fileInputStream);
            fileInputStream.close();

            // Columns from index 3 on come from device data; a header listed in the complex header
            // file is built from several device keys instead of one.
            for (int i = 3; i < headers.length; i++) {
                if (complexHeader.keySet().contains(headers[i])) {
                    values[i] = getComplexValue(complexHeader.getProperty(headers[i]), deviceDataMap);
                } else {
                    // An absent device key leaves a null cell here, whereas the Quattro and
                    // Connex1 writers write an empty string.
                    values[i] = deviceDataMap.get(headers[i]);
                }
            }

            String logFileName = Util.formateDate(new Date(), "yyyy-MM");
            File file = new File(logDir, logFileName + LOGFILE_EXT);
            // The header row is written only when the month's file is first created, so each file
            // starts with exactly one header line; both branches open the file in append mode.
            if (file.exists()) {
                writer = new CSVWriter(new FileWriter(file, true));
                writer.writeNext(values);
            } else {
                writer = new CSVWriter(new FileWriter(file, true));
                writer.writeNext(headers);
                writer.writeNext(values);
            }

            writer.flush();
        } catch (FileNotFoundException e) {
            // Errors are only logged, so the caller still receives its report list even when no
            // row was written.
            log.error("Error: ", e);
        } catch (IOException e) {
            log.error("Error: ", e);
        } finally {
            try {
                writer.close();
            } catch (Exception e) {
                log.error("Error: ", e);
            }
        }
    }

    private static void logQuattroDeviceSettings() {
        CSVWriter writer = null;
        try {
            // Quattro rows go to the device/QA subdirectory, which also holds the header list file
            // read below.
            String logDir = Util.getApplicationProperties("database.application.definition.dir") + "/device/QA";

            Map<String, String> deviceDataMap = DeviceDataRepository.getDeviceDataMap();
            // The three fixed columns come first, then one column per property line, in file
            // order.
            ArrayList<String> headers = new ArrayList<>();
            headers.add("verification_time");
            headers.add("results");
            headers.add("failures");
            BufferedReader fileReader = null;
            try {
                // each line is a key=header pair; the header name follows the '='
                fileReader = new BufferedReader(new FileReader(new File(logDir, "verifier_log.properties")));
                String line = fileReader.readLine();
                while (line != null) {
                    // split[1] is the text between the first and second "="; a line without "="
                    // throws, the inner catch logs it, and the headers read up to that point are
                    // still used.
                    String[] split = line.split("=");
                    headers.add(split[1]);
                    line = fileReader.readLine();
                }
            } catch (Exception e) {
                log.error("Error: ", e);
            } finally {
                // An IOException from close propagates to the outer handler, so no row is written
                // for this run.
                if (fileReader != null)
                    fileReader.close();
            }
            String[] headersArray = headers.toArray(new String[0]);
            String[] values = new String[headers.size()];
            values[0] = Util.getDateString(new Date());
            String results = "failed";
            if (isPassed()) {
                results = "passed";
            }
            values[1] = results;
            StringBuffer failures = new StringBuffer();
            for (String key : logs.keySet()) {
                failures.append(key);
                String status = logs.get(key);
                if (status != null && status.length() > 0) {
                    failures.append("=");
                    failures.append(status);
                }
                failures.append(":");
            }
            values[2] = failures.toString();

            // Missing device values are written as empty cells, so every row keeps the same column
            // count.
            for (int i = 3; i < headersArray.length; i++) {
                String value = deviceDataMap.get(headersArray[i]);
                if (value != null) values[i] = value;
                else values[i] = "";
            }

            String logFileName = Util.formateDate(new Date(), "yyyy-MM");
            File file = new File(logDir, logFileName + LOGFILE_EXT);
            if (file.exists()) {
                writer = new CSVWriter(new FileWriter(file, true));
                writer.writeNext(values);
            } else {
                writer = new CSVWriter(new FileWriter(file, true));
                writer.writeNext(headersArray);
                writer.writeNext(values);
            }
            writer.flush();
        } catch (FileNotFoundException e) {
            log.error("Error: ", e);
        } catch (IOException e) {
            log.error("Error: ", e);
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException e) {
                log.error("Error: ", e);
            }
        }
    }

    private static void logConnex1DeviceSettings() {
        CSVWriter writer = null;
        try {
            // Connex1 rows and their header file live in the device/CO subdirectory.
            String logDir = Util.getApplicationProperties("database.application.definition.dir") + "/device/CO";

            Map<String, String> deviceDataMap = DeviceDataRepository.getDeviceDataMap();
            ArrayList<String> headers = new ArrayList<>();
            headers.add("verification_time");
            headers.add("results");
            headers.add("failures");
            BufferedReader fileReader = null;
            try {
                // the first line holds the comma separated header names
                fileReader = new BufferedReader(new FileReader(new File(logDir, "verifier_log.properties")));
                // Only the first line is read. An empty file yields null, the resulting exception
                // is logged by the inner catch, and the row then carries just the three fixed
                // columns.
                String line = fileReader.readLine();
                String[] split = line.split(",");
                for (int i = 0; i < split.length; i++) {
                    headers.add(split[i]);
                }
            } catch (Exception e) {
                log.error("Error: ", e);
            } finally {
                if (fileReader != null)
                    fileReader.close();
            }
            String[] headersArray = headers.toArray(new String[0]);
            String[] values = new String[headers.size()];
            values[0] = Util.getDateString(new Date());
            String results = "failed";
            if (isPassed()) {
                results = "passed";
            }
            values[1] = results;
            StringBuffer failures = new StringBuffer();
            for (String key : logs.keySet()) {
                failures.append(key);
                String status = logs.get(key);
                if (status != null && status.length() > 0) {
                    failures.append("=");
                    failures.append(status);
                }
                failures.append(":");
            }
            values[2] = failures.toString();

            for (int i = 3; i < headersArray.length; i++) {
                String value = deviceDataMap.get(headersArray[i]);
                if (value != null) values[i] = value;
                else values[i] = "";
            }

            String logFileName = Util.formateDate(new Date(), "yyyy-MM");
            File file = new File(logDir, logFileName + LOGFILE_EXT);
            if (file.exists()) {
                writer = new CSVWriter(new FileWriter(file, true));
                writer.writeNext(values);
            } else {
                writer = new CSVWriter(new FileWriter(file, true));
                writer.writeNext(headersArray);
                writer.writeNext(values);
            }
            writer.flush();
        } catch (FileNotFoundException e) {
            log.error("Error: ", e);
        } catch (IOException e) {
            log.error("Error: ", e);
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException e) {
                log.error("Error: ", e);
            }
        }
    }

    /**
     * Appends each key's device value followed by a colon, e.g. "a,b" with a=1 and b absent gives
     * "1:null:", because StringBuffer appends a null String as "null". Keys are not trimmed, so
     * spaces around the commas become part of the lookup key.
     */
    private static String getComplexValue(String property, Map<String, String> deviceDataMap) {
        StringBuffer value = new StringBuffer();
        String[] keys = property.split(",");
        for (int i = 0; i < keys.length; i++) {
            value.append(deviceDataMap.get(keys[i]));
            value.append(":");
        }
        return value.toString();
    }

    /**
     * Deletes only the current month's CSV in the base definition directory; files under
     * device/QA, device/CO and production/QA are left in place, and the result of delete is
     * ignored.
     */
    public static void removeLogs() throws Exception {
        String logDir = Util.getApplicationProperties("database.application.definition.dir");
        File file = new File(logDir, Util.formateDate(new Date(), "yyyy-MM") + LOGFILE_EXT);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Looks only at sensor_reading keys: "low" gives the too-low message and any other value gives
     * the too-high one, e.g. O2_sensor_reading=high gives "O2 sensor reading is too high." A row
     * is then appended under production/QA.
     */
    public static List<String> generateFinalTestReport() {
        List<String> reports = new ArrayList<String>();

        for (String key : logs.keySet()) {

            if (key.indexOf("sensor_reading") >= 0) {
                String reading = logs.get(key);
                if (reading.equals("low")) {
                    reports.add(getGasType(key) + " sensor reading is too low.");
                } else {
                    reports.add(getGasType(key) + " sensor reading is too high.");
                }
            }
        }

        logQuattroDeviceFinalTestResults();
        return reports;
    }

    private static void logQuattroDeviceFinalTestResults() {
        CSVWriter writer = null;
        try {
            // Final test rows are kept apart from the verification logs, in the production/QA
            // subdirectory.
            String logDir = Util.getApplicationProperties("database.application.definition.dir") + "/production/QA";

            Map<String, String> deviceDataMap = DeviceDataRepository.getDeviceDataMap();
            ArrayList<String> headers = new ArrayList<>();
            // The column list is fixed in code, so no header file is read for this log.
            headers.add("final_test_time");
            headers.add("results");
            headers.add("failures");
            headers.add("H2S_sensor_reading");
            headers.add("CO_sensor_reading");
            headers.add("O2_sensor_reading");
            headers.add("LEL_sensor_reading");

            String[] headersArray = headers.toArray(new String[0]);
            String[] values = new String[headers.size()];
            values[0] = Util.getDateString(new Date());
            String results = "failed";
            if (isPassed()) {
                results = "passed";
            }
            values[1] = results;
            StringBuffer failures = new StringBuffer();
            for (String key : logs.keySet()) {
                failures.append(key);
                String status = logs.get(key);
                if (status != null && status.length() > 0) {
                    failures.append("=");
                    failures.append(status);
                }
                failures.append(":");
            }
            values[2] = failures.toString();

            // Indices 3 to 6 line up with the four reading headers added above, so a new header
            // needs a matching assignment here; an absent reading leaves a null cell.
            values[3] = deviceDataMap.get(headersArray[3]);
            values[4] = deviceDataMap.get(headersArray[4]);
            values[5] = deviceDataMap.get(headersArray[5]);
            values[6] = deviceDataMap.get(headersArray[6]);

            // Uses the same monthly naming as the other writers, so final test rows for one month
            // accumulate in a single file.
            String logFileName = Util.formateDate(new Date(), "yyyy-MM");
            File file = new File(logDir, logFileName + LOGFILE_EXT);
            if (file.exists()) {
                writer = new CSVWriter(new FileWriter(file, true));
                writer.writeNext(values);
            } else {
                writer = new CSVWriter(new FileWriter(file, true));
                writer.writeNext(headersArray);
                writer.writeNext(values);
            }
            writer.flush();
        } catch (FileNotFoundException e) {
            log.error("Error: ", e);
        } catch (IOException e) {
            log.error("Error: ", e);
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException e) {
                log.error("Error: ", e);
            }
        }
    }
}
