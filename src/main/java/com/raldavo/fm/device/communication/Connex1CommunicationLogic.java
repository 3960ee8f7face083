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

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * Frames request/response messages over a CommunicationLink and moves files in chunks with a
 * running CRC-16. getFile changes the timeout and retry count for its whole run, so calls on one
 * instance should not overlap.
 */
public class Connex1CommunicationLogic {
	// ~ Static fields/initializers
	// =============================================

	private static final char START = '<';

	private static final char END = '>';

	public static final String US_ASCII = "US-ASCII";

	public static final int ASCIIMODE = 0;

	private static final char version = 'a'; // communication protocol version
												// sent in every message header

	// ~ Instance fields
	// ========================================================

	private int CHUNK_SIZE = 200;

	private int currentFileSize = 0;

	private volatile boolean isCancel;

	private CommunicationLink link;

	Logger log = Logger.getLogger("Connex1CommunicationLogic");

	private int MAX_RETRIES = 2;

	private int maxFileSize = 0;

	private int TIMEOUT = 3000;

	private int TIMEOUT_FT = 3000;

	private long commStartTime;

	private long commTime() {
		return System.currentTimeMillis() - commStartTime;
	}

	private void commTimeReset() {
		commStartTime = System.currentTimeMillis();
	}

	// ~ Constructors
	// ===========================================================

	/**
	 * Creates a new Connex1CommunicationLogic object.
	 */
	public Connex1CommunicationLogic(CommunicationLink link) {
		this.link = link;
		// apply the default time out to the link
		setTIMEOUT(TIMEOUT);

		commTimeReset();
	}

	// ~ Methods
	// ================================================================

	/**
	 * CRC-16 over the given bytes, starting with 0xffff.
	 */
	protected int calculateCRC(byte[] bytes) {
		return calculateCRC(0xffff, bytes);
	}

