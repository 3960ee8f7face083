// Stand-in for KTable's KTableCellSelectionAdapter (de.kupzog.ktable, not served by any registry):
// a KTableCellSelectionListener with empty bodies.
package de.kupzog.ktable;

public class KTableCellSelectionAdapter implements KTableCellSelectionListener {

	public void cellSelected(int col, int row, int statemask) {
	}

	public void fixedCellSelected(int col, int row, int statemask) {
	}
}
