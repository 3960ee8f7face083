/*
 * Supplies AbstractLogUploader with event-log specifics: the event-log start and end pages from an
 * AddressPage, the header lines, and the handling of each record. parseLogRecords cuts the
 * uploaded bytes into EventlogRecord-sized chunks. It stops once fewer than a record's bytes
 * remain or a chunk begins with eight 0xFF bytes. When outputRaw is set, each chunk's bytes go to
 * fsOut. Otherwise each is parsed and printed to datalogOut as a CSV row relative to the device
 * birth time.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.bwir.USBCommandSender;
import com.raldavo.fm.device.communication.bwir.commands.ACommand;
import com.raldavo.fm.device.communication.bwir.data.AddressPage;
import com.raldavo.fm.device.communication.bwir.data.eventlog_records.EventlogRecord;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class EventLogUploader extends AbstractLogUploader {

	public EventLogUploader(Shell parent, int style, String outFile) {
		super(parent, style, outFile);
		// Starting true means parseLogRecords writes raw bytes instead of CSV rows unless
		// something clears this flag later.
		outputRaw = true;
		try{
			Image icon = new Image(getDisplay(), "mclip_w.ico");
			setImage(icon);
		}catch(Exception e){
			// If loading the icon from the working directory throws, a second try loads it from
			// lib; a failure there is only logged.
			try{
				Image icon = new Image(getDisplay(), "lib/mclip_w.ico");
				setImage(icon);
			}catch(Exception ee){
				log.error(ee.getStackTrace());
			}
			
		}
	}

	@Override
	protected void parseLogRecords(long deviceBirthTimeSeconds,
			FileOutputStream fsOut, PrintStream datalogOut,
			ByteArrayInputStream is) throws IOException {
		boolean endOfRecordMarkerReached = false;
		// The loop runs while at least one record's worth of bytes remains, so the last full
		// record is read too.
		while(is.available() >= EventlogRecord.getRecordSize() && !endOfRecordMarkerReached)
		{
			EventlogRecord rec = null;
			byte[] recBytes = new byte[EventlogRecord.getRecordSize()];
			is.read(recBytes, 0, 0x10);
			
			try {
				// a record starting with eight 0xFF bytes marks the end of the log
				boolean allFFs = true;
				for(int i = 0; i < 8; i++)  {
					allFFs &= (recBytes[i]  == ((byte)0xFF));
					if(allFFs==false)
						break;
				}
				
				// The end-marker chunk itself is neither written nor parsed, and the loop stops
				// after this pass.
				if(allFFs) {
					endOfRecordMarkerReached = true;
				}

				ByteArrayInputStream inputBuf = new ByteArrayInputStream(recBytes);

				log.info("outputRaw:" +outputRaw);
				// Parsing happens only in CSV mode, so raw output never builds EventlogRecord
				// objects.
				if (!endOfRecordMarkerReached && !outputRaw)
				{
					rec = new EventlogRecord(inputBuf);
				}
				
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			if (!endOfRecordMarkerReached && outputRaw)
			{
				log.info("creating raw record");
				fsOut.write(recBytes);
			} else {
				// rec stays null in raw mode and for the end marker, so no CSV line is printed in
				// those cases.
				if(rec != null) {
					log.info("creating CSV record");
					datalogOut.println(rec.toCSVString(deviceBirthTimeSeconds));
				}
			}
		}
	}

	@Override
	public int getStartPage(AddressPage addressPage) {
		Logger.getRootLogger().info(addressPage.toString());
		return addressPage.getEventLogStartPage().intValue();
	}

	@Override
	public int getEndPage(AddressPage addressPage) {
		return addressPage.getEventLogEndPage().intValue();
	}

	@Override
	public String getLogTypeDescriptor() {
		return dialogMessageResource.getMessage("Events");
	}

	public static void main(String[] args) throws IOException, USBCommandSender.CRCException,
			ACommand.CommandParameterException {
	}

	@Override
	protected void outputHeaders(String serialNumber, PrintStream logOut) {
		// The serial number is trimmed so padding does not end up in the CSV header.
		logOut.println("Serial,"+ serialNumber.trim());
		logOut.println();
		logOut.println(EventlogRecord.getCSVHeaders());
		logOut.println();
	}
	private final String rawHeader = "GasAlert MicroClip Event Log\n";
	@Override
	protected void outputHeaderLines(FileOutputStream fsOut, String dateTime, String SN,
			long deviceTime) throws IOException {
		fsOut.write(rawHeader.getBytes());
		String line = dateTime + "\n";
		fsOut.write(line.getBytes());
		line = "SN: " + SN + "\n";
		fsOut.write(line.getBytes());
		// The device time passed in is written under the label Count.
		line = "Count:" + String.valueOf(deviceTime) + "\n";
		fsOut.write(line.getBytes());
	}

	/**
	 * Left empty, so a span gas value given for event logs has no effect.
	 */
	@Override
	public void setO2SpanGas(UnsignedShort spanGas) {
	}

	@Override
	public String getDeviceTypeDescriptor() {
		return Devices.GASALERT_MICROCLIP;
	}

}
