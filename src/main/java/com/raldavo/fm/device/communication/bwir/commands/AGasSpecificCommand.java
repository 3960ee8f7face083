/*
 * Base for commands whose second raw byte names one gas sensor, kept as a single-bit flag.
 */
package com.raldavo.fm.device.communication.bwir.commands;

public abstract class AGasSpecificCommand extends ACommand {
	public static final int GASTYPE_H2S = 0x01;
	public static final int GASTYPE_CO = GASTYPE_H2S << 1;
	public static final int GASTYPE_O2 = GASTYPE_CO << 1;
	public static final int GASTYPE_LEL = GASTYPE_O2 << 1;

	protected int gasType = 0;

	/**
	 * Only the four single flags pass, so a combined mask such as 0x03, or 0, throws and leaves
	 * gasType unchanged.
	 */
	public void setGasType(int type) throws CommandParameterException {
		if ((type != GASTYPE_O2) && (type != GASTYPE_H2S) && (type != GASTYPE_CO) && (type != GASTYPE_LEL))
			throw new CommandParameterException("Invalid gas type set.");

		this.gasType = type;
	}
}
