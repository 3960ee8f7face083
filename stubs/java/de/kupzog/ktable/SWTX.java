// Stand-in for KTable's SWTX helper (de.kupzog.ktable, not served by any registry): only the cached
// string measuring the project calls, plus the alignment values its checkbox editors pass.
package de.kupzog.ktable;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

public class SWTX {

	/** Alignment values passed to KTableCellEditorCheckbox2 (7 and 48 at the call sites). */
	public static final int ALIGN_HORIZONTAL_CENTER = 7;
	public static final int ALIGN_VERTICAL_CENTER = 48;

	private static final Map<String, Point> extents = new HashMap<String, Point>();

	/** The extent of text in the GC's current font, measured once per font and text. */
	public static Point getCachedStringExtent(GC gc, String text) {
		String key = gc.getFont().getFontData()[0].toString() + '\u0000' + text;
		Point p = extents.get(key);
		if (p == null) {
			if (extents.size() > 5000)
				extents.clear();
			p = gc.textExtent(text);
			extents.put(key, p);
		}
		return new Point(p.x, p.y);
	}
}
