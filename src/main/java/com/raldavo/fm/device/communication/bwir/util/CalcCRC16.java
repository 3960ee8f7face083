package com.raldavo.fm.device.communication.bwir.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * CRC-16 of the IR link: the CCITT polynomial in reflected form (0x8408), bytes fed least
 * significant bit first, no final inversion. Callers seed it with 0xFFFF and chain the result
 * from byte to byte, so a CRC can be continued over several buffers.
 */
public class CalcCRC16 {

	private static final int[] TABLE = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			int crc = i;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
			}
			TABLE[i] = crc;
		}
	}

	/**
	 * Folds one byte into crc and returns the new 16-bit value.
	 */
	public static int crc_16_fast(int crc, byte b) {
		crc &= 0xFFFF;
		return (crc >>> 8) ^ TABLE[(crc ^ b) & 0xFF];
	}

	/**
	 * CRC of the whole buffer seeded with 0xFFFF, as two bytes, low byte first.
	 */
	public static ByteBuffer getLittleEndianCRCBytes(byte[] bytes) {
		int crc = 0xFFFF;
		for (int i = 0; i < bytes.length; i++) {
			crc = crc_16_fast(crc, bytes[i]);
		}
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short) crc);
		return buffer;
	}
}
