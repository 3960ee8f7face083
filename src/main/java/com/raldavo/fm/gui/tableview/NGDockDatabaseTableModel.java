/*
 * Presents a DatabaseContentProvider's rows in a KTable. Row 0 shows the provider's column names,
 * table row r reads provider row r-1, and data is capped at FMGlobals.MaxNumberOfRows. When the
 * provider has any rows, NUM_EXTRA_BLANK_ROWS empty rows are appended after the data. The table
 * carries one column beyond the provider's, and its cells read as empty; cells open a dialog
 * picked by the provider's table name. Font scale changes push one size into both renderers and
 * reset every row height, and the export counts drop the extra column and padding rows, so
 * ViewExporter writes only the header and data.
 */
package com.raldavo.fm.gui.tableview;

import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.gui.datapages.AbstractDataPage;
import com.raldavo.fm.gui.tableview.dialogs.EditableDetailsDialog;
import com.raldavo.fm.gui.tableview.dialogs.ResultDetails;
import com.raldavo.fm.gui.widgets.DatalogKtableCellEditorDialogAdapter;
import com.raldavo.fm.util.FMGlobals;

import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableSortComparator;
import de.kupzog.ktable.renderers.DefaultCellRenderer;

import org.eclipse.swt.graphics.Point;

public class NGDockDatabaseTableModel extends DatabaseTableModel {

	/**
	 * The style sets INDICATION_FOCUS_ROW but neither INDICATION_FOCUS nor INDICATION_COMMENT, so a focused cell gets the row highlight
	 * and no comment sign is drawn.
	 */
	private NGDockPrototypeTableRender m_ProtoCellRenderer = new NGDockPrototypeTableRender(DefaultCellRenderer.INDICATION_FOCUS_ROW | DefaultCellRenderer.INDICATION_CLICKED);

	public NGDockDatabaseTableModel(DatabaseContentProvider provider){
		super(provider);
	}
	
	/**
	 * Data fills rows 1 to getRowCount() because row 0 is the header, so any later row is padding;
	 * with 5 provider rows, row 6 is blank.
	 */
	public boolean isExtraBlankRow(int row) {
		if (row>content.getRowCount()) 
			return true;
		return false;
	}

	@Override
	public String doGetContentAt(int col, int row) {
		// Cells in the extra column, padding rows and rows past the cap all fall through to an
		// empty string.
		if (col < content.getColumnCount() && row<=content.getRowCount() && row <= FMGlobals.MaxNumberOfRows) {
			if (row == 0) {
				return content.getColumnName(col);				
			}
			
			// Shifts by one for the header row: table row 1 reads provider row 0.
			String value = content.getContentAt(col, row-1);
			
			return value;
		}
		
		return "";
	}

	@Override
	public KTableCellRenderer doGetCellRenderer(int col, int row) {
		// Header cells use the superclass's fixed renderer; every other cell, padding included,
		// uses the status-colouring renderer.
		if (isHeaderCell(col, row)) return m_FixedRenderer;
		return m_ProtoCellRenderer;
	}

	@Override
	public KTableCellEditor doGetCellEditor(int col, int row) {
		// Each listed table gets its own dialog adapter bound to the provider; any other table
		// gets null and so has no editor.
		if(getContentProvider().getTableName().equals("MicroDocks")||getContentProvider().getTableName().equals("DeviceUsers")){ //for micro docks and gateway dialog
			return new EditableDetailsDialog.CellEditorDialogAdapter(getContentProvider());
		}else if(getContentProvider().getTableName().equals("IntellidoXTestResults")){ //test results dialog
			return new ResultDetails.CellEditorDialogAdapter(getContentProvider());
		}else if(getContentProvider().getTableName().equals("MXDataLog")||getContentProvider().getTableName().equals("AQDataLog")){
			return new DatalogKtableCellEditorDialogAdapter(getContentProvider());
		}
		return null;
	}

	/**
	 * Every write is ignored, so the model never changes a cell value itself.
	 */
	@Override
	public void doSetContentAt(int col, int row, Object value) {}

	@Override
	public Point doBelongsToCell(int col, int row) {
		return new Point(col, row);
	}

	@Override
	public int getInitialColumnWidth(int column) {
		return 125;
	}

	@Override
	public int getInitialRowHeight(int row) {
		return 18;
	}

	@Override
	public int doGetRowCount() {
		// An empty provider yields only the fixed header row, with no padding rows.
		if (content.getRowCount()==0) {
			return getFixedRowCount();
		}
		// Padding always follows the last shown row; for example, 10 provider rows under the cap
		// give 10 + 1 + NUM_EXTRA_BLANK_ROWS rows.
		if (content.getRowCount()>FMGlobals.MaxNumberOfRows) {
			return FMGlobals.MaxNumberOfRows + getFixedRowCount() + NUM_EXTRA_BLANK_ROWS;
		}
		return content.getRowCount()+getFixedRowCount() + NUM_EXTRA_BLANK_ROWS;
	}
	
