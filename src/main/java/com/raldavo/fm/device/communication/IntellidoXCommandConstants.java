package com.raldavo.fm.device.communication;

/**
 * Command IDs are four-character hexadecimal strings. All begin with "23" except UTCDST, which is
 * "243B".
 */
public class IntellidoXCommandConstants
{
	
	/// <summary>
	/// Gas UTCOFFSETMINS Command ID
	/// </summary>
	public static final String UTC_OFFSET_IN_MINS = "233A";

	/// <summary>
	/// Gas UTCDST Command ID
	/// </summary>
	public static final String UTCDST = "243B";

	/// <summary>
	/// Gas LocalDST Command ID
	/// </summary>
	public static final String LocalDST = "233C";

	/// <summary>
	/// Gas Timezone Command ID
	/// </summary>
	public static final String Timezone = "233D";
	
	/// <summary>
	/// Perform Extended Bump Test Command ID
	/// </summary>
	public static final String PerformExtendedBumpTest = "2338";
	
	/// <summary>
	/// Language Command ID
	/// </summary>
	public static final String Language = "2326";
	
	/// <summary>
	/// The Dock's Auto Mode Options Command ID
	/// </summary>
	public static final String DockAutoOptionsCMD = "2320";

	/// <summary>
	/// The Dock's Operations Command ID
	/// </summary>
	public static final String DockOperationsCMD = "2324";

	/// <summary>
	/// The Dock's Passcode Protected Options Command ID
	/// </summary>
	public static final String PasscodeProtectedOptionsCMD = "2322";

	/// <summary>
	///  Passcode Command ID
	/// </summary>
	public static final String Passcode = "2325";

	/// <summary>
	///  Bump Limit Per Gas
	/// </summary>
	public static final String DockBumpLimitPerGas = "2337";

	/// <summary>
	/// Orifice Calibration Value
	/// </summary>
	public static final String OrificeCalibrationValue = "232C";
	
	/// <summary>
	/// The Dock's Pump Voltage
	/// </summary>
	public static final String PumpVoltage = "232F";

	/// <summary>
	/// Supported languages:
	/// </summary>
	public static String[] DockLanguage = new String[]{
		"English", "French", "German", "Spanish", "Portuguese"
	};

	/// <summary>
	/// The Dock's supported Operations:
	/// </summary>
	public static String[] DockOperations = new String[]{
		"AllowCalibration", "AllowBump", "AllowDatalogDownload", "AllowMenuAccess", "AllowEventlogDownload", "AllowUSB"
	};

	/// <summary>
	/// The Dock's supported Auto Mode Operations for Connex:
	/// </summary>
	public static String[] DockAutoOperationsForConnex1 = new String[]{
		"AutoBumpOnInsertion", "AutoCalOnDueSensors", "AutoCalOnFailedBump", "AutoDownloadDatalog", "AutoSetDatetimeOnDevice", "AutoUpdateDeviceSettingOnInsertion", "AutoUpdateDeviceFirmwareOnInsertion"
	};

	/// <summary>
	/// The Dock's supported Auto Mode Operations for BW Clip:
	/// </summary>
	public static String[] DockAutoOperationsForBWClip = new String[]{
		"AutoBumpOnInsertion", "AutoCalOnDueSensors", "AutoCalOnFailedBump", "AutoDownloadDatalog", "AutoSetDatetimeOnDevice", "AutoUpdateDeviceSettingOnInsertion", "AutoUpdateDeviceFirmwareOnInsertion", "BC_AutoNetworkTimeEnabled", "BC_AutoConfigRead", "BC_DockHiberateMode", "BC_SetFastBumpOption"
	};

	/// <summary>
	/// The Dock's supported Auto Mode Operations for WVR:
	/// </summary>
	public static String[] DockAutoOperationsForWVR = new String[]{
		"AutoBumpOnInsertion", "AutoCalOnDueSensors", "AutoCalOnFailedBump", "AutoDownloadDatalog", "AutoSetDatetimeOnDevice", "AutoUpdateDeviceSettingOnInsertion", "AutoUpdateDeviceFirmwareOnInsertion", "WVR_AutoNetworkTimeEnabled", "WVR_AutoConfigRead", "WVR_DockHiberateMode", "WVR_SetFastBumpOption"
	};

	/// <summary>
	/// The Dock's supported Passcode Protected Options:
	/// </summary>
	public static String[] PasscodeProtectedOptions = new String[]{
		"Calibration", "Bump", "DatalogDownload", "EventlogDownload", "USBAccess", "MenuAccess"
	};

	
}
