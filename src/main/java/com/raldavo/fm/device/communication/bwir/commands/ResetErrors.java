/*
 * Builds the fixed reset-errors request: opcode 'C' followed by the constant bytes ' ', 'B', 'W'.
 */
package com.raldavo.fm.device.communication.bwir.commands;

public class ResetErrors extends ACommand {

	@Override
	public byte[] getRawCommandBytes() {
		return new byte[] { (byte) 'C', (byte) ' ', (byte) 'B', (byte) 'W' };
	}

	@Override
	public String toString() {
		return "Reset Errors";
	}

}
