/*
 * Exchanges framed ASCII messages with a device over an SGWCommunicationLink and moves files to
 * and from it in chunks. sendMessage builds a frame with a header, hex length, payload and hex
 * CRC, and receiveMessage reads the reply, checks its CRC and ACK field, and returns the payload.
 * sendAndReceiveMessageForDevice pairs the two with retries, and getProperties, getFile and
 * putFile build their commands on top of it. Both file transfers chain a running CRC from chunk to
 * chunk and update currentFileSize and maxFileSize as they go. setCancel stops a transfer between
 * chunks. The plain-message methods skip the framing and the CRC entirely.
 */
package com.raldavo.fm.device.communication;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.communication.bwir.util.CalcCRC16;
import com.raldavo.fm.device.communication.interfaces.SGWCommunicationLink;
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

public class SGWCommunicationLogic {

    public static final int ASCIIMODE = 0;

    /**
     * Frame delimiters: sendMessage wraps each frame in START and END, and receiveMessage discards
     * input until it sees START.
     */
    private static final char END = '>';

    private static final char START = '<';

    public static final String US_ASCII = "US-ASCII";

    /**
     * Written right after START in every outgoing frame, so it is the first byte covered by the
     * frame CRC.
     */
    private static final char version = 'b';

    /**
     * Bytes of file body per putFile chunk; putFile also announces this value to the device in its
     * opening command.
     */
    private int CHUNK_SIZE = 460;

    /**
     * Running byte count across transfers: getFile and putFile each add to the value it had when
     * they started, and nothing in this class resets it.
     */
    private int currentFileSize = 0;

    /**
     * Volatile so a setCancel call from another thread is seen by the transfer loops, which check
     * it once per chunk.
     */
    private volatile boolean isCancel;

    private SGWCommunicationLink link;
    Logger log = Logger.getLogger("SGWCommunicationLogic");

    /**
     * Number of full send-and-receive attempts per exchange; each attempt resends the whole frame.
     */
    private int MAX_RETRIES = 2;

    /**
     * Total size of the transfer in progress, replaced at the start of each getFile or putFile.
     */
    private int maxFileSize = 100;

    /**
     * Passed to link.enableReceiveTimeout before every framed receive.
     */
    private int TIMEOUT = 2000;

    public SGWCommunicationLogic(SGWCommunicationLink link) {
        this.link = link;
    }

    protected int calculateCRC(byte[] byteArray) {
        return calculateCRC(0xFFFF, byteArray);
    }

