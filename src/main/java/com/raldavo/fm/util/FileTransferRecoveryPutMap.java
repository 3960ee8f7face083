/*
 * Static, thread-shared store of one String array per communication link. A second put for the
 * same link replaces the earlier array, and get returns null once the link is reset or if it was
 * never stored.
 */
package com.raldavo.fm.util;

import com.raldavo.fm.device.communication.IXCommunicationLink;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileTransferRecoveryPutMap {
	private static Map<IXCommunicationLink, String[]> map = new ConcurrentHashMap<IXCommunicationLink, String[]>();
	
	public static String[] getForLink(IXCommunicationLink link) {
		return map.get(link);
	}
	
	public static void resetForSerialNumber(IXCommunicationLink link) {
		map.remove(link);
		return;
	}

	public static void resetAll() {
		map.clear();
		return;
	}
	
	public static Map<IXCommunicationLink, String[]> getMap() {
		return map;
	}

	public static void putForSerialNumber(IXCommunicationLink link, String[] data) {
		map.put(link, data);
		return;		
	}
}
