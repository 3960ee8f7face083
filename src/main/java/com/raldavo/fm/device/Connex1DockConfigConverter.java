/*
 * Converts a semicolon-separated id=value configuration string into a map keyed by display names,
 * and converts such a map back into that string. Parsing splits the string into pairs and
 * translates each id through IdNameMap. It decodes numeric values and expands the pairs of sensor
 * code and limit under id 2337 into separate threshold entries. postProcessMap then unpacks
 * DockAutoOptions into a 0/1 entry for each name in DockAutoOperationsForConnex1 and takes
 * DaylightSavings from LocalDST. Encoding reverses this: preProcess packs the flags back into
 * DockAutoOptions and drops two values, then mapToICAP encodes each key. init, called by the
 * constructor, builds all lookup tables.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.IntellidoXCommandConstants;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.ConversionUtil;
import com.raldavo.fm.util.Util;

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

import org.apache.commons.codec.DecoderException;
import org.apache.log4j.Logger;

/**
 * Mapping between Connex1 ICAP keys and FM UI keys
 *
 */
public class Connex1DockConfigConverter {
	Logger log = Logger.getLogger("Connex1DockConfigConverter");
	/**
	 * Maps id to display name; the second put for 2326 replaces DockLanguage, so 2326 reads as
	 * Language.
	 */
	private Map<String, String> IdNameMap;
	/**
	 * Inverse of IdNameMap, so it holds only names left in IdNameMap; DockLanguage has no id here.
	 */
	private Map<String, String> NameIDMap;
	/**
	 * Ids whose values pass through as raw text in both directions instead of being decoded or
	 * encoded as integers.
	 */
	private Set<String> stringValue;
	public final static String Connex1ConfigFileName = "Connex1Config.bwt";
	
	/**
	 * Decoding must come first, because postProcessMap reads DockAutoOptions and LocalDST from the
	 * decoded map.
	 */
	public Map<String, String> parseConfigInputString(String inputString) throws IOException, DecoderException{
		HashMap<String, String> map = icapStringToUINameValueString(inputString);
		return postProcessMap(map);
	}

	/**
	 * Splits on ';' and then on '='. The value is "" when a pair has no value or more than one
	 * '='. Ids that are neither in IdNameMap nor 2337 are dropped. For example, "2325=ABC;2323=01"
	 * gives DockPasscode=ABC unchanged, plus AllowUSB set to getUnsignedIntFromByte of 01.
	 */
	private HashMap<String, String> icapStringToUINameValueString(String idAndValuePairString) {
		HashMap<String, String> map = new HashMap<String, String>();
		int i;
		String[] idAndValuePair = idAndValuePairString.split(";");
		for (i=0;i<idAndValuePair.length;i++) {
			if (idAndValuePair[i] != null) {
				String[] split = idAndValuePair[i].split("=");
				String id = split[0];
				String value = "";
				if (split.length == 2) 
					value = split[1];
				
				if (IdNameMap.containsKey(id)) {
					if (stringValue.contains(id)) {
						map.put(IdNameMap.get(id), value);
					} else {
						// 232C is decoded as a signed number through Util.getSignedLongInC; a
						// decoding failure is only logged, and the key is left out of the map.
						if (id.equals("232C")) {	//Orifice Value
							try {
								map.put(IdNameMap.get(id), String.valueOf(Util.getSignedLongInC(value)));
							} catch (UnsupportedEncodingException e) {
								log.error("Error: ",e);
							} catch (DecoderException e) {
								log.error("Error: ",e);
							}
						} else {
							String intValue=AppUtil.getUnsignedIntFromByte(value);
							map.put(IdNameMap.get(id), intValue);
						}
					}
				} else if (id.equals("2337")) { //bump test limit
					while (value.length() > 0) {
						String sensorCode = value.substring(0,2);
						String limit = value.substring(2,4);
												
						map.put(codeSensorMap.get(sensorCode),AppUtil.getUnsignedIntFromByte(limit));
						 
						// Drops the group just read, so the loop ends after the last
						// four-character group.
						value=value.substring(4);
						
					}
					
					
				}
			}
		}
		
		return map;
	}
	
