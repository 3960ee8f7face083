/*
 * Translates dock configuration between iCAP text made of "id=value;" pairs and maps keyed by UI
 * names. On the read path, parseConfig loads a file as ASCII. icapStringToUINameValueString then
 * decodes each known id through IdNameMap and unpacks id 2337 into per-sensor limits.
 * postProcessMap expands the DockAutoOptions bitmask and the DST byte into separate keys. On the
 * write path, mapToICAP folds those flags back into DockAutoOptions through preProcess, and
 * convertMapToBRSensorConfigString splits a map per gas and encodes it with the parser entities
 * from BroncoConfigParser. Every lookup map is filled once in the constructor, and NameIDMap is
 * derived from IdNameMap, so the two change together.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.BroncoCommandConstants;
import com.raldavo.fm.device.communication.IntellidoXCommandConstants;
import com.raldavo.fm.device.communication.bwir.util.CalcCRC16;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.ConversionUtil;
import com.raldavo.fm.util.Util;
import com.raldavo.parser.BroncoConfigParser;
import com.raldavo.parser.value.ICAPCmdEntity;
import com.raldavo.parser.value.IValueParser;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * Converts between iCAP "id=value;" strings and maps of UI names to values.
 */
public class BroncoDockConfigConverter {
	Logger log = Logger.getLogger("WVRDockConfigConverter");
  
	/**
	 * iCAP id to UI name. Ids missing here, other than 2337, are dropped while parsing.
	 */
	private Map<String, String> IdNameMap;
	/**
	 * Inverse of IdNameMap, built at the end of init. If two ids shared one UI name, only one of
	 * them would remain here.
	 */
	private Map<String, String> NameIDMap;
	/**
	 * Ids whose values are carried as raw text in both directions instead of as hex-encoded
	 * integers.
	 */
	private Set<String> stringValue;
	/**
	 * UI name to two-character sensor code. It is the same map object as
	 * BroncoCommandConstants.iDoxConfigGasIdMap, and codeSensorMap holds its inverse for decoding
	 * 2337.
	 */
	private Map<String, String> sensorCodeMap;
	private HashMap<String, String> codeSensorMap;
    /**
     * Gas id to gas name. It is used to prefix UI names in mapToICAPNew and to pick keys in
     * getMapByGas.
     */
    private HashMap<String, String> gasIdNameMap;

	public Map<String, String> parseConfigInputString(String input) throws IOException,
			DecoderException {
		// The map from this step must contain DockAutoOptions, because postProcessMap calls
		// Integer.valueOf on it and a missing value throws NumberFormatException.
		HashMap<String, String> map = icapStringToUINameValueString(input);
		return postProcessMap(map);
	}

	private HashMap<String, String> icapStringToUINameValueString(String idAndValuePairString) {
		HashMap<String, String> map = new HashMap<String, String>();
		// A piece with no "=" or with more than one "=" keeps the empty value, because only a
		// split of length 2 sets it.
		String[] idAndValuePair = idAndValuePairString.split(";");
		for (int i = 0; i < idAndValuePair.length; i++) {
			if (idAndValuePair[i] != null) {
				String[] split = idAndValuePair[i].split("=");
				String id = split[0];
				String value = "";
				if (split.length == 2)
					value = split[1];
				if (IdNameMap.containsKey(id)) {
					if (stringValue.contains(id)) {/* has a string value */
						map.put(IdNameMap.get(id), value);
					} else {
						// 232C is decoded as a signed value by Util.getSignedLongInC. If decoding
						// fails, the error is logged and that name is left out of the map.
						if (id.equals("232C")) {
							try {
								map.put(IdNameMap.get(id), String.valueOf(Util.getSignedLongInC(value)));
							} catch (UnsupportedEncodingException e) {
								log.error("Error: ", e);
							} catch (DecoderException e) {
								log.error("Error: ", e);
							}
						} else {
							String intValue = AppUtil.getUnsignedIntFromByte(value);
							map.put(IdNameMap.get(id), intValue);
						}
					}
				} else if (id.equals("2337")) {
					// The 2337 value is a run of four-character groups, each a sensor code and
					// then a limit. For example, "01140232" gives code "01" with limit "14", then
					// code "02" with limit "32". A length that is not a multiple of four makes
					// substring throw.
					while (value.length() > 0) {
						String sensorCode = value.substring(0, 2);
						String limit = value.substring(2, 4);
						map.put(codeSensorMap.get(sensorCode),
								AppUtil.getUnsignedIntFromByte(limit));
						value = value.substring(4);
					}
				}
			}
		}
		return map;
	}

