/*
 * Exports a device's datalog either as a raw byte copy or as parsed CSV rows, supplying the
 * datalog-specific pieces that the base uploader calls. The base uploader supplies the page range
 * through getStartPage and getEndPage and calls the header writers. It then passes the log bytes
 * to parseLogRecords, which outputRaw switches between raw and CSV output. The O2 span gas value
 * set before parsing is handed to the parser for CSV output.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.bwir.USBCommandSender;
import com.raldavo.fm.device.communication.bwir.commands.ACommand;
import com.raldavo.fm.device.communication.bwir.data.AddressPage;
import com.raldavo.fm.device.communication.bwir.data.DatalogParser;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.AGasOptions;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.ATimeBasedRecord;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.DatalogRecord;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.GasRecord;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.PowerUp;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.Shutdown;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.StatusRecord;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.UnitOptions;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.ZeroGasRecord;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class DatalogUploader extends AbstractLogUploader {

	/**
	 * Stays at zero unless setO2SpanGas is called before parsing; it is only read on the CSV path.
	 */
	UnsignedShort O2SpanGas = new UnsignedShort(0L);

	
	static final int BLOCK_SZ = 512;
	static final byte MARKER_CHAR = (byte)0xFF;
	static final int NUM_MARKER_CHARS_IN_EOF = 8;
	
	/**
	 * The constructor forces raw output, so the CSV branch of parseLogRecords runs only if
	 * outputRaw is changed afterwards.
	 */
	public DatalogUploader(Shell parent, int style, String outFile) {

		super(parent, style, outFile);
		outputRaw=true;

		try {
			// The icon is looked up first in the working directory and then under lib; if both
			// loads fail, only the error is logged and the dialog keeps its default image.
			Image icon = new Image(getDisplay(), "mclip_w.ico");
			setImage(icon);
		} catch(Exception e) {
			try {
				Image icon = new Image(getDisplay(), "lib/mclip_w.ico");
				setImage(icon);
			} catch (Exception e2) {
				log.error(e2.getStackTrace());
			}
		}
	}
	
	@Override
	public void setO2SpanGas(UnsignedShort spanGas) {
		O2SpanGas = spanGas;
	}

	@Override
	protected void parseLogRecords(long deviceBirthTimeSeconds, FileOutputStream fsOut, PrintStream datalogOut, ByteArrayInputStream is) throws IOException {

		// Raw mode copies the stream in 512-byte blocks and stops at the first run of eight
		// consecutive 0xFF bytes.
		byte buffer[] = new byte[BLOCK_SZ];   
	
		if (outputRaw) {
			// The count carries across blocks, so a run split between two reads still ends the
			// copy, for example five markers at the end of one block and three at the start of the
			// next.
			int numSuccessiveMarkersRead=0;
			boolean done=false;
			while (!done) { 
				int numRead = is.read(buffer);
				int numToWrite = numRead;
				// The stream ended without the end sequence, so eight markers are appended and the
				// raw file ends with the sequence either way; numToWrite is negative here, so
				// nothing else is written.
				if (numRead<0) {
					log.warn("End of datalog reached with no end of data sequence");
					done=true;
					for (int idx=0; idx<NUM_MARKER_CHARS_IN_EOF; idx++) {
						fsOut.write(MARKER_CHAR);
					}
				}
				for (int idx=0; idx<numRead; idx++) {
					if (buffer[idx]==MARKER_CHAR) {
						numSuccessiveMarkersRead++;
						if (numSuccessiveMarkersRead>=NUM_MARKER_CHARS_IN_EOF) {
							done=true;
							// If the eighth marker is at index 100, slots 100 to 511 are set to
							// 0xFF and the full 512 bytes are written. Any bytes read after the
							// sequence are replaced, and a short final read is padded out to a
							// whole block.
							for (int i=idx; i<BLOCK_SZ; i++) {
								buffer[i]=MARKER_CHAR;
							}
							numToWrite = BLOCK_SZ;
							break;
						}
					} else {
						numSuccessiveMarkersRead=0;
					}
				}
	
				// Write out the marker characters remaining in the buffer as well
				if (numToWrite > 0) {
					fsOut.write(buffer, 0, numToWrite);
				}
			}

	
		} else {
			
			DatalogParser parser = new DatalogParser(is);
			parser.setO2SpanGas(O2SpanGas);
					
			// CSV mode reads records until the stream has no bytes left; a parse IOException is
			// rethrown unchecked and stops the export.
			while (is.available() > 0) {
				DatalogRecord rec;
				try {
					rec = parser.getRecord();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				if (rec != null) {
					// Time-based and gas-option records need the device birth time to turn device
					// counts into times; other records format themselves without it.
					if (rec instanceof ATimeBasedRecord) {
						datalogOut.println(((ATimeBasedRecord) rec).toCSVString(deviceBirthTimeSeconds));
					} else if (rec instanceof AGasOptions) {
						datalogOut.println(((AGasOptions) rec).toCSVString(deviceBirthTimeSeconds));
					} else {
						datalogOut.println(rec.toCSVString());
					}
				}
			}
		}
	}

	@Override
	public int getStartPage(AddressPage addressPage) {
		return addressPage.getDataLogStartPage().intValue();
	}

	@Override
	public int getEndPage(AddressPage addressPage) {
		return addressPage.getDataLogEndPage().intValue();
	}

	@Override
	public String getLogTypeDescriptor() {
		return dialogMessageResource.getMessage("Datalogs");
	}


	public static void main(String[] args) throws IOException, USBCommandSender.CRCException, ACommand.CommandParameterException {
		
	}
	
	private final String rawHeader1 = "GasAlert Microclip data log file\n";

	@Override
	protected void outputHeaderLines(FileOutputStream fsOut, String dateTime, String SN, long deviceTime) throws IOException {

		// getBytes uses the platform default charset for the header text.
		fsOut.write(rawHeader1.getBytes());
		
		String line;
		line="SN: "+SN+"\n";
		fsOut.write(line.getBytes());
	
		line="Count:"+String.valueOf(deviceTime)+"\n";
		fsOut.write(line.getBytes());

		line=dateTime+"\n";
		fsOut.write(line.getBytes());
		
		// three null bytes followed by a newline
		line="\0"+"\0"+"\0"+"\n";
		fsOut.write(line.getBytes());
		
	}

	@Override
	protected void outputHeaders(String serialNumber, PrintStream logOut) {

		// The CSV preamble gives the trimmed serial number, then one header row for each record
		// type, then blank lines before the data rows.
		logOut.println("Serial,"+serialNumber.trim());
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
	
	@Override
	public String getDeviceTypeDescriptor() {
		return("GasAlertMicroClip");
	}

}
