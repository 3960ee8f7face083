package com.raldavo.fm.device.communication.bwir;

import sun.security.util.HexDumpEncoder;

/**
 * Encapsulates a serial command/response cycle.<br>
 * The response is either an {@link CommandResponse#ACKED} {@link CommandResponse#NACKED} or {@link CommandResponse#ERR},
 * or it is {@link CommandResponse#BUFFER_RETURNED} with a byte array.
 */
public class CommandResponse {
	
	/** Command was accepted by the microclip*/
	public static final int ACKED = 0;
	
	/** Command was rejected by the microclip*/
	public static final int NACKED = 1;
	
	/** A bad response code was returned by the microclip*/
	public static final int ERR = 2;
	
	/** the target device did not respond within a reasonable time window*/
	public static final int TIMEOUT = 3;
	
	/** The BUFFER_RETURNED flag is active if the read buffer from the microclip has a length greater than 3. */
	public static final int BUFFER_RETURNED = 4;
	
	/** 
	 * this flag means that the BUFFER_RETURNED flag was active and that the returned CRC16 did not match the 
	 * byte array read.
	 * **/
	public static final int BUFFER_RETURNED_CRC_ERROR = 5;
	
	/**
	 * The buffer starts as a 264-byte array, so getReadBuffer returns a non-null array until
	 * setReadBuffer replaces it.
	 */
	byte [] readBuffer = new byte[264];
	
	/**
	 * TIMEOUT is the starting status. A three-byte response whose code byte matches none of the
	 * known codes leaves it unchanged.
	 */
	int status = TIMEOUT;

	/**
	 * @return the receive buffer, the byte array returned from the 
	 * microclip in response to the serial command. Only really useful if the status 
	 * is {@link CommandResponse#BUFFER_RETURNED}
	 */
	public byte[] getReadBuffer() {
		return readBuffer;
	}

	/**
	 * @param readBuffer the readbuffer to set
	 */
	public void setReadBuffer(byte[] readBuffer) {
		// The array is stored by reference and not copied, so later writes to the caller's array
		// show through getReadBuffer.
		this.readBuffer = readBuffer;
	}
	
	/**
	 * returns
	 * @return either
	 * <li>{@link CommandResponse#ACKED}</li>
	 * <li>{@link CommandResponse#NACKED}</li>
	 * <li>{@link CommandResponse#ERR}</li>
	 * <li>{@link CommandResponse#TIMEOUT}</li>
	 * <li>{@link CommandResponse#BUFFER_RETURNED}</li>
	 * <li>{@link CommandResponse#BUFFER_RETURNED_CRC_ERROR}</li>
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * sets
	 * @param status either
	 * <li>{@link CommandResponse#ACKED}</li>
	 * <li>{@link CommandResponse#NACKED}</li>
	 * <li>{@link CommandResponse#ERR}</li>
	 * <li>{@link CommandResponse#TIMEOUT}</li>
	 * <li>{@link CommandResponse#BUFFER_RETURNED}</li>
	 * <li>{@link CommandResponse#BUFFER_RETURNED_CRC_ERROR}</li>
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	/**Outputs a high level overview of the response or returned buffer */
	@Override
	public String toString()
	{
		HexDumpEncoder enc = new HexDumpEncoder();
		// Only BUFFER_RETURNED includes the buffer, as a hex dump. Any status outside the first
		// five, BUFFER_RETURNED_CRC_ERROR included, gives "Unknown State!".
		if(status == ACKED)
			return "Acked";
		else if(status == NACKED)
			return "Nacked";
		else if(status == ERR)
			return "Error";
		else if(status == TIMEOUT)
			return "Timeout";
		else if(status == BUFFER_RETURNED)
			return "Buffer Response: \n" + enc.encode(readBuffer);
		else
			return "Unknown State!";
	}
}
