/*
 * Wraps a Nebula FormattedText in a labelled, numeric configuration field that is read and written
 * as a one-entry map keyed by configId. init builds the optional label, the text box with a
 * decimal format derived from precision, an optional trailing label, and the listeners. Values
 * pushed in through setValue become currentSetValue (and, the first time, originalValue). The
 * focus-lost listener checks the range, restores currentSetValue on error, and colours the text
 * against currentSetValue. isChanged compares the displayed number against originalValue.
 * setEnable with an id keeps a set of ids that asked for the control to be disabled, so it
 * re-enables only when none remain.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.exception.CustomExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.NameValuePairModel;
import com.raldavo.fm.gui.sidebar.dialogs.IXUIFlag;
import com.raldavo.fm.util.FMConstants;

import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.formattedtext.FormattedText;
import org.eclipse.nebula.widgets.formattedtext.NumberFormatter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * This class to provide widget for configuration IDs with user supplied
 * values
 */
public class LabeledNumberTextBoxWidget implements NameValuePairModel {

	/**
	 * Logger used by validate to record parse failures before it raises the range error.
	 */
	Logger log = Logger.getLogger("LabeledNumberTextBoxWidget");
	
	protected String configId;
	private String labelText;
	private Composite parent;
	private FormattedText text;
	private String unit;
	private int width;
	/**
	 * Number of decimal places. It sets the digit pattern in init and the %.Nf format of the range
	 * message in validate; 0 also makes getValue return the trimmed raw text.
	 */
	public int precision;
	/**
	 * Inclusive range checked by validate. If max is negative when init runs, no focus-lost
	 * validation listener is attached; the six-argument constructor passes -1 for both, so its
	 * fields never validate on focus loss.
	 */
	public double min;
	public double max;
	
	/**
	 * Ids that have asked setEnable(false, id) and not yet re-enabled; the control stays disabled
	 * while this is non-empty.
	 */
	private HashSet<String> disabledConfigIds;
	
	private Label label;
	private boolean displayLabel;
	/**
	 * InvalidOriginalValue marks "not recorded yet". The first setValue call stores its value here and later calls
	 * leave it alone, so isChanged compares against the first loaded value.
	 */
	protected double originalValue = FMConstants.InvalidOriginalValue;
	/**
	 * Last value pushed through setValue; a range error restores the field to this value, and the
	 * focus-lost colour check compares against it.
	 */
	protected double currentSetValue;
	
	private boolean isConfirmed; //are changes confirmed?
	private int horizontalSpan;
	private int horizontalAlignment;
	private int horizontalIndent;
	
	/**
	 * When true, init creates textAfterLabel with textAfter, and resetUnit later rewrites that
	 * label.
	 */
	private boolean includeLabelAfter;
	private String textAfter;
	private Label textAfterLabel;
	/**
	 * Skips only the validate call on focus loss; the colour update still runs.
	 */
	private boolean suppressValidation;

	/**
	 * Extra text passed to CustomExceptionHandler when a range error is shown.
	 */
	private String message;
	
	public boolean isConfirmed() {
		return isConfirmed;
	}

	public void setConfirmed(boolean isConfirmed) {
		this.isConfirmed = isConfirmed;
	}



	public LabeledNumberTextBoxWidget(String configId, Composite parent,
			String labelText, String unit, int width, int precision) {
		// Passing -1 as max leaves the field without the focus-lost validation and colouring
		// listener.
		this(configId,parent,labelText,unit,width,precision, -1, -1, true);		
	}

	public LabeledNumberTextBoxWidget(String configId, Composite parent,
			String labelText, String unit, int width, int precision, double min,
			double max, boolean displayLabel) {
		
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
		this.unit = unit;
		this.width = width;
		this.precision = precision;
		this.min = min;
		this.max = max;
		this.disabledConfigIds = new HashSet<String>();
		this.displayLabel = displayLabel;
		this.init();
	}

	public LabeledNumberTextBoxWidget(String configId, Composite parent,
			String labelText, String unit, int width, int precision, double min,
			double max, boolean displayLabel, int horizontalIndent) {
		
		// Span 0, alignment 0 and no trailing label fall back to init's defaults: default span and
		// END alignment.
		this(configId, parent, labelText, unit, width, precision,
				min, max, displayLabel, horizontalIndent, 0, 0, false, "");
	}
	
