/*
 * Reads data from a gas-sensing device and writes settings back to it, all through one
 * Connex1CommunicationLogic link. Property replies come back as US-ASCII text, AppUtil turns them
 * into key maps, and the gas id in property A507 is turned into a gas name through two in-memory
 * maps. Settings writes build a file with Connex1ConfigConverter and upload it as file 9000 to
 * destination 80, and some writes then send clock or command messages. The link must exist before
 * any other call, either from the one-argument constructor or from openLink, and cancel stops
 * later openLink calls from creating a link.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.Connex1CommunicationLink;
import com.raldavo.fm.device.communication.Connex1CommunicationLogic;
import com.raldavo.fm.device.communication.bwir.quattro.commands.QuattroDate;
import com.raldavo.fm.device.communication.bwir.quattro.commands.QuattroSetDateTime;
import com.raldavo.fm.device.communication.interfaces.Connex1DataRetriever;
import com.raldavo.fm.device.verifier.QuattroSensorStatus;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class Connex1DataRetrieverImpl implements Connex1DataRetriever {
	public static final String Connex1ConfigFileName = "Connex1Config.bwt";
	public static final String Connex1DatalogFileName = "Connex1Datalog.bwt";
	public static final String Connex1EventlogFileName = "Connex1Eventlog.bwt";
	public static final String Connex1DeviceLogFileName = "Connex1Devicelog.bwt";
	public static final String Connex1LcdBufferFileName = "Connex1LcdBuffer.bin";
	
	private Connex1CommunicationLogic communicationLogic;
	private boolean cancel;
	private String logType = "";
	private HashMap<String, String> gasIdNameMap;
	private HashMap<String, String> gasNameIdMap;
	private static final Logger log = Logger.getLogger("Connex1DataRetrieverImpl");
	
	/**
	 * Fills the id-to-name table with four gases whose keys are decimal strings, the same form
	 * setValuesToDevice builds with String.valueOf, then derives the reverse table.
	 */
	public Connex1DataRetrieverImpl() {
		gasIdNameMap = new HashMap<String, String>();
		gasIdNameMap.put("0", "H2S");
		gasIdNameMap.put("1", "O2");
		gasIdNameMap.put("2", "CO");
		gasIdNameMap.put("3", "SO2");
		
		// Each name appears once in gasIdNameMap, so the inverted map loses no entries, for
		// example "O2" maps back to "1".
		gasNameIdMap = new HashMap<String, String>();
		for(String id : gasIdNameMap.keySet()) {
			gasNameIdMap.put(gasIdNameMap.get(id), id);
		}		
	}

	public Connex1DataRetrieverImpl(Connex1CommunicationLogic communicationLogic) {
		this();
		this.communicationLogic = communicationLogic;
	}

	/**
	 * Finds the installed gas and reads its span value from the key "<gas>_CalGasConcentration",
	 * for example "O2_CalGasConcentration" for gas id 1. It then sends "A520=<value>" and "A0E0"
	 * in that order. If the value cannot be parsed, nothing is sent and the call fails.
	 */
	@Override
	public void calibrateGas(Map<String, String> values) throws FMApplicationException {
		//A520: gas cylinder concentration
		String[] snAndGasName = getSNAndGasName();
		String gasName = snAndGasName[1];
		String spanGas = values.get(gasName + "_" + "CalGasConcentration");
		try {
			String convertStringToCFloat = Util.convertStringToCFloat(spanGas);
			String command = "A520" + "=" + convertStringToCFloat ;
			communicationLogic.sendAndReceiveMessage(command.getBytes("US-ASCII"));
			command = "A0E0";
			communicationLogic.sendAndReceiveMessage(command.getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		} catch (ParseException e1) {
			log.error(e1.getStackTrace());
			throw new FMApplicationException("Invalid calibration gas concentration");
		}
	}

	@Override
	public void closeLink() {
		if (communicationLogic != null){
			communicationLogic.close();
		}
	}

	/**
	 * Synchronized together with both openLink methods, so a cancel cannot interleave with link
	 * creation. Once the flag is set it stays set for this instance.
	 */
	@Override
	public synchronized void cancel() {
		cancel = true;
		if (communicationLogic!=null)
			communicationLogic.setCancel(true);
	}

	@Override
	public Connex1CommunicationLogic getCommunicationLogic() {
		return communicationLogic;
	}

	/**
	 * Fetches each requested file from the device and writes it under the directory in the
	 * "python.output.directory" property, replacing any earlier copy. Before any file is fetched,
	 * one property request supplies the serial, firmware and gas id used in the headers. A
	 * non-blank serial without "CNX" stops the call with WrongDevice, while a blank serial is let
	 * through.
	 */
	@Override
	public void getFilesAndSaveToTempFile(String destination,
			String[] fileIndexes) throws FMApplicationException {
		// Maps each file index to its output file name and header text; an empty header means the
		// file is written without the SN/FW/GasName/Size lines.
		HashMap<String, String[]> map = new HashMap<String, String[]>();
		map.put("9000", new String[]{Connex1ConfigFileName, ""});
		map.put("9001", new String[]{Connex1DatalogFileName, "ConneX1 datalog file"});
		map.put("9002", new String[]{Connex1EventlogFileName, "ConneX1 event log file"});
		map.put("9003", new String[]{Connex1DeviceLogFileName, ""});
		map.put("904E", new String[]{Connex1LcdBufferFileName, ""});//LCD buffer file
		byte[] snAndGasId = communicationLogic.getProperties(new String[]{"A090", "A092", "A091", 
				"85BB", "8576", "858D", 
				"A523", "A533", "A507"});
		String value = "";
		try {
			value = new String(snAndGasId, "US-ASCII");
		} catch (UnsupportedEncodingException e1) {
			log.error(e1.getStackTrace());
		}
		Map<String, String> propertiesMap = AppUtil.extractValueForKey(value);
		String sn = propertiesMap.get("A090");
		if (StringUtils.isNotBlank(sn) && !sn.contains("CNX")) {
			throw new FMApplicationException("WrongDevice", new String[]{Devices.getText(Devices.C1)});
		}
		String fw = propertiesMap.get("A092");
		String gasId = AppUtil.getUnsignedIntFromByte(propertiesMap.get("A507")) ;
		String gasName = gasIdNameMap.get(gasId);
		for (int i = 0; i < fileIndexes.length; i++) {
			String[] strings = map.get(fileIndexes[i]);
			// logType ends up holding the output name of the last file processed, which getLogType
			// returns.
			logType = strings[0];
			String outDir = Util.getApplicationProperties("python.output.directory");	
			byte[] fileBody = communicationLogic.getFile(destination, fileIndexes[i]);
			File file = new File(outDir+"//"+strings[0]);
			PrintStream fileOutputStream = null;
			try {
				fileOutputStream = new PrintStream (new BufferedOutputStream(
						new FileOutputStream(file)));
				String header = strings[1];
				if (header.length()>0) {
					fileOutputStream.println(header);
					fileOutputStream.println("SN:"+sn);
					fileOutputStream.println("FW:"+fw);
					fileOutputStream.println("GasName:"+gasName);
					// Size is the length of the body as received, written before any padding or
					// truncation below.
					fileOutputStream.println("Size:"+String.valueOf(fileBody.length));
				}
				// The event log is written as 440 bytes: 110 bytes from file 9006, then 330 bytes
				// from the event-log body. Each part is cut or padded with 0xFF to its length. For
				// example, 80 bump bytes get 30 bytes of 0xFF.
				if (fileIndexes[i].equals("9002")){	// for connex1, the eventlog file need to be fixed length
					byte[] bumpEvents = communicationLogic.getFile(destination, "9006");
					if(bumpEvents.length>110){
						byte[] trancatedBumpEvents = new byte[110];
						System.arraycopy(bumpEvents, 0, trancatedBumpEvents, 0, 110);
						fileOutputStream.write(trancatedBumpEvents);
					}else{
						fileOutputStream.write(bumpEvents);
					}
					// When the part is longer than 110 bytes the bound is negative, so no padding
					// is added after the truncated copy.
					for(int j=0;j<110-bumpEvents.length;j++){
						fileOutputStream.write(0xFF);
					}
					if (fileBody.length>330){
						byte[] trancatedPeakExposureEvents= new byte[330];
						System.arraycopy(fileBody, 0, trancatedPeakExposureEvents, 0, 330);
						fileOutputStream.write(trancatedPeakExposureEvents);
					}else{
						fileOutputStream.write(fileBody);
					}
					for(int j=0;j<330-fileBody.length;j++){
						fileOutputStream.write(0xFF);
					}
				}else{
					fileOutputStream.write(fileBody);
				}
				// The config copy ends with the raw property reply from the start of the method,
				// so serial and gas id travel with the file.
				if (fileIndexes[i].equals("9000")) { //appending sn & GasId to config file 
					fileOutputStream.write(snAndGasId);
				}
				// PrintStream reports write failures only through checkError, so this check turns
				// them into FileTransferError.
				if (fileOutputStream.checkError()) {
					throw new IOException("Error writing " + file);
				}
			} catch (FileNotFoundException e) {
				log.error("Error: ", e);
				throw new FMApplicationException("FileTransferError");
			} catch (IOException e) {
				log.error("Error: ", e);
				throw new FMApplicationException("FileTransferError");
			} finally{
				if (fileOutputStream!=null)
					fileOutputStream.close();
			}
		}
		
	}
	
	/**
	 * Returns {serial, gas name} from one request for A090 and A507. It throws UnknownSensorType
	 * when the id has no entry, for example an id of 255.
	 */
	private String[] getSNAndGasName() throws FMApplicationException{
		byte[] snAndGasId = communicationLogic.getProperties(new String[]{"A090", "A507"});
		String value = "";
		try {
			value = new String(snAndGasId, "US-ASCII");
		} catch (UnsupportedEncodingException e1) {
			log.error(e1.getStackTrace());
		}
		Map<String, String> propertiesMap = AppUtil.extractValueForKey(value);
		String[] string = new String[2];
		String sn = propertiesMap.get("A090");
		String gasId = AppUtil.getUnsignedIntFromByte(propertiesMap.get("A507")) ;
		String gasName = gasIdNameMap.get(gasId);
		if (gasName==null) {
			throw new FMApplicationException("UnknownSensorType");
		}
		string[0] = sn;
		string[1] = gasName;
		return string;
	}

	/**
	 * Reads config file 9000 from destination 80 and waits 80 ms before requesting A090, A092 and
	 * A091. The file body and property reply are joined into one buffer and parsed by
	 * ConfigFileManager for this device type.
	 */
	@Override
	public Map<String, String> getUserConfiguableSettings()
			throws FMApplicationException {
		byte[] fileBody = communicationLogic.getFile("80", "9000");
		try {
			Thread.sleep(80);
		} catch (InterruptedException e) {
			log.error("Error: ", e);
		}
		byte[] readOnlyProperties = communicationLogic.getProperties(new String[]{"A090", "A092", "A091"});
		ByteBuffer buffer = ByteBuffer.allocate(fileBody.length+readOnlyProperties.length);
		buffer.put(fileBody);
		buffer.put(readOnlyProperties);
		Map<String, String> deviceValues = new ConfigFileManager().getDeviceValues(buffer.array(), Devices.C1);
		return deviceValues;
	}

	/**
	 * If cancel was called, no new link is made and communicationLogic keeps whatever it held
	 * before.
	 */
	@Override
	public synchronized void openLink() throws FMApplicationException{
		if (!cancel) {
			communicationLogic = new Connex1CommunicationLogic(new Connex1CommunicationLink());
		}
	}
	public synchronized void openLink(String portName) throws FMApplicationException{
		if (!cancel) {
			communicationLogic = new Connex1CommunicationLogic(new Connex1CommunicationLink(portName));
		}
	}
	/**
	 * Sends the single command A0C2; resetLogsAndPowerOff sends the same command first.
	 */
	@Override
	public void resetLogs() throws FMApplicationException {
		try {
			communicationLogic.sendAndReceiveMessage("A0C2".getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	}
	
	@Override
	public void setDeviceDateAndTime(Calendar calendar) throws FMApplicationException{
		communicationLogic.sendAndReceiveMessage(new QuattroSetDateTime(calendar).toICAP());
	}
	
	/**
	 * Reads the whole file into a buffer sized from File.length and uploads it to the given
	 * destination and index. Any failure here, including a missing file, becomes
	 * FileTransferError, and the input stream is closed in every case.
	 */
	@Override
	public void setFileToDevice(String destination, String fileIndex, File file)throws FMApplicationException{
		byte[] fileBody = new byte[(int) file.length()];
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			fileInputStream.read(fileBody);
			communicationLogic.putFile(destination, fileIndex, fileBody);
		} catch (Exception e) {
			log.error("Error: ", e);
			throw new FMApplicationException("FileTransferError");
		} finally{
			if (fileInputStream!=null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}
		}
	}
	
	@Override
	public void setFileToDeviceAndSendCommand(String fileLocation) throws FMApplicationException {
		// Uploads the image as file 9011 to destination 80, raises the link timeout to 10000, then
		// asks for verification with A0D5.
		setFileToDevice("80", "9011", new File(fileLocation));
		communicationLogic.setTIMEOUT(10000);
		try {
			byte[] resultBytes = communicationLogic.sendAndReceiveMessage("A0D5".getBytes("US-ASCII"));
			String resultString = new String(resultBytes, "US-ASCII");
			String[] results = resultString.split("=");
			// Accepts only a reply that splits into exactly two parts with "1" second, so "A0D5=1"
			// passes and "A0D5=0" or "A0D5" fails.
			if (results.length != 2 || !results[1].equals("1")) {
				throw new FMApplicationException(
						"FirmwareVerificationFailed");
			}
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	}
	
	
	/**
	 * Uploads the file only when fileIndex is non-null. It then joins the commands into one
	 * message of the form "key=value;key", and an empty value sends the bare key.
	 */
	@Override
	public void setFileToDeviceAndSetCommand(String destination, 
			String fileIndex, String fileLocation, 
			Map<String, String> commands) throws FMApplicationException{
		if (fileIndex!=null)
			setFileToDevice(destination, fileIndex, new File(fileLocation));
		StringBuffer buffer = new StringBuffer();
		Iterator<Map.Entry<String, String>> iter = commands.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, String> entry = iter.next();
			buffer.append(entry.getKey());
			String value = entry.getValue();
			if (value.length()>0){
				buffer.append("=");
				buffer.append(entry.getValue());
			}
			if (iter.hasNext()){
				buffer.append(";");
			}
		}
		// An empty map sends no message, so a caller with no commands only uploads the file.
		if (!commands.isEmpty()){
			try {
				communicationLogic.sendAndReceiveMessage(buffer.toString().getBytes("US-ASCII"));
			} catch (UnsupportedEncodingException e) {
				log.error("Error: ", e);
			}
		}
	}

	/**
	 * Uses the empty command map so only the upload happens, then sets the clock to the current
	 * local time and sends A0EF.
	 */
	@Override
	public void setFileToDeviceAndSetDateAndTime(String destination,
			String fileIndex, String fileLocation)
			throws FMApplicationException {
		setFileToDeviceAndSetCommand(destination, fileIndex, fileLocation, new HashMap<>());
		setDeviceDateAndTime(Calendar.getInstance());
		try {
			communicationLogic.sendAndReceiveMessage("A0EF".getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	}

	/**
	 * Returns the raw property reply as US-ASCII text without splitting it into keys.
	 */
	@Override
	public String getProperties(String[] properties) throws FMApplicationException {
		byte[] result = communicationLogic.getProperties(properties);
		String propertyString = "";
		try {
			propertyString = new String(result, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
		return propertyString;
	}
	
	@Override
	public void resetToFactoryDefaults() throws FMApplicationException {
		try {
			communicationLogic.sendAndReceiveMessage("A0C3".getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	}

	@Override
	public void sendRovingRadioFirmwareUpdateCommand()
			throws FMApplicationException {
		try {
			communicationLogic.sendAndReceiveMessage("854B".getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	}

	/**
	 * Asks for the two property groups separately and joins the replies as ">" + part1 + ";" +
	 * part2 into one string for Connex1ConfigConverter. Any failure along the way, including a
	 * missing DateTime or SensorStatus, ends as one generic FMApplicationException.
	 */
	@Override
	public Map<String, String> getSettingsForVerifier() throws FMApplicationException {
		String part1[] = new String[]{"A090", "A092", "85BB", "A507", "A584", "A586", "A583"};
		String part2[] = new String[]{"A0A6", "A0A4", "A0A5", "A5A0", "A0A1"};
		try {
			byte[] part1Bytes = communicationLogic.getProperties(part1);
			byte[] part2Bytes = communicationLogic.getProperties(part2);
			String input = ">" + new String(part1Bytes, "US-ASCII") + ";" + new String(part2Bytes, "US-ASCII");
			Connex1ConfigConverter converter = new Connex1ConfigConverter();
			Map<String, String> map = converter.parseConfigInputString(input);
			Date parseDateString = Util.parseDateString(map.get("DateTime"));
			// DateTime is replaced by its epoch milliseconds as a decimal string.
			map.put("DateTime", String.valueOf(parseDateString.getTime()));
			parseSensorStatus(map);
			// GasName is null when the reported GasId has no entry in the table.
			map.put("GasName", gasIdNameMap.get(map.get("GasId")));
			return map;
		} catch (Exception e) {
			throw new FMApplicationException("Can not get setting for verifier");
		}
	}
	
	/**
	 * Adds four "true"/"false" entries decoded from SensorStatus, writing into the same map it
	 * reads from.
	 */
	private void parseSensorStatus(Map<String, String> realNameAndValue){
		QuattroSensorStatus status = new QuattroSensorStatus(realNameAndValue.get("SensorStatus"));
		boolean booleanResult = status.isBumpFail();
		realNameAndValue.put("status_bump_fail", String.valueOf(booleanResult));
		booleanResult = status.isCalFail();
		realNameAndValue.put("status_cal_fail", String.valueOf(booleanResult));
		booleanResult = status.isSelfTestFail();
		realNameAndValue.put("status_self_test_fail", String.valueOf(booleanResult));
		booleanResult = status.isZeroFail();
		realNameAndValue.put("status_zero_fault" , String.valueOf(booleanResult));
	}

	/**
	 * Sends A0C2 and then A0E4, the same commands as resetLogs followed by sendTurnOffCmd.
	 */
	@Override
	public void resetLogsAndPowerOff() throws FMApplicationException {
		try {
			communicationLogic.sendAndReceiveMessage("A0C2".getBytes("US-ASCII"));
			communicationLogic.sendAndReceiveMessage("A0E4".getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	}

	@Override
	public String getLogType() {
		return logType;
	}

	/**
	 * Reads the installed gas id from the device and uses its name to build the config file. It
	 * then uploads that file as 9000 to destination 80.
	 */
	@Override
	public void setValuesToDevice(Map<String, String> values)throws FMApplicationException {
		String gasIdHex = communicationLogic.getPropertyForDevice("80", "A507");
		try {
			// A gas id that cannot be decoded fails with UnknownSensorType and nothing is written.
			long gasId = Util.getUnsignedIntFromByte(gasIdHex);
			String file = new Connex1ConfigConverter().mapToFile(values, gasIdNameMap.get(String.valueOf(gasId)));
			setFileToDevice("80", "9000", new File(file));
		} catch (ParseException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("FileTransferError");
		} catch (IOException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("FileTransferError");
		} catch (DecoderException e) {
			log.error("invalid gas id");
			throw new FMApplicationException("UnknownSensorType");
		}
	}

	/**
	 * Writes the given gas, with today's value from getDaysSinceY2K as ManufactureDate, into the
	 * config file and uploads it. It then sets the clock and sends A0EF, A5C1 and A5C0 in that
	 * order.
	 */
	@Override
	public void setValuesToDeviceAndSettime(Map<String, String> values,
			String gasName) throws FMApplicationException {
		try {
			// A name with no entry in gasNameIdMap puts a null GasId into the values passed to the
			// converter.
			values.put("GasId", gasNameIdMap.get(gasName));
			QuattroDate quattroDate = new QuattroDate(new DateTime());
			values.put("ManufactureDate", quattroDate.getDaysSinceY2K());
			String file = new Connex1ConfigConverter().mapToFile(values, gasName);
			setFileToDevice("80", "9000", new File(file));
		} catch (ParseException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("FileTransferError");
		} catch (IOException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("FileTransferError");
		}
		// The clock is set only after the file was written.
		setDeviceDateAndTime(Calendar.getInstance());
		try {
			communicationLogic.sendAndReceiveMessage("A0EF".getBytes("US-ASCII"));
			communicationLogic.sendAndReceiveMessage("A5C1".getBytes("US-ASCII"));
			communicationLogic.sendAndReceiveMessage("A5C0".getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	}
	
	/**
	 * Passes an empty gas name to the converter, so the file carries whatever GasId the caller
	 * supplied in the values.
	 */
	@Override
	public void setValuesToDeviceWithGasId(Map<String, String> values)throws FMApplicationException{
		try {
			String file = new Connex1ConfigConverter().mapToFile(values, "");
			setFileToDevice("80", "9000", new File(file));
		} catch (ParseException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("FileTransferError");
		} catch (IOException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("FileTransferError");
		}
	}

	/**
	 * Sets OperationMode to 3 and ManufactureDate to today's days-since-2000 value before building
	 * and uploading the config file.
	 */
	@Override
	public void setToUserMode(Map<String, String> values)
			throws FMApplicationException {
		try {
			values.put("OperationMode", Integer.toString(3));
			QuattroDate quattroDate = new QuattroDate(new DateTime());
			values.put("ManufactureDate", quattroDate.getDaysSinceY2K());
			String file = new Connex1ConfigConverter().mapToFile(values, "");
			setFileToDevice("80", "9000", new File(file));
		} catch (ParseException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("FileTransferError");
		} catch (IOException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("FileTransferError");
		}		
	}
	
	/**
	 * Sets OperationMode to 2 and clears ManufactureDate to 0 before building and uploading the
	 * config file.
	 */
	@Override
	public void setToMfgMode(Map<String, String> values)
			throws FMApplicationException {
		try {
			values.put("OperationMode", Integer.toString(2));
			values.put("ManufactureDate", "0");
			// 255 has no entry in gasIdNameMap, so getSNAndGasName raises UnknownSensorType while
			// the device reports this id.
			values.put("GasId", "255");
			String file = new Connex1ConfigConverter().mapToFile(values, "");
			setFileToDevice("80", "9000", new File(file));
		} catch (ParseException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("FileTransferError");
		} catch (IOException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("FileTransferError");
		}		
	}

	/**
	 * Sends A0E4 and decodes the reply only to trigger decoding; the text itself is not used.
	 */
	@Override
	public void sendTurnOffCmd() throws FMApplicationException {
		byte[] resultBytes;
		try {
			resultBytes = communicationLogic.sendAndReceiveMessage("A0E4".getBytes("US-ASCII"));
			new String(resultBytes, "US-ASCII");
		} catch (IOException e) {
			log.error("Error: ", e);
		}
	}

}
