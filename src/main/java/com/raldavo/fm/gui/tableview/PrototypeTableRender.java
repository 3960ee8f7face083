package com.raldavo.fm.gui.tableview;

import com.swtdesigner.SWTResourceManager;

import de.kupzog.ktable.KTableModel;
import de.kupzog.ktable.SWTX;
import de.kupzog.ktable.renderers.TextCellRenderer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Renderer of the body cells of the database tables, drawn in the table's text size. Subclasses
 * can draw chosen texts bold in a colour of their own (getStatusColor).
 */
public class PrototypeTableRender extends TextCellRenderer {

	public PrototypeTableRender(int style) {
		super(style);
	}

	/**
	 * The colour a cell showing this text is drawn in, bold; null draws it plainly.
	 */
	protected Color getStatusColor(String content) {
		return null;
	}

	public void drawCell(GC gc, Rectangle rect, int col, int row,
			Object content, boolean focus, boolean fixed, boolean clicked, KTableModel model) {
		String text = content == null ? "" : content.toString();
		applyFont(gc);
		if (focus && ((m_Style & INDICATION_FOCUS) != 0)) {
			// focus cell
			rect = drawDefaultSolidCellLine(gc, rect, COLOR_LINE_LIGHTGRAY, COLOR_LINE_LIGHTGRAY);
			drawCellContent(gc, rect, text, null, getForeground(), COLOR_BGFOCUS);
			gc.drawFocus(rect.x, rect.y, rect.width, rect.height);
		} else if (focus && ((m_Style & INDICATION_FOCUS_ROW) != 0)) {
			// row of the focus cell
			rect = drawDefaultSolidCellLine(gc, rect, COLOR_BGROWFOCUS, COLOR_BGROWFOCUS);
			drawCellContent(gc, rect, text, null, COLOR_FGROWFOCUS, COLOR_BGROWFOCUS);
		} else {
			rect = drawDefaultSolidCellLine(gc, rect, COLOR_LINE_LIGHTGRAY, COLOR_LINE_LIGHTGRAY);
			Color statusColor = getStatusColor(text);
			if (statusColor == null) {
				drawCellContent(gc, rect, text, null, getForeground(), getBackground());
			} else {
				// one renderer draws every cell, so foreground and style are restored afterwards
				Color foreground = getForeground();
				int style = getStyle();
				setForeground(statusColor);
				setStyle(SWT.BOLD);
				drawCellContent(gc, rect, text, null, getForeground(), getBackground());
				setForeground(foreground);
				setStyle(style);
			}
		}
		if ((m_Style & INDICATION_COMMENT) != 0) {
			drawCommentSign(gc, rect);
		}
		resetFont(gc);
	}

	public int getOptimalWidth(GC gc, int col, int row, Object content, boolean fixed, KTableModel model) {
		if (content == null) {
			return 0;
		}
		applyFont(gc);
		int width = SWTX.getCachedStringExtent(gc, content.toString()).x + 15;
		resetFont(gc);
		return width;
	}

	/**
	 * Until this is called, the renderer's default font is used.
	 */
	public void setFontSize(int newSize) {
		super.setFont(SWTResourceManager.getFont("Tahoma", newSize, SWT.NONE));
	}
}
