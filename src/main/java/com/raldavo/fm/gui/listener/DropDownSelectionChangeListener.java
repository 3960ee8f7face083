/*
 * Marks a combo box as edited when its selection changes, by comparing the chosen option's value
 * as a string with the value given at construction and setting the combo's foreground colour and
 * "ValueChanged" flag to match.
 */
package com.raldavo.fm.gui.listener;

import com.raldavo.fm.gui.xmlconfig.widgets.OptionDescriptor;
import com.raldavo.fm.util.FMConstants;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

public class DropDownSelectionChangeListener extends SelectionAdapter {

	private String originalValue;
	
	
	public DropDownSelectionChangeListener(String originalValue) {
		this.originalValue = originalValue;
	  }
	
	public void widgetSelected(SelectionEvent e) {

		 Combo combo = (Combo)e.getSource();
		 // The combo's data must hold the option descriptors in item order, since the selection
		 // index picks from this array.
		 OptionDescriptor[] optionsList = (OptionDescriptor[])combo.getData();
		 int index = combo.getSelectionIndex();
		 
		 if(!String.valueOf(optionsList[index].optionValue).equals(originalValue)){
			 
			combo.setForeground(FMConstants.DeviceConfigTextChangedColor);
			combo.setData("ValueChanged", true);
		}
		else{
			combo.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
			combo.setData("ValueChanged", false);
		}
	}
	
}
