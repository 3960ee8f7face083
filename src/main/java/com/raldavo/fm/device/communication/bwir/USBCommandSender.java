package com.raldavo.fm.device.communication.bwir;

import com.raldavo.atmelUSB.AtmelUSBJNI;
import com.raldavo.atmelUSB.QuattroCompatiblelUSBJNI;
import com.raldavo.atmelUSB.exceptions.DeviceBusy;
import com.raldavo.atmelUSB.exceptions.DeviceNotEnumerable;
import com.raldavo.atmelUSB.exceptions.IOErrorOnRead;
import com.raldavo.atmelUSB.exceptions.IOErrorOnWrite;
import com.raldavo.fm.device.communication.QuattroCommunicationLink;
import com.raldavo.fm.device.communication.bwir.commands.ACommand;
import com.raldavo.fm.device.communication.bwir.commands.IRMode;
import com.raldavo.fm.device.communication.bwir.commands.SendData;
import com.raldavo.fm.device.communication.bwir.commands.SetAddress;
import com.raldavo.fm.device.communication.bwir.commands.SetBaudRate;
import com.raldavo.fm.device.communication.bwir.commands.SetDataPacketSize;
import com.raldavo.fm.device.communication.bwir.commands.SetDongleBaudRate;
import com.raldavo.fm.device.communication.bwir.data.DatalogParser;
import com.raldavo.fm.device.communication.bwir.data.datalog_records.DatalogRecord;
import com.raldavo.fm.device.communication.bwir.util.CalcCRC16;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Label;

import sun.security.util.HexDumpEncoder;

/**
 * Opens and reads from/ writes to device
 * Provides a new buffer 
 * from each command response
 *
 */
public class USBCommandSender{	
	public static final int USBDeviceTimeout = 1000;
	public static class CRCException extends Exception{
		private static final long serialVersionUID = 1L;
		public CRCException(String string) {
			super(string);
		}
		
	}
	/**
	 * Stays 1000 until a SetDataPacketSize command goes through sendCommand.
	 */
	int currentDataPacketSize = 1000;
	static final Logger log = Logger.getLogger("CommandSender");
	AtmelUSBJNI USBDevice;
	
	public USBCommandSender(AtmelUSBJNI USBDevice) throws DeviceBusy, DeviceNotEnumerable{
		try {
			/* first attempt to handle with the current driver */
			this.USBDevice = USBDevice;
			// Only DeviceNotEnumerable triggers the fallback. DeviceBusy from this call goes
			// straight to the caller.
			this.USBDevice.attemptObtainDeviceID(USBDeviceTimeout);
		} catch (DeviceNotEnumerable e) {
			/* then attempt with the driver that is compatible with the
			 *  quattro dongle */
			try {
				// The passed device is replaced. A failure here is reported as
				// DeviceNotEnumerable.
				this.USBDevice = new QuattroCompatiblelUSBJNI(new QuattroCommunicationLink(true));
			} catch (FMApplicationException e1) {
				throw new DeviceNotEnumerable();
			}
		}
	}
	
	/**
	 * Leaves USBDevice null, so setUSBDevice must run before anything is sent.
	 */
	public USBCommandSender(){}
	
	public boolean isNewDriver(){
		return USBDevice instanceof QuattroCompatiblelUSBJNI;
	}
	
	/**
	 * Only the Quattro-compatible link is closed here. Other devices are left open.
	 */
	public void close(){
		if(this.isNewDriver()){
			((QuattroCompatiblelUSBJNI) USBDevice).close();
		}
	}

	public byte[] sendBytesAddCRC(String description, byte[] outputBuffer) throws IOException, DeviceNotEnumerable, IOErrorOnRead, IOErrorOnWrite{
		// The default of 3 expects a status byte plus a two-byte CRC.
		return this.sendBytesAddCRC(description, outputBuffer, 3);
	}
	
