// Stand-in for KTable's KTableModel (de.kupzog.ktable, not served by any registry): the table model
// interface a KTable draws from. Written from this project's call sites.
package de.kupzog.ktable;

public interface KTableModel {

	Object getContentAt(int col, int row);

	void setContentAt(int col, int row, Object value);

	String getTooltipAt(int col, int row);

	KTableCellEditor getCellEditor(int col, int row);

	KTableCellRenderer getCellRenderer(int col, int row);

	int getRowCount();

	int getColumnCount();

	int getFixedHeaderRowCount();

	int getFixedSelectableRowCount();

	int getFixedHeaderColumnCount();

	int getFixedSelectableColumnCount();

	/** Header plus selectable fixed rows. */
	int getFixedRowCount();

	/** Header plus selectable fixed columns. */
	int getFixedColumnCount();

	int getColumnWidth(int col);

	void setColumnWidth(int col, int width);

	int getRowHeight(int row);

	boolean isColumnResizable(int col);

	boolean isRowResizable(int row);

	int getRowHeightMinimum();
}
