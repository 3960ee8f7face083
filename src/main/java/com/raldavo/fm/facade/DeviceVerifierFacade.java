/*
 * Runs production checks on attached gas detectors and loads their configuration. Each verify
 * entry point reads device data and rules through a DAO and loads them into the static
 * DeviceDataRepository. It then clears the static VerifierLogger, runs sensor, serial number,
 * range and clock checks, and packs the generated report with identifying fields into a map. When
 * asked, and when the log shows a pass, the device logs are then reset through an AOP proxy. The
 * settings methods merge text files from a directory into key/value maps that are sent to devices.
 * runFinalTest drives external test executables around a Quattro range check.
 */
package com.raldavo.fm.facade;

import com.raldavo.atmelUSB.AtmelUSBJNI;
import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.dao.VerifierConnex1DAOImpl;
import com.raldavo.fm.dao.VerifierMXDAOImpl;
import com.raldavo.fm.dao.VerifierQuattroDAOImpl;
import com.raldavo.fm.dao.interfaces.VerifierDAO;
import com.raldavo.fm.device.Connex1DataRetrieverImpl;
import com.raldavo.fm.device.IXConfigConverter;
import com.raldavo.fm.device.IXDataRetrieverImpl;
import com.raldavo.fm.device.IXGasConfigFileUploader;
import com.raldavo.fm.device.MXDataRetrieverImpl;
import com.raldavo.fm.device.QuattroDataRetrieverImpl;
import com.raldavo.fm.device.communication.GAMECommunicationLogic;
import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.device.communication.IXConnectionFactory;
import com.raldavo.fm.device.communication.interfaces.QuattroDataRetriever;
import com.raldavo.fm.device.verifier.Connex1SensorRules;
import com.raldavo.fm.device.verifier.DeviceDataRepository;
import com.raldavo.fm.device.verifier.QuattroSensorRules;
import com.raldavo.fm.device.verifier.RangeCheck;
import com.raldavo.fm.device.verifier.RangeCheckDate;
import com.raldavo.fm.device.verifier.SensorRules;
import com.raldavo.fm.device.verifier.SerialNumberCheck;
import com.raldavo.fm.device.verifier.VerifierConstants;
import com.raldavo.fm.device.verifier.VerifierLogger;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;
import com.raldavo.fm.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Shell;

public class DeviceVerifierFacade {
	
	static Logger log = Logger.getLogger("DeviceVerifierFacade");

	/**
	 * MX variant: an IOException from the DAO becomes a DeviceCommunicationError exception. The
	 * device logs are reset only if resetLog is set and the checks just run left VerifierLogger
	 * passed, so a unit that fails keeps its logs.
	 */
	public Map<String, Object> verify(String correctionFactor, boolean resetLog) throws FMApplicationException {
		try {
			VerifierDAO verifierDAOImpl = new VerifierMXDAOImpl();
			Map<String, String>  deviceData = verifierDAOImpl.getDeviceData();
			Map<String, String>  deviceRules = verifierDAOImpl.getDeviceRules();
			HashMap<String, Object> results = verify(correctionFactor, deviceData, deviceRules);
			// isPassed must be read after verify has reset and refilled the logger, or it would
			// reflect an earlier run.
			if (resetLog && VerifierLogger.isPassed()) {
				MXDataRetrieverImpl mxDataRetriever = new MXDataRetrieverImpl(new GAMECommunicationLogic(new AtmelUSBJNI()));
		        AOPFactory.getMXProxy(mxDataRetriever).resetLogs();
			}
			return results;
		} catch (IOException e) {
			throw new FMApplicationException("DeviceCommunicationError");
		}

	}
	
	/**
	 * Quattro variant for a given port: data is read from that port, and the reset calls
	 * resetLogsAndPowerOff on the port-specific factory proxy.
	 */
	public Map<String, Object> verifyQuattro(String correctionFactor, boolean resetLog, String portNumber) throws FMApplicationException {
		try {
			VerifierQuattroDAOImpl verifierDAOImpl = new VerifierQuattroDAOImpl();
			Map<String, String>  deviceData = verifierDAOImpl.getDeviceData(portNumber);
			Map<String, String>  deviceRules = verifierDAOImpl.getDeviceRules();
			HashMap<String, Object> results = verifyQuattro(correctionFactor, deviceData, deviceRules);
			if (resetLog && VerifierLogger.isPassed()) {
				QuattroDataRetriever quattroDataRetriever = new QuattroDataRetrieverImpl();
		        AOPFactory.getQuattroFactoryProxy(quattroDataRetriever, portNumber).resetLogsAndPowerOff();
			}
			return results;
		} catch (IOException e) {
			throw new FMApplicationException("DeviceCommunicationError");
		}
	}
	
