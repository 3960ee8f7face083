/*
 * Provides a labelled numeric entry field for one gas setpoint, built from an optional caption, a
 * Nebula FormattedText limited to a fixed number of decimals, and an optional trailing label. When
 * the field loses focus, the typed value is parsed and passed to validate, which rejects values
 * outside min..max or inside the excluded band. For alarm setpoint ids, validate also finds the
 * paired low or high widget through controlsMap and rewrites both fields. It masks one of them
 * with "---" when they are equal, otherwise puts the pair in order, and updates the shared limit
 * label. setControlMaps must therefore be called before an alarm widget is validated. getValue
 * reports a masked field as "0".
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LabeledTextBoxWidgetForLEL extends LabeledTextBoxWidgetForGas implements NameValuePairModel {
	private NumberFormatter numberFormatter;
	String format;
	static Logger log = Logger.getLogger("LabeledTextBoxWidgetForLEL");
	private Label alarmSetpointsLimitLabel;
	private Label textAfterLabel;
	String defaultMin = "19.5";
	String defaultMax = "23.5";
	/**
	 * Values from excludeMin to excludeMax inclusive are refused by validate even when they lie
	 * inside min..max.
	 */
	double excludeMin = 20.3d;
	double excludeMax = 21.5d;
	/**
	 * Keyed by configId; validate uses it to look up the partner alarm widget.
	 */
	private Map<String, NameValuePairModel> controlsMap;
	private static final ResourceLocator guiMsgResource = MessageResourceFactory.getGUIMessageResource();

	public LabeledTextBoxWidgetForLEL(String configId, Composite parent, String labelText, String unit, int width,
			int precision, double min, double max, boolean displayLabel, int horizontalIndent, int horizontalSpan,
			int horizontalAlignment, boolean includeLabelAfter, String textAfter, boolean suppressValidation,
			Label alarmSetpointsLimitLabel) {
		super(configId, parent, labelText, unit, width, precision, min, max, displayLabel, horizontalIndent,
				horizontalSpan, horizontalAlignment, includeLabelAfter, textAfter, suppressValidation);
		this.alarmSetpointsLimitLabel = alarmSetpointsLimitLabel;
	}

	/**
	 * Rebuilds the number pattern for a new precision: 2 gives "-0.00" and 0 gives "-0". The
	 * formatter is then reinstalled so the field shows the new decimal count.
	 */
	public void resetPrecision(int precision) {
		this.precision = precision;
		this.format = "-0";
		if (precision > 0)
			this.format = "-0.";
		for (int i = 0; i < precision; i++)
			this.format += "0";
		this.numberFormatter = new NumberFormatter(this.format);
		// The second flag fixes the decimal part's length, so decimals are padded to the full
		// precision.
		this.numberFormatter.setFixedLengths(false, true);
		this.text.setFormatter(this.numberFormatter);
	}

	@Override
	public void resetUnit(String unit) {
		if (this.textAfterLabel != null)
			this.textAfterLabel.setText(unit);
	}

	@Override
	protected void init() {
		// The caption shows the unit only when it is non-empty, for example "Level (%):" rather
		// than "Level:".
		if ((this.displayLabel) && (this.labelText.length() > 0)) {
			this.label = new Label(this.parent, SWT.NONE);
			if (this.unit.length() > 0)
				this.label.setText(this.labelText + " (" + this.unit + "):");
			else {
				this.label.setText(this.labelText + ":");
			}
		}

		this.text = new FormattedText(this.parent, SWT.BORDER | SWT.SINGLE);

		// Same pattern as resetPrecision; the focus listener and validate reuse it to build fresh
		// formatters.
		this.format = "-0";
		if (this.precision > 0) {
			this.format = "-0.";
		}
		for (int i = 0; i < this.precision; i++) {
			this.format += "0";
		}

		this.numberFormatter = new NumberFormatter(this.format);
		this.numberFormatter.setFixedLengths(false, true);

		this.text.setFormatter(this.numberFormatter);

		GridData gridData = new GridData();

		gridData.grabExcessHorizontalSpace = true;
		if (this.horizontalSpan > 0)
			gridData.horizontalSpan = this.horizontalSpan;
		if (this.horizontalAlignment > 0)
			gridData.horizontalAlignment = this.horizontalAlignment;
		else {
			// When no alignment or width is given, the field is right-aligned and 180 pixels wide.
			gridData.horizontalAlignment = GridData.END;
		}
		if (this.horizontalIndent > 0) {
			gridData.horizontalIndent = this.horizontalIndent;
		}

		if (this.width > 0)
			gridData.widthHint = this.width;
		else {
			gridData.widthHint = 180;
		}
		if (this.horizontalIndent > 0) {
			gridData.horizontalIndent = this.horizontalIndent;
		}

		this.text.getControl().setLayoutData(gridData);

		this.text.getControl().addFocusListener(new FocusAdapter() {
			// A field that is empty or masked with "---" gets a fresh number formatter on focus,
			// so the user can type a number into it again.
			public void focusGained(FocusEvent e) {
				String textStr = String.valueOf(LabeledTextBoxWidgetForLEL.this.text.getValue());
				if (("".equals(textStr)) || ("---".equals(textStr))) {
					NumberFormatter numberFormatter = new NumberFormatter(LabeledTextBoxWidgetForLEL.this.format);
					numberFormatter.setFixedLengths(false, true);
					LabeledTextBoxWidgetForLEL.this.text.setFormatter(numberFormatter);
				}
			}

			public void focusLost(FocusEvent event) {
				final Text source = (Text) event.getSource();
				// An empty field keeps the value 0.0, which is what the colour check below
				// compares against currentSetValue.
				Double value = Double.valueOf(0.0D);
				try {
					try {
						if ((LabeledTextBoxWidgetForLEL.this.text.getValue() != null)
								&& (!LabeledTextBoxWidgetForLEL.this.text.getValue().equals(""))) {
							if (!"---".equals(LabeledTextBoxWidgetForLEL.this.text.getValue())) {
								value = Double
										.valueOf(String.valueOf(LabeledTextBoxWidgetForLEL.this.text.getValue()));
								// Validation runs only when the parsed value differs from
								// currentValue, or when no value has been loaded yet.
								if (LabeledTextBoxWidgetForLEL.this.currentValue == null
										|| !LabeledTextBoxWidgetForLEL.this.currentValue.equals(value))
									LabeledTextBoxWidgetForLEL.this.validate(value);
							}
						} else
							value = Double.valueOf(0.0D);
					} catch (NumberFormatException e) {
						// A parse failure is only logged, and hasError is still cleared below.
						LabeledTextBoxWidgetForLEL.log.error("Error: ", e);
					}
					IXUIFlag.hasError = false;
				} catch (FMApplicationException e) {
					// The error dialog and the restoring of the old text run later on the UI
					// thread. e.getData() carries originalValue as text, so the field goes back to
					// it with focus and its content selected.
					IXUIFlag.hasError = true;
					LabeledTextBoxWidgetForLEL.this.parent.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							CustomExceptionHandler.handle(LabeledTextBoxWidgetForLEL.this.parent.getShell(), e, null);
							String data = e.getData();
							source.setText(data);
							source.setFocus();
							source.selectAll();
						}
					});
				}

				// A masked field always shows the changed colour. A number shows the original
				// colour only when it equals currentSetValue.
				if ("---".equals(LabeledTextBoxWidgetForLEL.this.text.getValue()))
					source.setForeground(FMConstants.DeviceConfigTextChangedColor);
				else
					try {
						if (value.equals(LabeledTextBoxWidgetForLEL.this.currentSetValue))
							source.setForeground(FMConstants.DeviceConfigTextOriginalForegroundColor);
						else
							source.setForeground(FMConstants.DeviceConfigTextChangedColor);
					} catch (NumberFormatException e) {
						source.setForeground(FMConstants.DeviceConfigTextChangedColor);
					}
			};
		});
		if (this.includeLabelAfter) {
			this.textAfterLabel = new Label(this.parent, SWT.NONE);
			this.textAfterLabel.setText(this.textAfter);
		}

		this.parent.layout();
	}

	/**
	 * Throws FMApplicationException when the value is out of range. Otherwise, for alarm ids, it
	 * reconciles the two alarm widgets in place and returns normally.
	 */
	@Override
	public void validate(Double value) throws FMApplicationException {
		StringBuffer buffer = new StringBuffer();
		// Builds a pattern such as "%.1f", so with precision 1 the bounds appear as "19.5" and
		// "23.5" in the message.
		buffer.append("%.");
		buffer.append(this.precision);
		buffer.append("f");
		String minForShow = new Formatter().format(buffer.toString(), new Object[] { Double.valueOf(this.min) })
				.toString();
		String maxForShow = new Formatter().format(buffer.toString(), new Object[] { Double.valueOf(this.max) })
				.toString();

		if (!String.valueOf(this.text.getValue()).equals(""))
			try {
				// With min 19.5 and max 23.5, the value 21.0 is refused because it falls in
				// 20.3..21.5, while 22.0 passes.
				if ((value.doubleValue() < this.min) || (value.doubleValue() > this.max)
						|| ((value.doubleValue() >= this.excludeMin) && (value.doubleValue() <= this.excludeMax))) {
					throw new FMApplicationException(String.valueOf(this.originalValue),
							"O2_SetpointWarningWithExcludedRange",
							new String[] { this.labelText, minForShow, maxForShow, this.unit,
									String.valueOf(this.excludeMin), String.valueOf(this.excludeMax) });
				}
				// configId must contain "_": "X_Alarm1SetPoint" splits into "X" and
				// "Alarm1SetPoint", and the partner id is built from "X".
				String[] split = this.configId.split("_");
				String actualConfig = split[0];
				if ((split[1].equals("Alarm1SetPoint")) || (split[1].equals("Alarm2SetPoint"))) {
					String lowAlarmConfigId = actualConfig + "_" + "Alarm1SetPoint";
					String highAlarmConfigId = actualConfig + "_" + "Alarm2SetPoint";
					LabeledTextBoxWidgetForLEL lowAlarmWidget = null;
					LabeledTextBoxWidgetForLEL highAlarmWidget = null;
					if (this.configId.equals(lowAlarmConfigId)) {
						lowAlarmWidget = this;
						// The partner widget is read from controlsMap and cast. The values of both
						// widgets are then read, though only this widget's value was range-checked
						// above.
						highAlarmWidget = (LabeledTextBoxWidgetForLEL) this.controlsMap.get(highAlarmConfigId);
					} else {
						lowAlarmWidget = (LabeledTextBoxWidgetForLEL) this.controlsMap.get(lowAlarmConfigId);
						highAlarmWidget = this;
					}
					double lowAlarm = lowAlarmWidget.getDoubleValue();
					double highAlarm = highAlarmWidget.getDoubleValue();
					// Equal setpoints: only one alarm is kept, the other is masked with "---"
					if (lowAlarm == highAlarm) {
						MaskFormatter maskFormatter = new MaskFormatter("---");
						// Equal setpoints at or above 20.9 keep only the high alarm, and equal
						// setpoints below 20.9 keep only the low alarm. The early return skips the
						// ordering and setCurrentValue calls further down.
						if (lowAlarm >= 20.9D) {
							lowAlarmWidget.getText().setFormatter(maskFormatter);
							lowAlarmWidget.getText().setValue("---");
							highAlarmWidget.getText().setFormatter(this.numberFormatter);
							highAlarmWidget.getText().setValue(Double.valueOf(highAlarm));

							this.alarmSetpointsLimitLabel.setText(guiMsgResource
									.getMessage("O2_AlarmSetpointsLimitLabelWithOnlyEnrichment"));
						} else {
							highAlarmWidget.getText().setFormatter(maskFormatter);
							highAlarmWidget.getText().setValue("---");
							lowAlarmWidget.getText().setFormatter(this.numberFormatter);
							lowAlarmWidget.getText().setValue(Double.valueOf(lowAlarm));

							this.alarmSetpointsLimitLabel.setText(guiMsgResource
									.getMessage("O2_AlarmSetpointsLimitLabelWithOnlyDepletion"));
						}
						return;
					}
					// Each widget gets its own formatter instance, which replaces any "---" mask
					// left from an earlier equal case.
					NumberFormatter numberFormatter = new NumberFormatter(this.format);
					numberFormatter.setFixedLengths(false, true);
					highAlarmWidget.getText().setFormatter(numberFormatter);
					NumberFormatter numberFormatter2 = new NumberFormatter(this.format);
					numberFormatter2.setFixedLengths(false, true);
					lowAlarmWidget.getText().setFormatter(numberFormatter2);
					// Order the two setpoints depending on which side of 20.9 they lie
					if ((lowAlarm < 20.9D) && (highAlarm < 20.9D)) {
						if (lowAlarm < highAlarm) {
							Double temp = Double.valueOf(lowAlarm);
							lowAlarm = highAlarm;
							highAlarm = temp.doubleValue();
						}
					} else if ((lowAlarm > 20.9D) && (highAlarm > 20.9D)) {
						if (lowAlarm > highAlarm) {
							Double temp = Double.valueOf(lowAlarm);
							lowAlarm = highAlarm;
							highAlarm = temp.doubleValue();
						}
					} else if (lowAlarm > highAlarm) {
						Double temp = Double.valueOf(lowAlarm);
						lowAlarm = highAlarm;
						highAlarm = temp.doubleValue();
					}

					lowAlarmWidget.getText().setValue(Double.valueOf(lowAlarm));
					highAlarmWidget.getText().setValue(Double.valueOf(highAlarm));

					// Updating currentValue on both widgets means a later focus loss with an
					// unchanged value skips validation.
					lowAlarmWidget.setCurrentValue(Double.valueOf(lowAlarm));
					highAlarmWidget.setCurrentValue(Double.valueOf(highAlarm));
					this.alarmSetpointsLimitLabel
							.setText(guiMsgResource.getMessage("O2_AlarmSetpointsLimitLabel"));
				}
			} catch (NumberFormatException e) {
				log.error("Error: ", e);
			}
	}

	@Override
	public void setControlMaps(Map<String, NameValuePairModel> controlsMap) {
		this.controlsMap = controlsMap;
	}

	@Override
	public Map<String, String> getValue() {
		Map<String, String> map = new HashMap<String, String>();
		// A masked field is reported as "0". A field with precision 0 returns its raw trimmed
		// text, and any other field returns the formatter's parsed value as a string.
		if (this.text.getControl().getText() != null) {
			String value = this.text.getControl().getText().trim();
			if ("---".equals(value)) {
				map.put(this.configId, "0");
			} else if (this.precision == 0)
				map.put(this.configId, value.trim());
			else
				map.put(this.configId, String.valueOf(this.text.getValue()));
		}
		return map;
	}

	/**
	 * Only the stored bounds change; they take effect at the next validate.
	 */
	public void resetMinMaxValue(double min, double max) {
		this.max = max;
		this.min = min;
	}
}
