/*
 * Moves gas-detector settings between three forms: SensorDataPage, UnitDataPage and
 * FactoryOptionsPage objects; SWT spinners, buttons and text fields looked up by name in a
 * ControlHashMap; and flat string maps. The get methods that take a ControlHashMap read controls
 * into a page and serialize it into a buffer the caller supplies. The set methods that take one
 * push a page back into the controls. The map-based set methods flatten a page into "prefix_field"
 * strings, and the map-based get methods parse such a map into a new page and return it serialized
 * in a 264-byte array. Days versus seconds, the sign of the sensor minimum and "0"/"1" booleans
 * are converted the same way in both directions, and the GUI paths also scale LEL values by 20.
 */
package com.raldavo.fm.device.microclip;

import com.raldavo.fm.device.communication.bwir.data.FactoryOptionsPage;
import com.raldavo.fm.device.communication.bwir.data.SensorDataPage;
import com.raldavo.fm.device.communication.bwir.data.UnitDataPage;
import com.raldavo.fm.device.communication.bwir.data.primitives.SignedShort;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedLong;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;
import com.raldavo.fm.gui.xmlconfig.ControlHashMap;
import com.raldavo.fm.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * All members are static and the class keeps no fields. Callers pass in the page, the controls and
 * any output buffer, and the only outside collaborator is MainWinController, used by the LEL
 * loading path.
 */
public class MainWinGuiToModelGlue {

    /**
     * Helper method to convert days to seconds for CAL and BUMP intervals
     */
    public static long convertCalBumpIntervalToSeconds(final int intervalInDays) {
        // Zero is kept as zero rather than run through the formula, which would give 86399 and
        // read back as a one-day-less interval.
        if (intervalInDays == 0) {
            return 0;
        }
        // Encodes n days as the last second of day n+1. For example, 1 gives 86400*2-1 = 172799
        // and 30 gives 2678399. The product is computed in int before it is widened to long, so it
        // stays exact only while intervalInDays + 1 is at most 24855.
        return (86400 * (intervalInDays + 1) - 1);
    }

    /**
     * Helper method to convert seconds to days for CAL and BUMP intervals
     */
    public static int convertSecondsToCalBumpInterval(long seconds) {
        // Zero seconds maps straight back to zero days, matching the special case in
        // convertCalBumpIntervalToSeconds.
        if (seconds == 0) {
            return 0;
        }
        // Inverts the encoding above with integer division. For example, (172799+1)/86400 - 1 = 1.
        // A seconds value that lies between two encodings floors down, so 100000 gives 1 - 1 = 0
        // days.
        return (int)((seconds + 1) / 86400 - 1);
    }

    /**
     * Method to handle LEL range values when LEL By Vol is switched
     * @param guiControls
     * @param controlName
     */
	public static int translateLELByVolCH4OrPercentValues(ControlHashMap guiControls, String controlName) {
		// Picks the multiplier from the current state of the "LEL byVolCH4" toggle, not from any
		// page value, so the result depends on what the user has selected at the moment of the
		// call.
		int factor =  0;
		if (getToggleStatus(guiControls, "LEL byVolCH4")) {
			factor = 20;
		} else {
			factor = 1;
		}
		
		// Returns the spinner value times 20 when by-volume mode is on, otherwise unchanged. For
		// example, a selection of 5 yields 100 with the toggle checked and 5 without it. The
		// caller wraps the result as an UnsignedShort for the page.
		return ((Spinner) guiControls.get(controlName)).getSelection() * factor;
	}

	/**
	 * Convenience method to get unsigned short value of spinner
	 * @param guiControls
	 * @param controlName
	 * @return the spinner selection as an unsigned short
	 */
	private static UnsignedShort getUSSpinnerValue(ControlHashMap guiControls, String controlName) {
    	// The control under controlName must be a Spinner or the cast throws ClassCastException.
    	// Its integer selection is passed to the UnsignedShort constructor without a range check
    	// here.
    	return new UnsignedShort(((Spinner) guiControls.get(controlName)).getSelection());
	}
	
	/**
	 * Fills the H2S sensor page from the "H2S …" controls, serializes it, and copies the bytes to
	 * the front of h2sDataBuf. Everything in the buffer past the serialized length is left as it
	 * was.
	 */
	public static void getH2SData(final SensorDataPage h2sData, ControlHashMap guiControls, byte[] h2sDataBuf) throws IOException {
		h2sData.setSpanGas(getUSSpinnerValue(guiControls, "H2S calGas"));
		// The interval spinners hold days; the page stores seconds via
		// convertCalBumpIntervalToSeconds. For example, a selection of 1 is stored as 172799.
		h2sData.setCalInterval(new UnsignedLong(convertCalBumpIntervalToSeconds(((Spinner) guiControls.get("H2S calInterval")).getSelection())));
		h2sData.setBumpInterval(new UnsignedLong(convertCalBumpIntervalToSeconds(((Spinner) guiControls.get("H2S bumpInterval")).getSelection())));
		h2sData.setDeadZoneDisFlag(getToggleStatus(guiControls, "H2S deadZoneDisable"));
		h2sData.setSavedDisableFlag(getToggleStatus(guiControls, "H2S disabled"));
		h2sData.setDisplayDecimalFlag(getToggleStatus(guiControls, "H2S displayDecimal"));
		h2sData.setAlarmHigh(getUSSpinnerValue(guiControls, "H2S highAlarm"));
		h2sData.setAlarmLow(getUSSpinnerValue(guiControls, "H2S lowAlarm"));
		h2sData.setSensorMax(new SignedShort(((Spinner) guiControls.get("H2S sensorMax")).getSelection()));
		// The sensorMin spinner shows a magnitude, and the page holds it negated. A selection of
		// 50 is stored as SignedShort(-50), and setSensorData negates it again when loading.
		h2sData.setSensorMin(new SignedShort(-1 * ((Spinner) guiControls.get("H2S sensorMin")).getSelection()));
		h2sData.setAlarmStel(getUSSpinnerValue(guiControls, "H2S stelAlarm"));
		h2sData.setStelPeriod(getUSSpinnerValue(guiControls, "H2S stelInterval"));
		h2sData.setAlarmTwa(getUSSpinnerValue(guiControls, "H2S twaAlarm"));
		h2sData.setAutoCalFlag(getToggleStatus(guiControls, "H2S autoCalibration"));
		h2sData.setCalTime(getUSSpinnerValue(guiControls, "H2S calTime"));

		// Runs on the page after the fields above are set and before adcSampleModulus and
		// lastCalDate are written, so it sees the user's alarm, range and calibration values.
		Util.adjustMicroClipXTBaselineBlankingMaxThroughIRLink(h2sData);
		
		h2sData.setAdcSampleModulus(getUSSpinnerValue(guiControls, "H2S adcSampleModulus"));
		// The last calibration date sent from this path is always zero, whatever the page held
		// before.
		h2sData.setLastCalDate(new UnsignedLong(0L));
		
		// writeObject serializes the page into an in-memory stream. The same stream-and-copy
		// sequence ends every page builder in this class.
		ByteArrayOutputStream dataStructBufferOutStream = new ByteArrayOutputStream();
		h2sData.writeObject(dataStructBufferOutStream);
		byte[] tempByteArray = dataStructBufferOutStream.toByteArray();
		// Copies byte by byte into the caller's buffer. The buffer must be at least as long as the
		// serialized page, or ArrayIndexOutOfBoundsException is thrown partway through the copy.
		for (int i = 0; i < tempByteArray.length; i++) h2sDataBuf[i] = tempByteArray[i];
	}

	/**
	 * Same flow as getH2SData, for the CO page. It also reads the dead-zone bounds and cross
	 * sensitivity, and it does not call the Util adjustment or reset lastCalDate.
	 */
	public static void getCOData(final SensorDataPage coData, ControlHashMap guiControls, byte[] coDataBuf) throws IOException {
		coData.setDeadZoneDisFlag(getToggleStatus(guiControls, "CO deadZoneDisable"));
		coData.setSavedDisableFlag(getToggleStatus(guiControls, "CO disabled"));
		coData.setDisplayDecimalFlag(getToggleStatus(guiControls, "CO displayDecimal"));
		coData.setSpanGas(getUSSpinnerValue(guiControls, "CO calGas"));
		coData.setCalInterval(new UnsignedLong(convertCalBumpIntervalToSeconds(((Spinner) guiControls.get("CO calInterval")).getSelection())));
		coData.setBumpInterval(new UnsignedLong(convertCalBumpIntervalToSeconds(((Spinner) guiControls.get("CO bumpInterval")).getSelection())));
		coData.setDeadZoneMax(getUSSpinnerValue(guiControls, "CO deadZoneMax"));
		coData.setDeadZoneMin(getUSSpinnerValue(guiControls, "CO deadZoneMin"));
		coData.setAlarmHigh(getUSSpinnerValue(guiControls, "CO highAlarm"));
		coData.setAlarmLow(getUSSpinnerValue(guiControls, "CO lowAlarm"));
		coData.setSensorMax(new SignedShort(((Spinner) guiControls.get("CO sensorMax")).getSelection()));
		coData.setSensorMin(new SignedShort(-1 * ((Spinner) guiControls.get("CO sensorMin")).getSelection()));
		coData.setAlarmStel(getUSSpinnerValue(guiControls, "CO stelAlarm"));
		coData.setStelPeriod(getUSSpinnerValue(guiControls, "CO stelInterval"));
		coData.setAlarmTwa(getUSSpinnerValue(guiControls, "CO twaAlarm"));
		coData.setAutoCalFlag(getToggleStatus(guiControls, "CO autoCalibration"));
		coData.setCalTime(new UnsignedShort(((Spinner) guiControls.get("CO calTime")).getSelection()));
		coData.setAdcSampleModulus(getUSSpinnerValue(guiControls, "CO adcSampleModulus"));
		// Cross sensitivity is read only for CO, and setCOData is the only loader that writes it
		// back to a control.
		coData.setCrossSensitivity(getUSSpinnerValue(guiControls, "CO crossSensitivity"));
	
		ByteArrayOutputStream dataStructBufferOutStream = new ByteArrayOutputStream();
		coData.writeObject(dataStructBufferOutStream);
		byte[] tempByteArray = dataStructBufferOutStream.toByteArray();
		for (int i = 0; i < tempByteArray.length; i++) coDataBuf[i] = tempByteArray[i];

	}
	