	public byte[] sendBytesAddCRC(String description, byte[] outputBuffer, int expectedResponseLength) throws DeviceNotEnumerable, IOErrorOnRead, IOErrorOnWrite{
		// The payload is copied and followed by the two CRC bytes in the order the array returns
		// them, so 5 bytes go out as 7.
		byte[] transmitBuffer = new byte[outputBuffer.length+2];
		ByteBuffer crcBytes = CalcCRC16.getLittleEndianCRCBytes(outputBuffer);
		for(int i = 0; i < outputBuffer.length; i++){
			transmitBuffer[i] = outputBuffer[i];
		}
		transmitBuffer[transmitBuffer.length - 2] = crcBytes.array()[0];
		transmitBuffer[transmitBuffer.length - 1] = crcBytes.array()[1];
		
		log.info("Sending bytes to the microclip: " + description);
		log.debug(new HexDumpEncoder().encode(transmitBuffer));
		
		log.info("Buffer sent ->" + new HexDumpEncoder().encode(transmitBuffer));
		byte[] response = USBDevice.writeToDev(transmitBuffer, expectedResponseLength);
		log.info("Buffer received ->" + new HexDumpEncoder().encode(response));
		
		return response;
	}

	
	public CommandResponse sendDataBufferAppendCRC(String description, byte[] outputBuffer) throws IOException, CRCException, DeviceNotEnumerable, IOErrorOnRead, IOErrorOnWrite {
		CommandResponse response = new CommandResponse();
		
		byte[] usbResponseBuffer = this.sendBytesAddCRC(description, outputBuffer);
		log.info("Buffer received ->" + new HexDumpEncoder().encode(usbResponseBuffer ));
		if(usbResponseBuffer.length < 3){
			throw new IOException("Buffer returned with invalid length " + usbResponseBuffer.length);
		}
		
		if(!validateBufferChecksum(usbResponseBuffer)) {
			throw new CRCException("CRC does not match on buffer transfer!");
		}
		
		/*This code is for dealing with device responses only*/
		if(usbResponseBuffer.length == 3){
		// Three bytes are one status byte plus the CRC. F6, F9, F0 and D7 map to ACKED, NACKED, ERR and TIMEOUT. An
		// unknown byte leaves the status as constructed.
		switch(usbResponseBuffer[0]){
		case ((byte)0xF6): response.status = CommandResponse.ACKED; break;
		case ((byte)0xF9): response.status = CommandResponse.NACKED; break;
		case ((byte)0xD7): response.status = CommandResponse.TIMEOUT; break;
		case ((byte)0xF0): response.status = CommandResponse.ERR; break;
		default: log.error("unknown command response."); break;
		}
		log.info("received response "+ response.toString());
			return response;
		}else {
			// Longer responses are data with status BUFFER_RETURNED, and the stored buffer still ends with its
			// CRC.
			response.status = CommandResponse.BUFFER_RETURNED;
			response.setReadBuffer(usbResponseBuffer);
			log.info("received data buffer!");
			return response;
		}
	}

	/**
	 * computes the CRC-16 over the buffer and compares it with
	 * the little endian CRC in the last two bytes
	 * @param buffer
	 * @return true if checksum is validated
	 */
	public boolean validateBufferChecksum(byte[] buffer){
		log.debug("validating checksum");
		int crc = 0xFFFF;
		// Seeded with 0xFFFF and run over every byte except the last two, which hold the CRC
		// itself. Callers reject buffers shorter than 3 first, since fewer than 2 bytes would
		// index before the start of the array.
		for(int i = 0; i < buffer.length - 2; i++){
			crc = CalcCRC16.crc_16_fast(crc, buffer[i]);
		}
		
		int bufferCRC = 0x00;
		// The trailer is little endian, so closing bytes 0x34 0x12 read back as 0x1234.
		bufferCRC |= (((int)buffer[buffer.length - 1])&0xFF)<<8;
		bufferCRC |= (((int)buffer[buffer.length - 2])&0xFF);
		
		if(crc == bufferCRC){
			log.debug("checksums matched");
			return true;
		} else {
			log.info("checksums did not match! Expected " + Integer.toHexString(crc) + " Buffer " + Integer.toHexString(bufferCRC));
			return false;
		}
		
	}
	
