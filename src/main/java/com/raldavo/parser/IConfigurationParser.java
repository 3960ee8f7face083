package com.raldavo.parser;

import java.util.Map;

/**
 * Reads a device configuration from its ICAP hex string into a map of setting names to values.
 * BaseConfigParser gives an empty default; each device parser overrides its own.
 */
public interface IConfigurationParser {
	public Map<String, String> getConfigurationFromICAPHexString(String hexString);
}
