/*
 * A checkbox that carries its own caption as button text, instead of a separate Label placed
 * before it as in ReverseLabeledCheckBoxWidget, with the same inverted value mapping.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.listener.CheckBoxSelectionChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ReverseCheckBoxWidget extends ReverseLabeledCheckBoxWidget {

	public ReverseCheckBoxWidget(String configId, Composite parent,
			String labelText) {
		super(configId, parent, labelText);
	}

	public ReverseCheckBoxWidget(String configId, Composite parent,
			String labelText, int horizontalAlignment, int horizontalIndent,
			int width) {
		super(configId, parent, labelText, horizontalAlignment, horizontalIndent, width);
	}
	
	/**
	 * Runs from the base constructor after all fields are set. The box defaults to left alignment,
	 * and configId is not stored as widget data here, so getData returns null until
	 * addSelectionListener is called.
	 */
	@Override
	protected void init() {
		checkBox = new Button(this.parent, SWT.CHECK);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		if (horizontalAlignment > 0) {
			gridData.horizontalAlignment = horizontalAlignment;
		} else {
			gridData.horizontalAlignment = SWT.BEGINNING;
		}
		if (horizontalIndent > 0) {
			gridData.horizontalIndent = horizontalIndent;
		}
		if (width > 0) {
			gridData.widthHint = width;
		}
		checkBox.setLayoutData(gridData);
		if (labelText.length() > 0) {
			checkBox.setText(labelText);
		}
		listner = new CheckBoxSelectionChangeListener("0");
		checkBox.addSelectionListener(listner);
	}
}