	public CommandResponse sendCommand(ACommand command) throws IOException, CRCException, DeviceNotEnumerable, IOErrorOnRead, IOErrorOnWrite {
		byte[] usbResponseBuffer;
		/*====this portion of code keep track of what our data packet size is=======*/
		CommandResponse response = new CommandResponse();
		//if this command is set packet size, intercept
		//and keep track
		if(command instanceof SetDataPacketSize){
			// Recorded before the command is written, so the tracked size changes even if the
			// write then throws. Only commands passed through here update it.
			currentDataPacketSize = ((SetDataPacketSize) command).getDataPacketSize();
			log.debug("Setting expected data packet size to " + currentDataPacketSize);
		}
		/*================================================================*/
		
		log.info("Sending command " + command.toString() + " > " + new HexDumpEncoder().encode(command.getCommandBytes())   );
		
		//command write and response read
		//if expected return length is -1, substitute the stored data packet size
		if(command.getExpectedResponseSize() == -1){
			// A size of -1 means a data packet: the tracked packet size plus the 2 CRC bytes, so a
			// size of 264 expects 266 bytes.
			usbResponseBuffer = USBDevice.writeToDev(command.getCommandBytes(), currentDataPacketSize + 2);
		} else {
			usbResponseBuffer = USBDevice.writeToDev(command.getCommandBytes(), command.getExpectedResponseSize());
		}
		log.info("Buffer received ->" + new HexDumpEncoder().encode(usbResponseBuffer));
		//if our returned buffer is not correct length
		if(usbResponseBuffer.length < 3){
			throw new IOException("Buffer returned with invalid length " + usbResponseBuffer.length);
		}
		//compare checksum
		if(!validateBufferChecksum(usbResponseBuffer)) {
			throw new CRCException("CRC does not match on buffer transfer!");
		}
		
			/*This code is for dealing with device responses only*/
		if(usbResponseBuffer.length == 3){
		switch(usbResponseBuffer[0]){
		case ((byte)0xF6): response.status = CommandResponse.ACKED; break;
		case ((byte)0xF9): response.status = CommandResponse.NACKED; break;
		case ((byte)0xD7): response.status = CommandResponse.TIMEOUT; break;
		case ((byte)0xF0): response.status = CommandResponse.ERR; break;
		default: log.error("unknown command response."); break;
		}
		log.info("received response "+ response.toString());
			return response;
		}else {
			response.status = CommandResponse.BUFFER_RETURNED;
			response.setReadBuffer(usbResponseBuffer);
			log.info("received data buffer!");
			return response;
		}
	}
	