	/**
	 * Connex1 variant takes no correction factor; the gas to check comes from the GasName entry of
	 * the device data itself.
	 */
	public Map<String, Object> verifyConnex1(boolean resetLog) throws FMApplicationException {
		try {
			VerifierConnex1DAOImpl verifierDAOImpl = new VerifierConnex1DAOImpl();
			Map<String, String>  deviceData = verifierDAOImpl.getDeviceData();
			Map<String, String>  deviceRules = verifierDAOImpl.getDeviceRules();
			HashMap<String, Object> results = verifyConnex1(deviceData, deviceRules , deviceData.get("GasName"));
			if (resetLog && VerifierLogger.isPassed()) {
				Connex1DataRetrieverImpl connex1DataRetriever = new Connex1DataRetrieverImpl();
		        AOPFactory.getConnex1Proxy(connex1DataRetriever).resetLogsAndPowerOff();
			}
			return results;
		} catch (IOException e) {
			throw new FMApplicationException("DeviceCommunicationError");
		}

	}
	
	/**
	 * Quattro variant without a port: reads data without a port and resets through the plain
	 * Quattro proxy.
	 */
	public Map<String, Object> verifyQuattro(String correctionFactor, boolean resetLog) throws FMApplicationException {
		try {
			VerifierQuattroDAOImpl verifierDAOImpl = new VerifierQuattroDAOImpl();
			Map<String, String>  deviceData = verifierDAOImpl.getDeviceData();
			Map<String, String>  deviceRules = verifierDAOImpl.getDeviceRules();
			HashMap<String, Object> results = verifyQuattro(correctionFactor, deviceData, deviceRules);
			if (resetLog && VerifierLogger.isPassed()) {
				QuattroDataRetriever quattroDataRetriever = new QuattroDataRetrieverImpl();
		        AOPFactory.getQuattroProxy(quattroDataRetriever).resetLogsAndPowerOff();
			}
			return results;
		} catch (IOException e) {
			throw new FMApplicationException("DeviceCommunicationError");
		}

	}
		
	/**
	 * Order matters: populateData must come first because getEnabledDevices and every getRule read
	 * from it. resetLogs must precede the checks so the report holds only this run. The checks'
	 * results are not used here; the report comes afterwards from VerifierLogger.
	 */
	public HashMap<String, Object> verify(String correctionFactor, Map<String, String> deviceData, Map<String, String>  deviceRules) {
		DeviceDataRepository.populateData(deviceData, deviceRules);
		ArrayList<String> enabledDevices = DeviceDataRepository.getEnabledDevices();
		HashMap<String, Object> dto = new HashMap<String, Object>();
		VerifierLogger.resetLogs();
		Iterator<String> iter = enabledDevices.iterator();
		while (iter.hasNext()) {				
			// correctionFactor is a rule name: the rule stored under that key is passed to the
			// check of every enabled sensor.
			new SensorRules(iter.next(), DeviceDataRepository.getRule(correctionFactor)).verify();						
		}
		String serialNumber = DeviceDataRepository.getString("serial_number");
		new SerialNumberCheck(serialNumber).checkMX(true);
		new RangeCheck("batt_reading",
				DeviceDataRepository.getRule("BAT_VOLTAGE_MIN"),
				DeviceDataRepository.getRule("BAT_VOLTAGE_MAX"))
				.check();
		new RangeCheck("temprature_reading",
				DeviceDataRepository.getRule("TEMP_MIN"),
				DeviceDataRepository.getRule("TEMP_MAX"))
				.check();

		new RangeCheck("pressure_reading", DeviceDataRepository.getRule("PRESSURE_MIN"),
				DeviceDataRepository.getRule("PRESSURE_MAX"))
				.check();
		new RangeCheck("pump_reading", DeviceDataRepository.getRule("PUMP_MIN"),
				DeviceDataRepository.getRule("PUMP_MAX")).check();

		long currentTime = System.currentTimeMillis();
		// The device clock must be within DEVICE_DATE_INTERVAL (5 minutes) of this PC, either
		// side.
		new RangeCheckDate("device_date", currentTime - VerifierConstants.DEVICE_DATE_INTERVAL, currentTime + VerifierConstants.DEVICE_DATE_INTERVAL).check();
		
		
		// These keys are what callers read from the result.
		dto.put("report", VerifierLogger.generateReport());
		dto.put("serial_number", serialNumber);
		dto.put("fw_version", DeviceDataRepository.getString("fw_version"));
		dto.put("enabledDevices", enabledDevices);
		// device_date is stored as epoch milliseconds and only formatted for display here, after
		// being range-checked above.
		long time = DeviceDataRepository.getLong("device_date");		
		dto.put("device_date", Util.getDateString(new Date(time)));		
		return dto;
	}
	
