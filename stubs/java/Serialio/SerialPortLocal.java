// Stand-in for the Serialio library's SerialPortLocal (not available here): a serial port of this
// machine, a tty device under /dev set up with stty (raw, 9600 8N1). getPortList lists the ports
// the kernel has a UART or USB serial device for, leaving out the system console; a Windows name
// COMn is taken as ttyS(n-1). A name not in that list can't be opened (IOException), so with no
// serial hardware every link ends in its own "device not found" message.
package Serialio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialPortLocal extends SerialPort {

	private static final File TTY_CLASS = new File("/sys/class/tty");
	private static final String BIT_RATE = "9600";

	private final SerialConfig config;
	private final String device;
	private FileInputStream in;
	private FileOutputStream out;

	public SerialPortLocal(SerialConfig config) throws IOException {
		this.config = config;
		String tty = toTtyName(config.getPortNameString());
		if (!Arrays.asList(getPortList()).contains(tty)) {
			throw new IOException("no serial port " + config.getPortNameString());
		}
		device = "/dev/" + tty;
		stty("raw", "-echo", "cs8", "-cstopb", "-parenb", "clocal",
				BIT_RATE, "min", "0", "time", "10");
		in = new FileInputStream(device);
		out = new FileOutputStream(device);
	}

	/**
	 * The serial ports of this machine: ttys backed by a device, without the 8250 slots that have
	 * no UART (type 0) and without the system console.
	 */
	public static String[] getPortList() throws IOException {
		List<String> ports = new ArrayList<String>();
		List<String> consoles = Arrays.asList(read(new File(TTY_CLASS, "console/active")).split("\\s+"));
		String[] names = TTY_CLASS.list();
		if (names == null) {
			return new String[0];
		}
		Arrays.sort(names);
		for (String name : names) {
			File tty = new File(TTY_CLASS, name);
			if (!new File(tty, "device").exists() || consoles.contains(name)) {
				continue;
			}
			File type = new File(tty, "type");
			if (name.startsWith("ttyS") && (!type.exists() || "0".equals(read(type)))) {
				continue;
			}
			ports.add(name);
		}
		return ports.toArray(new String[0]);
	}

	private static String toTtyName(String name) {
		if (name.toUpperCase().startsWith("COM")) {
			try {
				return "ttyS" + (Integer.parseInt(name.substring(3).trim()) - 1);
			} catch (NumberFormatException e) {
				return name;
			}
		}
		return name.startsWith("/dev/") ? name.substring(5) : name;
	}

	private static String read(File file) throws IOException {
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim() : "";
	}

	private void stty(String... settings) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList("stty", "-F", device));
		command.addAll(Arrays.asList(settings));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		try {
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
			if (process.waitFor() != 0) {
				throw new IOException("stty " + device + ": " + output.trim());
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}

	@Override
	public SerialConfig getConfig() {
		return config;
	}

	@Override
	public String getName() {
		return config.getPortNameString();
	}

	@Override
	public void close() throws IOException {
		try {
			if (in != null) in.close();
		} finally {
			if (out != null) out.close();
		}
	}

	@Override
	InputStream input() {
		return in;
	}

	@Override
	OutputStream output() {
		return out;
	}

	/** The tty counts the read timeout in tenths of a second, at most 25.5 s. */
	@Override
	void setRcvTimeout(int millis) throws IOException {
		int tenths = Math.min(255, (Math.max(0, millis) + 99) / 100);
		stty("min", tenths == 0 ? "1" : "0", "time", String.valueOf(tenths));
	}
}
