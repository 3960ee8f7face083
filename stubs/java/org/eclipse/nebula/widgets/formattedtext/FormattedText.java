// Stand-in for Nebula's FormattedText (org.eclipse.nebula.widgets.formattedtext, not served by any
// registry): wraps a Text (getControl) whose input is checked by a formatter while typing (edits it
// refuses are dropped, literals of a mask are put in) and which shows values through the formatter.
package org.eclipse.nebula.widgets.formattedtext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class FormattedText {

	private final Text text;
	private ITextFormatter formatter;
	private boolean updating;

	public FormattedText(Composite parent, int style) {
		text = new Text(parent, style);
		text.addListener(SWT.Verify, e -> {
			if (updating || formatter == null)
				return;
			String old = text.getText();
			String candidate = old.substring(0, e.start) + e.text + old.substring(e.end);
			String shown = formatter.edit(candidate);
			if (shown == null && e.start == 0 && e.end == old.length() && candidate.length() > 0) {
				// the whole text replaced (setText): a value the formatter can read is shown its way
				String value = formatter.getDisplayString(candidate);
				shown = value.length() > 0 ? formatter.edit(value) : null;
			}
			if (shown == null) {
				e.doit = false;
			} else if (!shown.equals(candidate)) {
				e.doit = false;
				int caret = e.start + e.text.length() + shown.length() - candidate.length();
				updating = true;
				text.setText(shown);
				text.setSelection(Math.max(0, Math.min(caret, shown.length())));
				updating = false;
			}
		});
		// when the field is left, the value is shown in its formatted form (e.g. fixed decimals)
		text.addListener(SWT.FocusOut, e -> {
			if (formatter == null || text.isDisposed())
				return;
			try {
				Object value = formatter.getValue(text.getText());
				if (value != null)
					show(formatter.getDisplayString(value));
			} catch (RuntimeException ex) {
				// text the formatter can't read stays as typed
			}
		});
	}

	public Text getControl() {
		return text;
	}

	public void setFormatter(ITextFormatter formatter) {
		this.formatter = formatter;
	}

	public Object getValue() {
		return formatter != null ? formatter.getValue(text.getText()) : text.getText();
	}

	public void setValue(Object value) {
		show(formatter != null ? formatter.getDisplayString(value) : value == null ? "" : value.toString());
	}

	private void show(String s) {
		if (s.equals(text.getText()))
			return;
		updating = true;
		try {
			text.setText(s);
		} finally {
			updating = false;
		}
	}
}
