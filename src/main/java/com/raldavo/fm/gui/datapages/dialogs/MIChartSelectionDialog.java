/*
 * Chart selection that graphs six H2S, CO, LEL and O2 columns, using only rows whose LogType
 * equals the localized "Reading" text.
 */
package com.raldavo.fm.gui.datapages.dialogs;

import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Shell;

public class MIChartSelectionDialog extends ChartSelectionDialog {
	
	public MIChartSelectionDialog(Shell parent,
			DatabaseTableModel model, String deviceType, String SN) {
		super(parent, model, deviceType, SN);
		this.graphColumns = new String[]{"H2SReading", "H2STWA", "COReading", "COTWA", "LELReading", "O2Reading"};
	}

	protected ArrayList<Integer> getValidRowNumbers(DatabaseContentProvider contentProvider) {
		
		ArrayList<Integer> rowNumbers = new ArrayList<>();

		int rowCount = contentProvider.getRowCount();
		rowCount = rowCount > 50000? 50000 : rowCount;
		
		for(int i = 0; i<rowCount; ++i){
			// Checks at most the first 50000 rows, keeping matches in ascending order.
			if(databaseMsgResource.getMessage("Reading").equals(contentProvider.getContentAt("LogType", i))){
				rowNumbers.add(i);
			}
		}
		return rowNumbers;
	}	
}
