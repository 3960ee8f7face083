/*
 * Builds the fixed IR-mode request: opcode 0xC1 followed by the constant bytes 0x96, 0xA5, 0x12.
 */
package com.raldavo.fm.device.communication.bwir.commands;

public class IRMode extends ACommand {

	@Override
	public byte[] getRawCommandBytes() {
		return new byte[] { (byte) 0xC1, (byte) 0x96, (byte) 0xA5, (byte) 0x12 };
	}

	@Override
	public String toString() {
		return "IR Mode";
	}

}
