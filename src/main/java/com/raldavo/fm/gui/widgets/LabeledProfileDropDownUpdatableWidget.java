/*
 * Adds a check box after the inherited profile drop-down and a selection listener that ticks it
 * whenever isChanged reports a difference from the original. The listener never clears the tick,
 * so the box stays ticked after a change is undone until the user or code clears it. isUpdatable
 * exposes the tick to callers.
 */
package com.raldavo.fm.gui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Profile drop-down widget with an extra check box that gets
 * ticked once the selection differs from the original value
 */
public class LabeledProfileDropDownUpdatableWidget extends LabeledProfileDropDownWidget {

	private Button updatableButton;
	
	public LabeledProfileDropDownUpdatableWidget(String prefix, Composite parent,
			String labelText, String[] options, int width) {
		// Passes a null option mapping to the full constructor.
		this(prefix, parent, labelText, options, width, null);
	}

	public LabeledProfileDropDownUpdatableWidget(String prefix, Composite parent,
			String labelText, String[] options, int width, int[] optionMapping) {
		super(prefix, parent, labelText, options, width, optionMapping);
		updatableButton = new Button(parent, SWT.CHECK);
		updatableButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Only ticks the box; a selection that matches the original again leaves the
				// earlier tick in place.
				if(isChanged()) {
					updatableButton.setSelection(true);
				} 
			}
		});
	}
	
	public boolean isUpdatable() {
		return this.updatableButton.getSelection();
	}
}
