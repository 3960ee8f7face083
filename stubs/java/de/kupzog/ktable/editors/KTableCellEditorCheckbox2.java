// Stand-in for KTable's KTableCellEditorCheckbox2 (de.kupzog.ktable.editors, not served by any
// registry): toggles the Boolean content of a cell. It opens on a single click, which only counts
// inside the active area (the checkbox image, aligned in the cell), or on Enter/Space.
package de.kupzog.ktable.editors;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.SWTX;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

public class KTableCellEditorCheckbox2 extends KTableCellEditor {

	private final Point activeArea;
	private final int hAlign;
	private final int vAlign;

	public KTableCellEditorCheckbox2(Point activeArea, int hAlign, int vAlign) {
		this.activeArea = activeArea;
		this.hAlign = hAlign;
		this.vAlign = vAlign;
	}

	@Override
	public boolean isOpenedByClick() {
		return true;
	}

	@Override
	public void open(KTable table, int col, int row, Rectangle rect) {
		m_Table = table;
		m_Model = table.getModel();
		m_Rect = rect;
		m_Col = col;
		m_Row = row;
		Point click = getClickLocation();
		boolean toggle = click == null || activeRect(rect).contains(click);
		if (toggle) {
			Object value = m_Model.getContentAt(col, row);
			m_Model.setContentAt(col, row, Boolean.valueOf(!Boolean.TRUE.equals(value)));
		}
		close(toggle);
	}

	private Rectangle activeRect(Rectangle cell) {
		int x = cell.x, y = cell.y;
		if (hAlign == SWTX.ALIGN_HORIZONTAL_CENTER)
			x += (cell.width - activeArea.x) / 2;
		if (vAlign == SWTX.ALIGN_VERTICAL_CENTER)
			y += (cell.height - activeArea.y) / 2;
		return new Rectangle(x, y, activeArea.x, activeArea.y);
	}

	@Override
	public void close(boolean save) {
		super.close(save);
		if (m_Table != null && !m_Table.isDisposed())
			m_Table.redraw();
	}

	@Override
	protected Control createControl() {
		return null;
	}

	@Override
	public void setContent(Object content) {
	}
}