	/**
	 * TableSortComparator treats rows at or below this count as data and later rows as padding.
	 */
	@Override
	public int getNoneEmptyRowCount()
	{
		if(content.getRowCount()>FMGlobals.MaxNumberOfRows)
		{
			return FMGlobals.MaxNumberOfRows;
		}
		return content.getRowCount();
	}
	
	@Override
	public int doGetColumnCount() {
		return content.getColumnCount()+1;// +1 the first column
	}

	@Override
	public int getFixedHeaderRowCount() {
		return 1;
	}

	@Override
	public int getFixedHeaderColumnCount() {
		return 0;
	}

	@Override
	public int getFixedSelectableRowCount() {
		return 0;
	}

	@Override
	public int getFixedSelectableColumnCount() {
		return 0;
	}

	@Override
	public boolean isColumnResizable(int col) {
		return true;
	}

	@Override
	public int getInitialFirstRowHeight() {
		return 22;
	}

	@Override
	public boolean isRowResizable(int row) {
		return true;
	}

	@Override
	public int getRowHeightMinimum() {
		return 18;
	}

	@Override
	public void incrementFontScale() {
		// Clamped at VERY_LARGE_TEXT_SIZE, as decrementFontScale is at SMALL_TEXT_SIZE, so
		// repeated steps stop at the ends.
		int newFontScale = Math.min(fontScale + 1, VERY_LARGE_TEXT_SIZE);
		setFontScale(newFontScale);
	}

	@Override
	public void decrementFontScale() {
		int newFontScale = Math.max(fontScale - 1, SMALL_TEXT_SIZE);
		setFontScale(newFontScale);
	}

	@Override
	public void setFontScale(int fontScale) {
		int fontSize = 11;
		int rowSize = fontSize + 8;
		// Any value outside the four cases is stored as NORMAL_TEXT_SIZE but gets font size 11.
		switch (fontScale) {
		case SMALL_TEXT_SIZE:
			this.fontScale = SMALL_TEXT_SIZE;
			fontSize = 6;
			break;
		case NORMAL_TEXT_SIZE:
			this.fontScale = NORMAL_TEXT_SIZE;
			fontSize = 8;
			break;
		case LARGE_TEXT_SIZE:
			this.fontScale = LARGE_TEXT_SIZE;
			fontSize = 12;
			break;
		case VERY_LARGE_TEXT_SIZE:
			this.fontScale = VERY_LARGE_TEXT_SIZE;
			fontSize = 16;
			break;
		default:
			this.fontScale = NORMAL_TEXT_SIZE;
			fontSize = 11;
			break;

		}
		// For LARGE_TEXT_SIZE: font 12, data rows 22 pixels high, header row 27.
		rowSize = fontSize + 10;
		m_ProtoCellRenderer.setFontSize(fontSize);
		m_FixedRenderer.setFontSize(fontSize);

		this.setRowHeight(0, rowSize + 5);
		// Padding rows are resized too, since getRowCount includes them.
		for (int i = 1; i < this.getRowCount(); i++)
			this.setRowHeight(i, rowSize);
	}
	
	@Override
	public void sort(KTableSortComparator comparator)
	{
		// Kept so getSortComparator can return the active comparator.
		this.m_Ordered = comparator;
		// SORT_NONE clears the sort column, but the comparator is still handed to the content
		// provider.
		if (comparator.getSortDirection() == KTableSortComparator.SORT_NONE) {
			this.setSortColumn(-1);
		} else {
			this.setSortColumn(comparator.getColumnToSortOn());
		}
		this.getContentProvider().addSortCriteriaNoneDB(comparator);
	}
	
	@Override
	public Object getFontScale()
	{
		return this.fontScale; 
	}
	
	@Override
	public final DatabaseContentProvider getContentProvider()
	{
		return this.content;
	}
	
	@Override
	public  KTableSortComparator getSortComparator()
	{
		return this.m_Ordered; 
	}
	
	@Override
	public void setDataPage(AbstractDataPage page)
	{
		this.page = page;
	}

	@Override
	public  AbstractDataPage getDataPage()
	{
		return this.page; 
	}
	
	//for ExportModel;
	@Override
	public int getNumberOfExportColumns()
	{		
		return this.getColumnCount()-1; //the extra column added by doGetColumnCount is not exported
	}

	@Override
	public int getNumberOfExportRows()
	{
		// Export rows include the header: with 10 provider rows under the cap, getRowCount is 11 +
		// NUM_EXTRA_BLANK_ROWS, leaving 11 rows, the header plus 10 data rows.
		if (content.getRowCount()==0) {
			return this.getRowCount(); //an empty table has no blank padding rows
		}
		return this.getRowCount()-NUM_EXTRA_BLANK_ROWS; //the two extra rows added by doGetRowCount are not exported
	}

	@Override
	public boolean isColumnDisplayed(int column)
	{
		// ViewExporter skips columns shrunk to zero width.
		return (this.getColumnWidth(column)>0);
	}

}
