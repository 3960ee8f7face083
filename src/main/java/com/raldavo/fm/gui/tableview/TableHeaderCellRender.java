package com.raldavo.fm.gui.tableview;

import com.swtdesigner.SWTResourceManager;

import de.kupzog.ktable.renderers.FixedCellRenderer;

import org.eclipse.swt.SWT;

/**
 * Renderer of the header cells of the database tables, drawn in the table's text size.
 */
public class TableHeaderCellRender extends FixedCellRenderer {

	public TableHeaderCellRender(int style) {
		super(style);
	}

	/**
	 * Until this is called, the renderer's default font is used.
	 */
	public void setFontSize(int newSize) {
		super.setFont(SWTResourceManager.getFont("Tahoma", newSize, SWT.NONE));
	}
}
