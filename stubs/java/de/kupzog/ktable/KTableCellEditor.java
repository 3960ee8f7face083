// Stand-in for KTable's KTableCellEditor (de.kupzog.ktable, not served by any registry): edits one
// cell of a KTable. open() creates the editor's control over the cell (createControl may give null,
// for editors that open a dialog instead), close(save) ends the edit.
package de.kupzog.ktable;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

public abstract class KTableCellEditor {

	protected KTableModel m_Model;
	protected KTable m_Table;
	protected Rectangle m_Rect;
	protected int m_Row;
	protected int m_Col;
	private Control m_Control;
	/** Where the mouse click that opened the editor was, in table coordinates; null for keys. */
	Point clickLocation;

	protected KTableCellEditor() {
	}

	public void open(KTable table, int col, int row, Rectangle rect) {
		m_Table = table;
		m_Model = table.getModel();
		m_Rect = rect;
		m_Row = row;
		m_Col = col;
		table.editorOpened(this);
		m_Control = createControl();
		if (m_Control != null) {
			setBounds(rect);
			setContent(m_Model.getContentAt(col, row));
			m_Control.setFocus();
		}
	}

	/** Ends the edit; subclasses write the value to the model when save is true. */
	public void close(boolean save) {
		Control c = m_Control;
		m_Control = null;
		if (m_Table != null)
			m_Table.editorClosed(this);
		if (c != null && !c.isDisposed()) {
			c.dispose();
			if (m_Table != null && !m_Table.isDisposed()) {
				m_Table.setFocus();
				m_Table.redraw();
			}
		}
	}

	protected abstract Control createControl();

	public abstract void setContent(Object content);

	public void setBounds(Rectangle rect) {
		if (m_Control != null)
			m_Control.setBounds(rect);
	}

	public Control getControl() {
		return m_Control;
	}

	/** True for editors a single click opens (checkboxes); others open on double-click or Enter. */
	public boolean isOpenedByClick() {
		return false;
	}

	/** The click point (table coordinates) that opened this editor, or null when opened by key. */
	protected Point getClickLocation() {
		return clickLocation;
	}
}