	/**
	 * CRC-16 over the given bytes, continuing from the given crc.
	 */
	protected int calculateCRC(int crc, byte[] bytes) {
		int result = crc;

		// Works byte by byte, so passing the previous result on while feeding a buffer in pieces
		// gives the same value as one pass over the whole. An empty array returns crc unchanged.
		for (int i = 0; i < bytes.length; i++) {
			result = CalcCRC16.crc_16_fast(result, bytes[i]);
		}

		return result;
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
	 * Requests several properties in one message.
	 */
	public byte[] getProperties(String[] properties) throws FMApplicationException {
		// Example: {"a","b"} becomes "a?;b?". An empty array sends an empty payload.
		StringBuffer buffer = new StringBuffer();

		// Create single property string for comunication
		for (int i = 0; i < properties.length; i++) {
			buffer.append(properties[i]);
			buffer.append("?");

			if (i < properties.length - 1) {
				buffer.append(";");
			}
		}

		byte[] payLoad = new byte[0];

		// If US-ASCII encoding fails, the error is only logged and an empty array is returned.
		try {
			payLoad = sendAndReceiveMessage(buffer.toString().getBytes(US_ASCII));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}

		return payLoad;
	}

	/**
	 * Requests one property and returns the value after '='.
	 */
	public String getPropertyForDevice(String destination, String property) throws FMApplicationException {
		String value = "";

		try {
			byte[] sendAndReceiveMessageForDevice = sendAndReceiveMessageForDevice(destination,
					(property + "?").getBytes(US_ASCII));
			String temp = new String(sendAndReceiveMessageForDevice, US_ASCII);
			// Takes the text between the first and second '=', e.g. "x=5 " gives "5". A response
			// without '=' throws ArrayIndexOutOfBoundsException, which is not caught here.
			value = temp.split("=")[1].trim();
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		}

		return value;
	}

	/**
	 * Like getPropertyForDevice, but returns "" for a response without '='. It logs any other
	 * failure instead of throwing, including communication errors.
	 */
	public String getPropertyForDeviceWithoutThrowingException(String destination, String property) {
		String value = "";

		try {
			byte[] sendAndReceiveMessageForDevice = sendAndReceiveMessageForDevice(destination,
					(property + "?").getBytes(US_ASCII));
			String temp = new String(sendAndReceiveMessageForDevice, US_ASCII);
			value = temp.split("=")[1].trim();
		} catch (ArrayIndexOutOfBoundsException e) {
			// response has no value, return empty string
		} catch (Exception e) {
			log.error("Error: ", e);
		}

		return value;
	}

	/**
	 * Reads a file from the device chunk by chunk.
	 */
	public byte[] getFile(String destination, String index) throws FMApplicationException {
		ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();

		byte[] receive;

		StringBuffer buffer = new StringBuffer();
		buffer.append(index);
		buffer.append('?');

		int size = 0;
		int calCRC;
		int receivedCRC;
		int savedTimeout = this.TIMEOUT;

		commTimeReset();
		try {
			receive = sendAndReceiveMessageForDevice(destination, buffer.toString().getBytes(US_ASCII));

			// The exception thrown here is logged below and passed on to the caller.
			if (receive.length < 5) {
				log.error("can not read file=" + index);
				throw new FMApplicationException("FileTransferError");
			}

			// get the size of the file
			int maxsize = Util.getIntFromHexText(Util.getSize(receive));
			// An empty file returns at once. The finally block still reapplies the timeout and
			// retry count.
			if (maxsize == 0) {
				return new byte[0];
			}
			this.maxFileSize = maxsize;
			this.currentFileSize = 0;

			buffer.setLength(0);
			buffer.append(index);
			// The first chunk request starts at offset zero with the CRC start value.
			buffer.append("?0000,FFFF");

			calCRC = 0xFFFF;
			int tempmaxSize = maxFileSize;

			// use the file transfer time out
			setTIMEOUT(this.TIMEOUT_FT);

			// increase max retries
			this.MAX_RETRIES = 20;

			do {
				receive = sendAndReceiveMessageForDevice(destination, buffer.toString().getBytes(US_ASCII));
				// The loop ends once the size in a reply reaches the size from the first reply, or
				// when cancelled. currentFileSize follows the reported size for progress.
				size = Util.getIntFromHexText(Util.getSize(receive));
				receivedCRC = Util.getIntFromHexText(Util.getCRC(receive));
				byte[] fileBody = Util.getFileBody(receive);
				// calCRC is carried from chunk to chunk, so each reply must carry the CRC of the
				// whole file received so far.
				calCRC = calculateCRC(calCRC, fileBody);

				if (receivedCRC != calCRC) {
					// On a CRC mismatch the index is sent to address "80" without reading a reply,
					// and the transfer is abandoned.
					sendMessage("80", index.getBytes(US_ASCII));
					log.error("cal crc=" + calCRC);
					log.error("file body=" + new String(fileBody, US_ASCII));
					log.error("File CRC wrong");
					throw new FMApplicationException("DeviceCommunicationCRCError");
				}

				// append the received bytes
				fileBuffer.write(fileBody);

				// The next request is "index?", then 8 hex chars of the bytes received, then ",",
				// then the running CRC. After 450 bytes the offset reads "000001c2".
				buffer.setLength(0);
				// get index
				buffer.append(index);
				buffer.append('?');

				// offset of the receive content
				byte[] offset = getLongInC(fileBuffer.toByteArray().length);

				// running crc of the file
				byte[] crcs = Util.getShortInC(calCRC);

				buffer.append(Hex.encodeHex(offset));
				buffer.append(',');
				buffer.append(Hex.encodeHex(crcs));

				this.currentFileSize = size;
			} while (size < tempmaxSize && !isCancel);
		} catch (Exception e) {
			log.error("Error: ", e);
			if (!isCancel) {
				if (e instanceof FMApplicationException) {
					throw (FMApplicationException) e;
				} else {
					throw new FMApplicationException("FileTransferError");
				}
			}
		} finally {
			// restore time out
			setTIMEOUT(savedTimeout);
			// Always back to 2, whatever the count was before.
			this.MAX_RETRIES = 2;
		}

		// Cancel wins over any data already read.
		if (isCancel) {
			throw new FMApplicationException("ThrowCancelExceptionToStopFollowingProcess");
		} else
			return fileBuffer.toByteArray();
	}

	/**
	 * Big-endian 4 byte representation of the number.
	 */
	protected byte[] getLongInC(int num) {
		// Example: 450 gives 00 00 01 c2.
		ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
		lengthBuffer.putInt(num);

		return lengthBuffer.array();
	}

	/**
	 * @return maxFileSize
	 */
	public int getMaxFileSize() {
		return this.maxFileSize;
	}

	public byte[] putFile(String destination, String index, byte[] data) throws Exception {
		int size = data.length;

		this.maxFileSize = size;

		// The opening message is "index=", then 8 hex chars of total length, then hex chunk size,
		// then the hex checksum of the whole file. The device must answer with at least 5 bytes
		// before any data goes out.
		StringBuffer buffer = new StringBuffer();
		buffer.append(index);
		buffer.append("=");

		// add file length
		byte[] fileSize = getLongInC(data.length);
		buffer.append(Hex.encodeHex(fileSize));
		buffer.append(",");

		// add file packet size
		byte[] packageSize = Util.getShortInC(CHUNK_SIZE);
		buffer.append(Hex.encodeHex(packageSize));
		buffer.append(",");

		// calculate crc for the file
		byte[] crc = Util.calculateChecksum(data);
		buffer.append(Hex.encodeHex(crc));

		byte[] receive = sendAndReceiveMessageForDevice(destination, buffer.toString().getBytes(US_ASCII));

		if (receive.length < 5) {
			log.error("can not write file=" + index);
			throw new FMApplicationException("FileTransferError");
		}

		buffer.setLength(0);

		buffer.append(index);
		buffer.append("=");

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		ByteArrayOutputStream bAos = new ByteArrayOutputStream();

		ByteArrayInputStream fileInput = new ByteArrayInputStream(data);

		int len = 0;

		byte[] curData = new byte[CHUNK_SIZE];

		int calCRC = 0xffff;
		int pos = 0;
		// Progress is added to whatever currentFileSize held before this call, so it keeps growing
		// across calls until getFile resets it.
		int tempCurrentFileSize = currentFileSize;
		// Chunks are at most CHUNK_SIZE bytes, the last one shorter. Empty data sends only the
		// opening message and returns an empty array.
		while (((len = fileInput.read(curData)) > 0) && !isCancel) {
			// copy only the bytes read
			byte[] curD = new byte[len];
			System.arraycopy(curData, 0, curD, 0, len);
			bos.write(curD);

			// Each chunk message is "index=", hex offset, ",", hex running CRC, ",", then the
			// chunk as raw bytes, not hex. The reply's CRC must equal the CRC of everything sent
			// so far.
			bAos.reset();

			// set index=
			bAos.write(buffer.toString().getBytes(US_ASCII));

			// The offset sent is the end of this chunk, not its start. A 450-byte file with chunk
			// size 200 goes out with 000000c8, 00000190 and 000001c2.
			pos += len;

			this.currentFileSize = tempCurrentFileSize + pos;

			// offset of the send content
			byte[] offset = getLongInC(pos);

			// set size
			writeASCIIEncodedBinary(bAos, offset);

			bAos.write(',');

			// running crc of the file
			calCRC = calculateCRC(calCRC, curD);
			crc = Util.getShortInC(calCRC);

			writeASCIIEncodedBinary(bAos, crc);

			bAos.write(',');

			// write raw chunk
			bAos.write(curD);

			// send content
			receive = sendAndReceiveMessageForDevice(destination, bAos.toByteArray());

			// if the receive is not right
			if (receive.length < 5) {
				log.error("can not write file=" + index);
				throw new FMApplicationException("FileTransferError");
			}

			// get the crc
			int receivedCRC = Util.getIntFromHexText(Util.getCRC(receive));

			// if the crc is different with the calcualted one
			if (receivedCRC != calCRC) {
				log.debug("cal CRC=" + calCRC);
				log.debug("receivedCRC=" + receivedCRC);

				log.error("File CRC wrong");
				throw new FMApplicationException("DeviceCommunicationCRCError");
			}
		}

		// On cancel the partly sent file ends in an exception. Otherwise the returned array holds
		// every byte sent, matching data.
		if (isCancel) {
			throw new FMApplicationException("ThrowCancelExceptionToStopFollowingProcess");
		} else
			return bos.toByteArray();
	}

	public byte[] putFile(String index, byte[] data) throws FMApplicationException {

		try {
			// Always addresses "80". Any exception that is not an FMApplicationException becomes
			// FileTransferError.
			return putFile("80", index, data);
		} catch (Exception e) {
			log.error("Error: ", e);
			if (e instanceof FMApplicationException) {
				throw (FMApplicationException) e;
			} else {
				throw new FMApplicationException("FileTransferError");
			}
		}

	}

	/**
	 * Reads one framed message and returns its payload.
	 */
	public byte[] receiveMessage() throws Exception {
		// Expected frame: '<', then 11 header bytes (version, four chars, two hex ack/nak chars,
		// four hex length chars), then the payload, four hex CRC chars and '>'. The CRC covers
		// header and payload but not the start sign, matching writeCRC.
		InputStream in = link.getInputStream();
		int a = in.read();

		// Bytes before '<' are skipped only while more are buffered. If the scan runs out before a
		// '<', the read counts as a time out.
		while (a != START && in.available() > 0) {
			a = in.read();
		}

		// if time out throw exception
		if (a != START) {
			log.error("time out");
			throw new Exception("time out");
		}

		ByteArrayOutputStream bOoutout = new ByteArrayOutputStream();

		byte[] header = new byte[11];
		AbstractICAPCommunicationLogic.readFully(in, header);

		// the header counts into the crc
		bOoutout.write(header);

		// get the header content
		byte[] temp = new byte[6];
		System.arraycopy(header, 1, temp, 0, 6);

		// get ack or nak state
		int ACKORNAK = 0;
		byte[] tmp = new byte[2];
		tmp[0] = temp[4];
		tmp[1] = temp[5];
		ACKORNAK = Util.getIntFromHexText(tmp);

		// A value of 0 is a NAK. The exception lets sendAndReceiveMessageForDevice resend.
		if (ACKORNAK == 0) {
			throw new Exception("NAKed");
		}

		// get the payload length
		byte[] length = new byte[4];

		System.arraycopy(header, 7, length, 0, 4);

		int len = 0;

		// conver the length to int
		len = Util.getIntFromHexText(length);

		// payload + crc + end
		byte[] lengthCRCEnd = new byte[len + 5];

		AbstractICAPCommunicationLogic.readFully(in, lengthCRCEnd);

		// get the payload
		byte[] payLoad = new byte[len];

		// get payload without crc
		System.arraycopy(lengthCRCEnd, 0, payLoad, 0, len);
		bOoutout.write(payLoad);

		// get crc
		byte[] crc = new byte[4];

		System.arraycopy(lengthCRCEnd, len, crc, 0, crc.length);

		int receivedCal = Util.getIntFromHexText(crc);

		int calculatedCRC = calculateCRC(bOoutout.toByteArray());

		if (calculatedCRC != receivedCal) {
			throw new Exception("CRC wrong");
		}

		// discard remaining bytes
		int bytesToRead = in.available();

		// Leftover input is dropped so the next receive starts at a fresh frame.
		if (bytesToRead > 0) {
			byte[] dummybuf = new byte[bytesToRead];
			in.read(dummybuf);
		}

		return payLoad;
	}

	public byte[] sendAndReceiveDongleMessage(byte[] payLoad) throws FMApplicationException {
		// Dongle messages go to address "02".
		return sendAndReceiveMessageForDevice("02", payLoad);
	}

	public byte[] sendAndReceiveMessage(byte[] payLoad) throws FMApplicationException {
		// Device messages go to address "80".
		return sendAndReceiveMessageForDevice("80", payLoad);
	}

	private byte[] sendAndReceiveMessageForDevice(String destination, byte[] payLoad) throws FMApplicationException {
		byte[] receivedMessage = null;
		// MAX_RETRIES counts total attempts: with 2, a message is sent at most twice. Once
		// cancelled, the attempts are used up without sending and the call ends in
		// DeviceCommunicationError.
		for (int i = 0; i < MAX_RETRIES; i++) {
			try {
				if (!isCancel) {
					sendMessage(destination, payLoad);
					receivedMessage = receiveMessage();
					return receivedMessage;
				}
			} catch (Exception e) {
				log.error("Error: ", e);
				log.info("retries=" + i);
			}
		}
		throw new FMApplicationException("DeviceCommunicationError",
				new String[] { Devices.getText(Devices.C1) });
	}

	/**
	 * Sends an unframed message and reads a response of the given length,
	 * reading once more on failure.
	 */
	public byte[] sendAndReceivePlainMessage(byte[] message, int responseLen) throws Exception {
		// The request is sent once. Only the read is repeated, and a second failure propagates.
		sendPlainMessage(message);
		try {
			return receivePlainMessage(responseLen);
		} catch (Exception exc) {
			log.error("Error: ", exc);
			return receivePlainMessage(responseLen);
		}
	}

	/**
	 * Builds a framed message, writes it to the link and returns the bytes
	 * sent.
	 */
	public byte[] sendMessage(String destination, byte[] payLoad) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		// add start sign
		byteArrayOutputStream.write(START);
		// writeCRC later hashes everything from this version byte through the payload, so nothing
		// may be written between the payload and the CRC.
		byteArrayOutputStream.write(version);

		// add the length
		byte[] length = Util.getShortInC(payLoad.length);
		// Fixed "01" before the address. The length computed above is written after the ack/nak
		// field.
		byteArrayOutputStream.write("01".getBytes(US_ASCII));

		// add the address
		byteArrayOutputStream.write(destination.getBytes(US_ASCII));

		// ack or nak
		byteArrayOutputStream.write("01".getBytes(US_ASCII));

		// write length
		writeASCIIEncodedBinary(byteArrayOutputStream, length);

		// write payload
		byteArrayOutputStream.write(payLoad);

		// write crc
		writeCRC(byteArrayOutputStream);

		// add end sign
		byteArrayOutputStream.write(END);

		// read the byte array
		byte[] bytesInOneMessage = byteArrayOutputStream.toByteArray();

		// pad messages whose length is a multiple of 64
		if ((bytesInOneMessage.length % 64) == 0) {
			// Example: a 128-byte frame goes out as 129 bytes.
			byte[] b = new byte[1];
			b[0] = 0;
			byteArrayOutputStream.write(b);
		}

		// The returned bytes include the padding byte, if any.
		bytesInOneMessage = byteArrayOutputStream.toByteArray();

		OutputStream out = link.getOutputStream();
		byteArrayOutputStream.writeTo(out);

		return bytesInOneMessage;
	}

