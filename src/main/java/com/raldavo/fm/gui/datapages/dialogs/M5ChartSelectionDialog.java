/*
 * Sets eleven graphable columns for this device type and keeps only rows whose Toxic1Status is not
 * one of five localized setpoint and due-date texts. The kept rows' values for a column are copied
 * under that column's translated name.
 */
package com.raldavo.fm.gui.datapages.dialogs;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;

public class M5ChartSelectionDialog extends ChartSelectionDialog {
	
	/**
	 * Status texts that exclude a row; matching is by exact string equality against Toxic1Status.
	 */
	private static final String[] NONEREADINGRECORD = new String[] {
		databaseMsgResource.getMessage("LowAlarmSetpoint"),
		databaseMsgResource.getMessage("HighAlarmSetpoint"),
		databaseMsgResource.getMessage("TWAAlarmSetpoint"),
		databaseMsgResource.getMessage("STELAlarmSetpoint"),
		databaseMsgResource.getMessage("DueDate")		
	}; 
	
	/**
	 * Constructor that accepts the entire model as tableModel.
	 * @param parent Shell parent
	 * @param model DatabaseTableModel which contains the contentProvider to be graphed
	 * @param deviceType String the device type
	 * @param SN String the serial number
	 */
	public M5ChartSelectionDialog(Shell parent,
			DatabaseTableModel model, String deviceType, String SN) {
		super(parent, model, deviceType, SN);
		
		// Assigned after super returns, so this list replaces any value the parent constructor
		// left in graphColumns.
		graphColumns = new String[]{"Toxic1Reading", "Toxic1TWA", "Toxic1STEL",
				"Toxic2Reading", "Toxic2TWA", "Toxic2STEL",
				"Toxic3Reading", "Toxic3TWA", "Toxic3STEL",
				"LELReading", "O2Reading"
			};
		
	}
	
	
	protected ArrayList<Integer> getValidRowNumbers(DatabaseContentProvider contentProvider) {
		
		ArrayList<Integer> rowNumbers = new ArrayList<>();

		int rowCount = contentProvider.getRowCount();
		rowCount = rowCount > 50000? 50000 : rowCount;
		
		// Checks at most the first 50000 rows and returns indexes in ascending order, so every
		// column copied by putValues shares the same row order.
		for(int i = 0; i<rowCount; ++i){
			if(!(Arrays.asList(NONEREADINGRECORD).contains(contentProvider.getContentAt("Toxic1Status", i)))){
				rowNumbers.add(i);
			}
		}
		return rowNumbers;
	}
	
	protected void putValues(Map<String, String[]> map, DatabaseContentProvider contentProvider,
			ArrayList<Integer> rowNumbers, String colName){

		ArrayList<String> readings = new ArrayList<>();
		for(Integer rowNum : rowNumbers){
			readings.add(contentProvider.getContentAt(colName, rowNum));
		}
		// Stored under the display name from DBTableMgr, so two columns translating to the same
		// name share one key and the later one wins.
		map.put(DBTableMgr.translateColumnName(contentProvider.getTableName(), colName), readings.toArray(new String[0]));
	}
}
