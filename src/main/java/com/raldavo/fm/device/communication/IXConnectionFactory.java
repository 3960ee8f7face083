/*
 * Finds serial ports that answer as the device and returns one open link per answering port.
 * getIXConnections picks the ports to try, opens each, sends a query with a 200 ms timeout, then
 * reads property "9290" with a 3000 ms timeout. It keeps a link only when the text after '=' in
 * that reply is non-empty. getIXConnection returns the first such link or throws.
 */
package com.raldavo.fm.device.communication;

import Serialio.SerialConfig;
import Serialio.SerialPort;
import Serialio.SerialPortLocal;

import com.raldavo.fm.exception.FMApplicationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class IXConnectionFactory {

	Logger log = Logger.getLogger("IXConnectionFactory");
	private static IXConnectionFactory instance;

	static 
	{
		// Runs once when the class is initialized, before any native serial call below; if the
		// library cannot be found, class loading fails with an UnsatisfiedLinkError.
		System.loadLibrary("jspWin");
	}
	private IXConnectionFactory() {

	}

	public static IXConnectionFactory getInstance() {
		if (instance == null) {
			instance = new IXConnectionFactory();
		}
		return instance;
	}
	

	public IXCommunicationLink getIXConnection() throws FMApplicationException {
		List<IXCommunicationLink> ixConnections = getIXConnections();
		if(ixConnections.isEmpty()) {
			throw new FMApplicationException("DeviceCommunicationError", new String[] {"Impact Extreme"});
		}
		// Only the first link, in port-list order, is handed back.
		return ixConnections.get(0);		
	}

	public List<IXCommunicationLink> getIXConnections() {

		// Starts empty so that if listing the ports throws, the loop runs zero times and an empty
		// list is returned.
		String[] portList = new String[0];
		try { 
			// A configured port replaces scanning, so only that one port is probed.
			if (ComPortSettingsDialog.getComPort() != null)
				portList = new String[]{ComPortSettingsDialog.getComPort()};
			else {
				portList = SerialPortLocal.getPortList(); 
			}
		} catch (IOException e) {
			log.error("Error: ", e);
		}

		ArrayList <IXCommunicationLink> links = new ArrayList <IXCommunicationLink>();

		for (int i=0; i < portList.length;) {
			IXCommunicationLogic ixCommunicationLogic = null;
			try {
				SerialConfig serCfg = new SerialConfig(portList[i]);
				SerialPort serialPort = new SerialPortLocal(serCfg);
				log.info("port opened:" + portList[i]);

				String name = portList[i];

				IXCommunicationLink ixCommunicationLink = new IXCommunicationLink(serialPort, name);
				ixCommunicationLogic = new IXCommunicationLogic(ixCommunicationLink);
				// The short timeout makes a silent port fail quickly; it is raised to 3000 before
				// the property read.
				ixCommunicationLogic.setTIMEOUT(200);
				//////////////////////////////////////////////////////////
				byte firmwareVersionCommand[] = "3001?".getBytes("US-ASCII");
				byte firmwareVersion[] = ixCommunicationLogic.sendAndReceiveMessageForDeviceWithLessRetry("02", firmwareVersionCommand);
				log.info(new String(firmwareVersion, "US-ASCII"));
				////////Get Serial Number//////////////////////////////////////////////////////////////////////////
				ixCommunicationLogic.setTIMEOUT(3000);
				byte snStringResponse[] = ixCommunicationLogic.getPropertiesWithLessRetry(new String[]{"9290"});
				String st = new String(snStringResponse, "US-ASCII");
				log.info("sn="+st);
				// For a reply such as "key= ABC123 ", sts[1] is " ABC123 " and sn becomes
				// "ABC123"; a reply with no '=' makes sts[1] throw, which the catch below handles.
				String[] sts = st.split("=");
				String sn = sts[1].trim();
				if (sn.length() > 0 ) {
					ixCommunicationLink.setSN(sn);
					// Added links keep their port open, so the caller takes over closing them.
					links.add(ixCommunicationLink);
				}
				else
					ixCommunicationLink.getPort().close();		
			} catch (Exception e) {
				log.error("Error: ", e);
				// Release the port when communication on it fails
				if (ixCommunicationLogic != null) {
					// If the failure happened before the logic object was built, such as while
					// opening the port, nothing is closed here.
					ixCommunicationLogic.close();
				}
			}					
			i++;			
		}

		return links;

	}
}
