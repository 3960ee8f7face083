/*
 * Holds the string keys and int limits used by one device's settings screens. The string value,
 * not the field name, is the key text, and several values differ from their names, so look up the
 * value. Being compile-time constants, these values are copied into every class that uses them,
 * and those classes must be recompiled when a value changes.
 */
package com.raldavo.fm.gui;

public class BRUIConstants {
    public static final String EnableStealthMode = "EnableStealthMode";
    public static final String EnableAlarmLatch = "EnableAlarmLatch";
    public static final String AVVTime = "AVVTime";
    /**
     * The key text is just Disable, while WVRUIConstants uses DisableSensor for the same field
     * name.
     */
    public static final String DisableSensor = "Disable";
    public static final String EnableDisplayDecimal = "EnableDisplayDecimal";

    public static final String BumpInterval = "BumpInterval";
    /**
     * CalibrationInterval maps to CalInterval and StelInterval maps to StelPeriod, not to their
     * own names.
     */
    public static final String CalibrationInterval = "CalInterval";
    public static final String StelInterval = "StelPeriod";

    public static final String AutoZero = "AutoZero";
    public static final String AtexPerformanceCompliance = "AtexPerformanceCompliance";

    public static final String ExtraRes = "extraRes";

    public static final String LELOverSpan = "OverSpan";

    /**
     * Most of these int limits come in Min and Max pairs, such as 5 and 15 for the STEL interval
     * and 40 and 95 for the bump test, while BumpIntervalLimit and CalIntervalLimit each give a
     * single value of 365.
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

    /**
     * CorrectionFactor is keyed CF here but CorrectionFactor in WVRUIConstants.
     */
    public static final String CorrectionFactor = "CF";
    public static final String CalGasConcentration = "CalGasConcentration";
    public static final String SpanHighGasConcentration = "SpanHighGasConcentration";
    /**
     * The high and low alarm set points map to Alarm2SetPoint and Alarm1SetPoint, so Alarm1 is the
     * low alarm and Alarm2 the high one.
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
     * Gas names serve directly as keys, and PID is the only one among them whose value, VOC,
     * differs from its field name.
     */
    public static final String CO = "CO";
    public static final String H2S = "H2S";
    public static final String LEL = "LEL";
    public static final String O2 = "O2";
    public static final String IRLEL = "IRLEL";
    public static final String PID = "VOC";
    public static final String NH3 = "NH3";
    public static final String CO2 = "CO2";
    public static final String SO2 = "SO2";
    public static final String CL2 = "CL2";
    public static final String HCN = "HCN";
    public static final String H2 = "H2";
    public static final String NO2 = "NO2";
    public static final String NO = "NO";
    public static final String COH = "COH";

    public static final String pointCalibration = "VOC_3PointCalibration";
    public static final String BumpTestThreshold = "BumpTestThreshold";
    public static final String SelectUnselectAll = "SelectUnselectAll";

    /**
     * These time keys have the same text in BSUIConstants, IntelliDoXUIConstants and
     * WVRUIConstants, so the shared settings use the same key everywhere.
     */
    public static final String Timezone = "Timezone";
    public static final String UTCOffsetInMins = "UTCOffsetInMins";
    public static final String DaylightSavings = "DaylightSavings";
    public static final String DaylightSavingsLabel = "DaylightSavingsLabel";
    
    public static final String LowAlarmTrigger = "LowAlarmTrigger";
    public static final String HighAlarmTrigger = "HighAlarmTrigger";
    
    public static final String DisplayUnits = "DisplayUnits";
    
    public static final String PercentageForCH4 = "PercentageForCH4";
    
    public static final String GasType ="GasType";
 
    
}
