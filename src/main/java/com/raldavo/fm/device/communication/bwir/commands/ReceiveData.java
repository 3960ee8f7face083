package com.raldavo.fm.device.communication.bwir.commands;

/**
 * Places the DRX into receive mode. It is assumed that the flash address was previously set using Set Address.
 */
public class ReceiveData extends ACommand {
	/**
	 * Starts with the low six bits set; the constructor may add 0x80 for post-increment and 0x40
	 * for pre-decrement.
	 */
	byte sendDataFlags = 0x3F;
	
	@SuppressWarnings("unused")
	private ReceiveData() {
	}
	
	public ReceiveData(final boolean postIncrement, final boolean preDecrement) {
		if (postIncrement)
			sendDataFlags |= 0x80;
		if (preDecrement)		// Decrement flash position
			sendDataFlags |= 0x40;
	}
	
	@Override
	public byte[] getRawCommandBytes() {
		return new byte[] { (byte)'1', (byte)0xFF, (byte)0xFF, sendDataFlags };
	}
	

	@Override
	public String toString() {
		return "Receive Data";
	}

}
