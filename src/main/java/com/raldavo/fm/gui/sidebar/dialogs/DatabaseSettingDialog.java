package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.MainWin;
import com.raldavo.fm.gui.listener.TextBoxStringFocusListener;
import com.raldavo.fm.gui.tableview.dialogs.BaseDialog;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DatabaseSettingDialog extends BaseDialog {
	public static ResourceLocator guiMessageResource = MessageResourceFactory.getGUIMessageResource();

	Logger log = Logger.getLogger("DatabaseSettingDialog");

	/**
	 * Regular expressions for Util.copy and Util.getMatchingFiles: ARCHIVE_EXT fits archive names
	 * such as backup.fmdb, and DB_EXT fits database files such as fmdb.script.
	 */
	public  static final String ARCHIVE_EXT = ".*\\.fmdb";
	public  static final String DB_EXT = "fmdb\\..*";

	private Text databaseLocationTextBox;
	/**
	 * Null until setApplication is called; used only after a database location switch has been
	 * saved.
	 */
	private MainWin applicationMainWin;
	private Text databaseArchiveLocationTextBox;
	/**
	 * Location captured when the dialog opens; it is given to the focus listener and written back
	 * to the properties if the switch fails with DatabaseBusyException.
	 */
	private String originalDBLocation ;
	private String originalDBArcLocation;

	public DatabaseSettingDialog(Shell parent,int style) {
		super(parent, style);
	}


	@Override
	protected void init() {
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText(dialogMsgResource.getMessage("database_setting_title"));

		Composite composite = new Composite(selectSH, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Five columns hold label, text box, browse, default and change, so each location gets
		// exactly one row.
		layout.numColumns = 5;
		composite.setLayout(layout);
		
		Label databaseLocationLabel = new Label(composite, SWT.NONE);
		databaseLocationLabel.setText(dialogMsgResource.getMessage("database_location"));
				
		databaseLocationTextBox = new Text(composite, SWT.BORDER);
		GridData gridData_1 = new GridData(SWT.FILL, GridData.CENTER, true, false);
		gridData_1.widthHint = 200;
		databaseLocationTextBox.setLayoutData(gridData_1);
		
		databaseLocationTextBox.setText(Database.getDBLocation());
		originalDBLocation = Database.getDBLocation();
		databaseLocationTextBox.setSelection(originalDBLocation.length());
		databaseLocationTextBox.addFocusListener(new TextBoxStringFocusListener(originalDBLocation));
		
		final Button dbLocationBrowseButton = new Button(composite, SWT.NONE);
		dbLocationBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Shell shell = dbLocationBrowseButton.getShell();
				DirectoryDialog fd = new DirectoryDialog(shell);
				// The chooser starts at the current database directory; a cancel restores that
				// directory in the box.
				fd.setFilterPath(Database.getDBLocation());
				fd.setText(dialogMsgResource.getMessage("choose_database_location"));
				String dbLocation = fd.open();
				
				if (dbLocation != null) {
					// A trailing slash is appended. The caret is set to the length without it,
					// so it lands just before the slash.
					databaseLocationTextBox.setText(dbLocation+"/");
					databaseLocationTextBox.setSelection(dbLocation.length());
				}
				else {
					databaseLocationTextBox.setText(Database.getDBLocation());
					databaseLocationTextBox.setSelection(Database.getDBLocation().length());
				}
				// Setting text in code raises no focus event, so FocusOut is sent by hand to let
				// the focus listener react to the new value.
				databaseLocationTextBox.notifyListeners(SWT.FocusOut, new Event());
			}
		});
		dbLocationBrowseButton.setText(dialogMsgResource.getMessage("browse"));
		
		Button dbLocationDefaultButton = new Button(composite, SWT.NONE);
		dbLocationDefaultButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				databaseLocationTextBox.setText(Database.DEFAULT_DB_LOCATION);
				databaseLocationTextBox.setSelection(Database.DEFAULT_DB_LOCATION.length());
				databaseLocationTextBox.notifyListeners(SWT.FocusOut, new Event());
			}
		});
		dbLocationDefaultButton.setText(dialogMsgResource.getMessage("Default"));

		Button dbLocationSaveButton = new Button(composite, SWT.NONE);
		dbLocationSaveButton.setText(dialogMsgResource.getMessage("change"));
		dbLocationSaveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Declared outside the try but assigned only after the input, same-directory and
				// writability checks pass.
				Database instance = null;
				try {
					String dbLocation = databaseLocationTextBox.getText().trim();
					// Whitespace-only input trims to empty and is rejected here as NoneEmpty,
					// before validate runs the same test.
					if(dbLocation == null || dbLocation.length() == 0) {
						throw new FMApplicationException("NoneEmpty", new String[] {"Database Location"});
					}
					validate(dbLocation, dialogMsgResource.getMessage("database_location"));
					// Exact string comparison, so the same directory with and without a trailing
					// slash counts as a different location.
					if(dbLocation.equals(Database.getDBLocation())) {
						MessageBox mb = new MessageBox(selectSH, SWT.ICON_INFORMATION | SWT.OK);
						mb.setMessage(dialogMsgResource.getMessage("database_same_directory"));
						mb.open();
						return;
					}
					File directory = new File(dbLocation);
					// canWrite is also false for a directory that does not exist; unlike the
					// archive row, nothing is created here, and the box is reset to the current
					// location.
					if(!directory.canWrite()) {
						MessageBox mb = new MessageBox(selectSH, SWT.ICON_WARNING | SWT.OK);
						mb.setMessage(String.format(dialogMsgResource.getMessage("invalid_directory"), dbLocation));
						mb.open();
						databaseLocationTextBox.setText(Database.getDBLocation());
						databaseLocationTextBox.setSelection(Database.getDBLocation().length());
						databaseLocationTextBox.notifyListeners(SWT.FocusOut, new Event());
						return;
					}
					// The running database is shut down once the user has confirmed the switch.
					instance = Database.getInstance();
					int result;
					// An existing fmdb.script decides the prompt: without it the user chooses Yes
					// (copy the current files), No (switch without copying) or Cancel; with it, OK
					// switches to the database already there. OK never equals SWT.YES, so nothing
					// is copied in that case.
					File file = new File(dbLocation, "fmdb.script");
					if(!file.exists()) {
						MessageBox mb = new MessageBox(selectSH, SWT.YES | SWT.NO | SWT.CANCEL);
						mb.setMessage(dialogMsgResource.getMessage("copy_database_yes_no"));
						result = mb.open();
					}
					else {
						MessageBox mb = new MessageBox(selectSH, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
						mb.setMessage(dialogMsgResource.getMessage("switch_database_location"));
						result = mb.open();
					}
					// Cancel from either prompt leaves the database running and restores the box.
					if(result == SWT.CANCEL) {
						databaseLocationTextBox.setText(Database.getDBLocation());
						databaseLocationTextBox.setSelection(Database.getDBLocation().length());
						databaseLocationTextBox.notifyListeners(SWT.FocusOut, new Event());
						log.info("Cancelled database location switch");
						return;
					}
					// Shutdown happens for Yes, No and OK alike, before any copying.
					instance.shutdown();
					if(result == SWT.YES ) { // copy the files to new location
						// A failed copy keeps the current location, which the next database use reopens.
						if(!Util.copy(Database.getDBLocation(), DB_EXT, dbLocation))
							throw new FMApplicationException("DatabaseError");
						log.info("Moved existing DB to:"+dbLocation);
					}
					// Saved only after a requested copy succeeded; the status refresh and table
					// reinitialisation come after the new location is stored.
					Util.saveDBProperty("database.location", dbLocation);
					log.info("Changed DB location to:"+dbLocation);
					applicationMainWin.updateStatus();
					DBTableMgr.initializeAllTables();
					MessageBox mb = new MessageBox(selectSH, SWT.ICON_INFORMATION);
					mb.setMessage(dialogMsgResource.getMessage("database_location_save_success",new String[]{dbLocation}));
					mb.open();
					selectSH.dispose();
					
				} catch (Database.DatabaseBusyException e) {
					// Restores the location that was in force when the dialog opened.
					ApplicationExceptionHandler.handle(selectSH, new FMApplicationException("DatabaseBusy"));
					Util.saveDBProperty("database.location", originalDBLocation);
				} catch (SQLException e) {
					ApplicationExceptionHandler.handle(selectSH, new FMApplicationException("DatabaseError"));
				} catch (FMApplicationException e) {
					ApplicationExceptionHandler.handle(selectSH, e);
				} catch (Exception e) {
					log.error("Error: ",e);
					ApplicationExceptionHandler.handle(selectSH, new FMApplicationException("DatabaseError"));
				}
			}
		});
		
		Label databaseArchiveLocationLabel = new Label(composite, SWT.NONE);
		databaseArchiveLocationLabel.setText(dialogMsgResource.getMessage("database_archive_location"));
		
		databaseArchiveLocationTextBox = new Text(composite, SWT.BORDER);
		GridData gridData_2 = new GridData(SWT.FILL, GridData.CENTER, true, false);
		gridData_2.widthHint = 200;
		databaseArchiveLocationTextBox.setLayoutData(gridData_2);
		// Read once when the dialog opens and captured by the browse and cancel paths as their
		// fallback; the change handler reads the property again.
		final String dbArchiveDir = Util.getApplicationProperties("database.archives.location.dir");
		databaseArchiveLocationTextBox.setText(dbArchiveDir);
		databaseArchiveLocationTextBox.setSelection(dbArchiveDir.length());
		originalDBArcLocation = dbArchiveDir;
		databaseArchiveLocationTextBox.addFocusListener(new TextBoxStringFocusListener(originalDBArcLocation));

		final Button dbArchiveLocationBrowseButton = new Button(composite, SWT.NONE);
		dbArchiveLocationBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Shell shell = dbLocationBrowseButton.getShell();
				DirectoryDialog fd = new DirectoryDialog(shell);
				fd.setFilterPath(dbArchiveDir);
				fd.setText(dialogMsgResource.getMessage("choose_database_archive_location"));
				String dbLocation = fd.open();
				
				if (dbLocation != null) {
					databaseArchiveLocationTextBox.setText(dbLocation+"/");
					databaseArchiveLocationTextBox.setSelection(dbLocation.length());
				}
				else {
					databaseArchiveLocationTextBox.setText(dbArchiveDir);
					databaseArchiveLocationTextBox.setSelection(dbArchiveDir.length());
				}
				databaseArchiveLocationTextBox.notifyListeners(SWT.FocusOut, new Event());

			}
		});
		dbArchiveLocationBrowseButton.setText(dialogMsgResource.getMessage("browse"));
		
		Button dbArchiveLocationDefaultButton = new Button(composite, SWT.NONE);
		dbArchiveLocationDefaultButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				databaseArchiveLocationTextBox.setText(Database.DEFAULT_ARCHIVES_LOCATION);
				databaseArchiveLocationTextBox.setSelection(Database.DEFAULT_ARCHIVES_LOCATION.length());
				databaseArchiveLocationTextBox.notifyListeners(SWT.FocusOut, new Event());
			}
		});
		dbArchiveLocationDefaultButton.setText(dialogMsgResource.getMessage("Default"));
		
		Button dbArchiveLocationSaveButton = new Button(composite, SWT.NONE);
		dbArchiveLocationSaveButton.setText(dialogMsgResource.getMessage("change"));
		dbArchiveLocationSaveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				try {
					String newDbArchiveLocation = databaseArchiveLocationTextBox.getText().trim();
					validate(newDbArchiveLocation, dialogMsgResource.getMessage("database_archive_location"));
					// Current stored value, shadowing the one captured at opening; the
					// same-directory test and the copy source both use it.
					String dbArchiveDir = Util.getApplicationProperties("database.archives.location.dir");
					if(newDbArchiveLocation.equals(dbArchiveDir)) {
						MessageBox mb = new MessageBox(selectSH, SWT.ICON_INFORMATION | SWT.OK);
						mb.setMessage(dialogMsgResource.getMessage("archive_same_directory"));
						mb.open();
						return;
					}
					File directory = new File(newDbArchiveLocation);
					// mkdir creates only the last path level; if it fails, canWrite returns false
					// and the warning below is shown.
					if(!directory.exists())
						directory.mkdir();
					if(!directory.canWrite()) {
						MessageBox mb = new MessageBox(selectSH, SWT.ICON_WARNING | SWT.OK);
						mb.setMessage(String.format(dialogMsgResource.getMessage("invalid_directory"), newDbArchiveLocation));
						mb.open();
						databaseArchiveLocationTextBox.setText(dbArchiveDir);
						databaseArchiveLocationTextBox.setSelection(dbArchiveDir.length());
						databaseArchiveLocationTextBox.notifyListeners(SWT.FocusOut, new Event());
						return;
					}
					int result;
					// The prompt depends on whether the old directory holds archives. If it does,
					// Yes copies them before saving, No saves without copying, and Cancel aborts.
					// If it does not, OK saves and Cancel aborts.
					File[] files = Util.getMatchingFiles(dbArchiveDir,ARCHIVE_EXT);
					if(files != null && files.length > 0) {
						MessageBox mb = new MessageBox(selectSH, SWT.YES | SWT.NO | SWT.CANCEL);
						mb.setMessage(dialogMsgResource.getMessage("copy_database_archives_yes_no"));
						result = mb.open();
						if(result == SWT.YES ) { // copy the files to new location
							log.info("moved archives to "+newDbArchiveLocation);
							Util.copy(dbArchiveDir, ARCHIVE_EXT, newDbArchiveLocation);
						}
					}
					else {
						MessageBox mb = new MessageBox(selectSH, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
						mb.setMessage(dialogMsgResource.getMessage("change_database_archives_location"));
						result = mb.open();
					}
									
					if(result == SWT.CANCEL) {
						databaseArchiveLocationTextBox.setText(dbArchiveDir);
						databaseArchiveLocationTextBox.setSelection(dbArchiveDir.length());
						databaseArchiveLocationTextBox.notifyListeners(SWT.FocusOut, new Event());
						return;
					}
					// Reached for Yes, No and OK; unlike a database switch, nothing is reloaded.
					Util.saveDBProperty("database.archives.location.dir", newDbArchiveLocation);
					MessageBox mb = new MessageBox(selectSH, SWT.ICON_INFORMATION);
					mb.setMessage(dialogMsgResource.getMessage("database_archive_location_save_success",new String[]{newDbArchiveLocation}));

					mb.open();
					selectSH.dispose();
				} catch (FMApplicationException e) {
					ApplicationExceptionHandler.handle(selectSH, e);
				} catch (Exception e) {
					log.error("Error: ",e);
					ApplicationExceptionHandler.handle(selectSH, new FMApplicationException("DatabaseError"));
				}
			
			}
		});

		Composite buttons = new Composite(selectSH,SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false ,false));
		GridLayout gridLayout = new GridLayout();
		// One column, because the close button is the only control in this row.
		gridLayout.numColumns = 1;
		gridLayout.horizontalSpacing = 10;
		
		buttons.setLayout(gridLayout);

		Button closeButton = new Button(buttons, SWT.NONE);
		closeButton.setText(dialogMsgResource.getMessage("Close"));

		selectSH.pack();

		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				selectSH.dispose();
			}
		});
	}


	/**
	 * Rejects a null or empty location with NoneEmpty, inserting the given field label into the
	 * message; the archive handler relies on this as its only emptiness check.
	 */
	private void validate(String dbArchiveLocation, String message) throws FMApplicationException {
		if(dbArchiveLocation == null || dbArchiveLocation.length() == 0) {
			throw new FMApplicationException("NoneEmpty", new String[] {message});
		}
	}


	/**
	 * Has to be called before the database change button is used; otherwise updateStatus throws a
	 * NullPointerException after the new location is already saved, and the generic handler
	 * reports it as DatabaseError.
	 */
	public void setApplication(MainWin win) {
		applicationMainWin = win;
		
	}

}
