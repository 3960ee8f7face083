/*
 * Expands a bit-flag word into one field per WVR dock auto-operation label, named by that label
 * and valued "1" or "0". Raw bytes go through the base class instead and yield a single hex field.
 */
package com.raldavo.parser.value;

import com.raldavo.fm.device.communication.IntellidoXCommandConstants;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BWWVRDockAutoOptionsParser extends BaseValueParser{

	@Override
	public List<SimpleField> getValueFromBytes(byte[] byteValue) {
		return super.getValueFromBytes(byteValue);
	}
	
	@Override
	public List<SimpleField> getValueFromHexString(String hexValue) {
		List<SimpleField> listRet = new ArrayList<SimpleField>();
		String intValue = AppUtil.getUnsignedIntFromByte(hexValue);
		String[] data = IntellidoXCommandConstants.DockAutoOperationsForWVR;
		
		// The mask text is split on commas, and each label's position is looked up in it as a
		// string, so index i maps to the i-th label. A non-integer intValue throws
		// NumberFormatException out of this method.
		String bitMask = Util.getBitMask(Integer.valueOf(intValue).intValue(),data.length);
		List<String> list =Arrays.asList(bitMask.split(","));
		for (int i = 0; i < data.length; i++) {
			SimpleField field = new SimpleField(data[i], "0");
			if (list.contains(String.valueOf(i))) {
				field.value="1";
			}
			listRet.add(field);
		}
		return listRet;
	}

	@Override
	public List<SimpleField> getValueFromBytes(byte[] value, String strICAP, String slot5SensorType) {
		return null;
	}
}
