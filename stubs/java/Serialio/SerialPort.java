// Stand-in for the Serialio library's SerialPort (not available here): an open serial port.
package Serialio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SerialPort {

	public abstract SerialConfig getConfig();

	/** The port name as configured. */
	public abstract String getName();

	public abstract void close() throws IOException;

	/** Bytes from the line; a read returns once data arrives or the receive timeout ends. */
	abstract InputStream input() throws IOException;

	abstract OutputStream output() throws IOException;

	/** Receive timeout in milliseconds; 0 waits for data. */
	abstract void setRcvTimeout(int millis) throws IOException;
}
