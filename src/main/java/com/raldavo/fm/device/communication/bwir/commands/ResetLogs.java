/*
 * Builds the fixed reset-logs request: opcode 'B' followed by constant bytes ' ', 'B', 'W'.
 */
package com.raldavo.fm.device.communication.bwir.commands;

public class ResetLogs extends ACommand {

	@Override
	public byte[] getRawCommandBytes() {
		return new byte[] { (byte) 'B', (byte) ' ', (byte) 'B', (byte) 'W' };
	}

	@Override
	public String toString() {
		return "Reset Logs";
	}

}