	/**
	 * O2 version of the page builder. It has no STEL, TWA or cross-sensitivity fields, so only the
	 * shared sensor fields are read before serialization.
	 */
	public static void getO2Data(final SensorDataPage o2Data, ControlHashMap guiControls, byte[] o2DataBuf) throws IOException {
		o2Data.setDeadZoneDisFlag(getToggleStatus(guiControls, "O2 deadZoneDisable"));
		o2Data.setSavedDisableFlag(getToggleStatus(guiControls, "O2 disabled"));
		o2Data.setDisplayDecimalFlag(getToggleStatus(guiControls, "O2 displayDecimal"));
		o2Data.setSpanGas(getUSSpinnerValue(guiControls, "O2 calGas"));
		o2Data.setCalInterval(new UnsignedLong(convertCalBumpIntervalToSeconds(((Spinner) guiControls.get("O2 calInterval")).getSelection())));
		o2Data.setBumpInterval(new UnsignedLong(convertCalBumpIntervalToSeconds(((Spinner) guiControls.get("O2 bumpInterval")).getSelection())));
		o2Data.setDeadZoneMax(getUSSpinnerValue(guiControls, "O2 deadZoneMax"));
		o2Data.setDeadZoneMin(getUSSpinnerValue(guiControls, "O2 deadZoneMin"));
		o2Data.setAlarmHigh(getUSSpinnerValue(guiControls, "O2 highAlarm"));
		o2Data.setAlarmLow(getUSSpinnerValue(guiControls, "O2 lowAlarm"));
		o2Data.setSensorMax(new SignedShort(((Spinner) guiControls.get("O2 sensorMax")).getSelection()));
		o2Data.setSensorMin(new SignedShort(-1 * ((Spinner) guiControls.get("O2 sensorMin")).getSelection()));
		o2Data.setAutoCalFlag(getToggleStatus(guiControls, "O2 autoCalibration"));
		o2Data.setCalTime(new UnsignedShort(((Spinner) guiControls.get("O2 calTime")).getSelection()));
		o2Data.setAdcSampleModulus(getUSSpinnerValue(guiControls, "O2 adcSampleModulus"));

		ByteArrayOutputStream dataStructBufferOutStream = new ByteArrayOutputStream();
		o2Data.writeObject(dataStructBufferOutStream);
		byte[] tempByteArray = dataStructBufferOutStream.toByteArray();
		for (int i = 0; i < tempByteArray.length; i++) o2DataBuf[i] = tempByteArray[i];
	}
	
	/**
	 * LEL page builder. Span gas and both alarms go through translateLELByVolCH4OrPercentValues,
	 * so in by-volume mode they are stored at 20 times the spinner value, while every other
	 * spinner is stored as shown.
	 */
	public static void getLELData(final SensorDataPage lelData, ControlHashMap guiControls, byte[] lelDataBuf) throws IOException {
		lelData.setDeadZoneDisFlag(getToggleStatus(guiControls, "LEL deadZoneDisable"));
		lelData.setSavedDisableFlag(getToggleStatus(guiControls, "LEL disabled"));
		lelData.setDisplayDecimalFlag(getToggleStatus(guiControls, "LEL displayDecimal"));
		lelData.setCalInterval(new UnsignedLong(convertCalBumpIntervalToSeconds((((Spinner) guiControls.get("LEL calInterval")).getSelection()))));
		lelData.setCalTime(getUSSpinnerValue(guiControls, "LEL calTime"));
		lelData.setBumpInterval(new UnsignedLong(convertCalBumpIntervalToSeconds((((Spinner) guiControls.get("LEL bumpInterval")).getSelection()))));
		lelData.setCorrectionFactor(new SignedShort(((Spinner) guiControls.get("LEL correctionFactor")).getSelection()));
		lelData.setAutoCalFlag(getToggleStatus(guiControls, "LEL autoCalibration"));
		lelData.setAdcSampleModulus(getUSSpinnerValue(guiControls, "LEL adcSampleModulus"));
		// The flag records which unit the scaled values below are in, so the page carries the same
		// mode the scaling used.
		lelData.setLelByVolFlag(getToggleStatus(guiControls, "LEL byVolCH4"));
		// With by-volume on, a calGas selection of 2 is stored as 40. With it off, 2 is stored as
		// 2.
		lelData.setSpanGas(new UnsignedShort(translateLELByVolCH4OrPercentValues(guiControls, "LEL calGas")));
		lelData.setAlarmHigh(new UnsignedShort(translateLELByVolCH4OrPercentValues(guiControls, "LEL highAlarm")));
		lelData.setAlarmLow(new UnsignedShort(translateLELByVolCH4OrPercentValues(guiControls, "LEL lowAlarm")));
		lelData.setDeadZoneMax(getUSSpinnerValue(guiControls, "LEL deadZoneMax"));
		lelData.setDeadZoneMin(getUSSpinnerValue(guiControls, "LEL deadZoneMin"));
		lelData.setSensorMax(new SignedShort(((Spinner) guiControls.get("LEL sensorMax")).getSelection()));
		lelData.setSensorMin(new SignedShort(-1 * ((Spinner) guiControls.get("LEL sensorMin")).getSelection()));
		
		ByteArrayOutputStream dataStructBufferOutStream = new ByteArrayOutputStream();
		lelData.writeObject(dataStructBufferOutStream);
		byte[] tempByteArray = dataStructBufferOutStream.toByteArray();
		for (int i = 0; i < tempByteArray.length; i++) lelDataBuf[i] = tempByteArray[i];
	}

    /**
     * Loads a sensor page into the controls named gasType + " field". All the listed controls must
     * exist for that gas with the cast type, including spanVariable, zeroLevel, lastCalDate and
     * lastBumpDate, even though the builders never read those back. Intervals are turned back into
     * days, sensorMin is negated for display, and buttons are set with setSelection, which in SWT
     * fires no listeners.
     */
    public static void setSensorData(String gasType, SensorDataPage data, ControlHashMap guiControls) {
        // set spinners for gas
        ((Spinner) guiControls.get(gasType + " calTime")).setSelection(data.getCalTime().intValue());
        ((Spinner) guiControls.get(gasType + " calGas")).setSelection(data.getSpanGas().intValue());
        ((Spinner) guiControls.get(gasType + " calInterval")).setSelection(convertSecondsToCalBumpInterval(data.getCalInterval().intValue()));
        ((Spinner) guiControls.get(gasType + " deadZoneMax")).setSelection(data.getDeadZoneMax().intValue());
        ((Spinner) guiControls.get(gasType + " deadZoneMin")).setSelection(data.getDeadZoneMin().intValue());
        ((Spinner) guiControls.get(gasType + " highAlarm")).setSelection(data.getAlarmHigh().intValue());
        ((Spinner) guiControls.get(gasType + " lowAlarm")).setSelection(data.getAlarmLow().intValue());
        ((Spinner) guiControls.get(gasType + " sensorMax")).setSelection(data.getSensorMax().intValue());
        ((Spinner) guiControls.get(gasType + " spanVariable")).setSelection(data.getSpanVariable().intValue());
        ((Spinner) guiControls.get(gasType + " bumpInterval")).setSelection(convertSecondsToCalBumpInterval(data.getBumpInterval().intValue()));
        ((Spinner) guiControls.get(gasType + " sensorMin")).setSelection((-1) * data.getSensorMin().intValue());
        ((Spinner) guiControls.get(gasType + " zeroLevel")).setSelection(data.getZeroLevel().intValue());

        // set boolean values for gas
        ((Button) guiControls.get(gasType + " deadZoneDisable")).setSelection(data.isDeadZoneDisSet());
        ((Button) guiControls.get(gasType + " disabled")).setSelection(data.isSavedDisableSet());
        ((Button) guiControls.get(gasType + " displayDecimal")).setSelection(data.isDisplayDecimalSet());
        ((Button) guiControls.get(gasType + " autoCalibration")).setSelection(data.isAutoCalSet());

        ((Spinner) guiControls.get(gasType + " lastCalDate")).setSelection(data.getLastCalDate().intValue());
        ((Spinner) guiControls.get(gasType + " lastBumpDate")).setSelection(data.getLastBumpDate().intValue());
        ((Spinner) guiControls.get(gasType + " adcSampleModulus")).setSelection(data.getAdcSampleModulus().intValue());
    }

    /**
     * Map form of setSensorData. It produces keys of the form gasType + "_field" with string
     * values that the map-based builders later parse with Long.valueOf or Integer.valueOf, so the
     * round trip depends on the page value types printing as plain decimal text.
     */
    public static HashMap<String, String> setSensorData(String gasType, SensorDataPage data) {
        HashMap<String, String> hashMap = new HashMap<String, String>();

        // set spinners for gas
        hashMap.put(gasType + "_calTime", String.valueOf(data.getCalTime()));
        hashMap.put(gasType + "_calGas", String.valueOf(data.getSpanGas()));
        // Stored in days, not seconds, to match what the builders feed back into
        // convertCalBumpIntervalToSeconds. For example, 172799 seconds is stored as "1".
        hashMap.put(gasType + "_calInterval", String.valueOf(convertSecondsToCalBumpInterval(data.getCalInterval().intValue())));
        hashMap.put(gasType + "_bumpInterval", String.valueOf(convertSecondsToCalBumpInterval(data.getBumpInterval().intValue())));
        hashMap.put(gasType + "_deadZoneMax", String.valueOf(data.getDeadZoneMax()));
        hashMap.put(gasType + "_deadZoneMin", String.valueOf(data.getDeadZoneMin()));
        hashMap.put(gasType + "_highAlarm", String.valueOf(data.getAlarmHigh()));
        hashMap.put(gasType + "_lowAlarm", String.valueOf(data.getAlarmLow()));
        hashMap.put(gasType + "_sensorMax", String.valueOf(data.getSensorMax()));
        // Negated to the positive magnitude the builders expect. A stored -50 becomes "50", and
        // the builders turn it back into -50.
        hashMap.put(gasType + "_sensorMin", String.valueOf((-1) * data.getSensorMin().intValue()));
        hashMap.put(gasType + "_spanVariable", String.valueOf(data.getSpanVariable()));
        hashMap.put(gasType + "_zeroLevel", String.valueOf(data.getZeroLevel()));

        // set boolean values for gas
        hashMap.put(gasType + "_deadZoneDisable", booleanToString(data.isDeadZoneDisSet()));
        // Booleans are written as "1" or "0" through booleanToString, which toBoolean reverses.
        hashMap.put(gasType + "_disabled", booleanToString(data.isSavedDisableSet()));
        hashMap.put(gasType + "_displayDecimal", booleanToString(data.isDisplayDecimalSet()));
        hashMap.put(gasType + "_autoCalibration", booleanToString(data.isAutoCalSet()));

        // lastCalDate, lastBumpDate and spanVariable are exported for display, but the map-based
        // builders never read them back.
        hashMap.put(gasType + "_lastCalDate", String.valueOf(data.getLastCalDate()));
        hashMap.put(gasType + "_lastBumpDate", String.valueOf(data.getLastBumpDate()));
        hashMap.put(gasType + "_adcSampleModulus", String.valueOf(data.getAdcSampleModulus()));

	    return hashMap;
    }

