/*
 * Requests the firmware revision with opcode 17 and three 0xFF fillers.
 */
package com.raldavo.fm.device.communication.bwir.commands;

public class FirmwareRev extends ACommand {

	@Override
	public byte[] getRawCommandBytes() {
		return new byte[] { (byte) (17), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	}

	@Override
	public String toString() {
		return "Firmware Revision";
	}

	/**
	 * Sizes the response buffer for six bytes instead of the default three.
	 */
	@Override
	public int getExpectedResponseSize() {
		return 6;
	}
}