	public Map<String, String> parseDockConfigInputString(String input) {
		return null;
	}

	/**
	 * Works on a copy, so the caller's map is unchanged. It adds one "0"/"1" entry per name in
	 * DockAutoOperationsForWVR, based on which indexes appear in the comma-separated list from
	 * Util.getBitMask.
	 */
	private Map<String, String> postProcessMap(Map<String, String> map) throws DecoderException {
		HashMap<String, String> hashMap = new HashMap<String, String>(map);
		String dockAutoOptionsValue = map.get("DockAutoOptions");
		// this list of strings has to match the Dock Auto operations 
		String[] data = IntellidoXCommandConstants.DockAutoOperationsForWVR;
				
		String bitMask = Util.getBitMask(Integer.valueOf(dockAutoOptionsValue), data.length);
		List<String> list = Arrays.asList(bitMask.split(","));
		for(int i = 0; i < data.length; i++)
		{
			if(list.contains(String.valueOf(i)))
				hashMap.put(data[i], "1");
			else
				hashMap.put(data[i], "0");
		}
		
		// daylight savings flag is byte 10 of LocalDST
		String localDst = map.get("LocalDST");
		// toByteArray must yield at least 11 bytes, or reading index 10 throws.
		if(localDst != null && localDst.length() >0){
			byte[] byteArray = ConversionUtil.toByteArray(localDst);
			hashMap.put("DaylightSavings", String.valueOf(byteArray[10]));
		}
		return hashMap;
	}

	/**
	 * preProcess changes the caller's map before encoding. It removes the two calibration keys and
	 * rebuilds DockAutoOptions from the per-operation flags. Pairs come out in the map's key
	 * order. Bump limits are gathered separately and written once at the end as 2337, which
	 * mirrors the parse side.
	 */
	public String mapToICAP(Map<String, String> map) throws ParseException {
		preProcess(map);
		StringBuffer buffer = new StringBuffer();
		StringBuffer bumpLimitBuffer = new StringBuffer();

		for (String key : map.keySet()) {
			String value = map.get(key);
			// There is no continue here, so a key found both here and in NameIDMap is written into
			// 2337 and also as its own pair.
			if (sensorCodeMap.containsKey(key)) {
				bumpLimitBuffer.append(sensorCodeMap.get(key)
						+ AppUtil.encodeInt(value));
			}
			String id = NameIDMap.get(key);
			if (id != null) {
				if (value != null) {
					if (stringValue.contains(id)) {
						buffer.append(id + "=" + value);
					} else {
						// The continue skips the trailing ";", so an empty numeric value leaves no
						// trace in the output.
						if (value.length() > 0) {
							buffer.append(id + "=" + AppUtil.encodeInt(value));
						} else
							continue;
					}
					buffer.append(";");
				}
			}
		}
		if (bumpLimitBuffer.length() > 0) {
			buffer.append("2337");
			buffer.append("=");
			buffer.append(bumpLimitBuffer.toString());
			buffer.append(";");
		}
		return buffer.toString();
	}

