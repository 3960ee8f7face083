/*
 * Builds a modal dialog that edits a list of values in a KTable. The table is driven by a
 * SelectedItemSelectorTableModel seeded with the old values and the default index. Save copies the
 * model's new values and default index into newValues and closes the shell. Cancel only closes it.
 * open() builds the shell through init(), runs the SWT event loop until the shell is disposed, and
 * then returns newValues, which stays null unless Save was pressed.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.gui.widgets.SelectedItemSelectorTableModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.KTableCellSelectionListener;
import de.kupzog.ktable.editors.KTableCellEditorText2;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class IXSelectedItemsSelectionDialog extends BaseDialog {
	/**
	 * Shared message lookup, used here only for the Save label.
	 */
	private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	
	/**
	 * Values handed to the table model when the dialog is built; this class does not change them.
	 */
	private String[] oldValues;
	/**
	 * Stays null until Save is pressed, so open() returns null on Cancel or when the window is
	 * closed.
	 */
	private ArrayList<Object> newValues;
	private KTable table;
	private SelectedItemSelectorTableModel model;
	private int defaultProfileIndex = 0;

	public IXSelectedItemsSelectionDialog(Shell parent, int style, String[] oldValues, int defaultProfileIndex) {
		super(parent, style);
		this.oldValues = oldValues;
		this.defaultProfileIndex = defaultProfileIndex;
	}

	protected void init() {		
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText("Change Profile");
		
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		data.heightHint = 160;
		data.widthHint = 350;
		Composite topComposite = new Composite(selectSH, SWT.NONE);
		topComposite.setLayout(new FillLayout());
		topComposite.setLayoutData(data);

		// create a ktable
		table = new KTable(topComposite, SWT.V_SCROLL | SWT.FULL_SELECTION | 0x80000000);
		
		// The model gets both the table and the shell as well as the data, so it can reach the
		// widgets itself.
		model = new SelectedItemSelectorTableModel(oldValues, defaultProfileIndex, table, selectSH);
		table.setModel(model);

	    // Text editing is started by hand on cell selection, but only for cells whose model editor
	    // is a KTableCellEditorText2; other cells are left to the table's default handling.
	    table.addCellSelectionListener(new KTableCellSelectionListener(){

			public void fixedCellSelected(int arg0, int arg1, int arg2) {
				
			}
	        public void cellSelected(int col, int row, int statemask)
	        {
		        KTableCellEditor cellEditor = model.getCellEditor(col, row);
		        if(cellEditor != null && cellEditor instanceof KTableCellEditorText2)
		        {
			        Rectangle cellRect = table.getCellRect(col, row);
			        cellEditor.open(table, col, row, cellRect);
			    	final Text control = (Text)cellEditor.getControl();
			    	if(control != null){
			    		// Caps typed input at 16 characters; the editor may have no control, hence
			    		// the null check.
			    		control.setTextLimit(16);
			    	}		        
		        }
	        }
	    });
		// Only columns 0 and 2 are fitted to their content; column 1 keeps the width the model
		// gives it.
		table.resizeColumnOptimal(0);
		table.resizeColumnOptimal(2);
		table.layout();
		
		
		Composite buttonComposite = new Composite(selectSH, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		buttonComposite.setLayout(gridLayout2);
		buttonComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

		Button saveButton = new Button(buttonComposite, SWT.NONE);
		saveButton.setText(dialogMsgResource.getMessage("Save"));
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// The model is read before close(), because closing disposes the shell and the
				// table with it.
				newValues = model.getNewValuesAndDefaultIndex();
				selectSH.close();
			}
		});

		Button cancelButton = new Button(buttonComposite, SWT.NONE);
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				selectSH.close();
			}
		});

        selectSH.pack();
        selectSH.layout();
	}
	
	/**
	 * Blocks the caller until the dialog's shell is disposed by Save, Cancel or the window close
	 * box.
	 */
	public ArrayList<Object> open() {
		display = getParent().getDisplay();
		
		init();
		selectSH.open();
		selectSH.layout();

		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		
		return newValues;
	}
}
