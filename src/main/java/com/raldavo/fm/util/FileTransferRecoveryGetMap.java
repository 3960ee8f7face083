package com.raldavo.fm.util;

import com.raldavo.fm.device.communication.IXCommunicationLink;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileTransferRecoveryGetMap {
	private static Map<IXCommunicationLink, Map<String, String[]>> map = new ConcurrentHashMap<IXCommunicationLink, Map<String, String[]>>();
	
	public static String[] getForSerialNumberAndFileIndex(IXCommunicationLink serialNumber, String fileIndex) {
		if (map.containsKey(serialNumber)) {
			return map.get(serialNumber).get(fileIndex);
		} else {	
			return null;
		}
	}
	
	public static void resetForSerialNumberAndFileIndex(IXCommunicationLink serialNumber, String fileIndex) {
		if (map.containsKey(serialNumber)) {
			Map<String, String[]> fileIndexMap = map.get(serialNumber);
			fileIndexMap.remove(fileIndex);
			if (fileIndexMap.isEmpty()) {
				map.remove(serialNumber);
			}
		}
		return;
	}
	
	public static void resetAll() {
		map.clear();
		return;
	}
	
	public static Map<IXCommunicationLink, Map<String, String[]>> getMap() {
		return map;
	}
	
	public static void putForSerialNumberAndFileIndex(IXCommunicationLink serialNumber, String fileIndex, String[] data) {
		if (map.containsKey(serialNumber)) {
			map.get(serialNumber).put(fileIndex, data);
		} else {
			Map<String, String[]> concurrentHashMap = new ConcurrentHashMap<String, String[]>();
			concurrentHashMap.put(fileIndex, data);
			map.put(serialNumber, concurrentHashMap);
		}
		return;
	}
}
