/*
 * An IP address box with an extra checkbox that marks the field as updatable; the box is ticked
 * automatically when any octet loses focus and the address differs from the last loaded value.
 */
package com.raldavo.fm.gui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class LabeledIPAddressBoxUpdatableWidget extends LabeledIPAddressBoxWidget {
    private Button updatableButton;
    
    public LabeledIPAddressBoxUpdatableWidget(String configId, Composite parent, String labelText, boolean isMask){
    	super(configId, parent, labelText, isMask);
    	
		updatableButton = new Button(parent, SWT.CHECK);	  
		updatableButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		// The listener only ever ticks the box; unticking is left to the user.
		addFocusListener( new FocusAdapter(){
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
