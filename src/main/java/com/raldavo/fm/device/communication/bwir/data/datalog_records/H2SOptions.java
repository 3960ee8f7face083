package com.raldavo.fm.device.communication.bwir.data.datalog_records;

import java.io.IOException;
import java.io.InputStream;

/**
 * Subclass of AGasOptions to encapsulate the options for the H2S sensor, with 0x40 record type.
 *
 */

public class H2SOptions extends AGasOptions {
	public H2SOptions(InputStream is) throws IOException {
		super(is);
	}
	
	/**
	 * '@' is 0x40, the record type in the class comment. It differs from COOptions' 'A'.
	 */
	public static byte getControlByte() {
		return '@';
	}

	@Override
	protected String getGasType() {
		return "H2S";
	}
}
