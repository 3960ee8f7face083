// Stand-in for KTable's DefaultCellRenderer (de.kupzog.ktable.renderers, not served by any registry):
// the base cell renderer with the drawing helpers the project's renderers call. The style bits say
// how focus is shown (INDICATION_FOCUS: the cell, INDICATION_FOCUS_ROW: the row), whether a pressed
// header looks pressed (INDICATION_CLICKED), a sort mark (INDICATION_SORT), a comment sign
// (INDICATION_COMMENT) and bold text (SWT.BOLD).
package de.kupzog.ktable.renderers;

import com.swtdesigner.SWTResourceManager;

import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableModel;
import de.kupzog.ktable.SWTX;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class DefaultCellRenderer implements KTableCellRenderer {

	public static final int INDICATION_SORT = 8;
	public static final int INDICATION_FOCUS = 16;
	public static final int INDICATION_FOCUS_ROW = 32;
	public static final int INDICATION_CLICKED = 64;
	public static final int INDICATION_COMMENT = 128;

	public static Color COLOR_LINE_LIGHTGRAY = new Color(220, 220, 220);
	public static Color COLOR_LINE_DARKGRAY = new Color(128, 128, 128);
	public static Color COLOR_BGFOCUS = new Color(200, 220, 245);
	public static Color COLOR_COMMENTSIGN = new Color(220, 0, 0);
	public static Color COLOR_FIXEDHIGHLIGHT = new Color(210, 210, 225);
	public static Color COLOR_BGROWFOCUS = new Color(51, 102, 187);
	public static Color COLOR_FGROWFOCUS = new Color(255, 255, 255);
	static Color COLOR_TEXT = new Color(0, 0, 0);
	static Color COLOR_BACKGROUND = new Color(255, 255, 255);
	static Color COLOR_FIXEDBACKGROUND = new Color(232, 232, 232);

	protected int m_Style;
	private Color foreground;
	private Font font;
	private Font savedFont;

	public DefaultCellRenderer(int style) {
		m_Style = style;
	}

	public int getStyle() {
		return m_Style;
	}

	public void setStyle(int style) {
		m_Style = style;
	}

	public Color getForeground() {
		return foreground != null ? foreground : COLOR_TEXT;
	}

	public void setForeground(Color c) {
		foreground = c;
	}

	public Color getBackground() {
		return COLOR_BACKGROUND;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font f) {
		font = f;
	}

	public void drawCell(GC gc, Rectangle rect, int col, int row, Object content, boolean focus, boolean fixed,
			boolean clicked, KTableModel model) {
		applyFont(gc);
		String text = content == null ? "" : content.toString();
		if (focus && (m_Style & INDICATION_FOCUS) != 0) {
			rect = drawDefaultSolidCellLine(gc, rect, COLOR_LINE_LIGHTGRAY, COLOR_LINE_LIGHTGRAY);
			drawCellContent(gc, rect, text, null, getForeground(), COLOR_BGFOCUS);
			gc.drawFocus(rect.x, rect.y, rect.width, rect.height);
		} else if (focus && (m_Style & INDICATION_FOCUS_ROW) != 0) {
			rect = drawDefaultSolidCellLine(gc, rect, COLOR_BGROWFOCUS, COLOR_BGROWFOCUS);
			drawCellContent(gc, rect, text, null, COLOR_FGROWFOCUS, COLOR_BGROWFOCUS);
		} else {
			rect = drawDefaultSolidCellLine(gc, rect, COLOR_LINE_LIGHTGRAY, COLOR_LINE_LIGHTGRAY);
			drawCellContent(gc, rect, text, null, getForeground(), getBackground());
		}
		if ((m_Style & INDICATION_COMMENT) != 0)
			drawCommentSign(gc, rect);
		resetFont(gc);
	}

	public int getOptimalWidth(GC gc, int col, int row, Object content, boolean fixed, KTableModel model) {
		if (content == null)
			return 0;
		applyFont(gc);
		int width = SWTX.getCachedStringExtent(gc, content.toString()).x + 8;
		resetFont(gc);
		return width;
	}

	/** Sets the renderer's font (bold when the style says so) on the GC; resetFont undoes it. */
	protected void applyFont(GC gc) {
		savedFont = gc.getFont();
		Font f = getFont();
		if (f == null)
			f = savedFont;
		if ((m_Style & SWT.BOLD) != 0) {
			FontData fd = f.getFontData()[0];
			f = SWTResourceManager.getFont(fd.getName(), fd.getHeight(), fd.getStyle() | SWT.BOLD);
		}
		gc.setFont(f);
	}

	protected void resetFont(GC gc) {
		if (savedFont != null && !savedFont.isDisposed())
			gc.setFont(savedFont);
		savedFont = null;
	}

	/** Draws the right (vertical) and bottom (horizontal) cell lines; returns the area inside them. */
	protected Rectangle drawDefaultSolidCellLine(GC gc, Rectangle rect, Color vertical, Color horizontal) {
		int right = rect.x + rect.width - 1, bottom = rect.y + rect.height - 1;
		gc.setForeground(vertical);
		gc.drawLine(right, rect.y, right, bottom);
		gc.setForeground(horizontal);
		gc.drawLine(rect.x, bottom, right, bottom);
		return new Rectangle(rect.x, rect.y, Math.max(0, rect.width - 1), Math.max(0, rect.height - 1));
	}

	/** Fills the cell and draws the image (left) and the text, vertically centred, clipped to it. */
	protected void drawCellContent(GC gc, Rectangle rect, String text, Image img, Color textColor,
			Color backColor) {
		Rectangle oldClip = gc.getClipping();
		gc.setClipping(rect.intersection(oldClip));
		gc.setBackground(backColor);
		gc.fillRectangle(rect);
		int x = rect.x + 3;
		if (img != null) {
			Rectangle b = img.getBounds();
			gc.drawImage(img, x, rect.y + (rect.height - b.height) / 2);
			x += b.width + 3;
		}
		if (text != null && text.length() > 0) {
			Point extent = SWTX.getCachedStringExtent(gc, text);
			gc.setForeground(textColor);
			gc.drawText(text, x, rect.y + (rect.height - extent.y) / 2, true);
		}
		gc.setClipping(oldClip);
	}

	/** A small red triangle in the top right corner of the cell. */
	protected final void drawCommentSign(GC gc, Rectangle rect) {
		int r = rect.x + rect.width;
		gc.setBackground(COLOR_COMMENTSIGN);
		gc.fillPolygon(new int[] { r - 6, rect.y, r, rect.y, r, rect.y + 6 });
	}
}
