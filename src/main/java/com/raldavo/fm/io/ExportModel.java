package com.raldavo.fm.io;

/**
 * Table content handed to the exporters (CSV, HTML, Excel).
 */
public interface ExportModel {

	Object getContentAt(int col, int row);

	int getNumberOfExportColumns();

	int getNumberOfExportRows();

	boolean isColumnDisplayed(int column);
}
