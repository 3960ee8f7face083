/*
 * Holds string keys for dock settings screens, together with the Integer bit positions of the
 * passcode protected options. Many settings come as a key paired with an Allow or Label partner.
 * The Beacon and Wearable blocks repeat the same five settings under the BC_ and WVR_ prefixes,
 * and the bit positions form two separate groups, one for enables and one for locks.
 */
package com.raldavo.fm.gui;

public class IntelliDoXUIConstants {
    /**
     * MenuAccess and AllowMenuAccess are separate keys, and the same split appears below for USB,
     * calibration, bump and the two log downloads.
     */
    public static final String MenuAccess = "MenuAccess";
    public static final String AllowMenuAccess = "AllowMenuAccess";
    public static final String PowerDownDetectorWaitTime = "PowerDownDetectorWaitTime";
    public static final String PumpVoltage = "PumpVoltage";
    public static final String OrificeCalibrationValue = "OrificeCalibrationValue";
    public static final String AllowUSB = "AllowUSB";
    public static final String USBAccess = "USBAccess";
    public static final String EnableCSA222Option = "EnableCSA222Option";
    public static final String DockPasscode = "DockPasscode";
    public static final String NetworkPasscode = "NetworkPasscode";
    
    public static final String PasscodeProtectedOptions = "PasscodeProtectedOptions";
    public static final String DockOperations = "DockOperations";
    public static final String DockLanguage = "DockLanguage";
    public static final String Calibration = "Calibration";
    public static final String AllowCalibration = "AllowCalibration";
    public static final String Bump = "Bump";
    public static final String AllowBump = "AllowBump";
    public static final String EventlogDownload = "EventlogDownload";
    public static final String AllowEventlogDownload = "AllowEventlogDownload";
    public static final String DatalogDownload = "DatalogDownload";
    public static final String AllowDatalogDownload = "AllowDatalogDownload";
    public static final String Hibernate = "Hibernate";

    public static final String PerformExtendedBumpTest = "PerformExtendedBumpTest";
    public static final String DockAutoOptions = "DockAutoOptions";

    /**
     * The Label keys for these auto options are not formed by appending Label to the name: two
     * start with mc_testOpts_ and two with mx_testOpts_, so copy the exact text when adding one.
     */
    public static final String AutoBumpOnInsertion = "AutoBumpOnInsertion";
    public static final String AutoBumpOnInsertionLabel = "mc_testOpts_autoBumpOnInsert";
    public static final String AutoCalOnDueSensors = "AutoCalOnDueSensors";
    public static final String AutoCalOnDueSensorsLabel = "mx_testOpts_autoCalOnInsert";
    public static final String AutoCalOnFailedBump = "AutoCalOnFailedBump";
    public static final String AutoCalOnFailedBumpLabel = "mc_testOpts_allowCalFailedBump";
    public static final String AutoDownloadDatalog = "AutoDownloadDatalog";
    public static final String AutoDownloadDatalogLabel = "mx_testOpts_autoDatalogDownload";
    /**
     * The last three auto options have no Label key here.
     */
    public static final String AutoUpdateDeviceSettingOnInsertion = "AutoUpdateDeviceSettingOnInsertion";
    public static final String AutoUpdateDeviceFirmwareOnInsertion = "AutoUpdateDeviceFirmwareOnInsertion";
    public static final String AutoSetDatetimeOnDevice = "AutoSetDatetimeOnDevice";

    /**
     * These are the same time keys as in the other UIConstants classes.
     */
    public static final String Timezone = "Timezone";
    public static final String UTCOffsetInMins = "UTCOffsetInMins";
    public static final String DaylightSavings = "DaylightSavings";
    public static final String DaylightSavingsLabel = "DaylightSavingsLabel";

    //Settings for Beacons
    public static final String BC_AutoTimeDownload = "BC_AutoTimeDownload";
    public static final String BC_AutoTimeDownloadLabel = "BC_AutoTimeDownloadLabel";
    public static final String BC_AutoNetworkTimeEnabled = "BC_AutoNetworkTimeEnabled";
    public static final String BC_AutoNetworkTimeEnabledLabel = "BC_AutoNetworkTimeEnabledLabel";
    public static final String BC_AutoConfigRead = "BC_AutoConfigRead";
    public static final String BC_AutoConfigReadLabel = "BC_AutoConfigReadLabel";
    public static final String BC_DockHiberateMode = "BC_DockHiberateMode";
    public static final String BC_DockHiberateModeLabel = "BC_DockHiberateModeLabel";
    /**
     * The fast bump option is the only Beacon entry whose key text, BC_SetFastBumpOption, differs
     * from its field name, and the Wearable block follows the same pattern.
     */
    public static final String BC_FastBumpOption = "BC_SetFastBumpOption";
    public static final String BC_FastBumpOptionLabel = "BC_SetFastBumpOptionLabel";


    // Settings for Wearable
    
    public static final String WVR_AutoTimeDownload = "WVR_AutoTimeDownload";
    /**
     * Each Wearable key mirrors a Beacon key one for one, with the WVR_ prefix in place of BC_.
     */
    public static final String WVR_AutoTimeDownloadLabel = "WVR_AutoTimeDownloadLabel";
    public static final String WVR_AutoNetworkTimeEnabled = "WVR_AutoNetworkTimeEnabled";
    public static final String WVR_AutoNetworkTimeEnabledLabel = "WVR_AutoNetworkTimeEnabledLabel";
    public static final String WVR_AutoConfigRead = "WVR_AutoConfigRead";
    public static final String WVR_AutoConfigReadLabel = "WVR_AutoConfigReadLabel";
    public static final String WVR_DockHiberateMode = "WVR_DockHiberateMode";
    public static final String WVR_DockHiberateModeLabel = "WVR_DockHiberateModeLabel";
    public static final String WVR_FastBumpOption = "WVR_SetFastBumpOption";
    public static final String WVR_FastBumpOptionLabel = "WVR_SetFastBumpOptionLabel";

    public static final String LocalDST = "LocalDST";
    public static final String UTCDST = "UTCDST";

    //Passcode protected options bits
    public static final Integer CalEnable = 0;
    public static final Integer BumpEnable = 1;
    public static final Integer DatalogTransferEnable = 2;
    public static final Integer ConfigUpdateEnable = 3;
    public static final Integer EventlogTransferEnable = 4;
    public static final Integer USBEnable = 5;
    /**
     * Lock positions run from 0 to 6, one more than the enables. SettingsLock and
     * NetworkPasscodeLock have no enable counterpart, and ConfigUpdateEnable has no lock
     * counterpart.
     */
    public static final Integer CalLock = 0;
    public static final Integer BumpLock = 1;
    public static final Integer DatalogTransferLock = 2;
    public static final Integer EventlogTransferLock = 3;
    public static final Integer USBLock = 4;
    public static final Integer SettingsLock = 5;
    public static final Integer NetworkPasscodeLock = 6;

}
