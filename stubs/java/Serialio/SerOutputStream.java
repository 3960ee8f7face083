// Stand-in for the Serialio library's SerOutputStream (not available here): bytes sent on a serial
// port.
package Serialio;

import java.io.IOException;
import java.io.OutputStream;

public class SerOutputStream extends OutputStream {

	private final OutputStream out;

	public SerOutputStream(SerialPort port) throws IOException {
		this.out = port.output();
	}

	/**
	 * A tty write returns as soon as the kernel has queued the bytes, so there is no write timeout
	 * to set.
	 */
	public void setWriteTimeout(int millis) throws IOException {
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	/** The port owns the line; SerialPort.close releases it. */
	@Override
	public void close() throws IOException {
	}
}