	/**
	 * Writes the message unframed to the link.
	 */
	public void sendPlainMessage(byte[] message) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(message);

		// Same rule as framed messages: a 64-byte message goes out as 65 bytes.
		if ((message.length % 64) == 0) {
			byte[] b = new byte[1];
			b[0] = 0;
			bos.write(b);
		}

		OutputStream out = link.getOutputStream();
		bos.writeTo(out);
	}

	public byte[] receivePlainMessage(int responseLen) throws Exception {
		InputStream in = link.getInputStream();
		byte[] body = new byte[responseLen];
		// Only one read is made. Positions it does not fill stay zero, and the rest of the input
		// is dropped.
		if (in.read(body) == 0) {
			throw new Exception("time out");
		}
		int bytesToRead = in.available();
		if (bytesToRead > 0) {
			byte[] dummybuf = new byte[bytesToRead];
			in.read(dummybuf);
		}
		return body;
	}

	public void setTIMEOUT(int timeout) {
		// Also replaces the stored default, which getFile reapplies when a transfer ends.
		TIMEOUT = timeout;

		link.setTimeout(TIMEOUT);
	}

	/**
	 * Writes the bytes as ASCII hex characters.
	 */
	private void writeASCIIEncodedBinary(ByteArrayOutputStream byteArrayOutputStream, byte[] array) {
		// Two lowercase hex chars per byte, e.g. {0x01, (byte) 0xc2} writes "01c2".
		char[] hex = Hex.encodeHex(array);
		for (int i = 0; i < hex.length; i++) {
			byteArrayOutputStream.write(hex[i]);
		}
	}

	/**
	 * Appends the hex encoded crc of everything after the start sign.
	 */
	private void writeCRC(ByteArrayOutputStream byteArrayOutputStream) throws IOException {
		// get the byte array without start sign
		byte[] bytes = byteArrayOutputStream.toByteArray();
		// Needs at least the start sign already written.
		byte[] temp = new byte[bytes.length - 1];

		System.arraycopy(bytes, 1, temp, 0, bytes.length - 1);

		// get the crc
		int crc = calculateCRC(temp);

		byte[] crcs = Util.getShortInC(crc);

		byte[] hex = new Hex().encode(crcs);

		// write the crc
		byteArrayOutputStream.write(hex);
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}
}
