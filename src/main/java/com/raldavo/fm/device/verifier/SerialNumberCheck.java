/*
 * Checks a serial number against fixed formats and returns whether it matches. When asked, a
 * mismatch is also logged under "serial_number".
 */
package com.raldavo.fm.device.verifier;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SerialNumberCheck {
	private String serialNumber;
	/**
	 * Matches the letters MA, three digits, a dash and six digits, 12 characters in all.
	 */
	private static final Pattern mxP = Pattern.compile("MA\\d{3}-\\d{6}");
	private static final Pattern qaP = Pattern.compile("QA\\d{3}-\\d{6}");
	/**
	 * Four digits, CNX and eleven digits, 18 characters in all.
	 */
	private static final Pattern coP = Pattern.compile("\\d{4}CNX\\d{11}");
	
	public SerialNumberCheck(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	public boolean check(Pattern p, boolean doesLog) {
		Matcher m = p.matcher(serialNumber);
		// matches() needs the whole string to fit the pattern, not just a part of it.
		boolean matches = m.matches();
		if ( !matches && doesLog ) 
			VerifierLogger.log( "serial_number", "" );
		
		return matches;
	}
	
	public boolean checkMX(boolean doesLog) {
		return check( mxP, doesLog );
	}
	
	public boolean checkQA(boolean doesLog) {
		return check( qaP, doesLog );
	}	

	public boolean checkCO(boolean doesLog) {
		return check( coP, doesLog );
	}	
	
	public boolean checkIntellidox(boolean doesLog) {
		// Only checks that the length is 18. doesLog is ignored here, so nothing is ever logged.
		return serialNumber.length() == 18;
	}
	
	public boolean checkIX(boolean doesLog) {
		return serialNumber.length() == 18;
	}
}
