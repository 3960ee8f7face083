/*
 * Guards a pair of low and high alarm text fields. On focus gain it remembers the trimmed text; on
 * focus loss a subclass check decides whether to show a warning dialog and then restore that text.
 * Subclasses supply the comparison, reading the two spinner controls held here.
 */
package com.raldavo.fm.gui.listener;

import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnit;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

public abstract class LowHighAlarmSwapListener extends FocusAdapter {

	protected MCLabelledSpinnerWUnit lowAlarmControl;
	protected MCLabelledSpinnerWUnit highAlarmControl;
	/**
	 * Shared by all instances, so while one dialog is open, focus changes in any of these
	 * listeners skip the check.
	 */
	private static boolean isMessageBoxShown = false;

	private String originalValue;

	private ResourceLocator dialogMsgResource = MessageResourceFactory
			.getDialogMessageResource();

	public LowHighAlarmSwapListener(MCLabelledSpinnerWUnit lowAlarmControl,
			MCLabelledSpinnerWUnit highAlarmControl) {

		this.lowAlarmControl = lowAlarmControl;
		this.highAlarmControl = highAlarmControl;
	}

	public void focusLost(FocusEvent e) {
		if (!isMessageBoxShown) {
			Text textBox = (Text) e.getSource();

			if (showLowAlarmGreaterThanHighAlarmWarning()) {

				MessageBox dialog = new MessageBox(textBox.getShell());
				dialog.setMessage(dialogMsgResource
						.getMessage("LowAlarmGreaterThanHighAlarmWarning"));

				isMessageBoxShown = true;
				dialog.open();

				// Reverts the edit to the text captured in focusGained, so focusGained must have
				// run first for the same field.
				textBox.setText(originalValue);
				isMessageBoxShown = false;
			}
		}
	}

	/**
	 * if focus is lost on low alarm swap control and its value is greater than
	 * high alarm control, then show a warning msg
	 * 
	 * @return true to show warning msg
	 */
	public abstract boolean showLowAlarmGreaterThanHighAlarmWarning();

	@Override
	public void focusGained(FocusEvent e) {

		Text textBox = (Text) e.getSource();
		originalValue = textBox.getText().trim();
	}

}
