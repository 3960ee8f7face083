/*
 * Shows one profile's alarm set points as one row per gas: a gas label followed by four number
 * boxes for alarm 1, alarm 2, TWA and STEL, all added to the same parent. Default values come from
 * a library read from PID_CorrectionFactors.BWT and keyed by gas name. setValue parses
 * comma-separated set points from a config map, stores them in that library for each enabled gas,
 * then calls refresh to rebuild the rows and setTargetGas to highlight one. getValue joins the box
 * values back into comma strings. The row arrays stay null until the first refresh, so
 * resetToDefault must not run before it.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class PIDAlarmSetpointsWidget implements NameValuePairModel {
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();
	private Composite parent;

	/**
	 * Parallel arrays indexed by gas row; refresh gives all five of them the same length as the
	 * gas list.
	 */
	private LabeledNumberTextBoxWidget[] alarm1Box;
	private LabeledNumberTextBoxWidget[] alarm2Box;
	private LabeledNumberTextBoxWidget[] twaBox;
	private LabeledNumberTextBoxWidget[] stelBox;
	private Label[] gasBox;
	private String configId;

	/**
	 * Gas name to a five-slot array: slots 1 to 4 hold alarm 1, alarm 2, TWA and STEL, and slot 0
	 * is not read here.
	 */
	private Map<String, String[]> alarmLibrary;
	private LabeledDropDownWidget alarm1Type;
	private LabeledDropDownWidget alarm2Type;

	public PIDAlarmSetpointsWidget(String configId, Composite parent,
			LabeledDropDownWidget alarmType1Dropdown, LabeledDropDownWidget alarmType2Dropdown) {
		this.configId = configId;

		this.parent = parent;
		alarm1Type = alarmType1Dropdown;
		alarm2Type = alarmType2Dropdown;

		String dataDir = Util.getApplicationProperties("config.data.device");
		alarmLibrary = Util.readNVFileWithMultipleValues(dataDir + "/PID_CorrectionFactors.BWT");
	}

	public Map<String, String> getValue() {
		// configId must have at least two "_" parts; for "A_B_C" the prefix is "A_B_", giving keys
		// such as "A_B_Alarm1SetPoint".
		String[] split = configId.split("_");
		Map<String, String> map = new HashMap<String, String>();

		String prefix = split[0] + "_" + split[1] + "_";
		map.put(prefix + "Alarm1SetPoint", getAlarms(alarm1Box));
		map.put(prefix + "Alarm2SetPoint", getAlarms(alarm2Box));
		map.put(prefix + "TWASetPoint", getAlarms(twaBox));
		map.put(prefix + "STELSetPoint", getAlarms(stelBox));
		return map;
	}

	/**
	 * Each box was built with this widget's configId, so its value is looked up under that key;
	 * boxes holding 5.0 and 10.0 give "5.0,10.0", and a null array gives "".
	 */
	private String getAlarms(LabeledNumberTextBoxWidget[] widget) {
		StringBuffer buffer = new StringBuffer();
		if (widget != null) {
			for (int i = 0; i < widget.length; i++) {
				buffer.append(widget[i].getValue().get(configId));
				if (i < widget.length - 1) {
					buffer.append(",");
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Rereads the library file, so entries that setValue stored are replaced by the file's values;
	 * only the two alarm boxes get their enabled state set, and it is off when the dropdown shows
	 * the localized "Disabled" text.
	 */
	public void resetToDefault() {
		String dataDir = Util.getApplicationProperties("config.data.device");
		alarmLibrary = Util.readNVFileWithMultipleValues(dataDir + "/PID_CorrectionFactors.BWT");
		boolean alarm1Enabled = !alarm1Type.getSelectedText().equals(
				guiMsgResource.getMessage("Disabled"));
		boolean alarm2Enabled = !alarm2Type.getSelectedText().equals(
				guiMsgResource.getMessage("Disabled"));
		for (int i = 0; i < gasBox.length; i++) {
			String[] alarms = alarmLibrary.get(gasBox[i].getText().trim());
			// A gas missing from the library gets "0.0" in every slot, so all four boxes show
			// zero.
			if (alarms == null) {
				alarms = new String[5];
				for (int j = 0; j < alarms.length; j++) {
					alarms[j] = "0.0";
				}
			}
			alarm1Box[i].setValue(Double.valueOf(alarms[1]).doubleValue());
			alarm1Box[i].setEnable(alarm1Enabled);
			alarm2Box[i].setValue(Double.valueOf(alarms[2]).doubleValue());
			alarm2Box[i].setEnable(alarm2Enabled);
			twaBox[i].setValue(Double.valueOf(alarms[3]).doubleValue());
			stelBox[i].setValue(Double.valueOf(alarms[4]).doubleValue());
		}
	}

	/**
	 * Old rows are disposed before new ones are created, because each new row appends five more
	 * controls to the parent's grid.
	 */
	public void refresh(ArrayList<String> gasList) {
		if (gasBox != null) {
			for (int i = 0; i < gasBox.length; i++) {
				if (gasBox[i] != null) {
					gasBox[i].dispose();
					alarm1Box[i].dispose();
					alarm2Box[i].dispose();
					twaBox[i].dispose();
					stelBox[i].dispose();
				}
			}
		}

		alarm1Box = new LabeledNumberTextBoxWidget[gasList.size()];
		alarm2Box = new LabeledNumberTextBoxWidget[gasList.size()];
		twaBox = new LabeledNumberTextBoxWidget[gasList.size()];
		stelBox = new LabeledNumberTextBoxWidget[gasList.size()];
		gasBox = new Label[gasList.size()];
		boolean alarm1Enabled = !alarm1Type.getSelectedText().equals(
				guiMsgResource.getMessage("Disabled"));
		boolean alarm2Enabled = !alarm2Type.getSelectedText().equals(
				guiMsgResource.getMessage("Disabled"));
		for (int i = 0; i < gasList.size(); i++) {
			gasBox[i] = new Label(parent, SWT.NONE);
			String gas = gasList.get(i);
			gasBox[i].setText(gas);
			gasBox[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			String[] alarms = alarmLibrary.get(gas);
			if (alarms == null) {
				alarms = new String[5];
				for (int j = 0; j < alarms.length; j++) {
					alarms[j] = "0.0";
				}
			}
			// Every box gets the range 0.1 to 1000.0 and is filled from the library row, or from
			// zeros when the gas is unknown.
			alarm1Box[i] = new LabeledNumberTextBoxWidget(configId, parent, "Alarm 1", "ppm", 34, 1,
					Double.valueOf(0.1D), Double.valueOf(1000.0D), false);
			alarm1Box[i].setValue(Double.valueOf(alarms[1]).doubleValue());
			alarm1Box[i].setEnable(alarm1Enabled);
			alarm2Box[i] = new LabeledNumberTextBoxWidget(configId, parent, "Alarm 2", "ppm", 34, 1,
					Double.valueOf(0.1D), Double.valueOf(1000.0D), false);
			alarm2Box[i].setValue(Double.valueOf(alarms[2]).doubleValue());
			alarm2Box[i].setEnable(alarm2Enabled);
			twaBox[i] = new LabeledNumberTextBoxWidget(configId, parent, "TWA alarm", "ppm", 34, 1,
					Double.valueOf(0.1D), Double.valueOf(1000.0D), false);
			twaBox[i].setValue(Double.valueOf(alarms[3]).doubleValue());
			stelBox[i] = new LabeledNumberTextBoxWidget(configId, parent, "STEL alarm", "ppm", 34, 1,
					Double.valueOf(0.1D), Double.valueOf(1000.0D), false);
			stelBox[i].setValue(Double.valueOf(alarms[4]).doubleValue());
		}
		// The parent and its two ancestors are packed so that their sizes follow the new number of
		// rows.
		parent.pack();
		parent.getParent().pack();
		parent.getParent().getParent().pack();
	}

	/**
	 * For configId "A_B_C", id is "A_B_" and commonId is "B_"; nothing happens unless both the gas
	 * names and Alarm1SetPoint are present, and the Enabled, Alarm2, TWA, STEL and TargetGas keys
	 * must then also be present.
	 */
	public void setValue(Map<String, String> value) {
		String[] split = configId.split("_");
		String id = split[0] + "_" + split[1] + "_";
		String commonId = split[1] + "_";

		String gasNamesString = value.get(commonId + "CorrectionFactorsGasName");
		String alarm1String = value.get(id + "Alarm1SetPoint");
		if ((gasNamesString != null) && (alarm1String != null)) {
			String[] gasNames = AppUtil.stringToDecodedStringArray(value.get(commonId
					+ "CorrectionFactorsGasName"), "UTF-16BE");
			String[] enabledList = value.get(commonId + "CorrectionFactorsEnabled").split(",");
			String[] alarm1 = alarm1String.split(",");
			String[] alarm2 = value.get(id + "Alarm2SetPoint").split(",");
			String[] twa = value.get(id + "TWASetPoint").split(",");
			String[] stel = value.get(id + "STELSetPoint").split(",");

			ArrayList<String> gasList = new ArrayList<String>();
			// Index i is shared by the names and every set-point list; enabled flags "1,0,1" keep
			// only gases 0 and 2, so the row order follows the enabled gases.
			for (int i = 0; i < enabledList.length; i++) {
				if (enabledList[i].equals("1")) {
					gasList.add(gasNames[i]);
					String[] alarms = new String[5];
					alarms[1] = alarm1[i];
					alarms[2] = alarm2[i];
					alarms[3] = twa[i];
					alarms[4] = stel[i];
					alarmLibrary.put(gasNames[i], alarms);
				}
			}
			refresh(gasList);
			// TargetGas is used as an index into the rebuilt rows, not into the full gas-name
			// list.
			setTargetGas(Integer.valueOf(value.get(commonId + "TargetGas")).intValue());
		}
	}

	/**
	 * alarmNumber 1 selects the alarm 1 boxes and any other number selects the alarm 2 boxes;
	 * nothing happens before the first refresh.
	 */
	public void enableAlarm(boolean enabled, int alarmNumber) {
		if (alarm1Box == null) {
			return;
		}
		if (alarmNumber == 1) {
			for (int i = 0; i < alarm1Box.length; i++) {
				alarm1Box[i].setEnable(enabled);
			}
		} else {
			for (int i = 0; i < alarm2Box.length; i++) {
				alarm2Box[i].setEnable(enabled);
			}
		}
	}

	public void setEnable(boolean enabled, String enablerConfigId) {
	}

	/**
	 * An index at or past the row count, or a call before refresh, is ignored; every label is
	 * reset to the default font, then only the selected row gets the heading font.
	 */
	public void setTargetGas(int selectionIndex) {
		if ((gasBox == null) || (gasBox.length <= selectionIndex)) {
			return;
		}
		for (int i = 0; i < gasBox.length; i++) {
			gasBox[i].setFont(null);
			gasBox[i].redraw();
		}
		gasBox[selectionIndex].setFont(FMGUIFactory.getIXHeadingFont(parent));
		gasBox[selectionIndex].redraw();
		parent.redraw();
		parent.pack();
		parent.getParent().redraw();
		parent.getParent().pack();
	}

	public boolean isChanged() {
		return false;
	}
}
