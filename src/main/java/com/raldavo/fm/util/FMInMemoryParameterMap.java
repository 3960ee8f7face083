/*
 * Process-wide name-to-value store reached through static methods. Because it is a
 * ConcurrentHashMap, it rejects null names and values with NullPointerException.
 */
package com.raldavo.fm.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FMInMemoryParameterMap {
	private static Map<String,Object> map = new ConcurrentHashMap<String,Object>();
	
	public static void put(String name, Object value) {
		map.put(name, value);
		return;
	}
	
	public static void resetAll() {
		map.clear();
		return;
	}
	
	public static Object getValueForName(String name) {
		return map.get(name);
	}
}
