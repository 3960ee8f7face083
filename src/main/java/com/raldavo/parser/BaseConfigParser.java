/*
 * Gives IConfigurationParser implementations defaults: each parse method returns a new empty map
 * and the encoder returns an empty string, so subclasses override only what they need.
 */
package com.raldavo.parser;

import java.util.HashMap;
import java.util.Map;

/** Base config parser returning empty defaults.
 * 
 */
public abstract class BaseConfigParser implements IConfigurationParser {
	public Map<String, String> getConfigurationFromByteContent(byte[] dataBuffer) {
		return new HashMap<String, String>();
	}

	public Map<String, String> getConfigurationFromICAPHexString(String hexString) { return new HashMap<String, String>(); }
	public String getICAPHexStringConfiguration(Map<String, String> data) { return ""; }
	/**
	 * The boolean argument is ignored here.
	 */
	public Map<String, String> getConfigurationFromICAPHexString(String configString,boolean intellidoxFalg){
		return new HashMap<String, String>();}
}
