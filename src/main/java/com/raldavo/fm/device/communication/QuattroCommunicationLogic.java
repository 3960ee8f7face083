/*
 * Implements a framed request/reply protocol over a CommunicationLink, plus an unframed raw
 * exchange, and builds chunked file download and upload on top of it. A framed message is '<', the
 * version char, a hex-encoded header and payload length, the raw payload, a hex CRC-16 and '>';
 * replies are parsed the same way and rejected on NAK or CRC mismatch.
 * sendAndReceiveMessageForDevice pairs one send with one receive and retries the pair. getFile and
 * putFile call it once per chunk, carrying a running byte count and a running CRC, so each
 * exchange confirms everything transferred so far. currentFileSize, maxFileSize and the cancel
 * flag are instance state shared by all transfers and exposed through getters and setCancel.
 */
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

public class QuattroCommunicationLogic {
	public static final int ASCIIMODE = 0;
	private static final char END = 0x3e;// '>'
	private static final char START = 0x3c;// '<'
	private static final char version = 0x61;// 'a'
	public static final String US_ASCII = "US-ASCII";
	/**
	 * Used both as the chunk size announced to the device in putFile and as the actual read size,
	 * so it must be set before a transfer starts.
	 */
	private int CHUNK_SIZE = 460;
	/**
	 * getFile and putFile add to this from its current value and nothing here resets it, so it
	 * keeps growing across successive transfers on the same instance.
	 */
	private int currentFileSize = 0;
	/**
	 * Checked once per chunk; once set it stays set until setCancel(false), and any later transfer
	 * also ends with the cancel exception.
	 */
	private boolean isCancel;
	
	private CommunicationLink link;
	Logger log = Logger.getLogger("QuattroCommunicationLogic");

	/**
	 * Total number of send/receive attempts per framed exchange, not the number of extra retries.
	 */
	private int MAX_RETRIES = 2;
	private int maxFileSize = 0;
	/**
	 * The constructor pushes this default to the link through setTIMEOUT.
	 */
	private int TIMEOUT = 3000;

	public QuattroCommunicationLogic(CommunicationLink link) {
		this.link = link;
		setTIMEOUT(TIMEOUT);
	}

	protected int calculateCRC(byte[] byteArray) {
		return calculateCRC(0xffff, byteArray);
	}

	/**
	 * Continues a CRC from init over the given bytes, so chaining calls over the pieces of an
	 * array gives the same result as one call over the whole; getFile and putFile rely on this to
	 * keep one running CRC across chunks.
	 */
	protected int calculateCRC(int init, byte[] byteArray) {
		int crc = init;
		for (int i = 0; i < byteArray.length; i++) {
			crc = CalcCRC16.crc_16_fast(crc, byteArray[i]);
		}
		return crc;
	}

	public void close() {
		link.close();
	}

	public int getCHUNK_SIZE() {
		return CHUNK_SIZE;
	}

	public int getCurrentFileSize() {
		return currentFileSize;
	}

