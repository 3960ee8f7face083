/*
 * Identifies what kind of device log or results file a path holds by reading only its first line
 * and matching it against known header prefixes, then returns one of the int constants. A missing
 * file, an empty or null first line, an unmatched header or a read error all give UNSUPPORTED, and
 * a warning is logged in every case except the unmatched header.
 */
package com.raldavo.fm.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

public class FileTyper {
	/**
	 * Type codes returned by getFileType; 0 is also the default when nothing matches.
	 */
	public static final int UNSUPPORTED = 0;
	public static final int RESULTS = 1;
	public static final int MCLOG = 2;
	public static final int M5LOG = 3;
	public static final int MILOG = 4;
	public static final int AXLOG = 5;
	public static final int MXLOG = 6;
	public static final int AXEVENT = 7;
	public static final int MCEVENT = 8;
	public static final int MXEVENT = 9;
	public static final int AQLOG = 10;
	public static final int AQEVENT = 11;
	public static final int COLOG = 12;
	public static final int COEVENT = 13;
	public static final int BroncoLOG = 14;
	public static final int BroncoEVENT = 15;

	protected Logger log = Logger.getLogger("FileTyper");

	public int getFileType(String fileName) {
		int result = UNSUPPORTED;
		File fd = new File(fileName);
		if (!fd.exists()) {
			log.warn(" file doesn't exist:" + fileName);
			return result;
		}

		try {
			BufferedReader in = new BufferedReader(new FileReader(fd)); // only the first line is needed
			String line0 = in.readLine();
			if( line0 != null && !line0.isEmpty()) {
				// Matching is case-sensitive and anchored at the start of the line, so a header
				// with leading whitespace falls through to UNSUPPORTED.
				if (line0.startsWith("BW Technologies MicroDock2")) {
					result = RESULTS;
				}
				else if (line0.startsWith("GasAlert Microclip data log file")) {
					result = MCLOG;
				}
				else if (line0.startsWith("BW Technologies GasAlertMicro 5 logfile")){
					result = M5LOG;
				}
				else if (line0.startsWith("BW Technologies GasAlertMicro logfile")){
					result = MILOG;
				}
				else if (line0.startsWith("GasAlertExtreme data log file")) {
					result = AXLOG;
				}
				else if (line0.startsWith("GasAlertMax XT datalog")) {
					result = MXLOG;
				}
				else if (line0.startsWith("GasAlertExtreme event")) {
					result = AXEVENT;
				}
				else if (line0.startsWith("GasAlert MicroClip Event")) {
					result = MCEVENT;
				}
	
	
				else if (line0.startsWith("GasAlertMax XT event log file")) {
					result = MXEVENT;
				}
				else if (line0.startsWith("GasAlertQuattro event log file")) {
					result = AQEVENT;
				}
				else if (line0.startsWith("GasAlertQuattro datalog file")) {
					result = AQLOG;
				}	
				else if (line0.startsWith("ConneX1 datalog file")) {
					result = COLOG;
				}
				else if (line0.startsWith("ConneX1 event log file")) {
					result = COEVENT;
				}
				else if (line0.startsWith("BW Ultra datalog file")) {
					result = BroncoLOG;
				}
				else if (line0.startsWith("BW Ultra event log file")) {
					result = BroncoEVENT;
				}			
			
			}
			else {
				log.warn("file is empty");
			}
			
			in.close();
		} catch (IOException e) {
			log.warn("exception trying to read: " + fileName
					+ " msg:" + e.getMessage());
		}
		
		return result;
	}
}
