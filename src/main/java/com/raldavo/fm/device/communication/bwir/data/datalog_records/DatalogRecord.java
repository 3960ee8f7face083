/*
 * Base for datalog records that decode themselves from a stream on construction and report
 * bit-flag options as on/off text.
 */
package com.raldavo.fm.device.communication.bwir.data.datalog_records;

import java.io.IOException;
import java.io.InputStream;

public abstract class DatalogRecord
{
	public DatalogRecord(InputStream is) throws IOException
	{
		// This call runs before any subclass constructor body.
		parse(is);
	}

	public abstract void parse(InputStream is) throws IOException;

	public abstract String toCSVString();

	public boolean checkBitFlag(long status, int flag) {
		return (status & flag) > 0;
	}

	public String optionTextValue(String opt, long status, int flag) {
		if( checkBitFlag(status, flag) ) {
			return opt + " on";
		} else {
			return opt + " off";
		}
	}
}
