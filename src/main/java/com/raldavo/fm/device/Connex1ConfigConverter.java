/*
 * Converts device configuration between a text form of id=value pairs and a map of named settings,
 * in both directions. Reading takes the text after '>', splits it into ';'-separated pairs and
 * decodes each known id by the type set it belongs to. It renames each id through IdNameMap, then
 * postProcessMap qualifies per-gas settings with the gas name and joins list fields. Writing
 * reverses this: preProcessMap strips the gas qualifier for one gas and splits list fields, and
 * mapToICAP encodes each value by type back into pairs. Dock files hold one '<CONFIG USER>' line
 * followed by one '<gasId>' line per gas, and all lookup tables are filled by the constructor and
 * only read afterwards.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.bwir.quattro.commands.QuattroDate;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.DecoderException;
import org.apache.log4j.Logger;

public class Connex1ConfigConverter {

	Logger log = Logger.getLogger("ConneX1ConfigConverter");

	/**
	 * Maps each protocol id, such as "8571", to its setting name; ids absent here are dropped when
	 * reading.
	 */
	private Map<String, String> IdNameMap;

	/**
	 * Setting names stored per gas; postProcessMap prefixes them with the gas name so the four
	 * gases don't overwrite each other in one map.
	 */
	private Set<String> gasMap;

	/**
	 * Inverse of IdNameMap, used when writing; all names in IdNameMap are distinct, so each name
	 * maps back to a single id.
	 */
	private Map<String, String> NameIDMap;

	/**
	 * Ids whose values pass through unchanged when read; on write A090 is hex-encoded and
	 * appendNullStringValue ids get "0000" appended.
	 */
	private Set<String> stringValue;
	
	/**
	 * Ids decoded as ASCII text when read and written back as given with "00" appended.
	 */
	private Set<String> asciiStringValue;

	/**
	 * Ids read with Util.convertHexToFirmwareRevision and written with Util.convertIPToHex.
	 */
	private Set<String> IPAddress;

	/**
	 * Ids decoded from hex-encoded time bytes when read; on write they fall through to integer
	 * encoding.
	 */
	private Set<String> dateTimeValue;

	/**
	 * Ids whose values are hex-encoded C floats, converted to and from text.
	 */
	private Set<String> floatValue;

	/**
	 * File name written by mapToFile inside the configured output directory.
	 */
	public final static String Connex1ConfigFileName = "Connex1Config.bwt";
	
	/**
	 * Turns the message keys stored in typeMap into displayed text.
	 */
	private static final ResourceLocator databaseMsgResource = MessageResourceFactory.getDatabaseMessageResource();

	/**
	 * Per-id tables from an unsigned integer value to a message key; only DeviceType (8572) has
	 * one.
	 */
	private HashMap<String, Map<String, String>> typeMap;
	
	/**
	 * Gas id "0" to "3" to gas name, used to qualify per-gas keys when reading and to filter them
	 * when writing.
	 */
	private HashMap<String, String> gasIdNameMap;
	
	private HashSet<String> appendNullStringValue;
	

	/*
	 * Parse a ICAP string to name value pair Map
	 */
	public Map<String, String> parseConfigInputString(String input) throws IOException, DecoderException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Only the segment between the first '>' and any second '>' is parsed; input with no text
		// after a '>' makes index 1 out of range.
		String[] idAndValuePair = input.split(">");
		icapStringToUINameValueString(idAndValuePair[1], map);
		return postProcessMap(map);
	}
	

	/**
	 * Decodes each 'id=value' pair of a ';'-separated string and puts the result into map under
	 * the name from IdNameMap, so a LinkedHashMap keeps input order. The type sets are tested in a
	 * fixed order and the first match decides the decoding; ids in none of them are read as
	 * unsigned integers.
	 */
	private void icapStringToUINameValueString(String idAndValuePairString, Map<String, String> map)
			throws DecoderException {
		String[] idAndValuePair = idAndValuePairString.split(";");
		for (int i = 0; i < idAndValuePair.length; i++) {
			if (idAndValuePair[i] != null) {
				String[] split = idAndValuePair[i].split("=");
				String id = split[0];
				String value = "";
				// A pair with no '=' or with more than one '=' gets an empty value instead of
				// failing.
				if (split.length == 2)
					value = split[1];
				// Unknown ids are skipped without any error.
				if (IdNameMap.containsKey(id)) {
					if (stringValue.contains(id)) {
						map.put(IdNameMap.get(id), value);
					} else if (asciiStringValue.contains(id)) {
						// 8538 is the ascii id that goes through Util.decrypt instead of plain
						// ASCII decoding.
						if (id.equals("8538")){
							map.put(IdNameMap.get(id), Util.decrypt(value));
						} else {
							map.put(IdNameMap.get(id), AppUtil.stringToDecodedAsciiStringArray(value));
						}
					} else if (dateTimeValue.contains(id)) {
						map.put(IdNameMap.get(id), AppUtil.getDateFromHexEncodedQuattroTimeBytes(value));
					} else if (floatValue.contains(id)) {
						map.put(IdNameMap.get(id), AppUtil.convertHexEncodedCFloatToString(value));
					} else if (IPAddress.contains(id)) {
						map.put(IdNameMap.get(id), Util.convertHexToFirmwareRevision(value));
					} else if (typeMap.keySet().contains(id)){
						// The integer value selects a message key, e.g. DeviceType "10" gives
						// DeviceTypeSingleGasSensor, which databaseMsgResource turns into text.
						map.put(IdNameMap.get(id), databaseMsgResource.getMessage(typeMap.get(id) 
										.get(AppUtil.getUnsignedIntFromByte(value))));
					} else {
						String intValue = AppUtil.getUnsignedIntFromByte(value);
						// ManufactureDate (8576) is stored as an integer that QuattroDate turns
						// into a date.
						if (id.equals("8576")){
							map.put(IdNameMap.get(id), new QuattroDate(intValue).getDate());
						} else {
							map.put(IdNameMap.get(id), intValue);
						}
						
					}
				}
			}
		}
	}


	/**
	 * Parses dock text: the first line holds shared settings after '<CONFIG USER>', and each
	 * further line starts with '<gasId>' and holds that gas's settings. Each line is
	 * post-processed on its own so per-gas names get that line's gas name, then all are merged
	 * into one map where a later line overwrites equal keys such as GasName.
	 */
	public Map<String, String> parseDockConfigInputString(String input) throws DecoderException {
		// The regex is an escaped newline, so this splits on line breaks.
		String[] split = input.split("\\\n");
		HashMap<String, String> hashMap = new HashMap<String, String>();
		Map<String, String> map = new LinkedHashMap<String, String>();
		String[] configUser = split[0].split(">");
		// A header with no pairs after '>' is skipped rather than indexing past the array.
		if (configUser.length > 1)
			icapStringToUINameValueString(configUser[1], map);
		hashMap.putAll(postProcessMap(map));
		for (int i = 1; i < split.length; i++) {
			map = new LinkedHashMap<String, String>();
			String[] split2 = split[i].split(">");
			if (split2.length > 1)
				icapStringToUINameValueString(split2[1], map);
			// GasId comes from the line prefix, e.g. "<2" gives "2", so postProcessMap names the
			// gas CO; each gas line must start with '<'.
			map.put("GasId", split2[0].split("<")[1]);
			hashMap.putAll(postProcessMap(map));
		}
		// Marker key with an empty value added to every dock result.
		hashMap.put("FromDock", "");
		return hashMap;
	}

	/**
	 * Builds a new map from raw setting names: per-gas names are qualified with the gas name, list
	 * fields held in numbered entries are joined, and a few derived keys are added. The input map
	 * is only read.
	 */
	private Map<String, String> postProcessMap(Map<String, String> map) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		String gasId = map.get("GasId");
		// gasName is null when GasId is absent or outside 0 to 3, and qualified keys then contain
		// the text "null".
		String gasName = gasIdNameMap.get(gasId);
		if (gasId != null){
			hashMap.put("GasName", gasName);
		}			
		for (String key : map.keySet()) {
			String[] split = key.split("_");
			// Only the last '_' segment is tested, e.g. with gas 0 "CalInterval" becomes
			// "H2S_CalInterval" and "Profile1_Alarm1SetPoint" becomes
			// "Profile1_H2S_Alarm1SetPoint"; segments past the second are dropped.
			if (gasMap.contains(split[split.length - 1])) {
				if (split.length > 1) {
					hashMap.put(split[0] + "_" + gasName + "_" + split[1], map.get(key));
				}
				else {
					hashMap.put(gasName + "_" + split[0], map.get(key));
				}
			} else {
				hashMap.put(key, map.get(key));
			}
		}
		
		// Joins fixed-width chunks of Location1..5 (44 chars), OperatorName1..3 (44) and
		// PreConfigedMessageToLM1..5 (84) into comma lists.
		jointProperties(map, hashMap, "Locations", "Location", 5, 44);
		jointProperties(map, hashMap, "OperatorsName", "OperatorName", 3, 44);
		jointProperties(map, hashMap, "PreConfigedMessageToLM", "PreConfigedMessageToLM", 5, 84);
		
		// Joins both profile names; if Profile2_ProfileName is missing, the text "null" follows
		// the comma.
		if (hashMap.containsKey("Profile1_ProfileName")) {
			StringBuffer stringBuffer = new StringBuffer();
			stringBuffer.append(hashMap.get("Profile1_ProfileName")).append(",").append(hashMap.get("Profile2_ProfileName"));
			hashMap.put("Profiles", stringBuffer.toString());
		}
		if (hashMap.containsKey("SelectedOperator")) {
			// SelectedOperator is a 1-based index into OperatorsName, e.g. "2" with "A,B" gives
			// "B"; OperatorsName must have been built above.
			int index = Integer.valueOf(hashMap.get("SelectedOperator"));
			String string = hashMap.get("OperatorsName");
			hashMap.put("SelectedOperator", string.split(",")[index - 1]);
		}
		// UseStaticIPAddress is the inverse of DHCP: "0" gives "1", any other value gives "0";
		// DHCP itself stays in the map.
		String dhcp = hashMap.get("DHCP");
		if (dhcp != null) {
			if (dhcp.equals("0"))
				hashMap.put("UseStaticIPAddress", "1");
			else
				hashMap.put("UseStaticIPAddress", "0");
		}
		return hashMap;
	}

	/**
	 * Cuts each of name1..nameN into consecutive chunks of exactly length characters and joins all
	 * chunks with commas under property. A tail shorter than length is dropped, e.g. with length
	 * 44 a 100-character value yields two chunks and loses 12 characters. Nothing is stored when
	 * no chunk was found.
	 */
	private void jointProperties(Map<String, String> map, HashMap<String, String> hashMap, String property, String name, int number, int length) {
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < number; i++) {
			String string = map.get(name + (i + 1));
			if (string != null) {
				while (string.length() >= length) {
					stringBuffer.append(string.substring(0, length));
					string = string.substring(length);
					stringBuffer.append(",");
				}
			}
		}
		String string = stringBuffer.toString();
		// Drops the trailing comma that each chunk appended.
		if (string.length() > 0)
			hashMap.put(property, string.substring(0, string.length() - 1));
	}

	/**
	 * Encodes the settings for one gas into a ';'-separated pair string; preProcessMap changes map
	 * in place, so the callers here pass a TreeMap copy, which also sorts pairs by name.
	 */
	public String convertMapToConfigString(Map<String, String> map, String gas) throws ParseException, UnsupportedEncodingException {
		preProcessMap(map, gas);
		return mapToICAP(map);
	}

	/**
	 * Builds dock text: a '<CONFIG USER>' line with the shared settings, then one '<id>' line per
	 * gas 0 to 3.
	 */
	public String convertMapToDockConfigString(Map<String, String> map) throws ParseException, UnsupportedEncodingException {
		HashSet<String> gases = new HashSet<String>();
		gases.add("0");
		gases.add("3");
		gases.add("2");
		gases.add("1");
		// No gas name is empty, so gas-qualified keys are dropped and only shared settings reach
		// this line; the copy leaves map untouched for getMapByGas below.
		String icapString = convertMapToConfigString(new TreeMap<String, String>(map), "");
		StringBuffer stringBuffer = new StringBuffer();		
		stringBuffer.append("<CONFIG USER>").append(icapString).append("\n");
		// Gas lines follow HashSet iteration order, not the order the ids were added.
		for (String gas : gases) {
			Map<String, String> mapByGas = getMapByGas(map, gas);
			stringBuffer.append("<" + gas + ">" + mapToICAP(mapByGas)).append("\n");
		}
		return stringBuffer.toString();
	}
	
	/**
	 * Writes each name that has an id and a non-null value as 'id=value;', choosing the encoding
	 * by the id's type set; names with no id, such as the joined list fields, are skipped.
	 */
	private String mapToICAP(Map<String, String> map) throws ParseException {
		StringBuffer buffer = new StringBuffer();
		for (String key : map.keySet()) {
			String id = NameIDMap.get(key);
			String value = map.get(key);
			if (id != null && value != null) {
				if (stringValue.contains(id)) {
					if (id.equals("A090")){
						// The serial number needs to be converted to hex as well.
						buffer.append(id + "=" + AppUtil.stringToDecodedAsciiStringArray(value));
					} else if (appendNullStringValue.contains(id)){
						buffer.append(id + "=" + value + "0000");
					} else {
						buffer.append(id + "=" + value);
					}

				} else if (floatValue.contains(id)) {
					buffer.append(id + "=" + AppUtil.convertStringToCFloat(value));
				} else if (IPAddress.contains(id)) {
					buffer.append(id + "=" + Util.convertIPToHex(value));
				} else if (asciiStringValue.contains(id)) {
					// Ascii ids, 8538 included, are written as given with "00" appended.
					buffer.append(id + "=" + value + "00");
				} else {
					// Integer-encoded ids, which also cover date-time and DeviceType ids, are left
					// out when empty; continue also skips the ';'.
					if (value.length() > 0)
						buffer.append(id + "=" + AppUtil.encodeInt(value));
					else
						continue;
				}
				buffer.append(";");
			}
		}
		// When a Locations list is present, the item counts of the three list fields are appended,
		// e.g. "a,b,c" gives 8552=3; OperatorsName and PreConfigedMessageToLM must then exist too.
		// The last pair has no trailing ';'.
		if (map.containsKey("Locations")) {
			int numberOfLocations = map.get("Locations").split(",").length;
			int numberOfOperators = map.get("OperatorsName").split(",").length;
			int numberOfMessages = map.get("PreConfigedMessageToLM").split(",").length;
			buffer.append("8552=" + numberOfLocations).append(";");
			buffer.append("8553=" + numberOfOperators).append(";");
			buffer.append("8551=" + numberOfMessages);
		}
		return buffer.toString();
	}

	/**
	 * Rewrites map in place for one gas: keys qualified with gasName lose the gas segment, keys of
	 * other gases are removed, and the joined list fields are split into numbered entries.
	 * One-segment keys and two-segment keys starting with Profile are kept.
	 */
	private void preProcessMap(Map<String, String> map, String gasName) {
		// Iterating a copy lets keys be removed from map without a
		// ConcurrentModificationException.
		Map<String, String> newMap = new HashMap<String, String>(map);

		for (String key : newMap.keySet()) {
			String[] split = key.split("_");
			String value = newMap.get(key);
			// With gasName "H2S", "Profile1_H2S_Alarm1SetPoint" becomes "Profile1_Alarm1SetPoint",
			// "H2S_CalInterval" becomes "CalInterval", and "CO_CalInterval" is dropped.
			if (split.length > 2) {
				map.remove(key);
				if (split[1].equals(gasName))
					map.put(split[0] + "_" + split[2], value);
			} else if ((split.length == 2) && (!split[0].startsWith("Profile"))) {
				map.remove(key);
				if (split[0].equals(gasName)) {
					map.put(split[1], value);
				}
			}
		}

		// Divide Profiles into Profile1_ProfileName and Profile2_ProfileName
		if (map.containsKey("Profiles")) {
			String profiles = map.get("Profiles");
			map.remove("Profiles");
			// Profiles needs at least two comma-separated names, or split[1] is out of range.
			String[] split = profiles.split(",");
			map.put("Profile1_ProfileName", split[0]);
			map.put("Profile2_ProfileName", split[1]);
		}

		// Each list field is cut into numbered entries, four items per Location or OperatorName
		// entry and two per message entry; the joined keys stay in map for mapToICAP's counts.
		if (map.containsKey("Locations"))
			propertySplit(map, "Locations", "Location", 4);
		if (map.containsKey("OperatorsName"))
			propertySplit(map, "OperatorsName", "OperatorName", 4);
		if (map.containsKey("PreConfigedMessageToLM"))
			propertySplit(map, "PreConfigedMessageToLM", "PreConfigedMessageToLM", 2);
	}

	/**
	 * Returns only the keys qualified with this gas id's name, with the gas segment removed;
	 * unlike preProcessMap it drops every shared key, since each key is removed before the gas
	 * check. The given map is not changed.
	 */
	private Map<String, String> getMapByGas(Map<String,String> map, String gasId) {
		String gasName = gasIdNameMap.get(gasId);
		Map<String, String> newMap = new HashMap<String, String>(map);
		for (String key : map.keySet()) {
			String[] split = key.split("_");
			String value = map.get(key);
			newMap.remove(key);
			if (split.length > 2) {
				if (split[1].equals(gasName))
					newMap.put(split[0] + "_" + split[2], value);
			} else if ((split.length == 2) && (!split[0].startsWith("Profile"))) {
				if (split[0].equals(gasName)) {
					newMap.put(split[1], value);
				}
			}
		}
		return newMap;
	}

	/**
	 * Splits the comma list under property, appends "0000" to each item and stores groups of
	 * number items as name1, name2 and so on. E.g. "a,b,c,d,e" with 4 gives Location1
	 * "a0000b0000c0000d0000" and Location2 "e0000".
	 */
	private void propertySplit(Map<String,String> map, String property, String name, int number) {		
		String locations = map.get(property);
		String[] strings = locations.split(",");
		StringBuffer buffer = new StringBuffer();
		int j = 0;
		int k = 0;
		for (int i = 1; i <= strings.length; i++) {
			// j is 0 after every number-th item, which closes the current group.
			j = i % number;
			buffer.append(strings[i - 1] + "0000");
			if (j == 0) {
				k++;
				String string = buffer.toString();
				map.put(name + k, string);
				buffer = new StringBuffer();
			}
		}
		// Leftover items after the last full group form one more entry.
		String string = buffer.toString();
		if (string.length() > 0)
			map.put(name + (k + 1), string);
	}

	
	public Connex1ConfigConverter() {
		init(); 
	}

	/**
	 * Fills the gas table, the type sets that choose each id's encoding, the id-to-name table and
	 * its inverse, and the set of per-gas names. NameIDMap is built after populateProfileICAPs so
	 * profile names can be written too.
	 */
	private void init() {
		gasIdNameMap = new HashMap<String, String>();
		gasIdNameMap.put("0", "H2S");
		gasIdNameMap.put("1", "O2");
		gasIdNameMap.put("2", "CO");
		gasIdNameMap.put("3", "SO2");
		gasMap = new HashSet<String>();
		asciiStringValue = new HashSet<String>();
		asciiStringValue.add("8536");
		asciiStringValue.add("8543");
		asciiStringValue.add("8538");

		typeMap = new HashMap<String, Map<String,String>>();
		
		HashMap<String,String> deviceTypeMap = new HashMap<String, String>();
		deviceTypeMap.put("1", "DeviceTypeMultiGasSensor");
		deviceTypeMap.put("2", "DeviceTypeMultiGasSensorFixed");
		deviceTypeMap.put("10", "DeviceTypeSingleGasSensor");
		deviceTypeMap.put("11", "DeviceTypeSingleGasSensorFixed");
		typeMap.put("8572", deviceTypeMap);
		
		// String
		stringValue = new HashSet<String>();
		stringValue.add("8571");
		stringValue.add("8574");
		stringValue.add("8575");	
		stringValue.add("85D0");
		stringValue.add("85D1");
		stringValue.add("85D2");
		stringValue.add("85D3");
		stringValue.add("85D4");
		stringValue.add("85C0");
		stringValue.add("85C1");
		stringValue.add("85C2");
		stringValue.add("85A0");
		stringValue.add("85A1");
		stringValue.add("85A2");
		stringValue.add("85A3");
		stringValue.add("85A4");
		stringValue.add("A020");
		stringValue.add("857A");
		stringValue.add("8683");
		stringValue.add("8783");
		stringValue.add("A090");
		stringValue.add("A092");
		stringValue.add("A091");
		stringValue.add("85BB");
		
		// String types that get a null terminator appended when written.
		appendNullStringValue = new HashSet<String>();
		appendNullStringValue.add("8571");
		appendNullStringValue.add("8574");
		appendNullStringValue.add("8575");	
		appendNullStringValue.add("A020");	
		appendNullStringValue.add("8683");
		appendNullStringValue.add("8783");
		
		// dateTime
		dateTimeValue = new HashSet<String>();
		dateTimeValue.add("A0A1");
		// float
		floatValue = new HashSet<String>();
		floatValue.add("858D");
		floatValue.add("A520");
		floatValue.add("A0A4");
		floatValue.add("A0A5");
		floatValue.add("A584");
		floatValue.add("A5A0");
		floatValue.add("A586");
		floatValue.add("A595");
		floatValue.add("A596");
		floatValue.add("A597");
		floatValue.add("A598");
		floatValue.add("8650");
		floatValue.add("8651");
		floatValue.add("8657");
		floatValue.add("8658");
		floatValue.add("8750");
		floatValue.add("8751");
		floatValue.add("8757");
		floatValue.add("8758");

		// IP Address
		IPAddress = new HashSet<String>();
		IPAddress.add("8530");
		IPAddress.add("8531");
		IPAddress.add("8540");
		IPAddress.add("8532");
		IPAddress.add("854A");

		IdNameMap = new HashMap<String, String>();
		// grouped by intelli
		IdNameMap.put("8571", "OwnerName");
		IdNameMap.put("A090", "SerialNumber");
		IdNameMap.put("8572", "DeviceType");
		IdNameMap.put("A092", "FirmwareVersion");
		IdNameMap.put("A584", "SensorBaseline");
		IdNameMap.put("A586", "SensorSensitivity");
		IdNameMap.put("A595", "FirstDeadzoneBandHigh");
		IdNameMap.put("A596", "FirstDeadzoneBandLow");
		IdNameMap.put("A597", "SecondDeadzoneBandHigh");
		IdNameMap.put("A598", "SecondDeadzoneBandLow");
		IdNameMap.put("8552", "EnableDirectedSSIDScan");
		IdNameMap.put("A583", "SensorStatus");
		IdNameMap.put("A5A0", "SensorReading");
		IdNameMap.put("A0A5", "BatteryReading");
		IdNameMap.put("A0A4", "TemperatureReading");
		IdNameMap.put("A091", "HardwareVersion");
		IdNameMap.put("85BB", "RadioVersion");
		IdNameMap.put("8576", "ManufactureDate");
		IdNameMap.put("8574", "DistributorName");
		IdNameMap.put("A0A6", "CalDueStatus");
		IdNameMap.put("8575", "DistributorContactInfo");
		IdNameMap.put("85D0", "Location1");
		IdNameMap.put("85D1", "Location2");
		IdNameMap.put("85D2", "Location3");
		IdNameMap.put("85D3", "Location4");
		IdNameMap.put("85D4", "Location5");
		IdNameMap.put("85C0", "OperatorName1");
		IdNameMap.put("85C1", "OperatorName2");
		IdNameMap.put("85C2", "OperatorName3");
		IdNameMap.put("85A0", "PreConfigedMessageToLM1");
		IdNameMap.put("85A1", "PreConfigedMessageToLM2");
		IdNameMap.put("85A2", "PreConfigedMessageToLM3");
		IdNameMap.put("85A3", "PreConfigedMessageToLM4");
		IdNameMap.put("85A4", "PreConfigedMessageToLM5");
		IdNameMap.put("A0A1", "DateTime");
		IdNameMap.put("A032", "datalogInterval");
		IdNameMap.put("A050", "RadioUpdateRate");
		IdNameMap.put("85CB", "MandownTimeout");
		IdNameMap.put("85CD", "MandownIdleTime");
		IdNameMap.put("85CC", "MandownSensitivity");
		IdNameMap.put("857A", "Password");
		IdNameMap.put("857B", "EnableConfigPassword");
		IdNameMap.put("857C", "EnableSwitchOffPassword");
		IdNameMap.put("A007", "EnableCalibrationLock");
		IdNameMap.put("A006", "SafetyLock");
		IdNameMap.put("A009", "EnableForceCalibration");
		IdNameMap.put("A008", "EnableForceBump");
		IdNameMap.put("A020", "StartupMessage");
		IdNameMap.put("857E", "EnableStartupMessage");
		IdNameMap.put("8580", "SelectedLocation");
		IdNameMap.put("8581", "SelectedOperator");
		IdNameMap.put("8582", "SelectedProfile");

		// Gas based
		IdNameMap.put("A507", "GasId");
		IdNameMap.put("A040", "OperationMode");
		IdNameMap.put("858D", "FullScalRange");
		IdNameMap.put("A523", "DaysSinceLastCal");
		IdNameMap.put("A533", "DaysSinceLastBump");
		IdNameMap.put("A522", "LastCalDate");
		IdNameMap.put("A532", "LastBumpDate");
		IdNameMap.put("A505", "LastCalFailFlag");
		IdNameMap.put("A506", "LastBumpFailFlag");
		
		// grouped by Language
		IdNameMap.put("9331", "Language");
		
		// grouped by Display
		IdNameMap.put("8520", "DateFormat");
		IdNameMap.put("8521", "TimeFormat");
		IdNameMap.put("85CA", "EnableMandownFeature");
		IdNameMap.put("8523", "BacklightTimeout");
		IdNameMap.put("8522", "ConfidenceBeepFlashInterval");
		IdNameMap.put("8527", "IntelliFlashInterval");
		IdNameMap.put("8524", "EnableWirelessModeSelection");
		IdNameMap.put("8525", "ShowTime");
		
		// grouped by sensor Config

		IdNameMap.put("A500", "Enable");
		IdNameMap.put("A504", "TWAMethod");
		IdNameMap.put("A540", "STELPeriod");
		IdNameMap.put("A548", "TWAPeriod");
		IdNameMap.put("A502", "LowAlarmAcknowledgement");
		IdNameMap.put("A521", "CalInterval");
		IdNameMap.put("A501", "AutoZero");
		IdNameMap.put("A520", "CalGasConcentration");
		IdNameMap.put("A590", "BumpThreshold");
		IdNameMap.put("A591", "BumpResponseTime");
		IdNameMap.put("A570", "BumpInterval");
		IdNameMap.put("A55D", "CalReminder");
		IdNameMap.put("A560", "O2208base");
		// grouped by wireless config
		IdNameMap.put("8533", "DHCP");
		
		IdNameMap.put("8530", "StaticIPAddress");
		IdNameMap.put("8531", "SubnetMask");
		IdNameMap.put("8532", "Gateway");
		IdNameMap.put("8549", "ScanChannelList");
		IdNameMap.put("8537", "SecurityMode");
		IdNameMap.put("8538", "SecurityKey");
		IdNameMap.put("8536", "ESSID");
		IdNameMap.put("8543", "LocationAnchorSSID");
		IdNameMap.put("8545", "EnableRSSIAveraging");

		IdNameMap.put("8540", "LMIPAddress");
		IdNameMap.put("8542", "LMUDPPort");
		IdNameMap.put("8547", "ScanType");
		IdNameMap.put("8539", "ChannelDwellTime");
		IdNameMap.put("8548", "ScanIterations");
		IdNameMap.put("854A", "FTPServerIP");
				
		// Adds profile settings under ids starting with "86", e.g. "8683" for ProfileName.
		populateProfileICAPs("86");
		
		NameIDMap = new HashMap<String, String>();
		for (String key : IdNameMap.keySet()) {
			NameIDMap.put(IdNameMap.get(key), key);
		}
		// map with gas
		gasMap.add("Enable");
		gasMap.add("TWAMethod");
		gasMap.add("STELPeriod");
		gasMap.add("TWAPeriod");
		gasMap.add("LowAlarmAcknowledgement");
		gasMap.add("CalInterval");
		gasMap.add("AutoZero");
		gasMap.add("CalGasConcentration");
		gasMap.add("BumpThreshold");
		gasMap.add("BumpResponseTime");
		gasMap.add("BumpInterval");
		gasMap.add("CalReminder");
		gasMap.add("Alarm1SetPoint");
		gasMap.add("Alarm2SetPoint");
		gasMap.add("Alarm1Type");
		gasMap.add("Alarm2Type");
		gasMap.add("TWASetPoint");
		gasMap.add("STELSetPoint");
		
		gasMap.add("O2208base");
	}
	

	private void populateProfileICAPs(String profileICAP) {
		IdNameMap.put(profileICAP + "83", "ProfileName");
		IdNameMap.put(profileICAP + "87", "EnableBeepPerKeyPress");
		IdNameMap.put(profileICAP + "B6", "DefaultOperationMode");
		IdNameMap.put(profileICAP + "0A", "EnableConfidenceBeep");
		IdNameMap.put(profileICAP + "0E", "EnableConfidenceFlash");
		IdNameMap.put(profileICAP + "96", "EnableWiFi");
		IdNameMap.put(profileICAP + "05", "EnableLatchingAlarm");
		IdNameMap.put(profileICAP + "50", "Alarm1SetPoint");
		IdNameMap.put(profileICAP + "51", "Alarm2SetPoint");
		IdNameMap.put(profileICAP + "52", "Alarm1Type");
		IdNameMap.put(profileICAP + "53", "Alarm2Type");
		IdNameMap.put(profileICAP + "57", "TWASetPoint");
		IdNameMap.put(profileICAP + "58", "STELSetPoint");
	}
			
	/**
	 * Reads the file as US-ASCII text into a buffer sized from the file length and parses it as
	 * one configuration; the stream is closed in finally, and a failure to close is only logged.
	 */
	public Map<String, String> parseConfig(String fileName) throws Exception {
		BufferedInputStream bufferedInputStream = null;
		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(fileName));
			int length = (int) new File(fileName).length();
			byte[] bytes = new byte[length];
			bufferedInputStream.read(bytes);
			return parseConfigInputString(new String(bytes, "US-ASCII"));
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
	 * Same as parseConfig, but parses the text as dock text with one line per gas.
	 */
	public Map<String, String> parseDockConfig(String fileName) throws Exception {
		BufferedInputStream bufferedInputStream = null;
		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(fileName));
			int length = (int) new File(fileName).length();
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
	 * Encodes the settings for gasName, prefixes the '<CONFIG USER>' header and writes them to
	 * Connex1Config.bwt under the python.output.directory property, returning that path. The
	 * TreeMap copy leaves the caller's map unchanged.
	 */
	public String mapToFile(Map<String, String> map,String gasName) throws ParseException, IOException {
		String icapString = convertMapToConfigString(new TreeMap<String, String>(map), gasName);
		icapString = "<CONFIG USER>" + icapString;
		String file = new StringBuilder().append(Util.getApplicationProperties("python.output.directory")).append("//").append(Connex1ConfigFileName).toString(); 
		FileWriter fileWriter = null;
		try{
			fileWriter = new FileWriter(file);
			fileWriter.write(icapString);
		} finally {
			if (fileWriter != null)
				try {
					fileWriter.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
		}		
		return file;
	}

	/**
	 * Writes dock text to a '.cof' file under the python.output.directory property, named by
	 * Devices.getShortText, and returns its path.
	 */
	public String mapToDockFile(Map<String, String> map) throws ParseException, IOException {
		String file = new StringBuilder().append(Util.getApplicationProperties("python.output.directory")).append("//").append(Devices.getShortText(Devices.C1)).append(".").append("cof").toString();
		return mapToLocalDockFile(map, file);
	}

	/**
	 * Converts map before opening the file, so a conversion error leaves the file untouched;
	 * returns fileName.
	 */
	public String mapToLocalDockFile(Map<String, String> map, String fileName) throws ParseException, IOException  {
		String convertMapToDockConfigString = convertMapToDockConfigString(map);
		BufferedWriter fileWriter = null;
		try {
			fileWriter = new BufferedWriter(new FileWriter(fileName));
			fileWriter.write(convertMapToDockConfigString);
		} finally {
			if (fileWriter != null)
				try {
					fileWriter.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
		}
		
		return fileName;
	}

	/**
	 * Same output as mapToLocalDockFile, but returns nothing.
	 */
	public void mapDockSettingToDockFile(Map<String, String> map, String fileName) throws ParseException, IOException  {
		String convertMapToDockConfigString = convertMapToDockConfigString(map);
		BufferedWriter fileWriter = null;
		try {
			fileWriter = new BufferedWriter(new FileWriter(new File(fileName)));
			fileWriter.write(convertMapToDockConfigString);
		} finally {
			if (fileWriter != null)
				try {
					fileWriter.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
		}
	}
}