	/**
	 * Quattro twin of verify: uses QuattroSensorRules and checkQA, skips the pressure and pump
	 * ranges, and builds the report with generateQuattroReport.
	 */
	public HashMap<String, Object> verifyQuattro(String correctionFactor, Map<String, String> deviceData, Map<String, String>  deviceRules) {
		DeviceDataRepository.populateData(deviceData, deviceRules);
		ArrayList<String> enabledDevices = DeviceDataRepository.getEnabledDevices();
		HashMap<String, Object> dto = new HashMap<String, Object>();
		VerifierLogger.resetLogs();
		Iterator<String> iter = enabledDevices.iterator();
		while (iter.hasNext()) {				
			new QuattroSensorRules(iter.next(), DeviceDataRepository.getRule(correctionFactor)).verify();						
		}
		String serialNumber = DeviceDataRepository.getString("serial_number");
		new SerialNumberCheck(serialNumber).checkQA(true);
		new RangeCheck("batt_reading",
				DeviceDataRepository.getRule("BAT_VOLTAGE_MIN"),
				DeviceDataRepository.getRule("BAT_VOLTAGE_MAX"))
				.check();
		new RangeCheck("temprature_reading",
				DeviceDataRepository.getRule("TEMP_MIN"),
				DeviceDataRepository.getRule("TEMP_MAX"))
				.check();		
		long currentTime = System.currentTimeMillis();
		// The window is centred on this PC's clock, as in verify.
		new RangeCheckDate("device_date", currentTime - VerifierConstants.DEVICE_DATE_INTERVAL, currentTime + VerifierConstants.DEVICE_DATE_INTERVAL).check();
		
		
		dto.put("report", VerifierLogger.generateQuattroReport());
		dto.put("serial_number", serialNumber);
		dto.put("fw_version", DeviceDataRepository.getString("fw_version"));
		dto.put("enabledDevices", enabledDevices);
		long time = DeviceDataRepository.getLong("device_date");		
		dto.put("device_date", Util.getDateString(new Date(time)));		
		return dto;
	}
	
	/**
	 * Connex1 data uses its own key names (SerialNumber, BatteryReading, DateTime), and a single
	 * gas is checked instead of a list of enabled devices.
	 */
	public HashMap<String, Object> verifyConnex1(Map<String, String> deviceData, Map<String, String>  deviceRules, String gasName) {
		DeviceDataRepository.populateData(deviceData, deviceRules);
		HashMap<String, Object> dto = new HashMap<String, Object>();
		VerifierLogger.resetLogs();
		new Connex1SensorRules(gasName).verify();					
		String serialNumber = DeviceDataRepository.getString("SerialNumber");
		new SerialNumberCheck(serialNumber).checkCO(true);
		new RangeCheck("BatteryReading",
				DeviceDataRepository.getRule("BAT_VOLTAGE_MIN"),
				DeviceDataRepository.getRule("BAT_VOLTAGE_MAX"))
				.check();
		new RangeCheck("TemperatureReading",
				DeviceDataRepository.getRule("TEMP_MIN"),
				DeviceDataRepository.getRule("TEMP_MAX"))
				.check();
		long currentTime = System.currentTimeMillis();
		new RangeCheckDate("DateTime", currentTime - VerifierConstants.DEVICE_DATE_INTERVAL, currentTime + VerifierConstants.DEVICE_DATE_INTERVAL).check();
		String radioVersion = DeviceDataRepository.getString("RadioVersion");
		// String comparison goes character by character: "2.31" and "2.3" both sort before "2.32"
		// and are logged under RadioVersion.
		if (radioVersion.compareTo("2.32") < 0) {
			VerifierLogger.log("RadioVersion","");
		}	
		dto.put("report", VerifierLogger.generateConnex1Report());
		dto.put("SerialNumber", serialNumber);
		dto.put("FirmwareVersion", DeviceDataRepository.getString("FirmwareVersion"));
		dto.put("RadioVersion", DeviceDataRepository.getString("RadioVersion"));
		long time = DeviceDataRepository.getLong("DateTime");		
		dto.put("DateTime", Util.getDateString(new Date(time)));		
		return dto;
	}

