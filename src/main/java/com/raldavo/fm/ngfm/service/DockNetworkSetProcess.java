/*
 * Sends a dock, addressed by its MAC, a SET command carrying a new IP address, subnet mask and
 * gateway as XML on the mDNS multicast group and port. It then waits up to 30 s for a reply that
 * names the same MAC. process returns true only when that reply ends with "<SUCCESS>", and false
 * on any error or timeout.
 */
package com.raldavo.fm.ngfm.service;

import com.raldavo.fm.gui.interfaces.WaitProcess;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

public class DockNetworkSetProcess implements WaitProcess {
    private static final Logger log = Logger.getLogger("DockNetworkSetProcess");

    /**
     * This is the standard mDNS group and port, so the socket also receives ordinary mDNS packets
     * that the receive loop must skip.
     */
    private static final String GROUP = "224.0.0.251";
    private static final int PORT = 5353;
    
    private String macAddress;
    private String ipAddress;
    private String netMask;
    private String gateway;
    
    public DockNetworkSetProcess(String macAddress, String ipAddress, String netMask, String gateway) {
    	this.macAddress = macAddress;
    	this.ipAddress = ipAddress;
    	this.netMask = netMask;
    	this.gateway = gateway;
    }
    
    public Object process() {
    	boolean success = false;
    	MulticastSocket multicastSocket = null;

    	try {
    		multicastSocket = new MulticastSocket(PORT);

    		InetAddress address = InetAddress.getByName(GROUP);
    		multicastSocket.joinGroup(address);
    		// True asks the system to disable local loopback, but this is only a hint, so the loop
    		// below still discards an echoed copy of the request.
    		multicastSocket.setLoopbackMode(true);
    		
    		StringBuffer stringBuffer = new StringBuffer();
    		// Builds the request "SET_<mac>_<IPNetworkSettings>…</IPNetworkSettings>" from the
    		// four constructor values.
    		stringBuffer.append("SET_");
    		stringBuffer.append(macAddress);
    		stringBuffer.append("_<IPNetworkSettings><IPAddress>");
    		stringBuffer.append(ipAddress);
    		stringBuffer.append("</IPAddress><SubnetMask>");
    		stringBuffer.append(netMask);
    		stringBuffer.append("</SubnetMask><Gateway>");
    		stringBuffer.append(gateway);
    		stringBuffer.append("</Gateway></IPNetworkSettings>");
    		
    		// Encoded with the platform default charset, while replies are decoded as US-ASCII.
    		byte[] message = stringBuffer.toString().getBytes();

    		DatagramPacket packet = new DatagramPacket(message, message.length, address, PORT);
    		multicastSocket.send(packet);

    		// A reply longer than 1000 bytes is cut to the buffer size, which can drop a trailing
    		// "<SUCCESS>".
    		byte[] buf = new byte[1000];
    		
    		// The reply is awaited for 30 s in total. A timeout throws, is logged, and the result stays false.
    		long deadline = System.currentTimeMillis() + 30000;
    		multicastSocket.setSoTimeout(30000);
    		
    		DatagramPacket recv = new DatagramPacket(buf, buf.length);
    	
    		// Other datagrams on the port (mDNS traffic, this request itself where the loopback
    		// interface echoes it) are skipped until one names this MAC address.
    		String recmessage;
    		do {
    			// The timeout is recomputed on each pass, so skipped packets never stretch the
    			// total wait past 30 s.
    			long remaining = deadline - System.currentTimeMillis();
    			if (remaining <= 0) {
    				throw new SocketTimeoutException("No reply within 30 s");
    			}
    			multicastSocket.setSoTimeout((int) remaining);
    			multicastSocket.receive(recv);
    			recmessage = new String(recv.getData(), 0, recv.getLength(), "US-ASCII").trim();
    			log.info("received message = " + recmessage);
    		} while (!recmessage.contains(macAddress) || recmessage.equals(stringBuffer.toString()));
    		// The reply is trimmed before the check, so trailing whitespace after "<SUCCESS>"
    		// still counts as success.
    		success = recmessage.endsWith("<SUCCESS>");

    		// The group is left only on the normal path; on an error, closing the socket in
    		// finally releases it.
    		multicastSocket.leaveGroup(address);
    	}
    	catch(Exception e) {
    		log.error("Error: ", e);
    	}
    	finally {
    		if (multicastSocket != null) {
    			multicastSocket.close();
    		}    		
    	}

    	return success;
    	
    }
    
}
