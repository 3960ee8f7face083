/*
 * Maps dock settings between UI field names and an unencrypted, semicolon-separated string of
 * cmd=value pairs. A static block registers each fixed command code with its UI name and parser,
 * then copies the table into uiNameCMD keyed by UI name. Encoding looks fields up by name, and
 * decoding looks them up by code.
 */
package com.raldavo.parser;

import com.raldavo.fm.device.communication.WVRCommandConstants;
import com.raldavo.parser.value.BWBoolTypeParser;
import com.raldavo.parser.value.BWDockBumpLimitPerGasParser;
import com.raldavo.parser.value.BWDockLocalDSTParser;
import com.raldavo.parser.value.BWPassocdeProtectedOptionsParser;
import com.raldavo.parser.value.BWRawValueParser;
import com.raldavo.parser.value.BWSLTypeParser;
import com.raldavo.parser.value.BWULTypeParser;
import com.raldavo.parser.value.BWWVRDockAutoOptionsParser;
import com.raldavo.parser.value.ICAPCmdEntity;
import com.raldavo.parser.value.SimpleField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WVRDockConfigParser extends BaseConfigParser {
	/**
	 * Keyed by command code and used for decoding. uiNameCMD is derived from this table once it is
	 * complete.
	 */
	private static Map<String, ICAPCmdEntity> configCMD = new HashMap<String, ICAPCmdEntity>();
	private static Map<String, ICAPCmdEntity> uiNameCMD = new HashMap<String, ICAPCmdEntity>();

	static {
		// Decoding upper-cases codes before lookup, so codes containing letters must be registered
		// in upper case, as 232C and 233D are.
		ICAPCmdEntity cmdEntity = new ICAPCmdEntity("2320", "DockAutoOptions", 1,
				new BWWVRDockAutoOptionsParser());
		configCMD.put("2320", cmdEntity);

		cmdEntity = new ICAPCmdEntity("2338", "PerformExtendedBumpTest", 1,
				new BWBoolTypeParser());
		configCMD.put("2338", cmdEntity);

		cmdEntity = new ICAPCmdEntity("2322", "PasscodeProtectedOptions", 1,
				new BWPassocdeProtectedOptionsParser());
		configCMD.put("2322", cmdEntity);

		cmdEntity = new ICAPCmdEntity("2324", "DockOperations", 1, new BWULTypeParser());
		configCMD.put("2324", cmdEntity);

		cmdEntity = new ICAPCmdEntity("2325", "DockPasscode", 1, new BWRawValueParser());
		configCMD.put("2325", cmdEntity);

		cmdEntity = new ICAPCmdEntity("232C", "OrificeCalibrationValue", 1, new BWSLTypeParser());
		configCMD.put("232C", cmdEntity);

		cmdEntity = new ICAPCmdEntity("232F", "PumpVoltage", 1, new BWULTypeParser());
		configCMD.put("232F", cmdEntity);

		cmdEntity = new ICAPCmdEntity("233C", "LocalDST", 1, new BWDockLocalDSTParser());
		configCMD.put("233C", cmdEntity);

		// WVRConfigParser writes its Util.getUTCDST result under this same code, and here it is
		// read back as raw text.
		cmdEntity = new ICAPCmdEntity("243B", "UTCDST", 1, new BWRawValueParser());
		configCMD.put("243B", cmdEntity);

		cmdEntity = new ICAPCmdEntity("233D", "Timezone", 1, new BWRawValueParser());
		configCMD.put("233D", cmdEntity);

		cmdEntity = new ICAPCmdEntity("233A", "UTCOffsetInMins", 1, new BWULTypeParser());
		configCMD.put("233A", cmdEntity);

		cmdEntity = new ICAPCmdEntity("2326", "Language", 1, new BWULTypeParser());
		configCMD.put("2326", cmdEntity);

		cmdEntity = new ICAPCmdEntity("2337", "", 1, new BWDockBumpLimitPerGasParser());
		configCMD.put("2337", cmdEntity);

		for (String cmd : configCMD.keySet()) {
			uiNameCMD.put(configCMD.get(cmd).cmdName, configCMD.get(cmd));
		}
	}

	/**
	 * Writes every field whose name is in uiNameCMD as cmd=value. Unlike WVRConfigParser, this
	 * adds no time zone suffix, no encryption and no tag.
	 */
	@Override
	public String getICAPHexStringConfiguration(Map<String, String> input) {
		StringBuffer buffer = new StringBuffer(256);
		// Output order follows the input map's iteration, and unknown names are ignored.
		for (String uiName : input.keySet()) {
			String plainValue = input.get(uiName);
			if (uiNameCMD.containsKey(uiName)) {
				String cmd = uiNameCMD.get(uiName).icapCmd;
				if (cmd.equals(WVRCommandConstants.UTCDatetime))
					continue;
				String value = uiNameCMD.get(uiName).parser.getHexStringFromValue(plainValue);
				buffer.append(cmd);
				buffer.append("=");
				buffer.append(value);
				buffer.append(";");
			} else if (uiName.equals("DaylightSavings")) {

			}
		}

		return buffer.toString();
	}

	@Override
	public Map<String, String> getConfigurationFromICAPHexString(String input) {
		Map<String, String> mapRet = new HashMap<String, String>();

		// Each cmd=value piece is decoded by its parser; unknown codes and pieces that do not
		// split into exactly two parts are ignored. Example: "232f=1A" upper-cases to 232F and
		// goes to the PumpVoltage parser.
		String[] configs = input.split(";");
		for (String config : configs) {
			String[] cmdValue = config.split("=");
			if (cmdValue.length == 2) {
				String cmd = cmdValue[0].toUpperCase();
				String value = cmdValue[1];
				if (configCMD.containsKey(cmd)) {
					List<SimpleField> listRet = configCMD.get(cmd).parser.getValueFromHexString(value);
					// Fields from later pieces overwrite earlier fields with the same name.
					for (SimpleField field : listRet) {
						mapRet.put(field.name, field.value);
					}
				}
			}
		}

		return mapRet;
	}
}
