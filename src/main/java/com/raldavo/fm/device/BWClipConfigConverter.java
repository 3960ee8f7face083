/*
 * Converts configuration settings between a map keyed by setting name and the device's "id=value;"
 * text, in both directions. Two lookup tables translate names to ids and back, and gas-specific
 * settings carry a gas name in their key (such as "H2S_Alarm1SetPoint") that is stripped on output
 * and added again on input. convertMapToDockConfigString writes one common line plus one line per
 * gas id; parseDockConfigInputString reads that layout back into a single flat map. Values pass
 * through AppUtil encoders and decoders, with gas-aware ones for setpoints and calibration
 * concentration.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.gui.sidebar.dialogs.IntellidoXDeviceConfigDialog;
import com.raldavo.fm.util.AppUtil;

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

/**
 *  BWClipConfigConverter - map ID and name of configurations
 *
 * 
 */
public class BWClipConfigConverter {
    Logger                     log              = Logger.getLogger("BWClipConfigConverter");
    /**
     * Maps device setting ids to the names used in the value maps; only ids present here are read
     * from or written to config strings.
     */
    private Map<String, String> IdNameMap;
    /**
     * Reverse of IdNameMap, used when writing config strings.
     */
    private Map<String, String> NameIDMap;
    private int                 NCI_BUMPDUE_MASK       = 0x0002;
    private int                 NCI_BUMPFAIL_MASK      = 0x0004;
    private int                 NCI_ZEROFAIL_MASK      = 0x0008;
    private int                 NCI_FAULT_MASK         = 0x0010;
    private int                 NCI_UPLOADFAIL_MASK    = 0x0020;
    /**
     * Names stored per gas in the parsed map, so postProcessMap prefixes them with the gas name.
     */
    private Set<String>         gasMap;
    /**
     * Gas id digits to the gas names used as key prefixes; ids outside 0 to 3 give null.
     */
    private HashMap<String, String> gasIdNameMap ;
    /**
     * Ids whose values go through the gas-dependent C int conversions instead of plain integer
     * encoding.
     */
    private Set<String>         gasValue;
    private Set<String>         stringValue;
    
  
    public BWClipConfigConverter(){
        this.init() ;
    }

    private void init(){
    	gasIdNameMap = new HashMap<String, String>() ;
    	gasIdNameMap.put("0", "H2S") ;
    	gasIdNameMap.put("1", "O2") ;
    	gasIdNameMap.put("2", "CO") ;
    	gasIdNameMap.put("3", "SO2") ;
    	stringValue = new HashSet<String>() ;
        // IT IS IMPORTANT TO KEEP THE MAPPING VALUE UNIQUE TO AVOID CORNER CASE ISSUE
        IdNameMap = new HashMap<String, String>();
        IdNameMap.put("C057", "EnableTimeDisplay");
        IdNameMap.put("C061", "EnablePeakReadingEventTime");
        IdNameMap.put("C050", "AllowManualBaseline");
        IdNameMap.put("C052", "EnableDaylightSaving");
        IdNameMap.put("C024", "TimeFormat");
        IdNameMap.put("C049", "NoncomplianceAfterGasExposure");
        IdNameMap.put("C043", "ReportFWStatus");
        IdNameMap.put("C044", "AckFWUpgrade");
        IdNameMap.put("B024", "Alarm1SetPoint");
        IdNameMap.put("B025", "Alarm2SetPoint");
        IdNameMap.put("B010", "BumpInterval");
        IdNameMap.put("B029", "BumpRecurrentTime");
        IdNameMap.put("C047", "EnableRealTimeReadings");
        IdNameMap.put("B006", "CalGasConcentration");
        IdNameMap.put("B007", "CalInterval");
        IdNameMap.put("A55D", "CalReminder");
        IdNameMap.put("B013", "O2208base");

        // Built by inverting IdNameMap, so a name used twice would keep only one of its ids.
        NameIDMap = new HashMap<String, String>();
        for (String key : this.IdNameMap.keySet()) {
            NameIDMap.put(IdNameMap.get(key), key);
        }

        // GAS VALUE MAP
        gasMap = new HashSet<String>();
        gasMap.add("Alarm1SetPoint");
        gasMap.add("Alarm2SetPoint");
        gasMap.add("AllowManualBaseline");
        gasMap.add("CalGasConcentration");
        gasMap.add("CalReminder");
        gasMap.add("O2208base");
        
        gasValue = new HashSet<String>();
        gasValue.add("B024");
        gasValue.add("B025");
        gasValue.add("B006");
    }

    /**
     * Modifies the caller's map first: gas-specific keys are removed and only those of the given
     * gas are put back without their gas part. A null gas drops them all.
     */
    public String convertMapToConfigString(Map<String, String> values,String gas) throws ParseException, UnsupportedEncodingException {
    	preProcessMap(values,gas);
        return this.mapToICAP(values, gas == null ? "" : gas);
    }

