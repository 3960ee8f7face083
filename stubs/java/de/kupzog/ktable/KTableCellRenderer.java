// Stand-in for KTable's KTableCellRenderer (de.kupzog.ktable, not served by any registry): draws one
// cell of a KTable. Written from this project's call sites.
package de.kupzog.ktable;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public interface KTableCellRenderer {

	/**
	 * Draws the cell content into rect. focus: the cell (or its row, in full selection) is
	 * selected; fixed: a fixed header cell; clicked: a header cell that is pressed.
	 */
	void drawCell(GC gc, Rectangle rect, int col, int row, Object content, boolean focus, boolean fixed,
			boolean clicked, KTableModel model);

	/** The width the cell needs to show its content completely. */
	int getOptimalWidth(GC gc, int col, int row, Object content, boolean fixed, KTableModel model);
}
