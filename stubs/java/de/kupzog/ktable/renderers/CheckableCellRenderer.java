// Stand-in for KTable's CheckableCellRenderer (de.kupzog.ktable.renderers, not served by any
// registry): shows Boolean content as a checked or unchecked box, centred in the cell, other content
// as text. The two box images are drawn here.
package de.kupzog.ktable.renderers;

import de.kupzog.ktable.KTableModel;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class CheckableCellRenderer extends DefaultCellRenderer {

	public static Image IMAGE_CHECKED = box(true);
	public static Image IMAGE_UNCHECKED = box(false);

	public CheckableCellRenderer(int style) {
		super(style);
	}

	/**
	 * The box images are drawn here at 13 by 13 pixels, unlike KTable, which loads them from image
	 * resources.
	 */
	private static Image box(boolean checked) {
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		Image img = new Image(display, 13, 13);
		GC gc = new GC(img);
		gc.setBackground(COLOR_BACKGROUND);
		gc.fillRectangle(0, 0, 13, 13);
		gc.setForeground(COLOR_LINE_DARKGRAY);
		gc.drawRectangle(0, 0, 12, 12);
		if (checked) {
			gc.setForeground(COLOR_TEXT);
			gc.setLineWidth(2);
			gc.drawPolyline(new int[] { 3, 6, 5, 9, 10, 3 });
		}
		gc.dispose();
		return img;
	}

	@Override
	public void drawCell(GC gc, Rectangle rect, int col, int row, Object content, boolean focus, boolean fixed,
			boolean clicked, KTableModel model) {
		if (!(content instanceof Boolean)) {
			super.drawCell(gc, rect, col, row, content, focus, fixed, clicked, model);
			return;
		}
		boolean rowFocus = focus && (m_Style & (INDICATION_FOCUS | INDICATION_FOCUS_ROW)) != 0;
		rect = drawDefaultSolidCellLine(gc, rect, COLOR_LINE_LIGHTGRAY, COLOR_LINE_LIGHTGRAY);
		drawCellContent(gc, rect, "", null, getForeground(),
				rowFocus ? ((m_Style & INDICATION_FOCUS_ROW) != 0 ? COLOR_BGROWFOCUS : COLOR_BGFOCUS) : getBackground());
		Image img = ((Boolean) content) ? IMAGE_CHECKED : IMAGE_UNCHECKED;
		Rectangle b = img.getBounds();
		gc.drawImage(img, rect.x + (rect.width + 1 - b.width) / 2, rect.y + (rect.height + 1 - b.height) / 2);
	}

	@Override
	public int getOptimalWidth(GC gc, int col, int row, Object content, boolean fixed, KTableModel model) {
		if (content instanceof Boolean)
			return IMAGE_CHECKED.getBounds().width + 8;
		return super.getOptimalWidth(gc, col, row, content, fixed, model);
	}
}
