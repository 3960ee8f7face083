package com.raldavo.fm.device.communication.bwir.commands;

/**
 * Once all Gas Settings have been restored, send this to refresh DRX
 * Editing specific gas settings can be done by passing the appropriate GASTYPE_XXX
 * value as the gasType parameter.
 */
public class RefreshGasSettings extends AGasSpecificCommand {
	
	@SuppressWarnings("unused")
	private RefreshGasSettings() {}
	
	public RefreshGasSettings(final int gasType) throws CommandParameterException {
		// Only one gas bit passes setGasType, so each command names exactly one gas; any other
		// value throws CommandParameterException.
		this.setGasType(gasType);	
	}
	
	@Override
	public byte[] getRawCommandBytes() {
		return new byte[] { (byte)'2', (byte)gasType, (byte)0xFF, (byte)0xFF };
	}

	@Override
	public String toString() {
		return "Refresh Gas Settings";
	}
}
