package com.raldavo.fm.device.communication.bwir.data.primitives;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;

//
//	This is the long, a 32 bit signed value
//
public class SignedLong extends BWInt {
	private static final long serialVersionUID = 1L;

	//Constructor
	public SignedLong() {
		value = new BigInteger("0");
	}

	public SignedLong(long n) {
		//ToDo Add Limit Checking
		value=new BigInteger((new Long(n)).toString());
	}
	//Overrides default

	public long longValue() {
		// There is no range check here, so any value the BigInteger holds is narrowed to a long.
		long l;
		l=value.longValue();
		return l;
	}

	public BigInteger bigIntegerValue() {

		return value;
	}

	//Constructor from value
	public SignedLong(InputStream s) throws IOException{
		fromDeviceBytes(s);
	}
	public boolean equals(BigInteger n) {
		boolean b=value.equals(n);
		return b;
	}

	public void fromDeviceBytes(InputStream s) throws IOException {
		ByteBuffer workingBuffer = ByteBuffer.allocate(4);
		// The device sends the least significant byte first. Storing the bytes at reversed indexes
		// gives the big-endian order BigInteger expects. Because it reads two's complement, FF FF
		// FF FF becomes -1. At end of stream, read() returns -1, which is stored as 0xFF.
		workingBuffer.put(3, (byte)s.read());
		workingBuffer.put(2, (byte)s.read());
		workingBuffer.put(1, (byte)s.read());
		workingBuffer.put(0, (byte)s.read());

		value =new BigInteger(workingBuffer.array());
	}

	public void toDeviceBytes(OutputStream s) throws IOException{
		//A Java Biginteger will have the most significant byte (MSB) at the start of the
		//byteArray. The BW files use the least significant byte first, so we need to
		//flip the order of the bytes.
		byte [] bytes = new byte[4];
		// toByteArray is the shortest two's complement form, so it is copied in reverse and then
		// padded with sign bytes. For example, -2 is [FE] and is written as FE FF FF FF.
		for (int i = 0; i<bytes.length;i++){
			if (i<value.toByteArray().length){
				bytes[i]=value.toByteArray()[value.toByteArray().length-i-1];
			}else{
				if (value.signum()==-1){
					bytes[i]=(byte) 0xFF;	//For negative numbers pad with 1s to get a proper signed number
				}
				else{
					bytes[i]=0x00;	//For positive numbers pad with 0s .
				}
			}
		}
		s.write(bytes);
	}

	public String toString() {
		return value.toString();
	}
}
