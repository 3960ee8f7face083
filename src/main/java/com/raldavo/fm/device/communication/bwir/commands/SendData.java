package com.raldavo.fm.device.communication.bwir.commands;

/**
 * Places the DRX into single stop data dump mode. It is assumed that the flash address was previously set using Set Address.
 */
public class SendData extends ACommand {
	/**
	 * The low six bits are always set; the two-argument constructor may add 0x80 and 0x40, and the
	 * no-argument one adds neither.
	 */
	byte sendDataFlags = 0x3F;
	
	public SendData() {
	}
	
	public SendData(final boolean postIncrement, final boolean preDecrement) {
		if (postIncrement)
			sendDataFlags |= 0x80;
		if (preDecrement)		// Decrement flash position
			sendDataFlags |= 0x40;
	}
	
	@Override
	public byte[] getRawCommandBytes() {
		return new byte[] { (byte)'0', (byte)0xFF, (byte)0xFF, sendDataFlags };
	}

	@Override
	public String toString() {
		return "Send Data";
	}

	@Override
	public int getExpectedResponseSize()
	{
		// Reply length depends on the data packet, so no fixed size is given.
		return ACommand.DATA_PACKET_DEPENDANT_RESPONSE;
	}
}