	public LabeledNumberTextBoxWidget(String configId, Composite parent,
			String labelText, String unit, int width, int precision, double min,
			double max, boolean displayLabel, int horizontalIndent, int horizontalSpan,
			int horizontalAlignment, boolean includeLabelAfter, String textAfter) {
		
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
		this.unit = unit;
		this.width = width;
		this.precision = precision;
		this.min = min;
		this.max = max;
		this.disabledConfigIds = new HashSet<String>();
		this.displayLabel = displayLabel;
		this.horizontalSpan = horizontalSpan;
		this.horizontalAlignment = horizontalAlignment;
		this.horizontalIndent = horizontalIndent;
		
		this.includeLabelAfter = includeLabelAfter;
		this.textAfter = textAfter;
		this.init();
	}
	
	public LabeledNumberTextBoxWidget(String configId, Composite parent,
			String labelText, String unit, int width, int precision, double min,
			double max, boolean displayLabel, int horizontalIndent, int horizontalSpan,
			int horizontalAlignment, boolean includeLabelAfter, String textAfter, 
			boolean suppressValidation) {
		
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
		this.unit = unit;
		this.width = width;
		this.precision = precision;
		this.min = min;
		this.max = max;
		this.disabledConfigIds = new HashSet<String>();
		this.displayLabel = displayLabel;
		this.horizontalSpan = horizontalSpan;
		this.horizontalAlignment = horizontalAlignment;
		this.horizontalIndent = horizontalIndent;
		
		this.includeLabelAfter = includeLabelAfter;
		this.textAfter = textAfter;
		this.suppressValidation = suppressValidation;
		this.init();
	}
	
	public LabeledNumberTextBoxWidget(String configId, Composite parent,
			String labelText, String unit, int width, int precision, double min,
			double max, boolean displayLabel, int horizontalIndent, int horizontalSpan,
			int horizontalAlignment, boolean includeLabelAfter, String textAfter, 
			boolean suppressValidation, String warningMessage) {
		
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
		this.unit = unit;
		this.width = width;
		this.precision = precision;
		this.min = min;
		this.max = max;
		this.disabledConfigIds = new HashSet<String>();
		this.displayLabel = displayLabel;
		this.horizontalSpan = horizontalSpan;
		this.horizontalAlignment = horizontalAlignment;
		this.horizontalIndent = horizontalIndent;
		
		this.includeLabelAfter = includeLabelAfter;
		this.textAfter = textAfter;
		this.suppressValidation = suppressValidation;
		this.message = warningMessage;
		this.init();
	}

	/**
	 * For precision 0 the entry is the typed text itself; otherwise it is the formatter's parsed
	 * value rendered by String.valueOf, e.g. a Double 12.5 gives "12.5".
	 */
	@Override
	public Map<String, String> getValue() {
		Map<String, String> valueMap = new HashMap<String, String>();
		String value = this.text.getControl().getText().trim();
		if (precision == 0) {
			valueMap.put(configId, value.trim());
		} else {
			valueMap.put(configId, String.valueOf(this.text.getValue()));
		}
		return valueMap;
	}
	
	public String getStringValue(){
		return String.valueOf(this.text.getValue());
	}
	
	public Double getDoubleValue(){
		return Double.valueOf(String.valueOf(this.text.getValue()));
	}
	
	/**
	 * Rewrites the label to "Label (unit):" and resets the range for the two temperature units: °F
	 * gives -40..248, °C gives -40..120, and any other unit keeps the current range. It then fires
	 * a Selection event with data true on the trailing label so listeners registered there react
	 * to the new unit.
	 */
	public void resetUnit(String newUnit){
		if(this.label != null){
			this.label.setText(this.labelText + " (" + newUnit + "):");
		}
		this.unit = newUnit;
		
		if(newUnit.equals("\u00B0F")){
			this.min = -40;
			this.max = 248;
		}else if(newUnit.equals("\u00B0C")){
			this.min = -40;
			this.max = 120;
		}
		
		this.textAfterLabel.setText(newUnit);
		Event e = new Event();
		e.data = true;
		this.textAfterLabel.notifyListeners(SWT.Selection, e);
	}
	
	/**
	 * Sets the raw text and fires a KeyUp event with data true, so key listeners react as if the
	 * user had typed the value.
	 */
	public void resetValue(String value){
		this.text.getControl().setText(value);
		Event e = new Event();
		e.data = true;
		this.text.getControl().notifyListeners(SWT.KeyUp, e);
	}

