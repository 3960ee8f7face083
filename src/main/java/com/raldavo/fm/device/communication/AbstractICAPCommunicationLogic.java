package com.raldavo.fm.device.communication;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.communication.bwir.util.CalcCRC16;
import com.raldavo.fm.device.communication.interfaces.CommunicationLink;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * Abstract class for ICAP communication logic. implements
 * sendMessage() receiveMessage() getFile() getProperties() putFile()
 */
public abstract class AbstractICAPCommunicationLogic {

	public static final int ASCIIMODE = 0x00;

	private static final char END = '>';
	private static final char START = '<';
	public static final String US_ASCII = "US-ASCII";
	private static final char version = 0x61;
	private int CHUNK_SIZE = 460;
	private int currentFileSize = 0;
	private boolean isCancel;
	private CommunicationLink link;
	Logger log = Logger.getLogger(AbstractICAPCommunicationLogic.class.getSimpleName());

	private int MAX_RETRIES = 2;
	private int maxFileSize = 0;
	private int TIMEOUT = 3000;

	public abstract byte getDetectorDestination();

	
	public abstract byte getFleetManagerDestination();

	public abstract int getCHUNK_SZIE();
	public abstract byte getDongleDestination();
	
	public AbstractICAPCommunicationLogic(CommunicationLink link)
			 {
		this.link = link;
		setTIMEOUT(TIMEOUT);
	}

	protected int calculateCRC(byte[] payload) {
		return calculateCRC(0xFFFF, payload);
	}

	protected int calculateCRC(int crc, byte[] payload) {
		int fastCRC = crc;
		for (int i = 0; i < payload.length; i++) {
			fastCRC = CalcCRC16.crc_16_fast(fastCRC, payload[i]);
		}
		return fastCRC;
	}

	/**
	 * close the connection from FM to Detector
	 */
	public void close() {
		link.close();
	}

	public int getCHUNK_SIZE() {
		return getCHUNK_SZIE();
	}

	public int getCurrentFileSize() {
		return currentFileSize;
	}

