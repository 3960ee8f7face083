/*
 * Overrides init to build a bare SWT check button, applying the inherited alignment, indent, width
 * and label settings and attaching a CheckBoxSelectionChangeListener created with "0".
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.listener.CheckBoxSelectionChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class CheckBoxWidget extends LabeledCheckBoxWidget{

	public CheckBoxWidget(String configId, Composite parent,
			String labelText) {
		super(configId, parent, labelText);
	}

	public CheckBoxWidget(String configId, Composite parent, String labelText, int horizontalAlignment,
			int horizontalIndent, int width) {
		super(configId,parent,labelText,horizontalAlignment,horizontalIndent,width);
	}
	
	protected void init() {
		checkBox =  new Button(parent, SWT.CHECK);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		// Zero or negative settings fall back to defaults: left alignment, no indent and no width
		// hint. An empty label leaves the button text unset.
		if(horizontalAlignment > 0)
			gridData.horizontalAlignment = horizontalAlignment;
		else
			gridData.horizontalAlignment = SWT.BEGINNING;
		if(horizontalIndent > 0)
			gridData.horizontalIndent = horizontalIndent;
		if(width > 0)
			gridData.widthHint = width;
		checkBox.setLayoutData(gridData);
		if(labelText.length() > 0){
			checkBox.setText(labelText);
		}
		
		listner = new CheckBoxSelectionChangeListener("0");
		checkBox.addSelectionListener(listner); 
	}

}
