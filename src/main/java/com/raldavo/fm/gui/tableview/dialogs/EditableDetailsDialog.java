package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.database.DatabaseInserter;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Base for the detail dialogs opened from a table row. Subclasses must set table, numGridRows and
 * log before open(), because createContents() and saveAction() read them.
 */
public abstract class EditableDetailsDialog extends Dialog {
	public static ResourceLocator dialogMessageResource=MessageResourceFactory.getDialogMessageResource();
	public static final int STATUS_OK=0;
	public static final int STATUS_OPEN_NEW=1;
	// default status is STATUS_OK, but may toggle
	// to STATUS_OPEN_NEW when we are saving info AND we
	// want to bring up another dialog immediately
	// (that's what the 'Save and New' button is about)
	int status=STATUS_OK;

	
	protected Shell shell;
	protected Display display;
	
	DatabaseTableModel model;
	int row;
	String columns[];

	// clients must define this.log
	Logger log;

	String table;
	
	int numGridRows=0;
	// default dialog size
	int width=400;
	int height=470;

	// clients must define these
	String titleText="";
	String serialNo="";
	String missingFieldMsg="";

	final static String saveText = dialogMessageResource.getMessage("Save");
	final static String saveNewText = dialogMessageResource.getMessage("SaveAndNew");
	final static String cancelText = dialogMessageResource.getMessage("Cancel");

	final static int NEW=0;
	final static int EDIT=1;
	final int mode;

	static final int SAVE_OK=0;
	static final int MISSING_FIELD=1;
	// some kind of general problem when trying to save
	static final int DB_WRITE_PROBLEM=2;

	//TODO: add geometry management abstraction rather
	// than letting dialog know it has Grid stuff
	public EditableDetailsDialog(Shell parent, int style,
			int row, DatabaseTableModel model) {
		super(parent, style);
		this.row=row;
		this.model=model;
		// A null model selects NEW mode, which adds the Save and New button. mode is final, so a
		// dialog never switches between NEW and EDIT.
		if (model==null) {
			mode=NEW;
		} else {
			mode=EDIT;
		}
	}
	
	public int open() {
		Shell parent = getParent();
		display=parent.getDisplay();
		
		createContents();
		shell.layout();
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = shell.getBounds();
	
		int locationX, locationY;
		// Centres the dialog over the parent. For example, a parent at x=100 with width 800 and a
		// dialog of width 400 gives (800-400)/2+100 = 300.
		locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
		locationY = (parentSize.height - mySize.height)/2 + parentSize.y;
	
		shell.setLocation(new Point(locationX, locationY));
		shell.open();
	
		// open() blocks here until the shell is disposed by Save, Save and New, Cancel or the
		// window close box.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		// NOTE: we're returning STATUS because we want to
		// let the caller know whether he should immediately
		// bring up another dialog.  That's all 'Save and New'
		// is about.
		return status;
	}