    /**
     * Returns "1" for true and "0" for false. toBoolean treats only "0" as false, so these two
     * values always survive a round trip.
     */
    private static String booleanToString(boolean value) {
        String string = "0";
        if (value) string = "1";
        return string;
    }

	
	/**
	 * The control must be a Button. The returned getSelection is the checked state for check and
	 * radio buttons.
	 */
	private static boolean getToggleStatus(ControlHashMap guiControls, String controlName) {
		return ((Button)guiControls.get(controlName)).getSelection();
	}
	
	/**
	 * Fills the unit-options page from the controls and copies its serialized form into
	 * unitOptsDataBuf. The buffer size rule is the same as for the sensor builders.
	 */
	public static void getUnitData(final UnitDataPage UserOptsData, ControlHashMap guiControls, byte[] unitOptsDataBuf) {
		UserOptsData.setCal_lock(getToggleStatus(guiControls, "unitOptions calDueLock"));
		UserOptsData.setConfidence(getToggleStatus(guiControls, "unitOptions confidenceBeep"));
		UserOptsData.setForce_bump(getToggleStatus(guiControls, "unitOptions forceBump"));
		UserOptsData.setForce_cal(getToggleStatus(guiControls, "unitOptions forceCal"));
		UserOptsData.setIr_stealth(getToggleStatus(guiControls, "unitOptions irStealthMode"));
		UserOptsData.setLow_alarm_ack(getToggleStatus(guiControls, "unitOptions lowAlarmAck"));
		UserOptsData.setStealth(getToggleStatus(guiControls, "unitOptions stealthMode"));
		UserOptsData.setLatch_alarms(getToggleStatus(guiControls, "unitOptions latchingAlarms"));
		UserOptsData.setSafe(getToggleStatus(guiControls, "unitOptions safeMode"));
		// The dock settings and data-log interval come from controls keyed under "factoryOptions",
		// but they are stored in the unit page, not the factory page.
		UserOptsData.setDockFlags(getUSSpinnerValue(guiControls, "factoryOptions dockFlags"));
		UserOptsData.setDockUpdate(getUSSpinnerValue(guiControls, "factoryOptions dockUpdate"));
		UserOptsData.setIntelliFlash(getToggleStatus(guiControls, "unitOptions IntelliFlash"));
		UserOptsData.setDatalogInterval(getUSSpinnerValue(guiControls, "factoryOptions dataLogInterval"));
		// Passed as a plain int, without the UnsignedShort wrapper used for the other spinners.
		UserOptsData.setConfidenceBeepInterval(((Spinner) guiControls.get("ConfidenceBeepInterval")).getSelection());

        // The first checked language in the order en, fr, es, gr, pr wins. If none is checked,
        // setLang is never called, so the page keeps whatever language it already held.
        if (getToggleStatus(guiControls, "unitOptions Language_en")) {
			UserOptsData.setLang(UnitDataPage.LANG_EN);
		} else {
			if (getToggleStatus(guiControls, "unitOptions Language_fr")) {
				UserOptsData.setLang(UnitDataPage.LANG_FR);
			} else {
                if (getToggleStatus(guiControls, "unitOptions Language_es")) {
                    UserOptsData.setLang(UnitDataPage.LANG_ES);
                } else {
                    if (getToggleStatus(guiControls, "unitOptions Language_gr")) {
                        UserOptsData.setLang(UnitDataPage.LANG_GR);
                    } else {
                        if (getToggleStatus(guiControls, "unitOptions Language_pr")) {
                            UserOptsData.setLang(UnitDataPage.LANG_PR);
                        }
                    }
                }
			}
		}
		
		// The spinner value is narrowed with byteValue, because the page takes a byte for the
		// scroll speed and the repeat count.
		UserOptsData.setUserScrollSpeed(getUSSpinnerValue(guiControls, "unitOptions userMessageSpeed").byteValue());
		UserOptsData.setUserScrollRepeat(getUSSpinnerValue(guiControls, "unitOptions userMessageRepeat").byteValue());
		// Upper-cased with Locale.US so the result does not depend on the default locale. Under a
		// Turkish locale, for example, 'i' would otherwise not become plain 'I'.
		UserOptsData.setUserScrollMessageTop(((Text)guiControls.get("unitOptions userMessageTop")).getText().toUpperCase(Locale.US));
		UserOptsData.setUserScrollMessageBottom(((Text)guiControls.get("unitOptions userMessageBottom")).getText().toUpperCase(Locale.US));
		UserOptsData.setLelByVolConversion(getUSSpinnerValue(guiControls, "LEL lelByVolConversion"));

		// Serialized and copied exactly as in the sensor builders.
		ByteArrayOutputStream dataStructBufferOutStream = new ByteArrayOutputStream();
		UserOptsData.writeObject(dataStructBufferOutStream);
		byte[] tempByteArray = dataStructBufferOutStream.toByteArray();
		for (int i = 0; i < tempByteArray.length; i++) unitOptsDataBuf[i] = tempByteArray[i];
	}
	
	/**
	 * The shared fields are loaded first, then the three H2S-only spinners that setSensorData does
	 * not cover.
	 */
	public static void setH2SData(SensorDataPage H2SData, ControlHashMap guiControls) {
		setSensorData("H2S", H2SData, guiControls);

		setSpinnerValue(guiControls, "H2S stelInterval", H2SData.getStelPeriod().intValue());
		setSpinnerValue(guiControls, "H2S stelAlarm", H2SData.getAlarmStel().intValue());
		setSpinnerValue(guiControls, "H2S twaAlarm", H2SData.getAlarmTwa().intValue());
	}

	/**
	 * SWT's Spinner.setSelection clamps a value outside the spinner's minimum and maximum, so a
	 * page value beyond the current range shows as the nearest bound.
	 */
	private static void setSpinnerValue(ControlHashMap guiControls, String controlName, int value) {
		((Spinner) guiControls.get(controlName)).setSelection(value);		
	}
	
	/**
	 * CO loader. It adds STEL, TWA and cross sensitivity on top of the shared fields.
	 */
	public static void setCOData(SensorDataPage COData, ControlHashMap guiControls) {
		setSensorData("CO", COData, guiControls);
		
		setSpinnerValue(guiControls, "CO stelInterval", COData.getStelPeriod().intValue());
		setSpinnerValue(guiControls, "CO stelAlarm", COData.getAlarmStel().intValue());
		setSpinnerValue(guiControls, "CO twaAlarm", COData.getAlarmTwa().intValue());
		setSpinnerValue(guiControls, "CO crossSensitivity", COData.getCrossSensitivity().intValue());
	}

    /**
     * Map form of setCOData. It starts from the shared sensor entries and adds the four CO-only
     * keys with the "CO_" prefix that getCOData(Map) reads.
     */
    public static HashMap<String, String> setCOData(SensorDataPage COData) {
	    HashMap<String, String> map = setSensorData("CO", COData);

        map.put("CO_stelInterval", String.valueOf(COData.getStelPeriod()));
        map.put("CO_stelAlarm", String.valueOf(COData.getAlarmStel()));
        map.put("CO_twaAlarm", String.valueOf(COData.getAlarmTwa()));
        map.put("CO_crossSensitivity", String.valueOf(COData.getCrossSensitivity()));

        return map;
    }

    /**
     * Map form of setH2SData. It adds the STEL and TWA keys that getH2SData(Map) parses.
     */
    public static HashMap<String, String> setH2SData(SensorDataPage H2SData) {
        HashMap<String, String> map = setSensorData("H2S", H2SData);

        map.put("H2S_stelInterval", String.valueOf(H2SData.getStelPeriod()));
        map.put("H2S_stelAlarm", String.valueOf(H2SData.getAlarmStel()));
        map.put("H2S_twaAlarm", String.valueOf(H2SData.getAlarmTwa()));

        return map;
    }

    /**
     * Flattens the unit page into the keys that getUnitData(Map) reads back. Several keys carry
     * the "factoryOptions_" prefix because the GUI controls for those fields sit under that
     * prefix.
     */
    public static HashMap<String, String> setUnitData(UnitDataPage UnitData) {
        HashMap<String, String> map = new HashMap<String, String>();

        // The language is stored as its raw value from getLanguage. getUnitData(Map) passes it
        // straight to setLang, without the per-button mapping the GUI path uses.
        map.put("language", String.valueOf(UnitData.getLanguage()));
        map.put("unitOptions_calDueLock", booleanToString(UnitData.isCal_lock()));
        map.put("unitOptions_confidenceBeep", booleanToString(UnitData.isConfidence()));

        map.put("unitOptions_IntelliFlash", booleanToString(UnitData.isIntelliFlash()));
        map.put("unitOptions_forceBump", booleanToString(UnitData.isForce_bump()));
        map.put("unitOptions_forceCal", booleanToString(UnitData.isForce_cal()));

        map.put("unitOptions_irStealthMode", booleanToString(UnitData.isIr_stealth()));
        map.put("unitOptions_lowAlarmAck", booleanToString(UnitData.isLow_alarm_ack()));
        map.put("unitOptions_stealthMode", booleanToString(UnitData.isStealth()));
        map.put("unitOptions_latchingAlarms", booleanToString(UnitData.isLatch_alarms()));
        map.put("unitOptions_safeMode", booleanToString(UnitData.isSafe()));

        map.put("factoryOptions_dataLogInterval", String.valueOf(UnitData.getDatalogInterval()));
        map.put("ConfidenceBeepInterval", String.valueOf(UnitData.getConfidenceBeepInterval()));

        map.put("unitOptions_userMessageSpeed", String.valueOf(UnitData.getUserScrollSpeed()));
        map.put("unitOptions_userMessageRepeat", String.valueOf(UnitData.getUserScrollRepeat()));
        // The scroll messages are stored as raw bytes on the page, so they are decoded up to the
        // 0xFF terminator by getMessageString.
        map.put("unitOptions_userMessageTop", getMessageString(UnitData.getUserScrollMessageTop()));

        map.put("unitOptions_userMessageBottom", getMessageString(UnitData.getUserScrollMessageBottom()));
        map.put("LEL_lelByVolConversion", String.valueOf(UnitData.getLelByVolConversion()));
        map.put("factoryOptions_dockFlags", String.valueOf(UnitData.getDockFlags()));

        map.put("factoryOptions_dockUpdate", String.valueOf(UnitData.getDockUpdate()));

        return map;
    }

