/*
 * Handles one detector type's data and commands by turning each request into short US-ASCII
 * command strings sent through a shared AbstractICAPCommunicationLogic. The communicationLogic
 * field is set by the second constructor, openLink or openFactoryLink, and every other method
 * reads it, so one of these must run before any transfer; closeLink releases it. Most operations
 * encode a command, send it and, when they read a reply, split it into key/value pairs with
 * AppUtil.extractValueForKey. Larger flows chain several calls in a fixed order: saving a log file
 * behind a text header, building, reading and decrypting a configuration file, encrypting and
 * writing one back, pushing firmware from a zip or a plain file, and assembling verifier settings
 * from a local property file and device data.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.AbstractICAPCommunicationLogic;
import com.raldavo.fm.device.communication.BroncoCommandConstants;
import com.raldavo.fm.device.communication.BroncoCommunicationLink;
import com.raldavo.fm.device.communication.BroncoCommunicationLogic;
import com.raldavo.fm.device.communication.ICAPIRFactoryCommunicationLink;
import com.raldavo.fm.device.communication.bwir.bronco.BroncoSetDateTime;
import com.raldavo.fm.device.communication.bwir.quattro.commands.CalibrateGas;
import com.raldavo.fm.device.communication.bwir.quattro.commands.QuattroSetDateTime;
import com.raldavo.fm.device.communication.encryption.BroncoEncrypter;
import com.raldavo.fm.device.communication.interfaces.ICAPIRDataRetriever;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Every method goes through communicationLogic, which stays null after the no-argument constructor
 * until openLink or openFactoryLink assigns it.
 */
public class BroncoDataRetrieverImpl implements ICAPIRDataRetriever {

	/**
	 * Replaced by openLink and openFactoryLink without closing the earlier instance; closeLink is
	 * the only place that closes it.
	 */
	private AbstractICAPCommunicationLogic communicationLogic;
	
	private final static Logger log = Logger.getLogger(BroncoDataRetrieverImpl.class.getSimpleName());
	
	public BroncoDataRetrieverImpl(){}
	
	public BroncoDataRetrieverImpl(AbstractICAPCommunicationLogic communicationLogic)
	{
		this.communicationLogic = communicationLogic;
	}
	
