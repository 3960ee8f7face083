package com.raldavo.fm.util;

import com.raldavo.fm.device.communication.IXCommunicationLink;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileTransferRecoveryPutMap {
	private static Map<IXCommunicationLink, String[]> map = new ConcurrentHashMap<IXCommunicationLink, String[]>();
	
	public static String[] getForLink(IXCommunicationLink serialNumber) {
		return map.get(serialNumber);
	}
	
	public static void resetForSerialNumber(IXCommunicationLink serialNumber) {
		map.remove(serialNumber);
		return;
	}

	public static void resetAll() {
		map.clear();
		return;
	}
	
	public static Map<IXCommunicationLink, String[]> getMap() {
		return map;
	}

	public static void putForSerialNumber(IXCommunicationLink serialNumber, String[] data) {
		map.put(serialNumber, data);
		return;		
	}
}