	public void getDataLogs() throws IOException, CRCException, DeviceNotEnumerable, IOErrorOnRead, IOErrorOnWrite{
		// Calendar.MONTH is zero based, so January gives 0 in the file name.
		Calendar now = Calendar.getInstance();
		//file name from month, day, hour, minute and second
		File datalogRecFile = new File("Datalogs." + String.valueOf(now.get(Calendar.MONTH)) + "." + String.valueOf(now.get(Calendar.DAY_OF_MONTH)) + "."
				+ String.valueOf(now.get(Calendar.HOUR_OF_DAY)) + "." + String.valueOf(now.get(Calendar.MINUTE)) + "." + String.valueOf(now.get(Calendar.SECOND))
				+ ".csv");
		PrintStream datalogOut = null;
		try {
			datalogOut = new PrintStream(new FileOutputStream(datalogRecFile));
		} catch (FileNotFoundException e1) {
			log.error(e1.getStackTrace());
			throw e1;
		}
		try {
		//holds pages 40 to 510, 264 bytes each
		ByteBuffer datalogbuf = ByteBuffer.allocate(124344);
		// The buffer holds pages 40 through 510, 471 pages of 264 bytes, and 471 × 264 = 124344.
		this.sendCommand(new SetAddress(40, 0));
		int retry_counter = 0;
		for(int page = 40; page < 511; page++){
			CommandResponse response = this.sendCommand(new SendData(true, false));
			log.info("Read page " + String.valueOf(page) + " num bytes " + String.valueOf(response.getReadBuffer().length - 2));
			// A timeout repeats the same page, up to 5 times in a row as in getMicroclipMemPages,
			// and then ends the download with an IOException.
			if(response.getStatus() == CommandResponse.TIMEOUT){
				if(++retry_counter > 5){
					throw new IOException("serial communication timed out on page " + page);
				}
				log.error("serial communication timed out... retrying.");
				//decrement current counter to retry this page
				page--;
			} else {
				retry_counter = 0;
				for(int j = 0; j < 264; j++){
					// Absolute puts place each page at its offset from page 40 and drop any bytes
					// past 264, including the CRC. The buffer position never moves.
					datalogbuf.put((page - 40) * 264 + j, response.getReadBuffer()[j]);
				}
			}
		}
		ByteArrayInputStream datalogStream = new ByteArrayInputStream(datalogbuf.array());
		while(datalogStream.available() > 0){
			DatalogRecord record;
			try {
				// A new parser is made for each record on the shared stream, so each one continues
				// where the last stopped.
				DatalogParser parser = new DatalogParser(datalogStream);
				record = parser.getRecord();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			if(record != null){
				datalogOut.println(record.toCSVString());
			}
		}
		} finally {
			datalogOut.close();
		}
	}
	
	public void getMicroclipMemPages(int start_page, int end_page, Label status, String dumpDir) throws IOException, CRCException, DeviceNotEnumerable, IOErrorOnRead, IOErrorOnWrite{
		//set inital conditions
				byte[] dataBuf = null;
				if(!dumpDir.equals("")) {
					File dumpDirFile = new File(dumpDir);
					if(!dumpDirFile.exists()) {
						// mkdir creates only the last directory level.
						dumpDirFile.mkdir();
					}
				}
				//make a file
				File entireMemFile = new File( dumpDir + "MicroclipDump.bin");
				// dumpDir is joined to file names as is, so it must end with a separator. An empty
				// string writes into the working directory.
				FileOutputStream entireMemOutStream = new FileOutputStream(entireMemFile);
				FileOutputStream pageFileOutStream = null;
				try {
				int retry_counter = 0;
				int overall_retry_counter = 0;
				
				//set the page counter
				this. sendCommand(new SetAddress(start_page, 0));
				for(int page = start_page; page <= end_page; page++ ){
					if(status != null) {
						status.setText(Integer.toString(page));
					}
					
					//create file to write data to
					File pageFile = new File(dumpDir + "PageData." + String.valueOf(page) + ".bin" );
					//create stream to write to
					pageFileOutStream = new FileOutputStream(pageFile);
					//request the microclip download the data
					log.info(String.format("Read page %d", page));
					CommandResponse response = this.sendCommand(new SendData(true, false)); //send data get response
					log.info("Read page " + String.valueOf(page) +" num bytes "+ String.valueOf(response.getReadBuffer().length - 2));
					// Allows up to 5 consecutive timeouts per page and 20 in total. Once 5 is
					// reached, the next pass resets the link whatever its status, and that
					// response is discarded.
					if(response.getStatus() == CommandResponse.TIMEOUT &&  retry_counter < 5 && overall_retry_counter < 20){
						
						retry_counter++; 

						overall_retry_counter++;
						
						log.error(String.format("serial comm timed out... retrying. Page %d. Retry %d", page, retry_counter)); 
						//decrement current counter to retry this page
						pageFileOutStream.close();
						page--;
						
					}
					else if(retry_counter >= 5){
						// Resets the per-page count but not the overall one, so repeated resets
						// still count toward the abort.
						retry_counter = 0;
						overall_retry_counter++;
						log.error(String.format("Resetting connection. page %d", page));
						
						this.sendCommand(new SetAddress(page,0));
						/* reset USB connection to the base station settings */
						try{
							this.sendCommand(new SetDongleBaudRate(9600));
							this.sendCommand(new IRMode());
							// Because this goes through sendCommand, it also sets the tracked
							// packet size back to 264.
							this.sendCommand(new SetDataPacketSize(264));
							this.sendCommand(new SetBaudRate(115200));
						} catch(ACommand.CommandParameterException e) {
							//parameters are fixed and valid; log and continue anyway.
							log.warn(e);
						}
						pageFileOutStream.close();
						page--;
					}
					else if(overall_retry_counter >= 20){
						// Aborting keeps the pages already written. The loop ends and the
						// whole-memory file is closed below.
						log.error("Aborting dump operation");
						pageFileOutStream.close();
						break;
					}
					else{
					//reset retry_counter
					retry_counter = 0;
					//if there is enough data
					if(response.getReadBuffer().length > 2){
							// Copies all but the two CRC trailer bytes.
							byte[] responseBuf = response.getReadBuffer();
								//set the data we are going to write, without the CRC
							dataBuf = new byte[responseBuf.length - 2];
					for(int i = 0; i < responseBuf.length -2; i++){
							dataBuf[i] = responseBuf[i] ;
					}
					}
					
					//write to file and global file
					pageFileOutStream.write(dataBuf);
					entireMemOutStream.write(dataBuf);
					//close the stream
					pageFileOutStream.close();
				}
			}
				} finally {
					if(pageFileOutStream != null) {
						pageFileOutStream.close();
					}
					entireMemOutStream.close();
				}
}
	public void getMicroclipMemPages() throws IOException, CRCException, DeviceNotEnumerable, IOErrorOnRead, IOErrorOnWrite{
		// Covers pages 0 to 511 inclusive, 512 pages.
		this.getMicroclipMemPages(0, 511);
	}
	public void getMicroclipMemPages(int start_page, int end_page) throws IOException, CRCException, DeviceNotEnumerable, IOErrorOnRead, IOErrorOnWrite{
		this.getMicroclipMemPages(start_page, end_page, null, "");
	}
	public void setUSBDevice(AtmelUSBJNI USBDevice) {
		this.USBDevice = USBDevice;
	}

	public int getCurrentDataPacketSize() {
		return currentDataPacketSize;
	}
	/**
	 * only useful if quattro dongle is being used
	 * @param timeout
	 */
	public void setTimeout(int timeout){
		if(USBDevice instanceof QuattroCompatiblelUSBJNI){
			((QuattroCompatiblelUSBJNI) USBDevice).setTimeout(timeout);
		}		
	}
}
