/*
 * Keeps a checkbox in Profile1 in step with the one of the same name in Profile2, and the other
 * way round. It looks up the partner by its id.
 */
package com.raldavo.fm.gui.listener;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.widgets.LabeledCheckBoxWidget;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class IXProfileCheckboxSelectionListener extends SelectionAdapter {


	private FMGUIFactory factory;
	public IXProfileCheckboxSelectionListener(FMGUIFactory factory){
		this.factory = factory;
	}
	public void widgetDefaultSelected(SelectionEvent event) {
	}

	public void widgetSelected(SelectionEvent event) {
		Button updatedCheckBox = (Button) event.getSource();
		
		if (event.data != null) { //if we programatically made a change, forget about it ...
			return;
		}
		
		LabeledCheckBoxWidget syncCheckBox = null;
		String id = (String) updatedCheckBox.getData();
		// The limit of 2 keeps the rest of the id whole. For example, "Profile1_Alarm_Low" splits
		// into "Profile1" and "Alarm_Low", and the partner is "Profile2_Alarm_Low".
		String[] split = id.split("_", 2);
		// Any prefix other than "Profile1" is treated as Profile2, so its partner is looked up in
		// Profile1.
		if ( split[0].equals("Profile1") ) {
			syncCheckBox = (LabeledCheckBoxWidget)factory.getControl("Profile2_" + split[1]);
		} else {
			syncCheckBox = (LabeledCheckBoxWidget)factory.getControl("Profile1_" + split[1]);
		}
		
		syncCheckBox.setValue(updatedCheckBox.getSelection());
	}
}
