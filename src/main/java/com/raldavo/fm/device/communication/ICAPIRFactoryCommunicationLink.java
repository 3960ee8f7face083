/*
 * Opens a named serial port through the Serialio library when constructed and hands out the port's
 * input and output streams as a CommunicationLink. Loading the class first loads the native jspWin
 * library. A port that fails to open is closed again and reported as FMApplicationException.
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

/**
 * 
 * Serial port communication link
 * 
 */

public class ICAPIRFactoryCommunicationLink implements CommunicationLink {

    private String  portName;
    
    Logger          log                 = Logger.getLogger("ICAPIRFactoryCommunicationLink");

    private SerInputStream  inputStream;
    private SerOutputStream outputStream;
    private SerialPort      port;

    static
    {
        // Runs once, when the class is initialized; if the library cannot be loaded, the class
        // cannot be used.
        System.loadLibrary("jspWin");        
    }
    /**
     * Constructor
     * 
     */
    public ICAPIRFactoryCommunicationLink(String portName) throws FMApplicationException {
        this.portName = portName;
        setBWPort();
    }

    /**
     * Get InputStream
     * 
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return inputStream;
    }

    /**
     * Get OutputStream
     * 
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        return outputStream;
    }

    /**
     * Set serial port
     * 
     */
    private void setBWPort() throws FMApplicationException {
        try {
            SerialConfig serCfg = new SerialConfig(portName);

            port = new SerialPortLocal(serCfg);
            inputStream = new SerInputStream(port);
            outputStream = new SerOutputStream(port);

        } catch (Exception e) {
            log.error("Error: ", e);
            String name = null;
            if (port != null) {
            	name = port.getName();
            	try {
            		port.close();
            	} catch (Exception ce) {
            		log.error("Error: ", ce);
            	}
            }
            throw new FMApplicationException("can not open port="+name);
        }
    }

    @Override
    public void close() {
        if (port != null) {
            try {
                port.close();
            } catch (Exception e) {
                log.error("Error: ", e);
            }
        }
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