    /**
     * Flattens the factory page into strings for display and storage. The hardwareRevision entry
     * is derived text that getFactoryData never parses, and no beepErrors key is written at all.
     */
    public static HashMap<String, String> setFactoryOptionsData(FactoryOptionsPage factoryData) {
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("factoryOptions_batteryFullNormal", String.valueOf(factoryData.getBatteryFullNormal()));
        map.put("factoryOptions_batteryHalfNormal", String.valueOf(factoryData.getBatteryHalfNormal()));
        map.put("factoryOptions_batteryLowNormal", String.valueOf(factoryData.getBatteryLowNormal()));
        map.put("factoryOptions_batteryEmptyNormal", String.valueOf(factoryData.getBatteryEmptyNormal()));
        map.put("factoryOptions_batteryStartupNormal", String.valueOf(factoryData.getBatteryStartupNormal()));

        map.put("factoryOptions_batteryFullCold", String.valueOf(factoryData.getBatteryFullCold()));
        map.put("factoryOptions_batteryHalfCold", String.valueOf(factoryData.getBatteryHalfCold()));
        map.put("factoryOptions_batteryLowCold", String.valueOf(factoryData.getBatteryLowCold()));
        map.put("factoryOptions_batteryEmptyCold", String.valueOf(factoryData.getBatteryEmptyCold()));
        map.put("factoryOptions_batteryStartupCold", String.valueOf(factoryData.getBatteryStartupCold()));

        map.put("factoryOptions_batteryFullFrozen", String.valueOf(factoryData.getBatteryFullFrozen()));
        map.put("factoryOptions_batteryHalfFrozen", String.valueOf(factoryData.getBatteryHalfFrozen()));
        map.put("factoryOptions_batteryLowFrozen", String.valueOf(factoryData.getBatteryLowFrozen()));
        map.put("factoryOptions_batteryEmptyFrozen", String.valueOf(factoryData.getBatteryEmptyFrozen()));
        map.put("factoryOptions_batteryStartupFrozen", String.valueOf(factoryData.getBatteryStartupFrozen()));

        // Decoded with the platform default charset, matching the getBytes call that
        // getFactoryData uses on the way back.
        map.put("factoryOptions_serialNumber", new String(factoryData.getSerialNumber()));

        // The firmware version bytes are held in reverse order on the page, so they are flipped
        // before decoding. For example, a stored {'0','.','1'} becomes "1.0".
        byte[] firmwareVersionReversed = factoryData.getFirmwareVersion();
        byte[] firmwareVersion = new byte[firmwareVersionReversed.length];
        for (int i = 0; i < firmwareVersion.length; i++) {
            firmwareVersion[i] = firmwareVersionReversed[firmwareVersion.length - 1 - i];
        }
        // The hardware version and firmware version are joined as "hw / fw". trim removes leading
        // and trailing whitespace and control bytes, which includes any zero padding.
        map.put("factoryOptions_hardwareRevision", String.valueOf(factoryData.getHardwareVersion().intValue()) +
                " / " + new String(firmwareVersion).trim());

        map.put("LEL_lelEnrichmentCutoff", String.valueOf(factoryData.getLelEnrichmentCutoff()));
        map.put("LEL_o2AutoRecovery", String.valueOf(factoryData.getO2Recovery()));

        map.put("LEL_lelSlope", String.valueOf(factoryData.getLelSlope()));
        map.put("LEL_o2LimitForLel", String.valueOf(factoryData.getO2LimitForLel()));

        map.put("RnD_adcLELMax", String.valueOf(factoryData.getLelMax()));
        map.put("RnD_adcLELMin", String.valueOf(factoryData.getLelMin()));
        map.put("RnD_adcO2", String.valueOf(factoryData.getAdcO2()));
        map.put("RnD_adcRange", String.valueOf(factoryData.getAdcRange()));
        map.put("RnD_adcSlack", String.valueOf(factoryData.getAdcSlack()));

        map.put("factoryOptions_validLELZero", String.valueOf(factoryData.getValidLelZero()));
        map.put("factoryOptions_lelGain", String.valueOf(factoryData.getLelGain()));
        map.put("RnD_h2sResistor", String.valueOf(factoryData.getH2sResistor()));

        map.put("RnD_coResistor", String.valueOf(factoryData.getCoResistor()));
        map.put("RnD_o2Gain", String.valueOf(factoryData.getO2Gain()));
        map.put("RnD_minLELSensitivity", String.valueOf(factoryData.getMinLelSensitivity()));
        map.put("RnD_minH2SSensitivity", String.valueOf(factoryData.getMinH2SSensitivity()));
        map.put("RnD_minCOSensitivity", String.valueOf(factoryData.getMinCOSensitivity()));
        map.put("RnD_coWeakCountsPerPPM", String.valueOf(factoryData.getCoWeakCountsPerPPM()));
        map.put("RnD_h2sWeakCountsPerPPM", String.valueOf(factoryData.getH2sWeakCountsPerPPM()));
        map.put("RnD_kickTimeCO", String.valueOf(factoryData.getKickTimeCO()));
        map.put("RnD_kickTimeH2S", String.valueOf(factoryData.getKickTimeH2S()));
        map.put("RnD_lelWeakCountsPerPPM", String.valueOf(factoryData.getLelWeakPowerPerPlel()));
        map.put("RnD_validZeroRange", String.valueOf(factoryData.getValidZeroRange()));

        // The page reports the logger "disable" states. getFactoryData passes the negation of
        // these to setDataLoggerEnabled and setEventLoggerEnabled, so "1" here means disabled.
        map.put("factoryOptions_dataLogDisable", booleanToString(factoryData.getDataLoggerDisable()));
        map.put("factoryOptions_eventLogDisable", booleanToString(factoryData.getEventLoggerDisable()));
        map.put("factoryOptions_IRStealth2LED", booleanToString(factoryData.getIRStealth2LEDs()));
        map.put("factoryOptions_showWDTErrors", booleanToString(factoryData.getShowBamError()));

        map.put("factoryOptions_eventLogSize", String.valueOf(factoryData.getEventLogSize()));
        map.put("factoryOptions_IRTimeout", String.valueOf(factoryData.getIrTimeout()));
        map.put("factoryOptions_lastDFlashPage", String.valueOf(factoryData.getLastDFlashPage()));

        return map;
    }

    /**
     * Map form of setLELData. The values stay raw page numbers, with no by-volume scaling, so
     * getLELData(Map) can store them back unchanged.
     */
    public static HashMap<String, String> setLELData(SensorDataPage LELData) {
	    HashMap<String, String> map = setSensorData("LEL", LELData);

        map.put("LEL_zeroLevel", String.valueOf(LELData.getZeroLevel()));
        map.put("LEL_calTime", String.valueOf(LELData.getCalTime()));
        // correctionFactor and byVolCH4 exist only for LEL. getLELData(Map) reads both keys.
        map.put("LEL_correctionFactor", String.valueOf(LELData.getCorrectionFactor()));

        map.put("LEL_byVolCH4", booleanToString(LELData.isLelByVolSet()));
        return map;
    }

    /**
     * O2 needs no keys beyond the shared sensor fields.
     */
    public static HashMap<String, String> setO2Data(SensorDataPage O2Data) {
        HashMap<String, String> map = setSensorData("O2", O2Data);

        return map;
    }

    /**
     * O2 has no extra controls, so loading is just the shared step.
     */
    public static void setO2Data(SensorDataPage O2Data, ControlHashMap guiControls) {
		setSensorData("O2", O2Data, guiControls);
	}
	
	/**
	 * LEL loader. Reads the by-volume toggle before the page's flag is applied, widens the spinner
	 * ranges if it is on, writes the LEL-only controls and the shared fields, then asks
	 * MainWinController to rescale the LEL elements for a device or file load.
	 */
	public static void setLELData(SensorDataPage LELData, ControlHashMap guiControls) {
		/* When the LEL by vol toggle is currently on, widen the ranges of the
		 * LEL spinners by the by-volume factor.
		 */
		boolean isLELByVolCH4Set = getToggleStatus(guiControls, "LEL byVolCH4");
		// Depends on the toggle's state before this load, not on the page being loaded. The
		// buttons' state is set from the page further down.
		if (isLELByVolCH4Set) {
			try {
				// Both bounds are multiplied by 20, for example from 0..100 to 0..2000. Because
				// Spinner.setSelection clamps, this must run before setSensorData, or scaled
				// values from the page would be cut off at the old bounds.
				for (Spinner spinner : MainWinController.getInstance().getLelMutableGUISpinners()) {
					spinner.setMaximum(spinner.getMaximum() * 20);
					spinner.setMinimum(spinner.getMinimum() * 20);
				}
			} catch (Exception e) {
				// A failure while widening is logged to the root logger, and loading continues
				// with the ranges as they stand.
				Logger.getRootLogger().error(e);
			}
		}
		// The LEL-only values are written before the shared step. zeroLevel and calTime are
		// written again by setSensorData.
		setSpinnerValue(guiControls, "LEL zeroLevel", LELData.getZeroLevel().intValue());
		setSpinnerValue(guiControls, "LEL calTime", LELData.getCalTime().intValue());
		setSpinnerValue(guiControls, "LEL correctionFactor", LELData.getCorrectionFactor().intValue());
		((Button)guiControls.get("LEL byVolCH4")).setSelection(LELData.isLelByVolSet());
		
		setSpinnerValue(guiControls, "LEL correctionFactor", LELData.getCorrectionFactor().intValue());
		// Writes the shared fields, including the scaled alarm and span values, into spinners
		// whose ranges were widened above.
		setSensorData("LEL", LELData, guiControls);
		
		try {
            // Runs last, so it sees the by-volume toggle and spinner values as loaded from the
            // page. Any exception is logged, and the method returns normally.
            MainWinController.getInstance().modifyLELGuiElements((Button) guiControls.get("LEL byVolCH4"), MainWinController.LEL_DEVICE_OR_FILE_LOAD_VALUE_SCALING);
		} catch (Exception e) {
			Logger.getRootLogger().error("Error encountered toggling LEL byVolCH4.", e);
		}
	}

