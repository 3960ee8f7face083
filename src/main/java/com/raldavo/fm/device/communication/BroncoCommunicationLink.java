/*
 * Opens a serial link to an IR dongle by probing ports until one answers a handshake, then exposes
 * that port's streams for higher-level communication logic. The constructor runs the probe, so a
 * created object is already connected, and it throws FMApplicationException if no port answers.
 * Candidate ports come from ComPortSettingsDialog's saved port when one exists, otherwise from
 * every port the serial library lists. Each candidate is tried through an ICAPIRCommunicationLogic
 * built on this link, and the winning port's stream timeouts are set to 1000 ms.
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

public class BroncoCommunicationLink implements CommunicationLink {

 private SerialPort port;

 private boolean isBackwordCompatibilityNeeded;
 private boolean driverUpdateNeeded;

 private SerInputStream inputStream;
 private SerOutputStream outputStream;

 Logger log = Logger.getLogger("BroncoCommunicationLink");

 static {
  // Loads the native library once, when the class is initialised; the Serialio port classes used
  // below depend on it.
  System.loadLibrary("jspWin");

 }

 public BroncoCommunicationLink() throws FMApplicationException {
  this(false);
 }

 public BroncoCommunicationLink(boolean isBackwordCompatibilityNeeded) throws FMApplicationException {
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
  // Stays empty if listing ports throws, which skips the loop and leads to the no-link exception.
  String[] portList = new String[0];

  try {
   if (ComPortSettingsDialog.getComPort() != null) {
    portList = new String[] {ComPortSettingsDialog.getComPort()};
   } else {
    portList = SerialPortLocal.getPortList();
   }
  } catch (IOException e) {
   log.error("Error: ", e);
  }

  for (int i = 0; i < portList.length; i++) {
   try {
    SerialConfig serCfg = new SerialConfig(portList[i]);
    port = new SerialPortLocal(serCfg);
    inputStream = new SerInputStream(port);
    outputStream = new SerOutputStream(port);
    ICAPIRCommunicationLogic communicationLogic = new ICAPIRCommunicationLogic(this);
    communicationLogic.setTIMEOUT(100);

    log.info("Try to find IR dongle on " + port.getConfig().getPortNameString());

    // Older dongles are checked with a baud-rate command under a 300 ms timeout, and the first of
    // the three expected reply bytes must be 0xF6.
    if (isBackwordCompatibilityNeeded) {
     setTimeout(300);
     byte[] receivedMessage = communicationLogic.sendAndReceivePlainMessage(new SetDongleBaudRate(9600).getCommandBytes(),
       3);

     if (receivedMessage[0] != (byte) 0xF6)
      throw new Exception();
    } else {
     log.info("Try to get firmware version of IR Dongle");
     byte[] dongleFirmwareVersion = communicationLogic.sendAndReceiveDongleMessage("3001?".getBytes("US-ASCII"));

     // The reply is split on "=", so a reply without one throws an index exception, which is
     // caught and the next port tried.
     String firmwareVersion = new String(dongleFirmwareVersion, "US-ASCII").split("=")[1];
     log.info("dongle firmware version = " + firmwareVersion);
    }

    log.info(" Found avaliable port = " + port.getConfig().getPortNameString());
    setTimeout(1000);

    foundLink = true;
    break;
   } catch (Exception e) {
    log.info("Port Exception on : exception=" + e.getMessage());

    // Closes the failed candidate before the next one is tried; the stream fields still refer to
    // it until a later port replaces them.
    if (port != null) {
     try {
      port.close();
     } catch (IOException e1) {
      log.error("Error: ", e1);
     }
    }
   }
  }
  if (!foundLink) {
   log.info("No any IR Link available.");
   throw new FMApplicationException("DeviceCommunicationError", new String[] {Devices
     .getText(Devices.BR)});
  }
 }

 @Override
 public void close() {
  // Each field is nulled only after a successful close, so a second call skips whatever was
  // already closed.
  if (inputStream != null) {
   try {
    inputStream.close();
    inputStream = null;
   } catch (IOException e) {
    log.error("Error: ", e);
   }
  }
  if (outputStream != null) {
   try {
    outputStream.close();
    outputStream = null;
   } catch (IOException e) {
    log.error("Error: ", e);
   }
  }
  if (port != null) {

   try {
    port.close();
    port = null;
   } catch (IOException e) {
    log.error("Error: ", e);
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
  // Needs the streams from a successful probe; the receive and write timeouts get the same value.
  inputStream.setRcvTimeout(timeout);
  try {
   outputStream.setWriteTimeout(timeout);
  } catch (IOException e) {
   log.error(port.getName() + " set write timeout failed!");
  }

 }
}
