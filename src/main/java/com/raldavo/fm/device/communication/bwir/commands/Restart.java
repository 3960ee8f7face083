/*
 * Builds the fixed restart request: opcode 'P' followed by three 0xFF filler bytes.
 */
package com.raldavo.fm.device.communication.bwir.commands;

public class Restart extends ACommand {

	@Override
	public byte[] getRawCommandBytes() {
		return new byte[] {(byte) ('P'), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	}

	@Override
	public String toString() {
		return "Restart";
	}

}
