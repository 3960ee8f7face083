/*
 * A LabeledCheckBoxWidget whose main control is a radio button that starts selected.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.listener.CheckBoxSelectionChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class RadioButtonWidget extends LabeledCheckBoxWidget {
	

	public RadioButtonWidget(String configId,Composite parent, String labelText) {
		super(configId,parent, labelText);
	}
	@Override
	public void init(){
		checkBox=new Button(parent, SWT.RADIO);
		checkBox.setText(labelText);
		checkBox.setSelection(true);
		// Gives the listener field a fresh listener built with an empty string; this override does
		// not attach it to the button itself.
		listner=new CheckBoxSelectionChangeListener("");
	}

}
