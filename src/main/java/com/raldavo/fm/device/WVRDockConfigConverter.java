/*
 * Converts dock configuration between an ICAP text of ';'-separated ID=value pairs and a map keyed
 * by UI setting names. On read, each known ID is renamed through IdNameMap and its value decoded:
 * text IDs pass through, 232C becomes a signed long, and the rest become unsigned ints. ID 2337 is
 * split into per-sensor bump thresholds, and postProcessMap then expands the DockAutoOptions bit
 * mask into one 0/1 flag per auto operation. On write, preProcess folds those flags back into
 * DockAutoOptions and mapToICAP encodes the map. The lookup tables are built by the constructor
 * through init, and every conversion depends on them.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.IntellidoXCommandConstants;
import com.raldavo.fm.gui.IntelliDoXUIConstants;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.ConversionUtil;
import com.raldavo.fm.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.DecoderException;
import org.apache.log4j.Logger;

public class WVRDockConfigConverter {

    Logger log = Logger.getLogger("WVRDockConfigConverter");

    /**
     * Maps ICAP IDs to UI names. NameIDMap, its inverse, is built in init; because all twelve
     * names are distinct, the inverse loses no entries.
     */
    private Map<String, String> IdNameMap;
    private Map<String, String> NameIDMap;
    /**
     * Holds the IDs whose values are carried as text in both directions instead of being decoded
     * or encoded as integers.
     */
    private Set<String> stringValue;
    /**
     * Maps each threshold name to the two-character sensor code used inside the 2337 value;
     * codeSensorMap is the reverse lookup used when parsing.
     */
    private HashMap<String, String> sensorCodeMap;
    private HashMap<String, String> codeSensorMap;

    /**
     * The input must contain ID 2320, because postProcessMap passes the DockAutoOptions value to
     * Integer.valueOf, which throws on null.
     */
    public Map<String, String> parseConfigInputString(String input)
            throws IOException, DecoderException {
        HashMap<String, String> map = icapStringToUINameValueString(input);
        return postProcessMap(map);
    }

    private HashMap<String, String> icapStringToUINameValueString(
            String idAndValuePairString) {
        HashMap<String, String> map = new HashMap<String, String>();
        // String.split drops trailing empty strings, so a terminating ';' adds no extra pair.
        String[] idAndValuePair = idAndValuePairString.split(";");

        for (int i = 0; i < idAndValuePair.length; i++) {
            if (idAndValuePair[i] == null) {
                continue;
            }
            // A pair without '=' or with an empty value splits into one element, and so does
            // "2326=", which gives value "". A pair with more than one '=' also ends up with "".
            String[] split = idAndValuePair[i].split("=");

            String id = split[0];
            String value = "";

            if (split.length == 2) {
                value = split[1];
            }

            // IDs that are neither in IdNameMap nor 2337 are dropped without a trace.
            if (IdNameMap.containsKey(id)) {
                if (stringValue.contains(id)) {
                    map.put(IdNameMap.get(id), value);
                } else if (id.equals("232C")) {
                    try {
                        map.put(IdNameMap.get(id), String.valueOf(Util
                                .getSignedLongInC((value))));
                    } catch (UnsupportedEncodingException e) {
                        log.error("Error: ", e);
                    } catch (DecoderException e) {
                        log.error("Error: ", e);
                    }
                } else {
                    String intValue = AppUtil.getUnsignedIntFromByte(value);
                    map.put(IdNameMap.get(id), intValue);
                }
            } else if (id.equals("2337")) {
                // bump limits: 2-char sensor code followed by 2-char limit
                while (value.length() > 0) {
                    // Each pass consumes four characters. For example, "0150" stores limit "50",
                    // decoded as an unsigned int, under H2S_BumpThreshold, which is code "01". The
                    // value length must be a multiple of four, or substring throws.
                    String sensorCode = value.substring(0, 2);
                    String limit = value.substring(2, 4);
                    map.put(codeSensorMap.get(sensorCode), AppUtil
                            .getUnsignedIntFromByte(limit));
                    value = value.substring(4);
                }
            }

        }
        return map;
    }

    public Map<String, String> parseDockConfigInputString(String input) {
        return null;
    }

    private Map<String, String> postProcessMap(Map<String, String> map)
            throws DecoderException {
        // Copies the map so that the decoded keys are kept and the expanded operation flags are
        // added alongside them.
        HashMap<String, String> hashMap = new HashMap<String, String>(map);

        String dockAutoOptionsValue = map.get("DockAutoOptions");
        String[] data = IntellidoXCommandConstants.DockAutoOperationsForWVR;
        String bitMask = Util.getBitMask(Integer.valueOf(dockAutoOptionsValue),
                data.length);
        // The mask string is split on commas, and each operation whose index appears in it gets
        // "1"; every other operation gets "0".
        List<String> list = Arrays.asList(bitMask.split(","));
        for (int i = 0; i < data.length; i++) {
            if (list.contains(String.valueOf(i))) {
                hashMap.put(data[i], "1");
            } else {
                hashMap.put(data[i], "0");
            }
        }

        String localDst = map.get("LocalDST");
        if (localDst != null && localDst.length() > 0) {
            // DaylightSavings is the byte at index 10 of the decoded LocalDST value, so that value
            // must decode to at least eleven bytes.
            byte[] byteArray = ConversionUtil.toByteArray(localDst);
            hashMap.put("DaylightSavings", String.valueOf(byteArray[10]));
        }

        return hashMap;
    }

    /**
     * Mutates the caller's map through preProcess. Pairs are emitted in HashMap iteration order,
     * so their order in the output is not fixed.
     */
    public String mapToICAP(Map<String, String> map) throws ParseException {

        preProcess(map);
        StringBuffer buffer = new StringBuffer();
        StringBuffer bumpLimitBuffer = new StringBuffer();
        for (String key : map.keySet()) {
            String value = map.get(key);
            // Threshold keys are not in NameIDMap, so they only feed bumpLimitBuffer as code plus
            // encoded value and then skip the main buffer at the id == null check.
            if (sensorCodeMap.containsKey(key)) {
                bumpLimitBuffer
                        .append(sensorCodeMap.get(key) + AppUtil.encodeInt(value));
            }

            String id = NameIDMap.get(key);
            if (id == null) {
                continue;
            } else {
                if (value == null) {
                    continue;
                } else if (stringValue.contains(id)) {
                    buffer.append(id + "=" + value);
                } else {
                    if (value.length() <= 0) {
                        continue;
                    }
                    buffer.append(id + "=" + AppUtil.encodeInt(value));
                }

                buffer.append(";");
            }
        }
        // All thresholds go out together as one 2337 entry, written last, in the same
        // four-characters-per-sensor layout the parser reads.
        if (bumpLimitBuffer.length() > 0) {
            buffer.append("2337");
            buffer.append("=");
            buffer.append(bumpLimitBuffer.toString());
            buffer.append(";");
        }
        return buffer.toString();
    }

    private void preProcess(Map<String, String> map) {
        // Removing these two keys means their IDs, 232C and 232F, are never written back even if
        // they were parsed.
        map.remove("OrificeCalibrationValue");
        map.remove("PumpVoltage");
        map.put(IntelliDoXUIConstants.AutoCalOnFailedBump, "0");
        arrayToBitMapValue(map,
                IntellidoXCommandConstants.DockAutoOperationsForWVR,
                "DockAutoOptions");
    }

    /**
     * Collects the index of every array entry whose map value is exactly "1"; names missing from
     * the map count as unset. With flags "1" at indexes 0 and 2, Util.setBitMask receives [0, 2].
     * The individual flag keys stay in the map but are not emitted, because they have no ID.
     */
    private void arrayToBitMapValue(Map<String, String> map, String[] array,
            String configId) {
        ArrayList<Integer> arrayList = new ArrayList<Integer>();

        for (int i = 0; i < array.length; i++) {
            if (!map.containsKey(array[i])) {
                continue;
            }

            String value = map.get(array[i]);
            if (value.equals("1")) {
                arrayList.add(i);
            }
        }
        map.put(configId,
                String.valueOf(Util.setBitMask(arrayList.toArray(new Integer[0]))));
    }

    public WVRDockConfigConverter() {
        init();
    }

    private void init() {
        sensorCodeMap = new HashMap<String, String>();
        sensorCodeMap.put("H2S_BumpThreshold", "01");
        sensorCodeMap.put("LowRangeH2S_BumpThreshold", "13");
        sensorCodeMap.put("SO2_BumpThreshold", "0C");
        sensorCodeMap.put("LEL_BumpThreshold", "12");
        sensorCodeMap.put("LowRangeSO2_BumpThreshold", "14");
        sensorCodeMap.put("CO_BumpThreshold", "02");
        sensorCodeMap.put("O2_BumpThreshold", "03");

        codeSensorMap = new HashMap<String, String>();
        // Reversing the map works only because the seven sensor codes are distinct.
        for (String key : sensorCodeMap.keySet()) {
            codeSensorMap.put(sensorCodeMap.get(key), key);
        }
        stringValue = new HashSet<String>();
        stringValue.add("2325");
        stringValue.add("233C");
        stringValue.add("243B");
        stringValue.add("233D");

        IdNameMap = new HashMap<String, String>();
        IdNameMap.put("2320", "DockAutoOptions");
        IdNameMap.put("2338", "PerformExtendedBumpTest");
        IdNameMap.put("2322", "PasscodeProtectedOptions");
        IdNameMap.put("2324", "DockOperations");
        IdNameMap.put("2325", "DockPasscode");
        IdNameMap.put("232C", "OrificeCalibrationValue");
        IdNameMap.put("232F", "PumpVoltage");
        IdNameMap.put("233C", "LocalDST");
        IdNameMap.put("243B", "UTCDST");
        IdNameMap.put("233D", "Timezone");
        IdNameMap.put("233A", "UTCOffsetInMins");
        IdNameMap.put("2326", "Language");

        NameIDMap = new HashMap<String, String>();
        for (String key : IdNameMap.keySet()) {
            NameIDMap.put(IdNameMap.get(key), key);
        }
    }

    /**
     * Parse a dock configuration file
     * 
     * @param fileName
     * @return
     */
    public Map<String, String> parseConfig(String fileName) throws Exception {
        BufferedInputStream bufferedinputstream = null;
        try {
            bufferedinputstream = new BufferedInputStream(new FileInputStream(
                    fileName));
            // The whole file is read into a buffer sized from its length with a single read call,
            // then decoded as US-ASCII.
            byte[] output = new byte[(int) new File(fileName).length()];
            bufferedinputstream.read(output);
            String input = new String(output, "US-ASCII");
            return parseConfigInputString(input);

        } finally {
            if (bufferedinputstream != null) {
                try {
                    bufferedinputstream.close();
                } catch (IOException e) {
                    // Dont care.
                }
            }
        }
    }

    public Map<String, String> parseDockConfig(String fileName)
            throws Exception {
        BufferedInputStream bufferedinputstream = null;
        try {
            bufferedinputstream = new BufferedInputStream(new FileInputStream(
                    fileName));
            byte[] output = new byte[(int) new File(fileName).length()];
            bufferedinputstream.read(output);
            String input = new String(output, "US-ASCII");
            return parseDockConfigInputString(input);

        } finally {
            if (bufferedinputstream != null) {
                try {
                    bufferedinputstream.close();
                } catch (IOException e) {
                    log.error("Error: ", e);
                }
            }
        }
    }

    public String mapToFile(Map<String, String> map) throws ParseException,
            IOException {
        // The ICAP string is built before the file is opened, so a ParseException leaves no file
        // behind.
        String convertMapToDockConfigString = mapToICAP(map);
        BufferedWriter fileWriter = null;
        // The file name comes from Devices.getShortText(Devices.C1) with the .xcon extension, and
        // FileWriter replaces any existing file.
        String file = Util
                .getApplicationProperties("python.output.directory")
                +"//"
                + Devices.getShortText(Devices.C1)
                + "."
                + "xcon";
        try {
            fileWriter = new BufferedWriter(new FileWriter(file));
            fileWriter.write(convertMapToDockConfigString);
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    log.error("Error: ", e);
                }
            }
        }
        // Returns the full path that was written, so the caller can find the file.
        return file;
    }
}