	/**
	 * Get the whole array of properties.
	 * 
	 * @param properties
	 * names of the properties to query
	 * @return the received payload
	 * @throws FMApplicationException
	 */
	public byte[] getProperties(String[] properties)
			throws FMApplicationException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < properties.length; i++) {
			sb.append(properties[i]);
			sb.append("?");
			if (i < properties.length - 1) {
				sb.append(";");
			}
		}

		byte[] payLoad = new byte[0];

		try {
			payLoad = sendAndReceiveMessage(sb.toString().getBytes(US_ASCII));
		}
		catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
		return payLoad;

	}

	/**
	 * Get the whole content of a file.
	 * 
	 * @param fileName
	 *            index of the file on the device
	 * @return byte[0] if the file is empty<br>
	 *         byte[n] its file content, n is file size.
	 * @throws FMApplicationException
	 */
	public byte[] getFile(String fileName) throws FMApplicationException {

		int totalSize = 0;
		int currentSize = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		StringBuffer sbGetFileCommand = new StringBuffer();
		sbGetFileCommand.append(fileName);
		sbGetFileCommand.append('?');

		try {
			// first step, get file stats
			byte[] payLoad = sendAndReceiveMessage(sbGetFileCommand.toString().getBytes(US_ASCII));

			if (payLoad.length < 5) {
				log.error("can not read file=" + fileName);
				throw new FMApplicationException("FileTransferError");
			}

			totalSize = Util.getIntFromHexText(Util.getSize(payLoad));

			if (totalSize == 0) {
				return new byte[0];
			}
			maxFileSize = totalSize;

			// construct second command
			/*
			 * In the first call the size and crc are always 0000 and FFFF
			 */
			sbGetFileCommand.setLength(0);
			sbGetFileCommand.append(fileName);
			sbGetFileCommand.append("?0000,FFFF");

			int checkSum = 0xFFFF;
			int accumulatedSize = currentFileSize;
			do {
				payLoad = sendAndReceiveMessage(sbGetFileCommand.toString().getBytes(US_ASCII));

				currentSize = Util.getIntFromHexText(Util.getSize(payLoad));
				int realCheckSum = Util.getIntFromHexText(Util.getCRC(payLoad));
				byte[] realFileBody = Util.getFileBody(payLoad);

				// Cal CRC
				checkSum = calculateCRC(checkSum, realFileBody);
				if (realCheckSum != checkSum) {
					sendMessage(getDetectorDestination(), fileName.getBytes(US_ASCII));
					log.error("cal crc=" + checkSum);
					log.error("file body=" + new String(realFileBody, US_ASCII));
					log.error("File CRC wrong");
					throw new FMApplicationException("DeviceCommunicationCRCError");
				}

				bos.write(realFileBody);
				// construct next command: received size and running crc
				sbGetFileCommand.setLength(0);
				sbGetFileCommand.append(fileName);
				sbGetFileCommand.append('?');
				byte[] sizeBytes = getLongInC(bos.toByteArray().length);
				byte[] checkSumBytes = Util.getShortInC(checkSum);
				sbGetFileCommand.append(Hex.encodeHex(sizeBytes));
				sbGetFileCommand.append(',');
				sbGetFileCommand.append(Hex.encodeHex(checkSumBytes));

				currentFileSize = accumulatedSize + currentSize;
			}
			while (currentSize < totalSize && !isCancel);

		}
		catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
		catch (DecoderException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("FileTransferError");
		}
		catch (IOException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("FileTransferError");
		}

		if (isCancel) {
			throw new FMApplicationException("ThrowCancelExceptionToStopFollowingProcess");
		}
		return bos.toByteArray();
	}
	
	/**
	 * change a four-bytes integer to one byte array
	 * following big-endian byte order AND
	 * represent the same C long to java languge.
	 * 
	 * @param b the number to convert
	 * @return the four bytes of the number
	 */
	protected byte[] getLongInC(int b){
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.putInt(b);
		return bb.array();
	}
	
	/**
	 * This method should get called only after you have used
	 * getFile(fileName)
	 * 
	 * @return maxFileSize; all file size in byte
	 */
	public int getMaxFileSize() {
		return maxFileSize;
	}

	/**
	 * 
	 * @param fileName
	 *            index of the file on the device
	 * @param dataByteArr
	 *            file content
	 * @return byte[] real write file content
	 * @throws Exception
	 */
	public byte[] putFile( byte destination, String fileName, byte[] dataByteArr) throws Exception {
		
		log.info("fileIndex:"+fileName);
		// log put file content
		log.info("FileBody:"+new String(dataByteArr));
		
		maxFileSize = dataByteArr.length;
		StringBuffer sbPutCommand = new StringBuffer();
		// build file meta data part:
		// fileIndex=size,chunk,crc
		sbPutCommand.append(fileName);
		sbPutCommand.append("=");
		// length is long format
		sbPutCommand.append(Hex.encodeHex(getLongInC(dataByteArr.length)));
		sbPutCommand.append(",");
		// chunk size is a 2 byte short
		sbPutCommand.append(Hex.encodeHex(Util.getShortInC(getCHUNK_SZIE())));
		sbPutCommand.append(",");
		sbPutCommand.append(Hex.encodeHex(Util.calculateChecksum( dataByteArr)));

		// send the meta data
		byte[] initializePutPayload = sendAndReceiveMessageForDevice(destination, sbPutCommand.toString().getBytes(US_ASCII));
		
		if (initializePutPayload.length < 5) {
			log.error("can not write file=" + fileName);
			throw new FMApplicationException("FileTransferError");
		}
		// clean meta data
		sbPutCommand.setLength(0);
		sbPutCommand.append(fileName);
		sbPutCommand.append("=");

		ByteArrayOutputStream baosPut = new ByteArrayOutputStream();
		ByteArrayOutputStream realWriteFile = new ByteArrayOutputStream();

		// read defined size of bytes from file
		ByteArrayInputStream bais = new ByteArrayInputStream(dataByteArr);
		byte[] chunkReadBytes = new byte[getCHUNK_SZIE()];
		int realReadSize = 0;
		int crc = 0x0000FFFF;// Unsigned Short
		int writtenSize = 0;
		int acculatedSize = currentFileSize;
		
		// read file content chunk by chunk
		while ((realReadSize = bais.read(chunkReadBytes)) > 0 && !isCancel) {
			// rebuild chunk data. Remove empty data
			byte[] chunkBody = new byte[realReadSize];
			System.arraycopy(chunkReadBytes, 0, chunkBody, 0, realReadSize);
			realWriteFile.write(chunkBody);

			baosPut.reset();
			baosPut.write(sbPutCommand.toString().getBytes(US_ASCII));

			writtenSize += realReadSize;
			currentFileSize = acculatedSize + writtenSize;

			// bytes sent so far, then running crc, then chunk data
			writeASCIIEncodedBinary(baosPut, getLongInC(writtenSize));
			baosPut.write(',');
			crc = calculateCRC(crc, chunkBody);
			writeASCIIEncodedBinary(baosPut, Util.getShortInC(crc));
			baosPut.write(',');
			baosPut.write(chunkBody);
			
			byte[] putFilePayLoad = sendAndReceiveMessageForDevice(destination, baosPut.toByteArray());

			if (putFilePayLoad.length < 5) {
				log.error("can not write file=" + fileName);
				throw new FMApplicationException("FileTransferError");
			}

			int realCheckSum = Util.getIntFromHexText(Util.getCRC(putFilePayLoad));
			if (realCheckSum != crc) {
				log.debug("cal CRC=" + crc);
				log.debug("receivedCRC=" + realCheckSum);
				log.error("File CRC wrong");
				throw new FMApplicationException("DeviceCommunicationCRCError");
			}
		}
		
		if (isCancel) {
			throw new FMApplicationException("ThrowCancelExceptionToStopFollowingProcess");
		}

		return realWriteFile.toByteArray();

	}

	public byte[] putFile(String fileName, byte[] dataByteArr)
			throws FMApplicationException {
			try {
				return putFile(getDetectorDestination(), fileName, dataByteArr );
			} catch (Exception e) {
				if (e instanceof FMApplicationException) {
					throw (FMApplicationException) e;
				}
				throw new FMApplicationException("FileTransferError");
			}
	}

	/**
	 * receive Message part <END>
	 * 
	 * @return the message payload
	 * @throws Exception
	 */
	public byte[] receiveMessage() throws Exception {
		InputStream is = link.getInputStream();

		int read = is.read();
		while (read != START && is.available() > 0) {
			// Discard bytes until
			read = is.read();
		} 

		if (read != START) {
			log.error("time out");
			throw new Exception("time out");
		}

		ByteArrayOutputStream bais = new ByteArrayOutputStream();
		// total 11
		byte[] head = new byte[11];

		readFully(is, head);
		bais.write(head);

		byte[] version = new byte[6];
		System.arraycopy(head, 1, version, 0, 6);
		int ACKORNAK = Util.getIntFromHexText(new byte[] { version[4],
				version[5] });

		if (ACKORNAK == 0) {
			throw new Exception("NAKed");
		}

		// get bytes Size
		byte[] sizeBytes = new byte[4];
		System.arraycopy(head, 7, sizeBytes, 0, 4);
		// from HEX to integer
		int realSize = Util.getIntFromHexText(sizeBytes);

		// total bytes
		byte[] temp = new byte[realSize + 5];
		// long reading
		readFully(is, temp);

		byte[] binaryBody = new byte[realSize];
		System.arraycopy(temp, 0, binaryBody, 0, realSize);
		bais.write(binaryBody);
		
		byte[] crc16 = new byte[4];
		System.arraycopy(temp, realSize, crc16, 0, 4);

		int realCRC16 = Util.getIntFromHexText(crc16);

		int calCRC16 = calculateCRC(bais.toByteArray());
		if (calCRC16 != realCRC16) {
			throw new Exception("CRC wrong");
		}

		// check if there is anything else to be read. This will only be an issue
		// if the byte calculation is screwed up
		// For instance if a null is in the stream that is not a \0\0 but only a
		// \0 then bad things can happen.
		int available = is.available();
		if (available > 0) {
			byte[] left = new byte[available];
			is.read(left);
		}

		log.info("Recv: <"
				+ new String(bais.toByteArray()) + ">");
		return binaryBody;
	}

	public byte[] receivePlainMessage(int responseLen) throws Exception {

		InputStream is = link.getInputStream();
		byte[] respMessage = new byte[responseLen];
		if ((is.read(respMessage)) == 0) {
			throw new Exception("time out");
		}
		int available = is.available();
		if (available > 0) {
			byte[] left = new byte[available];
			is.read(left);
		}
		return respMessage;
	}

	public byte[] sendAndReceiveDongleMessage(byte[] message) throws FMApplicationException {
		return sendAndReceiveMessageForDevice(getDongleDestination(), message);
	}
	
	
	public byte[] sendAndReceiveMessage(byte[] message) throws FMApplicationException {
		return sendAndReceiveMessageForDevice(getDetectorDestination(), message);
	}

	private byte[] sendAndReceiveMessageForDevice(byte deviceDesnationTarget,
			byte[] message) throws FMApplicationException {
		byte[] response = null;
		// try up to MAX_RETRIES times
		for (int i = 0; i < MAX_RETRIES; i++) {
			try {
				sendMessage(deviceDesnationTarget, message);
				response = receiveMessage();
				return response;
			}
			catch (Exception e) {
				log.error("Error: " + e.getMessage());
			}
		}

		// for all exception could not send out. it will throw detector
		// communication errors.
		throw new FMApplicationException("DeviceCommunicationError", new String[] { Devices.getText(Devices.AQ) });
	}

	public byte[] sendAndReceivePlainMessage(byte[] message, int responseLen)
			throws Exception {
		sendPlainMessage(message);
		try {
			return receivePlainMessage(responseLen);
		}
		catch (Exception e) {
			log.error("Error: ", e);
			return receivePlainMessage(responseLen);
		}
	}
	
	/**
	 * send message part <START> (BFV)(CL,DE,PRC)(L,H)(data stream)(crc) <END>
	 * 
	 * @param destination
	 * @param message
	 * @return the bytes sent
	 * @throws IOException
	 */
	public byte[] sendMessage(byte destination, byte[] message) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// start bit
		bos.write(START);
		// version 'a'
		bos.write(version);

		byte[] sizeBytes = Util.getShortInC(message.length);

		// process indicator 0x01
		byte[] source = new byte[] { getFleetManagerDestination(), destination, 0x01 };
		// fill source, destination, and processing indicator bytes
		writeASCIIEncodedBinary(bos, source);
		// bytes length
		writeASCIIEncodedBinary(bos, sizeBytes);
		// ascii message
		bos.write(message);
		writeCRC(bos);
		// end bit
		bos.write(END);
		// send out
		byte[] result = bos.toByteArray();

		if (result.length % 64 == 0) {
			bos.write(new byte[] { 0 });
		}
		result = bos.toByteArray();
		OutputStream os = link.getOutputStream();
		bos.writeTo(os);
		log.info("Send: " +  new String(bos.toByteArray()));
		return result;
	}

	public void sendPlainMessage(byte[] message) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(message);
		if (message.length % 64 == 0) {
			bos.write(new byte[] { 0 });
		}
		OutputStream os = link.getOutputStream();
		bos.writeTo(os);
		log.debug("Send: " +  new String(Hex.encodeHex(bos.toByteArray())));
	}

	public void setTIMEOUT(int t) {
		TIMEOUT = t;
		link.setTimeout(TIMEOUT);
	}

	/**
	 * using hex to represent ASCII byte array
	 * 
	 * 
	 * @param bos
	 * @param payLoad
	 */
	private void writeASCIIEncodedBinary(ByteArrayOutputStream bos, byte[] payLoad) {
		char[] source = Hex.encodeHex(payLoad);

		for (int i = 0; i < source.length; i++) {
			bos.write((byte) source[i]);
		}
	}

	/**
	 * Reads until buf is full; a read that gives nothing counts as a time out. The other
	 * communication logic classes of this package read their frames with it too.
	 */
	static void readFully(InputStream is, byte[] buf) throws IOException {
		int off = 0;
		while (off < buf.length) {
			int n = is.read(buf, off, buf.length - off);
			if (n <= 0) {
				throw new IOException("time out");
			}
			off += n;
		}
	}

	private void writeCRC(ByteArrayOutputStream bos) throws IOException {
		byte[] msg = bos.toByteArray();

		// crc covers everything after the start bit
		byte[] newByteArr = new byte[msg.length - 1];
		System.arraycopy(msg, 1, newByteArr, 0, msg.length - 1);
		int crc = calculateCRC(newByteArr);
		byte[] crcByteArr = Util.getShortInC(crc);
		byte[] hexValue = new Hex().encode(crcByteArr);
		bos.write(hexValue);

	}
	public void setCancel(boolean cancel) {
		this.isCancel = cancel;
	}

	public void setCHUNK_SIZE(int chunkSize) {
		CHUNK_SIZE = chunkSize;
	}
	
}
