/*
 * Declares the operations a device link offers: reading and writing the configuration string and
 * settings, reading named properties, calibrating gases, setting the device clock, sending files
 * and commands, resetting logs or factory defaults, and opening or closing the link.
 * Implementations hold the link, and getCommunicationLogic exposes the object that carries it.
 * Every method throws FMApplicationException except getCommunicationLogic, closeLink and sendCmd.
 */
package com.raldavo.fm.device.communication.interfaces;

import com.raldavo.fm.device.communication.AbstractICAPCommunicationLogic;
import com.raldavo.fm.device.communication.bwir.quattro.commands.CalibrateGas;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public interface ICAPIRDataRetriever {
	public abstract void setConfigurationString(String script) throws FMApplicationException;
	public abstract String getConfigurationString() throws FMApplicationException;
	/**
	 * Returns a name-to-value map; getProperties narrows that to the names passed in.
	 */
	public abstract Map<String,String> getUserConfiguableSettings() throws FMApplicationException;
	public abstract Map<String,String> getProperties(String[] names) throws FMApplicationException;
	public abstract void calibrateGas(ArrayList<CalibrateGas> cals) throws FMApplicationException;
	public abstract void setDeviceDateAndTime(Calendar time) throws FMApplicationException;
	/**
	 * The file type is a single byte, while getFileAndSaveToTempFile takes its type as a String.
	 */
	public abstract void setFileToDevice(byte fileType, String fileName, File fileData) throws FMApplicationException;
	public abstract void setSettingsToDevice(byte settingsType, String settingsName, Map<String, String> settingsMapData) throws FMApplicationException;
	public abstract void setFileToDeviceAndSendCommand(String command) throws FMApplicationException;
	/**
	 * Takes both a file name and a command, plus a map of values sent along with them.
	 */
	public abstract void setFileToDeviceAndSetCommand(byte fileType, String fileName, String command, Map<String, String> dateMap) throws FMApplicationException;
	public abstract void setFileToDeviceAndSetDateAndTime(byte settingsType, String settingsName, String curDateTime) throws FMApplicationException;
	
	
	public abstract AbstractICAPCommunicationLogic getCommunicationLogic();
	public abstract void openLink() throws FMApplicationException;
	/**
	 * Unlike openLink, this takes the port to connect on as a String.
	 */
	public abstract void openFactoryLink(String portNumber) throws FMApplicationException;
	/**
	 * Declares no checked exception, so callers can close a link without handling
	 * FMApplicationException.
	 */
	public abstract void closeLink();

	public abstract void getFileAndSaveToTempFile(String szFileType, String szTempFileName) throws FMApplicationException;
	
	public abstract void resetASPDataEntryLogs() throws FMApplicationException;
	public abstract void resetASPDataExitLogs() throws FMApplicationException;
	public abstract void resetLogs() throws FMApplicationException;
	/**
	 * Reports its outcome through the boolean result rather than a checked exception.
	 */
	public abstract boolean sendCmd(final String command);
	public abstract void resetLogsAndPowerOff() throws FMApplicationException;
	public abstract void resetToFactoryDefaults() throws FMApplicationException;
	
	
	public abstract Map<String,String> getSettingsForVerifier ()  throws FMApplicationException;
}
