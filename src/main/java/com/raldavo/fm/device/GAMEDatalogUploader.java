/*
 * Downloads a device datalog and writes it unparsed to a raw output file. getStartAddress and
 * getLogSize pick the memory range to read by querying the device with GetLogAddress, and they use
 * different selectors when the download-latest button is selected. parseLogRecords copies the
 * bytes it receives until eight consecutive 0xFF bytes mark the end of data. If the stream runs
 * out first, it pads the output with that marker. getRawHeader gives the first line that lets
 * FileTyper recognise the file.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.bwir.USBCommandSender;
import com.raldavo.fm.device.communication.bwir.commands.ACommand;
import com.raldavo.fm.device.communication.bwir.commands.GetLogAddress;
import com.raldavo.fm.device.communication.bwir.commands.SetAddress;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.AGasOptions;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.GasRecord;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.PowerUp;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.Shutdown;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.StatusRecord;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.UnitOptions;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.ZeroGasRecord;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class GAMEDatalogUploader extends AbstractGAMELogUploader {
	/**
	 * The end-of-data sequence is NUM_MARKER_CHARS_IN_EOF bytes of this value in a row.
	 */
	final static byte MARKER_CHAR = (byte) 0xff;
	final static int NUM_MARKER_CHARS_IN_EOF = 8;
	public GAMEDatalogUploader(Shell parent, int style, String outFile) {
		super(parent, style, outFile);
		
		// parseLogRecords writes only in raw mode, so this flag must stay on for any output to be
		// produced.
		outputRaw = true;

		// The icon is looked up relative to the working directory first, then under lib. If both
		// lookups fail, the error is only logged and the dialog has no icon.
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

	public String getDeviceTypeDescriptor() {
		return Devices.getText(Devices.MX);
	}

	/**
	 * Selector 2 is used for the latest download and 4 otherwise. The reply buffer is decoded as
	 * an UnsignedLong and narrowed to int, and an IOException while decoding becomes an
	 * FMApplicationException with key DeviceCommunicationError.
	 */
	public int getLogSize() throws FMApplicationException {
		int numberOfBytesToGrab = 0;
		try {
			if (downLoadLatestButton!=null && downLoadLatestButton.getSelection()) {
				numberOfBytesToGrab = new UnsignedLong(new ByteArrayInputStream(senderLogic.sendAndAssureAcked(
                        new GetLogAddress(2)).getReadBuffer())).intValue();
			} else {
				numberOfBytesToGrab = new UnsignedLong(new ByteArrayInputStream(senderLogic.sendAndAssureAcked(
                        new GetLogAddress(4)).getReadBuffer())).intValue();
			}
		} catch (IOException e) {
			throw new FMApplicationException("DeviceCommunicationError",
					new String[] { Devices.getText(Devices.MX)});
		}

		return numberOfBytesToGrab;
	}

	public String getLogTypeDescriptor() {
		return dialogMessageResource.getMessage("Datalogs");
	}

	/**
	 * Reads the button separately from getLogSize, using selectors 1 and 0. The start address and
	 * size therefore come from the same choice only if the button does not change between the two
	 * calls.
	 */
	public SetAddress getStartAddress() throws FMApplicationException {
		SetAddress startAddress;
		if (downLoadLatestButton!=null && downLoadLatestButton.getSelection()) {
			startAddress =
				new SetAddress(
                        senderLogic.sendAndAssureAcked(new GetLogAddress(1))
                                .getReadBuffer());
		} else {
			startAddress =
				new SetAddress(
                        senderLogic.sendAndAssureAcked(new GetLogAddress(0))
                                .getReadBuffer());
		}
		return startAddress;
	}

	protected void outputHeaders(String serialNumber,
                                 PrintStream logOut) {
		logOut.println("Serial," + serialNumber.trim());
		logOut.println();
		logOut.println(GasRecord.getCSVHeaders());
		logOut.println(ZeroGasRecord.getCSVHeaders());
		logOut.println(UnitOptions.getCSVHeaders());
		logOut.println(AGasOptions.getCSVHeaders());
		logOut.println(StatusRecord.getCSVHeaders());
		logOut.println(PowerUp.getCSVHeaders());
		logOut.println(Shutdown.getCSVHeaders());
		logOut.println();
		logOut.println();
	}

	/**
	 * Trace: the bytes 01 FF FF 02 reset the counter at 02, so the earlier FFs are copied as
	 * ordinary data. Eight FFs in a row end the copy with all eight written, and any bytes after
	 * them are left unread. If the stream ends first, eight FFs are appended so the output still
	 * ends with the terminator.
	 */
	protected void parseLogRecords(FileOutputStream fsOut, PrintStream datalogOut,
                                   ByteArrayInputStream is) throws IOException {
		// We don't bother with a real parsing here - we just process the data as it comes in

		if (outputRaw) {
			int numSuccessiveMarkersRead = 0;

			boolean done = false;
			while (!done) {
				int chr = is.read();
				if (chr == -1) {
					// The stream ended without the end of data sequence
					log.warn("End of datalog reached with no end of data sequence");
					done = true;
					for (int idx = 0; idx < NUM_MARKER_CHARS_IN_EOF; idx++) {
						fsOut.write(MARKER_CHAR);
					}
					return;	
				} else if (chr == (MARKER_CHAR & 0xff)) {
					numSuccessiveMarkersRead++;
					if (numSuccessiveMarkersRead >= NUM_MARKER_CHARS_IN_EOF) {
						fsOut.write(chr);
						done = true;
						return;					
					}
				} else {
					numSuccessiveMarkersRead = 0;	
				}
				fsOut.write(chr);
			}
		}
	}

	public void setO2SpanGas(UnsignedShort spanGas) {
		O2SpanGas = spanGas;
	}

	/**
	 * Holds zero until setO2SpanGas is called.
	 */
	UnsignedShort O2SpanGas = new UnsignedShort(0L);


    public static void main( String[] args) throws IOException, USBCommandSender.CRCException, ACommand.CommandParameterException 
    {
    } 


	/**
	 * Starts with the "GasAlertMax XT datalog" prefix that FileTyper maps to MXLOG.
	 */
	public String getRawHeader() {
		return "GasAlertMax XT datalog file\n";
	}
}
