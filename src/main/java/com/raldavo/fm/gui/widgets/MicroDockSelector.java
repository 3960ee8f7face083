package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.device.mdoc.MicroDock;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableSortComparator;
import de.kupzog.ktable.KTableSortOnClick;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Composite filling its area with a sortable KTable of micro docks.
 */
public class MicroDockSelector extends Composite {

	private KTable mdSelectorTable;
	private MicroDockSelectorTableModel microDockSelectorTableModel;
	private boolean selectAll = true;
	
	/**
	 * Create the composite
	 * @param parent
	 * @param style
	 * @param multipleSelection
	 */
	public MicroDockSelector(Composite parent, int style, boolean multipleSelection) {
		super(parent, SWT.NONE);

		//Use of fill layout
		FillLayout layout = new FillLayout();
		this.setLayout(layout);
		
		// Table style bits
		mdSelectorTable = new KTable(this, SWT.V_SCROLL | SWT.FULL_SELECTION | 0x80000000);
		microDockSelectorTableModel = new MicroDockSelectorTableModel();
		mdSelectorTable.setModel(microDockSelectorTableModel);
		
		mdSelectorTable.addCellSelectionListener(new KTableSortOnClick(mdSelectorTable,
				
				new KTableSortComparator(microDockSelectorTableModel, -1, KTableSortComparator.SORT_NONE) {
					public int doCompare(Object item1, Object item2, int columnIndex, int direction) {
						if (item1 instanceof String && item2 instanceof String) {
								return ((String) item1).compareTo((String) item2);
						}
						return 0;
					}
				}));

	}

	@Override
	public void dispose() {
		super.dispose();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	
	public ArrayList<MicroDock> getSelectedMicrodocks()
	{		
		// Reads the table's current model, which refreshDockList() replaces.
		return ((MicroDockSelectorTableModel)mdSelectorTable.getModel()).getSelectedImportTestResultMicroDocks();
	}
	public void refreshDockList(){
		// The new model starts with a fresh selection state. The field and the table must keep
		// sharing this instance, because toggleSelection() writes through the field.
		microDockSelectorTableModel = new MicroDockSelectorTableModel();
		mdSelectorTable.setModel(microDockSelectorTableModel);
	}
	
	/**
	 * selectAll starts true, so the first call clears every check box and the next selects them
	 * all. Column IMPORT_TEST_RESULTS_COL is written, with rows addressed from 1.
	 */
	public void toggleSelection() {
		//if the check box are to be selected
		selectAll = !selectAll; //flip the bit
		
    	for (int i= 0; i< microDockSelectorTableModel.getRowCount(); i++) {
    		microDockSelectorTableModel.setContentAt(MicroDockSelectorTableModel.IMPORT_TEST_RESULTS_COL, i+1, selectAll);
       }
    	mdSelectorTable.redraw();
	}
	
	

}
