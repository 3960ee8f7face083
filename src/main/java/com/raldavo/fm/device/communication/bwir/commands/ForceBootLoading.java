/*
 * Builds the fixed force-boot-loading request: opcode 0x40 followed by the constant bytes 0x20,
 * 'B', 'W'.
 */
package com.raldavo.fm.device.communication.bwir.commands;

public class ForceBootLoading extends ACommand {

	@Override
	public byte[] getRawCommandBytes() {
		return new byte[] { (byte) 0x40, (byte) 0x20, (byte) 'B', (byte) 'W' };
	}

	@Override
	public String toString() {
		return "Force Boot Loading";
	}

}
