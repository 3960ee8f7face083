/*
 * When a profile dropdown loses focus, copies its selection index to the dropdown with the same
 * name in the other profile.
 */
package com.raldavo.fm.gui.listener;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.widgets.LabeledDropDownWidget;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Combo;

public class IXProfileDropdownListener implements FocusListener {
	private FMGUIFactory factory;
	public IXProfileDropdownListener(FMGUIFactory factory){
		this.factory = factory;
	}
	@Override
	public void focusGained(FocusEvent arg0) {
	}

	@Override
	public void focusLost(FocusEvent event) {
		Combo updatedDropdown = (Combo) event.getSource();
		
		LabeledDropDownWidget syncDropdown = null;
		String id = (String) updatedDropdown.getData();
		// Only the first underscore splits, so "Profile2_Gas_Type" maps to the partner
		// "Profile1_Gas_Type".
		String[] split = id.split("_", 2);
		if ( split[0].equals("Profile1") ) {
			syncDropdown = (LabeledDropDownWidget)factory.getControl("Profile2_" + split[1]);
		} else {
			syncDropdown = (LabeledDropDownWidget)factory.getControl("Profile1_" + split[1]);
		}
		
		// The partner is changed only on focus loss, not on each selection, so both match once the
		// user leaves the field.
		syncDropdown.setSelection(updatedDropdown.getSelectionIndex());
	}

}
