/*
 * Abstracts a two-way byte link as paired streams, with a timeout setting and a close call.
 */
package com.raldavo.fm.device.communication.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface CommunicationLink {

    public InputStream getInputStream() throws IOException;
    public OutputStream getOutputStream() throws IOException;
    public void close();
    public void setTimeout(int timeout);
    
}
