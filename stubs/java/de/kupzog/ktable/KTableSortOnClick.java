// Stand-in for KTable's KTableSortOnClick (de.kupzog.ktable, not served by any registry): a cell
// selection listener that sorts a KTableSortedModel when a header cell is clicked; clicking the
// sorted column again turns up into down, and down into unsorted.
package de.kupzog.ktable;

public class KTableSortOnClick extends KTableCellSelectionAdapter {

	private final KTable table;
	private final KTableSortComparator comparator;

	public KTableSortOnClick(KTable table, KTableSortComparator comparator) {
		this.table = table;
		this.comparator = comparator;
	}

	@Override
	public void fixedCellSelected(int col, int row, int statemask) {
		if (!(table.getModel() instanceof KTableSortedModel))
			return;
		KTableSortedModel model = (KTableSortedModel) table.getModel();
		if (row >= model.getFixedHeaderRowCount() || col < model.getFixedHeaderColumnCount())
			return;
		int direction = KTableSortComparator.SORT_UP;
		if (model.getSortColumn() == col) {
			if (comparator.getSortDirection() == KTableSortComparator.SORT_UP)
				direction = KTableSortComparator.SORT_DOWN;
			else if (comparator.getSortDirection() == KTableSortComparator.SORT_DOWN)
				direction = KTableSortComparator.SORT_NONE;
		}
		comparator.setColumnToCompare(col);
		comparator.setSortDirection(direction);
		model.sort(comparator);
		table.redraw();
	}
}
