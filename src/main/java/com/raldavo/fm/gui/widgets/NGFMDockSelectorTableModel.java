/*
 * Supplies a KTable with a sortable, checkable list of connected docks. The table has one header
 * row, then a row per dock showing a checkbox, serial number, location and type, then blank rows.
 * The dock list comes from the repository, or starts empty, and two structures sit beside it.
 * importFlags holds each dock's checked state by list position, and sortIndex maps each displayed
 * row to a list position. sort reorders only sortIndex, so content lookups, edits and
 * selectSerialNumber all go through that mapping, while getSelectedDocks reads importFlags
 * directly and returns docks in list order.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.gui.tableview.NGFMDockTableHeaderCellRender;
import com.raldavo.fm.model.IntelliDoXRepository;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableSortComparator;
import de.kupzog.ktable.KTableSortedModel;
import de.kupzog.ktable.SWTX;
import de.kupzog.ktable.editors.KTableCellEditorCheckbox2;
import de.kupzog.ktable.renderers.CheckableCellRenderer;
import de.kupzog.ktable.renderers.DefaultCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class NGFMDockSelectorTableModel extends KTableSortedModel {

	// --------------------------------------------------------------------------------
	// Constants
	// --------------------------------------------------------------------------------
	// none

	// --------------------------------------------------------------------------------
	// Instance Data
	// --------------------------------------------------------------------------------
	 Logger log = Logger.getLogger("NGFMDockSelectorTableModel");
	// private
	private ResourceLocator dialogMessageResource;
	private ResourceLocator databaseMessageResource;

	private KTableCellRenderer m_CheckableRenderer;
	private final TextCellRenderer m_textRenderer;
	protected NGFMDockTableHeaderCellRender m_FixedRenderer;
	/**
	 * Checked state per dock, indexed by position in connectedDocks rather than by displayed row,
	 * so a checkmark stays with its dock when the table is re-sorted; it is rebuilt to the same
	 * size as connectedDocks whenever the list is replaced.
	 */
	private ArrayList<Boolean> importFlags;
	private List<IntellidoX> connectedDocks;
	/**
	 * Extra empty rows appended after the docks in doGetRowCount; content for them is an empty
	 * string and column 0 there gets the text renderer.
	 */
	private int NUMBER_OF_BLANK_ROWS = 2;
	private KTableSortComparator comparator;
	/**
	 * State of the header checkbox in column 0; it is only changed through the header row, and
	 * only when multiSelect is on.
	 */
	private boolean selectAll=false;
	private KTable table;
	/**
	 * When false, checking a dock first clears every other flag, so at most one dock is checked at
	 * a time.
	 */
	private boolean multiSelect;
	/**
	 * Maps displayed data row to a connectedDocks position; it starts as the identity 0..n-1 and
	 * sorting only permutes it. Example: after a sort of three docks it may read [2,0,1], so the
	 * first data row shows dock 2.
	 */
	private List<Integer> sortIndex;
	/**
	 * 1 for ascending, -1 for descending; it multiplies each compareTo result in the sort
	 * comparators.
	 */
	private int sortDirectionNumber;
	
	
	// --------------------------------------------------------------------------------
	// Constructors
	// --------------------------------------------------------------------------------
	public NGFMDockSelectorTableModel(KTable table, boolean multipleSelect, boolean useCache, boolean isInit)
	{

		super();

		// Fetch String Table to use for I18N.
		dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
		databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();
		// Create cell renderers
		m_CheckableRenderer = new CheckableCellRenderer(CheckableCellRenderer.INDICATION_CLICKED | CheckableCellRenderer.INDICATION_FOCUS_ROW);
		m_textRenderer = new TextCellRenderer(TextCellRenderer.INDICATION_FOCUS_ROW);
		m_FixedRenderer = new NGFMDockTableHeaderCellRender(DefaultCellRenderer.INDICATION_SORT | DefaultCellRenderer.INDICATION_FOCUS | DefaultCellRenderer.INDICATION_CLICKED);
		
		try
		{
			multiSelect=multipleSelect;
			if (isInit) 
			{
				// Start with an empty dock list
				HashMap<String,IntellidoX> docks = new HashMap<String,IntellidoX>();

				connectedDocks = new ArrayList<IntellidoX>(docks.values());
			}
			else
			{
				// useCache is passed straight to the repository; a database error from either
				// branch is logged and leaves connectedDocks unset.
				connectedDocks = IntelliDoXRepository.getInstance().getConnectedIntelliDoX(useCache);
			}
			sortIndex = new ArrayList<Integer>();
			for (int i=0;i< this.connectedDocks.size();i++)
			{
				sortIndex.add(i);
			}
		}
		catch (Database.DatabaseBusyException e)
		{
			log.error("Error: ", e);
		}
		catch(SQLException e) {log.error("Error: ", e);}
		// Reached when a database error was caught above or the repository returned null; the
		// table then shows only the header and the blank rows.
		if (connectedDocks == null)
		{
			// Loading failed, so show an empty dock list.
			connectedDocks = new ArrayList<IntellidoX>();
			sortIndex = new ArrayList<Integer>();
		}
		
		// One unchecked flag per dock, so importFlags matches connectedDocks in size before any
		// edit arrives.
		importFlags = new ArrayList<Boolean>(connectedDocks.size());

		for (int i=0; i < connectedDocks.size(); i++)
		{
			importFlags.add(false);
		}
		
		// Initializers
		this.table = table;
		this.initialize();
	}
	/**
	 * Replaces the list by reference and resets sort order and all checkmarks to unchecked;
	 * selectAll and the sort column keep their previous values.
	 */
	public void setDocks (List<IntellidoX> docks) {
		connectedDocks = docks;
		sortIndex = new ArrayList<Integer>();
		for (int i=0;i< this.connectedDocks.size();i++)
		{
			sortIndex.add(i);
		}
		importFlags = new ArrayList<Boolean>(connectedDocks.size());

		for (int i=0; i < connectedDocks.size(); i++)
		{
			importFlags.add(false);
		}
	}
	// --------------------------------------------------------------------------------
	// Public Instance Methods
	// --------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see de.kupzog.ktable.KTableModel#doGetContentAt(int, int)
	 * override from de.kupzog.ktable.KTableModel
	 */
	public Object doGetContentAt(int col, int row)
	{
		// Rows past the dock list are blank
		if (row > connectedDocks.size()){
			return "";
		}
		
		// Header row: column 0 returns the select-all Boolean for the checkbox renderer, and
		// columns 1-3 return localized titles.
		if(row < getFixedRowCount())
		{
			switch(col)
			{
				case 0: 
					return selectAll;
				case 1: 
					return databaseMessageResource.getMessage("SerialNumber");
				case 2: 
					return databaseMessageResource.getMessage("Location");
				case 3: 
					return databaseMessageResource.getMessage("Type");
				default: 
					break;
			}
		}
		else
		{
			// Data rows are offset by the header row and mapped through sortIndex. Example: with
			// sortIndex [2,0,1], table row 1 is data row 0 and shows dock 2.
			int microDockIndex = row - getFixedRowCount();

			
			IntellidoX dock = connectedDocks.get(sortIndex.get(microDockIndex));

			if(col == 1)
			{
				return dock.getSerialNumber();
			}
			else if(col == 2)
			{
				return dock.getLocation();
			}
			else if(col == 3)
			{
				return dock.getType();
			}
			else if(col == 0)
			{
				// The checkbox value uses the same sortIndex mapping, because flags are stored by
				// list position.
				return importFlags.get(sortIndex.get(microDockIndex));
			}
		}

		// Only columns outside 0-3 reach this point.
		return "UNKNOWN";
	}


	public KTableCellEditor doGetCellEditor(int col, int row)
	{

		// Column 0 gets a checkbox editor on the header row and on every dock row; blank rows get
		// none. The click-sensitive area is sized to the checked image.
		if ((col == 0)&&(row<=connectedDocks.size())){
			Rectangle imgBounds = CheckableCellRenderer.IMAGE_CHECKED.getBounds();
			Point sensible = new Point(imgBounds.width, imgBounds.height);
			return new KTableCellEditorCheckbox2(sensible,SWTX.ALIGN_HORIZONTAL_CENTER,SWTX.ALIGN_VERTICAL_CENTER);
		}
		return null;
	}
	
	/**
	 * Sort the table by the column pass in. Will determine sort order.
	 */
	public void sort(final KTableSortComparator comparator)
	{
		
		this.comparator = comparator;
		// Ascending unless the comparator reports SORT_DOWN. The comparators below read this
		// field while comparing, so it must be set before sorting.
		sortDirectionNumber = 1;
		int columnToSortOn=comparator.getColumnToSortOn();
		
		// The checkbox column is not sortable: both the order and the sort column stay as they
		// were.
		if (columnToSortOn == 0) //ignore checkbox column
			return;
		int sortDirection=comparator.getSortDirection();
		 if (sortDirection == KTableSortComparator.SORT_NONE)
		 {
			 // SORT_NONE restores list order and clears the sort column.
			 this.setSortColumn(-1);
			 // Resetting sortIndex in place to the identity keeps the checkmarks intact, since
			 // they are keyed by list position.
			 for (int i=0;i<connectedDocks.size();i++)
			 {
				 sortIndex.set(i, i);
			 }
			return;
		}
		else if(sortDirection == KTableSortComparator.SORT_DOWN)
			sortDirectionNumber = -1;
		this.setSortColumn(columnToSortOn);
		// Each comparator compares the docks that two list positions point to, so only sortIndex
		// is reordered. Example: with SORT_DOWN, "A1".compareTo("A2") is negative, and times -1 it
		// becomes positive, so A2 shows first.
		switch(columnToSortOn){
			case 1: 
			Collections.sort(sortIndex,new Comparator<Integer>() {

				public int compare(Integer o1, Integer o2) {

					return (sortDirectionNumber* connectedDocks.get(o1).getSerialNumber().compareTo(connectedDocks.get(o2).getSerialNumber()));

				}});
			    break;
			case 2: 
				
					Collections.sort(sortIndex,new Comparator<Integer>() {

						public int compare(Integer o1, Integer o2) {

							return (sortDirectionNumber* connectedDocks.get(o1).getLocation().compareTo(connectedDocks.get(o2).getLocation()));

						}});
					 break;
			case 3: 
				
				Collections.sort(sortIndex,new Comparator<Integer>() {

					public int compare(Integer o1, Integer o2) {

						return (sortDirectionNumber* connectedDocks.get(o1).getType().compareTo(connectedDocks.get(o2).getType()));

					}});
				 break;
		}

	}
	




	public KTableCellRenderer doGetCellRenderer(int col, int row)
	{
		// Header cells of columns 1-3 use the sortable header renderer. Column 0 on the header and
		// dock rows uses the check renderer, and everything else, including column 0 of the blank
		// rows, is drawn as text.
		if(row == 0 && col>0)
			return m_FixedRenderer;
		else if(!isTextCell(col, row)&&(row<=connectedDocks.size())) {
			return m_CheckableRenderer;
		}
		else {
			return m_textRenderer;
		}
	}



	private boolean isTextCell(int col, int row) {
		if (col > 0) {
			return true;
		}
		return false;
	}

	/**
	 * comparator is only assigned in sort, so sort must have run before this is called.
	 */
	public int getSortDirection() {
		return comparator.getSortDirection();
	}


 /**
	 * Sets the content of a cell
	 * @param col
	 * @param row
	 * @param value the value to be set. It must be of the same data type as the
	 * 			previous content.
	 */
	public void doSetContentAt(int col, int row, Object value)
	{

			int microDockIndex = row - getFixedRowCount();

			// The bound on importFlags makes clicks on blank rows do nothing, and the flag is
			// written at the list position that the displayed row maps to.
			if((microDockIndex >= 0) && (col ==0 ) && (microDockIndex < importFlags.size()))
			{
				if (!multiSelect) {
				   	for (int i=0;i< importFlags.size();i++) {
				   		importFlags.set(i, false);
				   	}

				}
				importFlags.set(sortIndex.get(microDockIndex), (Boolean) value);
			}
			else if ((row ==0 )&&(col ==0 )&&multiSelect )
			{
				// The header checkbox only works with multiSelect, and it gives every dock's flag
				// the same value.
				selectAll=(Boolean) value;
				for (int i=0;i< importFlags.size();i++) {
			   		importFlags.set(i, (Boolean) value);
			   	}
			}
		// The table is redrawn on every call, so the checkbox images follow the flags.
		table.redraw();
	}



	public int getNoneEmptyRowCount() {
		return connectedDocks.size();
	}


	public int doGetRowCount()
	{
		// Example: 3 docks + 1 header row + 2 blank rows = 6 rows.
		return (connectedDocks.size() + getFixedRowCount()+NUMBER_OF_BLANK_ROWS);
	}



	public int doGetColumnCount()
	{
		// No fixed columns are declared below, so this yields 4 columns.
		return (4 + getFixedColumnCount()); // Checkbox, Serial, Location and Type. Columns are zero indexed.
	}

	public int getFixedHeaderRowCount(){
		return 1;
	}

	public int getFixedHeaderColumnCount(){
		return 0;
	}
	
	public int getFixedSelectableRowCount(){
		return 0;
	}

	public int getFixedSelectableColumnCount(){
		return 0;
	}

	public boolean isColumnResizable(int col) {
		return true;
	}

	public int getInitialFirstRowHeight() {
		return 22;
	}

	public boolean isRowResizable(int row) {
		return true;
	}

	public int getRowHeightMinimum() {
		return 18;
	}

	public int getInitialColumnWidth(int column) {
		int inw; // Return initial width.
		switch (column)
		{
		case 0: inw = 40; break;
		case 1: inw = 130;  break;
		case 2: inw = 180;  break;
		case 3: inw = 170;  break;
		default: inw = 35; break;
		}
		return inw;		
	}

	public int getInitialRowHeight(int row) {
		return 18;
	}

	public String doGetTooltipAt(int col, int row) {
		return "";
	}

	// ******************************
	// Access Methods
	// ******************************
	public ArrayList<IntellidoX> getSelectedDocks( ) { //the value of the checkbox

		// Walks list order, not display order, so the result keeps the repository's order whatever
		// the current sort.
		ArrayList<IntellidoX> selected = new ArrayList<IntellidoX>();

		for(int index=0; index < connectedDocks.size(); index++)
		{
			if(importFlags.get(index))
			{
				selected.add(connectedDocks.get(index));
			}
		}
		return selected;
	}

	public void selectSerialNumber (String fromDockSerialNumber) {
		for (int i=0; i< connectedDocks.size(); i++) {
			String serialNumber = connectedDocks.get(i).getSerialNumber();

			if (serialNumber.equals(fromDockSerialNumber)) {

				// Converts the dock's list position to its displayed row: its place in sortIndex
				// plus one for the header row. Only the first dock in list order with a matching
				// serial is checked.
				setContentAt(0, sortIndex.indexOf(i)+1, true);
				break;
			}
		}
	}
	
}
