/*
 * Lists correction-factor gases in a combo as "name (value)" and pairs it with an Edit button that
 * opens IXCorrectionFactorSelectionDialog. The combo's data holds the backing List of {name,
 * value} rows, which getSelectedGas, getValue, refresh and the dialog all use, and the item texts
 * are rebuilt from those rows. setValue(Map) decodes UTF-16BE hex names, comma-separated values
 * and enable flags and keeps the enabled rows only. getValue encodes the rows back into the same
 * keys plus a "<type>_TargetGas" selection index. isChanged always reports false, and
 * setEnable(boolean, String) does nothing.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.gui.event.EventListener;
import com.raldavo.fm.gui.tableview.dialogs.IXCorrectionFactorSelectionDialog;
import com.raldavo.fm.util.AppUtil;
import com.raldavo.fm.util.Util;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class LabeledCorrectionFactorDropDownWithButtonWidget implements NameValuePairModel {
	Logger log = Logger.getLogger("LabeledCorrectionFactorDropDownWithButtonWidget");
	private Composite parent;
	private Combo dropDown;
	private Button button;
	private String configId;
	private String labelText;
	/**
	 * Gas name to value map handed to the dialog; refresh replaces it.
	 */
	private Map<String, String> library;
	/**
	 * Holds a single listener, so addEventListener replaces any earlier one.
	 */
	private EventListener eventListener;
	protected int charLimit;

	public LabeledCorrectionFactorDropDownWithButtonWidget(String configId, Composite parent, String labelText,
			Map<String, String> library, int charLimit) {
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
		this.library = library;
		this.charLimit = charLimit;
		init();
	}

	public void addEventListener(EventListener listener) {
		this.eventListener = listener;
	}

	public void addSelectionListener(SelectionAdapter adapter) {
		dropDown.addSelectionListener(adapter);
	}

	private Map<String, String> formatNumbers(Map<String, String> map) {
		LinkedHashMap<String, String> formattedMap = new LinkedHashMap<String, String>();
		for (String key : map.keySet()) {
			// A LinkedHashMap keeps the input order while Util.showPrecision rounds each value to
			// two decimals.
			formattedMap.put(key, Util.showPrecision(map.get(key), 2));
		}
		return formattedMap;
	}

	private String[] formatNumbers(String[] values) {
		String[] formattedString = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			// For example "1.5" becomes "1.50" in the default locale; an unparsable entry throws
			// NumberFormatException from Float.valueOf.
			formattedString[i] = new Formatter().format("%.2f", Float.valueOf(values[i])).toString();
		}
		return formattedString;
	}

	public String getConfigId() {
		return configId;
	}

	public String getSelectedGas() {
		int index = dropDown.getSelectionIndex();
		List<String[]> data = (List<String[]>) dropDown.getData();
		String gasName = "";
		// An empty row list returns "" instead of indexing into it.
		if(data.size()>0){
			gasName = data.get(index)[0];
		}
		return gasName;
	}

	public int getSelectionIndex() {
		return dropDown.getSelectionIndex();
	}

	private String[] getStringOutofNumbers(String[] formattedString) {
		String[] values = new String[formattedString.length];
		for (int i = 0; i < formattedString.length; i++) {
			// Each entry is expected as "number text" separated by a space; split[1] must exist.
			String[] split = formattedString[i].split(" ");
			try {
				values[i] = Util.getStringWithoutPrecision(split[0], 2) + " " + split[1];
			} catch (ParseException e) {
				log.error("Error: ",e);
			}
		}
		return values;
	}

	@Override
	public Map<String, String> getValue() {
		HashMap<String, String> map = new HashMap<String, String>();
		List<String[]> temp = (List<String[]>) this.dropDown.getData();
		String[] gasNames = new String[temp.size()];
		String[] gasValues = new String[temp.size()];

		// Values were formatted in the default locale, so parsing them with the default-locale
		// NumberFormat reads them back; for example "1.50" becomes 1.5f and then "1.5".
		NumberFormat format = NumberFormat.getInstance();
		for (int i = 0; i < temp.size(); i++) {
			gasNames[i] = temp.get(i)[0];
			try {
				gasValues[i] = String.valueOf(format.parse(temp.get(i)[1]).floatValue());
			} catch (ParseException e) {
				// On a parse failure that slot stays null in the joined values.
				log.error("Error: ",e);
			}
		}

		try {
			// Gas names are stored as a hex string of their UTF-16BE bytes, the same form setValue
			// decodes.
			map.put(configId + "GasName", AppUtil.arrayToHexEncodedString(gasNames, "UTF-16BE"));
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ",e);
		}

		map.put(configId + "Values", AppUtil.joinValue(gasValues));

		// Ten enable flags: the first temp.size() are "1" and the rest "0", so three rows give
		// 1,1,1,0,0,0,0,0,0,0 and at most ten rows fit.
		String[] gasList = new String[10];
		for (int i = 0; i < gasList.length; i++) {
			gasList[i] = "0";
		}

		for (int i = 0; i < temp.size(); i++) {
			gasList[i] = "1";
		}

		map.put(configId + "Enabled", AppUtil.joinValue(gasList));
		// The prefix before the first underscore is shared, so "abc_Factors" writes
		// "abc_TargetGas".
		String type = configId.split("_")[0];
		map.put(type + "_" + "TargetGas", String.valueOf(this.dropDown.getSelectionIndex()));
		return map;
	}

	private void init() {
		Label label = new Label(parent, SWT.NONE);
		label.setText(labelText);
		label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));

		dropDown = new Combo(parent, SWT.READ_ONLY);
		// Starts with an empty list so getSelectedGas and getValue can cast and size it before any
		// load.
		dropDown.setData(new ArrayList<String[]>());
		dropDown.select(0);
		dropDown.setVisibleItemCount(10);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.END;
		gridData.widthHint = 100;
		dropDown.setLayoutData(gridData);

		button = new Button(parent, SWT.NONE);
		button.setText("Edit");
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IXCorrectionFactorSelectionDialog dialog = new IXCorrectionFactorSelectionDialog(parent.getShell(), SWT.APPLICATION_MODAL,
						(List<String[]>) dropDown.getData(), library, charLimit);

				// The dialog gets the live row list and library; a null result leaves the combo
				// untouched.
				Object returnValue = dialog.open();
				if (returnValue != null) {
					if (eventListener != null)
						eventListener.notify(returnValue);
					// The listener is told first; setValue(Object) then rebuilds the items while
					// keeping the selected gas by name, and the Selection event lets other
					// listeners react.
					setValue(returnValue);
					dropDown.notifyListeners(SWT.Selection, null);
				}
			}
		});
	}
	
	/**
	 * Rows whose name is in the new map get their value replaced in place, then the items are
	 * rebuilt. Replaced values are shown as given, without reformatting.
	 */
	protected void refresh(Map<String, String> values){
		this.library = values;
		List<String[]> temp = (List<String[]>) dropDown.getData();
		for(String[] t : temp){
			if(values.containsKey(t[0])){
				t[1] = values.get(t[0]);
			}
		}
		setValue(temp);
	}

	public void setEnable(boolean enable) {
		dropDown.setEnabled(enable);
		button.setEnabled(enable);
	}

	@Override
	public void setValue(Map<String, String> value) {
		String correctionFactorGasNames = value.get(configId + "GasName");
		String correctionFactorValues = value.get(configId + "Values");

		if (correctionFactorGasNames != null && correctionFactorValues != null) {
			String[] gasNames = AppUtil.stringToDecodedStringArray(value.get(configId + "GasName"), "UTF-16BE");
			String[] gasValues = formatNumbers(correctionFactorValues.split(","));
			// The Enabled key must be present whenever names and values are, with at least one
			// flag per name.
			String[] enabled = value.get(configId + "Enabled").split(",");

			List<String> array = new ArrayList<String>();
			List<String[]> temp = new ArrayList<String[]>();
			for (int i = 0; i < gasNames.length; i++) {
				// Disabled slots are dropped from both lists, so a combo position and a row index
				// always refer to the same gas.
				if (enabled[i].equals("1")) {
					array.add(gasNames[i] + " (" + gasValues[i] + ")");
					temp.add(new String[] { gasNames[i], gasValues[i] });
				}
			}
			dropDown.setItems(array.toArray(new String[0]));

			String type = configId.split("_")[0];
			String targetGas = value.get(type + "_" + "TargetGas");

			// SWT's Combo.select ignores out-of-range indices, so a stale TargetGas leaves item 0
			// selected.
			dropDown.select(0);
			if (targetGas != null)
				dropDown.select(Integer.valueOf(targetGas));

			// The data is replaced before Selection fires, so listeners read rows that match the
			// new items.
			dropDown.setData(temp);
			dropDown.notifyListeners(SWT.Selection, null);
		}
	}
	
	public void setValue(Object object) {
		List<String[]> table = (List<String[]>) object;
		// The selected name is read before the rows are replaced; if it is absent from the new
		// table, position 0 is selected, and with duplicate names the last match wins.
		String targetGas = getSelectedGas();
		int tempIndex = 0;
		
		List<String> array = new ArrayList<String>();
		for(int i=0;i<table.size();i++){
			array.add(table.get(i)[0] + " (" + table.get(i)[1] + ")");
			if(targetGas.equals(table.get(i)[0])){
				tempIndex = i;
			}
		}
		dropDown.setItems(array.toArray(new String[0]));
		dropDown.setData(object);
		dropDown.select(tempIndex);
	}

	@Override
	public void setEnable(boolean enabled, String enablerConfigId) {
	}

	/**
	 * Empties both the items and the data and gives the listener an empty list; no Selection event
	 * is fired.
	 */
	public void clear() {
		dropDown.removeAll();
		dropDown.setData(new ArrayList<String[]>());
		if (eventListener != null)
			eventListener.notify(new ArrayList<String[]>());
	}

	public void setSelection(int index) {
		dropDown.select(index);
	}

	public boolean isChanged() {
		return false;
	}
}
