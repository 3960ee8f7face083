package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.bwir.USBCommandSender;
import com.raldavo.fm.device.communication.bwir.commands.ACommand;
import com.raldavo.fm.device.communication.bwir.commands.SetAddress;
import com.raldavo.fm.device.communication.bwir.data.eventlog_records.EventlogRecord;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class GAMEEventlogUploader extends AbstractGAMELogUploader {
	/**
	 * Each event record is 18 bytes. The whole upload is a fixed 1056 bytes.
	 */
	private final static int EVENT_SIZE = 18;
	private final static int EVENTLOGSIZE = 1056;


	public String getLogTypeDescriptor() {
		return dialogMessageResource.getMessage("Events");
	}

	public GAMEEventlogUploader(Shell parent, int style, String outFile) {
		super(parent, style, outFile);
		
		outputRaw = true;

		try {
			Image icon = new Image(getDisplay(), "mclip_w.ico");
			setImage(icon);
		} catch (Exception e) {
			try {
				Image icon = new Image(getDisplay(), "lib/mclip_w.ico");
				setImage(icon);
			} catch (Exception e2) {
				log.error(e2.getStackTrace());
			}
		}
	}

    public static void main( String[] args) throws IOException, USBCommandSender.CRCException, ACommand.CommandParameterException
    {
    }

	
	protected void outputHeaders(String serialNumber,
                                 PrintStream logOut) {
		logOut.println("Serial," + serialNumber.trim());
		logOut.println();
		logOut.println(EventlogRecord.getCSVHeaders());
		logOut.println();
	}

	protected void parseLogRecords(FileOutputStream fsOut, PrintStream eventlogOut,
                                   ByteArrayInputStream is) throws IOException {
		boolean endOfRecordMarkerReached = false;

		int numberOfEvents = 0;
		byte ff =  (byte) 0xff;
		int numberOfEventRead = 0;
		// Reads one record at a time until the end marker is seen or no more than one record's
		// worth of bytes remains.
		while ( is.available() > EVENT_SIZE && !endOfRecordMarkerReached) {
			byte[] recBytes = new byte[EVENT_SIZE];
			is.read(recBytes, 0, EVENT_SIZE);
			numberOfEventRead ++;
			
			// A record of the FF byte pairs for the time indicates the end of the log
			boolean allFFs = true;
			for (int i = 0; i < 4; i++) {
				allFFs &= (recBytes[i] == (byte) 0xff);
				if (allFFs == false)
					break;
			}
			if (allFFs) {
				endOfRecordMarkerReached = true;
			}
			
			log.info("outputRaw:" + outputRaw);
			if (!endOfRecordMarkerReached && outputRaw) {
				log.info("creating raw record");
				fsOut.write(recBytes);
				numberOfEvents++;			
				log.info("number of events="+numberOfEvents);
			}
		}
		//If there are less than 10 events, fill in the rest of the records with ff
		for(int i =numberOfEvents+1 ;i<=10;i++){
		
			for(int j =0;j<EVENT_SIZE;j++){
			fsOut.write(ff);	
			}
		}
		//This will skip the rest of the event area
		is.skip(264 - numberOfEventRead * EVENT_SIZE);
		
		
		// Copy the remainder of the contents of the stream
		int chr;
		// Everything after the event area is copied unchanged.
		while ((chr = is.read()) >= 0) {
			fsOut.write(chr);
		}
	}

	public void setO2SpanGas(UnsignedShort spanGas) {
	}

	public String getDeviceTypeDescriptor() {
		return "GasAlertMax XT";
	}

	/**
	 * No need to throw an exception - the log is of known size
	 */
	public int getLogSize() throws FMApplicationException {
		return EVENTLOGSIZE;
	}

	/**
	 * No need to throw an exception when getting the start address - the eventlog
	 * always starts at a known address
	 */
	public SetAddress getStartAddress() throws FMApplicationException {
		return new SetAddress(6, 0);
	}

	/**
	 * Matches the prefix FileTyper maps to MXEVENT exactly.
	 */
	public String getRawHeader() {
		return "GasAlertMax XT event log file\n";
	}
}
