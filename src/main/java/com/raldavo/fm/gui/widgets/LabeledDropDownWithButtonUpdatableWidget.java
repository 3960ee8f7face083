/*
 * Adds an SWT check box after the inherited label, combo and Edit button, and ticks it whenever a
 * combo selection leaves the entry changed as judged by isChanged. This code never unticks the
 * box, so once set it stays set until the user clears it; isUpdatable reports its state.
 */
package com.raldavo.fm.gui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class LabeledDropDownWithButtonUpdatableWidget extends LabeledDropDownWithButtonWidget {
	private Button updatableButton;
	
	public LabeledDropDownWithButtonUpdatableWidget(String configId, Composite parent, String labelText,
			String[] values, int charLimit, String encoding) {
		super(configId, parent, labelText, values, charLimit, encoding);
		this.updatableButton = new Button(parent, SWT.CHECK);
		updatableButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		addSelectionListener(new SelectionAdapter() {			
			@Override
			public void widgetSelected(SelectionEvent event) {
				if (isChanged()){
					updatableButton.setSelection(true);
				}			
			}
		});
	}
	
	public boolean isUpdatable(){
		return updatableButton.getSelection();
	}


}
