/*
 * An H2S variant of the gas widget whose alarm boxes switch between one decimal and whole numbers.
 * The superclass constructor calls the overridden init, so init and determineFormat run before
 * this class's field initializers; init must not rely on maxAllowedSinglePrecisionValue. Focus
 * handling is added only when max is zero or more: focus gain switches the box to one decimal for
 * editing, and focus loss runs validate. validate then picks one decimal or none for the pair,
 * rounds large values, orders them, and applies a shared formatter to both widgets before writing
 * them back.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.exception.CustomExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.gui.sidebar.dialogs.IXUIFlag;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.util.FMConstants;

import java.util.Formatter;

import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * For H2S presenting
 */
public class LabeledTextBoxWidgetForH2S extends LabeledTextBoxWidgetForGas implements NameValuePairModel {
	/**
	 * Hides the superclass field; determineFormat and this class's formatter code use only this
	 * one.
	 */
	String format;
	/**
	 * Threshold: alarms at or below 4 keep one decimal, and alarms above 4 are rounded to whole
	 * numbers.
	 */
	private double maxAllowedSinglePrecisionValue=4;
	static Logger log = Logger.getLogger("LabeledTextBoxWidgetForH2S");

	public LabeledTextBoxWidgetForH2S(String configId, Composite parent, String text_label, String unit, int width,
			int precision, double min, double max, boolean displayLabel, int horizontalIndent, int horizontalSpan,
			int horizontalAlignment, boolean includeLabelAfter, String textAfter, boolean suppressValidation) {
		super(configId, parent, text_label, unit, width, precision, min, max, displayLabel, horizontalIndent, horizontalSpan,
				horizontalAlignment, includeLabelAfter, textAfter, suppressValidation);
	}
	
