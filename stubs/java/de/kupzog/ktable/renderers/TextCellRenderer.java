// Stand-in for KTable's TextCellRenderer (de.kupzog.ktable.renderers, not served by any registry):
// draws the content's text (DefaultCellRenderer's drawing).
package de.kupzog.ktable.renderers;

public class TextCellRenderer extends DefaultCellRenderer {

	public TextCellRenderer(int style) {
		super(style);
	}
}
