// Stand-in for the old Nebula CDateTime (org.eclipse.swt.nebula.widgets.cdatetime, not served by any
// registry): a date/time field shown in a format (setFormat with the DATE_/TIME_ style bits, or
// setPattern). The field under the caret steps with the Up/Down keys (and the arrow buttons of the
// SPINNER style); DROP_DOWN adds a button opening a calendar (and clock, for patterns with a time).
// Typed text is read back when Enter is pressed or the field is left. Modify listeners are those of
// the inner Text, so the event source is that Text.
package org.eclipse.swt.nebula.widgets.cdatetime;

import java.text.AttributedCharacterIterator;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CDateTime extends Composite {

	public static final int BORDER = 1;
	public static final int DROP_DOWN = 2;
	public static final int DATE_SHORT = 1 << 20;
	public static final int DATE_MEDIUM = 1 << 21;
	public static final int DATE_LONG = 1 << 22;
	public static final int TIME_SHORT = 1 << 23;
	public static final int TIME_MEDIUM = 1 << 24;
	public static final int SPINNER = 1 << 26;

	private final Text text;
	private Date selection;
	private SimpleDateFormat format;
	/** Calendar fields the format shows. */
	private Set<Integer> fields;

	public CDateTime(Composite parent, int style) {
		super(parent, (style & (BORDER | SWT.BORDER)) != 0 ? SWT.BORDER : SWT.NONE);
		int buttons = ((style & DROP_DOWN) != 0 ? 1 : 0) + ((style & SPINNER) != 0 ? 2 : 0);
		GridLayout layout = new GridLayout(1 + buttons, false);
		layout.marginWidth = layout.marginHeight = layout.horizontalSpacing = 0;
		setLayout(layout);
		text = new Text(this, SWT.SINGLE);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		if ((style & SPINNER) != 0) {
			arrow(SWT.UP).addListener(SWT.Selection, e -> step(1));
			arrow(SWT.DOWN).addListener(SWT.Selection, e -> step(-1));
		}
		if ((style & DROP_DOWN) != 0)
			arrow(SWT.DOWN).addListener(SWT.Selection, e -> openPopup());
		text.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.ARROW_UP || e.keyCode == SWT.ARROW_DOWN) {
				e.doit = false;
				step(e.keyCode == SWT.ARROW_UP ? 1 : -1);
			}
		});
		text.addListener(SWT.DefaultSelection, e -> commitText());
		text.addListener(SWT.FocusOut, e -> commitText());
		int formatBits = style & (DATE_SHORT | DATE_MEDIUM | DATE_LONG | TIME_SHORT | TIME_MEDIUM);
		setFormat(formatBits != 0 ? formatBits : DATE_MEDIUM);
	}

	private Button arrow(int direction) {
		Button b = new Button(this, SWT.ARROW | direction);
		b.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));
		return b;
	}

	/** Shows the date and/or time in the styles of DATE_SHORT/MEDIUM/LONG and TIME_SHORT/MEDIUM. */
	public void setFormat(int format) {
		int date = (format & DATE_SHORT) != 0 ? DateFormat.SHORT
				: (format & DATE_MEDIUM) != 0 ? DateFormat.MEDIUM : (format & DATE_LONG) != 0 ? DateFormat.LONG : -1;
		int time = (format & TIME_SHORT) != 0 ? DateFormat.SHORT : (format & TIME_MEDIUM) != 0 ? DateFormat.MEDIUM : -1;
		DateFormat f = date >= 0 && time >= 0 ? DateFormat.getDateTimeInstance(date, time)
				: time >= 0 ? DateFormat.getTimeInstance(time) : DateFormat.getDateInstance(date >= 0 ? date : DateFormat.MEDIUM);
		setPattern(((SimpleDateFormat) f).toPattern());
	}

	/** Shows the date and/or time in a SimpleDateFormat pattern. */
	public void setPattern(String pattern) {
		format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		fields = new LinkedHashSet<Integer>();
		AttributedCharacterIterator it = format.formatToCharacterIterator(new Date());
		for (Object key : it.getAllAttributeKeys())
			if (key instanceof DateFormat.Field && ((DateFormat.Field) key).getCalendarField() >= 0)
				fields.add(((DateFormat.Field) key).getCalendarField());
		show();
	}

	public Date getSelection() {
		Date typed = parseText();
		return typed != null ? typed : text.getText().trim().length() == 0 ? null : selection;
	}

	public void setSelection(Date date) {
		selection = date;
		show();
	}

	public String getText() {
		return text.getText();
	}

	public void addModifyListener(ModifyListener listener) {
		text.addModifyListener(listener);
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		text.addFocusListener(listener);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (org.eclipse.swt.widgets.Control c : getChildren())
			c.setEnabled(enabled);
	}

	private void show() {
		String s = selection == null ? "" : format.format(selection);
		if (!s.equals(text.getText()))
			text.setText(s);
	}

	/** The typed text as a date: the fields it shows, the others kept from the selection. */
	private Date parseText() {
		String s = text.getText().trim();
		if (s.length() == 0 || selection != null && s.equals(format.format(selection)))
			return null;
		ParsePosition pos = new ParsePosition(0);
		Date parsed = format.parse(s, pos);
		if (parsed == null || pos.getIndex() != s.length())
			return null;
		Calendar from = Calendar.getInstance();
		from.setTime(parsed);
		Calendar to = Calendar.getInstance();
		to.setTime(selection != null ? selection : new Date());
		if (!fields.contains(Calendar.DAY_OF_MONTH) && fields.contains(Calendar.MONTH))
			to.set(Calendar.DAY_OF_MONTH, 1);
		for (int f : fields) {
			if (f == Calendar.HOUR || f == Calendar.AM_PM || f == Calendar.HOUR_OF_DAY)
				to.set(Calendar.HOUR_OF_DAY, from.get(Calendar.HOUR_OF_DAY));
			else if (f != Calendar.DAY_OF_WEEK && f != Calendar.ZONE_OFFSET && f != Calendar.DST_OFFSET)
				to.set(f, from.get(f));
		}
		return to.getTime();
	}

	private void commitText() {
		if (text.isDisposed())
			return;
		Date typed = parseText();
		if (typed != null)
			selection = typed;
		if (typed != null || text.getText().trim().length() > 0)
			show();
	}

	/** Adds delta to the field under the caret (the day when no field is found). */
	private void step(int delta) {
		commitText();
		int caret = text.getCaretPosition();
		Calendar cal = Calendar.getInstance();
		if (selection == null) {
			selection = new Date();
		} else {
			cal.setTime(selection);
			cal.add(fieldAt(caret), delta);
			selection = cal.getTime();
		}
		show();
		text.setSelection(Math.min(caret, text.getText().length()));
	}

	private int fieldAt(int caret) {
		AttributedCharacterIterator it = format.formatToCharacterIterator(selection);
		int field = -1;
		for (char c = it.first(); c != AttributedCharacterIterator.DONE; c = it.next()) {
			if (it.getIndex() > caret)
				break;
			for (Map.Entry<AttributedCharacterIterator.Attribute, Object> a : it.getAttributes().entrySet())
				if (a.getKey() instanceof DateFormat.Field) {
					int f = ((DateFormat.Field) a.getKey()).getCalendarField();
					if (f >= 0 && f != Calendar.DAY_OF_WEEK)
						field = f == Calendar.HOUR ? Calendar.HOUR_OF_DAY : f;
				}
		}
		return field >= 0 ? field : fields.contains(Calendar.DAY_OF_MONTH) ? Calendar.DAY_OF_MONTH
				: fields.isEmpty() ? Calendar.DAY_OF_MONTH : fields.iterator().next();
	}

	private void openPopup() {
		commitText();
		boolean hasDate = fields.contains(Calendar.DAY_OF_MONTH) || fields.contains(Calendar.MONTH)
				|| fields.contains(Calendar.YEAR);
		boolean hasTime = fields.contains(Calendar.HOUR_OF_DAY) || fields.contains(Calendar.HOUR)
				|| fields.contains(Calendar.MINUTE);
		Calendar cal = Calendar.getInstance();
		if (selection != null)
			cal.setTime(selection);
		Shell popup = new Shell(getShell(), SWT.ON_TOP | SWT.BORDER);
		popup.setLayout(new GridLayout(1, false));
		DateTime calendar = hasDate || !hasTime ? new DateTime(popup, SWT.CALENDAR) : null;
		DateTime clock = hasTime ? new DateTime(popup, SWT.TIME | (fields.contains(Calendar.SECOND) ? SWT.MEDIUM : SWT.SHORT)) : null;
		if (calendar != null)
			calendar.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		if (clock != null)
			clock.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		Button ok = new Button(popup, SWT.PUSH);
		ok.setText("OK");
		ok.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		Runnable apply = () -> {
			if (calendar != null)
				cal.set(calendar.getYear(), calendar.getMonth(), calendar.getDay());
			if (clock != null) {
				cal.set(Calendar.HOUR_OF_DAY, clock.getHours());
				cal.set(Calendar.MINUTE, clock.getMinutes());
				cal.set(Calendar.SECOND, clock.getSeconds());
			}
			popup.dispose();
			setSelection(cal.getTime());
			text.setFocus();
		};
		ok.addListener(SWT.Selection, e -> apply.run());
		if (calendar != null)
			calendar.addListener(SWT.DefaultSelection, e -> apply.run());
		popup.setDefaultButton(ok);
		popup.addListener(SWT.Deactivate, e -> popup.getDisplay().asyncExec(() -> {
			if (!popup.isDisposed())
				popup.dispose();
		}));
		popup.pack();
		Point at = toDisplay(0, getSize().y);
		popup.setLocation(at);
		popup.open();
	}
}
