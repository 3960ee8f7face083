/*
 * Requests log data at an address, packing the address's low three bytes into the command.
 */
package com.raldavo.fm.device.communication.bwir.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GetLogAddress extends ACommand {
	int logAddress;
	ByteBuffer logAddrBuffer = ByteBuffer.allocate(4);
	
	@SuppressWarnings("unused")
	private GetLogAddress() {}
	
	public GetLogAddress(final int logAddress) {
		this.logAddress = logAddress;
		logAddrBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// Little-endian storage puts the lowest address byte at array index 0.
		logAddrBuffer.putInt(logAddress);
	}
	
	@Override
	public byte[] getRawCommandBytes() {
		// The top byte is dropped; 0x012345 gives raw 0x24, 0x01, 0x23, 0x45.
		return new byte[] { (byte) (0x24), logAddrBuffer.array()[2], logAddrBuffer.array()[1], logAddrBuffer.array()[0] };
	}

	@Override
	public String toString() {
		return "Get Log Address " + String.valueOf(logAddress); 
	}
	
	@Override
	public int getExpectedResponseSize() {
		return 6;
	}

}
