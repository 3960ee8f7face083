/*
 * Supplies a two-column KTable: the left column shows original values read-only, and the right
 * column holds editable replacements that are read back through getNewValues. The constructor
 * copies the originals into a replacement array of the requested size, padding with empty strings
 * or dropping extras. The content, editor and row-count methods all work from that size plus one
 * fixed header row. Edits that leave a cell empty are refused with an error dialog shown later on
 * the display thread.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableDefaultModel;
import de.kupzog.ktable.editors.KTableCellEditorText2;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ChangeItemsTableModel extends KTableDefaultModel {
	private static final int NUMBER_OF_BLANK_ROWS = 2;
	private final TextCellRenderer m_textRenderer = new TextCellRenderer(TextCellRenderer.INDICATION_FOCUS_ROW);
	private KTableCellRenderer m_FixedRenderer = new FixedCellRenderer(20);
	/**
	 * Held by reference, not copied. Its length decides which left-column rows show text.
	 */
	private String[] oldValues;
	private int size;
	private String[] newValues;
	private String labelText;
	private Shell shell;
	private KTable table;
	private int charLimit;

	public ChangeItemsTableModel(String[] values, int size, String labelText,
			Shell selectSH, KTable table, int charLimit) {
		this.oldValues = values;
		this.newValues = new String[size];
		
		// Example: values of length 3 with size 5 gives the three values followed by two empty
		// strings, while size 2 keeps only the first two values.
		for (int i=0; i < newValues.length; i++) {
			if (i < values.length) {
				newValues[i] = values[i];
			} else {
				newValues[i] = "";
			}
		}
		
		this.charLimit = charLimit;
		this.table = table;
		this.size = size;
		this.labelText = labelText;
		this.shell = selectSH;
		initialize();
	}

	/**
	 * With one header row, content row r maps to index r - 1. Example with 3 old values and size
	 * 5: row 4 column 0 is empty because 4 > 3, row 4 column 1 shows newValues[3], and the blank
	 * rows 6 and 7 are empty.
	 */
	public Object doGetContentAt(int col, int row) {
		if(row > oldValues.length && col == 0) {
			return "";
		}
		if (row > size) {
			return "";
		}
		if (row < getFixedRowCount()) { // headers
			switch (col) {
			case 0:
				return "Change From";
			case 1:
				return "Change To";
			}
		} else { // content
			int index = row - getFixedRowCount();
			if (col == 0) {
				return oldValues[index];
			} else if (col == 1) {
				return newValues[index];
			}
		}
		// Reached only for a column other than 0 or 1.
		return "UNKNOWN";
	}

	/**
	 * Opens the text editor itself at the cell's rectangle and caps its input at charLimit.
	 * Returning null keeps the left column, the header and the blank rows read-only.
	 */
	public KTableCellEditor doGetCellEditor(int col, int row) {
		// NO Edit for first colum
		if (row >= getFixedRowCount() && row <= (size) && col == 1) {
			final KTableCellEditorText2 cellEditor = new KTableCellEditorText2();
			Rectangle cellRect = table.getCellRect(col, row);
			cellEditor.open(table, col, row, cellRect);
			Text control = (Text)cellEditor.getControl();
			control.setTextLimit(charLimit);
			return cellEditor;
		}
		return null;
	}

	public KTableCellRenderer doGetCellRenderer(int col, int row) {
		if (isFixedCell(col, row))
			return m_FixedRenderer;
		return m_textRenderer;
	}

	public int doGetRowCount() {
		// Example: size 5 gives 5 + 2 + 1 = 8 rows, the last two blank.
		return size + NUMBER_OF_BLANK_ROWS + getFixedRowCount();
	}
	
	public String[] getNewValues() {
		return newValues;
	}

	public int doGetColumnCount() {
		return 2 + getFixedColumnCount();
	}


	public int getFixedHeaderRowCount() {
		return 1;
	}

	public int getFixedHeaderColumnCount() {
		return 0;
	}

	public int getFixedSelectableRowCount() {
		return 0;
	}

	public int getFixedSelectableColumnCount() {
		return 0;
	}

	public boolean isColumnResizable(int col) {
		return true;
	}

	public int getInitialFirstRowHeight() {
		return 22;
	}

	public boolean isRowResizable(int row) {
		return true;
	}

	public int getRowHeightMinimum() {
		return 18;
	}

	public int getInitialRowHeight(int row) {
		return 18;
	}

	public String doGetTooltipAt(int col, int row) {
		String s = "";
		return s;
	}

	/**
	 * Only column 1 is stored. An empty entry queues the NoneEmpty error on the display thread and
	 * returns, leaving the previous value in place.
	 */
	public void doSetContentAt(int col, int row, Object value) {
		int index = row - getFixedRowCount();
		if (col == 1) {
			String input = (String)value;
			if (input.length() == 0) {
				shell.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						ApplicationExceptionHandler.handle(shell, new FMApplicationException("NoneEmpty",
								new String[] { labelText }));
					}
				});
				return;
			}
			newValues[index] =  input;
		}
	}

	public int getInitialColumnWidth(int column) {
		switch (column) {
		case 0:
			return 150;
		case 1:
			return 220;
		}
		return 35;
	}
}
