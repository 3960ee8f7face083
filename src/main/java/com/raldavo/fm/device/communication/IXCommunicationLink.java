/*
 * Wraps a Serialio SerialPort and its streams as a CommunicationLink, keyed by port name plus an
 * optional SN. The port can be given from outside or reopened by name through open(), which first
 * closes the current port and streams. equals and hashCode use only portName and SN, so two links
 * to the same named port with the same SN count as equal whatever port objects they hold.
 */
package com.raldavo.fm.device.communication;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPort;
import Serialio.SerialPortLocal;

import com.raldavo.fm.device.communication.interfaces.CommunicationLink;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * 
 * Serial port communication link identified by port name and SN
 * 
 */

public class IXCommunicationLink implements CommunicationLink {

    private String          portName;

    Logger                  log                 = Logger.getLogger("IXCommunicationLink");
    private String          SN;

    private SerInputStream  inputStream;
    private SerOutputStream outputStream;
    private SerialPort      port;

    /**
     * Set the SN = null
     * 
     */
    public IXCommunicationLink(SerialPort port, String portName) {
        this(port, portName, null);
    }

    /**
     * Constructor
     * 
     */
    public IXCommunicationLink(SerialPort port, String portName,
            String SN) {
        // If the streams cannot be created, the error is only logged and the stream fields stay
        // null.
        this.port = port;
        try {
            this.inputStream = new SerInputStream(port);
            this.outputStream = new SerOutputStream(port);
        } catch (IOException e) {
            log.error("Error: ", e);
        }
        this.portName = portName;
        this.SN = SN;
    }

    public SerialPort getPort() {
        return port;
    }

    @Override
    public void close() {
        // Streams are closed before the port; each failure is logged and does not stop the
        // remaining closes.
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
                log.info("port=" + portName+" closed");
            } catch (IOException e) {
                log.error("Error: ", e);
            }
        }

    }

    /**
     * Open serial port
     * 
     */
    public void open() {
        // The earlier port and its streams are closed, and new streams are bound to the new
        // port.
        close();
        try {
            // A fresh port is built from portName, so a portName changed with setPortName takes
            // effect here.
            port = new SerialPortLocal(new SerialConfig(portName));
            inputStream = new SerInputStream(port);
            outputStream = new SerOutputStream(port);
        } catch (IOException e) {
            log.error("Error: ", e);
        }
    }

    /**
     * Return port name
     * 
     */
    public String getPortName() {
        return portName;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return outputStream;
    }

    public String getSN() {
        return SN;
    }

    @Override
    public boolean equals(Object arg0) {
        boolean isEqual = false;
        // Two links are equal when the port names match and the SNs match; two null SNs also count
        // as matching.
        IXCommunicationLink link = (IXCommunicationLink) arg0;
        if(this.portName.equals(link.getPortName())
                && (this.SN == null ? link.getSN() == null : this.SN.equals(link.getSN()))){
              isEqual = true;
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal links get equal hash codes; a null SN adds
        // nothing.
        return this.portName.hashCode() | (this.SN == null ? 0 : this.SN.hashCode());
    }

    public void setPort(SerialPort port) {
        this.port = port;
    }

    /**
     * Changing portName or SN while the link is held in a hashed collection changes its hashCode
     * and equality.
     */
    public void setPortName(String portName) {
        this.portName = portName;
    }

    public void setSN(String sN) {
        SN = sN;
    }

    @Override
    public void setTimeout(int timeout) {
        // The same value is used for both the receive and write timeouts; a failure to set the
        // write timeout is only logged.
        inputStream.setRcvTimeout(timeout);
        try {
            outputStream.setWriteTimeout(timeout);
        } catch (IOException e) {
            log.error(portName + " set write timeout failed!");
        }
    }

}
