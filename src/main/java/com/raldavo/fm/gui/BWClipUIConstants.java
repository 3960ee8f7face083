/*
 * Holds string keys for one device's settings, and NCI_RULE_UPDATE_FIELDS collects the six NCI
 * keys in one array so they can be handled as a group.
 */
package com.raldavo.fm.gui;

public class BWClipUIConstants {
	public static final String EnableTimeDisplay = "EnableTimeDisplay";
	public static final String AllowManualBaseline = "AllowManualBaseline";
	public static final String EnableDaylightSaving = "EnableDaylightSaving";
	
	//NCI fields
	public static final String NCI_Options = "NCI_Options";
	public static final String NCIBumpDue = "NCIBumpDue";
	public static final String NCIBumpFail = "NCIBumpFail";
	public static final String NCIDoXZero = "NCIDoXZero";
	public static final String NCIFaultOccured = "NCIFaultOccured";
	public static final String NCIUploadFail = "NCIUploadFail";
	
	/**
	 * The array is built from the constants above during class initialization, in declaration
	 * order with NCI_Options first. A new NCI key has to be added here as well to become part of
	 * the group.
	 */
	public static String[] NCI_RULE_UPDATE_FIELDS = {NCI_Options,NCIBumpDue,NCIBumpFail,NCIDoXZero,NCIFaultOccured,NCIUploadFail};
	
	//end NCI fields
	
	public static final String EnablePeakReadingEventTime ="EnablePeakReadingEventTime";
	/**
	 * BumpInterval, CalibrationInterval and CalGasConcentration share their key text with the
	 * other UIConstants classes.
	 */
	public static final String BumpInterval = "BumpInterval";
	public static final String CalibrationInterval = "CalInterval";
	public static final String BumpRecurrentTime = "BumpRecurrentTime";
	public static final String TimeUntilNonCompliant = "TimeUntilNonCompliant";
	public static final String NoncomplianceAfterGasExposure= "NoncomplianceAfterGasExposure";
	public static final String ManualSensorZero = "ManualSensorZero";
	public static final String EnableRealTimeReadings ="EnableRealTimeReadings";
	public static final String CalGasConcentration = "CalGasConcentration";
		
}