	/**
	 * Sets a button and then fires SWT.Selection by hand, because setSelection alone notifies no
	 * listeners. Handlers on the button react the same way as for a user click.
	 */
	private static void setToggleBtn(ControlHashMap guiControls, String controlName, boolean value) {
		Button button = (Button)guiControls.get(controlName);
		button.setSelection(value);
        // The event argument is null, so listeners receive a default event built by SWT with no
        // extra fields filled in.
        button.notifyListeners(SWT.Selection, null);
	}
	/**
	 * Loads the unit page into the controls. Option buttons use setToggleBtn so that their
	 * listeners run, while the language radios and the spinners are set without firing events.
	 */
	public static void setUnitData(UnitDataPage UnitData, ControlHashMap guiControls) {

        // make sure only one language is selected so we don't just select all of them
        ((Button)guiControls.get("unitOptions Language_en")).setSelection(false);
        ((Button)guiControls.get("unitOptions Language_fr")).setSelection(false);
        ((Button)guiControls.get("unitOptions Language_es")).setSelection(false);
        ((Button)guiControls.get("unitOptions Language_gr")).setSelection(false);
        ((Button)guiControls.get("unitOptions Language_pr")).setSelection(false);

		// Mirrors the read side: the first language flag that is true, in the order en, fr, es,
		// gr, pr, gets its button checked. If no flag is true, all five stay cleared.
		if (UnitData.isLang_en()) {
			((Button)guiControls.get("unitOptions Language_en")).setSelection(true);
		} else {
			if (UnitData.isLang_fr()) {
				((Button)guiControls.get("unitOptions Language_fr")).setSelection(true);
			} else {
                if (UnitData.isLang_es()) {
                    ((Button)guiControls.get("unitOptions Language_es")).setSelection(true);
                } else {
                    if (UnitData.isLang_gr()) {
                        ((Button)guiControls.get("unitOptions Language_gr")).setSelection(true);
                    } else {
                        if (UnitData.isLang_pr()) {
                            ((Button)guiControls.get("unitOptions Language_pr")).setSelection(true);
                        }
                    }
                }
			}
		}
		
		// Each of these triggers the button's selection listeners, so controls that depend on an
		// option are updated in the order listed here.
		setToggleBtn(guiControls, "unitOptions calDueLock", UnitData.isCal_lock()); 
		setToggleBtn(guiControls, "unitOptions confidenceBeep", UnitData.isConfidence());
		setToggleBtn(guiControls, "unitOptions IntelliFlash", UnitData.isIntelliFlash());
		setToggleBtn(guiControls, "unitOptions forceBump", UnitData.isForce_bump());
		setToggleBtn(guiControls, "unitOptions forceCal", UnitData.isForce_cal());
		setToggleBtn(guiControls, "unitOptions lowAlarmAck", UnitData.isLow_alarm_ack());
		setToggleBtn(guiControls, "unitOptions irStealthMode", UnitData.isIr_stealth());
		setToggleBtn(guiControls, "unitOptions latchingAlarms", UnitData.isLatch_alarms());
		setToggleBtn(guiControls, "unitOptions safeMode", UnitData.isSafe());
		setToggleBtn(guiControls, "unitOptions stealthMode", UnitData.isStealth());
		
		setSpinnerValue(guiControls, "factoryOptions dataLogInterval", UnitData.getDatalogInterval().intValue());
		setSpinnerValue(guiControls, "ConfidenceBeepInterval", UnitData.getConfidenceBeepInterval());
		
		// The byte-sized speed and repeat values are shown as plain spinner numbers.
		setSpinnerValue(guiControls, "unitOptions userMessageSpeed", UnitData.getUserScrollSpeed());
		setSpinnerValue(guiControls, "unitOptions userMessageRepeat", UnitData.getUserScrollRepeat());
		((Text)guiControls.get("unitOptions userMessageTop")).setText(getMessageString(UnitData.getUserScrollMessageTop()));
		((Text)guiControls.get("unitOptions userMessageBottom")).setText(getMessageString(UnitData.getUserScrollMessageBottom()));

		setSpinnerValue(guiControls, "LEL lelByVolConversion", UnitData.getLelByVolConversion().intValue());
		
		setSpinnerValue(guiControls, "factoryOptions dockFlags", UnitData.getDockFlags().intValue());
		setSpinnerValue(guiControls, "factoryOptions dockUpdate", UnitData.getDockUpdate().intValue());
	}
	
	/**
	 * Decodes a fixed-size message field. For example, {'H','I',-1,-1} stops at index 2 and
	 * returns "HI". Only the terminated branch upper-cases; an array with no 0xFF byte is decoded
	 * whole, with no case change.
	 */
	private static String getMessageString(byte[] userMessageStringBytes) {
		int index = 0;
		// scan to end of bytes or until a 0xFF terminator byte
		while (index < userMessageStringBytes.length && userMessageStringBytes[index] != -1) index++;
		// True only when a terminator was found before the end. An empty array skips to the second
		// branch.
		if (index < userMessageStringBytes.length) {
			byte[] resultBuffer = new byte[index];
			for (int i = 0; i < index; i++) {
				resultBuffer[i] = userMessageStringBytes[i];
			}
			// Decoded with the platform default charset, as on the export path, and upper-cased
			// with Locale.US to match how the write paths store the messages.
			return (new String(resultBuffer)).toUpperCase(Locale.US);
		} else
			return new String(userMessageStringBytes);
	}
	
	/**
	 * Loads the factory page into the battery, LEL, R&D and logging controls. The firmware and
	 * hardware versions are shown read-only in one text field, in the same "hw / fw" form that the
	 * map export uses.
	 */
	public static void setFactoryOptionsData(FactoryOptionsPage FOData, ControlHashMap guiControls) {
		setSpinnerValue(guiControls, "factoryOptions batteryFullNormal", FOData.getBatteryFullNormal().intValue());
		setSpinnerValue(guiControls, "factoryOptions batteryHalfNormal", FOData.getBatteryHalfNormal().intValue());
		setSpinnerValue(guiControls, "factoryOptions batteryLowNormal", FOData.getBatteryLowNormal().intValue());
		setSpinnerValue(guiControls, "factoryOptions batteryEmptyNormal", FOData.getBatteryEmptyNormal().intValue());
		setSpinnerValue(guiControls, "factoryOptions batteryStartupNormal", FOData.getBatteryStartupNormal().intValue());

		setSpinnerValue(guiControls, "factoryOptions batteryFullCold", FOData.getBatteryFullCold().intValue());
		setSpinnerValue(guiControls, "factoryOptions batteryHalfCold", FOData.getBatteryHalfCold().intValue());
		setSpinnerValue(guiControls, "factoryOptions batteryLowCold", FOData.getBatteryLowCold().intValue());
		setSpinnerValue(guiControls, "factoryOptions batteryEmptyCold", FOData.getBatteryEmptyCold().intValue());
		setSpinnerValue(guiControls, "factoryOptions batteryStartupCold", FOData.getBatteryStartupCold().intValue());

		setSpinnerValue(guiControls, "factoryOptions batteryFullFrozen", FOData.getBatteryFullFrozen().intValue());
		setSpinnerValue(guiControls, "factoryOptions batteryHalfFrozen", FOData.getBatteryHalfFrozen().intValue());
		setSpinnerValue(guiControls, "factoryOptions batteryLowFrozen", FOData.getBatteryLowFrozen().intValue());
		setSpinnerValue(guiControls, "factoryOptions batteryEmptyFrozen", FOData.getBatteryEmptyFrozen().intValue());
		setSpinnerValue(guiControls, "factoryOptions batteryStartupFrozen", FOData.getBatteryStartupFrozen().intValue());
		
		((Text)guiControls.get("factoryOptions serialNumber")).setText(new String(FOData.getSerialNumber()));
		// Same reversal as in the map export. The text field receives the bytes in display order.
		byte[] firmwareVersionReversed = FOData.getFirmwareVersion();
		byte[] firmwareVersion = new byte[firmwareVersionReversed.length];
		for (int i = 0; i < firmwareVersion.length; i++) {
		    firmwareVersion[i] = firmwareVersionReversed[firmwareVersion.length - 1 - i];
		}
		((Text)guiControls.get("factoryOptions hardwareRevision")).setText(String.valueOf(FOData.getHardwareVersion().intValue()) + " / " + new String(firmwareVersion).trim());
		// The LEL tuning spinners live under the "LEL" prefix even though the values come from the
		// factory page.
		setSpinnerValue(guiControls, "LEL lelEnrichmentCutoff", FOData.getLelEnrichmentCutoff().intValue());
		setSpinnerValue(guiControls, "LEL o2AutoRecovery", FOData.getO2Recovery().intValue());
		setSpinnerValue(guiControls, "LEL lelSlope", FOData.getLelSlope().intValue());
		setSpinnerValue(guiControls, "LEL o2LimitForLel", FOData.getO2LimitForLel().intValue());
		
		setSpinnerValue(guiControls, "RnD adcLELMax", FOData.getLelMax().intValue());
		setSpinnerValue(guiControls, "RnD adcLELMin", FOData.getLelMin().intValue());
		setSpinnerValue(guiControls, "RnD adcO2", FOData.getAdcO2().intValue());
		setSpinnerValue(guiControls, "RnD adcRange", FOData.getAdcRange().intValue());
		setSpinnerValue(guiControls, "RnD adcSlack", FOData.getAdcSlack().intValue());
		setSpinnerValue(guiControls, "factoryOptions validLELZero", FOData.getValidLelZero().intValue());
		setSpinnerValue(guiControls, "factoryOptions lelGain", FOData.getLelGain().intValue());
		setSpinnerValue(guiControls, "RnD h2sResistor", FOData.getH2sResistor().intValue());
		setSpinnerValue(guiControls, "RnD coResistor", FOData.getCoResistor().intValue());
		setSpinnerValue(guiControls, "RnD o2Gain", FOData.getO2Gain().intValue());
		setSpinnerValue(guiControls, "RnD minLELSensitivity", FOData.getMinLelSensitivity().intValue());
		setSpinnerValue(guiControls, "RnD minH2SSensitivity", FOData.getMinH2SSensitivity().intValue());
		setSpinnerValue(guiControls, "RnD minCOSensitivity", FOData.getMinCOSensitivity().intValue());
		setSpinnerValue(guiControls, "RnD coWeakCountsPerPPM", FOData.getCoWeakCountsPerPPM().intValue());
		setSpinnerValue(guiControls, "RnD h2sWeakCountsPerPPM", FOData.getH2sWeakCountsPerPPM().intValue());
		setSpinnerValue(guiControls, "RnD kickTimeCO", FOData.getKickTimeCO().intValue());
		setSpinnerValue(guiControls, "RnD kickTimeH2S", FOData.getKickTimeH2S().intValue());
		setSpinnerValue(guiControls, "RnD lelWeakCountsPerPPM", FOData.getLelWeakPowerPerPlel().intValue());
		setSpinnerValue(guiControls, "RnD validZeroRange", FOData.getValidZeroRange().intValue());

		((Button)guiControls.get("factoryOptions dataLogDisable")).setSelection(FOData.getDataLoggerDisable());
		((Button)guiControls.get("factoryOptions eventLogDisable")).setSelection(FOData.getEventLoggerDisable());
		((Button)guiControls.get("factoryOptions IRStealth2LED")).setSelection(FOData.getIRStealth2LEDs());
		((Button)guiControls.get("factoryOptions showWDTErrors")).setSelection(FOData.getShowBamError());

		setSpinnerValue(guiControls, "factoryOptions eventLogSize", FOData.getEventLogSize().intValue());
		setSpinnerValue(guiControls, "factoryOptions IRTimeout", FOData.getIrTimeout().intValue());
		setSpinnerValue(guiControls, "factoryOptions lastDFlashPage", FOData.getLastDFlashPage().intValue());
	}

