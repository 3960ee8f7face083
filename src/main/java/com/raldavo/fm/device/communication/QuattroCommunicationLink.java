/*
 * Serial link that probes ports for a responding dongle and keeps the first one that answers,
 * exposing its streams to the communication logic. The constructor runs the probe at once, so a
 * built instance already holds an open port whose streams have 1000 ms timeouts, or construction
 * throws FMApplicationException. The backward-compatibility flag picks the probe: a baud-rate
 * command that must be acknowledged, or a query whose reply must contain '='. close releases the
 * input stream, then the output stream, then the port.
 */
package com.raldavo.fm.device.communication;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPort;
import Serialio.SerialPortLocal;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.communication.bwir.commands.SetDongleBaudRate;
import com.raldavo.fm.device.communication.interfaces.CommunicationLink;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class QuattroCommunicationLink implements CommunicationLink {

	private SerialPort port;
	private SerInputStream inputStream;
	private SerOutputStream outputStream;
	private boolean isBackwordCompatibilityNeeded;
	private boolean driverUpdateNeeded;

	Logger log = Logger.getLogger("QuattroCommunicationLink");

	static {
		System.loadLibrary("jspWin");
	}

	public QuattroCommunicationLink() throws FMApplicationException {
		this(false);
	}

	/**
	 * The flag must be set before setBWPort runs, because it decides which probe is sent.
	 */
	public QuattroCommunicationLink(boolean isBackwordCompatibilityNeeded) throws FMApplicationException {
		this.isBackwordCompatibilityNeeded = isBackwordCompatibilityNeeded;	
		setBWPort();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return inputStream;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return outputStream;
	}

	private void setBWPort() throws FMApplicationException {
		boolean foundLink = false;
		// Starts empty so that a failed port listing leaves nothing to try, and the method ends by
		// throwing.
		String[] portList = new String[0];
		try { 
			// A configured port overrides the scan, so only that port is tried.
			if (ComPortSettingsDialog.getComPort() != null)
				portList = new String[]{ComPortSettingsDialog.getComPort()};
			else {    
				portList = SerialPortLocal.getPortList();
			}
		} catch (IOException e) {
			log.error("Error: ", e);
		}
		for (int i=0; i < portList.length; i++) {

			SerialConfig serCfg = null;
			try {

				serCfg = new SerialConfig(portList[i]);
				// The port field is reassigned on every attempt; after the loop it holds either
				// the port that answered or the last one tried.
				port = new SerialPortLocal(serCfg);
				log.info("Try to discover BW Dongle on port:"+port.getConfig().getPortNameString());
				inputStream = new SerInputStream(port);
				outputStream = new SerOutputStream(port);
				// The logic object is created after both streams are assigned, so getInputStream
				// and getOutputStream return the streams of the port now being probed.
				QuattroCommunicationLogic quattroCommunicationLogic = new QuattroCommunicationLogic(this);
				quattroCommunicationLogic.setTIMEOUT(100);
				//////////////////////////////////////////////////////////

				if(isBackwordCompatibilityNeeded) {
					log.info("IsBackwordCompatibilityNeeded and set dongle baud rate to 9600");
					// This sets the stream timeouts, while the 100 ms set just above belongs to
					// the logic object.
					setTimeout(300);
					SetDongleBaudRate setDongleBaudRate = new SetDongleBaudRate(9600);
					byte ackMessage[] = quattroCommunicationLogic.sendAndReceivePlainMessage(setDongleBaudRate.getCommandBytes(), 3);
					// 0xF6 is the dongle's acknowledgement byte
					if(ackMessage[0] != (byte) 0xF6) {
						log.info("Response is not acked(0xF6");
						// Throwing here sends this port to the catch block, which closes it and
						// moves on to the next port.
						throw new Exception();
					}
				} else {
					log.info("IsNotBackwordCompatibilityNeeded and get dongle fw version");
					byte firmwareVersionCommand[] = "3001?".getBytes("US-ASCII");
					byte firmwareVersion[] = quattroCommunicationLogic.sendAndReceiveDongleMessage(firmwareVersionCommand);
					String st = new String(firmwareVersion, "US-ASCII");
					String[] sts = st.split("=");
					// A reply without '=' makes this index throw, and the port is then treated as
					// a failed probe.
					String version = sts[1];
					log.info("dongle firmware version=" + version);
				}

				////////////////////////////////////////////////////////////////////////////////////////////////////////
				log.info("Dongle available on port:"+port.getConfig().getPortNameString());
				// Replaces the short probe timeouts with a longer one for normal traffic on the
				// port that was found.
				setTimeout(1000);
				foundLink = true;
				log.info("Return for IR Dongle found on port:"+port.getConfig().getPortNameString());
				// Stops at the first port that answers, so later ports are never opened.
				break;
			} catch (Exception e1) {
				log.info("Port Exception: exception=" + e1.getMessage());
				// Closing a port that did not answer frees it before the next attempt.
				if (port != null) {                        
					try {
						port.close();
					} catch (IOException e) {
						log.error("Error: ", e);
					}
				} // if   

			}
		}

		if (!foundLink) {
			throw new FMApplicationException("DeviceCommunicationError", new String[] {Devices.getText(Devices.AQ)});
		}

	}

	@Override
	public void close() {
		// Each resource is closed in its own try, so a failure on one still lets the others close.
		if(inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				log.error("Error: ", e);
			}
		}
		if(outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				log.error("Error: ", e);
			}
		}
		if(port != null) {
			try {
				port.close();
			} catch (IOException e) {
				log.error("Error: ", e);
			}
		}
	}

	public boolean isDriverUpdateNeeded() {
		return driverUpdateNeeded;
	}

	@Override
	public void setTimeout(int timeout) {
		// Needs the streams to exist, which holds after a successful constructor, since it throws
		// when no port answers.
		inputStream.setRcvTimeout(timeout);
		try {
			outputStream.setWriteTimeout(timeout);
		} catch (IOException e) {
			log.error(port.getName() + " set write timeout failed!");
		}
	}
}
