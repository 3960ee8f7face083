/*
 * Reports a passed bump test for the sensor in gasType; without a setGasType call the gas byte
 * stays 0.
 */
package com.raldavo.fm.device.communication.bwir.commands;

public class BumpPassed extends AGasSpecificCommand {

	@Override
	public byte[] getRawCommandBytes() {
		return new byte[] { (byte) 0x81,
							(byte) gasType,
							(byte) 0xFF,
							(byte) 0xFF, };
	}

	@Override
	public String toString() {
		return "Bump Passed";
	}

}
