/*
 * Converts between a map of UI field names to plain values and the device's semicolon-separated
 * command string, encrypting and decrypting that string with the system key from SecurityModel. A
 * static block builds two tables keyed by command code, one for general settings and one for
 * per-sensor settings, plus two mirror tables keyed by UI name. Encoding looks fields up by UI
 * name; decoding looks them up by command code. Each table entry carries a value parser that
 * converts one field in both directions. The time zone and DST flag given to the constructor are
 * appended as two extra commands at the end of every encoded string.
 */
package com.raldavo.parser;

import com.raldavo.fm.device.communication.WVRCommandConstants;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.util.CyberSecurityUtil;
import com.raldavo.fm.util.Util;
import com.raldavo.parser.value.BWBoolTypeParser;
import com.raldavo.parser.value.BWConfigProtectionKeyParser;
import com.raldavo.parser.value.BWRawParser;
import com.raldavo.parser.value.BWSL100xTypeParser;
import com.raldavo.parser.value.BWSL5xTypeParser;
import com.raldavo.parser.value.BWUCTypeParser;
import com.raldavo.parser.value.BWUL100xTypeParser;
import com.raldavo.parser.value.BWUL5xTypeParser;
import com.raldavo.parser.value.BWUS100xTypeParser;
import com.raldavo.parser.value.BWUSTypeParser;
import com.raldavo.parser.value.ICAPCmdEntity;
import com.raldavo.parser.value.SimpleField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;

public class WVRConfigParser extends BaseConfigParser {
	/**
	 * Keyed by command code. It is read when decoding device strings and is the source for
	 * uiNameCMD.
	 */
	private static Map<String, ICAPCmdEntity> configCMD = new HashMap<String, ICAPCmdEntity>();
	/**
	 * Holds the same entries as configCMD, re-keyed by cmdName so that encoding can find a command
	 * from a UI field name. It is filled after configCMD, at the end of the static block.
	 */
	private static Map<String, ICAPCmdEntity> uiNameCMD = new HashMap<String, ICAPCmdEntity>();
	/**
	 * Per-sensor entries keyed by sensor class ID followed by a command suffix, so each sensor
	 * gets its own copy of every setting.
	 */
	private static Map<String, ICAPCmdEntity> sensorCMD = new HashMap<String, ICAPCmdEntity>();
	/**
	 * Holds the sensorCMD entries re-keyed by UI names of the form gasName_Setting; for example, a
	 * gas named LEL gives LEL_CalInterval.
	 */
	private static Map<String, ICAPCmdEntity> uiSensorCMD = new HashMap<String, ICAPCmdEntity>();

	/**
	 * When this is non-null, both encoding methods append two extra commands. When it is null, the
	 * output holds only the input fields.
	 */
	private String timeZone = null;
	private boolean enableDST = false;

	static Logger log = Logger.getLogger("WVRConfigParser");