	/**
	 * Picks the sensor class whose name matches the gas. If none matches, sensorId ends as "14"
	 * and UI names get the "4R_" prefix; otherwise the gas name is the prefix. Each prefixed name
	 * is looked up in three tables in order, and the first hit wins. A null parser or a null hex
	 * value writes nothing. An exception on one key is logged and only that key is skipped.
	 */
	public String mapToICAPNew(Map<String, String> map,String gasId) throws ParseException {
		StringBuffer buffer = new StringBuffer();
		String sensorId="";
		 String uiNameOriginal = "";
		String gasName = gasIdNameMap.get(gasId);
		for (String sensor : BroncoCommandConstants.sensorClassIDs.keySet()) {
			if (BroncoCommandConstants.sensorClassIDs.get(sensor).equalsIgnoreCase(
					gasName)) {
				sensorId = sensor;
				break;
			}
			// This is reset on every unmatched entry. Only the break keeps a matched id. If
			// sensorClassIDs is empty, sensorId stays "" and the gas-name prefix is used.
			sensorId = "14";
		}

		for (String uiName : map.keySet()) {
           try {
			uiNameOriginal = uiName;
			if(sensorId.equals("14")){
				uiName = "4R_" + uiName;
			}
			else{
				uiName=gasName+"_"+uiName;
			}
			Map<String, ICAPCmdEntity> uiNameCMD = BroncoConfigParser.getUiNameCMD();
			Map<String, ICAPCmdEntity> uiSensor5thCMD = BroncoConfigParser.getUiSensor5thCMD();
			Map<String, ICAPCmdEntity> uiSensorCMD = BroncoConfigParser.getUiSensorCMD();

			String plainValue = map.get(uiNameOriginal);
			String cmd, value;
			IValueParser parser;
			if (uiNameCMD.containsKey(uiName)) {

				cmd = uiNameCMD.get(uiName).icapCmd;
				parser = uiNameCMD.get(uiName).parser;

				if (parser != null) {
					value = parser.getHexStringFromValue(plainValue);
					if(value !=null){
						buffer.append(cmd);
						buffer.append("=");
						buffer.append(value);
						buffer.append(";");
					}
				}

		   } else if (uiSensor5thCMD.containsKey(uiName)) {

				cmd = uiSensor5thCMD.get(uiName).icapCmd;
				parser = uiSensor5thCMD.get(uiName).parser;
				if (parser != null) {
					value = parser.getHexStringFromValue(plainValue);
					if (value != null) {
						buffer.append(cmd);
						buffer.append("=");
						buffer.append(value);
						buffer.append(";");
					}
				}
			} else if (uiSensorCMD.containsKey(uiName)) {
				cmd = uiSensorCMD.get(uiName).icapCmd;
				parser = uiSensorCMD.get(uiName).parser;
				if (parser != null) {

					value = parser.getHexStringFromValue(plainValue);
					if (value != null) {
						buffer.append(cmd);
						buffer.append("=");
						buffer.append(value);
						buffer.append(";");
					}
				}
			}
		}catch (Exception e) {
			  log.error(e.getMessage());
		}

		}

		return buffer.toString();
	}

	/**
	 * Mutates the map passed to mapToICAP. The removed keys are never encoded.
	 */
	private void preProcess(Map<String, String> map) {
		map.remove("OrificeCalibrationValue");
		map.remove("PumpVoltage");
		arrayToBitMapValue(map,IntellidoXCommandConstants.DockAutoOperationsForWVR,"DockAutoOptions");
	}

	/**
	 * Only values exactly equal to "1" set a bit, and absent names count as off. For example, if
	 * the names at indexes 0 and 2 are "1", setBitMask receives [0, 2].
	 */
	private void arrayToBitMapValue(Map<String, String> map, String[] array,
			String configId) {
		ArrayList<Integer> arrayList = new ArrayList<Integer>();

		for (int i = 0; i < array.length; i++) {
			if (map.containsKey(array[i]) && map.get(array[i]).equals("1"))
				arrayList.add(i);
		}
		map.put(configId, String.valueOf(Util.setBitMask(arrayList.toArray(new Integer[0]))));
	}

	public BroncoDockConfigConverter() {
		init();
	}

