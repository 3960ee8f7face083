/*
 * Requests the device type with opcode 0x16 and turns the first four reply bytes into text.
 */
package com.raldavo.fm.device.communication.bwir.commands;

import java.io.IOException;

public class GetDeviceType extends ACommand {

	/**
	 * Decodes bytes 0 to 3 as US-ASCII; a reply shorter than four bytes makes arraycopy throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getDeviceType(final byte[] responseBuffer) throws IOException {
		byte[] dest = new byte[4];
		System.arraycopy(responseBuffer, 0, dest, 0, 4);
		return new String(dest, "US-ASCII");
	}

	@Override
	public byte[] getRawCommandBytes() {
		return new byte[] { (byte) (0x16), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }; 
	}

	@Override
	public String toString() {
		return "Device Type"; 
	}
	
	@Override
	public int getExpectedResponseSize() {
		return 6;
	}
}
