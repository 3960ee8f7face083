/*
 * Colors a dropdown's text to show whether its current text differs from the value it started
 * with.
 */
package com.raldavo.fm.gui.listener;

import com.raldavo.fm.util.FMConstants;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

public class LabeledDropdownSelectionChangeListener extends SelectionAdapter
{
	private String originalValue;
	
	public LabeledDropdownSelectionChangeListener(String originalValue)
	{
		this.originalValue = originalValue;
	}
	
	public void widgetSelected(SelectionEvent event)
	{
		Combo dropdownToValidate = (Combo)event.getSource();
		String text = dropdownToValidate.getText();
		// With no original value the color is never changed.
		if (originalValue != null) {
			// The check compares the displayed text, not the selection index, so the original must
			// be given as the item text.
			if (!text.equals(originalValue) ) {
				dropdownToValidate.setForeground(FMConstants.DeviceConfigTextChangedColor); 
			}
			else {
				dropdownToValidate.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor); 
			}
		}
	}
}
