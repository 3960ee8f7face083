/*
 * Converts between a config string of semicolon-separated "id=value" pairs and a map keyed by
 * display names, in both directions. parseConfig reads a file as US-ASCII text and passes it to
 * parseConfigInputString, which decodes each pair through the tables built in init; postProcessMap
 * then expands the DockAutoOptions bitmask into one "1"/"0" entry per option and extracts
 * DaylightSavings from LocalDST. mapToICAP reverses this: preProcess drops two keys and folds the
 * option flags back into DockAutoOptions, each named value is encoded, and the bump thresholds are
 * packed into one 2337 entry. mapToFile writes that string to a file. Every conversion depends on
 * the tables that the constructor builds through init.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.IntellidoXCommandConstants;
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

/**
 * this class converts the BW clip Dock Config file and the Map
 */
public class BWClipDockConfigConverter {
  Logger log = Logger.getLogger("BWClipDockConfigConverter");
  /**
   * Maps config ids to display names; NameIDMap is built from the same entries with keys and
   * values swapped.
   */
  private Map<String, String> IdNameMap;
  private Map<String, String> NameIDMap;
  /**
   * Ids whose values are copied as raw text in both directions rather than decoded from, or
   * encoded to, integers.
   */
  private Set<String> stringValue;
  /**
   * Maps bump-threshold names to two-character sensor codes; codeSensorMap holds the reverse and
   * is used when decoding id 2337.
   */
  private HashMap<String, String> sensorCodeMap;
  private HashMap<String, String> codeSensorMap;

  /**
   * The input must contain id 2320, because postProcessMap passes the DockAutoOptions value to
   * Integer.valueOf, which throws on null.
   */
  public Map<String, String> parseConfigInputString(final String input) throws IOException,
      DecoderException {
    final HashMap<String, String> map = icapStringToUINameValueString(input);
    final Map<String, String> finalMap = postProcessMap(map);
    return finalMap;
  }

  /**
   * Splits on ";" and then splits each pair on "="; a pair with no "=" or with more than one "="
   * gets an empty value. Ids in IdNameMap are decoded by kind: string ids are copied, 232C goes
   * through Util.getSignedLongInC, and the rest go through AppUtil.getUnsignedIntFromByte. Ids
   * that are neither in IdNameMap nor equal to 2337 are dropped.
   */
  private HashMap<String, String> icapStringToUINameValueString(final String idAndValuePairString) {
    final HashMap<String, String> map = new HashMap<String, String>();
    // split with ";"
    final String[] idAndValuePair = idAndValuePairString.split(";");
    for (int i = 0; i < idAndValuePair.length; i++) {
      if (idAndValuePair[i] != null) {
        final String[] split = idAndValuePair[i].split("=");
        final String id = split[0];
        String value = "";
        if (split.length == 2) {
          value = split[1];
        }
        if (IdNameMap.containsKey(id)) {
          if (stringValue.contains(id)) {
            map.put(IdNameMap.get(id), value);
          } else if (id.equals("232C")) {
            // If decoding 232C fails, the error is logged and OrificeCalibrationValue is left out
            // of the result.
            try {
              map.put(IdNameMap.get(id), String.valueOf(Util.getSignedLongInC(value)));
            } catch (UnsupportedEncodingException e) {
              log.error("Error: ", e);
            } catch (DecoderException e) {
              log.error("Error: ", e);
            }
          } else {
            final String intValue = AppUtil.getUnsignedIntFromByte(value);
            map.put(IdNameMap.get(id), intValue);
          }
        } else if (id.equals("2337")) {
          // it is bumpLimit
          while (value.length() > 0) {
            // Each group is two code characters followed by two limit characters; for example
            // "0132" stores the decoded "32" under H2S_BumpThreshold. If fewer than four
            // characters are left, substring throws.
            final String sensorCode = value.substring(0, 2);
            final String limit = value.substring(2, 4);
            map.put(codeSensorMap.get(sensorCode), AppUtil.getUnsignedIntFromByte(limit));
            value = value.substring(4);
          }

        }
      }
    }
    return map;
  }

