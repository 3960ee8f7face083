/*
 * SWT composite that shows a bordered two-column table of database archives with name and archival
 * time, filled from a new DatabaseArchiveManager at construction and optionally preselecting the
 * row named dfltName. Each row stores its DatabaseArchive as item data, so
 * getSelectedDatabaseArchive maps the selected row back to that object, or returns null with no
 * selection.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.database.DatabaseArchive;
import com.raldavo.fm.database.DatabaseArchiveManager;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Table listing the archived databases with their archival date.
 */
public class DatabaseArchiveSelector extends Composite {
	private ResourceLocator dialogMessageResource;
	private Table table;
	/**
	 * Rows added by the latest populateArchives call.
	 */
	private int numArchives;
	
	
	public DatabaseArchiveSelector(Composite frame,
								   int style,
								   String dfltName) {
		
		super(frame, style);
		dialogMessageResource= MessageResourceFactory.getDialogMessageResource();
		setLayout(new FillLayout());
		int settings = SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION;
		table = new Table(this, settings); 
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		TableColumn nameTableColumn = new TableColumn(table, SWT.NONE);
		nameTableColumn.setWidth(200);
		nameTableColumn.setText(dialogMessageResource.getMessage("ExistingArchiveName"));
		
		TableColumn locationTableColumn = new TableColumn(table, SWT.NONE);
		locationTableColumn.setWidth(200);
		locationTableColumn.setText(dialogMessageResource.getMessage("ArchivalDate"));
		
		populateArchives(dfltName);
		
	}
	
	public void dispose() {
		super.dispose();
	}
	
	/**
	 * Override empty method since we may be extending
	 * Composite to create a custom widget
	 * 
	 */
	@Override
	protected void checkSubclass() {}
	
	/**
	 * Appends rows without clearing existing items, so a second call duplicates rows while
	 * numArchives counts only that call's rows. dfltName must be non-null because equals is called
	 * on it; if several archives share that name, the last match stays selected.
	 */
	public void populateArchives(String dfltName) {
		DatabaseArchiveManager dbaMgr = new DatabaseArchiveManager();
		int row = 0;
		for(DatabaseArchive dba : dbaMgr.getArchivedDBs()) {
			TableItem newItemTableItem = new TableItem(table, SWT.BORDER);
			newItemTableItem.setText(0, dba.getName());
			newItemTableItem.setText(1, dba.getModTime());
			// Lets the selection be mapped back to its archive without a lookup by name.
			newItemTableItem.setData(dba);
			
			if(dfltName.equals(dba.getName())) {
				table.setSelection(row);
			}
			row++;
		}
		
		numArchives = row;
	}
	
	public DatabaseArchive getSelectedDatabaseArchive() {
		int selectIdx = table.getSelectionIndex();
		
		if(selectIdx == -1) {
			return null;
		} else {
			return (DatabaseArchive)table.getItem(selectIdx).getData();
		}
	}
	
	public int getNumArchives() {
		return numArchives;
	}
	
}
