/*
 * There is no openLink or closeLink here; the link is set up only through the CommunicationLogic
 * returned by getCommunicationLogic. Device data and verifier data come back as name/value maps.
 */
package com.raldavo.fm.device.communication.interfaces;

import com.raldavo.fm.device.communication.bwir.commands.CalibrateGas;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Data access to an MX (MicroClip) device over the USB IR base. AOPFactory wraps it so that each
 * call runs between the CommunicationLogic's initializeSender and closeSender.
 */
public interface MXDataRetriever {
	/**
	 * The wrapper reaches initializeSender and closeSender through this getter.
	 */
	public abstract CommunicationLogic getCommunicationLogic();
	public abstract Map<String, String> retrieveDataFromDevice() throws FMApplicationException;
	/**
	 * Declares IOException as well, the same throws clause as VerifierDAO.getDeviceData.
	 */
	public abstract Map<String, String> getVerifierDataFromDevice() throws FMApplicationException, IOException;
	public abstract void sendDataToMXDevice(String tmpCFGfile, boolean setSNOnly) throws FMApplicationException;
	public abstract void sendDataToMXDeviceAndSetDeviceDateAndTime(String tmpCFGfile, boolean setSNOnly) throws FMApplicationException;
	public abstract Date getDeviceDateAndTime() throws FMApplicationException;
	public abstract void setDeviceDateAndTime(Calendar calendar) throws FMApplicationException;
	public abstract void resetAll() throws FMApplicationException;
	public abstract void resetLogs() throws FMApplicationException;
	/**
	 * Takes the CalibrateGas commands of the bwir.commands package, not the Quattro ones of the
	 * same name.
	 */
	public abstract void calibrateGas(ArrayList<CalibrateGas> gases) throws FMApplicationException;
	public abstract void resetMXSN(String sn, boolean overwriteExisting, String memoryVersion) throws FMApplicationException;
}