	/**
	 * Positions 3-6 of the order number name the gas section and positions 10-11 name the region
	 * section; e.g. "ABCDEFGHIJKLMN" gives gas "DEFG" and region "KL". Shorter numbers make
	 * substring throw StringIndexOutOfBoundsException.
	 */
	@SuppressWarnings("resource")
	public Map<String, String> getMXSettingsByOrderNumberAndSN(String dir,
			String orderNumber, String serialNumber) throws Exception {
		String gas = orderNumber.substring(3, 7);
		String region = orderNumber.substring(10, 12);
		return getSettingsByGasAndRegion(dir, gas, region, serialNumber);
	}

	/**
	 * Builds settings in three layers, each overriding the one before: the default file, then the
	 * gas section of local.txt, then the region section if present. E.g. X:1 in the defaults, X:2
	 * under the gas and X:3 under the region yield X=3.
	 */
	@SuppressWarnings("resource")
	private Map<String, String> getSettingsByGasAndRegion(String dir,
			String gas, String region, String serialNumber)
			throws FileNotFoundException, IOException {
		Map<String, String> settingsMap = new HashMap<String, String>();
		Map<String, Map<String, String>> localSettingsMap = new HashMap<String, Map<String, String>>();

		String fileName = "";
		// A null serial number, as passed by the Quattro path, selects default.txt. Otherwise an
		// MA1 prefix picks hw_version_4_default.txt and anything else picks
		// hw_version_5_default.txt.
		if(serialNumber == null) {
			fileName = "default.txt";
		} else {
			if(serialNumber.startsWith("MA1")) {
				fileName = "hw_version_4_default.txt";
			} else {
				fileName = "hw_version_5_default.txt";
			}
		}
		
		
		
		File defaultSettingsFile = new File(dir, fileName);
		// The default reader opens before the try; if local.txt is missing, its
		// FileNotFoundException still passes through the finally block that closes this reader.
		BufferedReader reader = new BufferedReader(new FileReader(
				defaultSettingsFile));

		File localSettingsFile = new File(dir, "local.txt");
		BufferedReader localReader = null;

		try {
			localReader = new BufferedReader(new FileReader(
					localSettingsFile));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}

				// Only the first two colon parts are kept, so "k:a:b" stores k=a. "k:" and "k"
				// both store an empty value, since split drops trailing empty strings.
				String[] strings = line.split(":");
				if (strings.length > 1) {
					settingsMap.put(strings[0], strings[1]);
				} else {
					settingsMap.put(strings[0], "");
				}
			}

			Map<String, String> map = new HashMap<String, String>();

			// In local.txt, a line without a colon names a new section, and the key:value lines
			// after it go into that section. Lines before the first header land in a map that is
			// never stored.
			while ((line = localReader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}
				if (line.indexOf(":") >= 0) {
					String[] strings = line.split(":");
					if (strings.length > 1) {
						map.put(strings[0], strings[1]);
					} else {
						map.put(strings[0], "");
					}

				} else {
					map = new HashMap<String, String>();
					localSettingsMap.put(line, map);
				}
			}

