package com.raldavo.fm.device.communication.bwir.commands;

import java.math.BigInteger;
import java.nio.ByteBuffer;

import sun.security.util.HexDumpEncoder;

/**
 * Prepares the DRX to send subsequent packets of data starting at the 
 * specified page and byte position.
 */
public class SetAddress extends ACommand {
	int pageAddr;
	int byteAddr;
	ByteBuffer commandBuffer = ByteBuffer.allocate(4);
	
	@SuppressWarnings("unused")
	private SetAddress() {}
	/**
	 * Byte address has 9 bits: raw[3] holds byte bits 0-7, raw[2] byte bit 8 plus page bits 0-6,
	 * raw[1] page bits 7-14. Page 308, byte 257 gives {'"', 0x02, 0x69, 0x01}.
	 */
	public SetAddress(final int pageAddr, final int byteAddr) {
		this.byteAddr = byteAddr;
		this.pageAddr = pageAddr;
		byte workingByte;
		
		workingByte = (byte) (byteAddr & 0xFF);
		commandBuffer.put(3, workingByte);		// Byte Address(rr) [LSB]
		
		workingByte = (byte) ((byteAddr >> 8) & 0x01);
		workingByte |= (pageAddr & 0x7F) << 1;
		commandBuffer.put(2, workingByte);		// Page Address (lsb) + Byte Address (MSB)
		
		workingByte = (byte) ((pageAddr & 0xFF80) >> 7);
		commandBuffer.put(1, workingByte);		// Page Address [MSB]
		
		commandBuffer.put(0, (byte)'"');
	}
	/**
	 * Expects the three address bytes in sent order and reverses them into raw[3..1].
	 */
	public SetAddress(final byte[] readBuffer) {
		commandBuffer.put(0, (byte)'"');
		commandBuffer.put(1, readBuffer[2]);		// Page Address [MSB]
		commandBuffer.put(2, readBuffer[1]);		// Page Address (lsb) + Byte Address (MSB)
		commandBuffer.put(3, readBuffer[0]);		// Byte Address(rr) [LSB]
		
		// Must follow the puts, since both getters decode commandBuffer.
		this.pageAddr = getPageAddr();
		this.byteAddr = getByteAddr();
	}
	@Override
	public byte[] getRawCommandBytes() {
		// Returns the backing array itself, so a caller's change alters this command.
		return this.commandBuffer.array();
	}
	
	/**
	 * Decodes page bits 0-8 only (0 to 511).
	 */
	public int getPageAddr() {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		byte workingByte;
		// Shift unsigned so the top bit does not leak into the page bits
		workingByte = (byte) ((commandBuffer.get(2) & 0xFF) >> 1);
		if ((commandBuffer.get(1) & 0x01) > 0)
			workingByte |= 0x80;
		buffer.put(1, workingByte); // LSB
		
		workingByte = 0;
		if ((commandBuffer.get(1) & 0x02) > 0)
			workingByte = 1;
		buffer.put(0, workingByte);

		// Signum 1 reads the bytes as unsigned big-endian, so the result is never negative.
		return new BigInteger(1, buffer.array() ).intValue();
	}
	
	public int getByteAddr() {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		
		buffer.put(1, commandBuffer.get(3));
		
		byte byte0 = 0;
		
		if ((commandBuffer.get(2) & 0x01) > 0)
			byte0 = 1;
		buffer.put(0, byte0);

		return new BigInteger(1, buffer.array() ).intValue();
	}
	@Override
	public String toString() {
		return "Set Address to page " + pageAddr + ", byte " + byteAddr;
	}
	
	public static void main(String []argv) {
		// Test the address setting and getting functions
        sun.security.util.HexDumpEncoder enc = new sun.security.util.HexDumpEncoder();

		SetAddress test = new SetAddress(40, 30);  
		System.out.println(enc.encode(test.getRawCommandBytes()));
		System.out.println(test.toString());
		
		test = new SetAddress(308, (256 + 1));
		System.out.println(enc.encode(test.getRawCommandBytes()));
		System.out.println(test.toString());
	}
}