	/**
	 * Builds the "id=value;" string for all known configuration names in the map.
	 */
	private String mapToICAP(Map<String, String> values, String gas)
			throws ParseException {
		StringBuffer buffer = new StringBuffer() ;
        // Keys that are not an exact known name, including any still carrying a gas or profile
        // part, produce no output.
        for(String key : values.keySet()){
        	String id = NameIDMap.get(key);
            String value = values.get(key);
        	if ( id != null && value != null) {
        		// For gas "1" all three gas values use the oxygen conversion; for gas "0" the
        		// setpoints use the H2S conversion but B006 uses the plain one; any other gas uses
        		// the plain one.
        		if (gasValue.contains(id)) {
        			if (gas.equals("1")){
        				buffer.append(id + "=" + AppUtil.convertStringToCIntForOxygen(value));	
        			}else if (gas.equals("0")) {
        				if ("B006".equals(id))
        					buffer.append(id + "=" + AppUtil.convertStringToCInt(value));
        				else
        					buffer.append(id + "=" + AppUtil.convertStringToCIntForH2S(value));
					}else{
        				buffer.append(id + "=" + AppUtil.convertStringToCInt(value));	
        			}
        		} else {
        			// Empty non-gas values are left out entirely rather than written as an empty
        			// entry.
        			if(value.length() <= 0){
	                    continue;
	                }
        			// The device encodes this flag as 2 for enabled and 1 for disabled
                    if ("C047".equals(id)) {
                        if ("1".equals(value)) {
                            value = "2" ;
                        } else {
                            value = "1";
                        }
                    }
        			// A value whose string is empty is never written here, so encodeInt is only
        			// called on non-empty strings.
        			buffer.append(id + "=" + AppUtil.encodeInt(value));
        		}
        		buffer.append(";");
            }
        }
        return buffer.toString();
	}

	/**
	 * For gas splitable configuration, remove all keys with a specific gas except the gas to be kept
	 */
    private void preProcessMap(Map<String, String> values,
			String gasToKeep) {
    	// Iterates over a copy because keys are removed from and added to values inside the loop.
    	// Example with gasToKeep "H2S": "H2S_Alarm1SetPoint" becomes "Alarm1SetPoint",
    	// "O2_Alarm1SetPoint" is dropped, and "Profile2_H2S_CalReminder" becomes
    	// "Profile2_CalReminder".
    	Map<String, String> newValues = new  HashMap<String, String>(values) ;
		for (String key : newValues.keySet()) {
			String[] split1 = key.split("_");
			String value =newValues.get(key) ;
			if (split1.length > 2 ) {
				values.remove(key) ;		
				if (split1[1].equals(gasToKeep)) { // Discard gases other than gasToKeep
					values.put(split1[0] + "_" + split1[2], value);
				}
			}else if (split1.length == 2  && !split1[0].startsWith("Profile")) {
				values.remove(key) ;
				if ( split1[0].equals(gasToKeep)) {
					values.put(split1[1], value);
				}
			} 
		}		
	}
    
    /**
     * Produces a "<CONFIG USER  >" line of settings common to all gases, then one "<id>" line per
     * gas id 0 to 3, each ending in a newline.
     */
    public String convertMapToDockConfigString(Map<String, String> values)
            throws ParseException, UnsupportedEncodingException {
        HashSet<String> gasSet = new HashSet<String>() ;
        gasSet.add("0");
        gasSet.add("1");
        gasSet.add("2");
        gasSet.add("3");
        
        // The TreeMap copy keeps the caller's map from being altered by preProcessMap and orders
        // the common line by setting name; the empty gas drops every gas-specific key from this
        // line.
        String string = this.convertMapToConfigString(new TreeMap<String, String>(values),"");
        StringBuffer config = new StringBuffer();
        config.append("<CONFIG USER  >");
        config.append(string);
        // The 243B entry is appended after the common settings with the value from
        // IntellidoXDeviceConfigDialog.getUTCDST for Devices.BC.
        config.append("243B").append("=").append(IntellidoXDeviceConfigDialog.getUTCDST(Devices.BC)).append(";");
        config.append("\n");
        // Iteration order of the HashSet decides the order of the gas lines.
        for(String gas : gasSet){
        	Map<String, String> mapByGas = getMapByGas(values, gas);
        	config.append("<"+gas+">").append(this.mapToICAP(mapByGas,gas));
        	config.append("\n");
        }
        return config.toString();
    }

	/**
	 * Returns only the entries for the gas named by id, with the gas part stripped; plain keys and
	 * two-part "Profile" keys are not carried over. Example for id "1": "O2_CalReminder" becomes
	 * "CalReminder" and "Alarm1SetPoint" is left out.
	 */
	private Map<String, String> getMapByGas(Map<String, String> values, String id) {
		String gasName = gasIdNameMap.get(id) ;
		Map<String, String> newValues = new  HashMap<String, String>(values) ;
		for (String key : values.keySet()) {
			String[] split = key.split("_");
			String value = values.get(key) ;
			// Every key is removed first, so only keys re-added below survive.
			newValues.remove(key) ;
			if (split.length > 2 ) {
				if (split[1].equals(gasName)) {
					newValues.put(split[0] + "_" + split[2], value) ;
				}
			}else if (split.length == 2 && !split[0].startsWith("Profile"))  {
				if ( split[0].equals(gasName)) {
					newValues.put(split[1], value);
				}
			}
		}
		return newValues; 
	}