	/**
	 * Builds the factory page from the controls and copies its serialized form into
	 * factoryOptsDataBuf. The hardware and firmware revision text is not read back.
	 */
	public static void getFactoryOptionsData(final FactoryOptionsPage FOData, ControlHashMap guiControls, byte[] factoryOptsDataBuf) {
    	FOData.setBatteryFullNormal(getUSSpinnerValue(guiControls, "factoryOptions batteryFullNormal"));
    	FOData.setBatteryHalfNormal(getUSSpinnerValue(guiControls, "factoryOptions batteryHalfNormal"));
    	FOData.setBatteryLowNormal(getUSSpinnerValue(guiControls, "factoryOptions batteryLowNormal"));
    	FOData.setBatteryEmptyNormal(getUSSpinnerValue(guiControls, "factoryOptions batteryEmptyNormal"));
    	FOData.setBatteryStartupNormal(getUSSpinnerValue(guiControls, "factoryOptions batteryStartupNormal"));

    	FOData.setBatteryFullCold(getUSSpinnerValue(guiControls, "factoryOptions batteryFullCold"));
    	FOData.setBatteryHalfCold(getUSSpinnerValue(guiControls, "factoryOptions batteryHalfCold"));
    	FOData.setBatteryLowCold(getUSSpinnerValue(guiControls, "factoryOptions batteryLowCold"));
    	FOData.setBatteryEmptyCold(getUSSpinnerValue(guiControls, "factoryOptions batteryEmptyCold"));
    	FOData.setBatteryStartupCold(getUSSpinnerValue(guiControls, "factoryOptions batteryStartupCold"));

    	FOData.setBatteryFullFrozen(getUSSpinnerValue(guiControls, "factoryOptions batteryFullFrozen"));
    	FOData.setBatteryHalfFrozen(getUSSpinnerValue(guiControls, "factoryOptions batteryHalfFrozen"));
    	FOData.setBatteryLowFrozen(getUSSpinnerValue(guiControls, "factoryOptions batteryLowFrozen"));
    	FOData.setBatteryEmptyFrozen(getUSSpinnerValue(guiControls, "factoryOptions batteryEmptyFrozen"));
    	FOData.setBatteryStartupFrozen(getUSSpinnerValue(guiControls, "factoryOptions batteryStartupFrozen"));
    	
    	// The serial text is encoded with the platform default charset. Its length reaches the
    	// page unchanged from this call.
    	FOData.setSerialNumber(((Text)guiControls.get("factoryOptions serialNumber")).getText().getBytes());
    	
    	// Read as signed because these spinners can hold negative values. o2LimitForLel below is
    	// read as unsigned.
    	FOData.setLelEnrichmentCutoff(new SignedShort(((Spinner) guiControls.get("LEL lelEnrichmentCutoff")).getSelection()));
    	
    	FOData.setO2Recovery(new SignedShort(((Spinner) guiControls.get("LEL o2AutoRecovery")).getSelection()));
    	FOData.setLelSlope(new SignedShort(((Spinner) guiControls.get("LEL lelSlope")).getSelection()));
    	FOData.setO2LimitForLel(getUSSpinnerValue(guiControls, "LEL o2LimitForLel"));
    	
    	// The GUI shows "disable" checkboxes while the page stores "enabled", so each is negated.
    	// A checked dataLogDisable gives setDataLoggerEnabled(false).
    	FOData.setDataLoggerEnabled(! getToggleStatus(guiControls, "factoryOptions dataLogDisable"));
		FOData.setEventLoggerEnabled(! getToggleStatus(guiControls, "factoryOptions eventLogDisable"));
		FOData.setIRStealth2LEDs(getToggleStatus(guiControls, "factoryOptions IRStealth2LED"));
		// This path reads beepErrors from a control, while setFactoryOptionsData writes no control
		// or key for it.
		FOData.setBeepErrors(getToggleStatus(guiControls, "factoryOptions beepErrors"));
		FOData.setShowWDTError(getToggleStatus(guiControls, "factoryOptions showWDTErrors"));
		FOData.setIrTimeout(getUSSpinnerValue(guiControls, "factoryOptions IRTimeout"));
		FOData.setLastDFlashPage(getUSSpinnerValue(guiControls, "factoryOptions lastDFlashPage"));

		FOData.setLelMax(new UnsignedShort(((Spinner) guiControls.get("RnD adcLELMax")).getSelection())); 
		FOData.setLelMin(new UnsignedShort(((Spinner) guiControls.get("RnD adcLELMin")).getSelection()));		
		FOData.setAdcSlack(getUSSpinnerValue(guiControls, "RnD adcSlack"));
		FOData.setH2sResistor(new UnsignedLong(((Spinner) guiControls.get("RnD h2sResistor")).getSelection()));
		FOData.setCoResistor(new UnsignedLong(((Spinner) guiControls.get("RnD coResistor")).getSelection()));
		FOData.setO2Gain(getUSSpinnerValue(guiControls, "RnD o2Gain"));
		FOData.setAdcO2(getUSSpinnerValue(guiControls, "RnD adcO2"));
		FOData.setAdcRange(getUSSpinnerValue(guiControls, "RnD adcRange"));
		FOData.setMinLelSensitivity(getUSSpinnerValue(guiControls, "RnD minLELSensitivity"));
		FOData.setMinH2SSensitivity(getUSSpinnerValue(guiControls, "RnD minH2SSensitivity"));
		FOData.setMinCOSensitivity(getUSSpinnerValue(guiControls, "RnD minCOSensitivity"));
		FOData.setCoWeakCountsPerPPM(new UnsignedLong(((Spinner) guiControls.get("RnD coWeakCountsPerPPM")).getSelection()));
		FOData.setH2sWeakCountsPerPPM(new UnsignedLong(((Spinner) guiControls.get("RnD h2sWeakCountsPerPPM")).getSelection()));
		FOData.setKickTimeCO(getUSSpinnerValue(guiControls, "RnD kickTimeCO"));
		FOData.setKickTimeH2S(getUSSpinnerValue(guiControls, "RnD kickTimeH2S"));
		FOData.setLelWeakPowerPerPlel(new UnsignedLong(((Spinner) guiControls.get("RnD lelWeakCountsPerPPM")).getSelection()));
		FOData.setValidLelZero(getUSSpinnerValue(guiControls, "factoryOptions validLELZero"));
		FOData.setLelGain(getUSSpinnerValue(guiControls, "factoryOptions lelGain"));
		FOData.setValidZeroRange(getUSSpinnerValue(guiControls, "RnD validZeroRange"));

		FOData.setEventLogSize(getUSSpinnerValue(guiControls, "factoryOptions eventLogSize"));

		ByteArrayOutputStream dataStructBufferOutStream = new ByteArrayOutputStream();
    	FOData.writeObject(dataStructBufferOutStream);
    	byte[] tempByteArray = dataStructBufferOutStream.toByteArray();
    	// Same copy rule as the other builders: factoryOptsDataBuf must be at least as long as the
    	// serialized page.
    	for (int i = 0; i < tempByteArray.length; i++) factoryOptsDataBuf[i] = tempByteArray[i];	
	}

    /**
     * Only the exact string "0" gives false. Any other non-null value, such as "1" or "true",
     * gives true. A null value, as for a missing key, throws NullPointerException at equals.
     */
    public static boolean toBoolean(String value) {
        boolean result = true;
        // Compared with equals, so " 0" with surrounding spaces still counts as true.
        if (value.equals("0"))
            result = false;

        return result;
    }

