// Stand-in for KTable's KTableSortComparator (de.kupzog.ktable, not served by any registry): compares
// two model rows of a KTableSortedModel by the content of one column, in a sort direction.
package de.kupzog.ktable;

import java.util.Comparator;

public abstract class KTableSortComparator implements Comparator<Integer> {

	public static final int SORT_NONE = -1;
	public static final int SORT_UP = 1;
	public static final int SORT_DOWN = 2;

	private final KTableSortedModel model;
	private int column;
	private int direction;

	public KTableSortComparator(KTableSortedModel model, int columnIndex, int direction) {
		this.model = model;
		this.column = columnIndex;
		this.direction = direction;
	}

	/** Compares the contents o1, o2 of the model rows row1, row2 in ascending order. */
	public abstract int doCompare(Object o1, Object o2, int row1, int row2);

	/** Compares two model rows of the comparator's model; SORT_DOWN reverses the order. */
	public int compare(Integer row1, Integer row2) {
		return compareRows(model, row1, row2);
	}

	int compareRows(KTableSortedModel m, int row1, int row2) {
		int r = doCompare(m.doGetContentAt(column, row1), m.doGetContentAt(column, row2), row1, row2);
		return direction == SORT_DOWN ? -r : r;
	}

	public KTableSortedModel getModel() {
		return model;
	}

	public int getColumnToSortOn() {
		return column;
	}

	public void setColumnToCompare(int column) {
		this.column = column;
	}

	public int getSortDirection() {
		return direction;
	}

	public void setSortDirection(int direction) {
		this.direction = direction;
	}
}
