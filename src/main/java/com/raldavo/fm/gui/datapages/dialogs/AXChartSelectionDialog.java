/*
 * A chart-selection dialog that charts the Value, TWA and STEL columns and keeps only rows whose
 * LogType equals the localized Reading label.
 */
package com.raldavo.fm.gui.datapages.dialogs;

import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Shell;

public class AXChartSelectionDialog extends ChartSelectionDialog
{

	public AXChartSelectionDialog(final Shell parent, final DatabaseTableModel model, final String deviceType, final String SN)
	{
		super(parent, model, deviceType, SN);
		// This runs after super returns, so these three columns replace whatever the superclass
		// constructor put in graphColumns.
		graphColumns = new String[] { "Value", "TWA","STEL"};
	}
	
	@Override
	protected ArrayList<Integer> getValidRowNumbers(final DatabaseContentProvider contentProvider)
	{
		final ArrayList<Integer> rowNumbers = new ArrayList<Integer>();
		final int rowCount = contentProvider.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			// Unlike the AQ variant, only the singular Reading label matches here, so a
			// ReadingsWithSettings row is dropped.
			if (contentProvider.getContentAt("LogType", i).equals(databaseMsgResource.getMessage("Reading"))) {
				rowNumbers.add(i);
			}
		}
		return rowNumbers;
	}
}