	/**
	 * Works on a copy, leaving the decoded map passed in unchanged.
	 */
	private Map<String, String> postProcessMap(Map<String, String> map) throws DecoderException {
		Map<String,String> hashMap = new HashMap<String,String>(map);
		String value = map.get("DockAutoOptions");
		String[] data = IntellidoXCommandConstants.DockAutoOperationsForConnex1;
		String bitMask = Util.getBitMask(Integer.valueOf(value), data.length);
		// If getBitMask returns "0,2", then data[0] and data[2] get "1" and every other operation
		// name gets "0".
		List<String> asList = Arrays.asList(bitMask.split(","));
		for (int i=0; i<data.length; i++) {
				if (asList.contains(String.valueOf(i))){
					hashMap.put(data[i], "1");
				} else {
					hashMap.put(data[i], "0");
				}
		}
		// LocalDST stays text because 233C is in stringValue; after conversion to bytes, byte 10
		// becomes DaylightSavings, so the value must give at least 11 bytes.
		String localDst = map.get("LocalDST");
		if (localDst != null && localDst.length() > 0) {
			byte[] data3 = ConversionUtil.toByteArray(localDst);

			hashMap.put("DaylightSavings", String.valueOf(data3[10]));
		}
		
		return hashMap;
	}

	/**
	 * Changes the caller's map through preProcess before encoding. Keys in sensorCodeMap feed only
	 * the 2337 group, as sensor code plus encoded limit. Other keys need an id in NameIDMap and a
	 * non-null value. Text ids are written as they are, even when empty, while numeric ids with an
	 * empty value are skipped. Pairs come out in HashMap iteration order.
	 */
	public String mapToICAP(Map<String, String> map) throws ParseException {
		
		preProcess(map);
		
		StringBuffer buffer = new StringBuffer();
		StringBuffer bumpLimitBuffer = new StringBuffer();
		for (String key : map.keySet()) {
			String value = map.get(key);
			if (sensorCodeMap.containsKey(key)) {
				bumpLimitBuffer.append(sensorCodeMap.get(key) + AppUtil.encodeInt(value));
			}
			String id = NameIDMap.get(key);
			if (id == null || value == null)
				continue;
			if (stringValue.contains(id)) {
				buffer.append(id + "=" + value);
			} else {		
				if (value.length() <= 0)
					continue;
				buffer.append(id + "=" + AppUtil.encodeInt(value));
			}
			
			buffer.append(";");		
		}

		// The threshold group is written last, and only when at least one threshold key was
		// present.
		if (bumpLimitBuffer.length() > 0) {
			buffer.append("2337");
			buffer.append("=");
			buffer.append(bumpLimitBuffer.toString());
			buffer.append(";");	
		}
		return buffer.toString();
	}

	/**
	 * Removes the two values that parsing produces but encoding does not send, then rebuilds
	 * DockAutoOptions from the 0/1 entries.
	 */
	private void preProcess(Map<String, String> map) {
		map.remove("OrificeCalibrationValue");
		map.remove("PumpVoltage");
		arrayToBitMapValue(map,IntellidoXCommandConstants.DockAutoOperationsForConnex1,"DockAutoOptions");
		
	}
	/**
	 * Collects the index of each name whose value is exactly "1"; missing or other values count as
	 * cleared. The number from Util.setBitMask replaces any earlier value under configId.
	 */
	private void arrayToBitMapValue(Map<String, String> map, String[] array, String configId) {
		
		ArrayList<Integer> arrayList = new ArrayList<Integer>();
		for (int i=0; i<array.length; i++) {
			if (map.containsKey(array[i]) && map.get(array[i]).equals("1")){
				arrayList.add(i);
			}
		}
		
		map.put(configId, String.valueOf(Util.setBitMask(arrayList.toArray(new Integer[]{}))));
	}

