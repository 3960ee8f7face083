/*
 * A number text box with an extra checkbox that marks the field as updatable; the box is ticked
 * automatically when the field loses focus and isChanged reports a difference, and only the user
 * clears it.
 */
package com.raldavo.fm.gui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class LabeledNumberTextBoxUpdatableWidget extends LabeledNumberTextBoxWidget {
    private Button updatableButton;
    
    public LabeledNumberTextBoxUpdatableWidget(String configId, Composite parent,
			String labelText, String unit, int width, int precision,
			double min, double max, boolean labelEnabled){
    	super(configId, parent, labelText, unit, width, precision, min, max, labelEnabled);
    	
		updatableButton = new Button(parent, SWT.CHECK);	  
		updatableButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		addfocusLostListener( new FocusAdapter(){
			public void focusLost(FocusEvent e) {
				if(! isChanged()) return;
				
				updatableButton.setSelection(true);
			}	
		});
    }
    
	public boolean isUpdatable(){
		return updatableButton.getSelection();
	}
}
