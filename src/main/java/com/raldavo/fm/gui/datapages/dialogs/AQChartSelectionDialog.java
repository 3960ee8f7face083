/*
 * A chart-selection dialog whose row filter keeps only rows whose LogType column matches one of
 * two localized labels, Readings or ReadingsWithSettings. Everything else is inherited unchanged.
 */
package com.raldavo.fm.gui.datapages.dialogs;

import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Shell;

public class AQChartSelectionDialog extends ChartSelectionDialog
{

	public AQChartSelectionDialog(final Shell parent, final DatabaseTableModel model, final String deviceType, final String SN)
	{
		super(parent, model, deviceType, SN);
	}

	@Override
	protected ArrayList<Integer> getValidRowNumbers(final DatabaseContentProvider contentProvider)
	{
		final ArrayList<Integer> rowNumbers = new ArrayList<Integer>();
		final int rowCount = contentProvider.getRowCount();
		for (int i = 0; i < rowCount; i++) 
		{
			// A row that matches either label is kept. Indices are added in ascending row order,
			// and an empty provider gives an empty list.
			if (contentProvider.getContentAt("LogType", i).equals(databaseMsgResource.getMessage("Readings"))
				|| contentProvider.getContentAt("LogType", i).equals(
					databaseMsgResource.getMessage("ReadingsWithSettings"))) {
				rowNumbers.add(i);
			}
		}
		return rowNumbers;
	}
}
