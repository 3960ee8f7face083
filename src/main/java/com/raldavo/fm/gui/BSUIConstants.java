/*
 * Holds string keys and int limits for another device's settings screens, largely matching
 * BRUIConstants, with equal values for the names the two share. It drops
 * AtexPerformanceCompliance, ExtraRes and the plain CO, H2S, LEL, O2, IRLEL, PID, NH3 and CO2
 * keys. In their place it adds suffixed gas keys for CO, H2S, O2 and NH3, plus O3, ETO, PH3 and
 * CLO2.
 */
package com.raldavo.fm.gui;

public class BSUIConstants {
    public static final String EnableStealthMode = "EnableStealthMode";
    public static final String EnableAlarmLatch = "EnableAlarmLatch";
    public static final String AVVTime = "AVVTime";
    /**
     * Keyed Disable, as in BRUIConstants.
     */
    public static final String DisableSensor = "Disable";
    public static final String EnableDisplayDecimal = "EnableDisplayDecimal";

    public static final String BumpInterval = "BumpInterval";
    public static final String CalibrationInterval = "CalInterval";
    public static final String StelInterval = "StelPeriod";

    public static final String AutoZero = "AutoZero";

    public static final String LELOverSpan = "OverSpan";

    /**
     * These limits match BRUIConstants: 365 for the bump and calibration intervals, 5 to 15 for
     * the STEL interval and TWA period, and 40 to 95 for the bump test.
     */
    public static final int BumpIntervalLimit = 365;
    
    public static final String LowAlarmAck = "LowAlarmAck";
    public static final int CalIntervalLimit = 365;
    public static final int StelIntervalLimitMax = 15;
    public static final int StelIntervalLimitMin = 5;
    public static final int BumpTestLimitMin = 40;
    public static final int BumpTestLimitMax = 95;
    public static final int TWAPeriodLimitMax = 15;
    public static final int TWAPeriodlLimitMin = 5;
    
    public static final String LELByVolumeConversionFactor = "LELByVolumeFactor";
    public static final String LELByVolumeEnable = "LELbyVolumeEnable";
    public static final String CSAOverSpan = "CSAOverSpan";
    public static final String CSABumpTest = "CSABumpTest";

    public static final String CorrectionFactor = "CF";
    public static final String CalGasConcentration = "CalGasConcentration";
    public static final String SpanHighGasConcentration = "SpanHighGasConcentration";
    /**
     * Alarm1SetPoint is the low alarm and Alarm2SetPoint the high one, matching BRUIConstants.
     */
    public static final String HighAlarmSetPoint = "Alarm2SetPoint";
    public static final String LowAlarmSetPoint = "Alarm1SetPoint";
    public static final String inertHighAlarmSetPoint = "InertModeHighAlarm";
    public static final String inertLowAlarmSetPoint = "InertModeLowAlarm";
    
    public static final String TWASetPoint = "TwaAlarm";
    public static final String STELSetPoint = "StelAlarm";
    public static final String TwaMethod = "TwaMethod";
    public static final String TwaPeriod = "TwaPeriod";
    
    public static final String VolCvt = "VolCvt";
    public static final String byVolCH4 ="byVolCH4";
    
    /**
     * Each gas variant has its own key, so CO, H2S and O2 settings are looked up by variant rather
     * than by the single gas name used in BRUIConstants.
     */
    public static final String COWHITTLE = "COWHITTLE";
    public static final String CORAE = "CORAE";
    
    public static final String H2SWHITTLE = "H2SWHITTLE";
    public static final String H2SCITICEL = "H2SCITICEL";
    public static final String H2SRAE = "H2SRAE";
    
    public static final String O2WHITTLE = "O2WHITTLE";
    public static final String O2CITICEL = "O2CITICEL";
    
    public static final String O3 = "O3";
    public static final String ETO = "ETO";
    public static final String PH3 = "PH3";

    public static final String SO2 = "SO2";
    public static final String CL2 = "CL2";
    public static final String HCN = "HCN";
    public static final String H2 = "H2";
    public static final String NO2 = "NO2";
    public static final String NO = "NO";
    public static final String COH = "COH";
    public static final String CLO2 = "CLO2";
    /**
     * Ammonia comes as two keys, NH3100 and NH31000, in place of the single NH3 key in
     * BRUIConstants.
     */
    public static final String NH3100 = "NH3100";
    public static final String NH31000 = "NH31000";

    public static final String pointCalibration = "VOC_3PointCalibration";
    public static final String BumpTestThreshold = "BumpTestThreshold";
    public static final String SelectUnselectAll = "SelectUnselectAll";

    /**
     * The time settings use the same key text as the other UIConstants classes.
     */
    public static final String Timezone = "Timezone";
    public static final String UTCOffsetInMins = "UTCOffsetInMins";
    public static final String DaylightSavings = "DaylightSavings";
    public static final String DaylightSavingsLabel = "DaylightSavingsLabel";
    
    public static final String LowAlarmTrigger = "LowAlarmTrigger";
    public static final String HighAlarmTrigger = "HighAlarmTrigger";
    
    /**
     * DisplayUnits, PercentageForCH4 and GasType hold the same values as in BRUIConstants.
     */
    public static final String DisplayUnits = "DisplayUnits";
    
    public static final String PercentageForCH4 = "PercentageForCH4";
    
    public static final String GasType ="GasType";
    
}