	/**
	 * The tables must exist before any parse or encode call, so init runs here.
	 */
	public Connex1DockConfigConverter() {
		init();
	}
	
	/**
	 * Maps threshold key to two-character sensor code; codeSensorMap is its inverse and is used
	 * when reading 2337.
	 */
	private HashMap<String, String> sensorCodeMap;
	private HashMap<String, String> codeSensorMap;
	
	private void init() {
		sensorCodeMap = new HashMap<String,String>();
		sensorCodeMap.put("H2S_BumpThreshold","01");
		sensorCodeMap.put("LowRangeH2S_BumpThreshold","13");
		sensorCodeMap.put("SO2_BumpThreshold","0C");
		sensorCodeMap.put("LowRangeSO2_BumpThreshold","14");
		sensorCodeMap.put("CO_BumpThreshold","02");
		sensorCodeMap.put("O2_BumpThreshold","03");
	
		codeSensorMap = new HashMap<String,String>();
		
		for (String s:sensorCodeMap.keySet()) {
			codeSensorMap.put(sensorCodeMap.get(s), s);
		}
		
		
		stringValue = new HashSet<String>();
		stringValue.add("2325");
		stringValue.add("233C");
		stringValue.add("243B");
		stringValue.add("233D");
		
		IdNameMap = new HashMap<String, String>();
		IdNameMap.put("2320", "DockAutoOptions");
		IdNameMap.put("2326", "DockLanguage");
		IdNameMap.put("2322", "PasscodeProtectedOptions");
		IdNameMap.put("2324", "DockOperations");
		IdNameMap.put("2459", "PowerDownDetectorWaitTime");
		IdNameMap.put("2338", "EnableCSA222Option");
		IdNameMap.put("2325", "DockPasscode");
		IdNameMap.put("2323", "AllowUSB");
		IdNameMap.put("232C", "OrificeCalibrationValue");
		IdNameMap.put("232F", "PumpVoltage");
		
		IdNameMap.put("233C", "LocalDST");
		IdNameMap.put("243B", "UTCDST");
		IdNameMap.put("233D", "Timezone");
		IdNameMap.put("233A", "UTCOffsetInMins");
		IdNameMap.put("2326", "Language");
		
		NameIDMap = new HashMap<String, String>();
		for (String id : IdNameMap.keySet()) {
			NameIDMap.put(IdNameMap.get(id), id);
		}
	}
	
	/**
	 * Reads the file as US-ASCII text and parses it. One read call fills a buffer sized from
	 * File.length(). The stream is closed in finally, and a failure to close is only logged.
	 */
	public Map<String, String> parseConfig(String filename) throws Exception {
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(filename));
			
			int length = (int) new File(filename).length();
			byte[] bytes = new byte[length];
			bis.read(bytes);
			String inputString = new String(bytes, "US-ASCII");
			
			return parseConfigInputString(inputString);
		} finally {
			try {
				if (bis != null) bis.close();
			} catch (IOException ex) {
			    // log error
				log.error("Error: ",ex);
			}
		}
	}
	
	/**
	 * Encodes the map with mapToICAP, which also changes the map as preProcess does. Writes the
	 * result to a .xcon file named from Devices.getShortText(Devices.C1) in the
	 * python.output.directory property, and returns that path. FileWriter overwrites any existing
	 * file.
	 */
	public String mapToFile(Map<String, String> map) throws ParseException, IOException {
		String convertMapToDockConfigString = mapToICAP(map);
		// write data into file
		BufferedWriter wr = null;
		String file = Util.getApplicationProperties("python.output.directory") + "//" + Devices.getShortText(Devices.C1)
		 + "." + "xcon";
		try {
			wr = new BufferedWriter(new FileWriter(file));
			wr.write(convertMapToDockConfigString);
		} finally {
			if (wr != null)
			try {
				wr.close();
			} catch (IOException ex) {
			    // log error
				log.error("Error: ",ex);
			}
		}
		return file;
	}
}
