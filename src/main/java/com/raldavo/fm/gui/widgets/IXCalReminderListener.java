/*
 * Focus-lost handler shared by the calibration reminder and interval boxes. When either box loses
 * focus, a reminder larger than the interval is lowered to match it; for example, interval 30 and
 * reminder 45 leaves both at 30.
 */
package com.raldavo.fm.gui.widgets;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class IXCalReminderListener extends FocusAdapter {
	private final LabeledNumberTextBoxWidget calReminderTextBox;
	private final LabeledNumberTextBoxWidget calIntervalTextBox;

	public IXCalReminderListener(LabeledNumberTextBoxWidget calReminderTextBox, LabeledNumberTextBoxWidget calIntervalTextBox) {
		this.calReminderTextBox = calReminderTextBox;
		this.calIntervalTextBox = calIntervalTextBox;
	}

	public void focusLost(FocusEvent arg0) {
		
		Double calInterval = this.calIntervalTextBox.getDoubleValue();
		Double calReminder = this.calReminderTextBox.getDoubleValue();
		
		if(calReminder > calInterval){
			this.calReminderTextBox.setValue(calInterval);
		}
	}
}
