package com.raldavo.fm.device.communication.bwir.data.primitives;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Base of the device integer types. The value is held as a BigInteger so unsigned 32-bit values
 * keep their range; each subclass reads and writes its own width, least significant byte first.
 */
public abstract class BWInt extends Number {
	private static final long serialVersionUID = 1L;

	protected BigInteger value = BigInteger.ZERO;

	public abstract void fromDeviceBytes(InputStream s) throws IOException;

	public abstract void toDeviceBytes(OutputStream s) throws IOException;

	public int intValue() {
		return value.intValue();
	}

	public long longValue() {
		return value.longValue();
	}

	public float floatValue() {
		return value.floatValue();
	}

	public double doubleValue() {
		return value.doubleValue();
	}

	public byte byteValue() {
		return value.byteValue();
	}

	/**
	 * The device keeps readings in tenths: 205 reads "20.5", -5 reads "-0.5".
	 */
	public String toOneTenthString() {
		return new BigDecimal(value, 1).toPlainString();
	}
}
