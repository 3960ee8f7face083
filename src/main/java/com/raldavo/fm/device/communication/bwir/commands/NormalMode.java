/*
 * Builds the fixed normal-mode request: opcode 0xC2 followed by three 0xFF filler bytes.
 */
package com.raldavo.fm.device.communication.bwir.commands;

public class NormalMode extends ACommand {

	@Override
	public byte[] getRawCommandBytes() {
		return new byte[] { (byte) 0xC2, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	}

	@Override
	public String toString() {
		return "Normal Mode";
	}

}
