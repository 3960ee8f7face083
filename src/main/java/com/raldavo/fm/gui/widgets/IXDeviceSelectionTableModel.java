/*
 * Table model that lists communication links with a checkbox, serial number and port per row, and
 * tracks which links are checked. The selection list runs parallel to the link list, index for
 * index. Row 0 is the header, data rows follow, and two blank rows pad the end. In
 * single-selection mode, checking a row clears all others, so at most one stays checked.
 * getSelectedSerialNumbers reads the current checks back as links.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableSortedModel;
import de.kupzog.ktable.SWTX;
import de.kupzog.ktable.editors.KTableCellEditorCheckbox2;
import de.kupzog.ktable.renderers.CheckableCellRenderer;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class IXDeviceSelectionTableModel extends KTableSortedModel {
	/**
	 * Rows added after the data rows. They render as empty text and have no editor.
	 */
	private static final int NUMBER_OF_BLANK_ROWS = 2;
	private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	private static ResourceLocator databaseMsgResource = MessageResourceFactory.getDatabaseMessageResource();

	private KTableCellRenderer m_CheckableRenderer = new CheckableCellRenderer(CheckableCellRenderer.INDICATION_CLICKED | CheckableCellRenderer.INDICATION_FOCUS_ROW);
	private final TextCellRenderer m_textRenderer = new TextCellRenderer(TextCellRenderer.INDICATION_FOCUS_ROW);
	private KTableCellRenderer m_FixedRenderer = new FixedCellRenderer(20);
	private boolean selectAll = true;
	private ArrayList<Boolean> selection;
	private List<IXCommunicationLink> serialNumbers;
	private boolean multiSelection;
	private boolean isUpload;
	private KTable table;
	
	public IXDeviceSelectionTableModel(List serialNumbers, boolean multiSelection, boolean isUpload, KTable table) {
		this.serialNumbers = serialNumbers;
		this.multiSelection = multiSelection;
		this.isUpload = isUpload;
		this.table = table;

		this.selection = new ArrayList<Boolean>();
		for (int i = 0; i < serialNumbers.size(); i++) {
			// In single-selection mode only the first link starts checked; otherwise every link
			// starts checked.
			if (!multiSelection && i > 0) {
				this.selection.add(false);
			} else {
				this.selection.add(true);
			}
		}

		initialize();
	}

	/**
	 * Sets every check regardless of the selection mode, then redraws so the checkboxes update.
	 */
	public void checkUncheckAll(boolean checkUncheckAll) {
		for (int i = 0; i < selection.size(); i++) {
			selection.set(i, checkUncheckAll);
		}
		table.redraw();
	}

	public Object doGetContentAt(int col, int row) {
		// Rows past the link count are the trailing blank rows. For example, with 3 links, rows 4
		// and 5 return "".
		if (row > serialNumbers.size()) {
			return "";
		} else if (row < this.getFixedRowCount()) {
			switch (col) {
			case 0:
				return "";
			case 1:
				return databaseMsgResource.getMessage("SerialNumber");
			case 2:
				return databaseMsgResource.getMessage("Port");
			}
		} else {
			// Maps a table row to a list index by removing the header rows, so row 1 is link 0
			// when there is one header row.
			int index = row - this.getFixedRowCount();
			if (col == 1) {
				return serialNumbers.get(index).getSN();
			} else if (col == 2){
				return serialNumbers.get(index).getPortName();
			} else if (col == 0) {
				return selection.get(index);
			}
		}
		// Reached for columns other than 0 to 2.
		return "UNKNOWN";
	}

	public KTableCellEditor doGetCellEditor(int col, int row) {
		// Only the checkbox column of data rows (rows 1 to the link count) is editable. The
		// editor's clickable area matches the checked-image size.
		if (row > 0 && row <= serialNumbers.size() && col == 0) {
			Rectangle imgBounds = CheckableCellRenderer.IMAGE_CHECKED.getBounds();
			Point sensible = new Point(imgBounds.width, imgBounds.height);
			return new KTableCellEditorCheckbox2(sensible, SWTX.ALIGN_HORIZONTAL_CENTER, SWTX.ALIGN_VERTICAL_CENTER);
		} else {
			return null;
		}
	}

	public KTableCellRenderer doGetCellRenderer(int col, int row) {
		// Header cells get the fixed renderer. Columns 1 and up and the blank rows get plain text,
		// which leaves the checkbox renderer for column 0 of data rows.
		if (row == 0 && col >= 0) {
			return m_FixedRenderer;
		} else if (isTextCell(col, row) || row > serialNumbers.size()) {
			return m_textRenderer;
		} else {
			return m_CheckableRenderer;
		}
	}

	private boolean isTextCell(int col, int row) {
		if (col > 0) {
			return true;
		}
		return false;
	}

	public int doGetRowCount() {
		// For example, 3 links give 3 + 2 blank + 1 header = 6 rows.
		return serialNumbers.size() + NUMBER_OF_BLANK_ROWS + this.getFixedRowCount();
	}

	public List<IXCommunicationLink> getSelectedSerialNumbers() {
		ArrayList<IXCommunicationLink> list = new ArrayList<IXCommunicationLink>();
		for (int i = 0; i < serialNumbers.size(); i++) {
			if (selection.get(i)) {
				list.add(serialNumbers.get(i));
			}
		}
		return list;
	}

	public int doGetColumnCount() {
		// The three columns are checkbox, serial number and port.
		return 3 + this.getFixedColumnCount();
	}

	public int getFixedHeaderRowCount() {
		return 1;
	}

	public int getFixedHeaderColumnCount() {
		return 0;
	}

	public int getFixedSelectableRowCount() {
		return 0;
	}

	public int getFixedSelectableColumnCount() {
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

	public int getInitialRowHeight(int row) {
		return 18;
	}

	/** The tool tip for the cell. */
	public String doGetTooltipAt(int col, int row) {
		return "";
	}

	/**
	 * This method is called by the table to modify the contents of the cell in question. [col] and [row] are the model
	 * coordinates of the cell to modify. [value] is the new check state.
	 * */
	public void doSetContentAt(int col, int row, Object value) {
		int index = row - this.getFixedRowCount();
		// The bounds check stops header and blank rows from reaching the list. The header row
		// gives index -1 and is handled by the next branch instead.
		if (index >= 0 && col == 0 && index < selection.size()) {
			if (!multiSelection) {
				for (int i = 0; i < selection.size(); i++) {
					this.selection.set(i, false);
				}
			}
			// The value must be a Boolean, or the cast fails.
			this.selection.set(index, (Boolean) value);
		} else if (row == 0 && col == 0 && multiSelection) {
			this.selectAll = (Boolean) value;
			for (int i = 0; i < selection.size(); i++) {
				this.selection.set(i, (Boolean) value);
			}
		}

		table.redraw();
	}

	public int getInitialColumnWidth(int column) {
		switch (column) {
			case 0:
				return 50;
			case 1:
				return 140;
			case 2:
				return 50;
			default:
				return 35;
		}
	}
}
