package com.raldavo.fm.device.communication.interfaces;

import com.raldavo.fm.exception.FMApplicationException;

/**
 * Link access to an SGW device. AOPFactory's SGW proxy opens the link on its port before each call
 * and closes it after.
 */
public interface SGWDataRetriever {
	public abstract void openLink(String port) throws FMApplicationException;
	public abstract void closeLink();
}
