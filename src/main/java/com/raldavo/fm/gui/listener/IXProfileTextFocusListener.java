/*
 * When a profile number field loses focus, copies its trimmed text to the field with the same name
 * in the other profile.
 */
package com.raldavo.fm.gui.listener;

import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.widgets.LabeledNumberTextBoxWidget;

import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Text;

public class IXProfileTextFocusListener implements FocusListener{

	private FMGUIFactory factory;
	public IXProfileTextFocusListener(FMGUIFactory factory){
		this.factory = factory;
	}
	@Override
	public void focusGained(FocusEvent arg0) {
	}

	@Override
	public void focusLost(FocusEvent event) {
		Text updatedTextText = (Text) event.getSource();
		
		LabeledNumberTextBoxWidget syncTextBox = null;
		String id = (String) updatedTextText.getData();
		// The limit of 2 keeps underscores after the profile prefix. Any prefix other than
		// "Profile1" maps to a Profile1 partner.
		String[] split = id.split("_", 2);
		if ( split[0].equals("Profile1") ) {
			syncTextBox = (LabeledNumberTextBoxWidget)factory.getControl("Profile2_" + split[1]);
		} else {
			syncTextBox = (LabeledNumberTextBoxWidget)factory.getControl("Profile1_" + split[1]);
		}
		
		// Surrounding whitespace is dropped before the value is copied, so the partner holds the
		// trimmed text.
		syncTextBox.setValue(updatedTextText.getText().trim());
	}

}
