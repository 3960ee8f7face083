package com.raldavo.fm.device.communication.bwir.commands;

import com.raldavo.fm.device.communication.bwir.util.CalcCRC16;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Abstract ACommand object describes the base class for all commands in the
 * BWIR API. A command string is represented as an array of bytes. This class
 * provides a method for retrieving the command bytes of a command, as well as
 * performing some work related to calculating the command CRC.
 */
public abstract class ACommand {
	/**
	 * Non-static inner class, so each instance belongs to an enclosing command; setGasType creates
	 * it against the current command.
	 */
	public class CommandParameterException extends Exception {
		private static final long serialVersionUID = 1L;

		public CommandParameterException(String msg) {
			super(msg);
		}
	}

	/**
	 * Reply length used by every command that does not override getExpectedResponseSize.
	 */
	public static final int TYPICAL_COMMAND_RESPONSE_SIZE = 3;
	public static final int DATA_PACKET_DEPENDANT_RESPONSE = -1; // Needs to be determined from actual response

	/**
	 * Retrieves the raw command bytes from the command.
	 * 
	 * @return Raw command string message.
	 */
	public abstract byte[] getRawCommandBytes();

	/**
	 * Retrieves the command string bytes from the command and pad them if
	 * necessary as well as add in the 2-byte checksum.
	 * 
	 * @return Command bytes
	 */
	public byte[] getCommandBytes() {
		// Needs at least four raw bytes; fewer throw ArrayIndexOutOfBoundsException, and any extra
		// bytes are ignored.
		byte[] rawCommandBuffer = this.getRawCommandBytes();
		int crc = 0xFFFF;
				
		ByteBuffer commandBuffer = ByteBuffer.allocate(6);
		
		// Get the CRC while adjusting the byte order
		for (int i = 0; i <= 3; i++) {
			// The frame carries the raw bytes reversed, and the CRC, seeded with 0xFFFF, runs over
			// them in that sent order.
			commandBuffer.put(i, rawCommandBuffer[3-i]);
			crc = CalcCRC16.crc_16_fast(crc, rawCommandBuffer[3-i]);
		}
		
		// Pad the CRC to 16-bit and adjust the order
		ByteBuffer crcBuffer = ByteBuffer.allocate(2);
		crcBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// The cast keeps the low 16 bits; little-endian puts the low byte at index 4, so 0x1234
		// goes out as 0x34, 0x12.
		crcBuffer.putShort((short)crc);
		commandBuffer.put(4, crcBuffer.array()[0]);
		commandBuffer.put(5, crcBuffer.array()[1]);
		
		// Absolute puts leave the position alone, so this is always the full six-byte frame.
		return commandBuffer.array();
	}
	
	public void write(OutputStream os) throws IOException {
		os.write(this.getCommandBytes());
	}
	
	/**
	 * Get the expected response size for setting up the response buffer in the response manager.
	 * @return expected response size
	 */
	public int getExpectedResponseSize() {
		return TYPICAL_COMMAND_RESPONSE_SIZE;
	}
}
