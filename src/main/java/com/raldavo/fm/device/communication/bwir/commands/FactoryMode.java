/*
 * Builds the fixed factory-mode request: opcode 0xC3 followed by the constant bytes 0x20, 'B',
 * 'W'.
 */
package com.raldavo.fm.device.communication.bwir.commands;

public class FactoryMode extends ACommand {

	@Override
	public byte[] getRawCommandBytes() {
		return new byte[] { (byte) 0xC3, (byte) 0x20, (byte) 'B', (byte) 'W' };
	}

	@Override
	public String toString() {
		return "Factory Mode";
	}

}
