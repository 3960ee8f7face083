/*
 * Builds the fixed factory-reset request: opcode 'A' followed by the constant bytes ' ', 'B', 'W'.
 */
package com.raldavo.fm.device.communication.bwir.commands;

public class FactoryReset extends ACommand {

	@Override
	public byte[] getRawCommandBytes() {
		return new byte[] { (byte) 'A', (byte) ' ', (byte) 'B', (byte) 'W' };
	}

	@Override
	public String toString() {
		return "Factory Reset";
	}

}
