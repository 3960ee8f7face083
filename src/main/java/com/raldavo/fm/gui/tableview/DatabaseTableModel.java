package com.raldavo.fm.gui.tableview;

import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.gui.datapages.AbstractDataPage;
import com.raldavo.fm.gui.tableview.dialogs.EditableDetailsDialog;
import com.raldavo.fm.gui.tableview.dialogs.IntellidoXResultDetails;
import com.raldavo.fm.gui.tableview.dialogs.ResultDetails;
import com.raldavo.fm.gui.widgets.DatalogKtableCellEditorDialogAdapter;
import com.raldavo.fm.io.ExportModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMGlobals;
import com.raldavo.fm.util.Util;

import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableSortComparator;
import de.kupzog.ktable.KTableSortedModel;
import de.kupzog.ktable.renderers.DefaultCellRenderer;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Point;

/**
 * 
 * Model which provides access to the content provider, and is responsible for
 * displaying the content.<br>
 * <br>
 * 
 * 
 */
public class DatabaseTableModel extends KTableSortedModel implements ExportModel
{
	
	/* font scales */
	public static final int SMALL_TEXT_SIZE = 0;
	public static final int NORMAL_TEXT_SIZE = 1;
	public static final int LARGE_TEXT_SIZE = 2;
	public static final int VERY_LARGE_TEXT_SIZE = 3;

	/** database message resource locator */
	protected static ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();

	protected Logger log;
	
	// extra blank rows and columns after the content
	public static final int NUM_EXTRA_BLANK_ROWS = 2;
	public static final int NUM_EXTRA_BLANK_COLS = 1;

	/** renderer for header cells */
	protected TableHeaderCellRender m_FixedRenderer = new TableHeaderCellRender(DefaultCellRenderer.INDICATION_SORT | DefaultCellRenderer.INDICATION_FOCUS | DefaultCellRenderer.INDICATION_CLICKED);
		
	/* renderer for prototype cells */
	private PrototypeTableRender m_ProtoCellRenderer = new PrototypeTableRender(DefaultCellRenderer.INDICATION_FOCUS_ROW | DefaultCellRenderer.INDICATION_CLICKED);
	private StatusTableRender m_StatusCellRenderer = new StatusTableRender(DefaultCellRenderer.INDICATION_FOCUS_ROW | DefaultCellRenderer.INDICATION_CLICKED);

	/* provides the displayed content */
	protected DatabaseContentProvider content;

	/* cached data from cell entries */
	protected ArrayList<String> cachedRow = new ArrayList<String>();
	protected int cachedRowIndex = -2;

	/* current number of rows and columns */
	protected int currentSize = 1;

	/* font Scale 
	 * four font scales defined
	 */
	protected int fontScale;
	
	
	protected KTableSortComparator m_Ordered;

	protected AbstractDataPage page;
	
	public DatabaseTableModel(DatabaseContentProvider provider)
	{
		this.log = Logger.getLogger("DatabaseTableModel");
		this.content = provider;
		initialize();
	}
	
	/**
	 * check if selected table is blank, the blank table
	 * is like:
	 * 1 Name 
	 * 2 
	 * 3 
	 * 
	 * @param rows selected rows
	 * @return true, table is blank.
	 */
	public boolean isExtraBlankRow(final int[] rows)
	{
		boolean areBlank = true;
		for(int i=0; i<rows.length; i++)
		{
			// Table row r shows content row r - 1, so any row above getRowCount() is a trailing
			// blank. For example, with 5 content rows, rows 6 and 7 are blank. An empty array
			// gives true.
			areBlank = areBlank && (rows[i] > content.getRowCount());
			if(!areBlank)
				break;
		}
		return areBlank;
	}
	
	/**
	 * filter out extra blank rows from all selected rows, the blank row is like:
	 * 1 Name 
	 * 2
	 * 3
	 * 
	 * @param rows   ALL selected rows from table
	 * @return the selected rows without the extra blank rows.
	 */
	public Integer[] getNoneBlankRows(final int[] rows)
	{
		ArrayList<Integer> arrayList = new ArrayList<Integer>();
		
		for(int i=0; i<rows.length; i++)
		{
			// Only rows past the content are dropped. Header row 0 passes the check and is kept if
			// given.
			if(rows[i] <= content.getRowCount())
				arrayList.add(rows[i]);
		}
			
		return arrayList.toArray(new Integer[0]);
	}

	public void setContent(final DatabaseContentProvider content)
	{
		this.content = content;
	}

