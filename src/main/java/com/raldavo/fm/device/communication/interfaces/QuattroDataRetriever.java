/*
 * Compared with the ConneX1 retriever, file writes address the destination as a byte rather than a
 * String. One file index is fetched per call, into a named temporary file, and requested
 * properties come back as a name/value map instead of a String. openFactoryLink takes a port
 * number, where openLink takes none, so either can start the session the wrapper opens around a
 * call.
 */
package com.raldavo.fm.device.communication.interfaces;

import com.raldavo.fm.device.communication.QuattroCommunicationLogic;
import com.raldavo.fm.device.communication.bwir.quattro.commands.CalibrateGas;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Link and data access to a Quattro device over the IR dongle. AOPFactory wraps it so that each
 * call opens the link first (openLink, or openFactoryLink on a given port) and closes it after.
 */
public interface QuattroDataRetriever {
	/**
	 * Takes the CalibrateGas commands of the bwir.quattro.commands package, not the MX ones of the
	 * same name.
	 */
	public abstract void calibrateGas(ArrayList<CalibrateGas> gases) throws FMApplicationException;
	public abstract QuattroCommunicationLogic getCommunicationLogic();
	public abstract void openLink() throws FMApplicationException;
	public abstract void openFactoryLink(String portNumber) throws FMApplicationException;
	public abstract void closeLink();
	public abstract void getFileAndSaveToTempFile(String fileIndex, String tempFile) throws FMApplicationException;
	public abstract Map<String, String> getUserConfiguableSettings() throws FMApplicationException;
	public abstract Map<String, String> getProperties(String[] properties) throws FMApplicationException;
	public abstract Map<String, String> getSettingsForVerifier() throws FMApplicationException;
	public abstract void resetLogs() throws FMApplicationException;
	public abstract void resetLogsAndPowerOff() throws FMApplicationException;
	public abstract void resetToFactoryDefaults() throws FMApplicationException;
	public abstract void setDeviceDateAndTime(Calendar calendar) throws FMApplicationException;
	/**
	 * destination is a raw byte here, where the ConneX1 retriever takes a String.
	 */
	public abstract void setFileToDevice(byte destination, String fileIndex, File file) throws FMApplicationException;
	public abstract void setFileToDeviceAndSendCommand(String fileLocation) throws FMApplicationException;
	public abstract void setFileToDeviceAndSetCommand(byte destination, String fileIndex, String fileLocation, Map<String, String> commands) throws FMApplicationException;
	public abstract void setFileToDeviceAndSetDateAndTime(byte destination, String fileIndex, String fileLocation) throws FMApplicationException;
	public abstract void setSettingsToDevice(byte destination, String fileIndex, Map<String, String> settings) throws FMApplicationException;
}
