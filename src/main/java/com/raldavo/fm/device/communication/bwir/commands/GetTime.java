/*
 * Requests the device time with opcode 0x14, expects a six-byte reply and decodes it.
 */
package com.raldavo.fm.device.communication.bwir.commands;

import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class GetTime extends ACommand {

	/**
	 * Wraps the reply in a stream and lets UnsignedLong parse from offset 0, returning its long
	 * value; an IOException from that parse reaches the caller.
	 */
	public static long extractTimeResponse(final byte[] responseBuffer) throws IOException {
		ByteArrayInputStream is = new ByteArrayInputStream(responseBuffer);
		UnsignedLong time = new UnsignedLong(is);
		return time.longValue();
	}

	@Override
	public byte[] getRawCommandBytes() {
		return new byte[] { (byte) (0x14), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }; 
	}

	@Override
	public String toString() {
		return "Get Time"; 
	}
	
	@Override
	public int getExpectedResponseSize() {
		return 6;
	}

}
