/*
 * Time field followed by a check box, which is ticked on focus loss whenever isChanged reports a
 * change. Nothing here clears the box.
 */
package com.raldavo.fm.gui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class LabeledTimeUpdatableWidget extends LabeledTimeWidget{

	
	private Button updatableButton;
	
	public LabeledTimeUpdatableWidget(String configId, Composite parent, String labelText) {
		super(configId, parent, labelText);
		// Created after the parent's label and time controls, so it appears next to them in the
		// parent's layout.
		updatableButton = new Button(parent, SWT.CHECK);
		updatableButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		addFocusListener(new FocusAdapter(){

			public void focusLost(FocusEvent e) {
				if(isChanged()){
					updatableButton.setSelection(true);
				}
			}
			
		});
	}
}
