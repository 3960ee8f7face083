/*
 * Builds a calibration request carrying a checked gas type and a 16-bit span-gas concentration,
 * with a readable description.
 */
package com.raldavo.fm.device.communication.bwir.commands;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Calibrates the sensor of the given gas type against the given span gas
 * concentration.
 */
public class CalibrateGas extends AGasSpecificCommand {
	int spanGasConcentration; 

	/**
	 * setGasType runs first, so an invalid gas type throws before anything is stored.
	 */
	public CalibrateGas(int gastype, int calGasValue) throws CommandParameterException {
		setGasType(gastype);
		spanGasConcentration = calGasValue;
	}

	@Override
	public byte[] getRawCommandBytes() {
		
		ByteBuffer spanGasBuffer = ByteBuffer.allocate(2);
		spanGasBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// The cast keeps only 16 bits, so 70000 wraps to 4464.
		spanGasBuffer.putShort((short) spanGasConcentration);
		
		// High byte sits in raw slot 2 and low byte in slot 3; ACommand reverses raw bytes on the
		// wire, so 500 (0x01F4) goes out as 0xF4, 0x01, gas, 'r'.
		return new byte[] { (byte) 'r',
							(byte) gasType,
							spanGasBuffer.array()[1],
							spanGasBuffer.array()[0] };
	}

	@Override
	public String toString() {
		String gas = null;
		switch (this.gasType) {
		case AGasSpecificCommand.GASTYPE_H2S:
			gas = "H2S"; break;
		case AGasSpecificCommand.GASTYPE_CO:
			gas = "CO"; break;
		case AGasSpecificCommand.GASTYPE_O2:
			gas = "O2"; break;
		case AGasSpecificCommand.GASTYPE_LEL:
			gas = "LEL"; break;
		default:
			break;
		}

		return "Calibrate " + gas + " command, spanGas of " + String.valueOf(this.spanGasConcentration);
	}
}
