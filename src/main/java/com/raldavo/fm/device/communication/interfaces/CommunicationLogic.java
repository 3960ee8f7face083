package com.raldavo.fm.device.communication.interfaces;

import com.raldavo.fm.exception.FMApplicationException;

/**
 * The command sender behind a device retriever: initializeSender sets the IR link up before a
 * call, closeSender puts it back and closes it after, closeLink only closes it.
 */
public interface CommunicationLogic {
	public abstract void initializeSender() throws FMApplicationException;
	public abstract void closeSender() throws FMApplicationException;
	public abstract void closeLink();
}
