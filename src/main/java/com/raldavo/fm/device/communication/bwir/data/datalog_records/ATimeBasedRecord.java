/*
 * Adds an elapsed-seconds count to a datalog record, which subclasses must fill in parse, and
 * renders it as a local date from a supplied start time.
 */
package com.raldavo.fm.device.communication.bwir.data.datalog_records;

import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ATimeBasedRecord extends DatalogRecord {
	
	protected UnsignedLong seconds;

	public ATimeBasedRecord(InputStream is) throws IOException {
		super(is);
	}

	public long getSeconds() {
		return seconds.longValue();
	}
	
	public String  getTimeString( long timeStartSeconds  ){
		DateFormat dateFormatter = null;
		dateFormatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
		
		// Date expects milliseconds, so a start of 100 plus an offset of 20 gives 120000 ms.
		Date date = new Date(1000*(timeStartSeconds+getSeconds()));
		
		return dateFormatter.format(date).trim();
		
	}

	public abstract String toCSVString(long baseTime);

}
