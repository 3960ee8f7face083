/*
 * A radio-button variant of LabeledCheckBoxWidget that adds a separate check box saying whether
 * the item is updatable.
 */
package com.raldavo.fm.gui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class RadioButtonUpdatableWidget extends LabeledCheckBoxWidget {
	private Button updatableButton;

	public RadioButtonUpdatableWidget(String configId,Composite parent, String labelText) {
		super(configId,parent, labelText);
		// An empty label is placed in the parent between the inherited controls and the update
		// check box.
		new Label(parent, SWT.NONE);
		
		updatableButton=new Button(parent, SWT.CHECK);
		updatableButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
	}
	/**
	 * Creates the main control as a radio button that starts selected.
	 */
	@Override
	public void init(){
		checkBox=new Button(parent, SWT.RADIO);
		checkBox.setText(labelText);
		checkBox.setSelection(true);
	}
	/**
	 * Reports the extra check box, not the radio selection.
	 */
	public boolean isUpdatable(){
		return updatableButton.getSelection();
	}
}
