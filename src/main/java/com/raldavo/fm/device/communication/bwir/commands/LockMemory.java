/*
 * Builds the fixed lock-memory request: opcode '#', two 0xFF fillers and a final 0x12 byte.
 */
package com.raldavo.fm.device.communication.bwir.commands;

public class LockMemory extends ACommand {

	@Override
	public byte[] getRawCommandBytes() {
		return new byte[] { (byte)'#', (byte)0xFF, (byte)0xFF, (byte) 0x12 };
	}

	@Override
	public String toString() {
		return "Lock Memory";
	}

}