	// Geometry is defined here
	// Additionally, must call
	//    - createSpecificContents()
	//    - pack()	
	protected void createContents() {
		try {
			columns=DBTableMgr.getTableColumnDefinitions(table);
		} catch (IOException e) {
			// This should not happen since the table should
			// have been created if a model exists
			return;
		}
		shell = new Shell(getParent().getShell(), 
				SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		GridLayout gridLayout = new GridLayout();
		// numGridRows is used as the column count. The button row and the separator span the same
		// number so they take the full width.
		gridLayout.numColumns=numGridRows;
		shell.setLayout(gridLayout);
		shell.layout();
		shell.setSize(width, height);
		shell.setText(titleText + serialNo);
		
		// BUTTONS
		Composite buttons = new Composite(shell, SWT.NONE);
		GridLayout buttonsGL = new GridLayout();
		buttonsGL.numColumns = 3;
		buttons.setLayout(buttonsGL);
		GridData gd=new GridData(SWT.CENTER, SWT.CENTER, true, false,
				numGridRows, 1);
		
		buttons.setLayoutData(gd);
		
		final Button saveButton = new Button(buttons, SWT.NONE);
		saveButton.setText(saveText);
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					int saveStatus=saveAction();
					// MISSING_FIELD and DB_WRITE_PROBLEM keep the dialog open; any other status
					// closes it.
					if (saveStatus==MISSING_FIELD) {
						// SAVE ERROR
						MessageBox mb = new MessageBox(shell);
						mb.setMessage(missingFieldMsg);
						mb.open();
					} else if (saveStatus==DB_WRITE_PROBLEM) {
						ApplicationExceptionHandler.handle(shell, new FMApplicationException("DatabaseError"));
					} else{
						shell.close();
					}
				} catch (FMApplicationException e1) {
					ApplicationExceptionHandler.handle(shell, e1);
				}
			}
		});
		

		// null 'model' means model not ready - we're
		// creating new row
		// NON null 'model' means we're editing
		if (mode==NEW) {
			// Save and New enabled only if we're creating
			final Button saveNewButton = new Button(buttons, SWT.NONE);
			saveNewButton.setText(saveNewText);
			saveNewButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					log.debug("Selected Save and New button");
						try {
							int saveStatus=saveAction();
							if (saveStatus==MISSING_FIELD) {
								// SAVE ERROR
								MessageBox mb = new MessageBox(shell);
								mb.setMessage(missingFieldMsg);
								mb.open();
							} else if (saveStatus==DB_WRITE_PROBLEM) {
								ApplicationExceptionHandler.handle(shell, new FMApplicationException("DatabaseError"));
							} else{
								// status is set before close so open() returns STATUS_OPEN_NEW and
								// the caller knows to open another dialog.
								status=STATUS_OPEN_NEW;
								shell.close();
							}
						} catch (FMApplicationException e1) {
							ApplicationExceptionHandler.handle(shell, e1);
						}
				}
			});
		}

		final Button cancelButton = new Button(buttons, SWT.NONE);
		cancelButton.setText(cancelText);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Cancel leaves status at STATUS_OK, so no new dialog follows.
				shell.dispose();
			}
		});
		
		// seperator
		Label seperator1 = new Label(shell, SWT.SEPARATOR|SWT.HORIZONTAL);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan=numGridRows;
		seperator1.setLayoutData(gd);
		
		// Subclass widgets are added after the buttons and the separator, so the grid places them
		// below both.
		createSpecificContents();
		shell.pack();
	}
	
	abstract void createSpecificContents();
	// get the new Values, if available.  If none it should return null
	abstract String[] getNewValues() throws FMApplicationException;
	
	// return
	// SAVE_OK when the write succeeded
	// MISSING_FIELD when getNewValues() returned nothing, so no action was taken
	// DB_WRITE_PROBLEM when writing to the database failed
	protected int saveAction() throws FMApplicationException {
		String newValues[];
		// newValues will be null if required fields are missing
		newValues=getNewValues();
		if (newValues==null) {
			return MISSING_FIELD;
		}
		// whether we are editing or creating
		// we take same action:
		// just perform a write operation
		try {
			Database db = Database.getInstance();
			String columns[] = DBTableMgr.getTableColumnDefinitions(table);
			DatabaseInserter di=new DatabaseInserter(db);
			// When updateSN() returns true, no row is inserted here. When it returns false, a new
			// row with every column of the table is inserted.
			if (!updateSN()) {
				di.prepare(table, columns, null);
				di.insertPrepared(newValues);
				log.info("Adding new entry" +
						" to the " + table +
						" for serial number:" +
						serialNo);
			}
			// A false result skips the commit below and reports DB_WRITE_PROBLEM.
			if (!updateOtherTables(serialNo)) {
				log.warn("Unable to update tables related to:" + table);
				return DB_WRITE_PROBLEM;
			}
			// Commit is reached only if nothing above threw or failed. Any exception, checked or unchecked,
			// becomes DB_WRITE_PROBLEM without a commit.
			db.commit();
			return SAVE_OK;
		} catch (Exception e) {
			log.warn("Unable to write to table:" + table,e);
			return DB_WRITE_PROBLEM;
		}
	}

	// this is non-null update and non-null validation
	// opposite of conditional update
	abstract boolean updateSN();
	
	// update other tables. serialNo identifies the serial
	// number to use when referencing other tables
	// return true if success, false if failure
	protected abstract boolean updateOtherTables(String serialNo);

	public static void deleteSN(Database db, String tableName,
			String serialNumber) throws SQLException {
		// escape quotes so the serial number stays a literal
		String escapedSerialNumber = String.valueOf(serialNumber).replace("'", "''");
		String deleteQuery = "DELETE from " + tableName + " WHERE SERIALNUMBER='" +
				escapedSerialNumber + "'";
		db.update(deleteQuery);
		// The delete is committed at once, independent of any later save.
		db.commit();
	}

	
	// TODO: remove this static Class from EditableDetailsDialog
	public static class CellEditorDialogAdapter extends KTableCellEditor {
		protected DatabaseContentProvider contentProvider;

		public CellEditorDialogAdapter(DatabaseContentProvider content) {
			contentProvider = content;
		}

		protected Control createControl() {
			return null;
		}

		public void open(KTable table, int col, int row, Rectangle rect) {
			m_Table = table;
			m_Model = table.getModel();
			m_Rect = rect;
			m_Row = row;
			m_Col = col;
			// Row -1 and the model's extra blank row open no dialog. The editor state is reset to
			// a null model and row 0.
			if (row == -1 || 
					// row is OK, but it's an empty row
					((DatabaseTableModel) table.getModel()).isExtraBlankRow(new int[] {row})) {
				m_Model = null;
				m_Row = 0;
				// don't display this
				return;
			}
			
			// The dialog is chosen by table name. Any other table opens nothing but still reaches
			// setModel below.
			if (contentProvider.getTableName().equals("MicroDocks")) {
				ManageMicroDockDetailsDialog adapter = new ManageMicroDockDetailsDialog(
						table.getShell(), SWT.APPLICATION_MODAL, m_Row, (DatabaseTableModel) m_Model);
				adapter.open();
			}
			else if (contentProvider.getTableName().equals("DeviceUsers")) {
				DeviceUserDetailsDialog adapter = new DeviceUserDetailsDialog(
						table.getShell(), SWT.APPLICATION_MODAL, m_Row, (DatabaseTableModel) m_Model);
				adapter.open();
			}
			// Runs only after the modal dialog has returned and reassigns the model to the table.
			table.setModel(m_Model);
		}

		public void setContent(Object content) {
		}

		public void setBounds(Rectangle rect) {
		}
	}
}