    /**
     * Builds a fresh CO page from a map in the format setCOData(page) produces. A missing numeric
     * key reaches Long.valueOf or Integer.valueOf as null and throws NumberFormatException, while
     * a missing boolean key throws NullPointerException in toBoolean.
     */
    public static byte[] getCOData(Map<String, String> deviceValues) throws IOException {
        SensorDataPage coData = new SensorDataPage();

        coData.setDeadZoneDisFlag(toBoolean(deviceValues.get("CO_deadZoneDisable")));
        coData.setSavedDisableFlag(toBoolean(deviceValues.get("CO_disabled")));
        coData.setDisplayDecimalFlag(toBoolean(deviceValues.get("CO_displayDecimal")));
        // Values are parsed as decimal longs and wrapped without a range check here. Non-numeric
        // text throws NumberFormatException.
        coData.setSpanGas(new UnsignedShort(Long.valueOf(deviceValues.get("CO_calGas"))));
        coData.setCalInterval(new UnsignedLong(convertCalBumpIntervalToSeconds(Integer.valueOf(deviceValues.get("CO_calInterval")))));
        coData.setBumpInterval(new UnsignedLong(convertCalBumpIntervalToSeconds(Integer.valueOf(deviceValues.get("CO_bumpInterval")))));
        coData.setDeadZoneMax(new UnsignedShort(Long.valueOf(deviceValues.get("CO_deadZoneMax"))));
        coData.setDeadZoneMin(new UnsignedShort(Long.valueOf(deviceValues.get("CO_deadZoneMin"))));
        coData.setAlarmHigh(new UnsignedShort(Long.valueOf(deviceValues.get("CO_highAlarm"))));
        coData.setAlarmLow(new UnsignedShort(Long.valueOf(deviceValues.get("CO_lowAlarm"))));
        coData.setSensorMax(new SignedShort(Integer.valueOf(deviceValues.get("CO_sensorMax"))));
        // The stored magnitude is negated back. For example, "50" becomes SignedShort(-50).
        coData.setSensorMin(new SignedShort((-1) * Integer.valueOf(deviceValues.get("CO_sensorMin"))));
        coData.setAlarmStel(new UnsignedShort(Long.valueOf(deviceValues.get("CO_stelAlarm"))));
        coData.setStelPeriod(new UnsignedShort(Long.valueOf(deviceValues.get("CO_stelInterval"))));
        coData.setAlarmTwa(new UnsignedShort(Long.valueOf(deviceValues.get("CO_twaAlarm"))));
        coData.setAutoCalFlag(toBoolean(deviceValues.get("CO_autoCalibration")));
        coData.setCalTime(new UnsignedShort(Long.valueOf(deviceValues.get("CO_calTime"))));
        coData.setAdcSampleModulus(new UnsignedShort(Long.valueOf(deviceValues.get("CO_adcSampleModulus"))));
        coData.setCrossSensitivity(new UnsignedShort(Long.valueOf(deviceValues.get("CO_crossSensitivity"))));

        ByteArrayOutputStream dataStructBufferOutStream = new ByteArrayOutputStream();
        coData.writeObject(dataStructBufferOutStream);
        byte[] tempByteArray = dataStructBufferOutStream.toByteArray();

        // The serialized page is copied into a new zero-filled 264-byte array, so unused trailing
        // bytes are zero. A page longer than 264 bytes would throw ArrayIndexOutOfBoundsException
        // in the loop.
        byte[] dataBuf = new byte[264];
        for (int i = 0; i < tempByteArray.length; i++) {
            dataBuf[i] = tempByteArray[i];
        }

        return dataBuf;
    }

    /**
     * H2S version of the map builder. Unlike the GUI path, it reads the dead-zone bounds and does
     * not call the Util adjustment.
     */
    public static byte[] getH2SData(Map<String, String> deviceValues) throws IOException {
        SensorDataPage h2sData = new SensorDataPage();

        h2sData.setDeadZoneDisFlag(toBoolean(deviceValues.get("H2S_deadZoneDisable")));
        h2sData.setSavedDisableFlag(toBoolean(deviceValues.get("H2S_disabled")));
        h2sData.setDisplayDecimalFlag(toBoolean(deviceValues.get("H2S_displayDecimal")));
        h2sData.setSpanGas(new UnsignedShort(Long.valueOf(deviceValues.get("H2S_calGas"))));
        h2sData.setCalInterval(new UnsignedLong(convertCalBumpIntervalToSeconds(Integer.valueOf(deviceValues.get("H2S_calInterval")))));
        h2sData.setBumpInterval(new UnsignedLong(convertCalBumpIntervalToSeconds(Integer.valueOf(deviceValues.get("H2S_bumpInterval")))));
        h2sData.setDeadZoneMax(new UnsignedShort(Long.valueOf(deviceValues.get("H2S_deadZoneMax"))));
        h2sData.setDeadZoneMin(new UnsignedShort(Long.valueOf(deviceValues.get("H2S_deadZoneMin"))));
        h2sData.setAlarmHigh(new UnsignedShort(Long.valueOf(deviceValues.get("H2S_highAlarm"))));
        h2sData.setAlarmLow(new UnsignedShort(Long.valueOf(deviceValues.get("H2S_lowAlarm"))));
        h2sData.setSensorMax(new SignedShort(Integer.valueOf(deviceValues.get("H2S_sensorMax"))));
        h2sData.setSensorMin(new SignedShort((-1) * Integer.valueOf(deviceValues.get("H2S_sensorMin"))));
        h2sData.setAlarmStel(new UnsignedShort(Long.valueOf(deviceValues.get("H2S_stelAlarm"))));
        h2sData.setStelPeriod(new UnsignedShort(Long.valueOf(deviceValues.get("H2S_stelInterval"))));
        h2sData.setAlarmTwa(new UnsignedShort(Long.valueOf(deviceValues.get("H2S_twaAlarm"))));
        h2sData.setAutoCalFlag(toBoolean(deviceValues.get("H2S_autoCalibration")));
        h2sData.setCalTime(new UnsignedShort(Long.valueOf(deviceValues.get("H2S_calTime"))));
        h2sData.setAdcSampleModulus(new UnsignedShort(Long.valueOf(deviceValues.get("H2S_adcSampleModulus"))));
        // As on the GUI path, the last calibration date is always written as zero.
        h2sData.setLastCalDate(new UnsignedLong(0L));

        ByteArrayOutputStream dataStructBufferOutStream = new ByteArrayOutputStream();
        h2sData.writeObject(dataStructBufferOutStream);
        byte[] tempByteArray = dataStructBufferOutStream.toByteArray();

        byte[] dataBuf = new byte[264];
        for (int i = 0; i < tempByteArray.length; i++) {
            dataBuf[i] = tempByteArray[i];
        }

        return dataBuf;
    }

    /**
     * O2 version of the map builder, using the same 264-byte output as the CO and H2S builders.
     */
    public static byte[] getO2Data(Map<String, String> deviceValues) throws IOException {
        SensorDataPage o2Data = new SensorDataPage();

        o2Data.setDeadZoneDisFlag(toBoolean(deviceValues.get("O2_deadZoneDisable")));
        o2Data.setSavedDisableFlag(toBoolean(deviceValues.get("O2_disabled")));
        o2Data.setDisplayDecimalFlag(toBoolean(deviceValues.get("O2_displayDecimal")));
        o2Data.setSpanGas(new UnsignedShort(Long.valueOf(deviceValues.get("O2_calGas"))));
        o2Data.setCalInterval(new UnsignedLong(convertCalBumpIntervalToSeconds(Integer.valueOf(deviceValues.get("O2_calInterval")))));
        o2Data.setBumpInterval(new UnsignedLong(convertCalBumpIntervalToSeconds(Integer.valueOf(deviceValues.get("O2_bumpInterval")))));
        o2Data.setDeadZoneMax(new UnsignedShort(Long.valueOf(deviceValues.get("O2_deadZoneMax"))));
        o2Data.setDeadZoneMin(new UnsignedShort(Long.valueOf(deviceValues.get("O2_deadZoneMin"))));
        o2Data.setAlarmHigh(new UnsignedShort(Long.valueOf(deviceValues.get("O2_highAlarm"))));
        o2Data.setAlarmLow(new UnsignedShort(Long.valueOf(deviceValues.get("O2_lowAlarm"))));
        o2Data.setSensorMax(new SignedShort(Integer.valueOf(deviceValues.get("O2_sensorMax"))));
        o2Data.setSensorMin(new SignedShort((-1) * Integer.valueOf(deviceValues.get("O2_sensorMin"))));
        o2Data.setAutoCalFlag(toBoolean(deviceValues.get("O2_autoCalibration")));
        o2Data.setCalTime(new UnsignedShort(Long.valueOf(deviceValues.get("O2_calTime"))));
        o2Data.setAdcSampleModulus(new UnsignedShort(Long.valueOf(deviceValues.get("O2_adcSampleModulus"))));

        ByteArrayOutputStream dataStructBufferOutStream = new ByteArrayOutputStream();
        o2Data.writeObject(dataStructBufferOutStream);
        byte[] tempByteArray = dataStructBufferOutStream.toByteArray();

        byte[] dataBuf = new byte[264];
        for (int i = 0; i < tempByteArray.length; i++) {
            dataBuf[i] = tempByteArray[i];
        }

        return dataBuf;
    }

    /**
     * LEL map builder. The values are stored exactly as given, because setLELData(page) exported
     * them as raw page numbers, so no by-volume factor is applied here.
     */
    public static byte[] getLELData(Map<String, String> deviceValues) throws IOException {
        SensorDataPage lelData = new SensorDataPage();

        lelData.setDeadZoneDisFlag(toBoolean(deviceValues.get("LEL_deadZoneDisable")));
        lelData.setSavedDisableFlag(toBoolean(deviceValues.get("LEL_disabled")));
        lelData.setDisplayDecimalFlag(toBoolean(deviceValues.get("LEL_displayDecimal")));

        // set LEL by volume
        lelData.setSpanGas(new UnsignedShort(Long.valueOf(deviceValues.get("LEL_calGas"))));
        // The correction factor is signed and parsed with Integer.valueOf.
        lelData.setCorrectionFactor(new SignedShort(Integer.valueOf(deviceValues.get("LEL_correctionFactor"))));
        lelData.setLelByVolFlag(toBoolean(deviceValues.get("LEL_byVolCH4")));

        lelData.setCalInterval(new UnsignedLong(convertCalBumpIntervalToSeconds(Integer.valueOf(deviceValues.get("LEL_calInterval")))));
        lelData.setBumpInterval(new UnsignedLong(convertCalBumpIntervalToSeconds(Integer.valueOf(deviceValues.get("LEL_bumpInterval")))));
        lelData.setDeadZoneMax(new UnsignedShort(Long.valueOf(deviceValues.get("LEL_deadZoneMax"))));
        lelData.setDeadZoneMin(new UnsignedShort(Long.valueOf(deviceValues.get("LEL_deadZoneMin"))));
        lelData.setAlarmHigh(new UnsignedShort(Long.valueOf(deviceValues.get("LEL_highAlarm"))));
        lelData.setAlarmLow(new UnsignedShort(Long.valueOf(deviceValues.get("LEL_lowAlarm"))));
        lelData.setSensorMax(new SignedShort(Integer.valueOf(deviceValues.get("LEL_sensorMax"))));
        lelData.setSensorMin(new SignedShort((-1) * Integer.valueOf(deviceValues.get("LEL_sensorMin"))));
        lelData.setAutoCalFlag(toBoolean(deviceValues.get("LEL_autoCalibration")));
        lelData.setCalTime(new UnsignedShort(Long.valueOf(deviceValues.get("LEL_calTime"))));
        lelData.setAdcSampleModulus(new UnsignedShort(Long.valueOf(deviceValues.get("LEL_adcSampleModulus"))));

        ByteArrayOutputStream dataStructBufferOutStream = new ByteArrayOutputStream();
        lelData.writeObject(dataStructBufferOutStream);
        byte[] tempByteArray = dataStructBufferOutStream.toByteArray();

        byte[] dataBuf = new byte[264];
        for (int i = 0; i < tempByteArray.length; i++) {
            dataBuf[i] = tempByteArray[i];
        }

        return dataBuf;
    }

