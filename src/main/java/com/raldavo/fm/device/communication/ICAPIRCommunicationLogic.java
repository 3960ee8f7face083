/*
 * Frames requests to a device over a CommunicationLink, reads the framed replies, and builds
 * chunked file download and upload on top of that. sendMessage writes '<', a version char, a hex
 * header (source, destination, 1), the hex payload length, the raw payload, a hex CRC and '>'.
 * receiveMessage finds '<', checks the ACK/NAK field, the length and the CRC, and returns the
 * payload. sendAndReceiveMessageForDevice pairs the two and retries up to MAX_RETRIES times.
 * getFile and putFile carry one running CRC across chunks, update maxFileSize and currentFileSize
 * for progress, and stop between chunks once setCancel(true) is called.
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

public class ICAPIRCommunicationLogic {

    /**
     * Closing frame delimiter; receiveMessage reads it as the last byte of a frame but does not
     * check its value.
     */
    private static final char END = '>';

    /**
     * Opening frame delimiter; receiveMessage discards input until it sees this char, and writeCRC
     * leaves it out of the CRC.
     */
    private static final char START = '<';

    /**
     * Protocol version char written right after the start marker; it is covered by the frame CRC.
     */
    private static final char version = 'a';

    private CommunicationLink link;

    private Logger log = Logger.getLogger("ICAPIRCommunicationLogic");

    /**
     * Bytes of file data per upload chunk; putFile also sends this value to the device in its
     * announce message.
     */
    private int CHUNK_SIZE = 460;

    /**
     * Send/receive attempts per request; the device getFile raises it to 20 for the transfer and
     * resets it to 2 in its finally block.
     */
    private int MAX_RETRIES = 2;

    /**
     * Total size of the current transfer: the size the device reports for a download, or
     * fileBody.length for an upload.
     */
    private int maxFileSize = 0;

    /**
     * Progress counter read through getCurrentFileSize; getFile(String) and putFile add to its
     * earlier value rather than starting from zero.
     */
    private int currentFileSize = 0;

    /**
     * Timeout last passed to the link; the device getFile saves it before switching to TIMEOUT_FT
     * and restores it afterwards.
     */
    private int TIMEOUT = 3000;

    private int TIMEOUT_FT = 3000;

    /**
     * Checked between chunks by getFile and putFile; nothing shown here sets it back to false.
     */
    private boolean isCancel;

    public static final String US_ASCII = "US-ASCII";

    /**
     * CRC over the whole array, seeded with 0xffff, the same seed the chunk loops start from.
     */
    protected int calculateCRC(byte[] byteArray) {
        return calculateCRC(0xffff, byteArray);
    }

    /**
     * Folds each byte into crc in order, so passing the result back as init for the next chunk
     * gives the same value as one pass over the joined chunks.
     */
    protected int calculateCRC(int init, byte[] byteArray) {
        int crc = init;
        for (int i = 0; i < byteArray.length; i++) {
            crc = CalcCRC16.crc_16_fast(crc, (byteArray[i]));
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
        return this.currentFileSize;
    }

    public static final int ASCIIMODE = 0;

    private long commStartTime;

    private void commTimeReset() {
        commStartTime = System.currentTimeMillis();
    }

    /**
     * Builds one query from all names, e.g. {"a","b"} becomes "a?;b?", and sends it to the
     * detector; if ASCII encoding fails, an empty array is returned.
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
            payLoad = this.sendAndReceiveMessage(buffer.toString().getBytes(US_ASCII));
        } catch (UnsupportedEncodingException e) {
            log.error("Error: ", e);
        }
        return payLoad;
    }
 
    public static final byte DESTINATION_DONGLE = (byte)2; 
    public static final byte DESTINATION_DETECTOR = (byte)0x80;
    public static final byte DESTINATION_FLEETMANAGER = (byte)1;
    
    /**
     * Downloads a file from the device given by the first byte of destination. The first request,
     * "index?", returns the total size. Each later request tells the device how much has arrived
     * and the CRC so far: the first is "index?0000,FFFF", and after 460 bytes the length part is
     * "000001cc". Every chunk must match the running CRC. A reported size of 0 returns an empty
     * array.
     */
    public byte[] getFile(String destination, String fileIndex) throws FMApplicationException {
        ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
        StringBuffer buffer = new StringBuffer();
        buffer.append(fileIndex);
        buffer.append('?');
        commTimeReset();
        int savedTimeout = TIMEOUT;
        
        try {
            // Only the first ASCII byte of destination is used as the frame's destination byte.
            byte byDestination =  destination.getBytes(US_ASCII)[0];
            byte[] receiveMessage = this.sendAndReceiveMessageForDevice(byDestination, buffer.toString().getBytes(US_ASCII));
            // A reply shorter than five bytes cannot hold the size field and is treated as a
            // failed transfer.
            if (receiveMessage.length < 5) {
                log.error("can not read file=" + fileIndex);
                throw new FMApplicationException("FileTransferError");
            }

            int totalSize = Util.getIntFromHexText((Util.getSize(receiveMessage)));
            if (totalSize == 0) {
                return new byte[0];
            }
            this.maxFileSize = totalSize;
            this.currentFileSize = 0;

            buffer.setLength(0);
            buffer.append(fileIndex);
            buffer.append("?0000,FFFF");
            int currentSize = 0;
            // Running CRC over all chunks received so far, seeded like calculateCRC(byte[]).
            int calculateCRC = 0xffff;
            // Chunk replies get the transfer timeout and 20 attempts; the finally block below puts
            // back the saved timeout and 2 attempts, even when an exception is thrown.
            setTIMEOUT(TIMEOUT_FT);
            MAX_RETRIES = 20;
            do {
                receiveMessage = this.sendAndReceiveMessageForDevice(byDestination, buffer.toString()
                        .getBytes(US_ASCII));
                currentSize = Util.getIntFromHexText(Util.getSize(receiveMessage));
                int crc = Util.getIntFromHexText(Util.getCRC(receiveMessage));
                byte[] fileBody = Util.getFileBody(receiveMessage);
                calculateCRC = calculateCRC(calculateCRC, fileBody);
                // On mismatch the bare file index is framed and sent to the device before the
                // exception is raised.
                if (crc != calculateCRC) {
                    this.sendMessage(byDestination, fileIndex.getBytes(US_ASCII));
                    log.error("cal crc=" + calculateCRC);
                    log.error("file body=" + new String(fileBody, US_ASCII));
                    log.error("File CRC wrong");
                    throw new FMApplicationException("DeviceCommunicationCRCError");
                }
                fileBuffer.write(fileBody);
                buffer.setLength(0);
                buffer.append(fileIndex);
                buffer.append('?');
                byte[] length = getLongInC(fileBuffer.toByteArray().length);
                byte[] calCRCBytes = Util.getShortInC(calculateCRC);
                buffer.append(Hex.encodeHex(length));
                buffer.append(',');
                buffer.append(Hex.encodeHex(calCRCBytes));
                // The loop stops once the size the device reports reaches totalSize, or on cancel.
                this.currentFileSize = currentSize;
            } while (currentSize < totalSize && !this.isCancel);
        } catch (Exception e) {
            log.error("Error: ", e);
            if (e instanceof FMApplicationException) {
                throw (FMApplicationException) e;
            }
        }finally {
        	setTIMEOUT(savedTimeout);
        	MAX_RETRIES = 2;
        }

        // Cancel is reported as an exception after the timeout and retry count are restored, so a
        // cancelled download returns no partial data.
        if (this.isCancel) {
            throw new FMApplicationException("ThrowCancelExceptionToStopFollowingProcess");
        }
        return fileBuffer.toByteArray();
    }
 
    /**
     * Same download protocol as the overload above, sent to the detector with the current timeout
     * and retry count. Progress builds on the earlier currentFileSize value, so several files can
     * share one progress count. FMApplicationException propagates; encoding, decoding and IO
     * errors are logged, and the bytes so far are returned.
     */
    public byte[] getFile(String fileIndex) throws FMApplicationException {
        
        ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
        StringBuffer buffer = new StringBuffer();
        buffer.append(fileIndex);
        buffer.append('?');

        try {
            byte[] receiveMessage = this.sendAndReceiveMessage(buffer.toString().getBytes(US_ASCII));
            if (receiveMessage.length < 5) {
                log.error("can not read file=" + fileIndex);
                throw new FMApplicationException("FileTransferError");
            }

            int totalSize = Util.getIntFromHexText((Util.getSize(receiveMessage)));
            if (totalSize == 0) {
                return new byte[0];
            }
            this.maxFileSize = totalSize;

            buffer.setLength(0);
            buffer.append(fileIndex);
            buffer.append("?0000,FFFF");
            int currentSize = 0;
            int calculateCRC = 0xffff;
            // The counter at entry; each chunk sets currentFileSize to this base plus the size the
            // device reports.
            int accumalatedSize = this.currentFileSize;
            do {
                receiveMessage = this.sendAndReceiveMessage(buffer.toString().getBytes(US_ASCII));
                currentSize = Util.getIntFromHexText(Util.getSize(receiveMessage));
                int crc = Util.getIntFromHexText(Util.getCRC(receiveMessage));
                byte[] fileBody = Util.getFileBody(receiveMessage);
                calculateCRC = calculateCRC(calculateCRC, fileBody);
                if (crc != calculateCRC) {
                    this.sendMessage(DESTINATION_DETECTOR, fileIndex.getBytes(US_ASCII));
                    log.error("cal crc=" + calculateCRC);
                    log.error("file body=" + new String(fileBody, US_ASCII));
                    log.error("File CRC wrong");
                    throw new FMApplicationException("DeviceCommunicationCRCError");
                }
                fileBuffer.write(fileBody);
                buffer.setLength(0);
                buffer.append(fileIndex);
                buffer.append('?');
                byte[] length = getLongInC(fileBuffer.toByteArray().length);
                byte[] calCRCBytes = Util.getShortInC(calculateCRC);
                buffer.append(Hex.encodeHex(length));
                buffer.append(',');
                buffer.append(Hex.encodeHex(calCRCBytes));
                this.currentFileSize = accumalatedSize + currentSize;
            } while (currentSize < totalSize && !this.isCancel);
        } catch (UnsupportedEncodingException e) {
            log.error("Error: ", e);
        } catch (DecoderException e) {
            log.error("Error: ", e);
        } catch (IOException e) {
            log.error("Error: ", e);
        }
        if (this.isCancel) {
            throw new FMApplicationException("ThrowCancelExceptionToStopFollowingProcess");
        }
        return fileBuffer.toByteArray();
    }

    /**
     * Packs num into four big-endian bytes, e.g. 460 becomes 00 00 01 CC, which Hex.encodeHex
     * turns into "000001cc".
     */
    protected byte[] getLongInC(int num) {
        ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
        lengthBuffer.putInt(num);
        byte[] lengthBytes = lengthBuffer.array();
        return lengthBytes;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * First sends "index=<size>,<chunk size>,<checksum>" as hex, then one message per chunk:
     * "index=", the hex total sent so far, ',', the hex running CRC, ',', then the raw chunk
     * bytes. For a 1000-byte file with a chunk size of 460, the totals are 000001cc, 00000398 and
     * 000003e8. Each reply must echo the running CRC. Returns the bytes that were sent.
     */
    public byte[] putFile(byte destination, String fileIndex, byte[] fileBody) throws Exception {

        this.maxFileSize = fileBody.length;

        StringBuffer buffer = new StringBuffer();
        buffer.append(fileIndex);
        buffer.append("=");
        buffer.append(Hex.encodeHex(getLongInC(fileBody.length)));
        buffer.append(",");
        buffer.append(Hex.encodeHex(Util.getShortInC(CHUNK_SIZE)));
        buffer.append(",");
        buffer.append(Hex.encodeHex(Util.calculateChecksum(fileBody)));

        byte[] receiveMessage = this.sendAndReceiveMessageForDevice(destination, buffer.toString().getBytes(
                US_ASCII));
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
        // Progress for this upload is added to the counter value found at entry.
        int accumulatedSize = this.currentFileSize;
        // ByteArrayInputStream.read returns -1 at the end, which ends the loop; cancel is checked
        // after each read, so a chunk already read is not sent once cancel is set.
        while ((read = inputBuffer.read(chunk)) > 0 && !this.isCancel) {

            // The last chunk may be shorter than CHUNK_SIZE, so only the bytes read are copied,
            // sent and fed to the CRC.
            byte[] readedChunk = new byte[read];
            System.arraycopy(chunk, 0, readedChunk, 0, read);
            fileBuffer.write(readedChunk);
            outputBuffer.reset();
            outputBuffer.write(buffer.toString().getBytes(US_ASCII));
            length += read;
            // Progress counts the chunk before it is sent or confirmed.
            this.currentFileSize = accumulatedSize + length;
            writeASCIIEncodedBinary(outputBuffer, getLongInC(length));

            outputBuffer.write(',');
            calculateCRC = calculateCRC(calculateCRC, readedChunk);
            writeASCIIEncodedBinary(outputBuffer, Util.getShortInC(calculateCRC));
            outputBuffer.write(',');
            outputBuffer.write(readedChunk);

            receiveMessage = this.sendAndReceiveMessageForDevice(destination, outputBuffer.toByteArray());
            if (receiveMessage.length < 5) {
                log.error("can not write file=" + fileIndex);
                throw new FMApplicationException("FileTransferError");
            }

            int receivedCRC = Util.getIntFromHexText(Util.getCRC(receiveMessage));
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
        return fileBuffer.toByteArray();
    }

    /**
     * Uploads to the detector; any exception that is not an FMApplicationException becomes
     * FileTransferError.
     */
    public byte[] putFile(String fileIndex, byte[] fileBody) throws FMApplicationException {
        try {
            return putFile(DESTINATION_DETECTOR, fileIndex, fileBody);
        } catch (Exception e) {
            if (e instanceof FMApplicationException) {
                throw (FMApplicationException) e;
            }
            throw new FMApplicationException("FileTransferError");
        }
    }


    /**
     * Reads one reply frame. If the first read returns -1 because the link timed out, the frame is
     * reported as a time out. After '<' come 11 chars: the version char, a 6-char hex header whose
     * last byte is the ACK/NAK field, and a 4-char hex payload length. Then come the payload, 4
     * hex CRC chars and the end marker.
     */
    public byte[] receiveMessage() throws Exception {
        InputStream inputStream = link.getInputStream();

        // skip everything before the frame start marker
        int read = inputStream.read();
		while (read != START && inputStream.available() > 0) {
			read = inputStream.read();
		}

		// No start marker is treated as a time out.
		if (read != START) {
			log.error("time out");
			throw new Exception("time out");
		}

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] frame = new byte[11];
        AbstractICAPCommunicationLogic.readFully(inputStream, frame);
        byteArrayOutputStream.write(frame);

        byte[] bytesLeftAfter = new byte[6];
        System.arraycopy(frame, 1, bytesLeftAfter, 0, bytesLeftAfter.length);
        // Header chars 4 and 5 hold the third header byte; 00 means the device refused the
        // request.
        int ACKORNAK = Util.getIntFromHexText(new byte[]{bytesLeftAfter[4], bytesLeftAfter[5]});
        if (ACKORNAK == 0) {
            throw new Exception("NAKed");
        }
        byte[] lengthByte = new byte[4];
        System.arraycopy(frame, 7, lengthByte, 0, 4);
        int length = Util.getIntFromHexText(lengthByte);
        // Payload plus four CRC chars plus one end-marker char; e.g. a length of 10 reads 15 more
        // bytes.
        int restLength = length + 4 + 1;
        byte[] payLoadAndRest = new byte[restLength];
        AbstractICAPCommunicationLogic.readFully(inputStream, payLoadAndRest);
        byte[] payLoad = new byte[length];
        System.arraycopy(payLoadAndRest, 0, payLoad, 0, length);
        byteArrayOutputStream.write(payLoad);
        byte[] crcByte = new byte[4];
        System.arraycopy(payLoadAndRest, length, crcByte, 0, 4);
        int crc = Util.getIntFromHexText(crcByte);
        // The CRC covers the version char, header, length and payload, the same span writeCRC
        // covers when sending.
        int calculateCRC = calculateCRC(byteArrayOutputStream.toByteArray());
        if (calculateCRC != crc) {
            throw new Exception("CRC wrong");
        }
        // Any bytes still waiting, such as a pad byte, are discarded so they cannot be read as the
        // start of the next reply.
        int restBytes = inputStream.available();
        if (restBytes > 0) {
        	inputStream.read(new byte[restBytes]);
        }
        return payLoad;
    }
    /**
     * Unframed read: a single read into a buffer of responseLen bytes, then anything still
     * available is discarded.
     */
    public byte[] receivePlainMessage(int responseLen) throws Exception {
        InputStream inputStream = link.getInputStream();
        
        byte[] body = new byte[responseLen];
        int read = inputStream.read(body);
        if(read == 0){
            throw new Exception("time out");
        }
        int restBytes = inputStream.available();
        if (restBytes > 0) {
        	inputStream.read(new byte[restBytes]);
        }
        
        return body;
    }
    
     
    public byte[] sendAndReceiveDongleMessage(byte[] payLoad) throws FMApplicationException {
    	return sendAndReceiveMessageForDevice(DESTINATION_DONGLE, payLoad);
    }
    public byte[] sendAndReceiveMessage(byte[] payLoad) throws FMApplicationException {
        return sendAndReceiveMessageForDevice(DESTINATION_DETECTOR, payLoad);
    }
    /**
     * Each attempt sends the whole frame again and waits for a full reply; failures are logged.
     * After MAX_RETRIES failed attempts, DeviceCommunicationError is thrown.
     */
    private byte[] sendAndReceiveMessageForDevice(byte destination, byte[] payLoad) throws FMApplicationException {
        byte[] receivedMessage = null;
        for (int i = 0; i < this.MAX_RETRIES; i++) {
            try {
                this.sendMessage(destination, payLoad);
                receivedMessage = receiveMessage();
                return receivedMessage;
            } catch (Exception e) {
                log.error("Error: ", e);
            }
        }
        throw new FMApplicationException("DeviceCommunicationError", new String[] { Devices.getText(Devices.AQ) });
    }

    /**
     * Sends once and tries to read twice; if the second read fails, its exception reaches the
     * caller.
     */
    public byte[] sendAndReceivePlainMessage(byte[] message, int responseLen) throws Exception {
        sendPlainMessage(message);
        byte[] receivedMessage = null;
        try {
            receivedMessage = receivePlainMessage(responseLen);
            return receivedMessage;
        } catch (Exception e) {
            log.error("Error: ", e);
            receivedMessage = receivePlainMessage(responseLen);
            return receivedMessage;
        }
    }
 
    /**
     * Builds and writes one frame and returns its bytes, including any pad byte. For example,
     * destination 0x80 gives header text "018001": source 1, destination 0x80, then 1.
     */
    public byte[] sendMessage(byte destination, byte[] payLoad) throws IOException {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(START);
        buffer.write(version);

        byte[] lengthBytes = Util.getShortInC(payLoad.length);

        byte[] header = new byte[] { DESTINATION_FLEETMANAGER, destination, 1 };

        writeASCIIEncodedBinary(buffer, header);
        writeASCIIEncodedBinary(buffer, lengthBytes);
        buffer.write(payLoad);
        writeCRC(buffer);
        buffer.write(END);
        byte[] messageBytes = buffer.toByteArray();
        // pad so the message length is not a multiple of 64
        if (messageBytes.length % 64 == 0) {
        	buffer.write(new byte[] { (byte)0 });
        }
        messageBytes = buffer.toByteArray();

        OutputStream outputStream = link.getOutputStream();
        buffer.writeTo(outputStream);
         
        return messageBytes;
    }

    public void sendPlainMessage(byte[] message) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        
        buffer.write(message);
       
        // Same padding as framed messages: a 128-byte message goes out as 129 bytes.
        if (message.length % 64 == 0) {
            buffer.write(new byte[] { (byte) 0 });
        }
        OutputStream outputStream = link.getOutputStream();
        buffer.writeTo(outputStream);

    }

    /**
     * Stores the value so getFile can save and restore it, and applies it to the link.
     */
    public void setTIMEOUT(int timeout) {
        TIMEOUT = timeout;
        link.setTimeout(TIMEOUT);
    }

    /**
     * Writes each lowercase hex char as one byte, e.g. {0x80} becomes the two bytes '8' and '0'.
     */
    private void writeASCIIEncodedBinary(ByteArrayOutputStream buffer, byte[] bs) {
        char[] encodeHex = Hex.encodeHex(bs);
        for (int i = 0; i < encodeHex.length; i++) {
            buffer.write(encodeHex[i]);
        }

    }

    // CRC over everything after the start marker, appended as hex text
    private void writeCRC(ByteArrayOutputStream buffer) throws IOException {
        byte[] byteArray = buffer.toByteArray();
        byte[] crcBytes = new byte[byteArray.length - 1];
        System.arraycopy(byteArray, 1, crcBytes, 0, byteArray.length - 1);
        int crc = calculateCRC(crcBytes);
        byte[] CRCBytes = Util.getShortInC(crc);
        byte[] encodeHex = new Hex().encode(CRCBytes);
        buffer.write(encodeHex);
    }

    public void setCancel(boolean b) {
        this.isCancel = b;

    }

    public void setCHUNK_SIZE(int CHUNK_SIZE) {
        this.CHUNK_SIZE = CHUNK_SIZE;
    }

 
    /**
     * Pushes the default 3000 ms timeout to the link right away, so the link must already be open.
     */
    public ICAPIRCommunicationLogic(CommunicationLink link) {
        this.link = link;
        setTIMEOUT(TIMEOUT);
    }

}
