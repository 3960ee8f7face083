/*
 * Builds a modal dialog that lets the user pick an archived .fmdb file and merge it into the
 * running database. The browse button fills a read-only text box. The merge button checks that the
 * file exists and passes the path to mergeAction. mergeAction runs one DatabaseMergeDao through a
 * progress dialog and reloads all tables on success. Once mergeAction returns without throwing,
 * the path is stored as a memory property, so a later browse from an empty box opens in that
 * file's folder. Failures are logged where caught and shown on the dialog shell through
 * ApplicationExceptionHandler.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.dao.DatabaseMergeDao;
import com.raldavo.fm.database.ArchiveDatabase;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.tableview.dialogs.BaseDialog;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DatabaseMergeDialog extends  BaseDialog {
	/**
	 * Key of the memory property that holds the last merged archive path; the merge handler writes
	 * it and the browse handler reads it.
	 */
	private static final String lastMergeProperty = "DatabaseMergeDialog.lastMerge";
	Logger log = Logger.getLogger("DatabaseMergeDialog");
	private Text archiveLocationTextBox;
	
	public DatabaseMergeDialog(Shell parent, int style) {
		super(parent,style);
	}

	@Override
	protected void init() {
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText(dialogMsgResource.getMessage("database_merge"));
		Composite composite = new Composite(selectSH, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		
		Label databaseLocationLabel = new Label(composite, SWT.NONE);
		databaseLocationLabel.setText(dialogMsgResource.getMessage("Select_archived_database_to_merge")+":");
		
		// Empty filler label takes the second column of the first row, so the text box and browse
		// button share the next row.
		new Label(composite,SWT.NONE);
		// Read-only, so the path can only come from the file dialog.
		archiveLocationTextBox = new Text(composite, SWT.READ_ONLY | SWT.BORDER);
		GridData gridData_1 = new GridData(SWT.FILL, GridData.CENTER, true, false);
		archiveLocationTextBox.setLayoutData(gridData_1);
		
		
		
		final Button archiveBrowseButton = new Button(composite, SWT.NONE);
		archiveBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Shell shell = archiveBrowseButton.getShell();
				FileDialog fd = new FileDialog(shell);
				fd.setFilterExtensions(new String[] {"*.fmdb"});
				fd.setText(dialogMsgResource.getMessage("chooseArchivedDatabase"));
				// The remembered folder is used only while the box is empty; after a pick, the
				// dialog opens at its own default path.
				if(archiveLocationTextBox.getText().length() == 0) {
					String lastFile = Util.getMemoryProperty(lastMergeProperty);
					if (lastFile != null) {
						fd.setFilterPath(new File(lastFile).getParent());
					}
				}
				// open returns null on cancel; the box is then cleared, and a merge attempt on ""
				// fails the existence check as FileDoesNotExist.
				String archiveFileName = fd.open();
				if (archiveFileName != null) {
					archiveLocationTextBox.setText(archiveFileName);
					archiveLocationTextBox.pack();
					// Repacking lets the shell widen to show the full chosen path.
					selectSH.pack();
				}
				else {
					// clear textbox
					archiveLocationTextBox.setText("");
				}
			}
		});
		archiveBrowseButton.setText(dialogMsgResource.getMessage("browse"));
		
		Composite buttons = new Composite(selectSH,SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false ,false));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 10;
		
		buttons.setLayout(gridLayout);
		
		
		Button mergeButton  = new Button(buttons, SWT.NONE);
		mergeButton.setText(dialogMsgResource.getMessage("Merge"));
		
		mergeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				String archiveFileName = archiveLocationTextBox.getText();
				try {
					if(!new File(archiveFileName).exists()) {
						throw new FMApplicationException("FileDoesNotExist");
					}
					mergeAction(archiveFileName);
					// Reached whether the merge succeeded, failed or was cancelled, because
					// mergeAction reports those outcomes itself and returns a flag that is ignored
					// here.
					Util.saveMemoryProperty(lastMergeProperty, archiveFileName);
				} catch (Database.DatabaseBusyException e) {
					log.error("Error: ", e);
					ApplicationExceptionHandler.handle(selectSH, new FMApplicationException("MergeFailed"));
				} catch (SQLException e) {
					log.error("Error: ", e);
					ApplicationExceptionHandler.handle(selectSH, new FMApplicationException("MergeFailed"));
				}  catch (FMApplicationException e) {
					ApplicationExceptionHandler.handle(selectSH, e);
				}
			}
		});

		Button closeButton = new Button(buttons, SWT.NONE);
		closeButton.setText(dialogMsgResource.getMessage("Close"));
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				selectSH.dispose();
			}
		});
		
		selectSH.pack();
	}

	/**
	 * Pairs the live Database instance with an ArchiveDatabase for the chosen file and runs that
	 * single task in a ProgressBarDialog; result[0] is the count of successful tasks, so success
	 * means exactly 1. A cancelled dialog shows neither message, and errors while reloading tables
	 * or showing messages are only logged. Example: a finished merge yields result[0] == 1, the
	 * tables are reinitialised and the path is shown in an information box.
	 */
	private boolean mergeAction(String archiveFileName) throws Database.DatabaseBusyException, SQLException, FMApplicationException {

		ProgressBarDialog progressBarDialog = new ProgressBarDialog(selectSH, dialogMsgResource.getMessage("MergeProgress"), new DatabaseMergeDao[] {new DatabaseMergeDao(Database.getInstance(), new ArchiveDatabase(archiveFileName))}, false);
		Object[] result = progressBarDialog.open();
		int numberOfSuccess = (Integer) result[0];
		boolean success = (numberOfSuccess == 1);
		
		try {
			if(!progressBarDialog.isCanceled()) {
				if (success) {
					// Reinitialize all the tables after merge success
					DBTableMgr.initializeAllTables();
					MessageBox mb = new MessageBox(selectSH, SWT.ICON_INFORMATION);
					mb.setMessage(dialogMsgResource.getMessage("database_merge_success")+":\n"+archiveFileName);
					mb.open();						
				} else {
					ApplicationExceptionHandler.handle(selectSH, new FMApplicationException("MergeFailed"));
				}
			}
		}catch (Exception e) {
			log.error("Error: ", e);
		}
		return success;
	}
}