    public Map<String, String> parseDockConfigInputString(String inputDockString)
            throws DecoderException {
        // The regex matches a newline, so each line of the dock text is handled separately.
        String[] lines =  inputDockString.split("\\\n");
        HashMap<String, String> resultMap = new  HashMap<String, String>();
        Map<String, String> valuesMap = new LinkedHashMap<String, String>(); // we should not sort
        // Parse the configuration
        String[] splitedConfigUser = lines[0].split(">");
        // A first line with nothing after ">" adds no settings, but postProcessMap still runs on
        // the empty map.
        if (splitedConfigUser.length > 1) {
            icapStringToUINameValueString(splitedConfigUser[1], valuesMap,"");
        }
        resultMap.putAll(postProcessMap(valuesMap)) ; // Map values and keys before transferring to resultMap
        for (int i = 1; i < lines.length; i++) {
            valuesMap = new LinkedHashMap<String, String>();
            String[] splited = lines[i].split(">");
            // Each gas line must start with "<id>"; a line without "<" throws
            // ArrayIndexOutOfBoundsException.
            String gasId = splited[0].split("<")[1];
            if(splited.length > 1) {
                icapStringToUINameValueString(splited[1], valuesMap,gasId);
            }
            // GasId tells postProcessMap which gas name to prefix; because every gas line sets
            // GasId and GasName, the values from the last line remain in the result.
            valuesMap.put("GasId", gasId) ;
            resultMap.putAll(postProcessMap(valuesMap)) ; // Map values and keys before transferring to resultMap
        }
        // Marks the map as read from dock text; only the key matters, its value is empty.
        resultMap.put("FromDock", "");
        return resultMap;
    }

	/**
	 * Prefixes gas specific configuration names with the gas name.
	 */
	private Map<String, String> postProcessMap(Map<String, String> valuesMap) {		
		// Builds a new map in which setting names listed in gasMap get the gas name inserted. With
		// GasId "0", "Alarm1SetPoint" becomes "H2S_Alarm1SetPoint" and "Profile1_Alarm1SetPoint"
		// becomes "Profile1_H2S_Alarm1SetPoint".
		HashMap<String, String> newMap = new HashMap<String,String>() ;
		String gasId = valuesMap.get("GasId") ;// Get GasId if it is gas specific
		String gasName = gasIdNameMap.get(gasId) ;// Get gas name from ID
		if (gasId != null) {// Only gas specific configurations need this
			newMap.put("GasName", gasName) ;
		}
		for(String key : valuesMap.keySet()) {
			String[] split = key.split("_") ;
			if (gasMap.contains(split[split.length-1])) {
				if ( split.length > 1) {
					newMap.put(split[0] + "_" + gasName + "_" + split[1], valuesMap.get(key));
				}else {
					newMap.put(gasName + "_" + split[0], valuesMap.get(key));
				}
			} else {
				newMap.put(key, valuesMap.get(key));
			}
		}
		return  newMap;
	}

   /**
    * Reads "id=value;" pairs into valuesMap by setting name, skipping ids not in IdNameMap; gasId
    * picks the decoder for gas values as in mapToICAP.
    */
   private void icapStringToUINameValueString(String str, Map<String, String> valuesMap,String gasId)
            throws DecoderException {
        String[] splited = str.split(";");
        for (int i = 0; i < splited.length; i++) {
            if (splited[i] != null) {
                String[] values = splited[i].split("=");
                String IDString = values[0];
                String valueString = "";
                // A pair with no "=" gives an empty value for its id.
                if (values.length == 2) {
                    valueString = values[1];
                }
                if (this.IdNameMap.containsKey(IDString)) {
                	if (stringValue.contains(IDString)) {
                		valuesMap.put(IdNameMap.get(IDString), valueString);
                	} else if(gasValue.contains(IDString)) {
                		if ("1" .equals(gasId))
                			valuesMap.put(IdNameMap.get(IDString), AppUtil.convertHexEncodedCIntToStringForOxygen(valueString));
                        else if ("0" .equals(gasId))
                            valuesMap.put(IdNameMap.get(IDString), AppUtil.convertHexEncodedCIntToStringForH2S(valueString));
                        else
                        	valuesMap.put(IdNameMap.get(IDString), AppUtil.convertHexEncodedCIntToString(valueString));
                	} else {
                        // Non-gas values are decoded as unsigned integers, then C047 is mapped
                        // back so that 2 becomes "1" and anything else "0".
                        String  strValue = AppUtil.getUnsignedIntFromByte(valueString);
                        // The device encodes this flag as 2 for enabled and 1 for disabled
                        if ("C047".equals(IDString)) {
                            if("2".equals(strValue)) {
                                strValue = "1" ;
                            } else {
                                strValue = "0";
                            }
                        }
                		valuesMap.put(IdNameMap.get(IDString),strValue);
                	}
                }
            }
        }
    }
}// eof BWClipConfigConverter
