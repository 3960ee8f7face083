// Stand-in for KTable's FixedCellRenderer (de.kupzog.ktable.renderers, not served by any registry):
// draws header cells raised (pressed while clicked, with INDICATION_CLICKED) and marks the sorted
// column of a KTableSortedModel (with INDICATION_SORT).
package de.kupzog.ktable.renderers;

import de.kupzog.ktable.KTableModel;
import de.kupzog.ktable.KTableSortedModel;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public class FixedCellRenderer extends DefaultCellRenderer {

	public FixedCellRenderer(int style) {
		super(style);
	}

	@Override
	public void drawCell(GC gc, Rectangle rect, int col, int row, Object content, boolean focus, boolean fixed,
			boolean clicked, KTableModel model) {
		applyFont(gc);
		boolean pressed = clicked && (m_Style & INDICATION_CLICKED) != 0;
		rect = drawDefaultSolidCellLine(gc, rect, COLOR_LINE_DARKGRAY, COLOR_LINE_DARKGRAY);
		drawCellContent(gc, rect, content == null ? "" : content.toString(), null, getForeground(),
				pressed ? COLOR_FIXEDHIGHLIGHT : COLOR_FIXEDBACKGROUND);
		if ((m_Style & INDICATION_SORT) != 0 && model instanceof KTableSortedModel
				&& ((KTableSortedModel) model).getSortColumn() == col && rect.width > 12) {
			int x = rect.x + rect.width - 10, y = rect.y + rect.height / 2;
			gc.setBackground(COLOR_LINE_DARKGRAY);
			// In this stub the sorted column always gets the same upward triangle, whatever the
			// direction, unlike KTable, which draws an up or down arrow by sort state.
			gc.fillPolygon(new int[] { x, y + 2, x + 6, y + 2, x + 3, y - 2 });
		}
		resetFont(gc);
	}

	@Override
	public int getOptimalWidth(GC gc, int col, int row, Object content, boolean fixed, KTableModel model) {
		return super.getOptimalWidth(gc, col, row, content, fixed, model) + 12;
	}
}
