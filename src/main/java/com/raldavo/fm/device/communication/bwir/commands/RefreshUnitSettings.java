package com.raldavo.fm.device.communication.bwir.commands;

/**
 * Once all Unit Settings have been restored, send this to refresh DRX
 */
public class RefreshUnitSettings extends ACommand {

	@Override
	public byte[] getRawCommandBytes() {
		// No parameters; the three trailing raw bytes are always 0xFF.
		return new byte[] { (byte)'3', (byte)0xFF, (byte)0xFF, (byte)0xFF };
	}

	@Override
	public String toString() {
		return "Refresh Unit Settings";
	}

}