	static {
		// Each entry pairs a command code with the UI name used in input maps and a parser that
		// converts between the plain value and its hex text.
		ICAPCmdEntity cmdEntity = new ICAPCmdEntity(WVRCommandConstants.StealthMode, "EnableStealthMode", 1,
				new BWBoolTypeParser());
		configCMD.put(WVRCommandConstants.StealthMode, cmdEntity);

		cmdEntity = new ICAPCmdEntity(WVRCommandConstants.TravelMode, "EnableTravelMode", 1, new BWBoolTypeParser());
		configCMD.put(WVRCommandConstants.TravelMode, cmdEntity);

		cmdEntity = new ICAPCmdEntity(WVRCommandConstants.AlarmLatch, "EnableAlarmLatch", 1, new BWBoolTypeParser());
		configCMD.put(WVRCommandConstants.AlarmLatch, cmdEntity);

		cmdEntity = new ICAPCmdEntity(WVRCommandConstants.AVVActivationTime, "AVVTime", 2, new BWUSTypeParser());
		configCMD.put(WVRCommandConstants.AVVActivationTime, cmdEntity);

		// This entry is registered so that its code can be decoded, but both encoders skip it. The
		// constructor's time zone is written under code 243B instead.
		cmdEntity = new ICAPCmdEntity(WVRCommandConstants.UTCDatetime, "Timezone", 2, new BWRawParser());
		configCMD.put(WVRCommandConstants.UTCDatetime, cmdEntity);

		cmdEntity = new ICAPCmdEntity(WVRCommandConstants.DaylightSaving, "DaylightSavings", 1, new BWBoolTypeParser());
		configCMD.put(WVRCommandConstants.DaylightSaving, cmdEntity);

		cmdEntity = new ICAPCmdEntity(WVRCommandConstants.ProtectionKey, "ConfigProtectionKey", 16,
				new BWConfigProtectionKeyParser());
		configCMD.put(WVRCommandConstants.ProtectionKey, cmdEntity);

		String configUIID = null;

		// Builds one set of entries per sensor class. The key of sensorClassIDs prefixes each
		// command code, and its mapped gas name prefixes each UI name.
		for (String sensor : WVRCommandConstants.sensorClassIDs.keySet()) {
			String gasName = WVRCommandConstants.sensorClassIDs.get(sensor);

			configUIID = gasName + "_" + "DisableSensor";
			cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.SensorDisabled, configUIID, 1,
					new BWBoolTypeParser());
			sensorCMD.put(sensor + WVRCommandConstants.SensorDisabled, cmdEntity);

			configUIID = gasName + "_" + "CalInterval";
			cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.CalInterval, configUIID, 2, new BWUSTypeParser());
			sensorCMD.put(sensor + WVRCommandConstants.CalInterval, cmdEntity);

