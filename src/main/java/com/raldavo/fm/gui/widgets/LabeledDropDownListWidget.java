/*
 * Fills a drop-down with the enabled correction-factor gas names, read from the same
 * "<type>_CorrectionFactors…" keys used for the correction-factor list. It then lets
 * LabeledDropDownWidget apply the stored selection to that list.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.util.AppUtil;

import java.util.ArrayList;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

public class LabeledDropDownListWidget extends LabeledDropDownWidget {

	public LabeledDropDownListWidget(String configId, Composite parent, String labelText, String[] values, int width,
			boolean indexBased) {
		super(configId, parent, labelText, values, width, indexBased, null);
	}

	@Override
	public void setValue(Map<String, String> value) {
		String type = configId.split("_")[0];
		// Keys come from the config id prefix, so "abc_X" reads "abc_CorrectionFactorsGasName".
		String[] correctionFactorsGasName = AppUtil.stringToDecodedStringArray(value.get(type + "_" + "CorrectionFactorsGasName"), "UTF-16BE");	
		String[] correctionFactorsEnabled = value.get(type + "_" + "CorrectionFactorsEnabled").split(",");
		ArrayList<String> array = new ArrayList<String>();
		for(int i=0;i<correctionFactorsGasName.length;i++){
			// Disabled gases are skipped, so positions match the enabled-only list.
			if(correctionFactorsEnabled[i].equals("1")){
				array.add(correctionFactorsGasName[i]);				
			}
		}
		dropDown.setItems(array.toArray(new String[0]));

		// The items are replaced before super.setValue runs, so the base class selects within the
		// new list.
		super.setValue(value);
	}
}
