package com.raldavo.parser;

import java.util.Map;

/**
 * Converts a device configuration between its ICAP hex string (or raw bytes) and a map of setting
 * names to values. BaseConfigParser gives empty defaults; each device parser overrides its own.
 */
public interface IConfigurationParser {
	public Map<String, String> getConfigurationFromByteContent(byte[] dataBuffer);
	public Map<String, String> getConfigurationFromICAPHexString(String hexString);
	public Map<String, String> getConfigurationFromICAPHexString(String configString, boolean intellidoxFalg);
	public String getICAPHexStringConfiguration(Map<String, String> data);
}
