// Stand-in for the Serialio library's SerialConfig (not available here): the settings of one
// serial port: its name (SerialPortLocal runs the line at 9600 baud, 8N1).
package Serialio;

public class SerialConfig {

	private final String portName;

	public SerialConfig(String portName) {
		this.portName = portName;
	}

	public String getPortNameString() {
		return portName;
	}
}
