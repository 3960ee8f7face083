/*
 * Static, thread-shared record of per-file data for each communication link. The outer map is
 * keyed by link object and each inner map by file index string. A put creates the inner map on
 * first use, and a reset removes the link entry once its inner map is empty, so lookups for an
 * unknown link return null.
 */
package com.raldavo.fm.util;

import com.raldavo.fm.device.communication.IXCommunicationLink;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileTransferRecoveryGetMap {
	private static Map<IXCommunicationLink, Map<String, String[]>> map = new ConcurrentHashMap<IXCommunicationLink, Map<String, String[]>>();
	
	public static String[] getForSerialNumberAndFileIndex(IXCommunicationLink link, String fileIndex) {
		if (map.containsKey(link)) {
			return map.get(link).get(fileIndex);
		} else {	
			return null;
		}
	}
	
	public static void resetForSerialNumberAndFileIndex(IXCommunicationLink link, String fileIndex) {
		if (map.containsKey(link)) {
			Map<String, String[]> fileIndexMap = map.get(link);
			fileIndexMap.remove(fileIndex);
			if (fileIndexMap.isEmpty()) {
				map.remove(link);
			}
		}
		return;
	}
	
	public static void resetAll() {
		map.clear();
		return;
	}
	
	/**
	 * Returns the live map rather than a copy, so changes made through it skip the empty-entry
	 * cleanup above.
	 */
	public static Map<IXCommunicationLink, Map<String, String[]>> getMap() {
		return map;
	}
	
	public static void putForSerialNumberAndFileIndex(IXCommunicationLink link, String fileIndex, String[] data) {
		if (map.containsKey(link)) {
			map.get(link).put(fileIndex, data);
		} else {
			Map<String, String[]> concurrentHashMap = new ConcurrentHashMap<String, String[]>();
			concurrentHashMap.put(fileIndex, data);
			map.put(link, concurrentHashMap);
		}
		return;
	}
}
