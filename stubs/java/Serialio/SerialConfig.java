// Stand-in for the Serialio library's SerialConfig (not available here): the settings of one
// serial port. Only the port name is set by the callers; the line runs at 9600 baud, 8N1.
package Serialio;

public class SerialConfig {

	public static final int BIT_RATE = 9600;

	private final String portName;

	public SerialConfig(String portName) {
		this.portName = portName;
	}

	public String getPortNameString() {
		return portName;
	}

	public int getBitRate() {
		return BIT_RATE;
	}
}
