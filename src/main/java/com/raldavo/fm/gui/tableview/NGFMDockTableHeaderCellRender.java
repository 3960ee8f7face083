package com.raldavo.fm.gui.tableview;

/**
 * Renderer of the header cells of the IntelliDoX selector table.
 */
public class NGFMDockTableHeaderCellRender extends TableHeaderCellRender {

	public NGFMDockTableHeaderCellRender(int style) {
		super(style);
	}
}
