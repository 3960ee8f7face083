// Stand-in for KTable's KTableCellSelectionListener (de.kupzog.ktable, not served by any registry).
package de.kupzog.ktable;

public interface KTableCellSelectionListener {

	/** A body cell was clicked; statemask holds the modifier keys. */
	void cellSelected(int col, int row, int statemask);

	/** A fixed (header) cell was clicked. */
	void fixedCellSelected(int col, int row, int statemask);
}