    /**
     * Rebuilds the unit page from the keys setUnitData(page) writes and returns it in a
     * zero-filled 264-byte array.
     */
    public static byte[] getUnitData(Map<String, String> deviceValues) throws IOException {
        UnitDataPage UserOptsData = new UnitDataPage();

        UserOptsData.setCal_lock(toBoolean(deviceValues.get("unitOptions_calDueLock")));
        UserOptsData.setConfidence(toBoolean(deviceValues.get("unitOptions_confidenceBeep")));

        UserOptsData.setForce_bump(toBoolean(deviceValues.get("unitOptions_forceBump")));
        UserOptsData.setForce_cal(toBoolean(deviceValues.get("unitOptions_forceCal")));
        UserOptsData.setIr_stealth(toBoolean(deviceValues.get("unitOptions_irStealthMode")));

        UserOptsData.setLow_alarm_ack(toBoolean(deviceValues.get("unitOptions_lowAlarmAck")));
        UserOptsData.setStealth(toBoolean(deviceValues.get("unitOptions_stealthMode")));
        UserOptsData.setLatch_alarms(toBoolean(deviceValues.get("unitOptions_latchingAlarms")));
        UserOptsData.setSafe(toBoolean(deviceValues.get("unitOptions_safeMode")));

        UserOptsData.setDockFlags(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_dockFlags"))));
        UserOptsData.setDockUpdate(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_dockUpdate"))));

        UserOptsData.setIntelliFlash(toBoolean(deviceValues.get("unitOptions_IntelliFlash")));

        UserOptsData.setDatalogInterval(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_dataLogInterval"))));
        UserOptsData.setConfidenceBeepInterval(Integer.valueOf(deviceValues.get("ConfidenceBeepInterval")));

        // The numeric language value goes straight to setLang, matching the raw "language" entry
        // written by setUnitData(page).
        UserOptsData.setLang(Integer.valueOf(deviceValues.get("language")));

        // The text is wrapped as an UnsignedShort and then narrowed with byteValue, the same
        // narrowing the GUI path uses.
        UserOptsData.setUserScrollSpeed(new UnsignedShort(Long.valueOf(deviceValues.get("unitOptions_userMessageSpeed"))).byteValue());
        UserOptsData.setUserScrollRepeat(new UnsignedShort(Long.valueOf(deviceValues.get("unitOptions_userMessageRepeat"))).byteValue());

        // A missing message key makes toUpperCase throw NullPointerException. Otherwise the text
        // is upper-cased with Locale.US, as on the GUI path.
        UserOptsData.setUserScrollMessageTop(deviceValues.get("unitOptions_userMessageTop").toUpperCase(Locale.US));
        UserOptsData.setUserScrollMessageBottom(deviceValues.get("unitOptions_userMessageBottom").toUpperCase(Locale.US));
        UserOptsData.setLelByVolConversion(new UnsignedShort(Long.valueOf(deviceValues.get("LEL_lelByVolConversion"))));

        ByteArrayOutputStream dataStructBufferOutStream = new ByteArrayOutputStream();
        UserOptsData.writeObject(dataStructBufferOutStream);
        byte[] tempByteArray = dataStructBufferOutStream.toByteArray();

        byte[] dataBuf = new byte[264];
        for (int i = 0; i < tempByteArray.length; i++) {
            dataBuf[i] = tempByteArray[i];
        }

        return dataBuf;
    }

    /**
     * Rebuilds the factory page from the keys setFactoryOptionsData(page) writes. The
     * hardwareRevision entry is not read back.
     */
    public static byte[] getFactoryData(Map<String, String> deviceValues) throws IOException {
        FactoryOptionsPage FOData = new FactoryOptionsPage();

        FOData.setBatteryFullNormal(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_batteryFullNormal"))));
        FOData.setBatteryHalfNormal(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_batteryHalfNormal"))));
        FOData.setBatteryLowNormal(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_batteryLowNormal"))));
        FOData.setBatteryEmptyNormal(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_batteryEmptyNormal"))));
        FOData.setBatteryStartupNormal(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_batteryStartupNormal"))));

        FOData.setBatteryFullCold(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_batteryFullCold"))));
        FOData.setBatteryHalfCold(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_batteryHalfCold"))));
        FOData.setBatteryLowCold(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_batteryLowCold"))));
        FOData.setBatteryEmptyCold(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_batteryEmptyCold"))));
        FOData.setBatteryStartupCold(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_batteryStartupCold"))));

        FOData.setBatteryFullFrozen(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_batteryFullFrozen"))));
        FOData.setBatteryHalfFrozen(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_batteryHalfFrozen"))));
        FOData.setBatteryLowFrozen(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_batteryLowFrozen"))));
        FOData.setBatteryEmptyFrozen(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_batteryEmptyFrozen"))));
        FOData.setBatteryStartupFrozen(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_batteryStartupFrozen"))));

        // A missing serial key throws NullPointerException at getBytes. Otherwise the bytes use
        // the platform default charset.
        FOData.setSerialNumber(deviceValues.get("factoryOptions_serialNumber").getBytes());

        FOData.setLelEnrichmentCutoff(new SignedShort(Integer.valueOf(deviceValues.get("LEL_lelEnrichmentCutoff"))));

        FOData.setO2Recovery(new SignedShort(Integer.valueOf(deviceValues.get("LEL_o2AutoRecovery"))));
        FOData.setLelSlope(new SignedShort(Integer.valueOf(deviceValues.get("LEL_lelSlope"))));
        FOData.setO2LimitForLel(new UnsignedShort(Long.valueOf(deviceValues.get("LEL_o2LimitForLel"))));

        // The "disable" strings are negated into the page's "enabled" setters, the same way as on
        // the GUI path.
        FOData.setDataLoggerEnabled(!toBoolean(deviceValues.get("factoryOptions_dataLogDisable")));
        FOData.setEventLoggerEnabled(!toBoolean(deviceValues.get("factoryOptions_eventLogDisable")));
        FOData.setIRStealth2LEDs(toBoolean(deviceValues.get("factoryOptions_IRStealth2LED")));
        // Checked first because setFactoryOptionsData(page) writes no beepErrors key. Without the
        // key, the flag keeps the value a new FactoryOptionsPage starts with.
        if (deviceValues.containsKey("factoryOptions_beepErrors"))
            FOData.setBeepErrors(toBoolean(deviceValues.get("factoryOptions_beepErrors")));
        FOData.setShowWDTError(toBoolean(deviceValues.get("factoryOptions_showWDTErrors")));

        FOData.setIrTimeout(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_IRTimeout"))));
        FOData.setLastDFlashPage(new UnsignedShort(Long.valueOf(deviceValues.get("factoryOptions_lastDFlashPage"))));

        // These fields are parsed with Integer.valueOf instead of Long.valueOf, so text beyond the
        // int range throws NumberFormatException before it is wrapped.
        FOData.setLelMax(new UnsignedShort(Integer.valueOf(deviceValues.get("RnD_adcLELMax"))));
        FOData.setLelMin(new UnsignedShort(Integer.valueOf(deviceValues.get("RnD_adcLELMin"))));
        FOData.setAdcSlack(new UnsignedShort(Long.valueOf(deviceValues.get("RnD_adcSlack"))));
        FOData.setH2sResistor(new UnsignedLong(Integer.valueOf(deviceValues.get("RnD_h2sResistor"))));
        FOData.setCoResistor(new UnsignedLong(Integer.valueOf(deviceValues.get("RnD_coResistor"))));

        FOData.setO2Gain(new UnsignedShort(Integer.valueOf(deviceValues.get("RnD_o2Gain"))));
        FOData.setAdcO2(new UnsignedShort(Integer.valueOf(deviceValues.get("RnD_adcO2"))));
        FOData.setAdcRange(new UnsignedShort(Integer.valueOf(deviceValues.get("RnD_adcRange"))));

        FOData.setMinLelSensitivity(new UnsignedShort(Integer.valueOf(deviceValues.get("RnD_minLELSensitivity"))));
        FOData.setMinH2SSensitivity(new UnsignedShort(Integer.valueOf(deviceValues.get("RnD_minH2SSensitivity"))));
        FOData.setMinCOSensitivity(new UnsignedShort(Integer.valueOf(deviceValues.get("RnD_minCOSensitivity"))));
        FOData.setCoWeakCountsPerPPM(new UnsignedLong(Integer.valueOf(deviceValues.get("RnD_coWeakCountsPerPPM"))));
        FOData.setH2sWeakCountsPerPPM(new UnsignedLong(Integer.valueOf(deviceValues.get("RnD_h2sWeakCountsPerPPM"))));
        FOData.setKickTimeCO(new UnsignedShort(Integer.valueOf(deviceValues.get("RnD_kickTimeCO"))));
        FOData.setKickTimeH2S(new UnsignedShort(Integer.valueOf(deviceValues.get("RnD_kickTimeH2S"))));

        FOData.setLelWeakPowerPerPlel(new UnsignedLong(Integer.valueOf(deviceValues.get("RnD_lelWeakCountsPerPPM"))));

        FOData.setValidLelZero(new UnsignedShort(Integer.valueOf(deviceValues.get("factoryOptions_validLELZero"))));
        FOData.setLelGain(new UnsignedShort(Integer.valueOf(deviceValues.get("factoryOptions_lelGain"))));
        FOData.setValidZeroRange(new UnsignedShort(Integer.valueOf(deviceValues.get("RnD_validZeroRange"))));

        FOData.setEventLogSize(new UnsignedShort(Integer.valueOf(deviceValues.get("factoryOptions_eventLogSize"))));

        ByteArrayOutputStream dataStructBufferOutStream = new ByteArrayOutputStream();
        FOData.writeObject(dataStructBufferOutStream);
        byte[] tempByteArray = dataStructBufferOutStream.toByteArray();

        // The same fixed 264-byte zero-filled output as the other map builders.
        byte[] dataBuf = new byte[264];
        for (int i = 0; i < tempByteArray.length; i++) {
            dataBuf[i] = tempByteArray[i];
        }

        return dataBuf;
    }

}
