/*
 * Talks to a Quattro gas detector through a QuattroCommunicationLogic: it downloads device files
 * and properties, uploads configuration and firmware files, and sends ASCII commands. openLink or
 * openFactoryLink must run first to create the communication logic that the transfer and command
 * methods use, and closeLink closes it. Replies to property requests are ASCII text that
 * AppUtil.extractValueForKey turns into key/value maps, and several methods then convert the hex
 * values to decimal strings. Files are read with getFile and written with putFile, using an index
 * string. Encoding exceptions are only logged, because every Java platform supports US-ASCII.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.QuattroCommunicationLink;
import com.raldavo.fm.device.communication.QuattroCommunicationLogic;
import com.raldavo.fm.device.communication.QuattroFactoryCommunicationLink;
import com.raldavo.fm.device.communication.bwir.quattro.commands.CalibrateGas;
import com.raldavo.fm.device.communication.bwir.quattro.commands.QuattroSetDateTime;
import com.raldavo.fm.device.communication.interfaces.QuattroDataRetriever;
import com.raldavo.fm.device.verifier.QuattroSensorStatus;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class QuattroDataRetrieverImpl implements QuattroDataRetriever {
	/**
	 * Null until openLink, openFactoryLink or the one-argument constructor sets it, and each open
	 * call replaces it.
	 */
	private QuattroCommunicationLogic communicationLogic;
	private static final Logger log = Logger.getLogger("QuattroDataRetrieverImpl");

	public QuattroDataRetrieverImpl() {

	}

	public QuattroDataRetrieverImpl(QuattroCommunicationLogic communicationLogic) {
		this.communicationLogic = communicationLogic;
	}

	@Override
	public void calibrateGas(ArrayList<CalibrateGas> gases) throws FMApplicationException {
		try {
			// AppUtil builds the whole calibration command from the gas list, and the reply is
			// discarded.
			String stringCommand = AppUtil.getCalibrationGasICAPCommand(gases);
			communicationLogic.sendAndReceiveMessage(stringCommand.getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	}

	@Override
	public void closeLink() {
		if (communicationLogic != null) {
			// A null communication logic is skipped, so closeLink can be called before any open
			// call.
			communicationLogic.close();
		}
	}

	@Override
	public QuattroCommunicationLogic getCommunicationLogic() {
		return communicationLogic;
	}

	/*
	 * This method retrieves a file from the device and save it to the temporary
	 * folder
	 */
	@Override
	public void getFileAndSaveToTempFile(String fileIndex, String tempFile) throws FMApplicationException {
		// The timeout is set before any exchange in this method and stays at 4000 for later calls
		// on the same link.
		communicationLogic.setTIMEOUT(4000);
		PrintStream stream = null;

		try {
			// A 60 ms pause comes before the first request. If the sleep is interrupted, that is
			// only logged and the download continues.
			Thread.sleep(60);
		} catch (InterruptedException e) {
			log.error(e.getStackTrace());
		}

		// first command to get SN and FW
		byte[] snAndFirmwareVersion = communicationLogic
				.getProperties(new String[] { "A090", "A092" });
		String value = "";
		// keep the SN and FW and extract it from them
		try {
			value = new String(snAndFirmwareVersion, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			log.error(e.getStackTrace());
		}

		Map<String, String> propertiesMap = AppUtil.extractValueForKey(value);

		String sn = propertiesMap.get("A090");
		// A blank serial number passes this check. A non-blank one must start with "QA", otherwise
		// WrongDevice is thrown with the expected device type.
		if (StringUtils.isNotBlank(sn) && !sn.startsWith("QA")) {
			throw new FMApplicationException("WrongDevice", new String[] { Devices.getText(Devices.AQ) });
		}

		String fw = propertiesMap.get("A092");

		// This test runs after the prefix check, so "QA1..." is accepted and then replaced by the
		// fixed serial, while "..." alone has already failed as a wrong device.
		if (sn != null && sn.indexOf("...") >= 0) { // if SN is not valid.
			sn = "QA108-000000";
		}

		// second command to download the requested file
		byte[] fileBody = communicationLogic.getFile(fileIndex);
		try {
			// FileOutputStream overwrites any existing temp file.
			stream = new PrintStream(new FileOutputStream(new File(tempFile)));
			// Datalog files get a three-line text header and then the raw body. println ends each
			// header line with the platform line separator, and a null firmware value is written
			// as "FW:null".
			if (fileIndex.equals("9001")) {
				stream.println("GasAlertQuattro datalog file");
				stream.println("SN:" + sn);
				stream.println("FW:" + fw);
				stream.write(fileBody);
			} else if (fileIndex.equals("9002")) {
				// The event log combines file 9006 with the requested file. 9006 is padded with
				// 0xff up to 180 bytes and the requested body up to 540 bytes, so the body starts
				// at a fixed offset after the header. A 100-byte 9006 reply gets 80 padding bytes,
				// and a reply longer than 180 bytes is written whole with no padding.
				byte[] bumpEvents = communicationLogic.getFile("9006");

				stream.println("GasAlertQuattro event log file");
				stream.println("SN:" + sn);
				stream.println("FW:" + fw);
				stream.write(bumpEvents);

				for (int i = 0; i < 180 - bumpEvents.length; i++) {
					stream.write(0xff);
				}

				stream.write(fileBody);

				for (int i = 0; i < 540 - fileBody.length; i++) {
					stream.write(0xff);
				}

			} else { // user configuration
				// Every other index, including the user configuration, gets only the SN and FW
				// lines before the body.
				stream.println("SN:" + sn);
				stream.println("FW:" + fw);
				stream.write(fileBody);
			}
			// PrintStream records write errors instead of throwing them, so checkError is the only
			// way a failed write reaches the catch below.
			if (stream.checkError()) {
				throw new IOException("Write to " + tempFile + " failed");
			}
		} catch (IOException e) {
			log.error("Error: ", e);
			// A write failure is logged and reported to the caller as FileTransferError.
			throw new FMApplicationException("FileTransferError");
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	@Override
	public Map<String, String> getUserConfiguableSettings() throws FMApplicationException {
		// The user configuration file and three read-only properties are fetched separately, with
		// an 80 ms pause between them.
		byte[] fileBody = communicationLogic.getFile("9000"); // user config file
		try {
			Thread.sleep(80);
		} catch (InterruptedException e) {
			log.error("Error: ", e);
		}

		byte[] readOnlyProperties = communicationLogic.getProperties(
				new String[] { "A090", "A092", "A091" });

		// The property reply is appended after the file bytes, so ConfigFileManager parses a
		// single buffer that holds both.
		ByteBuffer buffer = ByteBuffer.allocate(fileBody.length + readOnlyProperties.length);
		buffer.put(fileBody);
		buffer.put(readOnlyProperties);

		Map<String, String> deviceValues = new ConfigFileManager().getDeviceValues(buffer.array(),
				Devices.AQ);
		return deviceValues;
	}

	@Override
	public void openLink() throws FMApplicationException {
		// Each call builds a new communication logic over a standard QuattroCommunicationLink and
		// stores it in the field.
		communicationLogic = new QuattroCommunicationLogic(new QuattroCommunicationLink());
	}

	@Override
	public void resetLogs() throws FMApplicationException {
		try {
			String resetLogs = "A0C2";
			communicationLogic.sendAndReceiveMessage(resetLogs.getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	}

	@Override
	public void setDeviceDateAndTime(Calendar calendar) throws FMApplicationException {
		// QuattroSetDateTime encodes the calendar into the ICAP bytes that are sent to the device.
		communicationLogic.sendAndReceiveMessage(new QuattroSetDateTime(calendar).toICAP());
	}

	@Override
	public void setFileToDevice(byte destination, String fileIndex, File file) throws FMApplicationException {
		// The buffer is sized from the file length before reading. Any Exception from reading or
		// from putFile is logged and rethrown as FileTransferError.
		byte fileBody[] = new byte[(int) file.length()];
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			fileInputStream.read(fileBody);
			communicationLogic.putFile(destination, fileIndex, fileBody);

		} catch (Exception e) {
			log.error("Error: ", e);
			throw new FMApplicationException("FileTransferError");
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}
		}
	}

	// firmware upgrade from a zip archive or a single firmware file
	@Override
	public void setFileToDeviceAndSendCommand(String fileLocation) throws FMApplicationException {
		// A zip archive takes this path. Every non-directory entry is uploaded, and the second
		// path segment, or the name of an entry at the root, decides the index. For example,
		// "fw/gaqmf1.bin" goes to 9011, and any other name goes to 9010.
		ZipFile zipFile = null;

		try {
			// For a path that is not a zip archive, this constructor throws an IOException before
			// zipFile is assigned, which sends control to the single-file path in the catch.
			zipFile = new ZipFile(fileLocation);
			Enumeration<? extends ZipEntry> names = zipFile.entries(); // firmware files

			while (names.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) names.nextElement();
				if (!entry.isDirectory()) {
					long size = entry.getSize();
					String name = entry.getName();
					byte[] fileBody = new byte[(int) size];
					BufferedInputStream bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(entry));
					bufferedInputStream.read(fileBody);

					String[] segments = name.split("/");
					if (segments[segments.length > 1 ? 1 : 0].startsWith("gaqmf")) {
						communicationLogic.putFile("9011", fileBody); // main firmware file
					} else {
						communicationLogic.putFile("9010", fileBody); // sensor firmware file
					}
				}
			}

			// The timeout is raised for verification and set back to 1000 only after a successful
			// check.
			communicationLogic.setTIMEOUT(10000);

			// verify the transferred firmware files
			byte[] resultBytes = communicationLogic.sendAndReceiveMessage("A0D5".getBytes("US-ASCII"));

			String resultString = new String(resultBytes, "US-ASCII");

			// The reply must split on "=" into exactly two parts with "1" as the second. For
			// example "x=1" passes, while "x=0", "x" and "x=1=2" all throw
			// FirmwareVerificationFailed.
			String[] results = resultString.split("=");
			if (results.length != 2 || !results[1].equals("1")) { // verification failed
				throw new FMApplicationException("FirmwareVerificationFailed");
			}
			communicationLogic.setTIMEOUT(1000);
		} catch (IOException e) {
			// A non-null zipFile means the archive opened and the failure came later, so it
			// becomes a transfer error. A null zipFile means the path did not open as a zip, so it
			// is tried again as a single firmware file.
			if (zipFile != null) {
				log.error("Error: ", e);
				throw new FMApplicationException("FileTransferError");
			}
			File noneZipFile = new File(fileLocation);
			if (noneZipFile.exists()) {
				byte[] fileBody = new byte[(int) noneZipFile.length()];
				BufferedInputStream bufferedInputStream = null;

				try {
					bufferedInputStream = new BufferedInputStream(new FileInputStream(noneZipFile));
					bufferedInputStream.read(fileBody);
					// A single file always goes to index 9011, whatever its name; only the command
					// sent afterwards depends on the name.
					communicationLogic.putFile("9011", fileBody);

					String name = noneZipFile.getName();
					String command;
					if (name.startsWith("gaqsf")) {
						command = "A0D1"; // Perform sensor firmware file verification and reboot
					} else {
						command = "A0D0"; // Perform main firmware file verification and reboot
					}
					communicationLogic.setTIMEOUT(5000);
					communicationLogic.sendAndReceiveMessage(command.getBytes("US-ASCII"));
					communicationLogic.setTIMEOUT(1000);
				} catch (FileNotFoundException e1) {
					log.error("Error: ", e1);
					throw new FMApplicationException("FileTransferError");
				} catch (IOException e1) {
					log.error("Error: ", e1);
					throw new FMApplicationException("FileTransferError");
				} finally {
					try {
						if (bufferedInputStream != null) {
							bufferedInputStream.close();
						}
					} catch (IOException e1) {
						log.error(e1.getStackTrace());
					}
				}

			} else {
				// A path that is neither an openable archive nor an existing file ends here.
				throw new FMApplicationException("FileTransferError");
			}

		} finally {
			try {
				if (zipFile != null) {
					zipFile.close();
				}
			} catch (IOException e) {
				log.error("Error: ", e);
			}
		}
	}

	@Override
	public void setFileToDeviceAndSetCommand(byte destination, String fileIndex, String fileLocation,
			Map<String, String> commands) throws FMApplicationException {
		// A null fileIndex skips the upload, which lets setCommand send commands alone with no
		// file location.
		if (fileIndex != null) {
			setFileToDevice(destination, fileIndex, new File(fileLocation));
		}

		// Entries are joined in the map's iteration order as key or key=value, separated by ";".
		// For example {A0C2="", A011="5"} can become "A0C2;A011=5", because an empty value sends
		// the key alone.
		StringBuffer buffer = new StringBuffer();
		Iterator<Map.Entry<String, String>> iter = commands.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			buffer.append(entry.getKey());
			String value = entry.getValue();
			if (value.length() > 0) {
				buffer.append("=");
				buffer.append(entry.getValue());
			}

			if (iter.hasNext()) {
				buffer.append(";");
			}
		}

		// An empty map sends nothing, which is how setFileToDeviceAndSetDateAndTime uploads a file
		// without an extra command.
		if (!commands.isEmpty()) {
			try {
				communicationLogic.sendAndReceiveMessage(buffer.toString().getBytes("US-ASCII"));
			} catch (UnsupportedEncodingException e) {
				log.error("Error: ", e);
			}
		}
	}

	public void setCommand(Map<String, String> commands) throws FMApplicationException {
		// The destination byte is used only when a file index is given, so with a null index it
		// has no effect here.
		setFileToDeviceAndSetCommand((byte) 0x73, null, null, commands);
	}

	/*
	 * This method uploads a file to device, set date and time and sends the
	 * A0EF command
	 */
	@Override
	public void setFileToDeviceAndSetDateAndTime(byte destination, String fileIndex, String fileLocation)
			throws FMApplicationException {
		// The empty command map limits this call to the upload. The date is set from the current
		// time only after the upload returns, and A0EF is sent last.
		setFileToDeviceAndSetCommand(destination, fileIndex, fileLocation, new HashMap<String, String>());
		setDeviceDateAndTime(Calendar.getInstance());

		try {
			communicationLogic.sendAndReceiveMessage("A0EF".getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	}

	@Override
	public Map<String, String> getProperties(String[] properties) throws FMApplicationException {
		byte[] result = communicationLogic.getProperties(properties);
		String propertyString = null;
		try {
			propertyString = new String(result, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}

		Map<String, String> map = AppUtil.extractValueForKey(propertyString); // <A090, SN>, <A092, firmware version>
		return map;
	}

	@Override
	public void resetToFactoryDefaults() throws FMApplicationException {
		try {
			String resetFactoryDefault = "A0C3";
			communicationLogic.sendAndReceiveMessage(resetFactoryDefault.getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	}

	/**
	 * This method will get all required properties from the Quattro device
	 */
	@Override
	public Map<String, String> getSettingsForVerifier() throws FMApplicationException {
		// Codes in this list keep their raw text, and every other value read below is converted
		// from hex.
		ArrayList<String> strings = new ArrayList<>();
		strings.add("A090");
		strings.add("A092");
		strings.add("A020");
		strings.add("A021");
		strings.add("A022");
		strings.add("A0EC");

		// verifier_log.properties maps device keys to readable names. If it cannot be read, the
		// error is only logged and no keys are renamed.
		String dir = Util.getApplicationProperties("database.application.definition.dir") + "/device/QA";
		Properties result = new Properties();
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(new File(dir, "verifier_log.properties"));
			result.load(fileInputStream);
		} catch (FileNotFoundException e) {
			log.error("Error: ", e);
		} catch (IOException e) {
			log.error("Error: ", e);
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}
		}

		ArrayList<String> keys = new ArrayList<>();

		Set<?> set = result.keySet();

		for (Object key : set) {
			String stringKey = (String) key;
			keys.add(stringKey);
		}

		// File 9007 and the A011 reply are joined and parsed as one text, so keys from both end up
		// in one map.
		byte[] file = communicationLogic.getFile("9007");

		// request contrast rate value
		byte[] contrastRate = communicationLogic.getProperties(new String[] { "A011" });

		ByteBuffer buffer = ByteBuffer.allocate(file.length + contrastRate.length);
		buffer.put(file);
		buffer.put(contrastRate);

		Map<String, String> properties = new HashMap<String, String>();
		try {
			properties = AppUtil.extractValueForKey(new String(buffer.array(), "US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}

		for (String key : properties.keySet()) {
			if (!strings.contains(key)) {
				String hex = properties.get(key);
				String value = "";

				try {
					// Keys ending in "A0" are converted through Util.getSignedShortInC, and all
					// others as unsigned hex, so "00FF" becomes "255". A value that fails to
					// convert is logged and left as hex.
					if (key.endsWith("A0")) {
						value = Util.getSignedShortInC(hex);
					} else {
						value = String.valueOf(Long.parseLong(hex, 16));
					}
					properties.put(key, String.valueOf(value));
				} catch (Exception e) {
					log.error("Error: ", e);
				}
			}
		}

		HashMap<String, String> realNameAndValue = new HashMap<>();
		set = result.keySet();

		for (Object key : set) {
			// Only keys named in the properties file are kept, each under its readable name. A
			// listed key that is missing from the device reply maps to null.
			realNameAndValue.put(result.getProperty((String) key), properties.get(key));
		}

		// The device_date text is replaced by the epoch milliseconds of the time that
		// QuattroSetDateTime parses from it.
		QuattroSetDateTime time = new QuattroSetDateTime(realNameAndValue.get("device_date"));
		realNameAndValue.put("device_date", String.valueOf(time.getTime().getTimeInMillis()));

		// Each gas adds four boolean strings decoded from its <gas>_sensor_status entry.
		parseSensorStatus("CO", realNameAndValue);
		parseSensorStatus("O2", realNameAndValue);
		parseSensorStatus("LEL", realNameAndValue);
		parseSensorStatus("H2S", realNameAndValue);

		return realNameAndValue;
	}

	private void parseSensorStatus(String gasType, HashMap<String, String> realNameAndValue) {
		QuattroSensorStatus status = new QuattroSensorStatus(realNameAndValue.get(gasType + "_sensor_status"));

		// Keys have the form <gas>_status_<check>, for example CO_status_bump_fail,
		// CO_status_cal_fail, CO_status_self_test_fail and CO_status_zero_fault, and each value is
		// "true" or "false".
		boolean booleanResult = status.isBumpFail();
		realNameAndValue.put(gasType + "_" + "status_bump_fail", String.valueOf(booleanResult));

		booleanResult = status.isCalFail();
		realNameAndValue.put(gasType + "_" + "status_cal_fail", String.valueOf(booleanResult));

		booleanResult = status.isSelfTestFail();
		realNameAndValue.put(gasType + "_" + "status_self_test_fail", String.valueOf(booleanResult));

		booleanResult = status.isZeroFail();
		realNameAndValue.put(gasType + "_" + "status_zero_fault", String.valueOf(booleanResult));
	}

	@Override
	public void resetLogsAndPowerOff() throws FMApplicationException {
		try {
			String resetLogs = "A0C2";
			// A0C2 is sent first, and if that call throws, A0E4 is never sent.
			communicationLogic.sendAndReceiveMessage(resetLogs.getBytes("US-ASCII"));

			String powerOff = "A0E4";
			communicationLogic.sendAndReceiveMessage(powerOff.getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	}

	@Override
	public void openFactoryLink(String portNumber) throws FMApplicationException {
		// Builds the same communication logic as openLink, but over the factory link on the given
		// port.
		communicationLogic = new QuattroCommunicationLogic(new QuattroFactoryCommunicationLink(portNumber));
	}

	@Override
	public void setSettingsToDevice(byte destination, String fileIndex, Map<String, String> settings)
			throws FMApplicationException {
		// The settings map is passed to Util.adjustQuattroBaselineBlankingMax before it is written
		// to the file.
		Util.adjustQuattroBaselineBlankingMax(settings);
		byte[] TwaStelSettings;

		// The four TWA and STEL values are read from the device before the upload, so they hold
		// the values currently in force.
		TwaStelSettings = communicationLogic
				.getProperties(new String[] { "A148", "A140", "A248", "A240" }); // Get TWA and STEL rates

		Map<String, String> currentDetectorProperties = new HashMap<>();
		try {
			currentDetectorProperties = AppUtil.extractValueForKey(new String(TwaStelSettings, "US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}

		// Each current value becomes a decimal string, so "001E" becomes "30", which is the form
		// isSettingChanged produces for the new values. A value that cannot be parsed stays as
		// hex.
		for (String key : currentDetectorProperties.keySet()) {
			String hex = currentDetectorProperties.get(key);
			long value = 0;

			try {
				value = Long.parseLong(hex, 16);
				currentDetectorProperties.put(key, String.valueOf(value));
			} catch (Exception e) {
				log.error("Error: ", e);
			}
		}

		// transfer settings file
		ConfigFileManager fileManager = new ConfigFileManager();
		// The settings are written into the temporary config file, which is then read back whole
		// and uploaded.
		fileManager.putDirectValues(ConfigFileManager.tmpCFGfile, "NV2AQCD", settings); // Modify settings in NV2AQCD
		File file = new File(ConfigFileManager.tmpCFGfile);
		byte fileBody[] = new byte[(int) file.length()];
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			fileInputStream.read(fileBody);
			communicationLogic.putFile(destination, fileIndex, fileBody); // Transfer file containing TWA, STEL rates to
																			// device

			Map<String, String> toBeSetDetectorProperties = new HashMap<String, String>();
			try {
				// The uploaded bytes are parsed again to get the new TWA and STEL values for the
				// comparison below.
				toBeSetDetectorProperties = AppUtil.extractValueForKey(new String(fileBody, "US-ASCII"));
			} catch (UnsupportedEncodingException e) {
				log.error(e.fillInStackTrace());
			}
			// send A0E4 when any TWA or STEL value differs from the current device value
			if (isSettingChanged(currentDetectorProperties, toBeSetDetectorProperties, "A148")
					|| isSettingChanged(currentDetectorProperties, toBeSetDetectorProperties, "A140")
					|| isSettingChanged(currentDetectorProperties, toBeSetDetectorProperties, "A248")
					|| isSettingChanged(currentDetectorProperties, toBeSetDetectorProperties, "A240")) {
				// A0E4 is sent only when at least one of the four values differs. For example, a
				// current "30" against "003C" (60) in the file triggers it, while "001E" does not.
				communicationLogic
						.sendAndReceiveMessage("A0E4".getBytes("US-ASCII"));
			}

		} catch (Exception e) {
			// Any failure while reading, uploading, comparing or sending ends as
			// FileTransferError.
			throw new FMApplicationException("FileTransferError");
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}
		}

	}

	private boolean isSettingChanged(Map<String, String> currentDetectorProperties,
			Map<String, String> toBeSetDetectorProperties, String settingToBeCompared) {
		// A missing or non-hex new value fails to parse, is logged, and counts as unchanged. A
		// valid new value with no current value counts as changed, because it is compared with
		// null.
		boolean isChanged = false;
		String existingValue = currentDetectorProperties.get(settingToBeCompared);
		String hex = toBeSetDetectorProperties.get(settingToBeCompared);
		try {
			String value = String.valueOf(Long.parseLong(hex, 16)); // Convert to unsigned integer
			isChanged = !(value.equals(existingValue));
		} catch (Exception e) {
			log.error("Error: ", e);
		}
		return isChanged;
	}

}
