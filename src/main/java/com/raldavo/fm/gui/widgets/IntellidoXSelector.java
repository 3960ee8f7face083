/*
 * Wraps a KTable that lists IntelliDoX units through an NGFMDockSelectorTableModel, letting the
 * caller pick one or many units and read back the picks. The constructor builds the table inside a
 * fixed-width composite and calls loadDockList. loadDockList installs a fresh model, a sorting
 * listener and an optional preselection by serial number. refresh later replaces the model,
 * setDocks replaces its rows, and toggleSelection flips a column of values.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.tableview.DatabaseTableSorter;
import com.raldavo.fm.gui.tableview.TableSortComparator;
import com.raldavo.fm.model.IntellidoX;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableSortComparator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class IntellidoXSelector {

	private KTable mdSelectorTable;
	private NGFMDockSelectorTableModel ngfmDockSelectorTableModel;
	/**
	 * Starts true, so the first toggleSelection call clears every row.
	 */
	private boolean selectAll = true;
	private String fromDockSerialNumber;
	private boolean multiSelect;

	public IntellidoXSelector(Composite parent, boolean multiSelect,boolean isInit) {
		this(parent, multiSelect, null, isInit);
	}

	/**
	 * Creates a table for IntelliDoX selection
	 * 
	 * @param parent
	 * @param multiSelect
	 */
	public IntellidoXSelector(Composite parent, boolean multiSelect, String fromDockSerialNumber, boolean isInit) {

		Composite composite = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData();
		gridData.widthHint = 530;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		composite.setLayoutData(gridData);
		FillLayout fillLayout = new FillLayout();
		composite.setLayout(fillLayout);
		mdSelectorTable = new KTable(composite, SWT.V_SCROLL | SWT.FULL_SELECTION | 0x80000000);
		this.multiSelect = multiSelect;
		this.fromDockSerialNumber = fromDockSerialNumber;
		// The fields must be set before this call, because loadDockList reads multiSelect and
		// fromDockSerialNumber.
		loadDockList(isInit);
	}

	/**
	 * An empty selection becomes an FMApplicationException carrying the "NoIntelliDoXSelected" key
	 * instead of an empty list.
	 */
	public ArrayList<IntellidoX> getSelectedIntellidoxs() throws FMApplicationException {
		ArrayList<IntellidoX> selectedDocks = ((NGFMDockSelectorTableModel)mdSelectorTable.getModel()).getSelectedDocks();
		if (selectedDocks.isEmpty())
		  throw new FMApplicationException("NoIntelliDoXSelected");
		return selectedDocks;
	}

	/**
	 * Refresh the table
	 */
	public void refresh(boolean userCache, boolean multiselect) {

		// Builds a new model each time, so earlier row selections are not carried over.
		ngfmDockSelectorTableModel = new NGFMDockSelectorTableModel(mdSelectorTable, multiselect, userCache, false);
		mdSelectorTable.setModel(ngfmDockSelectorTableModel);
		mdSelectorTable.redraw();
	}

	/**
	 * Refresh the table
	 */
	public void refresh(boolean userCache) {

		// Same as the two-argument refresh with multiselect fixed to true.
		ngfmDockSelectorTableModel = new NGFMDockSelectorTableModel(mdSelectorTable, true, userCache, false);
		mdSelectorTable.setModel(ngfmDockSelectorTableModel);
		mdSelectorTable.redraw();
	}

	/**
	 * Toggle between all selected and never selected
	 */
	public void toggleSelection() {
		selectAll = !selectAll;
		int rowCount =  ngfmDockSelectorTableModel.getRowCount();

		for(int i = 0; i < rowCount; i++) {
			// Writes the shared flag into column 2, starting at row 1 and doing rowCount rows.
			ngfmDockSelectorTableModel.setContentAt(2, i + 1, selectAll);
		}
		mdSelectorTable.redraw();
	}

	/**
	 * Show IntelliDoXs in a list.
	 * 
	 * @param docks
	 */
	public void setDocks(List<IntellidoX> docks) {
		ngfmDockSelectorTableModel.setDocks(docks);
		mdSelectorTable.redraw();
	}

	public void loadDockList(boolean isInit) {

		ngfmDockSelectorTableModel = new NGFMDockSelectorTableModel(mdSelectorTable, multiSelect, true, isInit);
		mdSelectorTable.setModel(ngfmDockSelectorTableModel);
		// The sorter is built on the model installed just above.
		mdSelectorTable.addCellSelectionListener(new DatabaseTableSorter(mdSelectorTable, new TableSortComparator(ngfmDockSelectorTableModel, -1, KTableSortComparator.SORT_NONE)));

		// With no serial number given (the three-argument constructor), nothing is preselected.
		if (fromDockSerialNumber != null)
		  ngfmDockSelectorTableModel.selectSerialNumber(fromDockSerialNumber);
	}

}
