package com.raldavo.fm.device.communication.bwir.data.primitives;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;

//
//	This is the unsigned short, a 16 bit value
//
public class UnsignedShort extends BWInt {
	private static final long serialVersionUID = 1L;

	static final public long MIN_VALUE = 0L;				//min unsigned 16 bit integer
	static final public long MAX_VALUE = 65535L;		//max positive unsigned 16 bit integer
	public UnsignedShort() {
		value = new BigInteger("0");
	}
	//Constructor from value
	public UnsignedShort(long n) {
		if ((n<MIN_VALUE)||(n>MAX_VALUE)){
			throw new NumberFormatException ("Value out of range");
		}
		//TODO rewrite to avoid converting a long to a string, but change the MIN and MAX values to match.
		value = new BigInteger((new Long(n)).toString());
	}

	//Constructor from value
	public UnsignedShort(InputStream s) throws IOException{
		fromDeviceBytes(s);
	}
	/**
	 * This returns the full range 0..65535.
	 */
	public long getValue() {return value.longValue();}

	//Overrides default
	public short  shortValue() {
		// Values above 32767 do not fit in a signed short, so this always throws.
		throw new NumberFormatException ("Unsigned shorts must be retrieved as long values to preserve sign!");
	}

	public void fromDeviceBytes(InputStream s) throws IOException {		//Unsigned shorts are 2 bytes long, not 4!!!
		ByteBuffer workingBuffer = ByteBuffer.allocate(2);
		// The least significant byte arrives first. Signum 1 keeps the value unsigned, so FF FF
		// gives 65535.
		workingBuffer.put(1, (byte)s.read());
		workingBuffer.put(0, (byte)s.read());

		value = new BigInteger( 1, workingBuffer.array() );
		if ((value.longValue()<MIN_VALUE)||(value.longValue()>MAX_VALUE)){
			throw new NumberFormatException ("Value out of range "+ value.longValue());
		}
	}

	public void toDeviceBytes(OutputStream s) throws IOException{
		//A Java Biginteger will have the most significant byte (MSB) at the start of the
		//byte array. The BW files use the least significant byte first, so we need to
		//flip the order of the bytes.
		byte [] bytes = new byte[2];
		// A one-byte array only occurs for 0..127, so the high byte is zero.
		if (value.toByteArray().length==1){
			bytes[1]=0x00;
			bytes[0]=value.toByteArray()[0];
		}
		else if (value.toByteArray().length==2){
			// For 128..32767 the two bytes are swapped so the low byte goes out first.
			bytes[1]=value.toByteArray()[0];
			bytes[0]=value.toByteArray()[1];
		}else{
			//Values of 32768 and above carry a leading sign byte; take the last two bytes
			bytes[1]=value.toByteArray()[value.toByteArray().length-2];
			bytes[0]=value.toByteArray()[value.toByteArray().length-1];
		}


		s.write(bytes);
	}

	public String toString(){
		return value.toString(10);
	}
}
