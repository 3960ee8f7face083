/*
 * Adds a check box after the drop-down that becomes checked when focus leaves the drop-down while
 * its value differs from the loaded one. isUpdatable reports that box, which the user can also
 * toggle by hand.
 */
package com.raldavo.fm.gui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class LabeledDropDownUpdatableWidget extends LabeledDropDownWidget {

	private Button updatableButton;

	public LabeledDropDownUpdatableWidget(String configId, Composite parent, String labelText, String[] values,
			int width, boolean indexBased) {
		super(configId, parent, labelText, values, width, indexBased);
		// Created after the super constructor, so it follows the drop-down in the parent's layout
		// order.
		updatableButton = new Button(parent, SWT.CHECK);
		updatableButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		addfocusLostListener(new FocusAdapter(){
			@Override
			public void focusLost(FocusEvent e) {
				// Only ever checks the box; nothing here unchecks it when the value returns to the
				// original.
				if(isChanged()){
					updatableButton.setSelection(true);
				}
			}
		});
	}

	public boolean isUpdatable() {
		return updatableButton.getSelection();
	}
}