	@Override
	public String doGetContentAt(final int col, final int row)
	{
		// Returns "" for the blank column, the blank rows, and any row past MaxNumberOfRows.
		if( (col < content.getColumnCount()) &&
			(row <= content.getRowCount()) && 
			(row <= FMGlobals.MaxNumberOfRows) )
		{
			if (row == 0)
			{
				return content.getColumnName(col);
			}
			else
			{
				// The EndDate test matches the SQL column name, so it holds whatever the column's
				// display name is.
				String value = content.getContentAt(col, row - 1); // adjust for fixed row
				// end dates are shown one day earlier
				if(col < content.getColumnCount() && 
						content.getSqlColumnName(content.getColumnName(col)).equalsIgnoreCase("EndDate"))
				{
					value = Util.addDateByNumberofDays(value, -1);
				}

				/*
				 * Trim the .000000000 in the end of date and time
				 */
				if(value != null && value.endsWith(".000000000"))
					value = value.substring(0, value.indexOf(".000000000"));
				
				return value;
			}
		}
		else 
			return "";

	}


	@Override
	public KTableCellRenderer doGetCellRenderer(int col, int row)
	{
		if (isHeaderCell(col, row))  
		{
			return m_FixedRenderer;
		}
		else if (content.getTableName().equals("ImportLogDetail") &&
				 col < content.getColumnCount() && 
				 content.getSqlColumnName(content.getColumnName(col)).equalsIgnoreCase("Status"))
		{
			// status column
				return m_StatusCellRenderer;
		}
		else {
			return m_ProtoCellRenderer;
		}
	}


	/**
	 * Return a cell editor for the given cell. This table has no static
	 * editor. Returns null when the table has no details dialog.
	 */
	
	public KTableCellEditor doGetCellEditor(int col, int row)
	{
		DatabaseContentProvider contentProvider = getContentProvider();
		
		/*
		 *  Create a dialog to see the content in the table, for MicroDock and DeviceUsers.
		 * 
		 * A cell editor dialog adapter is used
		 * for some tables which has long string in it, like results table and Datalog table.
		 * 
		 */
		if(contentProvider.getTableName().equals("MicroDocks") ||
		   getContentProvider().getTableName().equals("DeviceUsers"))
		{
			return new EditableDetailsDialog.CellEditorDialogAdapter(getContentProvider());
		}
		else if(contentProvider.getTableName().equals("Results"))
		{
			return new ResultDetails.CellEditorDialogAdapter(contentProvider);
		}
		else if(contentProvider.getTableName().equals("IntellidoXTestResults")) 
		{
			// The header row and the blank rows fall through and get no editor.
			if( (row > 0) && (row <= content.getRowCount()) ) {
				// check the dock type 
				// for Intellidox Ix docktype=IntelliDoxIXMicroDock, use intellidox results details
				// for Standard Intellidox Docktype=MicroDock2, use results details
				String dockType = contentProvider.getContentAt("DOCKTYPE", row-1);
				// The dock type is read from content row row - 1. Only MicroDock2 rows with fewer
				// than 100 columns use the plain results dialog.
				if (dockType.equals("MicroDock2") && contentProvider.getColumnCount() < 100) {
					return new ResultDetails.CellEditorDialogAdapter(contentProvider);
				}
				return new IntellidoXResultDetails.CellEditorDialogAdapter(contentProvider);
			}
		} else if(contentProvider.getTableName().equals("MXDataLog") || 
				  contentProvider.getTableName().equals("Connex1Events") ||
				  contentProvider.getTableName().equals("AQDataLog") ||
				  contentProvider.getTableName().equals("IXEventLog") ||
				  contentProvider.getTableName().equals("IXGasAlarmLog,IXSessionLog")) 
		{
			return new DatalogKtableCellEditorDialogAdapter(getContentProvider());
		}
		
		return null;
	}

	/**
	 * 
	 * This table is for display only. It's not possible to change any content.
	 */
	public void doSetContentAt(final int col, final int row, final Object value)
	{
		// nothing to do. Override default implementation which would set content.
	}

	/**
	 * This table has no particular cells. Return given cell (fixed cells are
	 * detected automatically).
	 */
	public Point doBelongsToCell(final int col, final int row)
	{
		return new Point(col, row);
	}

	public int getInitialColumnWidth(final int column)
	{
		return 125;
	}

	public int getInitialRowHeight(final int row)
	{
		return 18;
	}

	public int doGetRowCount()
	{
		// add the extra blank rows after the content
		//
		if(content.getRowCount() == 0)
		{
			// An empty table shows only the fixed rows, with no blank rows after them.
			return getFixedRowCount();
		}
		if(content.getRowCount() > FMGlobals.MaxNumberOfRows)
		{
			// The content is capped at MaxNumberOfRows. For example, 10 content rows with one
			// fixed row give 10 + 1 + 2 = 13 rows.
			return FMGlobals.MaxNumberOfRows + getFixedRowCount() + NUM_EXTRA_BLANK_ROWS;
		}
		else
		{
			return content.getRowCount() + getFixedRowCount() + NUM_EXTRA_BLANK_ROWS;
		}
		
	}
	
