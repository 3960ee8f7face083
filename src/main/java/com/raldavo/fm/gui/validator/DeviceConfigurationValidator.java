/*
 * Turns text typed for a device setting into a checked value formatted to a fixed number of
 * decimals. validate rejects empty text, parses the whole string with the default-locale
 * NumberFormat, calls validRange, which subclasses can override, and then compares the number of
 * decimals typed with precision. Bounds are integers scaled by 10^precision. Every failure is an
 * FMApplicationException that carries a reset value, a message key and message arguments.
 */
package com.raldavo.fm.gui.validator;

import com.raldavo.fm.exception.FMApplicationException;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Formatter;

public class DeviceConfigurationValidator {

	protected String name;

	/**
	 * Scaled bound: with precision 2, a min of 1500 means 15.00.
	 */
	protected int min;

	protected int max;

	/**
	 * Serves both as the power of ten for scaling the bounds and as the number of decimals allowed
	 * and printed.
	 */
	protected int precision;
	
	/**
	 * When true, validRange accepts zero without checking the range.
	 */
	protected boolean isalarm = false;

	public DeviceConfigurationValidator(String name, int min, int max,
			int precision) {
		this.name = name;
		this.min = min;
		this.max = max;
		this.precision = precision;
	}
	
	public DeviceConfigurationValidator(String name, int min, int max,
			int precision,boolean isalarm) {
		this.name = name;
		this.min = min;
		this.max = max;
		this.precision = precision;
		this.isalarm = isalarm;
	}

	/**
	 * Builds the pattern "%.<precision>f" and formats with the default format locale. With
	 * precision 2, 3.14159 becomes "3.14".
	 */
	protected String formatWithPrecision(double floatValue) {
		StringBuilder stringBuilder = new StringBuilder();
		Formatter formatter = new Formatter(stringBuilder);
		StringBuffer formatParam = new StringBuffer();
		formatParam.append("%.").append(precision).append("f");
		formatter.format(formatParam.toString(), floatValue);
		return stringBuilder.toString();
	}

	public String validate(String value) throws FMApplicationException {
		try {
			// A null value throws NullPointerException here. An empty one reports NoneEmpty with
			// the formatted minimum as its reset value.
			if (value.length() == 0) {
				float minValue = (float) (min / Math.pow(10, precision));
				String minForShow = formatWithPrecision(minValue);
				throw new FMApplicationException(minForShow, "NoneEmpty",
						new String[] { name });
			}
			// NumberFormat uses the default locale and stops at the first character it cannot
			// parse, so the whole input must be consumed; "12abc" is not a number.
			ParsePosition position = new ParsePosition(0);
			Number number = NumberFormat.getInstance().parse(value, position);
			if (number == null || position.getIndex() != value.length()) {
				// Raised as a ParseException so the catch below turns trailing text or unparseable
				// input into NotNumber.
				throw new ParseException(value, position.getIndex());
			}

			double floatValue = number.doubleValue();
			// The range is checked before precision, so an input that fails both reports the range
			// error.
			validRange(floatValue);
			// Decimals are counted as the input length minus the decimal separator position in
			// the input, minus 1. "1.25" gives 4-1-1=2, and "5" has no separator and gives 0.
			int separatorPos = value.lastIndexOf(DecimalFormatSymbols.getInstance().getDecimalSeparator());
			int actualPrecision = separatorPos < 0 ? 0 : value.length()
					- separatorPos - 1;
			if (actualPrecision < 0) {
				actualPrecision = 0;
			}
			// With precision 2, "5.1" is padded to "5.10", while "5.123" fails WrongPrecision with
			// reset value "5.12".
			if (actualPrecision < precision) {
				return formatWithPrecision(floatValue);
			} else if (actualPrecision > precision) {
				throw new FMApplicationException(
						formatWithPrecision(floatValue), "WrongPrecision",
						new String[] { name, String.valueOf(precision) });
			}
			return formatWithPrecision(floatValue);
		} catch (ParseException e) {
			// NotNumber carries an empty reset value, unlike the other failures.
			throw new FMApplicationException("", "NotNumber",
					new String[] { name });
		}
	}

	/**
	 * Compares against the unscaled bounds and puts the units text in the message: the name "Flow
	 * (L/min)" gives "L/min".
	 */
	protected void validRange(double numberValue) throws FMApplicationException {
		String resetValue = "";
		double minValue = (double) min / Math.pow(10, precision);
		double maxValue = (double) max / Math.pow(10, precision);
		String minForShow = formatWithPrecision(minValue);
		String maxForShow = formatWithPrecision(maxValue);
		// units are taken from the parenthesized part of the name
		String units = "";
		int posLeft = name.indexOf("(");
		int posRight = name.indexOf(")");
		if(posLeft != -1){
			units = name.substring(posLeft+1, posRight);
		}
		if (isalarm) {
			if (numberValue != 0) {
				if (numberValue < minValue || numberValue > maxValue) {
					if (numberValue < minValue) {
						if(!isalarm){
							resetValue = minForShow;
						}
					} else {
						resetValue = maxForShow;
					}
					throw new FMApplicationException(resetValue,
							"ValueOutOfRange", new String[] { name,
									minForShow, maxForShow, units });
				}
			}
		} else {
			// A value above max is reset to the formatted max, and a value below min to the
			// formatted min.
			if (numberValue < minValue || numberValue > maxValue) {
				if (numberValue < minValue) {
					if(!isalarm){
						resetValue = minForShow;
					}
				} else {
					resetValue = maxForShow;
				}
				throw new FMApplicationException(resetValue,
						"ValueOutOfRange", new String[] { name, minForShow,
								maxForShow, units });
			}

		}
	}
}