    /**
     * Folds the bytes into the CRC one at a time starting from init, so passing in an earlier
     * result continues a running CRC across chunks, while 0xFFFF starts a fresh one.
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
     * Builds one query naming every property, e.g. {"X","Y"} becomes "X?;Y?", and sends it to
     * destination C0; if the encoding fails, an empty array is returned.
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

    /**
     * First asks for the file size with "index?", then requests the body repeatedly; each request
     * carries the byte count received so far and the running CRC, so the device knows where to
     * resume.
     */
    public byte[] getFile(String fileIndex, String destination) throws FMApplicationException {
        ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
        StringBuffer buffer = new StringBuffer();
        buffer.append(fileIndex);
        buffer.append('?');

        try {
            byte[] receiveMessage = sendAndReceiveMessageForDevice(destination, buffer.toString()
                    .getBytes(US_ASCII));
            // Replies shorter than 5 bytes cannot hold a size field.
            if (receiveMessage.length < 5) {
                log.error("can not read file=" + fileIndex);
                throw new FMApplicationException("FileTransferError");
            }
            int totalSize = Util.getIntFromHexText(Util.getSize(receiveMessage));
            if (totalSize == 0) {
                return new byte[0];
            }
            maxFileSize = totalSize;
            buffer.setLength(0);
            buffer.append(fileIndex);
            // The first body request starts at offset 0 with the CRC seed FFFF, matching the crc
            // initial value below.
            buffer.append("?0000,FFFF");

            int currentSize = 0;
            int crc = 0xFFFF;
            int accumulatedSize = currentFileSize;
            do {

                receiveMessage = sendAndReceiveMessageForDevice(destination, buffer.toString()
                        .getBytes(US_ASCII));
                currentSize = Util.getIntFromHexText(Util.getSize(receiveMessage));
                int fileCRC = Util.getIntFromHexText(Util.getCRC(receiveMessage));
                byte[] fileBody = Util.getFileBody(receiveMessage);
                crc = calculateCRC(crc, fileBody);
                // The device's CRC must equal the running CRC over all bodies so far. On a
                // mismatch, the bare file index is sent without waiting for a reply, and then the
                // transfer fails.
                if (fileCRC != crc) {
                    sendMessage(destination, fileIndex.getBytes(US_ASCII));
                    log.error("cal crc=" + crc);
                    log.error("file body=" + new String(fileBody, US_ASCII));
                    log.error("File CRC wrong");
                    throw new FMApplicationException("DeviceCommunicationCRCError");
                }
                fileBuffer.write(fileBody);
                buffer.setLength(0);
                buffer.append(fileIndex);
                buffer.append('?');

                // Next request is "index?" plus the byte count as 8 hex digits and the running CRC
                // in hex; e.g. after 460 bytes the count is written as 000001cc.
                byte[] length = getLongInC(fileBuffer.toByteArray().length);
                byte[] calCRCBytes = Util.getShortInC(crc);
                buffer.append(Hex.encodeHex(length));
                buffer.append(',');
                buffer.append(Hex.encodeHex(calCRCBytes));
                // The loop ends once a reply's size field reaches totalSize or a cancel is seen.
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
        // A cancel is reported as an exception even when the data arrived complete. Decode and
        // IO errors above fail the transfer rather than return the partial buffer.
        if (isCancel) {
            throw new FMApplicationException("ThrowCancelExceptionToStopFollowingProcess");
        }
        return fileBuffer.toByteArray();
    }

    /**
     * Four bytes, big-endian (ByteBuffer's default order), e.g. 460 gives 00 00 01 CC.
     */
    protected byte[] getLongInC(int num) {
        ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
        lengthBuffer.putInt(num);
        return lengthBuffer.array();
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * Sends an opening command "index=" with the hex total length, the hex chunk size and a hex
     * checksum of the whole body. Then it sends the body in CHUNK_SIZE pieces, each checked
     * against the CRC the device returns.
     */
    public byte[] putFile(String destination, String fileIndex, byte[] fileBody) throws Exception {
        maxFileSize = fileBody.length;
        StringBuffer buffer = new StringBuffer();
        buffer.append(fileIndex);
        buffer.append("=");
        buffer.append((Hex.encodeHex(getLongInC(fileBody.length))));
        buffer.append(",");

        buffer.append((Hex.encodeHex(Util.getShortInC(CHUNK_SIZE))));
        buffer.append(",");

        buffer.append((Hex.encodeHex(Util.calculateChecksum(fileBody))));
        //command
        byte[] receiveMessage = sendAndReceiveMessageForDevice(destination, buffer.toString().getBytes(US_ASCII));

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
        // The chunk array is reused, so only the first read bytes are copied out; otherwise a
        // short final chunk would carry stale bytes.
        byte[] chunk = new byte[CHUNK_SIZE];
        int read = 0;
        int crc = 0xFFFF;
        int length = 0;
        int accumulatedSize = currentFileSize;
        // Each chunk frame is "index=", the cumulative length as 8 hex digits, the running CRC in
        // hex, and then the raw chunk bytes unencoded. isCancel is tested after the read, so a
        // chunk already read when a cancel arrives is not sent.
        while ((read = inputBuffer.read(chunk)) > 0 && !isCancel) {
            byte[] readedChunk = new byte[read];
            System.arraycopy(chunk, 0, readedChunk, 0, read);
            fileBuffer.write(readedChunk);
            outputBuffer.reset();
            outputBuffer.write(buffer.toString().getBytes(US_ASCII));

            length += read;
            currentFileSize = accumulatedSize + length;
            writeASCIIEncodedBinary(outputBuffer, getLongInC(length));
            outputBuffer.write(',');
            crc = calculateCRC(crc, readedChunk);
            writeASCIIEncodedBinary(outputBuffer, Util.getShortInC(crc));
            outputBuffer.write(',');
            outputBuffer.write(readedChunk);

            receiveMessage = sendAndReceiveMessageForDevice(destination, outputBuffer.toByteArray());
            if (receiveMessage.length < 5) {
                log.error("can not write file=" + fileIndex);
                throw new FMApplicationException("FileTransferError");
            }
            // The reply must echo the running CRC over every chunk sent so far.
            int receivedCRC = Util.getIntFromHexText(Util.getCRC(receiveMessage));

            if (receivedCRC != crc) {
                log.debug("cal CRC=" + crc);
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
     * Reads one frame laid out like sendMessage's output: after START come 11 header bytes, then
     * the payload, 4 hex CRC digits and one more byte. The CRC is verified before the ACK field,
     * and any extra buffered input is dropped.
     */
    public byte[] receiveMessage() throws Exception {
        link.enableReceiveTimeout(TIMEOUT);
        InputStream inputStream = link.getInputStream();
        int read = inputStream.read();
        // Skips noise up to '<'. If the stream runs dry first, the read counts as a timeout.
        while (read != START) {
            if (inputStream.available() <= 0) {

                break;
            }
            read = inputStream.read();

        }
        if (read != START) {
            log.error("time out");
            throw new Exception("time out");
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Version byte, three 2-character fields, and the payload length as 4 hex digits.
        byte[] response = new byte[11];
        readFully(inputStream, response);
        byteArrayOutputStream.write(response);
        byte[] header = new byte[6];
        System.arraycopy(response, 1, header, 0, 6);
        // The last header field is the ACK; a value of 0 means the device NAKed.
        int ACKORNAK = Util.getIntFromHexText(new byte[]{header[4], header[5]});
        byte[] lengthByte = new byte[4];
        System.arraycopy(response, 7, lengthByte, 0, 4);
        int length = Util.getIntFromHexText(lengthByte);
        // Four extra bytes hold the hex CRC and one more byte follows; e.g. a length of 0010 reads
        // 21 bytes.
        byte[] payLoadAndRest = new byte[length + 5];
        readFully(inputStream, payLoadAndRest);

        byte[] payLoad = new byte[length];
        System.arraycopy(payLoadAndRest, 0, payLoad, 0, length);
        byteArrayOutputStream.write(payLoad);

        byte[] crcByte = new byte[4];
        System.arraycopy(payLoadAndRest, length, crcByte, 0, 4);
        int crc = Util.getIntFromHexText(crcByte);
        // The CRC covers the 11 header bytes and the payload, but not START, mirroring writeCRC.
        int calculateCRC = calculateCRC(byteArrayOutputStream.toByteArray());
        if (calculateCRC != crc) {
            log.error("CRC wrong");
            throw new Exception("CRC wrong");

        }
        // Drains whatever is already buffered so the next receive starts at a fresh frame.
        int restBytes = inputStream.available();
        if (restBytes > 0) {
            byte[] clearBytes = new byte[restBytes];
            inputStream.read(clearBytes);

        }
        byteArrayOutputStream.write(crcByte);
        log.info("in=" + new String(byteArrayOutputStream.toByteArray()));
        if (ACKORNAK == 0) {
            log.error("NAKed");
            throw new Exception("NAKed");
        }
        return payLoad;
    }

    /**
     * Returns without error if the stream yields 0 or -1 before b is full, leaving the unread tail
     * as zeros.
     */
    private void readFully(InputStream in, byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n <= 0) {
                break;
            }
            off += n;
        }
    }

    /**
     * Unframed receive: a single read into a responseLen buffer. Only a zero count raises the time
     * out, and leftover available bytes are discarded.
     */
    public byte[] receivePlainMessage(int responseLen) throws Exception {
        InputStream inputStream = link.getInputStream();
        byte[] body = new byte[responseLen];
        if (inputStream.read(body) == 0) {
            throw new Exception("time out");
        }

        int restBytes = inputStream.available();
        if (restBytes > 0) {
            byte[] clearBytes = new byte[restBytes];
            inputStream.read(clearBytes);
        }

        return body;
    }

    public byte[] sendAndReceiveDongleMessage(byte[] payLoad) throws FMApplicationException {
        return sendAndReceiveMessageForDevice("02", payLoad);
    }

    public byte[] sendAndReceiveMessage(byte[] payLoad) throws FMApplicationException {
        return sendAndReceiveMessageForDevice("C0", payLoad);
    }

    /**
     * Exceptions from each attempt are only logged. After MAX_RETRIES failed attempts, a
     * DeviceCommunicationError is thrown.
     */
    public byte[] sendAndReceiveMessageForDevice(String destination, byte[] payLoad) throws FMApplicationException {
        byte[] receivedMessage = null;
        for (int i = 0; i < MAX_RETRIES; i++) {
            try {
                sendMessage(destination, payLoad);
                receivedMessage = receiveMessage();
                return receivedMessage;
            } catch (Exception e) {
                log.error("Error: ", e);
            }
        }
        throw new FMApplicationException("DeviceCommunicationError", new String[]{Devices.getText(Devices.IX)});
    }

    /**
     * Sends once but tries to receive twice; a failure on the second receive propagates to the
     * caller.
     */
    public byte[] sendAndReceivePlainMessage(byte[] message, int responseLen) throws Exception {
        sendPlainMessage(message);
        try {
            return receivePlainMessage(responseLen);
        } catch (Exception e) {
            log.error("Error: ", e);
        }
        return receivePlainMessage(responseLen);
    }

    /**
     * The frame is START, version, "01", the destination, "01", the payload length in hex, the
     * payload, the CRC in hex and END. writeCRC must run after the payload and before END, because
     * it hashes everything written so far except START.
     */
    public byte[] sendMessage(String destination, byte[] payLoad) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(START);
        buffer.write(version);

        byte[] lengthBytes = Util.getShortInC(payLoad.length);
        buffer.write("01".getBytes(US_ASCII));
        buffer.write(destination.getBytes(US_ASCII));
        buffer.write("01".getBytes(US_ASCII));
        writeASCIIEncodedBinary(buffer, lengthBytes);
        buffer.write(payLoad);
        writeCRC(buffer);
        buffer.write(END);

        byte[] messageBytes = buffer.toByteArray();
        // A frame whose length is an exact multiple of 64 gets one zero byte appended after END;
        // the returned bytes include it.
        if (messageBytes.length % 64 == 0) {
            buffer.write(new byte[]{0});
        }
        messageBytes = buffer.toByteArray();
        log.info("out=" + new String(messageBytes));
        OutputStream outputStream = link.getOutputStream();

        buffer.writeTo(outputStream);
        return messageBytes;
    }

    public void sendPlainMessage(byte[] message) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write(message);
        // Same multiple-of-64 padding as sendMessage, applied to the raw message.
        if (message.length % 64 == 0) {
            buffer.write(new byte[]{0});
        }
        OutputStream outputStream = link.getOutputStream();
        buffer.writeTo(outputStream);
    }

    public void setCHUNK_SIZE(int chunk_size) {
        CHUNK_SIZE = chunk_size;
    }

    public void setTIMEOUT(int timeout) {
        TIMEOUT = timeout;
    }

    /**
     * Writes each hex digit as one byte, e.g. {0x01, 0xCC} becomes the four bytes "01cc".
     */
    private void writeASCIIEncodedBinary(ByteArrayOutputStream buffer, byte[] bs) {
        char[] encodeHex = Hex.encodeHex(bs);
        for (int i = 0; i < encodeHex.length; i++) {
            buffer.write(encodeHex[i]);
        }
    }

    /**
     * Hashes the buffer from index 1 on, skipping START, and appends the CRC as hex digits.
     */
    private void writeCRC(ByteArrayOutputStream buffer) throws IOException {
        byte[] byteArray = buffer.toByteArray();
        byte[] crcBytes = new byte[byteArray.length - 1];
        System.arraycopy(byteArray, 1, crcBytes, 0, byteArray.length - 1);
        int crc = calculateCRC(crcBytes);
        byte[] CRCBytes = Util.getShortInC(crc);
        Hex hex = new Hex();
        byte[] encodeHex = hex.encode(CRCBytes);
        buffer.write(encodeHex);
    }

    public void setCancel(boolean cancel) {
        isCancel = cancel;
    }
}
