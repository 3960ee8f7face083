/*
 * Opens a serial link for ConneX1 devices and exposes its streams to Connex1CommunicationLogic and
 * other callers. The no-argument constructor probes candidate ports, taken from
 * ComPortSettingsDialog's saved port or the full list, until a dongle answers a version query. It
 * then reads and logs the dongle's settings and sets 1000 ms stream timeouts. The constructor that
 * takes a port name opens that port directly, with no handshake and no timeout change. Both paths
 * throw FMApplicationException when no port can be used, so construction either yields streams or
 * throws.
 */
package com.raldavo.fm.device.communication;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPort;
import Serialio.SerialPortLocal;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.communication.interfaces.CommunicationLink;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Serial communication link for ConneX1 devices
 */
public class Connex1CommunicationLink implements CommunicationLink {

 private SerialPort port;
 private boolean driverUpdateNeeded;

 /**
  * A value of 0 means no target rate, which skips the rewrite step in setBWPort.
  */
 private int maxBaudRate = 0;

 static Logger log = Logger.getLogger("Connex1CommunicationLink");

 static {
  // Loads the native library once, at class initialisation, for the Serialio port classes.
  System.loadLibrary("jspWin");
 }

 private SerInputStream inputStream;
 private SerOutputStream outputStream;

 public Connex1CommunicationLink() throws FMApplicationException {
  setBWPort();
 }

 public Connex1CommunicationLink(String portName) throws FMApplicationException {
  setBWFactoryLink(portName);
 }

 /**
  * Only constructs the port and streams and sends no dongle query, so any port that opens is
  * accepted.
  */
 public void setBWFactoryLink(String portName) throws FMApplicationException {
  try {
   SerialConfig serCfg = new SerialConfig(portName);
   port = new SerialPortLocal(serCfg);
   inputStream = new SerInputStream(port);
   outputStream = new SerOutputStream(port);
  } catch (Exception e) {
   log.error("Error: ", e);
   // The name stays null when the SerialPortLocal constructor itself failed, so the message then
   // reads "port=null".
   String name = null;
   if (port != null) {
    name = port.getName();
   }
   throw new FMApplicationException("can not open port=" + name);        
  }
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

  String[] portList = new String[0];
  try {
   if (ComPortSettingsDialog.getComPort() != null) {
    portList = new String[] {ComPortSettingsDialog.getComPort()};
   } else {
    portList = SerialPortLocal.getPortList();
   }
  } catch (IOException e1) {
   e1.printStackTrace();
  }
  for (int i = 0; i < portList.length; i++) {
   try {
    SerialConfig serCfg = new SerialConfig(portList[i]);
    port = new SerialPortLocal(serCfg);
    inputStream = new SerInputStream(port);
    outputStream = new SerOutputStream(port);
    Connex1CommunicationLogic connex1CommunicationLogic = new Connex1CommunicationLogic(this);
    connex1CommunicationLogic.setTIMEOUT(100);
    byte[] dongleFirmwareVersion = connex1CommunicationLogic
      .sendAndReceiveDongleMessage("3001?".getBytes("US-ASCII"));

    // The reply is split on "=", and a reply without one throws, which is caught below and moves
    // the probe on to the next port.
    String firmwareVersion = new String(dongleFirmwareVersion, "US-ASCII").split("=")[1];
    log.info("dongle firmware version=" + firmwareVersion);

    boolean baudRatePropertySupported = true;
    // An empty string marks a dongle without this property; the read does not throw, so such
    // dongles are still accepted.
    String maxBaudRateString = connex1CommunicationLogic.getPropertyForDeviceWithoutThrowingException("02", "3004");
    if (maxBaudRateString.length() == 0) {
     log.info("IR baud rate property not supported");
     baudRatePropertySupported = false;
    }

    // Because of short-circuiting, Integer.valueOf runs only when a nonzero target is set; a
    // non-numeric property reply would then throw and reject the port.
    if (baudRatePropertySupported && maxBaudRate != 0 && maxBaudRate != Integer.valueOf(maxBaudRateString)) {
     log.info("Setting dongle max baud rate to " + maxBaudRate);
     connex1CommunicationLogic.sendAndReceiveDongleMessage(("3004=" + maxBaudRate).getBytes("US-ASCII"));
     // wait for dongle's new IR baud rate to be set
     Thread.sleep(2000);
    }

    byte[] dongleGetDongleIrBaudRate = connex1CommunicationLogic.sendAndReceiveDongleMessage("3005?".getBytes("US-ASCII"));
    log.info("dongle ir baud=" + new String(dongleGetDongleIrBaudRate, "US-ASCII"));
    log.info("port=" + port.getName());
    // Sets both stream timeouts to 1000 ms once the port has answered every query.
    setTimeout(1000);
    foundLink = true;
    break;
   } catch (Exception e) {
    // Any exception thrown while opening or querying closes the candidate, and the loop moves on
    // to the next port without logging.
    if (port != null) {
     try {
      port.close();
     } catch (IOException e1) {
      log.error(e1.getStackTrace());
     }
    }
   }
  }
  if (!foundLink) {
   throw new FMApplicationException("DeviceCommunicationError", new String[] {Devices
     .getText(Devices.C1)});
  }
 }

 /**
  * Probes for a link and closes it at once, logging the failure when no port answers.
  */
 public static void main(String[] argv) {
  Connex1CommunicationLink link = null;

  try {
   link = new Connex1CommunicationLink();
   link.close();

  } catch (FMApplicationException e) {
   log.error("Error: ", e);
  }
 }

 @Override
 public void close() {
  // The fields are not nulled after closing, so the streams remain reachable but closed.
  if (inputStream != null) {
   try {
    inputStream.close();
   } catch (IOException e) {
    log.error("Error: ", e);
   }
  }
  if (outputStream != null) {
   try {
    outputStream.close();
   } catch (IOException e) {
    log.error("Error: ", e);
   }
  }
  if (port != null) {

   try {
    port.close();
   } catch (IOException e) {
    log.error("failed to close port=" + port.getName() + " " + e.getMessage());
   }
  }
 }

 /**
  * @return the driverUpdateNeeded
  */
 public boolean isDriverUpdateNeeded() {
  return driverUpdateNeeded;
 }

 @Override
 public void setTimeout(int timeout) {
  // Needs open streams; the receive and write timeouts get the same value.
  inputStream.setRcvTimeout(timeout);
  try {
   outputStream.setWriteTimeout(timeout);
  } catch (IOException e) {
   log.error(port.getName() + " set write timeout failed!");
  }

 }
}
