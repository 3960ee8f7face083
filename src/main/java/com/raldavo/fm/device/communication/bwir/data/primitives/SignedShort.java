package com.raldavo.fm.device.communication.bwir.data.primitives;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//
//	This is the short, a 16 bit signed value
//
public class SignedShort extends BWInt {
	private static final long serialVersionUID = 1L;
	public SignedShort() {
	}

	//Constructor
	public SignedShort(InputStream is) throws IOException{
		fromDeviceBytes(is);
	}

	//Constructor
	public SignedShort(int selection){
		value =new BigInteger(new Integer(selection).toString());
	}
	//Overrides default
	public  void fromDeviceBytes(InputStream s) throws IOException{
		ByteBuffer workingBuffer = ByteBuffer.allocate(2);
		// The two bytes arrive least significant first. Read as a little-endian short, they are
		// sign-extended, so 0x38 0xFF gives -200.
		new DataInputStream(s).readFully(workingBuffer.array());

		//the device sends the least significant byte first
		workingBuffer.order(ByteOrder.LITTLE_ENDIAN);
		value=new BigInteger(new Integer(workingBuffer.asShortBuffer().get(0)).toString());
	}

	public void toDeviceBytes(OutputStream s) throws IOException{
		//A Java Biginteger will have the most significant byte (MSB) at the start of the
		//byteArray. The BW files use the least significant byte first, so we need to
		//flip the order of the bytes.
		byte [] bytes = new byte[2];
		// A one-byte array covers -128..127. The high byte is filled from the sign, so -1 is
		// written as FF FF.
		if (value.toByteArray().length==1){
			bytes[0]=(byte) (value.toByteArray()[0] & 0xFF);
			if (value.signum()==-1){
				bytes[1]=(byte) 0xFF; //pad with 1s to get a proper signed number
			}
			else{
				bytes[1]=0x00;			//pad with 0s.
			}

		}else if (value.toByteArray().length==2){
			// Two bytes arrive most significant first and are swapped so the low byte goes out
			// first.
			bytes[1]=(byte) (value.toByteArray()[0] & 0xFF);
			bytes[0]=(byte) (value.toByteArray()[1] & 0xFF);
		}else{
			//Has to be so large it won't fit in the buffer provided
			bytes[1]=(byte) (value.toByteArray()[0] & 0xFF);
			bytes[0]=(byte) (value.toByteArray()[1] & 0xFF);
		}
		s.write(bytes);
	}

	public String toString(){
		return value.toString();
	}
}
