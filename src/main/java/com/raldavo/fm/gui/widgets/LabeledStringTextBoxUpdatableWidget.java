/*
 * Adds an SWT check box after the inherited labelled text box, and ticks it when focus leaves the
 * text while isChanged reports a difference from the value last loaded. The box is never unticked
 * automatically; isUpdatable reports its state.
 */
package com.raldavo.fm.gui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class LabeledStringTextBoxUpdatableWidget extends LabeledStringTextBoxWidget {

	private Button updatableButton;

	public LabeledStringTextBoxUpdatableWidget(String configId, Composite parent, String labelText, boolean editable, int width, int height, int textLimit, String encoding) {
		super(configId, parent, labelText, editable, width, height, textLimit, encoding);
		this.updatableButton = new Button(parent, SWT.CHECK);
		this.updatableButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				if (isChanged()) {
					LabeledStringTextBoxUpdatableWidget.this.updatableButton.setSelection(true);
				}
			}
		});
	}
	
	public boolean isUpdatable() {
		return this.updatableButton.getSelection();
	}

}
