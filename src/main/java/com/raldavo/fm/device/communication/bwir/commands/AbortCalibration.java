/*
 * Builds the fixed abort-calibration request: opcode 's' followed by three 0xFF filler bytes.
 */
package com.raldavo.fm.device.communication.bwir.commands;

public class AbortCalibration extends ACommand {

	@Override
	public byte[] getRawCommandBytes() {
		return new byte[] { (byte) 's', (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	}

	@Override
	public String toString() {
		return "Abort Calibration";
	}

}
