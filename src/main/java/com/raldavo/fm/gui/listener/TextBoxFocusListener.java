/*
 * Validates a text field when it loses focus and marks whether its text differs from the original
 * value. On a validation error it resets the field and keeps focus there. The constructor chosen
 * decides the validator.
 */
package com.raldavo.fm.gui.listener;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.validator.DeviceConfigurationO2Validator;
import com.raldavo.fm.gui.validator.DeviceConfigurationValidator;
import com.raldavo.fm.util.FMConstants;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.widgets.Text;

public class TextBoxFocusListener extends FocusAdapter
{
	private DeviceConfigurationValidator validator;
	private String originalValue;
	
	public TextBoxFocusListener(String name, int min, int max, int precision, String originalValue)
	{
		this.validator = new DeviceConfigurationValidator(name, min, max, precision);
		this.originalValue = originalValue;
	}
	
	public TextBoxFocusListener(String name, int min, int max, int precision, String originalValue, boolean isAlarm)
	{
		this.validator = new DeviceConfigurationValidator(name, min, max, precision, isAlarm);
		this.originalValue = originalValue;
	}
	
	/**
	 * The constructors that take excludeMin and excludeMax use DeviceConfigurationO2Validator
	 * instead of DeviceConfigurationValidator.
	 */
	public TextBoxFocusListener(String name, int min, int max, int excludeMin, int excludeMax, int precision, String originalValue)
	{
		this.validator = new DeviceConfigurationO2Validator(name, min, max, excludeMin, excludeMax, precision);
		this.originalValue = originalValue;
	}
	
	public TextBoxFocusListener(String name, int min, int max, int excludeMin, int excludeMax, int precision, String originalValue, boolean isAlarm)
	{
		this.validator = new DeviceConfigurationO2Validator(name, min, max, excludeMin, excludeMax, precision, isAlarm);
		this.originalValue = originalValue;
	}
	
	public void focusLost(FocusEvent event)
	{
		Text textToValidate = (Text)event.getSource();
		String value = textToValidate.getText();
		try
		{
			// validate may return a replacement text. Null means the typed text is kept as it is.
			String resetValue = validator.validate(value);
			if (resetValue != null){
				textToValidate.setText(resetValue);
			}
			
			// The comparison uses the text after any replacement, so a value corrected back to the
			// original shows as unchanged.
			if (! textToValidate.getText().equals(originalValue)) {
				textToValidate.setForeground(FMConstants.DeviceConfigTextChangedColor); 
				textToValidate.setData("ValueChanged", true);
			}
			else {
				textToValidate.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
				textToValidate.setData("ValueChanged", false);
			}
		}
		catch (FMApplicationException e)
		{
			ApplicationExceptionHandler.handle(textToValidate.getShell(), e);
			// Validating the original value decides the reset target. If the original is valid, a
			// WrongPrecision error resets to the value carried by the exception, and any other
			// error resets to the original. If the original itself fails, the field takes the data
			// from that second exception.
			try {
				validator.validate(originalValue);
				if (e.getKey().equals("WrongPrecision")) //reset to precision
					textToValidate.setText(e.getData());
				else //reset to old value
					textToValidate.setText(originalValue);
			} catch (FMApplicationException e1) {
				textToValidate.setText(e1.getData());
			}
			// Returning focus keeps the user in the field that failed.
			textToValidate.setFocus();
		}
	}
	
	/**
	 * Replaces the baseline that later focus losses compare against for the changed color and for
	 * the reset target.
	 */
	public void resetOriginal(String originalValue){
		this.originalValue = originalValue;
	}	
}
