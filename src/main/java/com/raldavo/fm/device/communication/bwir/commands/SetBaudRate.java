/*
 * Builds a baud-rate request from the rate's low three bytes; main prints a hex dump of the raw
 * bytes for 115200.
 */
package com.raldavo.fm.device.communication.bwir.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import sun.security.util.HexDumpEncoder;

/**
 * Sets the baud rate of the DRX.
 */
public class SetBaudRate extends ACommand {
	int rate;
	ByteBuffer rateBuffer = ByteBuffer.allocate(4);
	
	@SuppressWarnings("unused")
	private SetBaudRate() {}
	
	public SetBaudRate(final int rate) {
		rateBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// Little-endian storage puts the lowest rate byte at array index 0.
		rateBuffer.putInt(rate);
		this.rate = rate;
	}
	
	@Override
	public byte[] getRawCommandBytes() {
		// The top byte is dropped; 115200 (0x01C200) gives raw ' ', 0x01, 0xC2, 0x00, sent as
		// 0x00, 0xC2, 0x01, ' ' once ACommand reverses it.
		return new byte[] { (byte) (' '), rateBuffer.array()[2], rateBuffer.array()[1], rateBuffer.array()[0] };
	}

	@Override
	public String toString() {
		return "Set Baud rate to " + String.valueOf(rate); 
	}
	
	public static void main(String []argv) {
		// Test to ensure that the baud rate is properly packaged.
        HexDumpEncoder enc = new sun.security.util.HexDumpEncoder();

		SetBaudRate baudrate = new SetBaudRate(115200);  
		System.out.println(enc.encode(baudrate.getRawCommandBytes()));
		System.out.println(baudrate.toString());
	}

}
