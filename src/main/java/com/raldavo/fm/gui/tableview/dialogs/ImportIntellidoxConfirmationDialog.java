/*
 * Shows the docks about to be imported in a modal table dialog and, on Import, checks and stores
 * them through the DAO. The constructor builds the shell. open() fills it via init(), centres it
 * over the parent and runs the event loop until the shell is disposed. It then returns isSaved.
 * The Import handler runs save(), closes this dialog and its parent shell, and then reports
 * success on the parent's own parent shell.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.dao.NGFMDao;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.model.IntellidoX;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ImportIntellidoxConfirmationDialog extends BaseDialog {
	private List<IntellidoX> dataModel;
	Logger log = Logger.getLogger("ImportIntellidoxConfirmationDialog");

	/**
	 * Kept so Import can close it along with this dialog and can reach its parent shell for the
	 * success message.
	 */
	private Shell parentShell;
	
	/**
	 * Written only by the Import handler and returned by open(); Cancel or closing the window
	 * leaves it at its default false.
	 */
	protected boolean isSaved; 
	
	public ImportIntellidoxConfirmationDialog(Shell parent, int style,
			List<IntellidoX> dataModel) {
		super(parent, style);
		this.parentShell = parent;
		this.dataModel = dataModel;
		// Created here rather than in open(), so the constructor fixes the title and size and
		// init() only adds content.
		selectSH = new Shell(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		selectSH.setLayout(new GridLayout());
		selectSH.setSize(700, 363);
		selectSH.setText(dialogMsgResource.getMessage("ImportDeviceUserConfirmationDialog.title"));
	}

	@Override
	public Object open() {
		display = getParent().getDisplay();
		init();
		// calculate location
		selectSH.layout();
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = selectSH.getBounds();
		int locationX, locationY;
		// Centres the dialog on the parent; e.g. a parent at x=100 with width 1000 and a dialog
		// 700 wide gives (1000-700)/2+100 = 250.
		locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
		selectSH.setLocation(new Point(locationX, locationY));
		selectSH.open();
		// Blocks until a button handler or the window close disposes the shell, so callers get the
		// result only after the user decides.
		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return isSaved;	
	}

	@Override
	protected void init() {
		Composite composite = new Composite(selectSH, SWT.BORDER);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		FillLayout CompositeFL = new FillLayout();
		composite.setLayout(CompositeFL);

		Table tableView = new Table(composite, SWT.BORDER);
		tableView.setLinesVisible(true);
		tableView.setHeaderVisible(true);

		// add columns
		String[] columns = null;
		try {
			columns = DBTableMgr.getTableColumnDefinitions("NGDocks");
		} catch (IOException e) {
			log.error("Error: ", e);
		}
		// The definition array holds two entries per column with the name at even indexes; e.g. 14
		// entries give 7 pairs and 6 visible columns.
		int numberOfColumns = columns != null ? (columns.length / 2) - 1 : 0;		// last item is not used

		if (columns != null) {
			for (int i = 0; i < numberOfColumns; i++) {
				TableColumn columnView = new TableColumn(tableView, SWT.NONE);
				String text = DBTableMgr.translateColumnName("NGDocks",
						columns[2 * i]);
				columnView.setText(text);
			}
		}

		// Cells 0 to 5 are filled in a fixed order that must match the column order of the NGDocks
		// definition.
		for (int i = 0; i < dataModel.size(); i++) {
			// create tableitem
			TableItem currentTI = new TableItem(tableView, SWT.NONE);
			
			IntellidoX dock = dataModel.get(i);
			
			currentTI.setText(0, dock.getSerialNumber());
			currentTI.setText(1, dock.getLocation());
			currentTI.setText(2, dock.getType());
			currentTI.setText(3, dock.getIpAddress());
			currentTI.setText(4, dock.getIpMode());
			currentTI.setText(5, dock.getMacAddress());

		}

		// Packing runs after the rows exist, so each width fits both header and content.
		for (int colNum = 0; colNum < numberOfColumns; colNum++) {
			tableView.getColumn(colNum).pack();
		}
		tableView.setSize(tableView.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// save button
		Composite buttons = new Composite(selectSH, SWT.NONE);
		GridLayout buttonsGD = new GridLayout();
		buttonsGD.numColumns = 2;
		buttonsGD.makeColumnsEqualWidth = true;
		buttons.setLayout(buttonsGD);
		buttons.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));

		Button saveButton = new Button(buttons, SWT.NONE);
		saveButton.setText(dialogMsgResource.getMessage("Import"));
		saveButton.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Reset first so that a validation exception leaves the result false.
				isSaved = false;
				try {
					isSaved = save();
				} catch (FMApplicationException e) {
					ApplicationExceptionHandler.handle(selectSH, e);
					log.error("Error: ", e);
				}
				selectSH.dispose();
				// Read before parentShell is disposed, since a disposed widget can no longer be
				// queried.
				Shell masterShell = parentShell.getParent().getShell();
				if (!parentShell.isDisposed()) {
					parentShell.dispose();
				}
				if (isSaved) {
					// Shown on the master shell because both dialog shells are gone by now.
					showSuccessBox(masterShell);
				}
			}
		});

		// cancel button
		Button cancelButton = new Button(buttons, SWT.NONE);
		cancelButton.setText(dialogMsgResource.getMessage("Cancel"));
		GridData cancelButtonGD = new GridData(SWT.FILL, GridData.CENTER, true, false); 
		cancelButtonGD.horizontalIndent = 5;	// set 5 pixels gap between buttons
		cancelButton.setLayoutData(cancelButtonGD);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				selectSH.dispose();
			}

		});
	}

	protected void showSuccessBox(Shell shell) {
		MessageBox mb = new MessageBox(shell, SWT.NONE); // display message dialog.
		mb.setMessage(dialogMsgResource.getMessage("IntellidoxImportSuccess"));
		mb.open();
	}
	
	/**
	 * Validation failures throw to the handler, which shows them. Database busy or SQL errors are
	 * only logged and return false, so the user sees no success message.
	 */
	private boolean save() throws FMApplicationException {
		boolean success=false;
		// perform further checks - does the import data list have any
		// duplications? 

		if (dataModel.isEmpty()) {
			// nothing to import - alert user
			throw new FMApplicationException("DeviceUserCSVFileImporter.NothingToImport");
		}

		// check for duplicate serial numbers
		HashSet<String> hashSet = new HashSet<String>();
		for (IntellidoX dock : dataModel) {
			hashSet.add(dock.getSerialNumber());
		}
		// A smaller set means a repeated serial number; e.g. serials A, B, A give a set of 2
		// against 3 docks.
		if (hashSet.size() != dataModel.size()) {
			throw new FMApplicationException("DuplicateIntelliDoXSerialNumber");
		}

		try {
			// perform import
			NGFMDao ngfmDao = new NGFMDao(Database.getInstance());
			ngfmDao.newDocks(dataModel, false);
			// Reached only when newDocks returns without throwing.
			success = true;
		} catch (Database.DatabaseBusyException e) {
			log.error("Error: ", e);
		} catch (SQLException e) {
			log.error("Error: ", e);
		}
		
		return success;
	}
}
