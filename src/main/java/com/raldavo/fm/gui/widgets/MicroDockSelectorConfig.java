/*
 * Shows micro docks in a bordered, vertically scrolling table with serial number, location and
 * config file columns, and allows several rows to be picked if requested. The constructor builds
 * the columns and then fills the rows through populateMicrodocks, which attaches each MicroDock
 * object to its row. getSelectedMicrodocks later reads those attached objects back through the
 * table's selected indices, so each row and its dock stay paired within the table itself.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.device.mdoc.MicroDock;
import com.raldavo.fm.device.mdoc.MicroDockManager;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class MicroDockSelectorConfig extends Composite {
	private ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	private ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();	
	private Table table;

	/**
	 * When any dock is listed, defSN must not be null, because populateMicrodocks calls equals on
	 * it for each dock. A serial that matches no dock leaves nothing preselected, unless exactly
	 * one dock is listed.
	 */
	public MicroDockSelectorConfig(Composite parent, int style, boolean multiSelect, String defSN ) {
		super(parent, style);
		setLayout(new FillLayout());		
		int micDockSelectorStyle = SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION;
		// Without SWT.MULTI the table allows only a single selected row.
		if(multiSelect) {
			micDockSelectorStyle |= SWT.MULTI;
		}
		table = new Table(this, micDockSelectorStyle);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		//Create column for SerialNumber
		TableColumn serialNumberTableColumn = new TableColumn(table, SWT.NONE);
		serialNumberTableColumn.setWidth(100);
		serialNumberTableColumn.setText( databaseMessageResource.getMessage("SerialNumber") );
		
		//Create column for Location
		TableColumn locationTableColumn = new TableColumn(table, SWT.NONE);
		locationTableColumn.setWidth(203);
		locationTableColumn.setText( databaseMessageResource.getMessage("Location") );
		
		//Create column for Config File Location
		TableColumn bwConfigFileTableColumn = new TableColumn(table, SWT.CENTER);
		bwConfigFileTableColumn.setWidth(240);
		bwConfigFileTableColumn.setText( dialogMessageResource.getMessage("ConfigFile") );

		populateMicrodocks(defSN);
	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	protected void checkSubclass() {
	}

	/**
	 * Rows are appended to the table without clearing it first, so rows from an earlier call
	 * remain.
	 */
	public void populateMicrodocks(String defSN) {
		MicroDockManager mdMgr = MicroDockManager.getInstance();
		int row = 0;
		for( MicroDock md : mdMgr.getMicroDocks(true) ) {
			TableItem newItemTableItem = new TableItem
					(table, SWT.BORDER);
			newItemTableItem.setText( 0, md.getSN() );		
			newItemTableItem.setText( 1, MicroDockManager.getLocationForSN(md.getSN()));
			// The config path is the dock path plus a slash and the file name, e.g. path /md
			// gives /md/BWCONFIG.BWT.
			newItemTableItem.setText( 2, md.getPath() + "/BWCONFIG.BWT");
			newItemTableItem.setData(md);
			// Here row equals the index of the item just created, so a match on the third dock
			// selects index 2.
			if( defSN.equals(md.getSN())) {
				table.setSelection(row);
			}
			++row;
		}
		// With exactly one dock, row ends at 1 and index 0 is selected whatever defSN is.
		if(row == 1) {
			table.setSelection(row-1);
		}
		table.setSize( table.computeSize( SWT.DEFAULT, SWT.DEFAULT ));
	}
	
	/**
	 * Returns an empty list when nothing is selected, with docks in the order given by
	 * getSelectionIndices.
	 */
	public ArrayList<MicroDock> getSelectedMicrodocks() {
		ArrayList<MicroDock> selected = new ArrayList<MicroDock>();
		for( int index : table.getSelectionIndices() ) {
			selected.add( (MicroDock) table.getItem(index).getData() );
		}
		return selected;
	}

}
