package com.raldavo.fm.device.communication.interfaces;

import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * Data access to an IX device on a link that the caller has opened. AOPFactory wraps it so that
 * the link is closed after each call.
 */
public interface IXDataRetriever {
	public abstract IXCommunicationLogic getCommunicationLogic();
	public abstract void openLink() throws FMApplicationException;
	public abstract void closeLink();
	public abstract void getFilesAndSaveToTempFiles(String[] fileIndexes, String destination, String sn) throws FMApplicationException;
	public abstract void setDeviceDateAndTime(Calendar calendar) throws FMApplicationException;
	public abstract void setFileToDevice(String destination, String fileIndex, File file) throws FMApplicationException;
	public abstract void setFileToDeviceAndSetDatetime(String destination, String fileIndex, File file) throws FMApplicationException;
	public abstract byte[] sendAndReceiveMessage(byte[] message) throws FMApplicationException;
	public abstract void sendCommands(List<String> commands) throws FMApplicationException;
	public abstract String getLogType();
}
