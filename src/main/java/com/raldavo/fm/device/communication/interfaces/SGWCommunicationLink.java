package com.raldavo.fm.device.communication.interfaces;

/**
 * A CommunicationLink whose reads give up after the given receive timeout.
 */
public interface SGWCommunicationLink extends CommunicationLink {
	public abstract void enableReceiveTimeout(int timeout);
}
