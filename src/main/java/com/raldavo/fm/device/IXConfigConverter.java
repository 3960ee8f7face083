/*
 * Converts device configuration between the semicolon-separated ICAP string of hex id=value pairs
 * and a name-keyed map of display values, in both directions. Reading goes from
 * parseConfigInputString to postProcessMap, which turns decoded ids into names, adds derived unit
 * and LEL-by-volume entries, and resolves selection indices to names. Writing goes from
 * convertMapToConfigString to preProcessMap, which undoes those derivations, and then to
 * mapToICAP, which encodes each profile segment. The constructor's init call fills the shared id
 * tables, and every conversion method reads them. parseConfig and mapToFile wrap the two
 * directions with file reading and writing.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.bwir.ix.IXSetDateTime;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.DecoderException;
import org.apache.log4j.Logger;

public class IXConfigConverter {

	/**
	 * Written to only when closing the input stream or file writer fails in parseConfig or
	 * mapToFile.
	 */
	Logger						log					= Logger.getLogger("IXConfigConverter");

	/**
	 * Supplies the localized display strings that init stores as the readable side of the type
	 * code tables.
	 */
	protected final ResourceLocator	databaseMessageResource	= MessageResourceFactory.getDatabaseMessageResource();
	/**
	 * Hex ICAP id to map name, filled in init; a name with an underscore carries its gas or sensor
	 * group as the first segment, for example CO_Enable.
	 */
	private Map<String, String> IdNameMap;
	/**
	 * Inverse of IdNameMap, plus four by-volume alias names that share the ids of the percent-LEL
	 * alarm set points.
	 */
	private Map<String, String> NameIDMap;
	/**
	 * The id sets below choose the codec for each id; parseConfigInputString tests string, ascii,
	 * date, float, firmware and then typeMap, while mapToICAP tests string, date, float, ascii and
	 * then the numeric branch.
	 */
	private Set<String>			stringValue;
	/**
	 * Collects the ascii, type, date and firmware ids plus 928D, 9280, 9281, 9282 and UseStandard.
	 */
	private Set<String>			runTimeValue;
	private Set<String>			asciiStringValue;
	private Set<String>			firmwareVersion;
	private Set<String>			dateValue;
	private Set<String>			floatValue;
	/**
	 * Prefix of the profile whose ids are being read during a parse: empty for general settings,
	 * then Profile1_ or Profile2_ after a 93B0 entry.
	 */
	private String				profile;
	/**
	 * Maps a type id to its own table of numeric code to display string; parsing looks up by code
	 * and typeCode searches by display string for writing.
	 */
	private HashMap<String, Map<String, String>>	typeMap;
	private boolean fromDevice;

	/**
	 * Splits the input on ";" and each pair on "=", decodes each known id according to the set it
	 * belongs to, stores it under the current profile prefix plus its name, and hands the map to
	 * postProcessMap; the LinkedHashMap keeps input order.
	 */
	public Map<String, String> parseConfigInputString(String input) throws IOException, DecoderException, FMApplicationException {
		profile = "";
		HashSet<String> generalIdSet = new HashSet<String>();
		HashSet<String> profile1IdSet = new HashSet<String>();
		HashSet<String> profile2IdSet = new HashSet<String>();

		Map<String, String> map = new LinkedHashMap<String, String>();
		String[] idAndValuePair = input.split(";");

		// construct config hash map from ICAP
		for (int i = 0; i < idAndValuePair.length; i++) {
			if (idAndValuePair[i] != null) {
				// A pair without exactly one "=" yields an empty value, so "9271=" and "9271=a=b"
				// both store "" for 9271.
				String[] split = idAndValuePair[i].split("=");
				String id = split[0];
				String value = "";
				if (split.length == 2)
					value = split[1];

				// for computing the common ids for both profile1 and profile2
				if (profile.length() == 0)
					generalIdSet.add(id);
				else if (profile.equals("Profile1_"))
					profile1IdSet.add(id);
				else
					profile2IdSet.add(id);

				// set the profile context
				if (id.equals("93B0")) {
					// 93B0 only sets the prefix for the ids that follow and is not stored itself.
					// The profile field is reset at the start of each call.
					if (value.equals("1"))
						profile = "Profile1_";
					else
						profile = "Profile2_";
					continue;
				}

				// retrieve config from ICAP and populate into map
				if (IdNameMap.containsKey(id)) {
					if (stringValue.contains(id)) { // string
						// Plain string ids keep the raw value unchanged.
						map.put(profile + IdNameMap.get(id), value);
					} else if (asciiStringValue.contains(id)) { // ASCII
						// string
						map.put(profile + IdNameMap.get(id), AppUtil.stringToDecodedAsciiStringArray(value));
					} else if (dateValue.contains(id)) { // date
						// Date entries are stored without the profile prefix; 929B is decoded by
						// IXSetDateTime and the other date ids by AppUtil.
						if (id.equals("929B"))
							map.put(IdNameMap.get(id), new IXSetDateTime().getDateFromHexEncodedNTPBytes(value));
						else
							map.put(IdNameMap.get(id), AppUtil.getDateFromHexEncodedNTPBytes(value));
					} else if (floatValue.contains(id)) { // float
						// FFFFFFFF is skipped, so the name is absent from the map rather than
						// holding a decoded number.
						if (!value.equals("FFFFFFFF"))
							map.put(profile + IdNameMap.get(id), AppUtil.convertHexEncodedCFloatToString(value));
					} else if (firmwareVersion.contains(id)) { // firmware version
						map.put(profile + IdNameMap.get(id), Util.convertHexToFirmwareRevision(value));
					} else if (typeMap.keySet().contains(id)) {
						// type
						map.put(profile + IdNameMap.get(id), typeMap.get(id).get(AppUtil.getUnsignedIntFromByte(value)));
					} else {
						// numerical value
						map.put(profile + IdNameMap.get(id), AppUtil.getUnsignedIntFromByte(value));
					}

				}
			}
		}

		// add the profile id(s) into the general id set
		if (profile1IdSet.size() > profile2IdSet.size()) {
			generalIdSet.addAll(profile2IdSet);
		} else {
			generalIdSet.addAll(profile1IdSet);
		}

		Set<String> keySet = new HashSet<String>(IdNameMap.keySet());
		keySet.removeAll(runTimeValue);
		
		// post-process config map
		return postProcessMap(map);

	}


	/**
	 * Derives display-only entries from the decoded map and rewrites index values as names; the
	 * argument is changed in place and returned, and later steps rely on the keys renamed by
	 * earlier ones.
	 */
	private Map<String, String> postProcessMap(Map<String, String> map) {
		//post process the boolean values, reverse its value
		//post process the gas type values and set point values, add mgPerM3 suffix where necessary
		Map<String,String> newMap = new LinkedHashMap<>(map);
		// Iterates a copy because map gains new keys inside the loop, and adding keys to a
		// LinkedHashMap while iterating its own key set throws ConcurrentModificationException.
		for(String key : newMap.keySet()){
			//generate the gas set point
			if(key.endsWith("SetPoint")){
				String [] split = key.split("_");
				if(split.length > 2){
					// For Profile1_CO_Alarm1SetPoint this gives Profile1_CO_MgPerM3; a flag of "1"
					// adds Profile1_CO_Alarm1SetPointMgM3, and any other flag adds
					// Profile1_CO_Alarm1SetPointPPM with the same value. Unprefixed keys such as
					// HeatIndexAlarmSetPoint split into one part and are skipped.
					String mgm3key = split[0] + "_"+ split[1] + "_" + "MgPerM3";
					if(newMap.containsKey(mgm3key)){
						String mgm3Flag = newMap.get(mgm3key);
						if(mgm3Flag.equals("1")){
							map.put(key + "MgM3", newMap.get(key));
						}else{
							map.put(key + "PPM", newMap.get(key));
						}
					}
				}
			}
			
			//revert boolean value
			if(key.endsWith("_Enable")){
				// Enable flags are inverted here and inverted again in preProcessMap, so a value
				// read and written back keeps its encoding.
				map.put(key, revertBoolean(newMap.get(key)));
			}
		}
		
		//generate the LEL alarm setpoints
		generateTheLELAlarmSetpoints("Profile1", "LEL","PercentLELAlarm1SetPoint","PercentLELAlarm1SetPointByVol", map);
		generateTheLELAlarmSetpoints("Profile1", "LEL","PercentLELAlarm2SetPoint","PercentLELAlarm2SetPointByVol", map);
		generateTheLELAlarmSetpoints("Profile1", "IRLEL","PercentLELAlarm1SetPoint","PercentLELAlarm1SetPointByVol", map);
		generateTheLELAlarmSetpoints("Profile1", "IRLEL","PercentLELAlarm2SetPoint","PercentLELAlarm2SetPointByVol", map);
		generateTheLELAlarmSetpoints("Profile2", "LEL","PercentLELAlarm1SetPoint","PercentLELAlarm1SetPointByVol", map);
		generateTheLELAlarmSetpoints("Profile2", "LEL","PercentLELAlarm2SetPoint","PercentLELAlarm2SetPointByVol", map);
		generateTheLELAlarmSetpoints("Profile2", "IRLEL","PercentLELAlarm1SetPoint","PercentLELAlarm1SetPointByVol", map);
		generateTheLELAlarmSetpoints("Profile2", "IRLEL","PercentLELAlarm2SetPoint","PercentLELAlarm2SetPointByVol", map);
		
		// Placeholders so these keys exist in the map even though no id produces them.
		map.put("Profile1_LEL_CorrectionFactors", "");
		map.put("Profile2_LEL_CorrectionFactors", "");
		map.put("Profile1_PID_CorrectionFactors", "");
		map.put("Profile2_PID_CorrectionFactors", "");
		map.put("Profile1_PID_AlarmSetPointForSelectedGases", "");
		map.put("Profile2_PID_AlarmSetPointForSelectedGases", "");
		
		// Joins the five locations with commas into Locations; StringBuffer.append of a null
		// String appends the text "null", so a missing location still keeps its slot.
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(map.get("Location1"));
		stringBuffer.append(",");
		stringBuffer.append(map.get("Location2"));
		stringBuffer.append(",");
		stringBuffer.append(map.get("Location3"));
		stringBuffer.append(",");
		stringBuffer.append(map.get("Location4"));
		stringBuffer.append(",");
		stringBuffer.append(map.get("Location5"));
		map.put("Locations", stringBuffer.toString());
		
		stringBuffer = new StringBuffer();
		stringBuffer.append(map.get("Profile1_ProfileName"));
		stringBuffer.append(",");
		stringBuffer.append(map.get("Profile2_ProfileName"));
		map.put("Profiles", stringBuffer.toString());
		
		// Each Selected value is a zero-based index into a comma list, so Locations "A,B,C,D,E"
		// with SelectedLocation "2" gives "C"; once SelectedLocation is present, SelectedOperator
		// and SelectedProfile must be present too, since Integer.valueOf(null) throws
		// NumberFormatException.
		if(map.containsKey("SelectedLocation")){
			int index = Integer.valueOf(map.get("SelectedLocation")).intValue();
			String string = map.get("Locations");
			map.put("SelectedLocation", string.split(",")[index]);
			
			index = Integer.valueOf(map.get("SelectedOperator")).intValue();
			string = map.get("OperatorsName");
			map.put("SelectedOperator", string.split(",")[index]);
			
			index = Integer.valueOf(map.get("SelectedProfile")).intValue();
			string = map.get("Profiles");
			map.put("SelectedProfile", string.split(",")[index]);
		}
		
		// Codes 0, 1 and 2 become Standard, Safe and Stealth; any other code stores null under the
		// key.
		String index = map.get("SelectedOperationMode");
		if(index != null){
			HashMap<String, String> operationModeIndexMap = new HashMap<String, String>();
			operationModeIndexMap.put("0", "Standard");
			operationModeIndexMap.put("1", "Safe");
			operationModeIndexMap.put("2", "Stealth");
			map.put("SelectedOperationMode",operationModeIndexMap.get(index));
		}
		
		//remove the profile prefix for common settings
		HashMap<String, String> hashMap = new HashMap<String, String>(map);
		// Renames three-part keys to drop the profile, so Profile1_LEL_Enable becomes LEL_Enable,
		// while set points and alarm types such as Profile1_LEL_PercentLELAlarm1Type keep it;
		// entries of both profiles with the same suffix land on one key, so only one value
		// remains.
		for(String key : hashMap.keySet()){
			String[] split = key.split("_");
			if(split.length == 3 && (split[2].indexOf("SetPoint") < 0)){
				if(!(split[2].indexOf("Type") >= 0 && split[2].indexOf("Alarm") >=0 )){
				String value = map.get(key);
				map.remove(key);
				map.put(split[1]+ "_"+ split[2], value);
				}	
			}
		}
		
		//compute the selected gas index
		if(map.containsKey("SelectedFLMGas")){
			// Reads LEL_CorrectionFactorsGasName and PID_CorrectionFactorsGasName without a
			// profile prefix, which exist only after the renaming loop above; the index picks a
			// name from the comma list as for locations.
			int selectIndex = Integer.valueOf(map.get("SelectedFLMGas")).intValue();
			String string = map.get("LEL_CorrectionFactorsGasName");
			map.put("SelectedFLMGas", string.split(",")[selectIndex]);
			
			selectIndex = Integer.valueOf(map.get("SelectedPIDGas")).intValue();
			string = map.get("PID_CorrectionFactorsGasName");
			map.put("SelectedPIDGas", string.split(",")[selectIndex]);
		}
		
		
		//process PH3 safety factor
		String safetyFactorKey = "PH3_CalibratePH3SensorWithH2S";
		String safetyFactorValue = map.get(safetyFactorKey);
		if(safetyFactorValue != null){
			// Maps the stored factor to a flag, so 2.25 becomes "1" and 1.0 becomes "0";
			// preProcessMap turns "1" back into 2.25 and anything else into 1.0.
			Double safetyFactor = Double.valueOf(safetyFactorValue);
			//safe factor = 2.25 enabled
			if(safetyFactor > 2.0){
				map.put(safetyFactorKey, "1");
			}else{
				map.put(safetyFactorKey, "0");
			}
		}
		
		return map;
	}

	/**
	 * Fills whichever of the percent-LEL and by-volume set points the device did not hold; nothing
	 * happens when the LELByVolumnCH4 flag is absent. When the flag is present the LELStandard and
	 * alarm values must be too, because Double.valueOf(null) throws NullPointerException. With
	 * flag "1", value 2.5 and standard 5.0, ByVol gets 2.5 and the LEL point becomes 2.5*50/5.0 =
	 * 25.0; with any other flag, value 10 and standard 5.0, ByVol becomes 10*5.0/50 = 1.0.
	 */
	private void generateTheLELAlarmSetpoints(String profile,String sensor,String alarmLEL,String alarmByVol, Map<String, String> map) {
		String check = map.get(profile + "_" + sensor+"_"+"LELByVolumnCH4");
		if(check == null){
			return;
		}
		boolean lelByVolCH4 = (check.equals("1"));
		String value = map.get(profile + "_" + sensor+"_"+alarmLEL);
		double lelStandard = Double.valueOf(map.get(profile + "_" + sensor +"_"+"LELStandard"));
		if(lelByVolCH4){
			map.put(profile + "_" + sensor +"_" + alarmByVol, value);
			map.put(profile + "_" + sensor +"_"+ alarmLEL, String.valueOf(
					Double.valueOf(value)*50/lelStandard));
		}else{
			map.put(profile + "_" + sensor +"_"+ alarmByVol, String.valueOf(
					Double.valueOf(value)*lelStandard/50));
		}
	}
	
	/**
	 * Both the percent-LEL and by-volume names resolve to the same id through NameIDMap, so the
	 * variant that does not match the flag is removed to leave one value per id; with flag "1" the
	 * by-volume value is the one kept.
	 */
	private void adjustTheLELAlarmSetpoints(String profile,String sensor, Map<String,String> map){
		String check = map.get(profile + "_" + sensor+"_"+"LELByVolumnCH4");
		if(check == null){
			return;
		}
		boolean lelByVolCH4 = (check.equals("1"));
		if(lelByVolCH4){
			map.remove(profile + "_" +sensor+"_"+"PercentLELAlarm1SetPoint");
			map.remove(profile + "_" +sensor+"_"+"PercentLELAlarm2SetPoint");
		}else{
			map.remove(profile + "_" +sensor+"_"+"PercentLELAlarm1SetPointByVol");
			map.remove(profile + "_" +sensor+"_"+"PercentLELAlarm2SetPointByVol");
		}
	}

	/**
	 * Convert the map --> reverse back to the ICAP strings
	 */
	public String convertMapToConfigString(Map<String, String> map) throws ParseException, UnsupportedEncodingException {
		// preProcessMap writes the PH3 key into the argument itself, so callers see that change;
		// mapToFile passes a TreeMap copy to avoid it.
		HashMap<String, String> preProcessMap = preProcessMap(map);

		// separate the map into three different sets
		HashMap<String, String> commonSettingsMap = new LinkedHashMap<String,String>();
		HashMap<String, String> profile1Map = new LinkedHashMap<String,String>();
		HashMap<String, String> profile2Map = new LinkedHashMap<String,String>();
		// Keys without "_" go to the general segment; keys starting with Profile1_ go to profile
		// 1; every other key with "_" goes to profile 2. In both profile maps the key loses
		// everything up to the first underscore.
		for(String key: preProcessMap.keySet()){
			String value = preProcessMap.get(key);
			int indexOf = key.indexOf("_");
			if(indexOf < 0){ // for common settings
				commonSettingsMap.put(key, value);
				continue;
			}else if(key.startsWith("Profile1_")){ //for Profile1
				profile1Map.put(key.substring(indexOf+1), value);
			}else{  //for Profile2
				profile2Map.put(key.substring(indexOf+1), value);
			}
		}
	
		StringBuffer buffer = new StringBuffer();
		// (1) first compose the common setting map into ICAP string
		buffer.append(mapToICAP(commonSettingsMap,0));
		buffer.append(";");
		
		// (2) process the profile 1 specific settings
		buffer.append(mapToICAP(profile1Map,1));
		buffer.append(";");

		// (3) process the profile 2 specific settings
		buffer.append(mapToICAP(profile2Map,2));
		return buffer.toString();
	}

	/**
	 * Convert a single config map corresponding to a particular profile to ICAP string
	 * @param map
	 * @param profile 0 = general, 1= profile1, 2 = profile2
	 * @throws ParseException 
	 */
	public String mapToICAP(Map<String, String> map, int profile) throws ParseException {
		// Looks up each name's id, encodes the value with the codec of the id's set, and joins the
		// pairs with ";"; names without an id and null values are left out.
		StringBuffer buffer = new StringBuffer();
		
		if(profile > 0){
		      // A profile segment starts with 93B0=1 or 93B0=2, the selector that
		      // parseConfigInputString reads to apply the profile prefix to the ids that follow.
		      buffer.append("93B0="+ String.valueOf(profile)+";");
		}
		

		int i=0;
		for (String key : map.keySet()) {

			String id = NameIDMap.get(key);
			String value = map.get(key);
			if (id == null || value ==null) {
				continue;
			}
			i++;
			// The counter increases for each pair that has both an id and a value, including ones
			// skipped later, and the selector is repeated at counts 20, 40 and so on; general
			// settings never get one.
			if(i%20 == 0 && profile > 0){
				buffer.append("93B0="+ String.valueOf(profile)+";");
			}

			if (stringValue.contains(id)) {
				buffer.append(id+ "=" + value);
			}else if (dateValue.contains(id)){
				Calendar instance = Calendar.getInstance();
				// Dates are parsed from display text with Util.parseDateString and re-encoded
				// through a Calendar in IXSetDateTime.
				instance.setTime(Util.parseDateString(value));
				buffer.append(id+ "=" + new IXSetDateTime(instance).getICAPDate());
			} else if ( floatValue.contains(id)) {
				if(value.length() > 0){
					// Empty float values add no pair; the separator below is still appended.
					buffer.append(id+ "=" + AppUtil.convertStringToCFloat(value));
				} 
			} else if (asciiStringValue.contains(id)) {
				buffer.append(id+ "=" + value);
			} else {
				// Empty numeric values and firmware versions are skipped entirely, separator included.
				if(value.length() <= 0 || firmwareVersion.contains(id)){
					continue;
				}
				if (typeMap.containsKey(id)) {
					// Type ids turn a display string back into its numeric code before integer
					// encoding.
					value = typeCode(id, value);
				}
				// AppUtil.encodeInt receives the decimal text that getUnsignedIntFromByte produced
				// on reading.
				buffer.append(id+ "=" + AppUtil.encodeInt(value));
			}
			
			buffer.append(";");
		}
		
		String string = buffer.toString();
		if(string.length() > 0){
			// Drops the final character, which is the ";" appended after the last written pair.
			string = string.substring(0, string.length()-1);
		}
		
		return string;
	}

	
	/**
	 * Preprocess the values for boolean and gas values
	 */
	private HashMap<String, String> preProcessMap(Map<String, String> map){
		
		//handle the PH3 safety factor
		String safetyFactor = "PH3_CalibratePH3SensorWithH2S";
		// Turns the PH3 flag back into the factor: "1" becomes 2.25 and any other value becomes
		// 1.0.
		String enableSafetyFactor = map.get(safetyFactor);
		if(enableSafetyFactor !=null){
			if(enableSafetyFactor.equals("1")){
				map.put(safetyFactor, "2.25");
			}else{
				map.put(safetyFactor, "1.0");
			}
		}
		
		//build up the gas set (Profile1, Profile2)
		HashSet<String> gasSet = new HashSet<String>();
		// Groups whose settings are copied into both profiles; the match is on the first
		// underscore-separated segment of a key.
		gasSet.add("CO");
		gasSet.add("O2");
		gasSet.add("LEL");
		gasSet.add("IRLEL");
		gasSet.add("H2S");
		gasSet.add("LowRangeH2S");
		gasSet.add("SO2");
		gasSet.add("LowRangeSO2");
		gasSet.add("PH3");
		gasSet.add("PID");
		gasSet.add("ExternalChannel");
		
		//temp hash map
		HashMap<String, String> hashMap = new HashMap<String,String>();
		//duplicate and add the entries for Profile1 and Profile2;
		for(String key : map.keySet()){
			String[] split = key.split("_");
			// CO_Enable becomes Profile1_CO_Enable and Profile2_CO_Enable with the same value;
			// keys that are already prefixed, such as Profile1_CO_Alarm1SetPointPPM, start with
			// Profile1 and are copied unchanged.
			if(gasSet.contains(split[0])){
				hashMap.put("Profile1_"+key, map.get(key));
				hashMap.put("Profile2_"+key, map.get(key));
			}else{
				hashMap.put(key, map.get(key));
			}
		}
		
		
		
		//process the gas type value, if mgm3 value == 1 (mgm3) = 0(ppm)		
		Map<String,String> newMap = new HashMap<>(hashMap);
		// Reads from the copy so that values written into hashMap inside the loop are not read
		// back by later iterations.
		for(String key : newMap.keySet()){
			if(key.endsWith("_MgPerM3")){
				String value = newMap.get(key);
				String [] split = key.split("_");
				// For Profile2_SO2_MgPerM3 the prefix is Profile2_SO2_, and a flag of "1" picks
				// the MgM3 variants of the four set points while any other flag picks the PPM
				// variants.
				String deviceKey = split[0] + "_" + split[1] + "_";
				String alarm1setpoint = deviceKey + "Alarm1SetPoint";
				String alarm2setpoint = deviceKey + "Alarm2SetPoint";
				String twasetpoint = deviceKey + "TWASetPoint";
				String stelsetpoint = deviceKey + "STELSetPoint";
				String string = "";
				if(value.equals("1")){
					string = "MgM3";
				}else{
					string = "PPM";
				}
				// When the chosen variant is missing, the plain set point key gets null, and
				// mapToICAP then leaves it out.
				hashMap.put(alarm1setpoint, newMap.get(alarm1setpoint + string));
				hashMap.put(alarm2setpoint, newMap.get(alarm2setpoint + string));
				hashMap.put(twasetpoint, newMap.get(twasetpoint + string));
				hashMap.put(stelsetpoint, newMap.get(stelsetpoint + string));
			}
			
			if(key.endsWith("_Enable")){
				// Undoes the inversion applied when reading.
				hashMap.put(key, revertBoolean(newMap.get(key)));
			}
		}
		
		//drop the LEL alarm set points not matching the LEL by volume setting
		adjustTheLELAlarmSetpoints("Profile1", "LEL", hashMap);
		adjustTheLELAlarmSetpoints("Profile1","IRLEL", hashMap);
		adjustTheLELAlarmSetpoints("Profile2", "LEL", hashMap);
		adjustTheLELAlarmSetpoints("Profile2","IRLEL", hashMap);
		
		//process the profiles, profileName
		String profiles = hashMap.get("Profiles");
		// Profiles must hold two comma-separated names, and when it is present Locations must be
		// present too, since calling split on a null locations string throws NullPointerException.
		hashMap.remove("Profiles");
		if(profiles != null){
			String[] split = profiles.split(",");
			hashMap.put("Profile1_ProfileName", split[0]);
			hashMap.put("Profile2_ProfileName", split[1]);
			
			//process the Locations -> Location1...Location5
			String locations = hashMap.get("Locations");
			hashMap.remove("Locations");
			
			// A negative limit keeps trailing empty strings, so empty trailing locations keep
			// their slots.
			String [] strings = locations.split(",", -1);
			
			StringBuffer buffer = new StringBuffer();
			int j = 0;
			// The parts are grouped k at a time into Location1, Location2 and so on; with five
			// parts k = 6/5 = 1, so each part becomes its own Location entry and nothing is left
			// in the buffer.
			int k = (strings.length+1)/5;
			for(int i =1; i <= strings.length; i++){
				j = i%k;
				buffer.append(strings[i-1]);
				if(j == 0){
					String string = buffer.toString();
					hashMap.put("Location" + i/k,string);
					buffer = new StringBuffer();
				}else{
					buffer.append(",");
				}
			}
			
			String string = buffer.toString();
			if(string.length() > 0){
				// Parts left over after the last full group go to Location5, without the trailing
				// comma.
				hashMap.put("Location5",string.substring(0, string.length()-1));
			}
		}
		
		return hashMap;
	}

	/**
	 * default fromDevice = true
	 */
	public IXConfigConverter(){
		// The default constructor passes true to the constructor below.
		this(true);
	}
	
	/**
	 * Every conversion reads the tables that init builds, so both constructors end by calling it.
	 */
	public IXConfigConverter(boolean fromDevice) {
		this.fromDevice = fromDevice;
		init();
	}

	/**
	 * Reverse lookup in the type table: the first code whose display string equals value is
	 * returned, so the Wireless message for 9273 gives "1"; a value found in no entry is returned
	 * unchanged.
	 */
	private String typeCode(String id, String value) {
		for (Map.Entry<String, String> entry : typeMap.get(id).entrySet()) {
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return value;
	}

	/**
	 * "0" gives "1" and any other text gives "0"; original must not be null, because equals is
	 * called on it.
	 */
	private String revertBoolean(String original) {
		String result = "1";
		if (!original.equals("0")) {
			result = "0";
		}
		return result;
	}

	/**
	 * Builds every id set and name table; entries put later in IdNameMap replace earlier entries
	 * with the same id.
	 */
	private void init() {
		profile = "";
		runTimeValue = new HashSet<String>();
		asciiStringValue = new HashSet<String>();
		asciiStringValue.add("9290");
		asciiStringValue.add("928A");
		asciiStringValue.add("928B");
		asciiStringValue.add("928C");
		// Ascii ids are also added to runTimeValue, and the type, date and firmware ids are added
		// the same way below.
		runTimeValue.addAll(asciiStringValue);

		typeMap = new HashMap<String, Map<String,String>>();
		HashMap<String, String> wirelessTypeCodeMap = new HashMap<String, String>();
		wirelessTypeCodeMap.put("0", databaseMessageResource.getMessage("Standard"));
		wirelessTypeCodeMap.put("1", databaseMessageResource.getMessage("Wireless"));

		HashMap<String, String> deviceTypeMap = new HashMap<String, String>();
		deviceTypeMap.put("1", databaseMessageResource.getMessage("DeviceTypeMultiGasSensor"));
		deviceTypeMap.put("2", databaseMessageResource.getMessage("DeviceTypeMultiGasSensorFixed"));
		deviceTypeMap.put("10", databaseMessageResource.getMessage("DeviceTypeSingleGasSensor"));
		deviceTypeMap.put("11", databaseMessageResource.getMessage("DeviceTypeSingleGasSensorFixed"));

		typeMap.put("9273", wirelessTypeCodeMap);
		typeMap.put("9272", deviceTypeMap);
		runTimeValue.addAll(typeMap.keySet());

		stringValue = new HashSet<String>();
		stringValue.add("9271");
		stringValue.add("9274");
		stringValue.add("9275");
		stringValue.add("9260");
		stringValue.add("9261");
		stringValue.add("9262");
		stringValue.add("9263");
		stringValue.add("9264");
		stringValue.add("9279");
		stringValue.add("927F");
		stringValue.add("9283");
		stringValue.add("9284");

		stringValue.add("9383");
		stringValue.add("D06A");
		stringValue.add("526D");

		dateValue = new HashSet<String>();
		dateValue.add("9276");
		dateValue.add("9277");
		dateValue.add("929B");
		dateValue.add("928E");
		dateValue.add("928F");
		dateValue.add("92B0");
		dateValue.add("92B1");
		dateValue.add("92B2");
		runTimeValue.addAll(dateValue);
		runTimeValue.add("928D");

		floatValue = new HashSet<String>();
		floatValue.add("928D");
		floatValue.add("939A");
		// Each call adds the six set point and gas level ids of one toxic gas to the float set;
		// for "55" that is 5556, 5554, 5550, 5551, 5557 and 5558, the same suffixes
		// populateToxicICAPs names as bump gas, cal gas, alarm 1, alarm 2, TWA and STEL.
		mapToxicGasFloatingPoint("55");
		mapToxicGasFloatingPoint("56");
		mapToxicGasFloatingPoint("58");
		mapToxicGasFloatingPoint("57");
		mapToxicGasFloatingPoint("54");
		mapToxicGasFloatingPoint("5B");
		mapToxicGasFloatingPoint("7B");
		floatValue.add("5B68");
		floatValue.add("D036");
		floatValue.add("D136");
		floatValue.add("D054");
		floatValue.add("D154");
		floatValue.add("D055");
		floatValue.add("D155");
		floatValue.add("D056");
		floatValue.add("D156");
		floatValue.add("D050");
		floatValue.add("D150");
		floatValue.add("D059");
		floatValue.add("D159");
		floatValue.add("D051");
		floatValue.add("D151");
		floatValue.add("D05A");
		floatValue.add("D15A");
		floatValue.add("D06B");
		floatValue.add("526E");
		floatValue.add("5065");
		floatValue.add("5054");
		floatValue.add("5055");
		floatValue.add("5056");
		floatValue.add("5086");

		floatValue.add("5050");
		floatValue.add("5051");
		floatValue.add("5059");
		floatValue.add("505A");
		floatValue.add("5254");
		floatValue.add("5256");
		floatValue.add("5280");
		floatValue.add("5281");
		floatValue.add("5283");
		floatValue.add("5282");
		floatValue.add("92B3"); 
		floatValue.add("9236");

		firmwareVersion = new HashSet<String>();
		firmwareVersion.add("9292");
		firmwareVersion.add("929A");
		firmwareVersion.add("9293");
		firmwareVersion.add("929D");
		firmwareVersion.add("929E");
		runTimeValue.addAll(firmwareVersion);
		runTimeValue.add("9282");
		runTimeValue.add("9281");
		runTimeValue.add("9280");

		// UseStandard is both its own id and its own name, so it passes through the converter
		// under that key.
		runTimeValue.add("UseStandard");

		IdNameMap = new HashMap<String, String>();

		IdNameMap.put("9271", "OwnerName");
		IdNameMap.put("9290", "SerialNumber");

		IdNameMap.put("9272", "DeviceType");
		IdNameMap.put("92B3", "HeatIndexAlarmSetPoint");
		IdNameMap.put("92B4", "HeatIndexAlarmType");
		IdNameMap.put("9273", "WirelessType");

		IdNameMap.put("929A", "SensorMCUFirmwareVersion");
		IdNameMap.put("929D", "RadioKernelVersion");
		IdNameMap.put("929E", "RadioFileSystemVersion");
		IdNameMap.put("9292", "GasMCUFirmwareVersion");
		IdNameMap.put("9293", "RadioApplicationFirmwareVersion");

		IdNameMap.put("9276", "ManufactureDate");
		IdNameMap.put("9277", "ActivationDate");
		IdNameMap.put("9274", "DistributorName");
		IdNameMap.put("9275", "DistributorContactInfo");
		IdNameMap.put("9260", "Location1");
		IdNameMap.put("9261", "Location2");
		IdNameMap.put("9262", "Location3");
		IdNameMap.put("9263", "Location4");
		IdNameMap.put("9264", "Location5");
		IdNameMap.put("9279", "OperatorsName");
		IdNameMap.put("929B", "DateTime");

		IdNameMap.put("9232", "datalogInterval");
		IdNameMap.put("9236", "LogThreshold");

		IdNameMap.put("927A", "Password");
		IdNameMap.put("927B", "EnableConfigPassword");
		IdNameMap.put("927C", "EnableSwitchOffPassword");

		IdNameMap.put("927D", "DefaultProfiles");

		IdNameMap.put("9207", "EnableCalibrationLock");
		IdNameMap.put("9206", "EnableFaultProtectionLock");
		IdNameMap.put("9209", "EnableForceCalibration");
		IdNameMap.put("9208", "EnableForceBump");

		IdNameMap.put("927F", "StartupMessage");
		IdNameMap.put("927E", "EnableStartupMessage");


		IdNameMap.put("9280", "SelectedLocation");
		IdNameMap.put("9281", "SelectedOperator");
		IdNameMap.put("9282", "SelectedProfile");
		IdNameMap.put("9287", "SelectedOperationMode");
		IdNameMap.put("92B6", "SelectedFLMGas");
		IdNameMap.put("92B7", "SelectedPIDGas");
		
		IdNameMap.put("9283", "AttendantMessages");
		IdNameMap.put("9284", "EntrantMessages");
		IdNameMap.put("928B", "SensorSerialNumbers");
		IdNameMap.put("928A", "EnabledGases");

		IdNameMap.put("928C", "MeasurementUnit");
		IdNameMap.put("928D", "FullScalRange");
		IdNameMap.put("928E", "SensorExpirationDate");
		IdNameMap.put("928F", "SensorManufactureDate");
		IdNameMap.put("92B0", "InstallDate");
		IdNameMap.put("92B1", "LastCalDate");
		IdNameMap.put("92B2", "LastBumpDate");

		IdNameMap.put("9250", "DateFormat");
		IdNameMap.put("9251", "TimeFormat");
		IdNameMap.put("9252", "TemperatureUnit");

		IdNameMap.put("9383", "ProfileName");
		IdNameMap.put("9384", "BacklitColor");

		IdNameMap.put("9253", "BacklightTimeout");
		IdNameMap.put("9233", "ConfidenceBeepFlashInterval");
		IdNameMap.put("9387", "EnableBeepPerKeyPress");
		IdNameMap.put("9231", "Language");

		IdNameMap.put("9265", "DefaultLocations");
		IdNameMap.put("9266", "DefaultOperatorsName");

		IdNameMap.put("9254", "EnableWirelessModeSelection");
		IdNameMap.put("938F", "EnableOperationModeSelection");
		IdNameMap.put("9255", "EnableFlammableMenu");
		IdNameMap.put("9256", "EnablePIDMenu");
		IdNameMap.put("9257", "ShowEnvironmentalValues");
		IdNameMap.put("9258", "ShowTime");

		IdNameMap.put("9393", "EnableAudibleAlarm");
		IdNameMap.put("9394", "EnableVisualAlarm");
		IdNameMap.put("9395", "EnableViberatingAlarm");
		IdNameMap.put("930A", "EnableConfidenceBeep");
		IdNameMap.put("930E", "EnableConfidenceFlash");
		IdNameMap.put("9396", "EnableWiFi");
		IdNameMap.put("9397", "EnableGPS");

		//extra
		IdNameMap.put("9305", "EnableLatchingAlarm");
		// 938F is already mapped to EnableOperationModeSelection above; this put replaces it, so
		// the id parses as DefaultOperationMode and only that name resolves back to 938F.
		IdNameMap.put("938F", "DefaultOperationMode");
		IdNameMap.put("9399", "ExternalChannel_ChannelSelection");
		IdNameMap.put("939A", "ExternalChannel_AlarmSetPoint");
		IdNameMap.put("939B", "ExternalChannel_AlarmType");
		
		IdNameMap.put("UseStandard", "UseStandard");

		IdNameMap.put("5B68", "PH3_CalibratePH3SensorWithH2S");

		// The two-character gas code is joined with a two-character suffix, so "56" with "03"
		// gives 5603 named LowRangeH2S_MgPerM3.
		populateToxicICAPs("56", "LowRangeH2S");
		populateToxicICAPs("55", "H2S");
		populateToxicICAPs("54", "CO");
		populateToxicICAPs("5B", "PH3");
		populateToxicICAPs("57", "LowRangeSO2");
		populateToxicICAPs("58", "SO2");
		populateToxicICAPs("7B", "Test");

		IdNameMap.put("D000", "LEL_Enable");
		IdNameMap.put("D036", "LEL_LELStandard");
		IdNameMap.put("D071", "LEL_LELByVolumnCH4");
		IdNameMap.put("D070", "LEL_CSABumpCheck");
		IdNameMap.put("D062", "LEL_TargetGas");
		IdNameMap.put("D021", "LEL_CalInterval");
		IdNameMap.put("D001", "LEL_AutoZero");
		IdNameMap.put("D054", "LEL_PercentLELCalGasConcentration");
		IdNameMap.put("D056", "LEL_PercentLELBumpGasConcentration");
		IdNameMap.put("D084", "LEL_BumpThreshold");
		IdNameMap.put("D085", "LEL_BumpResponseTime");
		IdNameMap.put("D031", "LEL_BumpInterval");
		IdNameMap.put("D05D", "LEL_PercentLELCalReminder");
		IdNameMap.put("D063", "LEL_CalGasType");
		IdNameMap.put("D050", "LEL_PercentLELAlarm1SetPoint");
		IdNameMap.put("D052", "LEL_PercentLELAlarm1Type");
		IdNameMap.put("D051", "LEL_PercentLELAlarm2SetPoint");
		IdNameMap.put("D053", "LEL_PercentLELAlarm2Type");

		IdNameMap.put("D06A", "LEL_CorrectionFactorsGasName");
		IdNameMap.put("D06B", "LEL_CorrectionFactorsValues");
		IdNameMap.put("D06C", "LEL_CorrectionFactorsEnabled");

		// IR LEL (D100 - D185)
		IdNameMap.put("D100", "IRLEL_Enable");
		IdNameMap.put("D15F", "IRLEL_OperationMode");
		IdNameMap.put("D136", "IRLEL_LELStandard");
		IdNameMap.put("D171", "IRLEL_LELByVolumnCH4");
		IdNameMap.put("D170", "IRLEL_CSABumpCheck");
		IdNameMap.put("D121", "IRLEL_CalInterval");
		IdNameMap.put("D101", "IRLEL_AutoZero");
		IdNameMap.put("D154", "IRLEL_PercentLELCalGasConcentration");
		IdNameMap.put("D155", "IRLEL_PercentVolCalGasConcentration");
		IdNameMap.put("D131", "IRLEL_BumpInterval");
		IdNameMap.put("D156", "IRLEL_PercentLELBumpGasConcentration");
		IdNameMap.put("D184", "IRLEL_BumpThreshold");
		IdNameMap.put("D185", "IRLEL_BumpResponseTime");
		IdNameMap.put("D15D", "IRLEL_PercentLELCalReminder");
		IdNameMap.put("D15E", "IRLEL_PercentVolCalReminder");
		IdNameMap.put("D150", "IRLEL_PercentLELAlarm1SetPoint");
		IdNameMap.put("D152", "IRLEL_PercentLELAlarm1Type");
		IdNameMap.put("D159", "IRLEL_PercentVolAlarm1SetPoint");
		IdNameMap.put("D15B", "IRLEL_PercentVolAlarm1Type");
		IdNameMap.put("D151", "IRLEL_PercentLELAlarm2SetPoint");
		IdNameMap.put("D153", "IRLEL_PercentLELAlarm2Type");
		IdNameMap.put("D15A", "IRLEL_PercentVolAlarm2SetPoint");
		IdNameMap.put("D15C", "IRLEL_PercentVolAlarm2Type");

		// O2
		IdNameMap.put("5000", "O2_Enable");
		IdNameMap.put("5021", "O2_CalInterval");
		IdNameMap.put("5001", "O2_AutoZero");
		IdNameMap.put("5067", "O2_O2208base");
		IdNameMap.put("5054", "O2_NormalCalGasConcentration");
		IdNameMap.put("5031", "O2_BumpInterval");
		IdNameMap.put("5056", "O2_NormalBumpTestGasLevel");
		IdNameMap.put("5084", "O2_NormalBumpThreshold");
		IdNameMap.put("5085", "O2_NormalBumpResponseTime");
		IdNameMap.put("505D", "O2_NormalCalReminder");
		IdNameMap.put("5050", "O2_NormalAlarm1SetPoint");
		IdNameMap.put("5052", "O2_NormalAlarm1Type");
		IdNameMap.put("5051", "O2_NormalAlarm2SetPoint");
		IdNameMap.put("5053", "O2_NormalAlarm2Type");


		// PID
		IdNameMap.put("5200", "PID_Enable");
		IdNameMap.put("5240", "PID_STELPeriod");
		IdNameMap.put("5248", "PID_TWAPeriod");
		IdNameMap.put("5204", "PID_TWAMethod");
		IdNameMap.put("5202", "PID_LowAlarmAcknowledgement");
		IdNameMap.put("5262", "PID_TargetGas");
		IdNameMap.put("5221", "PID_CalInterval");
		IdNameMap.put("5201", "PID_AutoZero");
		IdNameMap.put("5254", "PID_CalGasConcentration");
		IdNameMap.put("5256", "PID_BumpGasConcentration");
		IdNameMap.put("5284", "PID_BumpThreshold");
		IdNameMap.put("5285", "PID_BumpResponseTime");
		IdNameMap.put("5231", "PID_BumpInterval");
		IdNameMap.put("525D", "PID_CalReminder");
		IdNameMap.put("5280", "PID_Alarm1SetPoint");
		IdNameMap.put("5281", "PID_Alarm2SetPoint");
		IdNameMap.put("5252", "PID_Alarm1Type");
		IdNameMap.put("5253", "PID_Alarm2Type");
		IdNameMap.put("5283", "PID_TWASetPoint");
		IdNameMap.put("5282", "PID_STELSetPoint");

		IdNameMap.put("526D", "PID_CorrectionFactorsGasName");
		IdNameMap.put("526E", "PID_CorrectionFactorsValues");
		IdNameMap.put("526F", "PID_CorrectionFactorsEnabled");

		// build up the name to ID map
		NameIDMap = new HashMap<String, String>();
		// Inverts IdNameMap, so each name resolves to the id it was last mapped from.
		for (String key : IdNameMap.keySet()) {
			String string = IdNameMap.get(key);
			NameIDMap.put(string, key);
		}
		
		// By-volume names produced by generateTheLELAlarmSetpoints are written to the same ids as
		// their percent-LEL counterparts; adjustTheLELAlarmSetpoints removes one of each pair
		// before writing.
		NameIDMap.put("LEL_PercentLELAlarm1SetPointByVol","D050");
		NameIDMap.put("LEL_PercentLELAlarm2SetPointByVol","D051");
		NameIDMap.put("IRLEL_PercentLELAlarm1SetPointByVol","D150");
		NameIDMap.put("IRLEL_PercentLELAlarm2SetPointByVol","D151");
	}

	/**
	 * The float ids of a toxic gas share its two-character prefix.
	 */
	private void mapToxicGasFloatingPoint(String gasName) {
		floatValue.add(gasName+"56");
		floatValue.add(gasName+"54");
		floatValue.add(gasName+"50");
		floatValue.add(gasName+"51");
		floatValue.add(gasName+"57");
		floatValue.add(gasName+"58");
	}

	/**
	 * Registers the twenty names of one toxic gas, each id being the gas code followed by a fixed
	 * suffix.
	 */
	private void populateToxicICAPs(String gasICAP, String gasGUIId) {
		IdNameMap.put(gasICAP + "00", gasGUIId + "_" + "Enable");
		IdNameMap.put(gasICAP + "03", gasGUIId + "_" + "MgPerM3");
		IdNameMap.put(gasICAP + "04", gasGUIId + "_" + "TWAMethod");
		IdNameMap.put(gasICAP + "40", gasGUIId + "_" + "STELPeriod");
		IdNameMap.put(gasICAP + "48", gasGUIId + "_" + "TWAPeriod");
		IdNameMap.put(gasICAP + "02", gasGUIId + "_" + "LowAlarmAcknowledgement");
		IdNameMap.put(gasICAP + "21", gasGUIId + "_" + "CalInterval");
		IdNameMap.put(gasICAP + "01", gasGUIId + "_" + "AutoZero");
		IdNameMap.put(gasICAP + "54", gasGUIId + "_" + "CalGasConcentration");
		IdNameMap.put(gasICAP + "56", gasGUIId + "_" + "BumpGasConcentration");
		IdNameMap.put(gasICAP + "84", gasGUIId + "_" + "BumpThreshold");
		IdNameMap.put(gasICAP + "85", gasGUIId + "_" + "BumpResponseTime");
		IdNameMap.put(gasICAP + "31", gasGUIId + "_" + "BumpInterval");
		IdNameMap.put(gasICAP + "5D", gasGUIId + "_" + "CalReminder");
		IdNameMap.put(gasICAP + "50", gasGUIId + "_" + "Alarm1SetPoint");
		IdNameMap.put(gasICAP + "51", gasGUIId + "_" + "Alarm2SetPoint");
		IdNameMap.put(gasICAP + "52", gasGUIId + "_" + "Alarm1Type");
		IdNameMap.put(gasICAP + "53", gasGUIId + "_" + "Alarm2Type");
		IdNameMap.put(gasICAP + "57", gasGUIId + "_" + "TWASetPoint");
		IdNameMap.put(gasICAP + "58", gasGUIId + "_" + "STELSetPoint");

	}

	/**
	 * Reads the given config file and parses its ICAP content into a map.
	 */
	public Map<String, String> parseConfig(String fileName) throws Exception {
		// Reads the whole file as US-ASCII text and parses it with parseConfigInputString; the
		// stream is closed in finally, and a failure to close is logged rather than thrown.
		BufferedInputStream bufferedInputStream = null;

		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(fileName));
			// The buffer is sized from the file length, so files longer than the int range do not
			// fit.
			int length = (int) new File(fileName).length();
			byte[] bytes = new byte[length];
			// A single read call fills the buffer; its return value is not checked.
			bufferedInputStream.read(bytes);
			return parseConfigInputString(new String(bytes,"US-ASCII"));

		}finally
		{
			if (bufferedInputStream != null) {
			    try {
			    	bufferedInputStream.close();
			    } catch (IOException e) {
			    	log.error("Error: ", e);
			    }
			}
		}
	}
	
	
	/**
	 * Writes the ICAP string of the map to IXConfig.bwt in the directory named by the
	 * python.output.directory property and returns that path.
	 */
	public String mapToFile(Map<String, String> map) throws ParseException, IOException{
		//sort the map first
		String icapString = convertMapToConfigString(new TreeMap<String, String>(map));
		String file = Util.getApplicationProperties("python.output.directory") +"//" +"IXConfig.bwt";
	
		FileWriter fileWriter = null;
		
		try {
			
			// FileWriter creates or overwrites the file, and the writer is closed in finally even
			// when writing fails.
			fileWriter = new FileWriter(file);
			fileWriter.write(icapString);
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