	public int getNoneEmptyRowCount()
	{
		if(content.getRowCount() > FMGlobals.MaxNumberOfRows)
		{
			return FMGlobals.MaxNumberOfRows;
		}
		else
		{
			return content.getRowCount();
		}
	}

	public int doGetColumnCount()
	{
		return content.getColumnCount() + NUM_EXTRA_BLANK_COLS;
	}

	/**
	 * Implement this method to generate the fixed header contents.
	 */
	@Override
	public int getFixedHeaderRowCount()
	{
		return 1;
	}

	/**
	 * Implement this method to generate the fixed header contents.
	 */
	@Override
	public int getFixedHeaderColumnCount()
	{
		return 0;
	}
	@Override
	public int getFixedSelectableRowCount()
	{
		return 0;
	}
	@Override
	public int getFixedSelectableColumnCount()
	{
		return 0;
	}

	public boolean isColumnResizable(final int col)
	{
		return true;
	}

	public int getInitialFirstRowHeight()
	{
		return 22;
	}

	public boolean isRowResizable(final int row)
	{
		return true;
	}

	public int getRowHeightMinimum()
	{
		return 18;
	}

	public void incrementFontScale()
	{
		// Clamped to the defined scales 0 to 3.
		int fontScale = Math.min(this.fontScale + 1, VERY_LARGE_TEXT_SIZE);
		setFontScale(fontScale);
	}
	
	public void decrementFontScale()
	{
		int fontScale = Math.max(this.fontScale -1, SMALL_TEXT_SIZE);
		setFontScale(fontScale);
	}

	public void setFontScale(final int fontScale)
	{
		// A scale outside 0 to 3 falls back to scale 1 at size 11 rather than 8. Rows are the font
		// size plus 10, and the header is 5 more. For example, scale 2 gives size 12, rows of 22
		// and a header of 27.
		int fontSize = 11;
		int rowSize = fontSize + 8;
		
		switch(fontScale)
		{
			case SMALL_TEXT_SIZE: this.fontScale = SMALL_TEXT_SIZE; fontSize = 6; break;
			case NORMAL_TEXT_SIZE: this.fontScale = NORMAL_TEXT_SIZE; fontSize = 8; break;
			case LARGE_TEXT_SIZE: this.fontScale = LARGE_TEXT_SIZE; fontSize = 12; break;
			case VERY_LARGE_TEXT_SIZE: this.fontScale = VERY_LARGE_TEXT_SIZE; fontSize = 16; break;
			// default font resolution
			default: this.fontScale = NORMAL_TEXT_SIZE;fontSize = 11;
		}
		
		rowSize = fontSize + 10;
		this.m_ProtoCellRenderer.setFontSize(fontSize);
		this.m_FixedRenderer.setFontSize(fontSize);
		this.m_StatusCellRenderer.setFontSize(fontSize);
		setRowHeight(0, rowSize + 5);
		// Row 0 is the header. Only rows existing now are resized.
		for(int i = 1; i < getRowCount(); i++) {
			setRowHeight(i, rowSize);
		}
	}

	/**
	 * Sort the table.
	 */

	@Override
	public void sort(final KTableSortComparator comparator)
	{
		// The comparator is kept for getSortComparator. The content provider does the actual
		// reordering through addSortCriteria.
		m_Ordered = comparator;
		// SORT_NONE removes the sorting
		if(comparator.getSortDirection() == KTableSortComparator.SORT_NONE)
			setSortColumn(-1);
		else
			setSortColumn(comparator.getColumnToSortOn());
		getContentProvider().addSortCriteria(comparator);
	}

	public Object getFontScale()
	{
		return fontScale;
	}

	/*
	 * Return the content provider for this model.
	 */
	public DatabaseContentProvider getContentProvider() {
		return content;
	}

	public KTableSortComparator getSortComparator() {
		return(m_Ordered);
	}
	
	public void setDataPage(AbstractDataPage page) {
		this.page = page;
	}

	public AbstractDataPage getDataPage() {
		return(page);
	}

	/**
	 * Get the number of columns to export.
	 */
	@Override
	public int getNumberOfExportColumns() {
		// Leaves out the trailing blank column.
		return getColumnCount() - 1;
	}
	
	/**
	 * Get the number of rows to export.
	 */
	@Override
	public int getNumberOfExportRows() {
		// Drops the two trailing blank rows when there are any. The header row stays in the count.
		return content.getRowCount() == 0 ? getRowCount() : getRowCount() - NUM_EXTRA_BLANK_ROWS;
	}
	
	/**
	 * Indicates whether the column is displayed.
	 */
	@Override
	public boolean isColumnDisplayed(int column) {
		// A column width of 0 means that the column isn't displayed
		return getColumnWidth(column) > 0;
	}
}
