/*
 * Device state is read either as maps of setting names to values or as one properties String. It
 * is written back either as value maps or as files sent to a destination and file index. Several
 * methods pair a write with a second step, such as setting the clock or sending commands. Because
 * the wrapper opens and closes the link around each call, such a combined method keeps both steps
 * inside one link session.
 */
package com.raldavo.fm.device.communication.interfaces;

import com.raldavo.fm.device.communication.Connex1CommunicationLogic;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.File;
import java.util.Calendar;
import java.util.Map;

/**
 * Link and data access to a ConneX1 device over the IR dongle. AOPFactory wraps it so that each
 * call opens the link first and closes it after.
 */
public interface Connex1DataRetriever {
	public abstract void calibrateGas(Map<String, String> values) throws FMApplicationException;
	public abstract void cancel();
	public abstract Connex1CommunicationLogic getCommunicationLogic();
	public abstract void openLink() throws FMApplicationException;
	public abstract void closeLink();
	/**
	 * Several file indexes are fetched in one call, all saved under the one destination.
	 */
	public abstract void getFilesAndSaveToTempFile(String destination, String[] fileIndexes) throws FMApplicationException;
	public abstract Map<String, String> getUserConfiguableSettings() throws FMApplicationException;
	/**
	 * Unlike the Quattro retriever, the requested properties come back as a single String rather
	 * than a name/value map.
	 */
	public abstract String getProperties(String[] properties) throws FMApplicationException;
	public abstract Map<String, String> getSettingsForVerifier() throws FMApplicationException;
	public abstract String getLogType();
	public abstract void resetLogs() throws FMApplicationException;
	/**
	 * One call, so the log reset and the power-off share a single link session.
	 */
	public abstract void resetLogsAndPowerOff() throws FMApplicationException;
	public abstract void resetToFactoryDefaults() throws FMApplicationException;
	public abstract void sendRovingRadioFirmwareUpdateCommand() throws FMApplicationException;
	public abstract void sendTurnOffCmd() throws FMApplicationException;
	public abstract void setDeviceDateAndTime(Calendar calendar) throws FMApplicationException;
	public abstract void setFileToDevice(String destination, String fileIndex, File file) throws FMApplicationException;
	public abstract void setFileToDeviceAndSendCommand(String fileLocation) throws FMApplicationException;
	public abstract void setFileToDeviceAndSetCommand(String destination, String fileIndex, String fileLocation, Map<String, String> commands) throws FMApplicationException;
	public abstract void setFileToDeviceAndSetDateAndTime(String destination, String fileIndex, String fileLocation) throws FMApplicationException;
	public abstract void setValuesToDevice(Map<String, String> values) throws FMApplicationException;
	public abstract void setValuesToDeviceAndSettime(Map<String, String> values, String gasName) throws FMApplicationException;
	public abstract void setValuesToDeviceWithGasId(Map<String, String> values) throws FMApplicationException;
	public abstract void setToUserMode(Map<String, String> values) throws FMApplicationException;
	public abstract void setToMfgMode(Map<String, String> values) throws FMApplicationException;
}