			// The gas section is required here, while a missing region section is passed over by
			// the null check.
			settingsMap.putAll(localSettingsMap.get(gas));
			Map<String, String> values = localSettingsMap.get(region);
			if (values != null) {
				settingsMap.putAll(values);
			}
		} finally {
			reader.close();
			if (localReader != null) {
				localReader.close();
			}
		}
		return settingsMap;
	}
	
	@SuppressWarnings("resource")
	private Map<String, Map<String, String>> getLocalSettings(String file) {
		Map<String, Map<String, String>> localSettingsMap = new HashMap<String, Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();;
		String line = "";
		BufferedReader localReader = null;
		try {
			localReader = new BufferedReader(new FileReader(file));
			while ((line = localReader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}
				if (line.indexOf(":") >= 0) {
					String[] strings = line.split(":");
					if (strings.length > 1) {
						map.put(strings[0], strings[1]);
					} else {
						map.put(strings[0], "");
					}

				} else {
					map = new HashMap<String, String>();
					localSettingsMap.put(line, map);
				}
			}

		} catch (IOException e) {
			log.error("Error: ", e);
		} finally {
			if (localReader != null) {
				try {
					localReader.close();
				} catch (IOException e1) {
					log.error(e1.getStackTrace());
				}
			}
		}
		return localSettingsMap;
	}

	/**
	 * Quattro order numbers carry the region at positions 12-13; with "ABCDEFGHIJKLMN" that is
	 * "MN". The null serial number makes default.txt the base file.
	 */
	public Map<String, String> getQuattroSettingsByOrderNumber(String dir,
			String orderNumber) throws Exception {
		String gas = orderNumber.substring(3, 7);
		String region = orderNumber.substring(12, 14);
		return getSettingsByGasAndRegion(dir, gas, region, null);
	}

	/**
	 * The order number is split on dashes: part 1 is a gas code mapped through gasMap, and part 3
	 * names the local.txt region section. E.g. "A-M1-B-R" sends section R with gas "CO"; an
	 * unmapped code yields a null gas.
	 */
	public void setConnex1SettingsByOrderNumber(String dir, String orderNumber, String serialNumber) throws FMApplicationException {
		HashMap<String, String> gasMap = new HashMap<String, String>();
		gasMap.put("H1", "H2S");
		gasMap.put("H2", "LowRangeH2S");
		gasMap.put("M1", "CO");
		gasMap.put("S1", "SO2");
		gasMap.put("S2", "LowRangeSO2");
		gasMap.put("X1", "O2");
				
		String [] split = orderNumber.split("-");
		String gas = split[1];
		String region = split[3];
		gas = gasMap.get(gas);
		Map<String, String> values = getLocalSettings(dir+"/"+"local.txt").get(region);
		// The serial number goes into the region map, which getLocalSettings builds fresh on each
		// call, so local.txt itself is not altered.
		values.put("SerialNumber", serialNumber);
		Connex1DataRetrieverImpl connex1DataRetriever = new Connex1DataRetrieverImpl();
        AOPFactory.getConnex1Proxy(connex1DataRetriever).setValuesToDeviceAndSettime(values, gas);
	}
	
	public void setIXSettingsByOrderNumber(Shell shell, final String dir, String orderNumber, String serialNumber) throws FMApplicationException, ParseException, IOException {		
		// Dash part 8, the ninth, is the region, so the order number needs at least nine parts.
		String [] split = orderNumber.split("-");
		String version = split[0];
		if(version.equals("IXS")) {		
		}
		String region = split[8];	
		Map<String, String> values = getLocalSettings(dir+"/"+"local.txt").get(region);
		values.put("SerialNumber", serialNumber);
		String file = Util.getApplicationProperties("python.output.directory") + "//"	+ "IXConfig.bwt" ;
		IXConfigConverter ixConfigConverter = new IXConfigConverter();
		ixConfigConverter.mapToFile(values);
		
		ArrayList<LongExecutionProcess[]> arrayList = new ArrayList<LongExecutionProcess[]>();
		ArrayList<String> serialNumbers = new ArrayList<String>();			
		List<IXCommunicationLink> ixConnections = IXConnectionFactory.getInstance().getIXConnections();
		// Creates one uploader per open IX connection, each in its own single-element array.
		// serialNumbers is filled in the same order, so the dialog's failure indexes map back to
		// serial numbers.
		for (IXCommunicationLink ixCommunicationLink : ixConnections) {				
			arrayList.add(
					new LongExecutionProcess[]{new IXGasConfigFileUploader( new IXDataRetrieverImpl(new IXCommunicationLogic(ixCommunicationLink)), file)});
			serialNumbers.add(ixCommunicationLink.getSN());
		}
		ProgressBarDialog progressBarDialog = new ProgressBarDialog(shell, "Saving To Device", arrayList, false );
		// As read here, results[0] holds the success count and results[1] the indexes of the
		// failed entries.
		Object[] results = progressBarDialog.open();
		Integer numberOfSucess = (Integer) results[0];
		// E.g. three connections with two successes and failure index 1 throw IXFileTransferError
		// with parameters "2", "3" and the second unit's serial number. Several failed serial
		// numbers are joined with commas.
		boolean success = (numberOfSucess.intValue() == serialNumbers.size());
		if(!success) {			
			ArrayList<Integer> indexes = (ArrayList<Integer>) results[1];
			String display = "";
			for (Iterator iterator = indexes.iterator(); iterator.hasNext();) {
				Integer index = (Integer) iterator.next();
				display+=serialNumbers.get(index.intValue());
				if(iterator.hasNext()) {
					display+=",";
				}
			}
			throw new FMApplicationException("IXFileTransferError", new String[]{String.valueOf(numberOfSucess), String.valueOf(serialNumbers.size()), display});
		}		
	}
	
	/**
	 * Runs the quadgas executable for the port, waits 30 s, reads the device and range-checks each
	 * enabled gas's sensor_reading against its READING_MIN and READING_MAX rules. If the final
	 * test report is empty, it runs o2 and waits PurgePeriod seconds. It then runs off with no
	 * port. Any exception surfaces as FinalTestFail, and the inner catch runs off before
	 * rethrowing.
	 */
	public List<String> runFinalTest(String portNumber) throws FMApplicationException {
		List<String> reports = new ArrayList<String>();	
		try {
			String labviewLocation = Util.getQAProductionProperty("LabViewLocation");
			runLabview(labviewLocation, "quadgas", portNumber);			
			try{
			Thread.sleep(30000);
			VerifierQuattroDAOImpl verifierDAOImpl = new VerifierQuattroDAOImpl();
			Map<String, String>  deviceData = verifierDAOImpl.getDeviceData(portNumber);
			Map<String, String>  deviceRules = verifierDAOImpl.getDeviceRules();
			DeviceDataRepository.populateData(deviceData, deviceRules);
			ArrayList<String> enabledDevices = DeviceDataRepository.getEnabledDevices();
			VerifierLogger.resetLogs();		
			Iterator<String> iter = enabledDevices.iterator();
			while (iter.hasNext()) {				
				String gas = iter.next();
				new RangeCheck(gas+ "_" + "sensor_reading", DeviceDataRepository.getRule(gas+ "_" + "READING_MIN"),
						DeviceDataRepository.getRule(gas+ "_" + "READING_MAX")).check();
			}
			reports = VerifierLogger.generateFinalTestReport();
			if(reports.isEmpty()) {
				runLabview(labviewLocation, "o2", portNumber);
				String purgePeriod = Util.getQAProductionProperty("PurgePeriod");
				// PurgePeriod is in seconds, so 20 sleeps 20000 ms; a non-numeric value throws and
				// ends in FinalTestFail.
				Thread.sleep(Integer.valueOf(purgePeriod) * 1000);
			}			
			runLabview(labviewLocation, "off", "");
			return reports;
		    } catch(Exception e) {
		    	runLabview(labviewLocation, "off", "");
		    	throw new FMApplicationException("FinalTestFail");
			}
		} catch (Exception e) {
			throw new FMApplicationException("FinalTestFail");
		}
	}
	
	/**
	 * Runs dir/application+port/application.exe and waits for it; e.g. "lv", "quadgas", "3" gives
	 * lv/quadgas3/application.exe. The first character of output.txt in that folder decides the
	 * result: "1" means failure. Every exception is logged and rethrown keyed application+"Fail",
	 * such as quadgasFail.
	 */
	private void runLabview(String dir, String application, String portNumber) throws FMApplicationException {		
		FileReader fileReader = null;
		String  applicationDir = dir +"/"+application+portNumber+"/";
		try {
		    Process process = Runtime.getRuntime().exec(new String[]{applicationDir+"application.exe"});
		    process.waitFor();
			File fileLabview = new File(applicationDir, "output.txt");
		    fileReader = new FileReader(fileLabview);
		    char[] result = new char[1];
		    // Only one char is read; an empty file leaves the buffer at the zero char, which does
		    // not equal "1".
		    fileReader.read(result);
		    if((new String(result)).equals("1"))  {		    	
		    	throw new Exception(application+"Fail");
		    }
		} catch (Exception e) {	
			log.error("Error: ", e);
			throw new FMApplicationException(application+"Fail");
		} finally {
			if(fileReader != null) {
		        try {
		        	fileReader.close();
		        } catch (IOException e) {
		        	log.error("Error: ", e);
		        }
		    }
		}
	}	
	
}
