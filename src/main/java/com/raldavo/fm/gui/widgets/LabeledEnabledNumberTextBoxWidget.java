/*
 * Pairs an enable check box and a label with a Nebula FormattedText number field, storing the
 * number under configId and the check box as "1" or "0" under "Enable"+configId. init builds the
 * controls and a number pattern from precision. When max is non-negative, it also installs a
 * focus-lost handler that validates against min and max, sets the shared IXUIFlag.hasError, and on
 * failure later shows the error and restores the text from the exception data. setValue records
 * originalValue, which validation errors, recolouring and isChanged all compare against; setEnable
 * with an enabler id keeps a set of ids that want the field disabled.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LabeledEnabledNumberTextBoxWidget implements NameValuePairModel {
	Logger log = Logger.getLogger("LabeledEnabledNumberTextBoxWidget");

	protected String configId;
	private String labelText;
	private Composite parent;
	private FormattedText text;
	private String unit;
	private int width;
	private int precision;
	protected double min;
	private double max;
	private HashSet<String> disabledConfigIds;
	private Label label;
	private boolean displayLabel;
	/**
	 * Baseline number from the last setValue(Map) or setValue(double); it is 0 until one of them
	 * runs.
	 */
	protected double originalValue;
	private boolean isConfirmed;
	private String enabledLabelText;
	private Button checkBox;

	public boolean isConfirmed() {
		return isConfirmed;
	}

	public void setConfirmed(boolean isConfirmed) {
		this.isConfirmed = isConfirmed;
	}

	public LabeledEnabledNumberTextBoxWidget(String configId, Composite parent, String enabledLabelText, String labelText,
			String unit, int width, int precision, double min, double max, boolean displayLabel) {
		this.configId = configId;
		this.parent = parent;
		this.labelText = labelText;
		this.unit = unit;
		this.width = width;
		this.precision = precision;
		this.min = min;
		this.max = max;
		disabledConfigIds = new HashSet<String>();
		this.displayLabel = displayLabel;
		this.enabledLabelText = enabledLabelText;
		init();
	}

	@Override
	public Map<String, String> getValue() {
		HashMap<String, String> map = new HashMap<String, String>();
		String value = text.getControl().getText().trim();
		// With precision 0, the typed text is stored as is; otherwise the formatter's parsed value
		// is stored through String.valueOf.
		if (precision == 0) {
			map.put(configId, value.trim());
		} else {
			map.put(configId, String.valueOf(text.getValue()));
		}
		String booleanString="0";
		if(checkBox.getSelection()){
			booleanString="1";
		}
		map.put("Enable"+configId, booleanString);
		return map;
	}

	public Double getDoubleValue() {
		return Double.valueOf(String.valueOf(text.getValue()));
	}

	/**
	 * Only °F and °C change the range, to -40..248 and -40..120; any other unit keeps the current
	 * min and max. The label is rewritten in the same "label (unit):" form that init uses.
	 */
	public void resetUnit(String newUnit) {
		// reset the unit and range
		if (label != null) {
			label.setText(labelText + " (" + newUnit + "):");
		}
		unit = newUnit;
		if (newUnit.equals("°F")) {
			min = -40d;
			max = 248d;
		} else if (newUnit.equals("°C")) {
			min = -40d;
			max = 120d;
		}
	}

	private void init() {
		checkBox = new Button(parent, SWT.CHECK);
		checkBox.setText(enabledLabelText);
		
		label = new Label(parent, SWT.NONE);
		if (unit.length() > 0) {
			label.setText(labelText + " (" + unit + "):");
		} else {
			label.setText(labelText + ":");
		}

		text = new FormattedText(parent, SWT.BORDER | SWT.SINGLE);
		// The pattern has one zero before the point and one zero per decimal: precision 2 gives
		// "-0.00", and precision 0 gives "-0".
		String format = "-0";
		if (precision > 0) {
			format = "-0.";
		}
		for (int i = 0; i < precision; i++) {
			format = format + "0";
		}

		NumberFormatter numberFormatter = new NumberFormatter(format);
		// The integer part may vary in length, while the decimal part is held to the pattern's
		// digits.
		numberFormatter.setFixedLengths(false, true);
		text.setFormatter(numberFormatter);

		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = GridData.END;
		if (width > 0) {
			gridData.widthHint = width;
		} else {
			// A non-positive width falls back to 180.
			gridData.widthHint = 180;
		}
		text.getControl().setLayoutData(gridData);
		// A negative max leaves the field without the validating focus-lost handler.
		if (max >= 0) {
		text.getControl().addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent event) {
				final Text source = (Text) event.getSource();
				try {
					validate();
					// IXUIFlag.hasError is shared state, and each focus loss here overwrites it
					// with this field's result.
					IXUIFlag.hasError=false;
				} catch (final FMApplicationException e) {
					IXUIFlag.hasError=true;
					// The error dialog and the text reset run later on the UI thread, after this
					// focus event finishes; the text comes from the exception data, which validate
					// fills with originalValue.
					parent.getDisplay().asyncExec(new Runnable() {
						public void run() {
							ApplicationExceptionHandler.handle(parent.getShell(), e);
							String data = e.getData();
							source.setText(data);
							source.setFocus();
							source.selectAll();
						}
					});
				}
				Object current = text.getValue();
				// An empty field counts as the original value, so it keeps the original colour.
				Double value = current == null ? originalValue : Double.valueOf(String.valueOf(current));

				if (value != originalValue) {
					source.setForeground(FMConstants.DeviceConfigTextChangedColor);
				} else {
					source.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
				}
			}
		});
		}
		parent.layout();
	}

	@Override
	public void setValue(Map<String, String> value) {
		String configValue = value.get(configId);
		// The map must hold a numeric configId entry and an Enable entry, because Double.valueOf
		// and equals are called on them.
		text.setValue(Double.valueOf(configValue));
		originalValue = Double.valueOf(configValue);
		
		boolean selection=false;
		String booleanString=value.get("Enable"+configId);
		if(booleanString.equals("1")){
			selection=true;
		}
		checkBox.setSelection(selection);
	}

	public void setValue(double value) {
		this.text.setValue(value);
		originalValue = value;
	}

	public void notifyListener() {
		text.getControl().notifyListeners(SWT.FocusOut, null);
	}

	/**
	 * Sets the raw text without touching originalValue, unlike the other setValue overloads.
	 */
	public void setValue(String value) {
		this.text.getControl().setText(value);
	}

	@Override
	public void setEnable(boolean enabled, String enablerConfigId) {
		/*
		 * Add or remove the key from the list
		 */
		if (!enabled) {
			disabledConfigIds.add(enablerConfigId);
		} else {
			disabledConfigIds.remove(enablerConfigId);
		}

		// An enabled field follows the request directly; a disabled one turns on again only once
		// the set of disabling ids is empty.
		if (text.getControl().isEnabled()) {
			text.getControl().setEnabled(enabled);
		} else if (disabledConfigIds.isEmpty()) {
			text.getControl().setEnabled(enabled);
		}
	}

	public void setEnable(boolean enabled) {
		text.getControl().setEnabled(enabled);
	}

	public void addfocusLostListener(FocusListener listner) {
		text.getControl().addFocusListener(listner);
		text.getControl().setData(configId);
	}

	public void dispose() {
		text.getControl().dispose();
	}

	public void validate() throws FMApplicationException {

		// Builds "%.<precision>f" so the bounds show with the field's decimals; for example,
		// precision 1 and max 120 give "120.0".
		StringBuffer buffer = new StringBuffer();
		buffer.append("%.");
		buffer.append(precision);
		buffer.append("f");

		String minForShow = new Formatter().format(buffer.toString(), min).toString();
		String maxForShow = new Formatter().format(buffer.toString(), max).toString();

		// compare value with min and max thresholds
		try {
			// read the value
			Double value = Double.valueOf(String.valueOf(text.getValue()));

			// Out-of-range and unparsable values both raise ValueOutOfRange with the label, the
			// formatted bounds and the unit, and carry originalValue as data.
			if ((value < min) || (value > max)) {
				throw new FMApplicationException(String.valueOf(originalValue), "ValueOutOfRange", new String[] { labelText, minForShow, maxForShow, unit });
			}
		} catch (NumberFormatException e) {
			log.error("Error: ", e);
			throw new FMApplicationException(String.valueOf(originalValue), "ValueOutOfRange", new String[] { labelText, minForShow, maxForShow, unit });
		}

	}

	public void hide() {
		// Shrinks the text field and the label to zero size in the grid as well as hiding them, so
		// they leave no gap in the layout.
		GridData gridData = new GridData();
		gridData.heightHint = 0;
		gridData.minimumHeight = 0;
		gridData.minimumWidth = 0;
		gridData.widthHint = 0;
		text.getControl().setLayoutData(gridData);

		GridData labelGridData = new GridData();
		labelGridData.heightHint = 0;
		labelGridData.widthHint = 0;
		labelGridData.minimumHeight = 0;
		labelGridData.minimumWidth = 0;
		label.setLayoutData(labelGridData);

		label.setVisible(false);
		text.getControl().setVisible(false);

	}

	public void clear() {
		text.getControl().setText("");
	}

	public void setOriginalValue() {
		text.getControl().setText(String.valueOf(originalValue));
	}

	public void setRange(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public boolean isChanged() {
		// Compares the parsed field value numerically with originalValue.
		return Double.valueOf(String.valueOf(text.getValue())) != originalValue;
	}

	public void setFocus() {
		text.getControl().setFocus();
	}

	/**
	 * Fills in the current lower bound and makes it the new baseline.
	 */
	public void setMin() {
		setValue(min);
	}
}
