package com.raldavo.fm.device.communication.bwir.data.datalog_records;

import java.io.IOException;
import java.io.InputStream;

/**
 * Subclass of AGasOptions to encapsulate the options for the CO sensor, with 0x41 record type.
 *
 */
public class COOptions extends AGasOptions {
	public COOptions(InputStream is) throws IOException {
		super(is);
	}
	
	/**
	 * 'A' is 0x41, the record type in the class comment. It differs from H2SOptions' '@'.
	 */
	public static byte getControlByte() {
		return 'A';
	}

	@Override
	protected String getGasType() {
		return "CO";
	}
}