	private void init() {

		gasIdNameMap = new HashMap<String, String>();
		gasIdNameMap.put("0", "H2S");
		gasIdNameMap.put("1", "O2");
		gasIdNameMap.put("2", "CO");
		gasIdNameMap.put("6", "LEL");
		gasIdNameMap.put("13", "H2");
		gasIdNameMap.put("3", "SO2");
		gasIdNameMap.put("12", "CO2");
		gasIdNameMap.put("15", "IRLEL");
		gasIdNameMap.put("9", "NH3");
		gasIdNameMap.put("7", "VOC");
		gasIdNameMap.put("8", "CL2");
		gasIdNameMap.put("14", "NO2");
		gasIdNameMap.put("11", "HCN");
		gasIdNameMap.put("10", "NO");
		gasIdNameMap.put("16", "COH");

		// This assigns a reference, not a copy, so changes to either map show in the other.
		sensorCodeMap = BroncoCommandConstants.iDoxConfigGasIdMap;

		codeSensorMap = new HashMap<String, String>();
		for (String key : BroncoCommandConstants.iDoxConfigGasIdMap.keySet()) {
			codeSensorMap.put(BroncoCommandConstants.iDoxConfigGasIdMap.get(key), key);
		}

		stringValue = new HashSet<String>();
		stringValue.add("2325");
		stringValue.add("233C");
		stringValue.add("243B");
		stringValue.add("233D");

		IdNameMap = new HashMap<String, String>();

		IdNameMap.put("2320", "DockAutoOptions");
		IdNameMap.put("2338", "PerformExtendedBumpTest");
		IdNameMap.put("2322", "PasscodeProtectedOptions");
		IdNameMap.put("2324", "DockOperations");
		IdNameMap.put("2325", "DockPasscode");

		IdNameMap.put("232C", "OrificeCalibrationValue");
		IdNameMap.put("232F", "PumpVoltage");

		IdNameMap.put("233C", "LocalDST");
		IdNameMap.put("243B", "UTCDST");
		IdNameMap.put("233D", "Timezone");
		IdNameMap.put("233A", "UTCOffsetInMins");
		IdNameMap.put("2326", "Language");

		IdNameMap.put(BroncoCommandConstants.LowAlarmSetPoint, "Alarm1SetPoint");
		IdNameMap.put(BroncoCommandConstants.HighAlarmSetPoint, "Alarm2SetPoint");
		IdNameMap.put(BroncoCommandConstants.TWAAlarmSestPoint, "TwaAlarm");
		IdNameMap.put(BroncoCommandConstants.STELAlarmSetPoint, "StelAlarm");

		IdNameMap.put(BroncoCommandConstants.CalibrationInterval, "CalInterval");
		IdNameMap.put(BroncoCommandConstants.BumpTestInterval, "BumpInterval");
		IdNameMap.put(BroncoCommandConstants.STELPeriod, "StelPeriod");
		IdNameMap.put(BroncoCommandConstants.TWAPeriod, "TwaPeriod");
		IdNameMap.put(BroncoCommandConstants.TWAMethod, "TwaMethod");

		IdNameMap.put(BroncoCommandConstants.LowAlarmACKEnable, "LowAlarmAck");
		IdNameMap.put(BroncoCommandConstants.AutoZeroEnable, "AutoZero");
		IdNameMap.put(BroncoCommandConstants.CalSpanGas, "CalGasConcentration");
		IdNameMap.put(BroncoCommandConstants.DisplayUnits, "DisplayUnits");
		IdNameMap.put(BroncoCommandConstants.SensorEnable, "Disable");
		IdNameMap.put(BroncoCommandConstants.VOC3PointCalibration, "VOC3PointCalibration");

		IdNameMap.put(BroncoCommandConstants.CorrectionFactor, "CorrectionFactor");
		IdNameMap.put(BroncoCommandConstants.OperationMode, "OperationMode");

		// Must run after every IdNameMap put, so new ids belong above this loop.
		NameIDMap = new HashMap<String, String>();
		for (String key : IdNameMap.keySet()) {
			NameIDMap.put(IdNameMap.get(key), key);
		}
	}

	/*
	 * Builds one "<gasId>config" line per gas, in ascending gas id order.
	 */
	public String convertMapToBRSensorConfigString(Map<String, String> map) throws ParseException, UnsupportedEncodingException{
		
		// The TreeSet orders ids numerically: 0, 1, 2, 3, 6, 7, …, 9, 10, …, 16, so 10 follows 9
		// rather than 1. These are the same fifteen ids as the keys of gasIdNameMap.
		TreeSet<Integer> gases = new TreeSet<Integer>();
		gases.add(Integer.parseInt("2"));
		gases.add(Integer.parseInt("0"));
		gases.add(Integer.parseInt("1"));
		gases.add(Integer.parseInt("6"));
		gases.add(Integer.parseInt("13"));
		gases.add(Integer.parseInt("3"));
		gases.add(Integer.parseInt("12"));
		gases.add(Integer.parseInt("15"));
		gases.add(Integer.parseInt("9"));
		gases.add(Integer.parseInt("7"));
		gases.add(Integer.parseInt("8"));
		gases.add(Integer.parseInt("14"));
		gases.add(Integer.parseInt("11"));
		gases.add(Integer.parseInt("10"));
		gases.add(Integer.parseInt("16"));

		StringBuffer stringBuffer = new StringBuffer();
		for (Integer gasId : gases) {
			
	  		Map<String, String> mapByGas = getMapByGas(map,gasId.toString());
			String config = mapToICAPNew(mapByGas,gasId.toString());
		      // A gas with no matching keys still produces a line, with nothing after its "<id>"
		      // prefix.
		      stringBuffer.append("<"+gasId.toString()+">"+config);
		      stringBuffer.append("\n");
		}
	
		return stringBuffer.toString();
	
	}

