/*
 * Warns when a low alarm value conflicts with its high alarm value, then restores the field to the
 * text it had when it gained focus. Subclasses decide what counts as a conflict.
 */
package com.raldavo.fm.gui.listener;

import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnitForBronco;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

public abstract class LowHighAlarmSwapListenerForBronco extends FocusAdapter {
	// Set while the warning box is open, so focus changes it causes are ignored
	private static boolean isMessageBoxShown;

	private ResourceLocator dialogMsgResource = MessageResourceFactory
			.getDialogMessageResource();
	/**
	 * Trimmed text captured in focusGained, and the value the field is reset to after a warning.
	 */
	private String originalValue;
	protected MCLabelledSpinnerWUnitForBronco lowAlarmControl;
	protected MCLabelledSpinnerWUnitForBronco highAlarmControl;
	
	public LowHighAlarmSwapListenerForBronco(
			MCLabelledSpinnerWUnitForBronco lowAlarmControl,
			MCLabelledSpinnerWUnitForBronco highAlarmControl) {
		this.lowAlarmControl = lowAlarmControl;
		this.highAlarmControl = highAlarmControl;
	}

	public void focusLost(FocusEvent event) {
		if (isMessageBoxShown) {
			return;
		}
		Text textToValidate = (Text) event.getSource();
		
		if (showLowAlarmGreaterThanHighAlarmWarning()) {
			MessageBox messageBox = new MessageBox(textToValidate.getShell());
			messageBox.setMessage(dialogMsgResource
					.getMessage("LowAlarmGreaterThanHighAlarmWarning"));
			// The flag is set before the blocking open() call, because opening the modal box can
			// itself take focus from a field and fire focusLost again.
			isMessageBoxShown = true;
			messageBox.open();
			// The field is reset only after the user has dismissed the box.
			textToValidate.setText(originalValue);

			isMessageBoxShown = false;
		}
	}

	//Low alarm cannot be higher than High Alarm Value
	public abstract boolean showLowAlarmGreaterThanHighAlarmWarning();

	public void focusGained(FocusEvent event) {
		Text textToValidate = (Text) event.getSource();
		originalValue = textToValidate.getText().trim();
	}
}
