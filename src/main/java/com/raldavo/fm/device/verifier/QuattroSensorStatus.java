/*
 * Parses a numeric string into bytes with Util.getShortInC and reads failure flags as single bits
 * of the second byte.
 */
package com.raldavo.fm.device.verifier;

import com.raldavo.fm.util.Util;

public class QuattroSensorStatus {

	private byte[] valueBytes;
	public QuattroSensorStatus(String value) {
		// Non-numeric text throws NumberFormatException here.
		this.valueBytes = Util.getShortInC(Integer.valueOf(value));
	}
	public boolean isBumpFail() {
		return (valueBytes[1] & 0x2) > 0;
	}
	public boolean isSelfTestFail() {
		return (valueBytes[1] & 0x4) > 0;
	}
	public boolean isZeroFail() {
		return (valueBytes[1] & 0x8) > 0;
	}
	public boolean isCalFail() {
		return (valueBytes[1] & 0x10) > 0;
	}

}
