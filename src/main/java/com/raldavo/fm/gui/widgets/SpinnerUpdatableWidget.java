/*
 * Extends the labeled spinner with a checkbox placed after it in the same parent. The checkbox is
 * ticked automatically when the spinner loses focus with a changed value.
 */
package com.raldavo.fm.gui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class SpinnerUpdatableWidget extends LabeledSpinnerWidget {
    private Button updatableButton;
    public SpinnerUpdatableWidget(String configId,
            Composite parent, int min, int max, int precision, int width) {
        // Defaults to beginning alignment with zero indent and zero span.
        this(configId, parent, min,max, precision, width, GridData.BEGINNING, 0,0);
    }
    
    public SpinnerUpdatableWidget(String configId,
            Composite parent, int min, int max, int precision, int width, int horizontalAlignment,  int horizontalIndent , int horizontalSpan  ) {
        super(configId, parent, min,max, precision, width, horizontalAlignment, horizontalIndent, horizontalSpan);
        updatableButton = new Button(parent, SWT.CHECK);
        updatableButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
        addFocusListener(new FocusAdapter(){
            public void focusLost(FocusEvent event){
               // Only sets the tick, never clears it.
               if(isChanged()){
                   updatableButton.setSelection(true);
               }
            }
        });
    }
}