	/**
	 * Sets a 4000 ms timeout, reads identity properties, reads the requested file and writes
	 * tempFile in a layout chosen by fileIndex. "4204" writes a header and the raw body; "4202"
	 * writes a header, then a fixed 330-byte block from file 4206 and a fixed 990-byte block from
	 * the requested file; any other index writes the body followed by the raw property reply. The
	 * timeout is left at 4000 ms on return.
	 */
	@Override
	public void getFileAndSaveToTempFile(String fileIndex, String tempFile) throws FMApplicationException {
		log.info("Enter getFileAndSaveToTempFile(), File Index is "+fileIndex + " Output file is "+tempFile);

		communicationLogic.setTIMEOUT(4000);
		PrintStream ps = null;

		try {
			// Short pause before the first request; an interrupt is only logged and the method
			// carries on.
			Thread.sleep(60L);
		} catch (InterruptedException e2) {
			log.error(e2.getStackTrace());
		}

		log.info("get SerialNumber and Firmware version,battery sn, battery HW");
		String[] properties1 = new String[]{"4301", "4303"};
		// Two separate round trips; their raw reply bytes are decoded and parsed below, and
		// snAndFirmwareVersion is also appended verbatim for indexes other than 4202 and 4204.
		byte[] snAndFirmwareVersion = communicationLogic.getProperties(properties1);
		String[] properties2 = new String[]{BroncoCommandConstants.BatteryPackHardwareRevision, BroncoCommandConstants.BatteryPackSN};
		byte[] hardwareAndBatteryPackSn = communicationLogic.getProperties(properties2);
		
		String value1 = "";
		String value2 = "";
		try {
			// US-ASCII is a charset every Java platform must support, so this catch, like the
			// other UnsupportedEncodingException catches in this class, is not reached in
			// practice.
			value1 = new String(snAndFirmwareVersion, "US-ASCII");
			value2 = new String(hardwareAndBatteryPackSn, "US-ASCII");
		} catch (UnsupportedEncodingException e1) {
			log.error(e1.getStackTrace());
		}

		Map<String,String> propertiesMap1 = AppUtil.extractValueForKey(value1);
		Map<String,String> propertiesMap2 = AppUtil.extractValueForKey(value2);

		
		String sn = propertiesMap1.get("4301");
		String battaryHW = propertiesMap2.get(BroncoCommandConstants.BatteryPackHardwareRevision);
		String battarySN = propertiesMap2.get(BroncoCommandConstants.BatteryPackSN);
		// Only logs: the serial number is used unchanged either way. For "ABCDULT123",
		// indexOf("ULT") is 4 and nothing is logged.
		if (StringUtils.isNotBlank(sn) && sn.indexOf("ULT")!=4) {
			log.info("SN is " + sn + ", which is not met with BW Ultra format.");
		}
		String fw = propertiesMap1.get("4303");
		log.info("get SerialNumber and Firmware version: " +sn+ ";" + fw);
		
		// The slot 5 reading, passed through Util.getLongFromHexString, is appended after a comma;
		// if the read or the conversion throws, the list keeps its four fixed entries.
		String gasName = "3,1,2,4";

		try {
			//add slot 5's sensor type to gas name
			gasName += ("," + Util.getLongFromHexString(getSlot5SensorType()));
		} catch (Exception e1) {
			log.error(e1);
		}
		
		// Defaults keep the header lines from printing "null" when a property is missing; a serial
		// containing "..." is then replaced by a fixed placeholder.
		if (sn == null)
			sn = "BRONCO-default";

		if (fw == null)
			fw = "FM_VER_NA";
		
		if (sn != null && sn.indexOf("...") >= 0){
			sn = "BRONCO-000000";
		}

		// Read before the output stream is opened, so if getFile throws, tempFile is never opened.
		byte[] fileBody = communicationLogic.getFile(fileIndex);
		
		try {
			// FileOutputStream truncates an existing file; a failure to open it is a
			// FileNotFoundException, which the IOException catch turns into FileTransferError.
			ps = new PrintStream(new FileOutputStream(new File(tempFile)));
			
			// Timestamp comes from the local clock at the moment of writing, not from the device.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			String logTime = dateFormat.format(cal.getTime());
			
			// Header lines are text terminated by println; the binary data follows directly after
			// the Size line, so a reader uses Size to know how many bytes come next.
			if ( fileIndex.equals( "4204" ) ) {
				ps.println("BW Ultra datalog file");
				ps.println("SN:"+sn);
				ps.println("DateTime:"+logTime);
				ps.println("FW:"+fw);
				ps.println("BattSN:"+battarySN);
				ps.println("BattHW:"+battaryHW);
				ps.println("GasName:"+gasName);
				ps.println("Size:"+String.valueOf(fileBody.length));
				ps.write(fileBody);
				log.info("Output datalog successfully");
			} else if ( fileIndex.equals( "4202" ) ) {
				ps.println("BW Ultra event log file");
				ps.println("SN:"+sn);
				ps.println("DateTime:"+logTime);
				ps.println("FW:"+fw);
				ps.println("GasName:"+gasName);
				
				byte[] bumpEvents = new byte[0];
				
				try{
					// Failure here is logged and leaves the empty array, so the bump block below
					// becomes all 0xFF.
					bumpEvents = communicationLogic.getFile( "4206" );
				} catch ( Exception e ) {
					log.error("Error: ", e);
				}
				

				if ( null != bumpEvents && bumpEvents.length > 0 ) {
					// Size reports the sum of the two raw lengths read from the device.
					ps.println("Size:"+String.valueOf(fileBody.length + bumpEvents.length));
					
					// The bump block is written as exactly 330 bytes: longer data is cut to its
					// first 330 bytes and shorter data is followed by 0xFF padding. With 300 bytes
					// the pad loop adds 30; with 400 bytes its bound 330 - 400 is negative and it
					// adds none.
					if(bumpEvents.length > 330) {
						byte[] trancatedBumpEvents = new byte[330];
						System.arraycopy(bumpEvents, 0, trancatedBumpEvents, 0, 330);
						ps.write(trancatedBumpEvents);
					}
					else {
						ps.write(bumpEvents);
					}
					
					for ( int i = 0 ; i < 330 - bumpEvents.length ; i ++ ) {
						ps.write((byte)0xff);
					}
				} else {
					// No bump data: a 330-byte all-0xFF block keeps the following block at the
					// same offset.
					ps.println("Size:"+String.valueOf(fileBody.length));
					for ( int i = 0 ; i < 330 ; i ++ ) {
						ps.write((byte)0xff);
					}
				}

				// Same fixed-size rule with 990 bytes, so this branch always writes 1320 bytes
				// after the header.
				if ( null != fileBody  && fileBody.length > 0 ) {
					if(fileBody.length > 990) {
						byte[] trancatedPeakExposureEvents = new byte[990];
						System.arraycopy(fileBody, 0, trancatedPeakExposureEvents, 0, 990);
						ps.write(trancatedPeakExposureEvents);
					}
					else {
						ps.write(fileBody);
					}
					for ( int i = 0 ; i < 990 - fileBody.length ; i ++ ) {
						ps.write((byte)0xff);
					}
				} else {
					for ( int i = 0 ; i < 990 ; i ++ ) {
						ps.write((byte)0xff);
					}
				}
			}  else {
				ps.write(fileBody);
				ps.write(snAndFirmwareVersion);
			}
		} catch (IOException e) {
			log.error("Error: ", e);
			// Wraps the I/O failure in an application error; the finally block closes the stream
			// on every path.
			throw new FMApplicationException("FileTransferError");
		} finally {
			if (ps != null) ps.close();
		}
	}

	/**
	 * Sends 174E=1, waits 2 s, sends 4126, waits 2 s, reads file 4200, then reads identity
	 * properties and the slot 5 property. File 4200 is decrypted with BroncoEncrypter, and the
	 * result is "decrypted config;identity reply;slot 5 reply", where the last two are the raw
	 * reply text, not parsed values.
	 */
	@Override
	public String getConfigurationString()	throws FMApplicationException {
		String strRet = "";
		
		log.info("Send a command to build the file");
		try {
			byte[] payload = "174E=1".getBytes("US-ASCII");
			// Reply is ignored; nothing checks that the device acted on the command before the
			// next step.
			communicationLogic.sendAndReceiveMessage(payload);
		} catch (UnsupportedEncodingException e1) {
			log.error("Error: ", e1);
		}

		log.info("Sleep for 2s");
		try {
			// The method relies on these fixed delays alone, with no status check, before moving
			// to the next command.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			log.error("Error: ", e);
		}

		log.info("Send the command for the ICM to read the file from ASP.");
		try {
			byte[] payload = "4126".getBytes("US-ASCII");
			communicationLogic.sendAndReceiveMessage(payload);
		} catch (UnsupportedEncodingException e1) {
			log.error("Error: ", e1);
		}

		log.info("Sleep for 2s");
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			log.error("Error: ", e);
		}

