/*
 * Opens a named serial port through the Serialio library and exposes its input and output streams
 * as a CommunicationLink. The native library is loaded when the class loads, the port and streams
 * are created in the constructor, and setTimeout applies one value to both reading and writing.
 */
package com.raldavo.fm.device.communication;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPort;
import Serialio.SerialPortLocal;

import com.raldavo.fm.device.communication.interfaces.CommunicationLink;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class QuattroFactoryCommunicationLink implements CommunicationLink {
	static {
		// Loaded in the static initializer so it is present before any port object is created.
		System.loadLibrary("jspWin");
	}
	
	private SerialPort port;
	private String portName;

	Logger log = Logger.getLogger("QuattroFactoryCommunicationLink");
	private SerInputStream inputStream;
	private SerOutputStream outputStream;

	public QuattroFactoryCommunicationLink(String portName)
			throws FMApplicationException {
		this.portName = portName;
		setBWPort();
	}

	public InputStream getInputStream() throws IOException {
		return inputStream;
	}

	public OutputStream getOutputStream() throws IOException {
		return outputStream;
	}

	private void setBWPort() throws FMApplicationException {
		try {

			SerialConfig serCfg = new SerialConfig(portName);
			port = new SerialPortLocal(serCfg);
			inputStream = new SerInputStream(port);
			outputStream = new SerOutputStream(port);
		} catch (Exception e) {
			log.error("Error: ", e);
			String name = null;
			// port is still null if SerialPortLocal failed, so the message then reports a null
			// name.
			if(port!=null){
				name = port.getName();
				close();
			}
			throw new FMApplicationException("can not open port="
					+ name);
		}
	}

	public void close() {
		if(port != null){
			try {
				port.close();
			} catch (Exception e) {
				log.error("Error: ", e);
			}
		}
	}

	public void setTimeout(int timeout) {
		this.inputStream.setRcvTimeout(timeout);
		try {
			// A failed write timeout is only logged; the receive timeout set above stays in
			// effect.
			this.outputStream.setWriteTimeout(timeout);
		} catch (IOException e) {
			log.error(portName+" set write timeout failed!");
		}
	}
}