	/**
	 * Starts from 0xFFFF and folds in each byte with CalcCRC16.crc_16_fast. It then turns the
	 * result into bytes through Util.getShortInC and hex-encodes them. For an empty array, only
	 * the initial value is encoded. On any exception the error is logged and "" is returned,
	 * because hexCRC is set only at the end.
	 */
	public String calucalteCRCfromConfigString(byte[] byteArray) throws ParseException, UnsupportedEncodingException {
		new StringBuffer();
		String hexCRC="";

		int crc = 0xFFFF;
		
		try {

			for (int i = 0; i < byteArray.length; i++) {
				crc = CalcCRC16.crc_16_fast(crc, byteArray[i]);
			}
			byte[] calCRCBytes = Util.getShortInC(crc);
			/*
			 * Converting Byte array to hexadecimal value (String format)
			 */
			hexCRC = String.valueOf(Hex.encodeHex(calCRCBytes));
			
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		
		return hexCRC;
	}

     /**
      * This is to return map of only given gas values
      * @param map
      * @param gasId
      * @return
      */
	private Map<String, String> getMapByGas(Map<String, String> map, String gasId) {
		String gasName = gasIdNameMap.get(gasId);

		Map<String, String> newMap = new HashMap<String, String>(map);

		for (String key : map.keySet()) {
			String[] split = key.split("_");
			String value = map.get(key);
			newMap.remove(key);
			/* keys of the form prefix_gas_name keep prefix_name */
			if (split.length > 2) {
				if (split[1].equals(gasName))
					newMap.put(split[0] + "_" + split[2], value);
			} else {
				/* keys of the form gas_name keep name, Profile keys are skipped */
				if (split.length == 2 && !split[0].startsWith("Profile")) {
					if (split[0].equals(gasName)) {
						newMap.put(split[1], value);
					}
				}
			}
		}
		return newMap;
	}

	/**
	 * The buffer is sized from File.length, and the bytes are decoded as US-ASCII before parsing.
	 * Errors from closing the stream are ignored.
	 */
	public Map<String, String> parseConfig(String fileName) throws Exception {
		BufferedInputStream bufferedInputStream = null;
		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(fileName));
			int length = (int) (new File(fileName).length());
			byte[] bytes = new byte[length];
			bufferedInputStream.read(bytes);
			return parseConfigInputString(new String(bytes, "US-ASCII"));
		} finally {
			if (bufferedInputStream != null)
				try {
					bufferedInputStream.close();
				} catch (IOException e2) {
					// do nothing
				}
		}
	}

	public Map<String, String> parseDockConfig(String fileName) throws Exception {
		BufferedInputStream bufferedInputStream = null;
		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(fileName));
			int length = (int) (new File(fileName).length());
			byte[] bytes = new byte[length];
			bufferedInputStream.read(bytes);
			return parseDockConfigInputString(new String(bytes, "US-ASCII"));
		} finally {
			if (bufferedInputStream != null)
				try {
					bufferedInputStream.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
		}
	}

	/**
	 * Encodes through mapToICAP, which also mutates the map. FileWriter replaces any existing file
	 * at the built path, and the path is returned. Errors from closing the writer are logged, not
	 * thrown.
	 */
	public String mapToFile(Map<String, String> map) throws ParseException, IOException {
		String convertMapToDockConfigString = mapToICAP(map);
		BufferedWriter fileWriter = null;
		String file = Util.getApplicationProperties("python.output.directory") + "//" + Devices.getShortText(Devices.C1)
				+ "." + "xcon";
		try {
			fileWriter = new BufferedWriter(new FileWriter(file));
			fileWriter.write(convertMapToDockConfigString);
			return file;
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}
		}
	}

}