		log.info("Read the config file ");
		byte[] fileBody = communicationLogic.getFile("4200");
		
		try {
			Thread.sleep(80l);
		} catch (InterruptedException e) {
			log.error("Error: ", e);
		}
		
		log.info("Append SN, FW ver,HW ver");
		byte[] readOnlyProperties = communicationLogic.getProperties(new String[]{"4301", "4303", "4302"});

		log.info("Append slot5 sensor type");
		//get SensorMake For Slot5 and append to result
		byte[] sensorMakeForSlot5 = communicationLogic.getProperties(new String[]{BroncoCommandConstants.Slot5SensorType});
		
		String valueConfig = "";
		try {
			BroncoEncrypter crypto = new BroncoEncrypter();
			
			// Each signed byte is widened to an unsigned char in 0–255 (byte -1 becomes 0xFF)
			// because DecryptPacket takes chars; the loop also prints every value to standard
			// output.
			char[] crptText = new char[fileBody.length];
			for(int i = 0; i < fileBody.length; i++)
			{
				crptText[i] = (char)((char)fileBody[i] & 0xFF);
				System.out.print("0x" + Integer.toHexString(crptText[i]) + "\n");
			}

			// Any failure in decryption is caught and leaves valueConfig empty; the two property
			// replies are still returned.
			char[] decryptedstr = crypto.DecryptPacket(crptText, crptText.length);
			valueConfig = new String(decryptedstr);
			log.info("Configuration = "+valueConfig);
		} catch (Exception e1) {
			e1.printStackTrace();
			log.error(e1.getStackTrace());
		}
		
