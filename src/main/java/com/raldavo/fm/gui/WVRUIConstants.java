/*
 * Holds string keys and int limits for one device's settings screens. Many field names match
 * BRUIConstants but carry different key text, so a shared name does not mean a shared key across
 * these classes.
 */
package com.raldavo.fm.gui;

public class WVRUIConstants {
    public static final String EnableTravelMode = "EnableTravelMode";
    public static final String EnableStealthMode = "EnableStealthMode";
    public static final String EnableAlarmLatch = "EnableAlarmLatch";
    public static final String AVVTime = "AVVTime";
    /**
     * Keyed DisableSensor here, where BRUIConstants and BSUIConstants use Disable.
     */
    public static final String DisableSensor = "DisableSensor";
    public static final String EnableDisplayDecimal = "EnableDisplayDecimal";

    public static final String BumpInterval = "BumpInterval";
    public static final String BumpTestThreshold = "BumpTestThreshold";
    /**
     * StelInterval is keyed StelInterval here but StelPeriod in BRUIConstants and BSUIConstants,
     * while CalibrationInterval still maps to CalInterval.
     */
    public static final String CalibrationInterval = "CalInterval";
    public static final String StelInterval = "StelInterval";

    /**
     * These are the same interval limits as in BRUIConstants, with no bump test or TWA period
     * limits.
     */
    public static final int BumpIntervalLimit = 365;
    public static final int CalIntervalLimit = 365;
    public static final int StelIntervalLimitMax = 15;
    public static final int StelIntervalLimitMin = 5;

    public static final String LELByVolumeConversionFactor = "LELByVolumeFactor";
    public static final String LELByVolumeEnable = "LELbyVolumeEnable";
    public static final String CSAOverSpan = "CSAOverSpan";
    public static final String CSABumpTest = "CSABumpTest";

    /**
     * The correction factor, alarm, TWA and STEL set point keys use their own names here, where
     * BRUIConstants uses CF, Alarm1SetPoint, Alarm2SetPoint, TwaAlarm and StelAlarm.
     */
    public static final String CorrectionFactor = "CorrectionFactor";
    public static final String CalGasConcentration = "CalGasConcentration";
    public static final String HighAlarmSetPoint = "HighAlarmSetPoint";
    public static final String LowAlarmSetPoint = "LowAlarmSetPoint";

    public static final String TWASetPoint = "TWASetPoint";
    public static final String STELSetPoint = "STELSetPoint";

    public static final String CO = "CO";
    public static final String H2S = "H2S";
    public static final String LEL = "LEL";
    public static final String O2 = "O2";

    public static final String SelectUnselectAll = "SelectUnselectAll";

    public static final String Timezone = "Timezone";
    public static final String UTCOffsetInMins = "UTCOffsetInMins";
    public static final String DaylightSavings = "DaylightSavings";
    public static final String DaylightSavingsLabel = "DaylightSavingsLabel";
    
    public static final String LowAlarmTrigger = "LowAlarmTrigger";
    public static final String HighAlarmTrigger = "HighAlarmTrigger";
    
    /**
     * ProtectionKey has no counterpart in the other UIConstants classes here.
     */
    public static final String ProtectionKey = "ConfigProtectionKey";
}
