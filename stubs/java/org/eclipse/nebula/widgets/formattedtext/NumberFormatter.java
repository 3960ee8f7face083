// Stand-in for Nebula's NumberFormatter (org.eclipse.nebula.widgets.formattedtext, not served by any
// registry): accepts a number as the edit pattern allows it. Pattern: an optional leading "-" (a
// minus sign may be typed), integer digits ("0"/"#") and, after ".", the number of decimals. With
// fixed lengths the shown value is padded to the pattern's digits (integer and/or decimals).
package org.eclipse.nebula.widgets.formattedtext;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

public class NumberFormatter implements ITextFormatter {

	private final boolean signed;
	private final int intDigits;
	private final int decimals;
	private boolean fixedInt;
	private boolean fixedDecimals;
	private final Pattern accepted;

	public NumberFormatter(String editPattern) {
		signed = editPattern.startsWith("-");
		String digits = signed ? editPattern.substring(1) : editPattern;
		int dot = digits.indexOf('.');
		intDigits = Math.max(1, dot < 0 ? digits.length() : dot);
		decimals = dot < 0 ? 0 : digits.length() - dot - 1;
		accepted = Pattern.compile((signed ? "-?" : "") + "\\d*" + (decimals > 0 ? "(\\.\\d{0," + decimals + "})?" : ""));
	}

	public void setFixedLengths(boolean intLength, boolean decimalLength) {
		fixedInt = intLength;
		fixedDecimals = decimalLength;
	}

	public String edit(String text) {
		return accepted.matcher(text).matches() ? text : null;
	}

	public String getDisplayString(Object value) {
		if (value == null || value.toString().trim().length() == 0)
			return "";
		BigDecimal number;
		try {
			number = new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			return "";
		}
		StringBuilder p = new StringBuilder();
		for (int i = 0; i < (fixedInt ? intDigits : 1); i++)
			p.append('0');
		if (decimals > 0) {
			p.append('.');
			for (int i = 0; i < decimals; i++)
				p.append(fixedDecimals ? '0' : '#');
		}
		return new DecimalFormat(p.toString(), DecimalFormatSymbols.getInstance(Locale.US)).format(number);
	}

	/** A Double with decimals in the pattern, else a Long; a field without digits stands for 0. */
	public Object getValue(String text) {
		String t = text.trim();
		if (!t.matches(".*\\d.*"))
			t = "0";
		if (decimals > 0)
			return Double.valueOf(t);
		return Long.valueOf(t);
	}
}
