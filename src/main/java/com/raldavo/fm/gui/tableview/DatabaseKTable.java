package com.raldavo.fm.gui.tableview;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * The table of the database pages. A page can set an edit hook, told each time a cell editor or
 * details dialog opened from the table has returned (so the page can show what was changed).
 */
public class DatabaseKTable extends KTable {

	private SelectionListener editHook;

	public DatabaseKTable(Composite parent, int style) {
		super(parent, style);
	}

	public void setEditHook(SelectionListener editHook) {
		this.editHook = editHook;
	}

	/**
	 * Recomputes the scroll ranges from the model and the size of the control (public for the pages).
	 */
	@Override
	public void doCalculations() {
		super.doCalculations();
	}

	@Override
	protected void openCellEditor(KTableCellEditor editor, int col, int row) {
		super.openCellEditor(editor, col, row);
		if (editHook != null && !isDisposed()) {
			Event event = new Event();
			event.widget = this;
			editHook.widgetSelected(new SelectionEvent(event));
		}
	}
}