  public Map<String, String> parseDockConfigInputString(final String input) {
    return null;
  }

  /**
   * change the representation of some values here, like the DockAuto options
   * 
   * @throws DecoderException
   */
  private Map<String, String> postProcessMap(final Map<String, String> map) throws DecoderException {
    // The result is a copy, so the caller's map is not changed and keeps the raw DockAutoOptions
    // and LocalDST values.
    final Map<String, String> hashMap = new HashMap<String, String>(map);

    // change the DockAuto options
    final String dockAutoOptionsValue = map.get("DockAutoOptions");
    final String[] data = IntellidoXCommandConstants.DockAutoOperationsForBWClip;
    final int autoOptionValue = Integer.valueOf(dockAutoOptionsValue);
    final String bitMask = Util.getBitMask(autoOptionValue, data.length);
    // The result of getBitMask is treated as a comma-separated list of option indices; each option
    // whose index is listed gets "1", and every other option gets "0".
    final String[] selectedValue = bitMask.split(",");
    final List<String> list = Arrays.asList(selectedValue);
    for (int i = 0; i < data.length; i++) {
      if (list.contains(String.valueOf(i))) {
        hashMap.put(data[i], "1");
      } else {
        hashMap.put(data[i], "0");
      }
    }

    // byte 10 of LocalDST is the daylight savings value
    String localDst = map.get("LocalDST");
    if (localDst != null && localDst.length() > 0) {
      // The converted LocalDST must be at least eleven bytes long, otherwise reading index 10
      // throws.
      byte[] byteArray = ConversionUtil.toByteArray(localDst);
      hashMap.put("DaylightSavings", String.valueOf(byteArray[10]));
    }
    return hashMap;
  }

  /**
   * Changes the caller's map through preProcess. Pairs come out in HashMap iteration order, so
   * their order is not fixed. Threshold names are not in NameIDMap, so they go only into the 2337
   * entry. For example, DockPasscode "1234" produces "2325=1234;".
   */
  public String mapToICAP(final Map<String, String> map) throws ParseException {
    // some exclude
    preProcess(map);
    final StringBuffer buffer = new StringBuffer();
    final StringBuffer bumpLimitBuffer = new StringBuffer();
    // composite the bumpLimit
    for (final String key : map.keySet()) {
      final String value = map.get(key);
      if (sensorCodeMap.containsKey(key)) {
        bumpLimitBuffer.append(sensorCodeMap.get(key) + AppUtil.encodeInt(value));
      }
      final String id = NameIDMap.get(key);
      if (id != null && value != null) {
        if (stringValue.contains(id)) {
          buffer.append(id + "=" + value);
        } else {
          // A non-string id with an empty value is skipped completely, including its ";"
          // separator.
          if (value.length() > 0) {
            buffer.append(id + "=" + AppUtil.encodeInt(value));
          } else {
            continue;
          }

        }
        buffer.append(";");
      }
    }
    // The 2337 entry is written only when at least one threshold key is present, and it always
    // comes last.
    if (bumpLimitBuffer.length() > 0) {
      buffer.append("2337");
      buffer.append("=");
      buffer.append(bumpLimitBuffer.toString());
      buffer.append(";");
    }
    return buffer.toString();
  }

  /**
   * Because these two keys are removed, ids 232C and 232F are never written back even though
   * parsing produces them.
   */
  private void preProcess(final Map<String, String> map) {
    // exclude the orificeCalibrationValue
    map.remove("OrificeCalibrationValue");
    map.remove("PumpVoltage");
    // change the DockAuto options
    arrayToBitMapValue(map, IntellidoXCommandConstants.DockAutoOperationsForBWClip,
        "DockAutoOptions");

  }

  /**
   * Collects the index of each option whose value is exactly "1"; options that are absent or hold
   * any other value count as off. Util.setBitMask combines the indices, and the result replaces
   * the configId entry.
   */
  private void arrayToBitMapValue(final Map<String, String> map, final String[] array,
      final String configId) {
    final ArrayList<Integer> arrayList = new ArrayList<Integer>();
    for (int i = 0; i < array.length; i++) {
      if (map.containsKey(array[i])) {
        final String value = map.get(array[i]);
        if (value.equals("1")) {
          arrayList.add(i);
        }
      }
    }
    final int bitMaskValue = Util.setBitMask(arrayList.toArray(new Integer[0]));
    map.put(configId, String.valueOf(bitMaskValue));

  }

