/*
 * A labeled numeric entry box built on a Nebula FormattedText, with an optional label before it
 * and an optional unit label after it. The constructors store the layout and range settings and
 * then call init, which builds the controls, the number formatter and the listeners. setValue
 * loads a value and records it for later comparison. When the box loses focus, the value is
 * validated if it differs from currentValue, and the text color is set by comparing it to the last
 * loaded value. For paired alarm widgets, validate checks the range, finds the sibling
 * Alarm1SetPoint/Alarm2SetPoint widget in controlsMap, puts the two values in low/high order and
 * writes both back.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.exception.CustomExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.gui.sidebar.dialogs.IXUIFlag;
import com.raldavo.fm.util.FMConstants;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LabeledTextBoxWidgetForGas implements NameValuePairModel {
	protected String configId;
	protected Composite parent;
	protected String unit;
	protected int width;
	/**
	 * Number of decimal digits, used both for the formatter pattern in init and for the min/max
	 * text in validate's message; with 0, getValue returns the box's raw text.
	 */
	protected int precision;
	/**
	 * Inclusive bounds checked by validate; resetUnit overwrites min and max only for the two
	 * degree units.
	 */
	protected double min;
	protected double max;
	protected boolean displayLabel;
	protected int horizontalIndent;
	protected int horizontalSpan;
	protected int horizontalAlignment;
	protected boolean includeLabelAfter;
	protected String labelText;
	protected String textAfter;
	protected boolean suppressValidation;
	protected Label textAfterLabel;
	/**
	 * When true, validate accepts 0 without checking the range or the paired alarm, e.g. min 5 and
	 * an entry of 0 passes.
	 */
	protected boolean isAlarm=false;
	
	static Logger log = Logger.getLogger("LabeledTextBoxWidgetForGas");

	protected FormattedText text;
	protected Label label;
	/**
	 * InvalidOriginalValue marks "no value loaded yet". Only the first setValue call records originalValue, and a
	 * rejected entry restores the box to it.
	 */
	protected double originalValue = FMConstants.InvalidOriginalValue;
	protected double currentSetValue; //Use this to determine the color of the value that was read in setValue().
	/**
	 * Last value loaded or accepted; focusLost skips validate when the parsed entry equals it, and
	 * null means nothing has been loaded yet.
	 */
	protected Double currentValue;
	protected String format;
	/**
	 * Must map the sibling config ids ending in _Alarm1SetPoint and _Alarm2SetPoint to widgets of
	 * this type before validate reaches its pairing step.
	 */
	protected Map<String, NameValuePairModel> controlsMap;

	public LabeledTextBoxWidgetForGas(String configId, Composite parent, String text_label, String unit, int width, int precision, double min, double max,
			boolean displayLabel, int horizontalIndent, int horizontalSpan,
			int horizontalAlignment, boolean includeLabelAfter, String textAfter, boolean suppressValidation) {
		this.configId = configId;
		this.parent = parent;
		this.labelText = text_label;
		this.unit = unit;
		this.width = width;
		this.precision = precision;
		this.min = min;
		this.max = max;

		this.displayLabel = displayLabel;
		this.horizontalSpan = horizontalSpan;
		this.horizontalAlignment = horizontalAlignment;
		this.horizontalIndent = horizontalIndent;
		this.includeLabelAfter = includeLabelAfter;
		this.textAfter = textAfter;
		this.suppressValidation = suppressValidation;
		// init runs last because it reads every field set above.
		init();
	}

	public LabeledTextBoxWidgetForGas(String configId, Composite parent, String text_label, String unit, int width,
			int precision, double min, double max, boolean displayLabel, int horizontalIndent, int horizontalSpan,
			int horizontalAlignment, boolean includeLabelAfter, String textAfter, boolean suppressValidation, boolean isAlarm) {
		this.configId = configId;
		this.parent = parent;
		this.labelText = text_label;
		this.unit = unit;
		this.width = width;
		this.precision = precision;
		this.min = min;
		this.max = max;
		
		this.displayLabel = displayLabel;
		this.horizontalSpan = horizontalSpan;
		this.horizontalAlignment = horizontalAlignment;
		this.horizontalIndent = horizontalIndent;
		this.includeLabelAfter = includeLabelAfter;
		this.textAfter = textAfter;
		this.suppressValidation = suppressValidation;
		this.isAlarm=isAlarm;
		init();
	}
	
	@Override
	public Map<String, String> getValue() {
		HashMap<String, String> value = new HashMap<String, String>();
		String controlText = text.getControl().getText().trim();
		if (precision == 0){
			value.put(configId, controlText.trim());
		}
		else{
			value.put(configId, String.valueOf(text.getValue()));
		}
		return value;
	}
	
	public Double getDoubleValue(){
		// An empty box yields a null value, which becomes the string "null", and Double.valueOf
		// then throws NumberFormatException.
		return Double.valueOf(String.valueOf(text.getValue()));
	}
	

	/**
	 * Relabels the box and fires a Selection event with data true on the unit label so that
	 * listeners on it can react. Only °F (-40 to 248) and °C (-40 to 120) change the bounds; any
	 * other unit keeps the old ones. The method expects the widget to have been built with
	 * includeLabelAfter, because textAfterLabel is only created in that case.
	 */
	public void resetUnit(String unit){
		if( label != null ){
			label.setText(labelText + " (" + unit + "):");
		}
		this.unit = unit;
		if( unit.equals("\u00b0F")){
			min = -40;
			max = 248;
		}else if( unit.equals("\u00b0C")){
			min = -40;
			max = 120;
		}

		textAfterLabel.setText(unit);
		Event e = new Event();
		e.data = true;
		textAfterLabel.notifyListeners(SWT.Selection, e);
	}

	protected void init() {

		// The label is created only when it is enabled and has text; otherwise getLabel returns
		// null.
		if (displayLabel && (labelText.length() > 0) ) {
			label = new Label(parent, SWT.NONE);

			if(this.unit.length() > 0){
				label.setText(this.labelText + " (" + this.unit + "):");
			} else {
				label.setText(this.labelText + ":");
			}
		}

		text = new FormattedText(parent, SWT.BORDER | SWT.SINGLE);

		// One zero is added per decimal digit, so precision 2 gives "-0.00" and precision 0 gives
		// "-0".
		format = "-0";
		if (precision > 0) format= "-0." ;
		for (int i = 0; i < precision; i++){
			format = format + "0";
		}
		
		NumberFormatter textTempBox_formatter = new NumberFormatter(format);
		// The decimal part is padded to the pattern's length but the integer part is not, so 3
		// shows as "3.00" with precision 2.
		textTempBox_formatter.setFixedLengths(false, true);
		text.setFormatter(textTempBox_formatter);

		GridData gdText = new GridData();
		gdText.grabExcessHorizontalSpace = true;
		if(horizontalSpan >0){
			gdText.horizontalSpan = this.horizontalSpan;
		}
		// A value of zero or less falls back to right alignment (END), and a width of zero or less
		// falls back to 180.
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

		// On focus loss the entry is validated only if it changed. Success clears the shared
		// IXUIFlag.hasError. A rejection sets that flag and, through asyncExec after the focus
		// event has finished, shows the error, puts the exception's data text into the box, and
		// refocuses and selects it.
		text.getControl().addFocusListener(new FocusAdapter(){
			public void focusLost(FocusEvent event){
				final Text source = (Text)event.getSource();
				Double value = 0.0;
				try{
					value = Double.valueOf(String.valueOf(LabeledTextBoxWidgetForGas.this.text.getValue()));
					if( currentValue == null || !currentValue.equals(value)){
						LabeledTextBoxWidgetForGas.this.validate(value);
					}
					IXUIFlag.hasError = false;
				}catch(NumberFormatException nfe){
					log.error("Error: ", nfe);
				}catch(final FMApplicationException e){
					IXUIFlag.hasError = true;
					LabeledTextBoxWidgetForGas.this.parent.getDisplay().asyncExec(new Runnable(){

						public void run() {
							CustomExceptionHandler.handle(LabeledTextBoxWidgetForGas.this.parent.getShell(), e,null);
							String data = e.getData();
							source.setText(data);
							source.setFocus();
							source.selectAll();
						}
					});
				}

				try{
					// The entry is compared to the last loaded value: if 10.0 was loaded and the
					// user types 10, the box returns to the original color.
					if (value.equals(currentSetValue))
						source.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
					else
						source.setForeground(FMConstants.DeviceConfigTextChangedColor);
				}catch(NumberFormatException nfe){
					source.setForeground(FMConstants.DeviceConfigTextChangedColor);
				}
			}
		});
		// Any edit resets the text to the original color; focusLost then decides whether it shows
		// as changed.
		text.getControl().addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				try{
					final Text source = (Text)e.getSource();
					source.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
				}catch (Exception ex){}
			}
		});

		if(includeLabelAfter){
			// The unit label is stored in a field only here, which is why resetUnit depends on
			// includeLabelAfter.
			textAfterLabel = new Label(parent, SWT.NONE);
			GridData gd = new GridData();
			gd.widthHint = 60;
			textAfterLabel.setLayoutData(gd);
			textAfterLabel.setText(textAfter);
		}

		parent.layout();
	}

	public FormattedText getText() {
		return text;
	}

	public Label getLabel() {
		return label;
	}
	@Override
	public void setValue(Map<String, String> value){
		// A map without this configId yields null, and Double.valueOf(null) throws
		// NullPointerException.
		String newValue = value.get(this.configId);
		this.text.setValue(Double.valueOf(newValue));
		// Only the first load sets originalValue, while every load updates the comparison color
		// base and currentValue.
		if( originalValue == FMConstants.InvalidOriginalValue ){
			originalValue = Double.valueOf(newValue);
		}
		currentSetValue = Double.valueOf(newValue);
		currentValue = Double.valueOf(newValue);
	}
	
	public void setValue(double d){
		this.text.setValue(d);
		if( originalValue == FMConstants.InvalidOriginalValue ){
			originalValue = d;
		}
		currentSetValue = d;
		currentValue = d;
	}
	
	/**
	 * Sets only the raw text: originalValue, currentSetValue and currentValue keep their old
	 * values, so the next focus loss validates the text against them.
	 */
	public void setValue(String d){
		this.text.getControl().setText(d);
	}

	@Override
	public void setEnable(boolean enableDisable, String valueToCompare) {
		this.text.getControl().setEnabled(enableDisable);
	}
	
	public void setEnable(boolean enableDisable) {
		this.text.getControl().setEnabled(enableDisable);
	}

	public void validate(Double newValue) throws FMApplicationException{
		StringBuffer sb = new StringBuffer();
		sb.append("%.");
		sb.append(precision);
		sb.append("f");
		// The pattern becomes "%.Nf", so precision 1 and min 0 show "0.0" in the message.
		String minForShow = new Formatter().format(sb.toString(), this.min).toString();
		String maxForShow = new Formatter().format(sb.toString(), this.max).toString();
		try{
			if(!isAlarm || newValue!=0){
			if( newValue  < this.min || newValue > this.max){
				throw new FMApplicationException(String.valueOf(originalValue),
						"ToxicGasAlarmSetpointWarningMessage",
						new String[]{labelText, minForShow, maxForShow, this.unit});

				//Otherwise, make sure that the text in the box is rounded to the desired precision.
			} else {
				// Sibling ids come from the text before the first underscore: "X_Alarm2SetPoint"
				// gives "X_Alarm1SetPoint" and "X_Alarm2SetPoint". Any id other than the low one
				// is treated as the high alarm.
				String[] split = configId.split("_");
				String actualConfig = split[0];
				String lowAlarmConfigId = actualConfig + "_" + "Alarm1SetPoint";
				String highAlarmConfigId = actualConfig + "_" + "Alarm2SetPoint";
				LabeledTextBoxWidgetForGas lowAlarmWidget=null;
				LabeledTextBoxWidgetForGas highAlarmWidget=null;

				if (configId.equals(lowAlarmConfigId)){
					lowAlarmWidget = this;
					highAlarmWidget = (LabeledTextBoxWidgetForGas)controlsMap.get(highAlarmConfigId);
				}else{
					lowAlarmWidget = (LabeledTextBoxWidgetForGas)controlsMap.get(lowAlarmConfigId);
					highAlarmWidget = this;
				}

				// Both values are read back from the boxes, so the value just typed here is
				// included.
				double lowAlarm = lowAlarmWidget.getDoubleValue();
				double highAlarm = highAlarmWidget.getDoubleValue();

				//If they were entered in reverse order, swap.
				if (lowAlarm > highAlarm){
					Double temp = lowAlarm;
					lowAlarm = highAlarm;
					highAlarm = temp;
				}

				//Now update other alarm if necessary and set the value for this one to make sure format
				//is still rounded properly.
				lowAlarmWidget.getText().setValue(lowAlarm);
				highAlarmWidget.getText().setValue(highAlarm);

				// Both widgets are marked as current so that neither revalidates on its next focus
				// loss unless it is edited again.
				lowAlarmWidget.setCurrentValue(lowAlarm);
				highAlarmWidget.setCurrentValue(highAlarm);
			  }
			}
		}catch(NumberFormatException e){
			// A value that cannot be parsed is only logged: no error is raised and neither box is
			// rewritten.
			log.error("Error: ", e);
		}
	}

	public void setVisible(boolean show) {
	}

	protected void setControlMaps(Map<String, NameValuePairModel> controlsMap) {
		this.controlsMap = controlsMap;
	}

	public void setCurrentValue(double value) {
		this.currentValue = value;
	}
}
