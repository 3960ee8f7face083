/*
 * A labeled numeric entry box for gas alarm set points, with an optional unit label after it. init
 * builds the controls and installs focus and modify listeners; setValue records the loaded number,
 * and on focus loss an edited number goes through validate. validate checks the min/max range and,
 * for the four alarm set-point ids, keeps each low/high pair in order by rewriting the partner
 * widget found through controlsMap. The text color shows whether the entry differs from the last
 * loaded value, and the shared IXUIFlag.hasError records whether the last check failed.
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

public class LabeledTextBoxWidgetForAlarmSetPoint implements
		NameValuePairModel {
	protected String configId;
	protected Composite parent;
	protected String unit;
	protected int width;
	public int precision;
	public double min;
	public double max;
	protected boolean displayLabel;
	protected int horizontalIndent;
	protected int horizontalSpan;
	protected int horizontalAlignment;
	protected boolean includeLabelAfter;
	protected String labelText;
	protected String textAfter;
	protected boolean suppressValidation;
	protected boolean isAlarm=false;
	protected Label textAfterLabel;
	/**
	 * Shared by every instance under a fixed logger name; only validate writes to it, for number
	 * parse failures.
	 */
	static Logger log = Logger.getLogger("LabeledTextBoxWidgetForGas");
	protected FormattedText text;
	protected Label label;
	/**
	 * InvalidOriginalValue marks "no value loaded yet"; only the first setValue(Map) or setValue(double) records
	 * originalValue, and later calls leave it unchanged.
	 */
	public double originalValue=FMConstants.InvalidOriginalValue;
	/*
	 * Last accepted value; on focus loss validation only runs when the
	 * entered value differs from it.
	 */
	public Double currentValue;
	
	/**
	 * Value last loaded through setValue. focusLost compares the entry against it to pick the text
	 * color, and validate passes it as exception data so the error handler can restore it into the
	 * box.
	 */
	protected double currentSetValue;
	protected String format;
	/**
	 * Sibling widgets keyed by config id. validate casts the alarm partners found here to this
	 * class, so it must be set through setControlMaps before a paired alarm id is validated.
	 */
	protected Map<String, NameValuePairModel> controlsMap;
	
	/**
	 * Leaves isAlarm false, so a zero value is range-checked like any other.
	 */
	public LabeledTextBoxWidgetForAlarmSetPoint(String configId,
			Composite parent, String labelText, String unit, int width,
			int precision, double min, double max, boolean displayLabel,
			int horizontalIndent, int horizontalSpan, int horizontalAlignment,
			boolean includeLabelAfter, String textAfter,
			boolean suppressValidation) {
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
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
		init();
	}

	public LabeledTextBoxWidgetForAlarmSetPoint(String configId,
			Composite parent, String labelText, String unit, int width,
			int precision, double min, double max, boolean displayLabel,
			int horizontalIndent, int horizontalSpan, int horizontalAlignment,
			boolean includeLabelAfter, String textAfter,
			boolean suppressValidation, boolean isAlarm) {

		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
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
		this.isAlarm = isAlarm;
		init();
	}
	
	/**
	 * With precision 0 this returns the trimmed raw text; otherwise it returns the text form of
	 * the formatter's parsed value.
	 */
	@Override
	public Map<String, String> getValue() {
		HashMap<String, String> map = new HashMap<String, String>();
		String value = text.getControl().getText().trim();
		
		if (precision==0) {
			map.put(configId, value.trim());
		} else {
			map.put(configId, String.valueOf(text.getValue()));
		}
		return map;
	}
	
	/**
	 * Runs the focus-out listener without a real focus change, which forces the same validation
	 * and recoloring as leaving the field.
	 */
	public void notifyListener() {
		text.getControl().notifyListeners(SWT.FocusOut, null);
	}
	
	/**
	 * Goes through String.valueOf, so an empty value becomes the string "null", and Double.valueOf
	 * then throws NumberFormatException, which focusLost and validate catch.
	 */
	public Double getDoubleValue() {
		return Double.valueOf(String.valueOf(text.getValue()));
	}
		
	/**
	 * Only °F and °C change the range: -40..248 °F and -40..120 °C cover the same span, since 248
	 * °F is 120 °C. Other units keep the old min and max. textAfterLabel must exist, so
	 * includeLabelAfter must have been true.
	 */
	public void resetUnit(String newUnit) {
		if (label != null) {
			label.setText(labelText + " (" + newUnit + "):");
		}
		unit = newUnit;
		if (newUnit.equals("\u00b0F")) {
			min = -40.0;
			max = 248.0;
		} else {
			if (newUnit.equals("\u00b0C")) {
				min = -40.0;
				max = 120.0;
			}
		}
		textAfterLabel.setText(newUnit);

		// The Selection event carries data=true to any listeners registered on the unit label.
		Event event = new Event();
		event.data = true;
		textAfterLabel.notifyListeners(SWT.Selection, event);  
		
	}
	
	/**
	 * Builds the number pattern from precision: precision 0 gives "-0" and precision 2 gives
	 * "-0.00". The formatter keeps a free-length integer part and a fixed-length decimal part.
	 */
	protected void init() {

		if (displayLabel && labelText.length() > 0) {
			label = new Label(parent, SWT.NONE);
			if (unit.length() > 0)
				label.setText(labelText + " (" + unit + "):");
			else
				label.setText(labelText + ":");
		}

		text = new FormattedText(parent, SWT.SINGLE | SWT.BORDER);
		format = "-0";
		if (precision > 0) {
			format = "-0.";
		}
		for (int i = 0; i < precision; i++) {
			format += "0";
		}

		NumberFormatter numberFormatter = new NumberFormatter(format);
		numberFormatter.setFixedLengths(false, true);
		text.setFormatter(numberFormatter);
		
		 
		 // Defaults to right (END) alignment and a width of 180 when no positive value is given.
		 GridData gridData = new GridData();
		 gridData.grabExcessHorizontalSpace = true;
		 if (horizontalSpan > 0) {
		  gridData.horizontalSpan = horizontalSpan;
		 }
		 if (horizontalAlignment > 0) {
		  gridData.horizontalAlignment = horizontalAlignment;
		 } else {
		  gridData.horizontalAlignment = GridData.END;
		 }
		 
		 if (horizontalIndent > 0) {
		  gridData.horizontalIndent = horizontalIndent;
		 }
		 if (width > 0) {
		  gridData.widthHint = width;
		 } else {
		  gridData.widthHint = 180;
		 } 
		 if (horizontalIndent > 0) {
		  gridData.horizontalIndent = horizontalIndent;
		 }
		 
		text.getControl().setLayoutData(gridData);

	 
		text.getControl().addFocusListener(new FocusAdapter() {

			// Validation only runs when a value has been loaded (currentValue is not null) and the
			// entry differs from it, so leaving an unchanged field clears the error flag without
			// checking.
			public void focusLost(final FocusEvent event) {
				final Text source = (Text) event.getSource();
				Double val=0.0;
				try
				{
					  val= Double.valueOf(String.valueOf(text.getValue()));
					if(currentValue!=null){
						if(!currentValue.equals(val)){
							validate(val);
						}
					}
					
					IXUIFlag.hasError=false;

				}
				catch(NumberFormatException e)
				{
					// Unparseable text is recorded as NaN. NaN never equals the loaded number, so
					// the text is shown in the changed color.
					IXUIFlag.hasError=true;
					val=Double.NaN;
				}
				catch(final FMApplicationException e)
				{
						IXUIFlag.hasError=true;
						// The error dialog and the restore run later on the UI thread, after this
						// focus event finishes. They put back the exception data, which is the
						// last loaded value, and refocus and select the text so it can be
						// re-entered.
						parent.getDisplay().asyncExec(new Runnable() {				
							public void run() {
								CustomExceptionHandler.handle(parent.getShell(), e, null);
								String data=e.getData();
								source.setText(data);
								source.setFocus();
								source.selectAll();
							}
						});
						
				}
				// Runs after either exception path too, so a rejected entry still gets its color
				// from the number that was typed.
				try
				{
					if(!val.equals(currentSetValue)){
						source.setForeground(FMConstants.DeviceConfigTextChangedColor);
					}
					else{
						source.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
					}
				}
				catch(NumberFormatException ex)
				{
					source.setForeground(FMConstants.DeviceConfigTextChangedColor);
				}
			}

		});
		text.getControl().addModifyListener(new ModifyListener() {

			// Any edit resets the color to the original foreground; the changed color only comes
			// back when focus is lost.
			public void modifyText(ModifyEvent event) {
				try {
					Text source = (Text) event.getSource();
					source
							.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
				} catch (Exception e) {

				}
			}
		});
		// The unit label exists only in this case, and resetUnit relies on it.
		if (includeLabelAfter) {
			this.textAfterLabel = new Label(parent, SWT.NONE);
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

	/**
	 * Throws if the map has no entry for configId, because Double.valueOf(null) fails. This sets
	 * the loaded value and currentValue together, so the first later focus loss only validates a
	 * real edit.
	 */
	@Override
	public void setValue(Map<String, String> map) {
		String value = map.get(configId);
		text.setValue(Double.valueOf(value));
		if(originalValue==FMConstants.InvalidOriginalValue){
			originalValue=Double.valueOf(value);
		}
		currentSetValue=Double.valueOf(value);
		currentValue = Double.valueOf(value);
	}
	
	public void setValue(double value){
		text.setValue(value);
		if(originalValue==FMConstants.InvalidOriginalValue){
			originalValue=value;
		}
		currentSetValue=value;
		currentValue = value;
	}
	
	/**
	 * Writes raw text only; currentValue, currentSetValue and originalValue stay unchanged.
	 */
	public void setValue(String value) {
		text.getControl().setText(value);
	}
	
	/**
	 * The value argument is ignored; only enablement changes.
	 */
	@Override
	public void setEnable(boolean whether, String value) {
		text.getControl().setEnabled(whether);
	}
	
	public void setEnable(boolean whether) {
		text.getControl().setEnabled(whether);
	}
	public void validate(Double val)throws FMApplicationException 
	{
		// Formats the limits for the message at the widget's precision, e.g. precision 1 with min
		// 0 and max 100 gives "0.0" and "100.0".
		StringBuffer informat = new StringBuffer().append("%.").append(
				precision).append("f");
		String minForGas= new Formatter()
				.format(informat.toString(), min).toString();
		String maxForGas= new Formatter()
				.format(informat.toString(), max).toString();
		try
	    { 
			if(isAlarm==true) // an alarm of 0 is disabled, so skip validation
			{
				
				if(val==0)
				{
					return;
				}
			}
			// A NaN value fails both comparisons, so it passes the range check.
			if ( (val < min||val>max) ) {
				throw new FMApplicationException(	String.valueOf(currentSetValue) ,"ToxicGasAlarmSetpointWarningMessage", new String[]{labelText, minForGas,maxForGas, unit });
				
			}
			// configId must hold an underscore, because reading tmp1[1] fails otherwise. The part
			// before it groups the alarm pair, e.g. "CO_Alarm1SetPoint" pairs with
			// "CO_Alarm2SetPoint".
			String tmp1[] = configId.split("_");
			String key = tmp1[0];
			if ((tmp1[1].equals("Alarm1SetPoint")||(tmp1[1].equals("Alarm2SetPoint")||(tmp1[1].equals("InertModeLowAlarm")||(tmp1[1].equals("InertModeHighAlarm")))))) {
				// ensure that alarm1 setpoint is less than alarm 2 setpoint
				String alarmOneConfigId = key + "_" + "Alarm1SetPoint";
				String alarmTwoConfigId = key + "_" + "Alarm2SetPoint";
				String inertAlarmOneConfigId = key + "_" + "InertModeLowAlarm";
				String inertAlarmTwoConfigId = key + "_" + "InertModeHighAlarm";
				LabeledTextBoxWidgetForAlarmSetPoint alarmOneWidget = null;
				LabeledTextBoxWidgetForAlarmSetPoint alarmTwoWidget = null;
				LabeledTextBoxWidgetForAlarmSetPoint inertAlarmOneWidget = null;
				LabeledTextBoxWidgetForAlarmSetPoint inertAlarmTwoWidget = null;
				int alarmType=0;
				if (configId.equals(alarmOneConfigId)) {
					alarmOneWidget = this;
					alarmTwoWidget = (LabeledTextBoxWidgetForAlarmSetPoint) controlsMap
							.get(alarmTwoConfigId);
					alarmType = 1;
				} else if (configId.equals(alarmTwoConfigId)) {
					alarmOneWidget = (LabeledTextBoxWidgetForAlarmSetPoint) controlsMap
							.get(alarmOneConfigId);	
					alarmTwoWidget = this;
					alarmType = 1;
				}else if (configId.equals(inertAlarmOneConfigId)) {
					inertAlarmTwoWidget = (LabeledTextBoxWidgetForAlarmSetPoint) controlsMap
							.get(inertAlarmTwoConfigId);
					inertAlarmOneWidget = this;
					alarmType = 2;
				} else {
					inertAlarmOneWidget = (LabeledTextBoxWidgetForAlarmSetPoint) controlsMap
							.get(inertAlarmOneConfigId);	
					inertAlarmTwoWidget = this;
					alarmType = 2;
				}
					
				// If the partner widget is not in controlsMap, this returns without updating
				// currentValue.
				if ((alarmType==1)&&((alarmOneWidget == null) || (alarmTwoWidget == null))) {
					return;
				} else if ((alarmType==2)&&((inertAlarmOneWidget == null) || (inertAlarmTwoWidget == null))) {
					return;
				} else {
					if (alarmType==1) {
						double alarmOneValue = alarmOneWidget.getDoubleValue();
						double alarmTwoValue = alarmTwoWidget.getDoubleValue();
						// Keeps the low alarm below the high one. If Alarm1 is entered as 50 while
						// Alarm2 is 30, the two are swapped to 30 and 50.
						if(alarmOneValue>alarmTwoValue){
							Double x=alarmOneValue;
							alarmOneValue=alarmTwoValue;
							alarmTwoValue=x;
						}
						else if(alarmOneValue == alarmTwoValue){
							if (configId.equals(alarmOneConfigId)) {
								alarmOneValue = alarmOneValue - 1;
							
							} else {
								alarmTwoValue = alarmTwoValue + 1;
							
							}
					
						}
						// Both boxes and both currentValue fields are rewritten, so neither widget
						// revalidates its new number on its next focus loss unless that number is
						// edited again.
						alarmOneWidget.getText().setValue(alarmOneValue);
						alarmTwoWidget.getText().setValue(alarmTwoValue);
						alarmOneWidget.setCurrentValue(alarmOneValue);
						alarmTwoWidget.setCurrentValue(alarmTwoValue);
					} else if (alarmType==2) {
						double inertAlarmOneValue = inertAlarmOneWidget.getDoubleValue();
						double inertAlarmTwoValue = inertAlarmTwoWidget.getDoubleValue();
						// Applies the same swap-or-nudge rule as the Alarm1/Alarm2 pair, here to
						// the inert-mode low and high alarms.
						if(inertAlarmOneValue>inertAlarmTwoValue){
							Double y=inertAlarmOneValue;
							inertAlarmOneValue=inertAlarmTwoValue;
							inertAlarmTwoValue=y;
						}
						else if(inertAlarmOneValue == inertAlarmTwoValue){
							if (configId.equals(inertAlarmOneConfigId)) {
								inertAlarmOneValue = inertAlarmOneValue - 1;
							
							} else {
								inertAlarmTwoValue = inertAlarmTwoValue + 1;
							
							}
					
						}
						inertAlarmOneWidget.getText().setValue(inertAlarmOneValue);
						inertAlarmTwoWidget.getText().setValue(inertAlarmTwoValue);
						inertAlarmOneWidget.setCurrentValue(inertAlarmOneValue);
						inertAlarmTwoWidget.setCurrentValue(inertAlarmTwoValue);
					}
				}
				
			} else {
				// Unpaired ids only record the accepted number as currentValue.
				setCurrentValue(getDoubleValue());
			}
		}
		catch (NumberFormatException ex) {
			log.error("Error: ", ex);
		}
	}

	public void setVisible(boolean visible) {
	
	}
	
	/**
	 * Supplies the sibling map that validate uses to find alarm partners.
	 */
	protected void setControlMaps(
			Map<String, NameValuePairModel> controlsMap) {
		this.controlsMap = controlsMap;
	}
	/**
	 * Changes only the comparison baseline for validation; the text, currentSetValue and the color
	 * baseline stay unchanged.
	 */
	public void setCurrentValue(double value){
		this.currentValue=value;
	}

}