  public BWClipDockConfigConverter() {
    init();
  }

  /**
   * need to init all the instance variable
   */
  private void init() {
    sensorCodeMap = new HashMap<String, String>();
    sensorCodeMap.put("H2S_BumpThreshold", "01");
    sensorCodeMap.put("LowRangeH2S_BumpThreshold", "13");
    sensorCodeMap.put("SO2_BumpThreshold", "0C");
    sensorCodeMap.put("LowRangeSO2_BumpThreshold", "14");
    sensorCodeMap.put("CO_BumpThreshold", "02");
    sensorCodeMap.put("O2_BumpThreshold", "03");
    // codeSensorMap contains the reverse of sensorCodeMap
    codeSensorMap = new HashMap<String, String>();
    // The sensor codes are distinct, so the reverse map has one entry per threshold name.
    for (final String key : sensorCodeMap.keySet()) {
      codeSensorMap.put(sensorCodeMap.get(key), key);
    }
    stringValue = new HashSet<String>();
    stringValue.add("2325");
    stringValue.add("233C");
    stringValue.add("243B");
    stringValue.add("233D");
    IdNameMap = new HashMap<String, String>();
    // id 2337 (multi-sensor bump limit) is handled separately through sensorCodeMap
    IdNameMap.put("2338", "PerformExtendedBumpTest");
    IdNameMap.put("2320", "DockAutoOptions");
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
    // The id-to-name entries are one-to-one, so each name maps back to exactly one id.
    NameIDMap = new HashMap<String, String>();
    for (final String key : IdNameMap.keySet()) {
      NameIDMap.put(IdNameMap.get(key), key);
    }
  }

  /**
   * Sizes the buffer from the file length and decodes it as US-ASCII before parsing. An
   * IOException during close is ignored, so the parse result or the original exception still
   * reaches the caller.
   */
  public Map<String, String> parseConfig(final String fileName) throws Exception {
    BufferedInputStream bis = null;
    try {
      bis = new BufferedInputStream(new FileInputStream(fileName));
      final int size = (int) new File(fileName).length();
      final byte[] b = new byte[size];
      bis.read(b);
      final String input = new String(b, "US-ASCII");
      return parseConfigInputString(input);
    } finally {
      if (bis != null) {
        try {
          bis.close();
        } catch (final IOException e) {
        }
      }
    }
  }

  /**
   * Reads the file the same way as parseConfig, but passes the text to parseDockConfigInputString
   * and logs any failure on close.
   */
  public Map<String, String> parseDockConfig(final String fileName) throws Exception {
    BufferedInputStream bis = null;
    try {
      bis = new BufferedInputStream(new FileInputStream(fileName));
      final int size = (int) new File(fileName).length();
      final byte[] b = new byte[size];
      bis.read(b);
      final String input = new String(b, "US-ASCII");
      return parseDockConfigInputString(input);
    } finally {
      if (bis != null) {
        try {
          bis.close();
        } catch (final IOException e) {
          log.error("Error: ", e);
        }
      }
    }
  }

  /**
   * Builds the path from the python.output.directory property, the short text of Devices.C1 and
   * ".xcon". FileWriter replaces any existing file, and the caller's map is changed by mapToICAP.
   * Returns the path that was written.
   */
  public String mapToFile(final Map<String, String> map) throws ParseException, IOException {
    final String convertMapToDockConfigString = mapToICAP(map);
    BufferedWriter writer = null;
    final String file =
        Util.getApplicationProperties("python.output.directory") + "//" + Devices.getShortText(Devices.C1)
            + "." + "xcon";
    try {
      writer = new BufferedWriter(new FileWriter(file));
      writer.write(convertMapToDockConfigString);

    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (final IOException e) {
          log.error("Error: ", e);
        }
      }

    }
    return file;
  }

}
