/*
 * Marks a checkbox as changed whenever its checked state differs from the state it started with.
 * It colors the box and stores the outcome under the "ValueChanged" data key.
 */
package com.raldavo.fm.gui.listener;

import com.raldavo.fm.util.FMConstants;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;

public class CheckBoxSelectionChangeListener extends SelectionAdapter {
	//the Original value of "1" means Checkbox is Checked, "0" means unChecked
	private String originalValue;
	
	public CheckBoxSelectionChangeListener(String originalValue) {
		this.originalValue = originalValue;
	}
	/**
	 * With a null original value, neither "1" nor "0" ever matches, so every selection is flagged
	 * as changed.
	 */
	public CheckBoxSelectionChangeListener() {
		this(null);
	}
	
	public String getOriginalValue(){
		return originalValue;
	}
	public void resetOriginalValue(String originalValue){
		this.originalValue = originalValue;
	}
	public void widgetSelected(SelectionEvent event) {
		Button checkBoxToValidate = (Button) event.getSource();
		
		String currentValue = checkBoxToValidate.getSelection() ? "1" : "0";
		// For example, with an original of "1", unchecking gives "0", so the box gets the changed
		// color and ValueChanged=true. Checking it again restores the default background.
		if (currentValue.equals(originalValue) ) {
			//if original status is "Checked", don't change background to gray (COLOR_WIDGET_BACKGROUND instead of SystemColor2)
			checkBoxToValidate.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			checkBoxToValidate.setData("ValueChanged", false);
		} else {
			checkBoxToValidate.setBackground(FMConstants.DeviceConfigTextChangedColor);
			checkBoxToValidate.setData("ValueChanged", true);
		}
	}
}