	/**
	 * Builds one query from the names, e.g. {"A","B"} gives "A?;B?", and returns the reply payload
	 * unparsed; an empty array sends an empty payload.
	 */
	public byte[] getProperties(String[] properties) throws FMApplicationException {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < properties.length; i++) {
			buffer.append(properties[i]);
			buffer.append("?");
			if (i < properties.length - 1) {
				buffer.append(";");
			}
		}
		byte[] payLoad = new byte[0];
		try {
			payLoad = sendAndReceiveMessage(buffer.toString().getBytes(US_ASCII));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}
		return payLoad;
	}

	public byte[] getFile(String fileIndex) throws FMApplicationException {
		ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
		StringBuffer buffer = new StringBuffer();
		buffer.append(fileIndex);
		buffer.append('?');
		try {
			byte[] receiveMessage = sendAndReceiveMessage(buffer.toString().getBytes(US_ASCII));
			// The first "index?" reply carries the total size; a reply shorter than five bytes
			// means the file cannot be read.
			if (receiveMessage.length < 5) {
				log.error("can not read file=" + fileIndex);
				throw new FMApplicationException("FileTransferError");
			}
			int totalSize = Util.getIntFromHexText(Util.getSize(receiveMessage));
			// An empty file needs no chunk requests.
			if (totalSize == 0) {
				return new byte[0];
			}
			maxFileSize = totalSize;
			int currentSize = 0;
			buffer.setLength(0);
			buffer.append(fileIndex);
			// The first chunk request uses offset 0000 and the CRC seed FFFF; later requests send
			// the byte count held so far and the running CRC instead.
			buffer.append("?0000,FFFF");
			int calculateCRC = 0xffff;
			int accumulatedSize = currentFileSize;
			do {
				receiveMessage = sendAndReceiveMessage(buffer.toString().getBytes(US_ASCII));
				currentSize = Util.getIntFromHexText(Util.getSize(receiveMessage));
				int crc = Util.getIntFromHexText(Util.getCRC(receiveMessage));
				byte[] fileBody = Util.getFileBody(receiveMessage);
				// The reply's CRC covers every body byte received so far, not just this chunk, so
				// the running CRC is continued rather than restarted.
				calculateCRC = calculateCRC(calculateCRC, fileBody);
				if (crc != calculateCRC) {
					// Before failing, sends one frame whose payload is just the file index.
					sendMessage((byte) 0x80, fileIndex.getBytes(US_ASCII));
					log.error("cal crc=" + calculateCRC);
					log.error("file body=" + new String(fileBody, US_ASCII));
					log.error("File CRC wrong");
					throw new FMApplicationException("DeviceCommunicationCRCError");
				}
				fileBuffer.write(fileBody);
				buffer.setLength(0);
				buffer.append(fileIndex);
				buffer.append('?');
				// Next request is "index?" plus 8 hex digits of the bytes held so far, a comma and
				// the hex running CRC, e.g. "index?000001cc,..." after 460 bytes.
				byte[] length = getLongInC(fileBuffer.toByteArray().length);
				byte[] calCRCBytes = Util.getShortInC(calculateCRC);
				buffer.append(Hex.encodeHex(length));
				buffer.append(',');
				buffer.append(Hex.encodeHex(calCRCBytes));
				// currentSize comes from the reply, so the device's reported size, not
				// fileBuffer's length, ends the loop once it reaches totalSize; as a do-while it
				// requests at least one chunk even when already cancelled.
				currentFileSize = accumulatedSize + currentSize;
			} while (currentSize < totalSize && !isCancel);
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		} catch (DecoderException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("FileTransferError");
		} catch (IOException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("FileTransferError");
		}
		// Cancellation is reported after the loop, so the bytes already received are dropped.
		if (isCancel) {
			throw new FMApplicationException("ThrowCancelExceptionToStopFollowingProcess");
		}
		return fileBuffer.toByteArray();
	}

	/**
	 * Four bytes in ByteBuffer's default big-endian order, e.g. 460 gives 00 00 01 CC, hex-encoded
	 * as "000001cc".
	 */
	protected byte[] getLongInC(int num) {
		ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
		lengthBuffer.putInt(num);
		return lengthBuffer.array();
	}

	public int getMaxFileSize() {
		return maxFileSize;
	}

	public byte[] putFile(byte destination, String fileIndex, byte[] fileBody) throws Exception {
		maxFileSize = fileBody.length;
		StringBuffer buffer = new StringBuffer();
		buffer.append(fileIndex);
		buffer.append("=");
		buffer.append(Hex.encodeHex(getLongInC(fileBody.length)));
		buffer.append(",");
		buffer.append(Hex.encodeHex(Util.getShortInC(CHUNK_SIZE)));
		buffer.append(",");
		buffer.append(Hex.encodeHex(Util.calculateChecksum(fileBody)));
		byte[] receiveMessage = sendAndReceiveMessageForDevice(destination,
				buffer.toString().getBytes(US_ASCII));
		if (receiveMessage.length < 5) {
			log.error("can not write file=" + fileIndex);
			throw new FMApplicationException("FileTransferError");
		}
		buffer.setLength(0);
		buffer.append(fileIndex);
		buffer.append("=");
		ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
		ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
		ByteArrayInputStream inputBuffer = new ByteArrayInputStream(fileBody);
		byte[] chunk = new byte[CHUNK_SIZE];
		int read = 0;
		int calculateCRC = 0xffff;
		int length = 0;
		int accumulatedSize = currentFileSize;
		// Each chunk frame is "index=", hex cumulative length, ',', hex running CRC, ',', then raw
		// chunk bytes; a 1000-byte file with CHUNK_SIZE 460 goes out as 460, 460 and 80 bytes with
		// lengths 000001cc, 00000398 and 000003e8.
		while ((read = inputBuffer.read(chunk)) > 0 && !isCancel) {
			byte[] readedChunk = new byte[read];
			System.arraycopy(chunk, 0, readedChunk, 0, read);
			fileBuffer.write(readedChunk);
			outputBuffer.reset();
			outputBuffer.write(buffer.toString().getBytes(US_ASCII));
			length = length + read;
			currentFileSize = accumulatedSize + length;
			writeASCIIEncodedBinary(outputBuffer, getLongInC(length));
			outputBuffer.write(',');
			calculateCRC = calculateCRC(calculateCRC, readedChunk);
			writeASCIIEncodedBinary(outputBuffer, Util.getShortInC(calculateCRC));
			outputBuffer.write(',');
			outputBuffer.write(readedChunk);
			receiveMessage = sendAndReceiveMessageForDevice(destination, outputBuffer.toByteArray());
			if (receiveMessage.length < 5) {
				log.error("can not write file=" + fileIndex);
				throw new FMApplicationException("FileTransferError");
			}
			int receivedCRC = Util.getIntFromHexText(Util.getCRC(receiveMessage));
			// The device answers with its CRC over everything received so far, which must equal
			// the running CRC.
			if (receivedCRC != calculateCRC) {
				log.debug("cal CRC=" + calculateCRC);
				log.debug("receivedCRC=" + receivedCRC);
				log.error("File CRC wrong");
				throw new FMApplicationException("DeviceCommunicationCRCError");
			}
		}
		if (isCancel) {
			throw new FMApplicationException("ThrowCancelExceptionToStopFollowingProcess");
		}
		// Returns the bytes actually sent, which equal fileBody when every chunk succeeded.
		return fileBuffer.toByteArray();
	}

	/**
	 * Sends to destination 0x80, the same one sendAndReceiveMessage uses, and turns any other
	 * exception into FileTransferError so callers only see FMApplicationException.
	 */
	public byte[] putFile(String fileIndex, byte[] fileBody) throws FMApplicationException {
		try {
			return putFile((byte) 0x80, fileIndex, fileBody);
		} catch (Exception e) {
			if (e instanceof FMApplicationException) {
				throw (FMApplicationException) e;
			} else {
				throw new FMApplicationException("FileTransferError");
			}
		}
	}

	public byte[] receiveMessage() throws Exception {
		InputStream inputStream = link.getInputStream();
		int read = inputStream.read();
		// Skips bytes up to '<'. Running out of buffered bytes before it counts as a time out.
		while (read != START && inputStream.available() > 0) {
			read = inputStream.read();
		}
		if (read != START) {
			log.error("time out");
			throw new Exception("time out");
		}
		// Version
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// Eleven bytes follow '<': the version char, six hex chars of header and four hex chars of
		// payload length.
		byte[] frame = new byte[11];
		AbstractICAPCommunicationLogic.readFully(inputStream, frame);
		byteArrayOutputStream.write(frame);
		byte[] header = new byte[6];
		System.arraycopy(frame, 1, header, 0, 6);
		//Here is the value of ACK or NAK
		int ACKORNAK = Util.getIntFromHexText(new byte[] { header[4], header[5] });
		// Zero means NAK; any other value is taken as ACK.
		if(ACKORNAK == 0){
			throw new Exception("NAKed");
		}
		byte[] lengthByte = new byte[4];
		System.arraycopy(frame, 7, lengthByte, 0, 4);
		int length = Util.getIntFromHexText(lengthByte);
		// After the payload come four hex CRC chars and one trailing byte, which is read but not
		// checked.
		byte[] payLoadAndRest = new byte[length + 5];
		AbstractICAPCommunicationLogic.readFully(inputStream, payLoadAndRest);
		byte[] payLoad = new byte[length];
		System.arraycopy(payLoadAndRest, 0, payLoad, 0, length);
		byteArrayOutputStream.write(payLoad);
		byte[] crcByte = new byte[4];
		System.arraycopy(payLoadAndRest, length, crcByte, 0, 4);
		int crc = Util.getIntFromHexText(crcByte);
		// The CRC covers the 11-byte frame plus the payload, everything between '<' and the CRC,
		// the same span writeCRC uses for outgoing frames.
		int calculateCRC = calculateCRC(byteArrayOutputStream.toByteArray());
		if (calculateCRC != crc) {
			throw new Exception("CRC wrong");
		}
		// Drops whatever is still buffered so leftovers do not precede the next reply.
		int restBytes = inputStream.available();
		if (restBytes > 0) {
			inputStream.read(new byte[restBytes]);
		}
		return payLoad;
	}
	
	public byte[] receivePlainMessage(int responseLen) throws Exception {
		InputStream inputStream = link.getInputStream();
		byte[] body = new byte[responseLen];
		// A single read fills body; if fewer than responseLen bytes arrive, the rest of body stays
		// zero.
		if(inputStream.read(body) == 0) {
			throw new Exception("time out");
		}
		int restBytes = inputStream.available();
		if (restBytes > 0) {
			inputStream.read(new byte[restBytes]);
		}
		return body;
	}

	public byte[] sendAndReceiveDongleMessage(byte[] payLoad) throws FMApplicationException {
		return sendAndReceiveMessageForDevice((byte) 0x02, payLoad);
	}

	public byte[] sendAndReceiveMessage(byte[] payLoad) throws FMApplicationException {
		return sendAndReceiveMessageForDevice((byte) 0x80, payLoad);
	}

	private byte[] sendAndReceiveMessageForDevice(byte destination, byte[] payLoad)
			throws FMApplicationException {
		byte[] receivedMessage = null;
		// Each attempt resends the whole frame; with MAX_RETRIES 2 the exchange is tried twice,
		// and any exception (time out, NAK, CRC) only leads to the next attempt.
		for (int i = 0; i < MAX_RETRIES; i++) {
			try {
				sendMessage(destination, payLoad);
				receivedMessage = receiveMessage();
				return receivedMessage;
			} catch (Exception e) {
				log.error("Error: ", e);
			}
		}
		// Once every attempt has failed, the error carries Devices.getText(Devices.AQ) as its
		// argument.
		throw new FMApplicationException("DeviceCommunicationError", new String[] {
				Devices.getText(Devices.AQ) });
	}
	
	/**
	 * Only the receive is retried, once, without resending the message.
	 */
	public byte[] sendAndReceivePlainMessage(byte[] message, int responseLen) throws Exception {
		sendPlainMessage(message);
		try {
			return receivePlainMessage(responseLen);
		} catch (Exception e) {
			log.error("Error: " + e.getMessage());
			return receivePlainMessage(responseLen);
		}
	}

	public byte[] sendMessage(byte destination, byte[] payLoad) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(START);
		buffer.write(version);
		byte[] lengthBytes = Util.getShortInC(payLoad.length);
		// The header is the bytes 1, destination, 1 written as six hex chars, e.g. destination
		// 0x80 gives "018001".
		writeASCIIEncodedBinary(buffer, new byte[] { 1, destination, 1 });
		writeASCIIEncodedBinary(buffer, lengthBytes);
		buffer.write(payLoad);
		writeCRC(buffer);
		buffer.write(END);
		byte[] messageBytes = buffer.toByteArray();
		// If the finished frame is an exact multiple of 64 bytes, one zero byte is appended after
		// '>', and the returned array includes it.
		if (messageBytes.length % 64 == 0) {
			buffer.write(new byte[] { 0 });
		}
		messageBytes = buffer.toByteArray();
		OutputStream outputStream = link.getOutputStream();
		buffer.writeTo(outputStream);
		return messageBytes;
	}
	
	public void sendPlainMessage(byte[] message) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		buffer.write(message);
		// Same 64-byte rule as sendMessage, applied to the raw message.
		if (message.length % 64 == 0) {
			buffer.write(new byte[] { 0 });
		}
		OutputStream outputStream = link.getOutputStream();
		buffer.writeTo(outputStream);
	}

	/**
	 * Stores the value and passes it straight to the link, which applies it.
	 */
	public void setTIMEOUT(int timeout) {
		TIMEOUT = timeout;
		link.setTimeout(TIMEOUT);
	}

	/**
	 * Writes each byte as two lowercase hex ASCII chars, e.g. {1, 0x80} becomes "0180".
	 */
	private void writeASCIIEncodedBinary(ByteArrayOutputStream buffer, byte[] bs) {
		char[] encodeHex = Hex.encodeHex(bs);
		for (int i = 0; i < encodeHex.length; i++) {
			buffer.write(encodeHex[i]);
		}
	}

	/**
	 * The CRC runs over everything after the leading '<', from the version char through the
	 * payload, and is appended as hex text before '>' is written.
	 */
	private void writeCRC(ByteArrayOutputStream buffer) throws IOException {
		byte[] byteArray = buffer.toByteArray();
		byte[] crcBytes = new byte[byteArray.length - 1];
		System.arraycopy(byteArray, 1, crcBytes, 0, byteArray.length - 1);
		int crc = calculateCRC(crcBytes);
		byte[] CRCBytes = Util.getShortInC(crc);
		byte[] encodeHex = new Hex().encode(CRCBytes);
		buffer.write(encodeHex);
	}

	public void setCancel(boolean cancel){
		this.isCancel = cancel;
	}
	
	/**
	 * Takes effect at the next putFile, whose announcement and chunking both read it.
	 */
	public void setCHUNK_SIZE(int chunkSize){
		CHUNK_SIZE = chunkSize;
	}
}
