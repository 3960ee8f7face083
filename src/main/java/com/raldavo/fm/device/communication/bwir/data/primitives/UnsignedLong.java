package com.raldavo.fm.device.communication.bwir.data.primitives;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * The UnsignedLong replaces a 32-bit C Unsigned Long. 
 * Java uses signed values for Longs so UnsignedLong increases the range to include positive 
 * values above the signed max limit. Values are internally carried as BigInteger and methods 
 * provided to interface cleanly to the Java environment
 */
public class UnsignedLong extends BWInt {

	private static final long serialVersionUID = 1L;

	public static final long MIN_VALUE = 0;
	/**
	 * 2^32 - 1, the largest value 32 bits can hold.
	 */
	public static final long MAX_VALUE = 4294967295L;
	
	public UnsignedLong() {
		value = new BigInteger("0");
	}
	
	/**
	 * n is taken as the numeric value, with no byte swapping. Anything outside 0..4294967295
	 * throws NumberFormatException.
	 */
	public UnsignedLong(long n) {
		//Note: no byte order handling here
		if (n >= MIN_VALUE && n <= MAX_VALUE) {
			value = new BigInteger(new Long(n).toString());
		} else {
			throw new NumberFormatException("Value out of range");
		}
	}
	
	//Casts the contained BigInteger to a Java long, which can hold the full range of the value
	@Override
	public long longValue() {
		// A long holds the whole 32-bit range. This throws only if the held value has left
		// 0..MAX_VALUE.
		if (((value.compareTo(BigInteger.valueOf(MIN_VALUE)) >= 0) &&
			(value.compareTo(BigInteger.valueOf(MAX_VALUE)) <= 0))) {
			return value.longValue(); 			
		} else {
			throw new NumberFormatException("Value out of range");
		}
	}
	
	//Provide access to the BigInteger object to allow use of any of the native BigInteger methods
	public BigInteger bigIntegerValue() {
		return value;
	}
	
	public UnsignedLong(InputStream s) throws IOException {
		fromDeviceBytes(s);
	}

	public boolean equals(BigInteger n) {
		return this.value.equals(n);
	}
	
	/**
	 * The device sends the least significant byte first. Each byte is placed from the end of the
	 * big-endian buffer, so 01 00 00 00 reads as 1. Signum 1 keeps FF FF FF FF at 4294967295
	 * instead of -1. At end of stream read returns -1, which is stored as 0xFF.
	 */
	@Override
	public void fromDeviceBytes(InputStream s) throws IOException {
		//Set BigInteger value from 4 bytes stream array
		ByteBuffer workingBuffer = ByteBuffer.allocate(4);
		//Read in the value byte by byte, least significant byte first
		workingBuffer.put(3, (byte)s.read());
		workingBuffer.put(2, (byte)s.read());
		workingBuffer.put(1, (byte)s.read());
		workingBuffer.put(0, (byte)s.read());
		//Turn the 4 bytes into an unsigned integer
		BigInteger n = new BigInteger(1, workingBuffer.array());
		if (((n.compareTo(BigInteger.valueOf(MIN_VALUE)) >= 0) &&
			(n.compareTo(BigInteger.valueOf(MAX_VALUE)) <= 0))) {
			value = n;
		} else {
			throw new NumberFormatException("Value out of range");
		}
	}

	public void putByteAtPosition(int bytePosition, int byteValue) {
		//Handle little endian conversion 
		byte[] bytes = new byte[4];
		// Builds the bytes least significant first and pads with zeros. 258 gives {02,01,00,00}.
		// For values of 2^31 and up, toByteArray adds a leading zero sign byte, which falls past
		// index 3 and is dropped.
		for (int i = 0;  i < bytes.length; i++) {
			if (i < value.toByteArray().length) {
				bytes[i] = value.toByteArray()[value.toByteArray().length - i - 1];
			} else {
				bytes[i] = 0;
			}
		}
		// byteValue fills bits 2-7 of the chosen byte, and that byte's low two bits are kept.
		// byteValue 5 over 0x03 gives 0x17. bytePosition 0 is the least significant byte.
		bytes[bytePosition] = (byte)(((byte)byteValue << 2) | (bytes[bytePosition] & 0x03));
		ByteBuffer workingBuffer = ByteBuffer.allocate(4);
		workingBuffer.put(3, bytes[0]);
		workingBuffer.put(2, bytes[1]);
		workingBuffer.put(1, bytes[2]);
		workingBuffer.put(0, bytes[3]);
		//Reverse the little endian bytes back to big endian for BigInteger
		value = new BigInteger(1, workingBuffer.array());
	}

	public int getValueAtPosition(int bytePosition) {
		//Handle little endian conversion 
		byte[] bytes = new byte[4];
		for (int i = 0;  i < bytes.length; i++) {
			if (i < value.toByteArray().length) {
				bytes[i] = value.toByteArray()[value.toByteArray().length - i - 1];
			} else {
				bytes[i] = 0;
			}
		}
		// Returns bits 2-7 of the chosen byte as 0..63. The mask clears the sign extension from
		// the shift, so 0xFF gives 63.
		bytes[bytePosition] = (byte)((bytes[bytePosition] >> 2) & 0x3F);
		return new BigInteger(1, new byte[]{bytes[bytePosition]}).intValue();
	}

	@Override
	public void toDeviceBytes(OutputStream s) throws IOException {
		//Handle little endian conversion 
		byte[] bytes = new byte[4];
		for (int i = 0;  i < bytes.length; i++) {
			if (i < value.toByteArray().length) {
				bytes[i] = value.toByteArray()[value.toByteArray().length - i - 1];
			} else {
				bytes[i] = 0;
			}
		}
		// Writes the least significant byte first, the same order fromDeviceBytes reads.
		s.write(bytes);
	}

	/**
	 * Provides the value as a 4-byte array
	 * @return byte array
	 */
	public byte[] toCLongBytes() {
		//Handle little endian conversion 
		byte[] bytes = new byte[4];
		for (int i = 0;  i < bytes.length; i++) {
			if (i < value.toByteArray().length) {
				bytes[i] = value.toByteArray()[value.toByteArray().length - i - 1];
			} else {
				bytes[i] = 0;
			}
		}
		// Swaps the bytes back to most significant first, so 258 gives {00,00,01,02}.
		ByteBuffer workingBuffer = ByteBuffer.allocate(4);
		workingBuffer.put(3, bytes[0]);
		workingBuffer.put(2, bytes[1]);
		workingBuffer.put(1, bytes[2]);
		workingBuffer.put(0, bytes[3]);
		return workingBuffer.array();
	}

	@Override
	public String toString() {
		return value.toString();
	}

}
