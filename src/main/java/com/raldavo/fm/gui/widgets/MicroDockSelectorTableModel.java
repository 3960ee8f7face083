package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.device.mdoc.MicroDock;
import com.raldavo.fm.device.mdoc.MicroDockManager;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableSortedModel;
import de.kupzog.ktable.SWTX;
import de.kupzog.ktable.editors.KTableCellEditorCheckbox2;
import de.kupzog.ktable.renderers.CheckableCellRenderer;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Rows are one header row, then one row per MicroDock in list order, then two blank rows, so with
 * 3 docks there are 6 rows.
 */
public class MicroDockSelectorTableModel
extends de.kupzog.ktable.KTableSortedModel {

	public static final int NO_IMPORT_DATA_AREA = 1;
	
	private ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	private ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();
	
	public static final int SERIAL_NO_COL        = 0;
	public static final int LOCATION_COL         = 1;
	public static final int FILE_PATH_COL        = 2;
	public static final int IMPORT_TEST_RESULTS_COL   = 3;
	
	public static final int IMPORT_TEST_RESULTS_FLAG = 0;
	
	private static final int NUMBER_OF_BLANK_ROWS = 2;
	
	//
	// Some Cell Renderers and Editors that can be used
	//
	private KTableCellRenderer m_CheckableRenderer =
		new de.kupzog.ktable.renderers.CheckableCellRenderer(CheckableCellRenderer.INDICATION_CLICKED | CheckableCellRenderer.INDICATION_FOCUS_ROW);
	
	private final TextCellRenderer m_textRenderer =
		new TextCellRenderer(TextCellRenderer.INDICATION_FOCUS_ROW);
	
	private KTableCellRenderer m_FixedRenderer =
		new FixedCellRenderer(20);

	private MicroDockManager microdockManager;
	
	//
	// Collections
	//
	private ArrayList<MicroDock> microdocks;
	private Map<String,String> microdocksSNToLocation = new HashMap<String,String>();
	
	/**
	 * Each entry pairs with the MicroDock at the same index, and only element
	 * IMPORT_TEST_RESULTS_FLAG is read or written.
	 */
	private ArrayList<Boolean[]> importFlags; // indexed to microdocks
	
	private static final String mdTableName = "MicroDocks";
	private static final int DB_LOCATION_COL = 1;
	

	public MicroDockSelectorTableModel() {
		super();

		// Query the database for MicroDock data
		microdockManager = MicroDockManager.getInstance();
		
		// get all
		microdocks = new ArrayList<MicroDock>();
		microdocks.addAll(microdockManager.getMicroDocks(false)); //false value will ignore 'Status' field and get all Micro Docks
		
		// initalize the ArrayList
		importFlags= new ArrayList<Boolean[]>(microdocks.size());
				
		// Flags are appended in the same order as microdocks so that the indexes stay paired.
		// Disabled docks start unchecked.
		for(int i=0; i < microdocks.size(); i++) {
			MicroDock mDock = microdocks.get(i);
			String microDockSN = mDock.getSN();
			microdocksSNToLocation.put(microDockSN, MicroDockManager.getLocationForSN(microDockSN));
			
			//If the microdock is enabled, enable the checkbox
			if(mDock.isEnabled())
				importFlags.add(new Boolean[] { true, true });
			else 
				importFlags.add(new Boolean[] { false, false });
		}

		initialize(); //KTableSortedModel method to initialize the model

	}

	@Override
	public Object doGetContentAt(int col, int row) {
		// Row N is the last dock row when there are N docks, so only the trailing blank rows are
		// greater than N.
		if (row > getNumberOfMicroDocks())
			return ""; // start as empty
		else if (row < getFixedRowCount()) { // check header row, blank row
			switch(col) {
			case SERIAL_NO_COL:
				return databaseMessageResource.getMessage("SerialNumber");
			case LOCATION_COL:
				return databaseMessageResource.getMessage("Location");
			case FILE_PATH_COL:
				return dialogMessageResource.getMessage("FilePath");
			case IMPORT_TEST_RESULTS_COL:
				return dialogMessageResource.getMessage("ImportResultsEvents");
			}
		} else {
	
			// Data rows start right after the header, so with one fixed row, row 1 maps to dock
			// index 0.
			int microDockIndex = row - getFixedRowCount();
			MicroDock m = microdocks.get(microDockIndex);

			if (col == SERIAL_NO_COL)
				return m.getSN();
			else if (col == LOCATION_COL)
				return microdocksSNToLocation.get(m.getSN());
			else if (col == FILE_PATH_COL)
				return m.getPath();
			else if (col == IMPORT_TEST_RESULTS_COL)
				return importFlags.get(microDockIndex)[IMPORT_TEST_RESULTS_FLAG];
		}
		
		// This is reached for header columns outside the switch and for data columns past
		// IMPORT_TEST_RESULTS_COL.
		return "UNKNOWN";
	}
	
	@Override
	public KTableCellEditor doGetCellEditor(int col, int row) {
		// Only dock rows 1 through N get an editor. The header and blank rows get none.
		if(col >= IMPORT_TEST_RESULTS_COL && row > 0 && row <= getNumberOfMicroDocks()) {
			int microDockIndex = row - getFixedRowCount();
			MicroDock m = microdocks.get(microDockIndex);
			
			if (!m.isEnabled())
				return null; // cannot import for disabled microdocks
			
			// OK, now really construct it.
			Rectangle imgBounds = CheckableCellRenderer.IMAGE_CHECKED.getBounds();
			Point sensible = new Point(imgBounds.width, imgBounds.height);
			return new de.kupzog.ktable.editors.KTableCellEditorCheckbox2(
				sensible, SWTX.ALIGN_HORIZONTAL_CENTER, SWTX.ALIGN_VERTICAL_CENTER);
		}

		return null; // not editable
	}
	
	public KTableCellRenderer doGetCellRenderer(int col, int row) {
		// Blank rows use the text renderer because their content is an empty string rather than a
		// Boolean.
		if (isFixedCell(col, row))
			return m_FixedRenderer;
		else if (isTextCell(col, row) || row > getNumberOfMicroDocks())
			return m_textRenderer;
		return m_CheckableRenderer;
	}
 
	private boolean isTextCell(int col, int row) {
		if(col < IMPORT_TEST_RESULTS_COL)
			return true;
		return false;
	}

	
	/** Sets the import flag at the specified position for enabled microdocks. */
	public void doSetContentAt(int col, int row, Object value) {
		int microDockIndex = row - getFixedRowCount();
		// Rows past the last dock are ignored. The enabled check keeps disabled docks unchecked,
		// so they never appear in the selection.
		if (col == IMPORT_TEST_RESULTS_COL && microDockIndex < importFlags.size()) {
			MicroDock m = microdocks.get(microDockIndex);
			if (m.isEnabled())
				importFlags.get(microDockIndex)[IMPORT_TEST_RESULTS_FLAG] = (Boolean) value;
		}
	}
	
	
	public MicroDock getMicroDockForRow(int index) {
		// This subtracts the single header row, so it expects a table row number rather than a
		// list index.
		return microdocks.get(index - 1);
	}
	

	/**
	 * This method returns the microdocks of the rows where the import data check 
	 * box is checked.
	 */
	public ArrayList<MicroDock> getSelectedImportTestResultMicroDocks() {
		ArrayList<MicroDock> selected = new ArrayList<MicroDock>();
		
		for(int index = 0; index < microdocks.size(); index++) {
			// This relies on importFlags staying index-paired with microdocks.
			if (importFlags.get(index)[IMPORT_TEST_RESULTS_FLAG]) {
				selected.add(microdocks.get(index));
			}
		}
		
		return selected;
	}
	

	public int doGetRowCount() {
		return(getNumberOfMicroDocks() + getFixedRowCount() + NUMBER_OF_BLANK_ROWS); // plus 2 blank rows
	}

	public int doGetColumnCount() {
		// With no fixed columns this gives 4 columns, which matches the column constants 0 to 3.
		return(IMPORT_TEST_RESULTS_COL + 1 + getFixedColumnCount());
	}
	
	private int getNumberOfMicroDocks() {
		return microdocks.size();
	}
	
	/** This method returns the number fixed rows on the table. */
	public int getFixedHeaderRowCount() {
		return 1; // do not change
	}

	/** This method returns the number fixed columns on the table. */
	public int getFixedHeaderColumnCount() {
		return 0; // do not change
	}

	/** This method returns the number of non-selectable rows. */
	public int getFixedSelectableRowCount() {
		return 0; // do not change
	}
	
	/** This method returns the number of non-selectable columns. */
	public int getFixedSelectableColumnCount() {
		return 0; // do not change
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
		switch (column) {
			case SERIAL_NO_COL:
				return 90;
			case LOCATION_COL:
				return 180;
			case FILE_PATH_COL:
				return 130;
			case IMPORT_TEST_RESULTS_COL:
				return 180;
			default:
				return 35;
			}
	}
	
	public int getInitialRowHeight(int row) {
		return 18;
	}
	
    /** No cell has a tooltip. */
    public String doGetTooltipAt(int col, int row) {
    	return "";
    }
    
    //For CSV exports of the table.
	private final static String[] suppressedCols = new String[] {"ID"};

}