	@Override
	protected void init() {		
		if (displayLabel && (labelText.length() > 0) ) {
			label = new Label(parent, SWT.NONE);
			
			if(this.unit.length() > 0){
				label.setText(this.labelText + " (" + this.unit + "):");
			} else {
				label.setText(this.labelText + ":");
			}
		}
		
		text = new FormattedText(parent, SWT.BORDER | SWT.SINGLE);
		
		determineFormat();
		NumberFormatter textTempBox_formatter = new NumberFormatter(format);
		textTempBox_formatter.setFixedLengths(false, true);
		text.setFormatter(textTempBox_formatter);
		
		GridData gdText = new GridData();
		gdText.grabExcessHorizontalSpace = true;
		if(horizontalSpan >0){
			gdText.horizontalSpan = this.horizontalSpan;
		}
		if(horizontalAlignment > 0){
			gdText.horizontalAlignment = this.horizontalAlignment;
		}else{
			gdText.horizontalAlignment = GridData.END;
		}
		if(horizontalIndent > 0){
			gdText.horizontalIndent = horizontalIndent;
		}
		if(width > 0){
			gdText.widthHint = width;
		}else{
			gdText.widthHint = 180;
		}
		if(horizontalIndent > 0){
			gdText.horizontalIndent = horizontalIndent;
		}
		this.text.getControl().setLayoutData(gdText);
		
		// With a negative max the box gets no focus listener, so it is never validated or
		// recolored.
		if( max >= 0 ){
			text.getControl().addFocusListener(new FocusAdapter(){
				// Forces one decimal while editing and reapplies the value under the new
				// formatter, so 5 shows as "5.0". An empty box stays empty.
				public void focusGained(FocusEvent e){
					Object raw = text.getValue();
					Double val = raw == null ? null : Double.valueOf(String.valueOf(raw));
					precision=1;
					determineFormat();
					NumberFormatter textTempBox_formatter = new NumberFormatter(format);
					textTempBox_formatter.setFixedLengths(false, true);
					text.setFormatter(textTempBox_formatter);
					if (val != null) {
						text.setValue(val);
					}
				}
				
				public void focusLost(FocusEvent event){
					final Text source = (Text)event.getSource();
					Double value = 0.0;
					try{
						Object raw = LabeledTextBoxWidgetForH2S.this.text.getValue();
						// An empty box skips validation; value stays 0.0, so the box is colored as
						// changed unless currentSetValue is 0.
						if (raw != null) {
							value = Double.valueOf(String.valueOf(raw));
							if( currentValue == null || !currentValue.equals(value)){
								LabeledTextBoxWidgetForH2S.this.validate(value);
							}
						}
						IXUIFlag.hasError = false;
					}catch(final FMApplicationException e){
						IXUIFlag.hasError = true;
						LabeledTextBoxWidgetForH2S.this.parent.getDisplay().asyncExec(new Runnable(){

							public void run() {
								CustomExceptionHandler.handle(LabeledTextBoxWidgetForH2S.this.parent.getShell(), e,null);
								String data = e.getData();
								source.setText(data);
								source.setFocus();
								source.selectAll();
							}
						});
					}
				
					if (value.equals(currentSetValue))
						source.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
					else
						source.setForeground(FMConstants.DeviceConfigTextChangedColor);
				}
			}); 
		}
		
		if(includeLabelAfter){
			// The label is local and has no layout data; the inherited textAfterLabel field stays
			// unset.
			Label textAfterLabel = new Label(parent, SWT.NONE);
			textAfterLabel.setText(textAfter);
		}
		
		parent.layout();
	}
	
/**
 * Rebuilds this class's pattern from the current precision, e.g. 1 gives "-0.0" and 0 gives "-0".
 */
private void determineFormat() {
		format = "-0";
		if (precision > 0) format= "-0." ;
		for (int i = 0; i < precision; i++){
			format = format + "0";
		}		
	}

@Override
public void validate(Double newValue) throws FMApplicationException{
		// There is no alarm-zero exemption here: every value is range-checked. The min/max text
		// uses the precision in force at the time of the call, which focusGained has set to 1.
		StringBuffer sb = new StringBuffer();
		sb.append("%.");
		sb.append(precision);
		sb.append("f");
		String minForShow = new Formatter().format(sb.toString(), this.min).toString();
		String maxForShow = new Formatter().format(sb.toString(), this.max).toString();
		try{
			if (newValue < this.min || newValue > this.max){
				throw new FMApplicationException(String.valueOf(originalValue),
						"ToxicGasAlarmSetpointWarningMessage",
						new String[]{labelText, minForShow, maxForShow, this.unit});
			
			//Otherwise, make sure that the text in the box is rounded to the desired precision.
			} else {
				String[] split = configId.split("_");
				String actualConfig = split[0];
				String lowAlarmConfigId = actualConfig + "_" + "Alarm1SetPoint";
				String highAlarmConfigId = actualConfig + "_" + "Alarm2SetPoint";
				LabeledTextBoxWidgetForH2S lowAlarmWidget=null;
				LabeledTextBoxWidgetForH2S highAlarmWidget=null;

				//At this point, we know that the valid value is properly
				//rounded based on the precision, but we want to adjust the two alarm settings
				//if the setting being changed does not match up with the previous one.
				//First find out which alarm is being changed.
				
				if (configId.equals(lowAlarmConfigId)){
					lowAlarmWidget = this;
					highAlarmWidget = (LabeledTextBoxWidgetForH2S)controlsMap.get(highAlarmConfigId);				
				}else{
					lowAlarmWidget = (LabeledTextBoxWidgetForH2S)controlsMap.get(lowAlarmConfigId);			
					highAlarmWidget = this;				
				}

				double lowAlarm = lowAlarmWidget.getDoubleValue();				
				double highAlarm = highAlarmWidget.getDoubleValue();

				// The precision is shared by the pair: low 2 and high 10 keep one decimal, while
				// low 5.6 and high 10.4 switch to none and round to 6 and 10.
				if(lowAlarm <= maxAllowedSinglePrecisionValue || highAlarm <= maxAllowedSinglePrecisionValue){
					precision=1;
					determineFormat();
				}else{
					precision = 0;
					determineFormat();
				}
				if(lowAlarm > maxAllowedSinglePrecisionValue){
					lowAlarm =Math.round(lowAlarm);
				}
				if(highAlarm > maxAllowedSinglePrecisionValue){
					highAlarm =Math.round(highAlarm);
				}
				
				//If they were entered in reverse order, swap.
				if (lowAlarm > highAlarm){
					Double temp = lowAlarm;
					lowAlarm = highAlarm;
					highAlarm = temp;
				}
				
				if(SecurityModel.getSystemConfigSetting() == 0){
					// The check runs after rounding and swapping, so 6.6 and 7.4 both become 7 and
					// are rejected when the system config setting is 0.
					if( lowAlarm == 7 && highAlarm == 7 ){
						throw new FMApplicationException(String.valueOf(originalValue),
								"BWClipBothHighAndLowAlarmNotEqualto7",
								new String[]{labelText, minForShow, maxForShow, this.unit});
					}
				}

				// Both widgets get a new formatter for the chosen precision before their values
				// are written, so the pair always shows the same number of decimals.
				NumberFormatter highAlarmTextTempBox_formatter = new NumberFormatter(format);
				highAlarmTextTempBox_formatter.setFixedLengths(false, true);
				highAlarmWidget.getText().setFormatter(highAlarmTextTempBox_formatter);
							
				NumberFormatter lowAlarmTextTempBox_formatter = new NumberFormatter(format);
				lowAlarmTextTempBox_formatter.setFixedLengths(false, true);
				lowAlarmWidget.getText().setFormatter(lowAlarmTextTempBox_formatter);

				lowAlarmWidget.getText().setValue(lowAlarm);
				highAlarmWidget.getText().setValue(highAlarm);

				lowAlarmWidget.setCurrentValue(lowAlarm);
				highAlarmWidget.setCurrentValue(highAlarm);
			}
		}catch(NumberFormatException e){
			// A value that cannot be parsed is only logged, leaving both boxes and their
			// formatters unchanged.
			log.error("Error: ", e);
		}
	}
}
