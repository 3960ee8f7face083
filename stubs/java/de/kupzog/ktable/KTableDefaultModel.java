// Stand-in for KTable's KTableDefaultModel (de.kupzog.ktable, not served by any registry): the base
// of the project's table models. Subclasses give content, renderers, editors and sizes through the
// do... methods; this class keeps the column widths and row heights the user or the code set.
package de.kupzog.ktable;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Point;

public abstract class KTableDefaultModel implements KTableModel {

	private final Map<Integer, Integer> columnWidths = new HashMap<Integer, Integer>();
	private final Map<Integer, Integer> rowHeights = new HashMap<Integer, Integer>();

	public KTableDefaultModel() {
	}

	/** Forgets set widths and heights, so the initial ones of the subclass apply again. */
	public void initialize() {
		columnWidths.clear();
		rowHeights.clear();
	}

	public abstract Object doGetContentAt(int col, int row);

	public abstract void doSetContentAt(int col, int row, Object value);

	public abstract KTableCellEditor doGetCellEditor(int col, int row);

	public abstract KTableCellRenderer doGetCellRenderer(int col, int row);

	public abstract int doGetRowCount();

	public abstract int doGetColumnCount();

	public abstract int getInitialColumnWidth(int column);

	public abstract int getInitialRowHeight(int row);

	public int getInitialFirstRowHeight() {
		return getInitialRowHeight(0);
	}

	public String doGetTooltipAt(int col, int row) {
		return null;
	}

	/** null: the cell stands for itself. */
	public Point doBelongsToCell(int col, int row) {
		return null;
	}

	public Object getContentAt(int col, int row) {
		return doGetContentAt(col, row);
	}

	public void setContentAt(int col, int row, Object value) {
		doSetContentAt(col, row, value);
	}

	public String getTooltipAt(int col, int row) {
		return doGetTooltipAt(col, row);
	}

	public KTableCellEditor getCellEditor(int col, int row) {
		return doGetCellEditor(col, row);
	}

	public KTableCellRenderer getCellRenderer(int col, int row) {
		return doGetCellRenderer(col, row);
	}

	public int getRowCount() {
		return doGetRowCount();
	}

	public int getColumnCount() {
		return doGetColumnCount();
	}

	public int getFixedRowCount() {
		return getFixedHeaderRowCount() + getFixedSelectableRowCount();
	}

	public int getFixedColumnCount() {
		return getFixedHeaderColumnCount() + getFixedSelectableColumnCount();
	}

	public boolean isFixedCell(int col, int row) {
		return col < getFixedColumnCount() || row < getFixedRowCount();
	}

	public boolean isHeaderCell(int col, int row) {
		return col < getFixedHeaderColumnCount() || row < getFixedHeaderRowCount();
	}

	public int getColumnWidth(int col) {
		Integer w = columnWidths.get(col);
		return w != null ? w : getInitialColumnWidth(col);
	}

	public void setColumnWidth(int col, int width) {
		columnWidths.put(col, Math.max(0, width));
	}

	public int getRowHeight(int row) {
		Integer h = rowHeights.get(row);
		if (h != null)
			return h;
		return row == 0 ? getInitialFirstRowHeight() : getInitialRowHeight(row);
	}

	public void setRowHeight(int row, int height) {
		rowHeights.put(row, Math.max(getRowHeightMinimum(), height));
	}
}