	/**
	 * Builds the controls in creation order inside parent (label, text, optional trailing label),
	 * so the parent's grid layout places them in consecutive cells.
	 */
	private void init() {
		if (this.displayLabel) {
			if (this.labelText.length() > 0) {
				this.label = new Label(this.parent, SWT.NONE);
				if (this.unit.length() > 0) {
					this.label.setText(this.labelText + " (" + this.unit + "):");
				} else {
					this.label.setText(this.labelText + ":");
				}
			}
		}

		this.text = new FormattedText(this.parent, SWT.SINGLE | SWT.BORDER);
		// The pattern starts with "-" and one digit per decimal place; precision 2 gives "-0.00",
		// precision 0 gives "-0".
		String format = "-0";
		if (this.precision > 0) {
			format = "-0.";
		}
		for (int index=0; index<this.precision; index++) {
			format += "0";
		}
		NumberFormatter formatter = new NumberFormatter(format);
		// Keeps the decimal part at its full length so every decimal place is always shown.
		formatter.setFixedLengths(false, true); 

		text.setFormatter(formatter);

		// Defaults: END alignment when horizontalAlignment is 0 or less, and a width hint of 180
		// when width is 0 or less.
		GridData gdata = new GridData();
		gdata.grabExcessHorizontalSpace = true;
		if(this.horizontalSpan>0){
			gdata.horizontalSpan = this.horizontalSpan;
		}
		if(this.horizontalAlignment>0){
			gdata.horizontalAlignment = this.horizontalAlignment;
		} else {
			gdata.horizontalAlignment = GridData.END;
		}
		if(this.horizontalIndent>0){
			gdata.horizontalIndent = this.horizontalIndent;
		}
		if (this.width > 0) {
			gdata.widthHint = this.width;
		} else {
			gdata.widthHint = 180;
		}
		
		if(this.horizontalIndent>0){
			gdata.horizontalIndent = this.horizontalIndent;
		}
		
		this.text.getControl().setLayoutData(gdata);
		if(this.max>=0){
			this.text.getControl().addFocusListener(new FocusAdapter() {
				
				@Override
				public void focusLost(FocusEvent e) {
					final Text source= (Text)e.getSource();
					try {
						if(!suppressValidation){
							// validate throws FMApplicationException carrying currentSetValue as
							// its data when the value is out of range or unparsable.
							validate();
						}
						// IXUIFlag.hasError is a shared static flag, so the field that lost focus
						// last decides its value.
						IXUIFlag.hasError = false;
						
					} catch (final FMApplicationException e1) {
						IXUIFlag.hasError = true;
						// The error dialog, the text restore and the refocus are posted with
						// asyncExec, so they run after this focus-out handling returns.
						parent.getDisplay().asyncExec(new Runnable(){
							@Override
							public void run() {
								CustomExceptionHandler.handle(parent.getShell(), e1, message);
								String previousValue = e1.getData();
								source.setText(previousValue);				
								source.setFocus();
								source.selectAll();
							}
						});
					}
					Double value;
					try {
						value = Double.valueOf(String.valueOf(text.getValue()));
					} catch (NumberFormatException nfe) {
						value = null;
					}
					// The colour check runs after both paths; an unparsable value, or one that
					// differs from currentSetValue, is shown in the changed colour.
					if(value == null || value != currentSetValue){
						source.setForeground(FMConstants.DeviceConfigTextChangedColor);
					}else{
						source.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
					}
				}
			});
		}
		// Any edit resets the text to the original foreground; the changed colour is applied again
		// only on the next focus loss.
		this.text.getControl().addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
		        try {
		            Text t=(Text)e.getSource();
		            t.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
		        } catch (Exception ex) {
		        }
			}
		});
		
		if(this.includeLabelAfter){
			this.textAfterLabel = new Label(parent, SWT.NONE);
			GridData gd = new GridData();
			gd.widthHint = 60;
			textAfterLabel.setLayoutData(gd);
			this.textAfterLabel.setText(textAfter);
		}
		
		// Lays the parent out again so the newly added controls get their sizes and positions.
		this.parent.layout();
	}

	public Label getLabel() {
		return this.label;
	}

	/**
	 * Missing or non-numeric entries are loaded as 0, since parseDouble throws on both and the
	 * catch swaps in "0". This overload does not fire FocusOut, so colours are not refreshed here.
	 */
	@Override
	public void setValue(Map<String, String> value) {
		String v = value.get(this.configId);
        try {
        	Double.parseDouble(v);
        } catch (Exception e) {
        	v = "0";
		}
		if (this.originalValue == FMConstants.InvalidOriginalValue) 
			this.originalValue = Double.valueOf(v);
		this.currentSetValue = Double.valueOf(v);
		this.text.setValue(Double.valueOf(v));
	}

	/**
	 * Unlike the map overload, this one fires FocusOut afterwards, which runs validation and the
	 * colour update.
	 */
	public void setValue(double value) {
		if (this.originalValue == FMConstants.InvalidOriginalValue)
			this.originalValue = value;
		this.currentSetValue = value;
		this.text.setValue(value);
		this.notifyListener();
	}
	
	/**
	 * Sends a synthetic FocusOut to the text control so the focus-lost listeners run without a
	 * real focus change.
	 */
	public void notifyListener(){
		this.text.getControl().notifyListeners(SWT.FocusOut, null);
	}
	
	/**
	 * Only changes the displayed text; originalValue and currentSetValue stay as they were.
	 */
	public void setValue(String value) {
		this.text.getControl().setText(value);
	}

	/**
	 * An enabled control simply follows value. A disabled one re-enables only when the id set is
	 * empty, e.g. ids A and B disable it, A re-enables (set {B}, still disabled), then B
	 * re-enables (set empty, enabled).
	 */
	@Override
	public void setEnable(boolean value, String configId) {
		if(!value){
			this.disabledConfigIds.add(configId);
		}else{
			this.disabledConfigIds.remove(configId);
		}
		
		if(this.text.getControl().isEnabled()){
			this.text.getControl().setEnabled(value);
		}else{
			if(this.disabledConfigIds.isEmpty()){
				this.text.getControl().setEnabled(value);
			}
		}

	}
	
	public void setEnable(boolean value){
		this.text.getControl().setEnabled(value);
	}
	
	/**
	 * Also stores configId as the control's data, so a shared listener can tell which field lost
	 * focus.
	 */
	public void addfocusLostListener(FocusListener listener) {
		this.text.getControl().addFocusListener(listener);
		this.text.getControl().setData(configId);
	}
	
	public void addModifyListener(ModifyListener listener) {
		this.text.getControl().addModifyListener(listener);
	}
	
	public void dispose() {
		this.text.getControl().dispose();
		
	}
	
	/**
	 * Example: precision 1 builds "%.1f", so a min of -40 shows as "-40.0" in the message. Both
	 * the out-of-range case and an unparsable value raise the same "ValueOutOfRange" error with
	 * label, min, max and unit as arguments.
	 */
	public void validate()
	throws FMApplicationException{
		StringBuffer buf = new StringBuffer();
		buf.append("%.");
		buf.append(this.precision);
		buf.append("f");
		
		String mins = new Formatter().format(buf.toString(), this.min).toString();
		String maxs = new Formatter().format(buf.toString(), this.max).toString();
		
		try{
			Double val = Double.valueOf(String.valueOf(this.text.getValue()));
			if ((val < this.min) || (val > this.max)) {
				throw new FMApplicationException(String.valueOf(this.currentSetValue), "ValueOutOfRange", 
						new String[]{this.labelText,mins,maxs,this.unit});
			}
		} catch (NumberFormatException e){
			log.error("Error: ", e);
			throw new FMApplicationException(String.valueOf(this.currentSetValue), "ValueOutOfRange", 
					new String[]{this.labelText,mins,maxs,this.unit});
		}
	}
	
	public void setVisible(boolean visible){
	}
	
	/**
	 * Shrinks the text and label to zero size and hides both, so they take up no grid space.
	 */
	public void hide(){
		GridData gd = new GridData();
		gd.heightHint = 0;
		gd.minimumHeight = 0;
		gd.minimumWidth = 0;
		gd.widthHint = 0;
		this.text.getControl().setLayoutData(gd);
		
		GridData gd1 = new GridData();
		gd1.heightHint = 0;
		gd1.widthHint = 0;
		gd1.minimumHeight = 0;
		gd1.minimumWidth = 0;
		
		this.label.setLayoutData(gd1);
		this.label.setVisible(false);
		this.text.getControl().setVisible(false);
	}

	public void clear() {
		this.text.getControl().setText("");
	}
	
	/**
	 * Writes originalValue with String.valueOf, e.g. 12.5 becomes "12.5", and lets the formatter
	 * re-parse it.
	 */
	public void setOriginalValue(){
		this.text.getControl().setText(String.valueOf(this.originalValue));
	}
	
	public void setRange(double min, double max){
		this.min = min;
		this.max = max;
	}

	/**
	 * An unparsable field counts as changed; otherwise the displayed number is compared with the
	 * first value loaded through setValue.
	 */
	public boolean isChanged() {
		Double value;
		try {
			value = Double.valueOf(String.valueOf(this.text.getValue()));
		} catch (NumberFormatException e) {
			return true;
		}
		if(value != this.originalValue){
			return true;
		}
		return false;
	}
	
	public void setFocus(){
		this.text.getControl().setFocus();
	}

	public double getOriginalValue() {
		return this.originalValue;
	}

	/**
	 * Goes through setValue(double), so the minimum also fires FocusOut.
	 */
	public void setMin() {
		this.setValue(this.min);
	}
	
}
