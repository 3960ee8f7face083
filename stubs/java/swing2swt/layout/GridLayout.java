// Stand-in for swing2swt.layout.GridLayout (the SWT port of Swing's GridLayout, not served by any
// registry): the no-argument form, one row of equally wide cells, one per child.
package swing2swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class GridLayout extends Layout {

	public GridLayout() {
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		Control[] children = composite.getChildren();
		int cell = 0, height = 0;
		for (Control c : children) {
			Point p = c.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
			cell = Math.max(cell, p.x);
			height = Math.max(height, p.y);
		}
		return new Point(wHint != SWT.DEFAULT ? wHint : cell * children.length,
				hHint != SWT.DEFAULT ? hHint : height);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		Control[] children = composite.getChildren();
		if (children.length == 0)
			return;
		Rectangle area = composite.getClientArea();
		int w = area.width / children.length;
		for (int i = 0; i < children.length; i++)
			children[i].setBounds(area.x + i * w, area.y, w, area.height);
	}
}
