/*
 * Formats event-log records as the eventType label followed by a bracketed detail taken from the
 * record bytes. The bytes are hex-encoded and parsed as one number. The one-argument form shows
 * that number. The two-argument form looks up a message by a key prefix chosen from the ICAP id.
 * The three-argument form scales the number into millivolts or sensitivity figures. Bytes are read
 * in the order given; isBigendian is not consulted.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

public class BWEventRecordTypeParser extends BaseValueParser
{
	/**
	 * Label prefix for every formatted value; the boolean-only constructor leaves it unset.
	 */
	private String eventType;
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getDatalogErrorMessageResource();

	public BWEventRecordTypeParser(String eventType)
	{
		this.eventType = eventType;
	}

	public BWEventRecordTypeParser(String eventType, boolean isBigendian)
	{
		this.eventType = eventType;
		this.isBigendian = isBigendian;
	}

	public BWEventRecordTypeParser(boolean isBigendian)
	{
		this.isBigendian = isBigendian;
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue)
	{

		List<SimpleField> listRet = new ArrayList<SimpleField>();
		String retHex = new String(Hex.encodeHex(byteValue));

		// A value above 0x7FFFFFFF, or an empty array, makes parseInt throw NumberFormatException
		// to the caller.
		int decimal = Integer.parseInt(retHex, 16);

		SimpleField field = null;

		// For bytes 00 2A the decimal is 42 and the text is the label followed by [42]; a zero
		// value shows the bare label.
		if (decimal != 0)
		{
			field = new SimpleField(icapEntity.cmdName, eventType + " [" + decimal + "]");
		}
		else
		{
			field = new SimpleField(icapEntity.cmdName, eventType);
		}
		listRet.add(field);

		return listRet;
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue, String icapId)
	{
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		String retHex = new String(Hex.encodeHex(byteValue));

		int decimal = Integer.parseInt(retHex, 16);

		SimpleField field = null;

		if (icapId.equalsIgnoreCase("440A")
				|| icapId.equalsIgnoreCase("4409")
				|| icapId.equalsIgnoreCase("4407")
				|| icapId.equalsIgnoreCase("440B")
				|| icapId.equalsIgnoreCase("4411")
				|| icapId.equalsIgnoreCase("2247")
				|| icapId.equalsIgnoreCase("2248")
				|| icapId.equalsIgnoreCase("4625")
				|| icapId.equalsIgnoreCase("4626")
				|| icapId.equalsIgnoreCase("442C")
				|| icapId.equalsIgnoreCase("442A")
				|| icapId.equalsIgnoreCase("442E")
				|| icapId.equalsIgnoreCase("4404"))
		{

			// Only 440A shows the bare label for 0; the other listed ids look up
			// CalibrationSpanStart_0.
			if (icapId.equalsIgnoreCase("440A") && decimal == 0)
			{
				field = new SimpleField(icapEntity.cmdName, eventType);
			}
			else
			{
				field = new SimpleField(icapEntity.cmdName, eventType + " ["
						+ guiMsgResource.getMessage("CalibrationSpanStart_" + decimal).trim() + "]");
			}
		}
		else if (icapId.equalsIgnoreCase("4405"))
		{
			field = new SimpleField(icapEntity.cmdName, eventType + " ["
					+ guiMsgResource.getMessage("InstrumentError_" + decimal).trim() + "]");
		}
		else if (icapId.equalsIgnoreCase("4414"))
		{
			field = new SimpleField(icapEntity.cmdName, eventType + " ["
					+ guiMsgResource.getMessage("AutoShutdown_" + decimal).trim() + "]");
		}
		else if (icapId.equalsIgnoreCase("4500")
				|| icapId.equalsIgnoreCase("4501")
				|| icapId.equalsIgnoreCase("4502")
				|| icapId.equalsIgnoreCase("4503")
				|| icapId.equalsIgnoreCase("4504"))
		{
			field = new SimpleField(icapEntity.cmdName, eventType + " ["
					+ guiMsgResource.getMessage("AlarmStart_" + decimal).trim() + "]");
		}
		else if (icapId.equals("4600"))
		{
			field = new SimpleField(icapEntity.cmdName, eventType + " ["
					+ guiMsgResource.getMessage("PowerUp_" + decimal).trim() + "]");
		}

		// An id matching no branch leaves field null, and that null is still added to the list.
		listRet.add(field);
		return listRet;
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue, String icapId, String slot5SensorType)
	{
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		String retHex = new String(Hex.encodeHex(byteValue));

		int decimal = Integer.parseInt(retHex, 16);

		SimpleField field = null;

		if (icapId.equalsIgnoreCase("4525") || icapId.equalsIgnoreCase("4526") || icapId.equalsIgnoreCase("4527")
				|| icapId.equalsIgnoreCase("4528") || icapId.equalsIgnoreCase("4529"))
		{
			Double value = 0.0;
			// For 4529 the unsigned value spans 0 to 2500 mV: 32768 gives 32768*2500/65535, shown
			// as 1250.02. When slot5SensorType is given, it replaces Slot5 in the label.
			if (icapId.equalsIgnoreCase("4529"))
			{
				value = Util.getUnsignendLong(byteValue) * 2500 / 65535.0;
				String baseline = String.format("%1.2f", value);
				field = new SimpleField(icapEntity.cmdName, null != slot5SensorType ? eventType.replace("Slot5",
						slot5SensorType) + " [" + baseline + " mV]" : eventType + " [" + baseline + " mV]");
			}
			else
			{
				// Ids 4525 to 4528 read the value as signed and scale by 5000, so 13107 gives
				// 1000.00 mV.
				value = Util.getSignedLongInC(byteValue) * 5000 / 65535.0;
				String baseline = String.format("%1.2f", value);
				field = new SimpleField(icapEntity.cmdName, eventType + " [" + baseline + " mV]");
			}
		}
		else if (icapId.equalsIgnoreCase("452A") || icapId.equalsIgnoreCase("452B")
				|| icapId.equalsIgnoreCase("452C") || icapId.equalsIgnoreCase("452D")
				|| icapId.equalsIgnoreCase("452E"))
		{
			Double ratio = 0.0;
			String unit = "";
			switch (icapId)
			{
			case "452A":
				unit = "uA in ambient air";
				break;
			case "452B":
				unit = "nA/ppm";
				break;
			case "452C":
				unit = "nA/ppm";
				break;
			case "452D":
				unit = "mV/%Vol CH4";
				break;
			case "452E":
				unit = "mv/ppm";
				break;
			}

			if (icapId.equalsIgnoreCase("452E"))
			{
				// For 452E the sensitivity is inverse to the raw value: 1 gives 64000000/65535,
				// shown as 976.58, and zero gives 0.00 instead of dividing by zero.
				ratio = decimal != 0 ? (64000000.0 / (decimal * 65535.0)) : 0.0;
				String Sensitivity = String.format("%1.2f", ratio);
				field = new SimpleField(icapEntity.cmdName, null != slot5SensorType ? eventType.replace("Slot5",
						slot5SensorType) + " [" + Sensitivity + " " + unit + "]" : eventType + " [" + Sensitivity + " "
						+ unit + "]");
			}
			else if (icapId.equalsIgnoreCase("452A"))
			{
				// 452A scales by 20.9/256, so 256 reads as 20.90 uA in ambient air.
				ratio = (decimal * 20.9) / 256.00;
				String Sensitivity = String.format("%1.2f", ratio);
				field = new SimpleField(icapEntity.cmdName, eventType + " [" + Sensitivity + " " + unit + "]");
			}
			else
			{
				// 452B, 452C and 452D divide by 256, so 512 reads as 2.00.
				ratio = decimal / 256.00;
				String Sensitivity = String.format("%1.2f", ratio);
				field = new SimpleField(icapEntity.cmdName, eventType + " [" + Sensitivity + " " + unit + "]");
			}
		}
		// Ids outside both groups add a null element.
		listRet.add(field);

		return listRet;
	}
}
