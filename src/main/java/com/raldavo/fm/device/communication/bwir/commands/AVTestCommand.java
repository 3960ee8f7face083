package com.raldavo.fm.device.communication.bwir.commands;

/**
 * Flexible for activation/deactivation of the AV test settings. The more
 * customizable version requiring the parameters in the constructor to fill the
 * "av" bit.
 */
public class AVTestCommand extends ACommand {
	private byte avFlags;

	@SuppressWarnings("unused")
	private AVTestCommand() {
	}

	public AVTestCommand(boolean activateVibrate, boolean activateRightLeds, boolean activateLeftLeds,
			boolean activateBacklightLeds, boolean activateBeeper) {
		// Bit order runs opposite to the parameter order: beeper 0x01, backlight 0x02, left 0x04,
		// right 0x08, vibrate 0x10.
		avFlags = 0x00;

		if (activateBeeper)
			avFlags |= 0x01;

		if (activateBacklightLeds)
			avFlags |= 0x02;

		if (activateLeftLeds)
			avFlags |= 0x04;

		if (activateRightLeds)
			avFlags |= 0x08;

		if (activateVibrate)
			avFlags |= 0x10;
	}

	@Override
	public byte[] getRawCommandBytes() {
		
		// The flags are the last raw byte, so they go out first after reversal.
		return new byte[] { (byte) (0x82), (byte) 0xFF, (byte) 0xFF, this.avFlags };
	}

	@Override
	public String toString() {
		return "AV Test";
	}
}
