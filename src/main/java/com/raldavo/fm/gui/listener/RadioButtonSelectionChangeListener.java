package com.raldavo.fm.gui.listener;

import com.raldavo.fm.util.FMConstants;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;

/**
 * This class is used to notify the change of a radio button selection, it will) :
 * 
 * <li>Change the background color of the radio button to FMConstants.DeviceConfigTextChangedColor
 * when it is selected and its value differs from the original value, otherwise back to
 * SWT.COLOR_WIDGET_BACKGROUND
 * 
 * <li>Set the "ValueChanged" data field of the radio button to boolean(true) or boolean(false)
 * accordingly.
 * 
 * @see FMConstants.DeviceConfigTextChangedColor
 */
public class RadioButtonSelectionChangeListener extends SelectionAdapter {

  private String originalValue;
  
  public RadioButtonSelectionChangeListener(String originalValue) {
	  
	  this.originalValue = originalValue;
  }

	/**
	 * Detect whether a data value change in the radio control, set the background
	 * color as FMConstants.DeviceConfigTextChangedColor to provide visual cue
	 */
	public void widgetSelected(SelectionEvent e) {
		Button radioControl = (Button)e.getSource();
		// The button's unkeyed data holds the value it stands for. The "ValueChanged" key below is
		// stored separately and doesn't overwrite it.
		String value=String.valueOf(radioControl.getData());
		// A button whose own value equals the original is never highlighted or flagged, whether it
		// is selected or not.
		if(!value.equals(originalValue)){
			// SWT also fires a selection event on the radio button that gets deselected, so the
			// previously highlighted button is reset in this branch.
			if(radioControl.getSelection()){
			radioControl.setBackground(FMConstants.DeviceConfigTextChangedColor);
			radioControl.setData("ValueChanged",true);
			}
			else{
			radioControl.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
			radioControl.setData("ValueChanged",false);
			}
		}
		
	}

}
