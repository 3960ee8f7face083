/*
 * open() scans the table's rows and keeps those whose LogType equals the localized Readings or
 * ReadingsWithSettings text; their LogTime values become the time axis. For each fixed column
 * position it looks the column name up in the table's schema, reads that column for the kept rows,
 * and stores the values under the translated column name. A LinkedHashMap keeps the series in
 * column order for ChartDialog. The constructor only stores its arguments, so the chart reflects
 * the table as it is when open() is called.
 */
package com.raldavo.fm.gui.datapages.dialogs;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Charts the ConneX1 datalog session shown in the table: the gas reading, TWA and STEL of every
 * readings row against its log time. A ConneX1 carries one sensor, so all of them go into one
 * chart.
 */
public class C1ChartDialog {

	private static final Logger log = Logger.getLogger("C1ChartDialog");
	private static final ResourceLocator databaseMsgResource = MessageResourceFactory.getDatabaseMessageResource();

	/** Columns of the gas reading, TWA and STEL in a datalog row, in the order COLogUpdater writes them. */
	private static final int[] READING_COLUMNS = { 7, 8, 9 };

	private Shell parent;
	private DatabaseTableModel model;
	private String deviceType;
	private String sn;

	public C1ChartDialog(Shell parent, DatabaseTableModel model, String deviceType, String sn) {
		this.parent = parent;
		this.model = model;
		this.deviceType = deviceType;
		this.sn = sn;
	}

	public void open() {
		DatabaseContentProvider contentProvider = model.getContentProvider();
		String tableName = contentProvider.getTableName();
		String readings = databaseMsgResource.getMessage("Readings");
		String readingsWithSettings = databaseMsgResource.getMessage("ReadingsWithSettings");

		List<Integer> rows = new ArrayList<Integer>();
		// Only the first 50000 rows are scanned: with 60000 rows, matching rows among indices 0 to
		// 49999 are charted and the rest are ignored.
		int rowCount = Math.min(contentProvider.getRowCount(), 50000);
		for (int i = 0; i < rowCount; i++) {
			String logType = contentProvider.getContentAt("LogType", i);
			// equals on a null LogType is false, so rows with an empty LogType are skipped.
			if (readings.equals(logType) || readingsWithSettings.equals(logType)) {
				rows.add(i);
			}
		}
		// Returning here means ChartDialog never receives empty arrays.
		if (rows.isEmpty()) {
			MessageBox mb = new MessageBox(parent, SWT.ICON_WARNING | SWT.OK);
			mb.setMessage("There are no readings to graph");
			mb.open();
			return;
		}

		// times[i] and every series' values[i] come from the same row, rows.get(i), which keeps
		// the arrays aligned point by point.
		String[] times = new String[rows.size()];
		for (int i = 0; i < times.length; i++) {
			times[i] = contentProvider.getContentAt("LogTime", rows.get(i));
		}

		Map<String, String[]> series = new LinkedHashMap<String, String[]>();
		try {
			String[] columnNames = DBTableMgr.getTableColumnNames(tableName);
			for (int column : READING_COLUMNS) {
				// Positions past the table's width are skipped: a table of 8 columns yields only
				// the series from column 7.
				if (column < columnNames.length) {
					String[] values = new String[rows.size()];
					for (int i = 0; i < values.length; i++) {
						values[i] = contentProvider.getContentAt(columnNames[column], rows.get(i));
					}
					series.put(DBTableMgr.translateColumnName(tableName, columnNames[column]), values);
				}
			}
		} catch (IOException e) {
			// A failure while reading column names shows an error and returns without opening any
			// chart.
			log.error("can not get the column names for table=" + tableName, e);
			MessageBox mb = new MessageBox(parent, SWT.ICON_ERROR | SWT.OK);
			mb.setMessage("Unable to read the readings to graph");
			mb.open();
			return;
		}
		new ChartDialog(parent, times, series, deviceType, sn).open();
	}
}
