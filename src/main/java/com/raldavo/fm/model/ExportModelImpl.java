/*
 * Adapts a list of String[] rows to ExportModel: the row index picks the list element and the
 * column index picks the array element.
 */
package com.raldavo.fm.model;

import com.raldavo.fm.io.ExportModel;

import java.util.List;

public class ExportModelImpl implements ExportModel {
	
	private List values;
	

	public ExportModelImpl(final List values) {		
		this.values = values;
	}

	@Override
	public Object getContentAt(int col, int row) {
		// Every element must be a String[], or this line throws ClassCastException.
		return ((String[]) values.get(row))[col];
	}

	@Override
	public int getNumberOfExportColumns() {
		int i = 0;
		if (!values.isEmpty()) {
		    // The column count comes from the first row alone; an empty list gives 0.
		    i = ((String[]) values.get(0)).length;
		}
		return i;
	}

	@Override
	public int getNumberOfExportRows() {
		return values.size();
	}

	public List getValues() {
		return values;
	}

	@Override
	public boolean isColumnDisplayed(int column) {
		// Every column is exported.
		return true;
	}

}
