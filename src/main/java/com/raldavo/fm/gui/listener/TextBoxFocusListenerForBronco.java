/*
 * Validates a Text widget's contents when it loses focus and marks whether the value differs from
 * a remembered original. Each constructor picks a validator, using the O2 variant when an excluded
 * range is given. focusLost runs the validator, applies any corrected text, then sets the
 * foreground color and a "ValueChanged" data flag. On a validation failure it reports the error,
 * restores a value and puts focus back in the box. resetOriginal moves the baseline used for that
 * comparison.
 */
package com.raldavo.fm.gui.listener;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.validator.DeviceConfigurationO2ValidatorForBronco;
import com.raldavo.fm.gui.validator.DeviceConfigurationValidatorForBronco;
import com.raldavo.fm.util.FMConstants;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Text;

public class TextBoxFocusListenerForBronco extends FocusAdapter {

	private DeviceConfigurationValidatorForBronco validator;
	private String originalValue;

	public TextBoxFocusListenerForBronco(String name, double min, double max, int precision, String originalValue) {
		validator = new DeviceConfigurationValidatorForBronco(name, min, max, precision);
		this.originalValue = originalValue;
	}

	public TextBoxFocusListenerForBronco(String name, double min, double max, int precision, String originalValue, boolean isAlarm) {
		validator = new DeviceConfigurationValidatorForBronco(name, min, max, precision, isAlarm);
		this.originalValue = originalValue;
	}

	public TextBoxFocusListenerForBronco(String name, double min, double max, double excludeMin, double excludeMax, int precision, String originalValue) {
		validator = new DeviceConfigurationO2ValidatorForBronco(name, min, max, excludeMin, excludeMax, precision);
		this.originalValue = originalValue;
	}

	public TextBoxFocusListenerForBronco(String name, double min, double max, double excludeMin, double excludeMax, int precision, String originalValue, boolean isAlarm) {
		validator = new DeviceConfigurationO2ValidatorForBronco(name, min, max, excludeMin, excludeMax, precision, isAlarm);
		this.originalValue = originalValue;
	}

	@Override
	public void focusLost(FocusEvent arg0) {
		Text source = (Text) arg0.getSource();
		String value = source.getText();
		try {
			// validate returns replacement text, or null when the input stands as typed; it throws
			// on rejected input.
			String resetValue = validator.validate(value);
			if (resetValue != null) {
				source.setText(resetValue);
			}
			// The comparison runs after any reset, so a value corrected back to the original
			// counts as unchanged.
			if (!source.getText().equals(originalValue)) {
				source.setForeground(FMConstants.DeviceConfigTextChangedColor);
				source.setData("ValueChanged", true);
			} else {
				source.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
				source.setData("ValueChanged", false);
			}
		} catch (FMApplicationException e) {
			ApplicationExceptionHandler.handle(source.getShell(), e);
			try {
				// Revalidating the original decides what to restore: if the original also fails,
				// the text comes from that second exception's data.
				validator.validate(originalValue);
				// For a precision error the text comes from the first exception's data rather than
				// from the original.
				if (e.getKey().equals("WrongPrecision")) {
					source.setText(e.getData());
				} else {
					source.setText(originalValue);
				}
			} catch (FMApplicationException e1) {
				source.setText(e1.getData());
			}
			// Focus returns to the box so the user corrects the value before moving on.
			source.setFocus();
		}
	}

	public void resetOriginal(String originalValue) {
		this.originalValue = originalValue;
	}
}