			configUIID = gasName + "_" + "BumpInterval";
			cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.BumpTestInterval, configUIID, 2,
					new BWUSTypeParser());
			sensorCMD.put(sensor + WVRCommandConstants.BumpTestInterval, cmdEntity);

			configUIID = gasName + "_" + "StelInterval";
			cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.STELInterval, configUIID, 2, new BWUSTypeParser());
			sensorCMD.put(sensor + WVRCommandConstants.STELInterval, cmdEntity);

			configUIID = gasName + "_" + "BumpTestThreshold";
			cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.BumpTestThreshold, configUIID, 1,
					new BWUCTypeParser());
			sensorCMD.put(sensor + WVRCommandConstants.BumpTestThreshold, cmdEntity);

			configUIID = gasName + "_" + "EnableDisplayDecimal";
			cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.DisplayDecimal, configUIID, 1,
					new BWBoolTypeParser());
			sensorCMD.put(sensor + WVRCommandConstants.DisplayDecimal, cmdEntity);

			// Set points and span gas use a different parser for the gas named LEL than for every
			// other gas. The command codes and UI names are the same in both branches.
			if (gasName.equals("LEL")) {
				configUIID = gasName + "_" + "Alarm2SetPoint";
				cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.HighAlarm, configUIID, 4, new BWUL5xTypeParser());
				sensorCMD.put(sensor + WVRCommandConstants.HighAlarm, cmdEntity);

				configUIID = gasName + "_" + "Alarm1SetPoint";
				cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.LowAlarm, configUIID, 4, new BWUL5xTypeParser());
				sensorCMD.put(sensor + WVRCommandConstants.LowAlarm, cmdEntity);

				configUIID = gasName + "_" + "TWASetPoint";
				cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.TWAAlarm, configUIID, 4, new BWUL5xTypeParser());
				sensorCMD.put(sensor + WVRCommandConstants.TWAAlarm, cmdEntity);

				configUIID = gasName + "_" + "STELSetPoint";
				cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.STELAlarm, configUIID, 4, new BWUL5xTypeParser());
				sensorCMD.put(sensor + WVRCommandConstants.STELAlarm, cmdEntity);

				configUIID = gasName + "_" + "CalGasConcentration";
				cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.SpanGas, configUIID, 4, new BWSL5xTypeParser());
				sensorCMD.put(sensor + WVRCommandConstants.SpanGas, cmdEntity);
			} else {
				configUIID = gasName + "_" + "Alarm2SetPoint";
				cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.HighAlarm, configUIID, 4,
						new BWUL100xTypeParser());
				sensorCMD.put(sensor + WVRCommandConstants.HighAlarm, cmdEntity);

				configUIID = gasName + "_" + "Alarm1SetPoint";
				cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.LowAlarm, configUIID, 4,
						new BWUL100xTypeParser());
				sensorCMD.put(sensor + WVRCommandConstants.LowAlarm, cmdEntity);

				configUIID = gasName + "_" + "TWASetPoint";
				cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.TWAAlarm, configUIID, 4,
						new BWUL100xTypeParser());
				sensorCMD.put(sensor + WVRCommandConstants.TWAAlarm, cmdEntity);

				configUIID = gasName + "_" + "STELSetPoint";
				cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.STELAlarm, configUIID, 4,
						new BWUL100xTypeParser());
				sensorCMD.put(sensor + WVRCommandConstants.STELAlarm, cmdEntity);

				configUIID = gasName + "_" + "CalGasConcentration";
				cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.SpanGas, configUIID, 4, new BWSL100xTypeParser());
				sensorCMD.put(sensor + WVRCommandConstants.SpanGas, cmdEntity);
			}

			// These three entries are added for every sensor, not only LEL.
			configUIID = gasName + "_" + "LELbyVolumeEnable";
			cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.LELByVolEnable, configUIID, 1,
					new BWBoolTypeParser());
			sensorCMD.put(sensor + WVRCommandConstants.LELByVolEnable, cmdEntity);

			configUIID = gasName + "_" + "LELByVolumeFactor";
			cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.LELByVolumeConversionFactor, configUIID, 2,
					new BWUS100xTypeParser());
			sensorCMD.put(sensor + WVRCommandConstants.LELByVolumeConversionFactor, cmdEntity);

			configUIID = gasName + "_" + "CSAOverSpan";
			cmdEntity = new ICAPCmdEntity(sensor + WVRCommandConstants.CSAOverSpan, configUIID, 1, new BWBoolTypeParser());
			sensorCMD.put(sensor + WVRCommandConstants.CSAOverSpan, cmdEntity);
		}

		// Runs last so that it sees every configCMD entry. If two entries shared a cmdName, only
		// one of them would stay reachable by UI name.
		for (String cmd : configCMD.keySet()) {
			uiNameCMD.put(configCMD.get(cmd).cmdName, configCMD.get(cmd));
		}

		for (String cmd : sensorCMD.keySet()) {
			uiSensorCMD.put(sensorCMD.get(cmd).cmdName, sensorCMD.get(cmd));
		}
	}

	public WVRConfigParser() {

	}

	public WVRConfigParser(String timeZone, boolean enableDST) {
		this.timeZone = timeZone;
		this.enableDST = enableDST;
	}

	/**
	 * Builds the same command string as getICAPHexStringConfiguration and returns it encrypted as
	 * raw bytes. Returns an empty array when no system key is available.
	 */
	public byte[] getICAPEncryptedBytesConfiguration(Map<String, String> input) {
		StringBuffer buffer = new StringBuffer(256);
		// Fields are emitted in the input map's iteration order. General settings are checked
		// before sensor settings, and names found in neither UI table are ignored.
		for (String uiName : input.keySet()) {
			String plainValue = input.get(uiName);
			if (uiNameCMD.containsKey(uiName)) {
				String cmd = uiNameCMD.get(uiName).icapCmd;
				if (cmd.equals(WVRCommandConstants.UTCDatetime))
					continue;
				String value = uiNameCMD.get(uiName).parser.getHexStringFromValue(plainValue);
				// A null from the parser drops the field entirely rather than writing an empty
				// value.
				if (value != null) {
					buffer.append(cmd);
					buffer.append("=");
					buffer.append(value);
					buffer.append(";");
				}
			} else if (uiSensorCMD.containsKey(uiName)) {
				String cmd = uiSensorCMD.get(uiName).icapCmd;
				String value = uiSensorCMD.get(uiName).parser.getHexStringFromValue(plainValue);
				if (value != null) {
					buffer.append(cmd);
					buffer.append("=");
					buffer.append(value);
					buffer.append(";");
				}
			}
		}

		// Example: with a time zone set and enableDST true, this appends 243B=<result of
		// Util.getUTCDST>; and then the DaylightSaving code followed by =01;.
		if (timeZone != null) {
			buffer.append("243B");
			buffer.append("=");
			buffer.append(Util.getUTCDST(timeZone, enableDST));
			buffer.append(";");

			buffer.append(WVRCommandConstants.DaylightSaving);
			buffer.append("=");
			if (enableDST)
				buffer.append("01");
			else
				buffer.append("00");
			buffer.append(";");
		}
		String configRet = buffer.toString();

		String hexString;
		hexString = configRet;
		// Without a key nothing is encrypted, and the caller gets a zero-length array, so the
		// built string is not returned.
		byte[] sysKey = SecurityModel.getWolverineSysBytesKey();
		if (sysKey != null) {
			byte[] byConfig = CyberSecurityUtil.encrypt(sysKey, configRet.getBytes());
			// The hex form is used only for the console message. A failure here is logged, and the
			// encrypted bytes are still returned.
			try {
				hexString = new String(Hex.encode(byConfig), "US-ASCII").toUpperCase();
			} catch (Exception e) {
				log.error(e);
			}
			System.out.println("Encrypted Bytes to configuration file:" + hexString);
			return byConfig;
		}

		return (new byte[0]);

	}

	/**
	 * Follows the same encoding path but returns text: the fixed tag followed by upper-case hex of
	 * the ciphertext, or by the plain command string when no key exists.
	 */
	@Override
	public String getICAPHexStringConfiguration(Map<String, String> input) {
		StringBuffer buffer = new StringBuffer(256);
		for (String uiName : input.keySet()) {
			String plainValue = input.get(uiName);
			if (uiNameCMD.containsKey(uiName)) {
				String cmd = uiNameCMD.get(uiName).icapCmd;
				if (cmd.equals(WVRCommandConstants.UTCDatetime))
					continue;
				String value = uiNameCMD.get(uiName).parser.getHexStringFromValue(plainValue);
				if (value != null) {
					buffer.append(cmd);
					buffer.append("=");
					buffer.append(value);
					buffer.append(";");
				}
			} else if (uiSensorCMD.containsKey(uiName)) {
				String cmd = uiSensorCMD.get(uiName).icapCmd;
				String value = uiSensorCMD.get(uiName).parser.getHexStringFromValue(plainValue);
				if (value != null) {
					buffer.append(cmd);
					buffer.append("=");
					buffer.append(value);
					buffer.append(";");
				}
			}
		}

		// Appends the same trailing time commands as the byte encoder, under the same condition.
		if (timeZone != null) {
			buffer.append("243B");
			buffer.append("=");
			buffer.append(Util.getUTCDST(timeZone, enableDST));
			buffer.append(";");

			buffer.append(WVRCommandConstants.DaylightSaving);
			buffer.append("=");
			if (enableDST)
				buffer.append("01");
			else
				buffer.append("00");
			buffer.append(";");
		}
		String configRet = buffer.toString();

		String hexString;
		hexString = configRet;
		byte[] sysKey = SecurityModel.getWolverineSysBytesKey();
		if (sysKey != null) {
			byte[] byConfig = CyberSecurityUtil.encrypt(sysKey, configRet.getBytes());
			try {
				hexString = new String(Hex.encode(byConfig), "US-ASCII").toUpperCase();
			} catch (Exception e) {
				log.error(e);
			}
			System.out.println("Encrypted Bytes to configuration file:" + hexString);
		}

		// The tag ends with '>', which the String decoder uses to find where the payload starts.
		return "<CONFIG USER  >" + hexString;
	}

	/**
	 * Decrypts raw bytes read from a configuration file and maps each recognised command back to
	 * UI-named values.
	 */
	public Map<String, String> getConfigurationFromICAPHexString(byte[] input) {
		Map<String, String> mapRet = new HashMap<String, String>();
		String strInput = "";
		String hexString;
		// Null input, a missing key or a decryption failure all yield an empty map.
		if (input == null) {
			log.info("WVR configuration input is null");
			return mapRet;
		}

		try {
			// This hex text is produced only for the console message; decoding works on the
			// original bytes.
			hexString = new String(Hex.encode(input), "US-ASCII").toUpperCase();
			System.out.println("Encrypted Bytes from configuration file:" + hexString);
		} catch (Exception e) {
			log.error(e);
		}

		byte[] sysKey = SecurityModel.getWolverineSysBytesKey();
		if (sysKey != null) {
			try {
				byte[] decrypedByte = CyberSecurityUtil.decrypt(sysKey, input);
				strInput = new String(decrypedByte);
			} catch (Exception e) {
				log.error(e);
				return mapRet;
			}
		} else {
			log.info("Key is null");
			return mapRet;
		}
		// The decrypted text is split into cmd=value pairs. Pieces without exactly two parts are
		// skipped: "2310=" splits to one element, and "a=b=c" splits to three. Codes are
		// upper-cased before lookup, so lower-case hex letters still match.
		String[] configs = strInput.split(";");
		if (configs == null)
			return mapRet;
		for (String config : configs) {
			// Each pair is parsed inside its own try block, so one bad value is logged and the
			// remaining pairs still load.
			try {
				String[] cmdValue = config.split("=");
				if (cmdValue.length == 2) {
					String cmd = cmdValue[0].toUpperCase();
					String value = cmdValue[1];
					if (configCMD.containsKey(cmd)) {
						if (cmd.equals(WVRCommandConstants.EndTime)) {

						} else if (cmd.equals(WVRCommandConstants.StartTime)) {

						}
						List<SimpleField> listRet = configCMD.get(cmd).parser.getValueFromHexString(value);

						// A parser may return several fields for one command. A later command
						// overwrites any earlier field with the same name.
						for (SimpleField field : listRet) {
							mapRet.put(field.name, field.value);
						}
					} else if (sensorCMD.containsKey(cmd)) {
						List<SimpleField> listRet = sensorCMD.get(cmd).parser.getValueFromHexString(value);
						for (SimpleField field : listRet) {
							mapRet.put(field.name, field.value);
						}
					}
				}
			} catch (Exception e) {
				log.error(e);
			}
		}

		return mapRet;
	}

	/**
	 * Removes everything up to the first '>', which strips the tag written by
	 * getICAPHexStringConfiguration. Input without '>' is kept whole, because indexOf returns -1
	 * and substring(0) follows.
	 */
	@Override
	public Map<String, String> getConfigurationFromICAPHexString(String input) {
		Map<String, String> mapRet = new HashMap<String, String>();
		input = input.substring(input.indexOf(">") + 1);
		byte[] sysKey = SecurityModel.getWolverineSysBytesKey();
		// With no key, the text is parsed as plain commands, which matches the unencrypted output
		// of the encoder. A hex or decryption error returns an empty map.
		if (sysKey != null) {
			try {
				byte[] decrypedByte = CyberSecurityUtil.decrypt(sysKey, Hex.decode(input));
				input = new String(decrypedByte);
			} catch (Exception e) {
				log.error(e);
				return mapRet;
			}
		}
		String[] configs = input.split(";");
		if (configs == null)
			return mapRet;
		// Unlike the byte variant, this loop has no per-pair try block, so a parser exception
		// propagates to the caller.
		for (String config : configs) {
			String[] cmdValue = config.split("=");
			if (cmdValue.length == 2) {
				String cmd = cmdValue[0].toUpperCase();
				String value = cmdValue[1];
				if (configCMD.containsKey(cmd)) {
					if (cmd.equals(WVRCommandConstants.EndTime)) {

					} else if (cmd.equals(WVRCommandConstants.StartTime)) {

					}
					List<SimpleField> listRet = configCMD.get(cmd).parser.getValueFromHexString(value);

					for (SimpleField field : listRet) {
						mapRet.put(field.name, field.value);
					}
				} else if (sensorCMD.containsKey(cmd)) {
					List<SimpleField> listRet = sensorCMD.get(cmd).parser.getValueFromHexString(value);
					for (SimpleField field : listRet) {
						mapRet.put(field.name, field.value);
					}
				}
			}
		}

		return mapRet;
	}
}
