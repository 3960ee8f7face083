// Stand-in for swing2swt.layout.BorderLayout (the SWT port of Swing's BorderLayout, not served by any
// registry): lays children out in five regions named by their String layout data (NORTH, SOUTH,
// EAST, WEST, CENTER; no data means centre), with horizontal and vertical gaps between regions.
package swing2swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class BorderLayout extends Layout {

	public static final String NORTH = "North";
	public static final String SOUTH = "South";
	public static final String EAST = "East";
	public static final String WEST = "West";
	public static final String CENTER = "Center";

	private int hgap;
	private int vgap;

	public BorderLayout(int hgap, int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
	}

	public void setHgap(int hgap) {
		this.hgap = hgap;
	}

	/** The last visible child placed in a region, by region name. */
	private Control[] regions(Composite composite) {
		String[] names = { NORTH, SOUTH, EAST, WEST, CENTER };
		Control[] found = new Control[5];
		for (Control child : composite.getChildren()) {
			if (!child.getVisible())
				continue;
			Object data = child.getLayoutData();
			int index = 4;
			for (int i = 0; i < 4; i++)
				if (names[i].equals(data))
					index = i;
			found[index] = child;
		}
		return found;
	}

	private static Point size(Control c, boolean flush) {
		return c == null ? new Point(0, 0) : c.computeSize(SWT.DEFAULT, SWT.DEFAULT, flush);
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		Control[] r = regions(composite);
		Point n = size(r[0], flushCache), s = size(r[1], flushCache), e = size(r[2], flushCache),
				w = size(r[3], flushCache), c = size(r[4], flushCache);
		int middleWidth = w.x + c.x + e.x + (r[3] != null ? hgap : 0) + (r[2] != null ? hgap : 0);
		int width = Math.max(middleWidth, Math.max(n.x, s.x));
		int height = n.y + s.y + Math.max(c.y, Math.max(w.y, e.y)) + (r[0] != null ? vgap : 0)
				+ (r[1] != null ? vgap : 0);
		return new Point(wHint != SWT.DEFAULT ? wHint : width, hHint != SWT.DEFAULT ? hHint : height);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		Rectangle area = composite.getClientArea();
		Control[] r = regions(composite);
		int top = area.y, bottom = area.y + area.height, left = area.x, right = area.x + area.width;
		if (r[0] != null) {
			int h = size(r[0], flushCache).y;
			r[0].setBounds(left, top, area.width, h);
			top += h + vgap;
		}
		if (r[1] != null) {
			int h = size(r[1], flushCache).y;
			r[1].setBounds(left, bottom - h, area.width, h);
			bottom -= h + vgap;
		}
		int middle = Math.max(0, bottom - top);
		if (r[3] != null) {
			int w = size(r[3], flushCache).x;
			r[3].setBounds(left, top, w, middle);
			left += w + hgap;
		}
		if (r[2] != null) {
			int w = size(r[2], flushCache).x;
			r[2].setBounds(right - w, top, w, middle);
			right -= w + hgap;
		}
		if (r[4] != null)
			r[4].setBounds(left, top, Math.max(0, right - left), middle);
	}
}
