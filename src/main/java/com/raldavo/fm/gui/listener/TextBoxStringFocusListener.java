/*
 * Marks a Text widget as changed or unchanged on focus loss by comparing its text to a fixed
 * original, without any validation.
 */
package com.raldavo.fm.gui.listener;

import com.raldavo.fm.util.FMConstants;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Text;

public class TextBoxStringFocusListener extends FocusAdapter {
	private String originalValue;
	private Color foreground;

	public TextBoxStringFocusListener(String originalValue) {
		this.originalValue = originalValue;
	}

	@Override
	public void focusLost(FocusEvent arg0) {
		Text source = (Text) arg0.getSource();

		// The widget's own color is captured on the first focus loss and reused whenever the text
		// matches the original again.
		if (foreground == null)
			foreground = source.getForeground();

		if (!source.getText().equals(originalValue)) {
			source.setForeground(FMConstants.DeviceConfigTextChangedColor);
			source.setData("ValueChanged", true);
		} else {
			source.setForeground(foreground);
			source.setData("ValueChanged", false);
		}
	}
}
