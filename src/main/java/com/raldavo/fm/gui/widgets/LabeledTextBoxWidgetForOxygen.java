/*
 * Oxygen setpoint text box that accepts a number only when it lies within [min, max] and outside
 * the band excludeMin..excludeMax. It also keeps this widget and its partner alarm setpoint widget
 * consistent. init builds the label, a FormattedText driven by a NumberFormatter whose pattern
 * comes from precision, and focus and modify listeners. On focus loss the typed number is passed
 * to validate, but only when it differs from currentValue. validate finds the partner widget
 * through controlsMap, so setControlMaps must be called first. It then masks one widget with "---"
 * when both values are equal, or puts the two values in order around 20.9. setValue and getValue
 * translate between "---" on screen and 0 in the name/value map.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.exception.CustomExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.gui.sidebar.dialogs.IXUIFlag;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMConstants;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.MaskFormatter;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LabeledTextBoxWidgetForOxygen extends LabeledTextBoxWidgetForGas implements NameValuePairModel {

	/**
	 * Built once in init from format. setValue and the equal-values branch of validate reuse it,
	 * while the focus handler and the unequal branch build fresh formatters from the same pattern.
	 */
	private NumberFormatter numberFormatter;
	
	/**
	 * Number pattern derived from precision in init, for example "-0.00" for precision 2 or "-0"
	 * for precision 0.
	 */
	String format;
	// Loggers
	static Logger log = Logger.getLogger("LabeledTextBoxWidgetForOxygen");

	private Label alarmSetpointsLimitLabel;

	//O2 limits min and max
	String defaultMin = "19.5";
	String defaultMax = "23.5";
		
	//excluded range for O2 setpoints
	double excludeMin = 20.3;
	double excludeMax = 21.5;
	
	/**
	 * When true, validate accepts 0 without any range check. 0 is the value that getValue writes
	 * for a masked "---" field.
	 */
	protected boolean isAlarm = false;
	
	/**
	 * Holds every widget keyed by config id. validate looks up the partner
	 * "<prefix>_Alarm1SetPoint" or "<prefix>_Alarm2SetPoint" entry here.
	 */
	private Map <String, NameValuePairModel> controlsMap;
	
	private static final ResourceLocator guiMsgResource = MessageResourceFactory
			.getGUIMessageResource();

	/**
	 * Leaves isAlarm false, so a typed 0 is range-checked like any other value.
	 */
	public LabeledTextBoxWidgetForOxygen(String configId, 
			Composite parent, String labelText,
			String unit, int width, int precision, double min,
			double max, boolean displayLabel,
			int horizontalIndent, int horizontalSpan,
			int horizontalAlignment,
			boolean includeLabelAfter, String textAfter, boolean suppressValidation, Label alarmSetpointsLimitLabel) {
		super(configId, parent, labelText, unit, width, precision, min,
				max, displayLabel, horizontalIndent, horizontalSpan,
				horizontalAlignment, includeLabelAfter, textAfter, suppressValidation);	
		
		this.alarmSetpointsLimitLabel = alarmSetpointsLimitLabel;
	}

	/**
	 * Passes isAlarm to the parent and also keeps its own copy, which validate reads.
	 */
	public LabeledTextBoxWidgetForOxygen(String configId, 
			Composite parent, String labelText,
			String unit, int width, int precision, double min,
			double max, boolean displayLabel,
			int horizontalIndent, int horizontalSpan,
			int horizontalAlignment,
			boolean includeLabelAfter, String textAfter, boolean suppressValidation, Label alarmSetpointsLimitLabel,
			boolean isAlarm) {
		super(configId, parent, labelText, unit, width, precision, min,
				max, displayLabel, horizontalIndent, horizontalSpan,
				horizontalAlignment, includeLabelAfter, textAfter, suppressValidation, isAlarm);	
		
		this.alarmSetpointsLimitLabel = alarmSetpointsLimitLabel;
		this.isAlarm = isAlarm;
	
	}

	@Override
	protected void init() {
		// The label gets the unit in parentheses when one is given, for example "Level (%):", and
		// otherwise ends with a plain colon.
		if (displayLabel && labelText.length() > 0) {
			label = new Label(parent, SWT.NONE);
			if (unit.length() > 0) {
				label.setText(labelText + " (" + unit + "):");
			} else {
				label.setText(labelText + ":");
			}
		}
		text = new FormattedText(parent, SWT.SINGLE | SWT.BORDER);
			
		//Convert to number not just converting to Double
		format = "-0";
		
		// Pattern example: precision 1 gives "-0." plus one "0", which is "-0.0". Precision 0
		// keeps "-0" with no decimal point.
		if(precision>0){
			format = "-0.";
		}
		
		for(int i=0;i<precision;i++){
			format += "0";
		}
		
		numberFormatter = new NumberFormatter(format); 
		// The integer part may vary in length, while the decimal part is held at the pattern's
		// length.
		numberFormatter.setFixedLengths(false,true);
		text.setFormatter(numberFormatter);
		
		GridData gridData = new GridData();
			gridData.grabExcessHorizontalSpace = true;
			// Each layout setting applies only when positive. Otherwise the field is aligned to
			// the END and is 180 pixels wide.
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
					@Override
					public void focusGained(FocusEvent e) {
						//Restore the number formatter when the field is empty or masked
						String textStr = String.valueOf(text.getValue());
						// setValue and validate may leave a "---" MaskFormatter in place. Gaining
						// focus on an empty or masked field installs a new number formatter so a
						// number can be typed.
						if("".equals(textStr) || "---".equals(textStr)){
							  NumberFormatter numberFormatter1 = new NumberFormatter(format); 
							  numberFormatter1.setFixedLengths(false,true);
								text.setFormatter(numberFormatter1);
						}
						
					}
					
					// An empty field or "---" leaves value at 0 and skips validate. A parse
					// failure is logged and treated as no error. An FMApplicationException sets
					// IXUIFlag.hasError and schedules error handling on the UI thread.
					public void focusLost(final FocusEvent event) {
						/**
						 * Validation Logic for the Fields
						 */
						Double value = 0D;
						final Text source = ((Text) event.getSource());	
						
						try {
							try {
								
								if( text.getValue()!=null &&  ( !text.getValue().equals("")) ) {
									//For alive tag etc value is  "---"
									if(!"---".equals(text.getValue())){
										value = Double.valueOf(String.valueOf(text.getValue()));	
										if (currentValue!= null && !currentValue.equals(value)) {
											validate(value);
										}
									}
								}else{
									//means text box is empty and its value is ""
									value = 0D;
								}
								
							} catch (NumberFormatException e) {
								log.error("Error: ", e);
							}
							
							//If the value Passed is in correct range, then go ahaed , else set error in flag
							IXUIFlag.hasError = false;
						} catch (FMApplicationException e) {
							IXUIFlag.hasError = true;
							//Display the message on main thread
							parent.getDisplay().asyncExec(new Runnable() {
								// Runs later on the display thread. It reports the error, puts
								// back the text carried by the exception, then refocuses and
								// selects the field so the entry can be retyped.
								public void run() {
									//Show Error Message
									CustomExceptionHandler.handle(
											parent.getShell(), e, null);
									
									// validate passes originalValue as this data, so the field
									// reverts to the first value loaded through setValue.
									String data = e.getData();
									source.setText(data);
									source.setFocus();
									source.selectAll();
								}
							});
						}
				
						// "---" is always shown in the changed color. Otherwise the color compares
						// the typed value with currentSetValue: if 19.5 was loaded, typing 19.5
						// shows the original color and 22.0 shows the changed color.
						if("---".equals(text.getValue())){
							source.setForeground(FMConstants.DeviceConfigTextChangedColor);
						}else{
							  try {
								if (value.equals(currentSetValue)) {
									  source.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
								} else {
									source.setForeground(FMConstants.DeviceConfigTextChangedColor);
								}
								} catch (NumberFormatException e) {
									source.setForeground(FMConstants.DeviceConfigTextChangedColor);
								}
						}
						
					}
				});
	   
			// Every edit resets the color to the original. focusLost then recolors the field when
			// the edit ends.
			text.getControl().addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent event) {
					try {

						Text source = ((Text) event.getSource());
						source.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
						 
					} catch (Exception e) {
						
					}	
				}
			});
			if (includeLabelAfter) {
				Label textAfterLabel = new Label(parent, SWT.NONE);
				textAfterLabel.setText(textAfter);
			}	
			parent.layout();		
	}
	
	@Override
	public void validate(Double value) throws FMApplicationException {
		
		// Builds "%.<precision>f" so the limits in the error message match the field. For example,
		// precision 1 and min 19.5 give "19.5".
		StringBuffer buffer = new StringBuffer(); 
	    buffer.append("%.");
	    buffer.append(precision);
	    buffer.append("f"); 
	    
	    String minForShow = new Formatter().format(buffer.toString(), min).toString();
		String maxForShow = new Formatter().format(buffer.toString(), max).toString();
		
		// An empty field is never validated.
		if(!(String.valueOf(text.getValue())).equals("")){
	    	try {
	    		if(isAlarm && value == 0d) {
	    			return;
	    		}
	    		
	    		// With min 19.5 and max 23.5, the value 19.0 fails as below min, 21.0 fails inside
	    		// the excluded band, and 22.0 passes on to the pairing logic.
	    		if(value < min || value > max || (value >= excludeMin && value <= excludeMax)) {
						
					throw new FMApplicationException(String.valueOf(originalValue), 
		    				"O2_SetpointWarningWithExcludedRange", new String[] { labelText, minForShow, maxForShow, unit,
		    				String.valueOf(excludeMin), String.valueOf(excludeMax) });
					
				} else {
					// The prefix is the part before the first "_". Only an id equal to
					// "<prefix>_Alarm1SetPoint" makes this widget the enrichment side; any other
					// id makes it the depletion side.
					String configIdArray[] = configId.split("_");
	    			String actualConfig = configIdArray[0];
	    			String enrichmentContgiId =  actualConfig + "_" + "Alarm1SetPoint";
	    			String depletionConfigId = actualConfig + "_" + "Alarm2SetPoint";
	    			LabeledTextBoxWidgetForOxygen enrichmentWidget = null;
	    			LabeledTextBoxWidgetForOxygen depletionWidget = null;
	    			if(configId.equals(enrichmentContgiId)) {
	    				enrichmentWidget = this;
	    				depletionWidget = (LabeledTextBoxWidgetForOxygen) controlsMap.get(depletionConfigId);
	    			} else {
	    				enrichmentWidget = (LabeledTextBoxWidgetForOxygen) controlsMap.get(enrichmentContgiId);
	    				depletionWidget = this;
	    			}
	    			double enrichmentValue = enrichmentWidget.getDoubleValue();
	    			double depletionValue = depletionWidget.getDoubleValue();
	    			// Equal values keep only one alarm. At 20.9 or above the enrichment widget is
	    			// masked: both at 22.0 leave the enrichment widget as "---" and the depletion
	    			// widget at 22.0. Below 20.9 the depletion widget is masked instead.
	    			if(enrichmentValue == depletionValue) {
	    				MaskFormatter maskFormatter = new MaskFormatter("---");
	    				if(enrichmentValue >= 20.9) {
	    					enrichmentWidget.getText().setFormatter(maskFormatter);
	    					enrichmentWidget.getText().setValue("---");
	    					depletionWidget.getText().setFormatter(numberFormatter);
	    					depletionWidget.getText().setValue(depletionValue);
	    					if(alarmSetpointsLimitLabel != null) {
	    						alarmSetpointsLimitLabel
								.setText(guiMsgResource.getMessage("O2_AlarmSetpointsLimitLabelWithOnlyEnrichment"));
	    					}
		    				
	    				} else {
	    					depletionWidget.getText().setFormatter(maskFormatter);
	    					depletionWidget.getText().setValue("---");
	    					enrichmentWidget.getText().setFormatter(numberFormatter);
	    					enrichmentWidget.getText().setValue(enrichmentValue);
	    					if(alarmSetpointsLimitLabel != null) {
	    						alarmSetpointsLimitLabel
								.setText(guiMsgResource.getMessage("O2_AlarmSetpointsLimitLabelWithOnlyDepletion"));
	    					}
	    				}
	    			} else {
	    				
	    				// Fresh number formatters on both widgets remove any earlier "---" mask
	    				// before the values are reordered.
	    				NumberFormatter numberFormatter1 = new NumberFormatter(format); 
						numberFormatter1.setFixedLengths(false,true);
	    				depletionWidget.getText().setFormatter(numberFormatter1);
	    				
	    				NumberFormatter numberFormatter2 = new NumberFormatter(format); 
						numberFormatter2.setFixedLengths(false,true);
						enrichmentWidget.getText().setFormatter(numberFormatter2);
	    				// Both values below 20.9: the enrichment widget takes the larger one, so
	    				// 19.0 and 20.0 become enrichment 20.0 and depletion 19.0. In the other
	    				// two cases the enrichment widget takes the smaller one, so 23.0 and 22.0,
	    				// or 22.0 and 19.5, end with the smaller value on the enrichment widget.
	    				if (enrichmentValue < 20.9 && depletionValue < 20.9) {
		    				if (enrichmentValue < depletionValue) {
		    					Double temp = enrichmentValue;
		    					enrichmentValue = depletionValue;
		    					depletionValue = temp;
		    				}
		    			} else if(enrichmentValue > 20.9 && depletionValue > 20.9) {
		    				if(enrichmentValue > depletionValue) {
		    					Double temp = enrichmentValue ;
		    					enrichmentValue = depletionValue;
		    					depletionValue = temp;
		    				}
		    			} else {
		    					if(enrichmentValue > depletionValue) {
			    					Double temp = enrichmentValue;
			    					enrichmentValue = depletionValue;
			    					depletionValue  = temp;
		    					}
		    			}
	    				
	    				enrichmentWidget.getText().setValue(enrichmentValue);
	    				depletionWidget.getText().setValue(depletionValue);
	    				// Updating currentValue on both widgets means the next focus loss compares
	    				// against the reordered values and does not validate again for an
	    				// unchanged field.
	    				enrichmentWidget.setCurrentValue(enrichmentValue);
	    				depletionWidget.setCurrentValue(depletionValue);
	    				if(alarmSetpointsLimitLabel != null) {
    						alarmSetpointsLimitLabel
							.setText(guiMsgResource.getMessage("O2_AlarmSetpointsLimitLabel"));
    					}
	    				
	    			}
				} 
			} catch(NumberFormatException e) {
				log.error("Error: ", e);
			}
	    }
	}
	
	@Override
	public void setControlMaps(Map<String,NameValuePairModel> controlsMap) {
		this.controlsMap = controlsMap;
	}
	
	@Override
	public void setValue(Map<String, String> value) {
		// Only the exact string "0.0" is shown masked. That path returns before originalValue,
		// currentSetValue and currentValue are touched.
		String val = value.get(configId);
		//When value is 0, then set the mask formatter and return. Else set the masked value 
		if(val.equals("0.0")){
			MaskFormatter maskFormatter = new MaskFormatter("---");
			text.setFormatter(maskFormatter);
			text.setValue( "---");
			return;
		}
		try {
			text.setFormatter(numberFormatter);
			text.setValue(Double.valueOf(val));
		}catch(Exception ee){
			log.info(ee.getMessage());
		}			
		
		// InvalidOriginalValue marks "not yet loaded", so originalValue records only the first numeric value set.
		if(this.originalValue==FMConstants.InvalidOriginalValue){
			originalValue = Double.valueOf(val);
		}
		
		// currentSetValue is the baseline that focusLost uses to choose the text color, and
		// currentValue decides whether a typed value is validated.
		this.currentSetValue = Double.valueOf(val);
		this.currentValue = Double.valueOf(val);			
		
	}

	@Override
	public Map<String, String> getValue() {
		
		Map<String, String> map = new HashMap<String, String>();
		if (text.getControl().getText() != null) {
			String value  = text.getControl().getText().trim();
			// A masked field is written as "0". With precision 0 the trimmed raw control text is
			// written, and otherwise the formatter's value is converted with String.valueOf.
			if("---".equals(value)){
				map.put(configId, String.valueOf("0"));
			}else{
				if(precision == 0) {//Alarm setpoint values are int values
					map.put(configId, value.trim());
				} else {
					map.put(configId, String.valueOf(text.getValue()));
				}
			}
		}
		return map;
	}

}
