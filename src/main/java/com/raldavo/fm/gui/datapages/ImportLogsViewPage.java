/*
 * Shows import logs as a tree and, when a tree row is selected, replaces the page's table content
 * with ImportLogDetail rows. A row carrying an "id" value narrows the detail query to that log,
 * and a row without one shows every detail row. Both detail queries run under a busy cursor and
 * hide the ID, ImportLogId and Type columns.
 */
package com.raldavo.fm.gui.datapages;

import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.MainWin;

import java.util.Arrays;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Import log page
 */
public class ImportLogsViewPage extends TableViewDataPage {

	public ImportLogsViewPage(Composite parent, String title,
			SqlSelectQuery contentQuery, String[] columnsToSuppress, MainWin app) {
		super(parent, title, contentQuery, columnsToSuppress, app);
		
		// Add a selection listener for tree row selection
		// When selected, setup the log details table
		logTree.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeItem[] selection = logTree.getSelection();
				// GTK's type-ahead search in the tree can leave no item selected
				if (selection.length == 0)
					return;
				// Only the first selected item is used, and a row whose "id" data is unset falls
				// through to the unfiltered view.
				Long logId = (Long) selection[0].getData("id");
				if (logId != null) {
					switchLogDetails(logId);
				}
				else {
					switchLogDetails();
				}
			}
			
		});
		
		initTree(logTree);
	}
	
	protected void switchLogDetails() {
		BusyIndicator.showWhile(this.getDisplay(), new Runnable() {			
			@Override
			public void run() {
				try {
					SqlSelectQuery query = new SqlSelectQuery("ImportLogDetail");
					// Any failure is logged and shown to the user for this page's shell, and it
					// does not propagate out of this callback.
					attemptSetContentQuery(query, new String[]{"ID", "ImportLogId", "Type"});
				}
				catch (Exception e) {
					log.error("Error querying datalogs", e);
					ApplicationExceptionHandler.handle(getShell(), new FMApplicationException(e.getMessage()));
				}
			}
		});
	}
	
	protected void switchLogDetails(final long logId) {
		
		BusyIndicator.showWhile(this.getDisplay(), new Runnable() {			
			@Override
			public void run() {
				try {
					// For example, logId 42 gives the clause ImportLogId = '42'; because logId is
					// a long, the quoted text holds only digits and possibly a leading minus sign.
					String whereClause = "ImportLogId = '" + String.valueOf(logId) + "'";
					SqlSelectQuery query = new SqlSelectQuery("ImportLogDetail", 
								Arrays.asList(new String[] {"*"}),
								new String[]{whereClause});
					
					attemptSetContentQuery(query, new String[]{"ID", "ImportLogId", "Type"});
				}
				catch (Exception e) {
					log.error("Error querying datalogs", e);
					ApplicationExceptionHandler.handle(getShell(), new FMApplicationException(e.getMessage()));
				}
			}
		});
	}
	
}