		String deviceInfo ="";
        try {
        	deviceInfo = new String(readOnlyProperties, "US-ASCII");
			log.info("SN,FW,HW = "+ deviceInfo);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
        String sensor5Type = "";
       
        try {
        	sensor5Type = new String(sensorMakeForSlot5, "US-ASCII");
        	log.info("Sensor5Type:"+sensor5Type);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
        
		// Parsed only for the serial-format log check; the return value uses the raw deviceInfo
		// text.
		Map<String,String> propertiesMap = AppUtil.extractValueForKey(deviceInfo);
		
		String sn = propertiesMap.get("4301");
		if (StringUtils.isNotBlank(sn) && sn.indexOf("ULT")!=4) {
			log.info("SN is " + sn + ", which is not met with BW Ultra format.");
		}
		
		strRet += valueConfig + ";" + deviceInfo + ";" + sensor5Type;
		
		return strRet;
	}

	/**
	 * Pads config to a multiple of 8 characters, encrypts it and writes it to file 4200, the same
	 * index getConfigurationString reads back.
	 */
	@Override
	public void setConfigurationString(String config) throws FMApplicationException {
		log.info("Set configuration to device.");
		try {
			//align the configuration to a multiply of 8 length, by padding space at the end
			int configLength = config.length();
			
			// A 13-character config gets 3 spaces to reach 16; a length already divisible by 8,
			// including 0, is left unpadded.
			if (configLength % 8 != 0)
			{
				for(byte i = 0; i < (8 - configLength % 8); i++)
					config = config + ' ';
			}

			char[] configBody = config.toCharArray();
			BroncoEncrypter crypto = new BroncoEncrypter();
			configBody = crypto.EncryptPacket(configBody, configBody.length);
			
			byte[] encryptedBytes = new byte[configBody.length];
			// Encrypted chars are narrowed to their low 8 bits, the reverse of the widening done
			// before decryption.
			for(int i = 0; i < configBody.length; i++)
				encryptedBytes[i] = (byte) (configBody[i] & 0xFF);

			communicationLogic.putFile("4200", encryptedBytes);
		} catch (Exception e) {
			// Any exception, including a null config, becomes FileTransferError.
			log.error("Error: ", e);
			throw new FMApplicationException("FileTransferError");
		} 
		
	}

	@Override
	public Map<String, String> getUserConfiguableSettings()
			throws FMApplicationException {
		// Returns a new, empty, mutable map; nothing is read from the device.
		Map<String, String> map = new HashMap<String, String>();
		return map;
	}

	@Override
	public void openLink() throws FMApplicationException {
		// Opens the normal link; openFactoryLink below builds the same logic over a factory link
		// on a given port.
		communicationLogic = new BroncoCommunicationLogic(new BroncoCommunicationLink());
	}
	
	/**
	 * All gases go into one semicolon-joined message sent in a single round trip; the reply is
	 * ignored.
	 */
	@Override
	public void calibrateGas(ArrayList<CalibrateGas> gases) throws FMApplicationException {
		try {
			String stringCommand = getCalibrationGasICAPCommand(gases);
			communicationLogic.sendAndReceiveMessage(stringCommand.getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	}
	
	/**
	 * Each gas adds its toICAP text and a ';', and each enabled gas ORs one bit by type: A1 0x1,
	 * A2 0x2, A3 0x4, A4 0x8. The mask is hex-encoded by commons-codec as two lowercase digits, so
	 * enabled A1 and A3 give 0x05 and the command ends "A0E0=05"; an empty list gives just
	 * "A0E0=00". An enabled gas of any other type makes map.get return null, and unboxing it
	 * throws NullPointerException.
	 */
	private String getCalibrationGasICAPCommand(ArrayList<CalibrateGas> gases) throws UnsupportedEncodingException
	{
		String result = "";
        byte calAction = 0;
        byte[] calActionArray = new byte[1];
        HashMap<String, Byte> map = new HashMap<String, Byte>();
        map.put("A1", (byte)0x1);
        map.put("A2", (byte)0x2);
        map.put("A3", (byte)0x4);
        map.put("A4", (byte)0x8);
		for (CalibrateGas gas : gases) {
			result += gas.toICAP() + ";";
			if (gas.isEnabled())
			{
				calAction = (byte) (calAction | map.get(gas.getGasType()));
			}
		}
		
        calActionArray[0] = calAction;
        
        //append A0E0 command
        Hex hex = new Hex();
        result += "A0E0" + "=" + (new String(hex.encode(calActionArray), "US-ASCII"));
        
        return result;
	}

	@Override
	public void closeLink() {
		// Does nothing when no link was opened; the field is not cleared, so getCommunicationLogic
		// still returns the closed instance afterwards.
		if (communicationLogic != null)
		{
			communicationLogic.close();
		}
	}

	@Override
	public AbstractICAPCommunicationLogic getCommunicationLogic() {
		return communicationLogic;
	}

	/**
	 * Sends 4104, waits 1 s, then sends 4105; resetLogsAndPowerOff sends the same two commands
	 * without the pause, followed by A0E4.
	 */
	@Override
	public void resetLogs() throws FMApplicationException {
		try {
			byte[] payload = "4104".getBytes("US-ASCII");
			communicationLogic.sendAndReceiveMessage(payload);
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e2) {
				log.error(e2.getStackTrace());
			}
			payload = "4105".getBytes("US-ASCII");
			communicationLogic.sendAndReceiveMessage(payload);
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	}

	public void installAndUninstallSensor(String checked) throws FMApplicationException {
		try {
			// checked is appended verbatim after '=', with no validation.
			byte[] payload = (BroncoCommandConstants.RAESensorInstalled + "=" + checked).getBytes("US-ASCII");
			communicationLogic.sendAndReceiveMessage(payload);
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	}
	
	/**
	 * Encodes with the platform default charset, unlike the US-ASCII used elsewhere; returns false
	 * on any exception, including runtime ones, and discards the reply.
	 */
	@Override
	public boolean sendCmd(String cmd){
		try {
			byte[] payload = cmd.getBytes();
			communicationLogic.sendAndReceiveMessage(payload);
		} catch (Exception e) {
			log.error("Error: ", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Returns "" on any failure, so callers cannot tell an error from an empty reply; the reply is
	 * decoded with the platform default charset.
	 */
	public String sendAndRecieveCmd(String cmd){
		String resultString = "";
		try {
			byte[] payload = cmd.getBytes();
			byte[] resultBytes = communicationLogic.sendAndReceiveMessage(payload);
			resultString = new String(resultBytes);
		} catch (Exception e) {
			log.error("Error: ", e);
		}
		return resultString;
	}
	
	@Override
	public void resetASPDataEntryLogs() throws FMApplicationException {
		try {
			// Single fire-and-forget command; resetASPDataExitLogs below does the same with 176A.
			byte[] payload = "1769".getBytes("US-ASCII");
			communicationLogic.sendAndReceiveMessage(payload);
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}

	}

	@Override
	public void resetASPDataExitLogs() throws FMApplicationException {
		try {
			byte[] payload = "176A".getBytes("US-ASCII");
			communicationLogic.sendAndReceiveMessage(payload);
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	}

    /**
     * BroncoSetDateTime builds the payload from the calendar, key 1510, the UTC offset key and the
     * selected zone; it is sent as returned, with no encoding step.
     */
    public void setDeviceDateAndTime(Calendar calendar, String slectedTimeZone) throws FMApplicationException {
        BroncoSetDateTime data = new BroncoSetDateTime(calendar);
        byte[] payload = data.toICAP("1510", BroncoCommandConstants.UTCOffsetMin, slectedTimeZone);
        communicationLogic.sendAndReceiveMessage(payload);
    }

	/**
	 * Has an empty body and sends nothing; the two-argument overload above is the one that sends a
	 * date/time payload.
	 */
	@Override
	public void setDeviceDateAndTime(Calendar calendar) throws FMApplicationException {
	}

	/**
	 * Returns the raw reply value for the slot 5 key, null if the reply lacks that key, or "" when
	 * the read or decoding throws.
	 */
	public String getSlot5SensorType(){
		try {
			log.info("Send command Slot5SensorMake = 1434 to get sensor type");
			byte[] readOnlyProperties = communicationLogic.getProperties(new String[]{BroncoCommandConstants.Slot5SensorType});
			String value = new String(readOnlyProperties, "US-ASCII");
			Map<String, String> propertiesMap = AppUtil.extractValueForKey(value);	
			log.info("Return: "+propertiesMap.toString());
			String hexSensorMake = propertiesMap.get(BroncoCommandConstants.Slot5SensorType);
			return hexSensorMake;
		} catch ( Exception e1) {
			log.error(e1.getStackTrace());
		}
		return "";
		
	}
	
	/**
	 * Four separate round trips; each slot's raw code is translated through
	 * BroncoCommandConstants.sensorMake before storing. A failure stops at that slot and returns
	 * the entries already put.
	 */
	public Map<String, String> getFirstFourSlotSensorTypes(){
		Map<String, String> SensorsTypeMap = new HashMap<String,String>();
		try {
			//get first slot sensor type
			byte[] readOnlyProperties1 = communicationLogic.getProperties(new String[]{BroncoCommandConstants.Slot1SensorType});
			String value1 = new String(readOnlyProperties1, "US-ASCII");
			Map<String, String> propertiesMap1 = AppUtil.extractValueForKey(value1);	
			SensorsTypeMap.put(BroncoCommandConstants.Slot1SensorType, BroncoCommandConstants.sensorMake.get(propertiesMap1.get(BroncoCommandConstants.Slot1SensorType)));
			
			//get second slot sensor type
			byte[] readOnlyProperties2 = communicationLogic.getProperties(new String[]{BroncoCommandConstants.Slot2SensorType});
			String value2 = new String(readOnlyProperties2, "US-ASCII");
			Map<String, String> propertiesMap2 = AppUtil.extractValueForKey(value2);	
			SensorsTypeMap.put(BroncoCommandConstants.Slot2SensorType, BroncoCommandConstants.sensorMake.get(propertiesMap2.get(BroncoCommandConstants.Slot2SensorType)));
			
			//get third slot sensor type
			byte[] readOnlyProperties3 = communicationLogic.getProperties(new String[]{BroncoCommandConstants.Slot3SensorType});
			String value3 = new String(readOnlyProperties3, "US-ASCII");
			Map<String, String> propertiesMap3 = AppUtil.extractValueForKey(value3);	
			SensorsTypeMap.put(BroncoCommandConstants.Slot3SensorType, BroncoCommandConstants.sensorMake.get(propertiesMap3.get(BroncoCommandConstants.Slot3SensorType)));
			
			//get fourth slot sensor type
			byte[] readOnlyProperties4 = communicationLogic.getProperties(new String[]{BroncoCommandConstants.Slot4SensorType});
			String value4 = new String(readOnlyProperties4, "US-ASCII");
			Map<String, String> propertiesMap4 = AppUtil.extractValueForKey(value4);	
			SensorsTypeMap.put(BroncoCommandConstants.Slot4SensorType, BroncoCommandConstants.sensorMake.get(propertiesMap4.get(BroncoCommandConstants.Slot4SensorType)));
		} catch ( Exception e1) {
			log.error(e1.getStackTrace());
		} 
		return SensorsTypeMap;
	}

	/**
	 * Reads the whole file into a buffer sized from file.length() and sends it with the given
	 * destination and index; any failure, including from putFile, becomes FileTransferError, and
	 * finally closes the stream.
	 */
	@Override
	public void setFileToDevice(byte destination, String fileIndex, File file) throws FMApplicationException {
		byte[] fileBody = new byte[(int) file.length()];
		FileInputStream fileInputStream = null;
		try {
			// convert file into array of bytes
			fileInputStream = new FileInputStream(file);
			fileInputStream.read(fileBody);
			// send packet to device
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

	/**
	 * Tries the path as a zip first: ZipFile's constructor throws a ZipException, an IOException,
	 * for a non-zip file, which routes control to the single-file branch. For a zip, each
	 * non-directory entry is uploaded, then 4203 is sent and its reply verified.
	 */
	@Override
	public void setFileToDeviceAndSendCommand(String fileLocation) throws FMApplicationException {
		File noneZipFile = new File(fileLocation);
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(fileLocation);
			
			Enumeration<? extends ZipEntry> names = zipFile.entries();
			while(names.hasMoreElements()) {
				ZipEntry e = (ZipEntry)names.nextElement();
				
				if (e.isDirectory())
					continue;
				
				long size = e.getSize();
				
				String name = e.getName();
				
				// Buffer is sized from the entry's declared uncompressed size.
				byte[] fileBody = new byte[(int)size];
				
				
				BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(e));
				bis.read(fileBody);
				
				String[] splits = name.split("/");
				
				// Entries are taken as folder/name; a top-level entry with no '/' makes splits[1]
				// throw ArrayIndexOutOfBoundsException, which is not an IOException and
				// propagates.
				String fileName = splits[1];
				
				// Files whose name starts with gaqmf go to index 4203; every other entry goes to
				// 9010.
				if (fileName.startsWith("gaqmf")) { //put the gaqmf file
					communicationLogic.putFile("4203", fileBody);
				} else { //other files
					communicationLogic.putFile("9010", fileBody);
				}
			}
			
			
			
			// Longer 10 s timeout for the verification reply.
			communicationLogic.setTIMEOUT(10000);
			
			byte[] resultBytes = communicationLogic.sendAndReceiveMessage("4203".getBytes("US-ASCII"));
			String resultString = new String(resultBytes, "US-ASCII");
			
			// A reply like "4203=1" splits into two parts with "1" and passes; "4203=0" or a reply
			// without '=' throws FirmwareVerificationFailed.
			String[] results = resultString.split("=");
			if (results.length == 2 && results[1].equals("1"))
				; //success
			else
				throw new FMApplicationException("FirmwareVerificationFailed");
			
			// Sets 1 s rather than restoring the earlier value; if verification fails this line is
			// skipped and the timeout stays at 10 s.
			communicationLogic.setTIMEOUT(1000);
			
			
		} catch (IOException e) {
			//not a zip file: send the single file as it is

			if (noneZipFile.exists()) {
				// Single file: uploaded whole to 4203, then a follow-up command chosen by name
				// (A0D1 for a gaqsf prefix, 24D5 otherwise) is sent with a 5 s timeout, which is
				// then set to 1 s.
				byte[] fileBody = new byte[(int) noneZipFile.length()];
				BufferedInputStream bis = null;
				try {
					bis = new BufferedInputStream(new FileInputStream(noneZipFile));
					bis.read(fileBody);
					
					communicationLogic.putFile("4203", fileBody);
					
					String name = noneZipFile.getName();
					
				    String command;

					if (name.startsWith("gaqsf"))
						//if GAQSF file, send A0D1
						command = "A0D1";
					else
						//otherwise send 24D5
						command = "24D5";

					communicationLogic.setTIMEOUT(5000);
					communicationLogic.sendAndReceiveMessage(command.getBytes("US-ASCII"));
					communicationLogic.setTIMEOUT(1000);
					
				} catch (FileNotFoundException e1) {
					log.error(e1.getStackTrace());
					throw new FMApplicationException("FileTransferError");
				}catch (IOException e2) {
					log.error(e2.getStackTrace());
					throw new FMApplicationException("FileTransferError");
				// closing opened resources
				} finally {
					try {
						if (bis != null)
							bis.close();
					} catch (IOException e3) {
						log.error(e3.getStackTrace());
					}
				}
			} else {
				// The path is neither a readable zip nor an existing file.
				throw new FMApplicationException("FileTransferError");
			}
		} finally {  //close the zip File
			try {
				if (zipFile != null)
					zipFile.close();
			} catch (IOException e) {
				log.error("Error: ", e);
			}
		}
	}

	/**
	 * Uploads a file only when fileIndex is non-null, then joins commands as "key=value" pairs
	 * separated by ';', writing just the key when its value is empty. {A=1, B=""} gives "A=1;B",
	 * in the map's iteration order. Nothing is sent for an empty map, and a null value throws
	 * NullPointerException at value.length().
	 */
	@Override
	public void setFileToDeviceAndSetCommand(byte destination, String fileIndex, String fileLocation, Map<String, String> commands) throws FMApplicationException {
		
		if (fileIndex != null) {
			setFileToDevice(destination, fileIndex, new File(fileLocation));
		}
		
		
		StringBuffer buffer = new StringBuffer();
		Iterator<Map.Entry<String, String>> iter = commands.entrySet().iterator();
		while (iter.hasNext()) {
		    Map.Entry<String, String> entry = iter.next();
			buffer.append(entry.getKey());
			String value = entry.getValue();
			if ( value.length() > 0 ) {
				buffer.append("=");
				buffer.append(entry.getValue());
			}
		    if (iter.hasNext())
		    	buffer.append(";");
		}
		
		if (!commands.isEmpty()) {
			try {
				communicationLogic.sendAndReceiveMessage(buffer.toString().getBytes("US-ASCII"));
			} catch (UnsupportedEncodingException e) {
				log.error("Error: ", e);
			}
		}
		
	}
	
	public void sendCalibrateCommand(byte[] payload) throws FMApplicationException {
		
		communicationLogic.sendAndReceiveMessage(payload);
		
		
	}
	
	/**
	 * A null fileIndex skips the upload, so destination 115 and the null location are never used.
	 */
	public void setCommand(Map<String, String> commands) throws FMApplicationException {
		setFileToDeviceAndSetCommand((byte) 115, null, null, commands);
	}

	/**
	 * Uploads with an empty command map, calls the one-argument setDeviceDateAndTime (empty body
	 * in this class), then sends A0EF.
	 */
	@Override
	public void setFileToDeviceAndSetDateAndTime(byte destination,
			String fileIndex, String fileLocation) throws FMApplicationException {
		setFileToDeviceAndSetCommand(destination, fileIndex, fileLocation, new HashMap<String, String>());
		
		setDeviceDateAndTime(Calendar.getInstance());
		
		try {
			communicationLogic.sendAndReceiveMessage("A0EF".getBytes("US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	}

	@Override
	public Map<String, String> getProperties(String[] properties)
			throws FMApplicationException {
		// Sends the keys in one request and parses the reply into a key/value map.
		byte[] result = communicationLogic.getProperties(properties);
		String propertyString = null;
		try {
			propertyString = new String(result, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
		Map<String, String> map = AppUtil.extractValueForKey(propertyString);
		return map;
	}

	@Override
	public void resetToFactoryDefaults() throws FMApplicationException {
		try {
			byte[] payload = "A0C3".getBytes("US-ASCII");
			communicationLogic.sendAndReceiveMessage(payload);
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
	}

	/**
	 * Combines a local property file that maps device keys to report names with device data: file
	 * 9007 and the A011 reply are concatenated and parsed together. Values of keys outside the
	 * exclusion list are converted from hex, the map is re-keyed by report name, device_date
	 * becomes epoch milliseconds, and each of four sensor status entries is expanded into flag
	 * entries.
	 */
	@Override
	public Map<String, String> getSettingsForVerifier() throws FMApplicationException {
		// Keys whose values stay as raw text instead of being converted from hex.
		ArrayList<String> strings = new ArrayList<String>();
		strings.add("4301");
		strings.add("4303");
		strings.add(BroncoCommandConstants.BRONCO_MESSAGE);
		strings.add(BroncoCommandConstants.MESSAGE1);
		strings.add(BroncoCommandConstants.MESSAGE2);
		strings.add("1510");
		
		String dir = Util.getApplicationProperties("database.application.definition.dir") + "/device/QA";

		//read a property file to make properties key and real print name in security report pdf to a map
		Properties result = new Properties();
		FileInputStream fileInputStream = null;
		try {
			// A missing or unreadable file is only logged; result stays empty, so the name mapping
			// below adds no entries.
			fileInputStream = new FileInputStream(new File(dir,"verifier_log.properties")); 
			result.load(fileInputStream);
		} catch (FileNotFoundException e) {
			log.error("Error: ", e);
		} catch (IOException e) {
			log.error("Error: ", e);
		} finally {
			//close the fileInputStream
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
	                log.error("Error: ", e);
				}
			}
		}
		
		//get a list of properties represent a verify_log file
		ArrayList<String> keys = new ArrayList<String>();
		for (Object key : result.keySet()) {
			String stringKey = (String)key; 
			
			keys.add(stringKey);	
		}
		
		byte[] file = communicationLogic.getFile("9007");

		//get contrast rate
		byte[]  contrastRate = communicationLogic.getProperties(new String[]{"A011"});  
		
		// Joining the two replies lets one extractValueForKey pass parse both, provided their
		// bytes concatenate into a single parseable string.
		ByteBuffer buffer = ByteBuffer.allocate(file.length+contrastRate.length);
		
		
			
			buffer.put(file);
			buffer.put(contrastRate);
			
			Map<String, String> properties = new HashMap<String, String>();
			try {
				properties = AppUtil.extractValueForKey(new String(buffer.array(), "US-ASCII"));
			} catch (UnsupportedEncodingException e) {
				log.error("Error: ", e);
			}
		
		
		//get hex response value converted by long
		for (String key : properties.keySet()) {
			
			// "00FF" becomes "255"; keys ending in A0 go through Util.getSignedShortInC instead. A
			// value that fails to convert is logged and kept as hex. put only replaces values of
			// existing keys, which is not a structural change, so iterating keySet meanwhile does
			// not throw ConcurrentModificationException.
			if(!strings.contains(key)){
				String hex = properties.get(key);
				String value = "";
				try {
				
					if (key.endsWith("A0"))
						value = Util.getSignedShortInC(hex);
					else {
						value = String.valueOf(Long.parseLong(hex, 16));
					}
					properties.put(key, String.valueOf(value));
				} catch(Exception e) {
					log.error("Error: ", e);
				}
			}
		}
		
		//get readable device setting properties
		HashMap<String, String> realNameAndValue = new HashMap<String, String>();
		for (Object key : result.keySet()) {
			// Keys absent from the device data map to null; two keys sharing one report name
			// overwrite each other.
			realNameAndValue.put(result.getProperty( (String)key ), properties.get(key));
		}
		
		// Whatever text the report key device_date holds is handed to QuattroSetDateTime and
		// replaced by its time in milliseconds.
		QuattroSetDateTime time = new QuattroSetDateTime(realNameAndValue.get("device_date"));
		realNameAndValue.put("device_date", String.valueOf(time.getTime().getTimeInMillis()));
		
		parseSensorStatus("CO",realNameAndValue);
		
		parseSensorStatus("O2", realNameAndValue);
		
		parseSensorStatus("LEL",realNameAndValue);
		
		parseSensorStatus("H2S", realNameAndValue);
		
		return realNameAndValue;
	}
	
	/**
	 * For "CO" it reads CO_sensor_status and adds CO_status_bump_fail, CO_status_cal_fail,
	 * CO_status_self_test_fail and CO_status_zero_fault as "true" or "false".
	 */
	private void parseSensorStatus(String gasType, HashMap<String, String> realNameAndValue) {
		QuattroSensorStatus status = new QuattroSensorStatus(realNameAndValue.get(gasType+"_"+"sensor_status"));
		boolean booleanResult = status.isBumpFail(); 
		realNameAndValue.put(gasType+"_"+"status_bump_fail", String.valueOf(booleanResult));
		booleanResult = status.isCalFail(); 
		realNameAndValue.put(gasType+"_"+"status_cal_fail", String.valueOf(booleanResult));
		booleanResult = status.isSelfTestFail(); 
		realNameAndValue.put(gasType+"_"+"status_self_test_fail", String.valueOf(booleanResult));
		booleanResult = status.isZeroFail(); 
		realNameAndValue.put(gasType+"_"+"status_zero_fault", String.valueOf(booleanResult));
	}


	/**
	 * Three commands in a row with no pauses; an encoding failure stops the sequence after
	 * logging.
	 */
	@Override
	public void resetLogsAndPowerOff() throws FMApplicationException {
		try {
			byte[] payload = "4104".getBytes("US-ASCII");
			communicationLogic.sendAndReceiveMessage(payload);

			payload = "4105".getBytes("US-ASCII");
			communicationLogic.sendAndReceiveMessage(payload);
			
			payload = "A0E4".getBytes("US-ASCII");
			communicationLogic.sendAndReceiveMessage(payload);
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
		
	}

	@Override
	public void openFactoryLink(String portNumber) throws FMApplicationException {
		communicationLogic = new BroncoCommunicationLogic(new ICAPIRFactoryCommunicationLink(portNumber));
	}

	/**
	 * Reads four period settings before uploading, so the comparison sees the values the device
	 * held beforehand. The CFG file built from settings is uploaded, its own hex values are parsed
	 * back, and A0E4 is sent only when at least one of the four differs from the earlier reading.
	 */
	@Override
	public void setSettingsToDevice(byte destination, String fileIndex,
			Map<String, String> settings) throws FMApplicationException {

		// check if adjustment require for quattro baseline blanking max
		Util.adjustQuattroBaselineBlankingMax(settings);

		// get the TWA_STEL settings from the detector
		byte[] TWA_STEL_settings = communicationLogic.getProperties(
				new String[] { BroncoCommandConstants.H2S_TWA_PERIOD,
						BroncoCommandConstants.H2S_STEL_PERIOD,
						BroncoCommandConstants.CO_TWA_PERIOD,
						BroncoCommandConstants.CO_STEL_PERIOD });

		// create a map to get response value as key and it's hex value
		Map<String, String> currentDetectorProperties = new HashMap<String, String>();
		try {
			currentDetectorProperties = AppUtil.extractValueForKey(new String(
					TWA_STEL_settings, "US-ASCII"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}

		// get hex response value converted by long
		for (String key : currentDetectorProperties.keySet()) {

			String hex = currentDetectorProperties.get(key);

			long value = 0;

			try {

				// "1E" becomes "30"; an unparsable value is logged and left as hex.
				value = Long.parseLong(hex, 16);
				currentDetectorProperties.put(key, String.valueOf(value));
			} catch (Exception e) {
				log.error("Error: ", e);
			}
		}

		// create a temporary CFG file
		ConfigFileManager fileManager = new ConfigFileManager();
		// Writes the settings into the shared temporary CFG path, which is then read back and
		// sent.
		fileManager.putDirectValues(ConfigFileManager.tmpCFGfile,
				"NV2AQCD", settings);

		// send the CFG file to device
		File file = new File(ConfigFileManager.tmpCFGfile);
		byte[] fileBody = new byte[(int) file.length()];
		FileInputStream fileInputStream = null;
		try {
			// convert file into array of bytes
			fileInputStream = new FileInputStream(file);
			fileInputStream.read(fileBody);
			// send packet to device
			communicationLogic.putFile(destination, fileIndex, fileBody);
			Map<String, String> toBeSetDetectorProperties = new HashMap<String, String>();
			try {
				// The uploaded file text is parsed with the same key/value parser used for device
				// replies.
				toBeSetDetectorProperties = AppUtil.extractValueForKey(new String(fileBody, "US-ASCII"));
				
			} catch (UnsupportedEncodingException e) {
				log.error(e.fillInStackTrace());
			}
			if (isSettingChanged(
					currentDetectorProperties,
					toBeSetDetectorProperties,
					BroncoCommandConstants.H2S_TWA_PERIOD)
					|| isSettingChanged(
							currentDetectorProperties,
							toBeSetDetectorProperties,
							BroncoCommandConstants.H2S_STEL_PERIOD)
					|| isSettingChanged(
							currentDetectorProperties,
							toBeSetDetectorProperties,
							BroncoCommandConstants.CO_TWA_PERIOD)
					|| isSettingChanged(
							currentDetectorProperties,
							toBeSetDetectorProperties,
							BroncoCommandConstants.CO_STEL_PERIOD)) {

				byte[] payload = "A0E4"
						.getBytes("US-ASCII");
				communicationLogic.sendAndReceiveMessage(payload);
			}

		} catch (Exception e) {
			// Any exception here, including from putFile or the A0E4 send, becomes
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

	/**
	 * Converts the new hex value to decimal text and compares it with the current value: current
	 * "30" and new "1E" are equal, so unchanged. A missing or non-hex new value throws inside
	 * parseLong and yields false, so that key alone never triggers A0E4; a missing current value
	 * with a valid new one counts as changed.
	 */
	private boolean isSettingChanged(
			Map<String, String> currentDetectorProperties,
			Map<String, String> toBeSetDetectorProperties,
			String settingToBeCompared) {

		boolean isChanged = false;

		String existingValue = currentDetectorProperties
				.get(settingToBeCompared);

		String hex = toBeSetDetectorProperties.get(settingToBeCompared);

		String value = "";

		try {
			value = String.valueOf(Long.parseLong(hex, 16));
			isChanged = !value.equals(existingValue);
		} catch (Exception e) {
			log.error("Error: ", e);
		}

		return isChanged;
	}
}
