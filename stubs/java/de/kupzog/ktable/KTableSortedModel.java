// Stand-in for KTable's KTableSortedModel (de.kupzog.ktable, not served by any registry): a model
// whose body rows can be shown in another order than the model's. The shown row is mapped to the
// model row (mapRowIndexToModel) before the do... methods are asked; fixed rows are never moved.
package de.kupzog.ktable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class KTableSortedModel extends KTableDefaultModel {

	/** Model row for each shown body row; null while unsorted. */
	private List<Integer> rowOrder;
	private int sortColumn = -1;

	public KTableSortedModel() {
	}

	@Override
	public void initialize() {
		super.initialize();
		rowOrder = null;
		sortColumn = -1;
	}

	/** Sorts the body rows by the comparator; direction SORT_NONE restores the model order. */
	public void sort(final KTableSortComparator comparator) {
		if (comparator.getSortDirection() == KTableSortComparator.SORT_NONE) {
			rowOrder = null;
			setSortColumn(-1);
			return;
		}
		List<Integer> rows = new ArrayList<Integer>();
		for (int r = getFixedRowCount(); r < getRowCount(); r++)
			rows.add(r);
		final KTableSortedModel self = this;
		Collections.sort(rows, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return comparator.compareRows(self, a, b);
			}
		});
		rowOrder = rows;
		setSortColumn(comparator.getColumnToSortOn());
	}

	public final int getSortColumn() {
		return sortColumn;
	}

	protected final void setSortColumn(int column) {
		sortColumn = column;
	}

	/** The model row shown at table row shownRow. */
	public int mapRowIndexToModel(int shownRow) {
		int fixed = getFixedRowCount();
		List<Integer> order = rowOrder;
		if (order == null || shownRow < fixed || shownRow - fixed >= order.size())
			return shownRow;
		return order.get(shownRow - fixed);
	}

	@Override
	public Object getContentAt(int col, int row) {
		return doGetContentAt(col, mapRowIndexToModel(row));
	}

	@Override
	public void setContentAt(int col, int row, Object value) {
		doSetContentAt(col, mapRowIndexToModel(row), value);
	}

	@Override
	public String getTooltipAt(int col, int row) {
		return doGetTooltipAt(col, mapRowIndexToModel(row));
	}

	@Override
	public KTableCellEditor getCellEditor(int col, int row) {
		return doGetCellEditor(col, mapRowIndexToModel(row));
	}

	@Override
	public KTableCellRenderer getCellRenderer(int col, int row) {
		return doGetCellRenderer(col, mapRowIndexToModel(row));
	}
}
