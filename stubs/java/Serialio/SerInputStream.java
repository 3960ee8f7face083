// Stand-in for the Serialio library's SerInputStream (not available here): the bytes a serial
// port receives. A read waits at most the receive timeout and then returns -1 (nothing came).
package Serialio;

import java.io.IOException;
import java.io.InputStream;

public class SerInputStream extends InputStream {

	private final SerialPort port;
	private final InputStream in;

	public SerInputStream(SerialPort port) throws IOException {
		this.port = port;
		this.in = port.input();
	}

	public void setRcvTimeout(int millis) {
		try {
			port.setRcvTimeout(millis);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}

	/** The port owns the line; SerialPort.close releases it. */
	@Override
	public void close() throws IOException {
	}
}
