// Stand-in for Nebula's TableCombo (org.eclipse.nebula.widgets.tablecombo, not served by any
// registry): a read-only combo whose drop-down is a Table (getTable; rows may carry images). The
// chosen row's text in the display column, with the row's image, is shown; choosing a row fires
// SWT.Selection on the combo.
package org.eclipse.nebula.widgets.tablecombo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class TableCombo extends Composite {

	private final Label image;
	private final Text text;
	private final Button button;
	private final Shell popup;
	private final Table table;
	private int displayColumn;

	public TableCombo(Composite parent, int style) {
		super(parent, style & SWT.BORDER);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = layout.marginHeight = 0;
		layout.horizontalSpacing = 2;
		setLayout(layout);
		image = new Label(this, SWT.NONE);
		image.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		boolean readOnly = (style & SWT.READ_ONLY) != 0;
		text = new Text(this, SWT.SINGLE | (readOnly ? SWT.READ_ONLY : SWT.NONE));
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button = new Button(this, SWT.ARROW | SWT.DOWN);
		button.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));
		popup = new Shell(getShell(), SWT.ON_TOP | SWT.NO_TRIM);
		popup.setLayout(new FillLayout());
		table = new Table(popup, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
		button.addListener(SWT.Selection, e -> toggle());
		text.addListener(SWT.MouseDown, e -> {
			if (readOnly)
				toggle();
		});
		table.addListener(SWT.MouseUp, e -> choose());
		table.addListener(SWT.DefaultSelection, e -> choose());
		popup.addListener(SWT.Deactivate, e -> getDisplay().asyncExec(() -> {
			if (!popup.isDisposed())
				popup.setVisible(false);
		}));
		popup.addListener(SWT.Close, e -> {
			e.doit = false;
			popup.setVisible(false);
		});
		addListener(SWT.Dispose, e -> popup.dispose());
	}

	/** Makes n table columns. */
	public void defineColumns(int n) {
		for (int i = table.getColumnCount(); i < n; i++)
			new TableColumn(table, SWT.NONE);
	}

	public void setDisplayColumnIndex(int index) {
		displayColumn = index;
	}

	public Table getTable() {
		return table;
	}

	public void select(int index) {
		if (index < 0 || index >= table.getItemCount()) {
			table.deselectAll();
			text.setText("");
			image.setImage(null);
		} else {
			table.setSelection(index);
			TableItem item = table.getItem(index);
			text.setText(item.getText(displayColumn));
			image.setImage(item.getImage(displayColumn));
		}
		layout();
	}

	public int getSelectionIndex() {
		return table.getSelectionIndex();
	}

	public String getText() {
		return text.getText();
	}

	public void setText(String s) {
		text.setText(s);
	}

	/**
	 * Each listener is wrapped in an untyped listener on SWT.Selection that only ever calls
	 * widgetSelected. Here widgetDefaultSelected is never called, unlike Nebula's TableCombo,
	 * which registers the listener for SWT.DefaultSelection too.
	 */
	public void addSelectionListener(SelectionListener listener) {
		addListener(SWT.Selection, e -> listener.widgetSelected(new SelectionEvent(e)));
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
		button.setEnabled(enabled);
	}

	private void toggle() {
		if (popup.isVisible()) {
			popup.setVisible(false);
			return;
		}
		for (TableColumn c : table.getColumns())
			c.pack();
		Point below = toDisplay(0, getSize().y);
		int height = Math.min(Math.max(table.getItemCount(), 1), 8) * table.getItemHeight() + 4;
		int width = Math.max(getSize().x, table.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
		popup.setBounds(below.x, below.y, width, height);
		popup.setVisible(true);
		table.setFocus();
	}

	private void choose() {
		int index = table.getSelectionIndex();
		popup.setVisible(false);
		if (index >= 0) {
			select(index);
			notifyListeners(SWT.Selection, new Event());
		}
	}
}
