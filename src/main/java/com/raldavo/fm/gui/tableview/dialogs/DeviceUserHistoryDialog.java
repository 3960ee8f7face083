/*
 * Shows the history rows that the DAO returns for one device serial number in a two-column table,
 * with buttons beneath it to add, edit, delete, import from CSV, export, open settings and close.
 * The constructor builds the resizable shell and stores the serial number. init then lays out the
 * title, table and buttons and fills the table once. Each table item keeps its record id as item
 * data, which the edit and delete actions pass on. After each action that can change stored rows,
 * refresh clears the table and reloads it for the same serial number.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import au.com.bytecode.opencsv.CSVReader;

import com.raldavo.fm.dao.DeviceUserDao;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.model.ExportModelImpl;
import com.swtdesigner.SWTResourceManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Displays the History for a particular device on a popup dialog.
 * Can Import and Export device data using this dialog.
 * 
 */
public class DeviceUserHistoryDialog extends BaseDialog {
	/**
	 * Set once in the constructor; it selects the rows loaded by populateTable and is passed to
	 * the add, edit and export dialogs.
	 */
	private String sn;
	/**
	 * Created in init, so populateTable and refresh must not run before init.
	 */
	private Table table;
	private static Logger log = Logger.getLogger("DeviceUserHistoryDialog");

	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            the parent shell
	 * @param style
	 *            the dialog style
	 * @param sn
	 *            the serial number of the device to retrieve history for
	 */
	public DeviceUserHistoryDialog(Shell parent, int style, String sn) {
		super(parent, style);
		this.sn = sn;
		// Created as a child of the parent's shell with DIALOG_TRIM and RESIZE so the history
		// window can be resized; init places all content into this shell.
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM
				| SWT.RESIZE);
		selectSH.setLayout(new GridLayout());
		selectSH.setText(dialogMsgResource
				.getMessage("DeviceUserHistoryDialog.title"));
	}

	/**
	 * Builds the content in the order title, separator, table, buttons. The shell's GridLayout has
	 * one column and stacks children in creation order, so moving these blocks moves them in the
	 * window.
	 */
	@Override
	protected void init() {
		// add title
		Label snLabel = new Label(selectSH, SWT.NONE);
		snLabel.setText(dialogMsgResource.getMessage("Device_History_for")
				+ " " + sn);
		snLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		snLabel.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));

		Label seperator = new Label(selectSH, SWT.SEPARATOR | SWT.HORIZONTAL);
		seperator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// add table
		table = new Table(selectSH, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		// Reused below so the two columns exactly fill the table: Time gets 75 and Action gets 600
		// - 75 = 525.
		int tableWidth = 600;
		GridData gridData = new GridData(tableWidth, 200);
		gridData.horizontalAlignment = SWT.CENTER;
		table.setLayoutData(gridData);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		// Double-clicking a row opens it for editing
		table.addListener(SWT.MouseDoubleClick, new org.eclipse.swt.widgets.Listener() {
			public void handleEvent(Event event) {
				// Finds the clicked cell by testing each row's cell bounds against the click
				// point, starting at the first visible row; a click on empty space below the rows
				// matches nothing and does nothing.
				Point pt = new Point(event.x, event.y);

				for (int index = table.getTopIndex(); index < table
						.getItemCount(); index++) {
					TableItem item = table.getItem(index);

					// The table has exactly two columns, so both cells of each row are checked.
					for (int i = 0; i < 2; i++) {
						Rectangle rect = item.getBounds(i);
						// The editor receives {record id, time text, action text}, in the same
						// order that populateTable stores them.
						if (rect.contains(pt)) {
							// open editor
							DeviceUserHistoryAddDialog dialog = new DeviceUserHistoryAddDialog(
									selectSH, SWT.APPLICATION_MODAL, sn);
							// set originating row values
							dialog.setEditingRow(new Object[] {
									item.getData(), item.getText(0),
									item.getText(1) });
							dialog.open();
							// Reloads so any change made in the editor shows; the return ends the
							// scan once the clicked cell is found.
							refresh();
							return;
						}
					}
				}
			}
		});

		// Create columns
		String[] translatedColumnNames = DBTableMgr
				.getTranslatedColumnNames("DeviceHistory",
						new String[] { "Time", "Action" });
		// Header texts come from DBTableMgr translating the DeviceHistory names Time and Action;
		// indexes 0 and 1 follow that request order.
		TableColumn headerTime = new TableColumn(table, SWT.NONE);
		headerTime.setText(translatedColumnNames[0]);
		headerTime.setAlignment(SWT.CENTER);
		int timeWidth = 75;
		headerTime.setWidth(timeWidth);
		TableColumn headerAction = new TableColumn(table, SWT.NONE);
		headerAction.setText(translatedColumnNames[1]);
		headerAction.setAlignment(SWT.LEFT);
		headerAction.setWidth(tableWidth - timeWidth);

		// Filled before the buttons are created; refresh repeats this same load after clearing the
		// table.
		populateTable();

		// add buttons
		Composite composite = new Composite(selectSH, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout gridLayout = new GridLayout();
		// Seven columns put all seven buttons on one row; the indents on Import, Settings and
		// Cancel split them into groups.
		gridLayout.numColumns = 7;
		composite.setLayout(gridLayout);

		// add button
		Button addButton = new Button(composite, SWT.NONE);
		addButton.setText(dialogMsgResource.getMessage("Add"));
		addButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				new DeviceUserHistoryAddDialog(selectSH, SWT.APPLICATION_MODAL, sn).open();
				// Reloads after the add dialog so a newly stored row appears.
				refresh();
			}
		});

		// edit button
		Button editButton = new Button(composite, SWT.NONE);
		editButton.setText(dialogMsgResource.getMessage("Edit"));
		editButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				MessageBox problemMB = new MessageBox(selectSH, SWT.ICON_WARNING);
				TableItem[] selection = table.getSelection();
				// With nothing selected a warning is shown and no editor opens; otherwise only
				// selection[0] is edited.
				if (selection.length == 0) {
					problemMB.setText(dialogMsgResource.getMessage("NoSelection"));
					problemMB.setMessage(dialogMsgResource
							.getMessage("first_select_row_to_edit"));
					problemMB.open();
					return;
				}
				DeviceUserHistoryAddDialog dialog = new DeviceUserHistoryAddDialog(
						selectSH, SWT.APPLICATION_MODAL, sn);
				// set originating row values
				dialog.setEditingRow(new Object[] { selection[0].getData(),
						selection[0].getText(0), selection[0].getText(1) });
				dialog.open();
				refresh();
			}
		});

		// delete button
		Button deleteButton = new Button(composite, SWT.NONE);
		deleteButton.setText(dialogMsgResource.getMessage("Delete"));
		deleteButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				MessageBox problemMB = new MessageBox(selectSH, SWT.ICON_WARNING);
				TableItem[] selection = table.getSelection();
				if (selection.length == 0) {
					problemMB.setText(dialogMsgResource.getMessage("NoSelection"));
					problemMB.setMessage(dialogMsgResource
							.getMessage("first_select_row_to_delete"));
					problemMB.open();
					return;
				}
				// The item data is the record id stored by populateTable; this cast needs the DAO
				// to supply that id as an Integer.
				DeviceUserDao.getInstance().removeDeviceUserHistoryForId(
						(Integer) selection[0].getData());
				refresh();
			}
		});

		// import button
		Button importButton = new Button(composite, SWT.NONE);
		importButton.setText(dialogMsgResource.getMessage("Import"));
		GridData gridData2 = new GridData();
		gridData2.horizontalIndent = 130;
		importButton.setLayoutData(gridData2);
		importButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				FileDialog fd = new FileDialog(selectSH, SWT.OPEN);
				fd.setText(dialogMsgResource.getMessage("DeviceUserHistoryCSVFormat"));
				fd.setFilterExtensions(new String[] { "*.csv", "*" });
				String fileName = fd.open();
				// A null name means the file dialog was cancelled, so nothing is read.
				if (fileName != null) {
					File file = new File(fileName);
					CSVReader csvReader = null;
					String[] values;
					try {
						csvReader = new CSVReader(new FileReader(file));
						ArrayList<String[]> valuesList = new ArrayList<String[]>();

						// readNext returns each CSV line split into fields and null at end of
						// file; all rows are collected first so they reach the DAO in one call.
						while ((values = csvReader.readNext()) != null) {
							valuesList.add(values);
						}
						// An empty file skips the save and refresh; the message below then reports
						// 0.
						if (!valuesList.isEmpty()) {
							DeviceUserDao.getInstance().saveDeviceUserHistories(
									valuesList);
							refresh();
						}

						// A message box indicating success.
						MessageBox box = new MessageBox(selectSH, SWT.NONE);
						// The number of lines read fills the message placeholder, header line
						// included, so a file of 12 lines reports 12.
						box.setMessage(dialogMsgResource.getMessage(
								"DeviceHistoryImportSuccess",
								new Object[] { valuesList.size() }));
						box.open();
					} catch (Exception e) {
						// Any exception while opening, reading or saving ends the import and is
						// reported through ApplicationExceptionHandler with the
						// ImportDeviceHistoryError key.
						e.printStackTrace();
						ApplicationExceptionHandler.handle(selectSH,
								new FMApplicationException(
										"ImportDeviceHistoryError"));
					} finally {
						// csvReader stays null if the file could not be opened, so it is closed
						// only when it was created.
						if (csvReader != null) {
							try {
								csvReader.close();
							} catch (IOException ex) {
								log.error("can not close reader");
							}
						}
					}
				}
			}
		});

		// export button
		Button exportButton = new Button(composite, SWT.NONE);
		exportButton.setText(dialogMsgResource.getMessage("Export"));
		exportButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// getDeviceUserHistories takes no serial number; sn is passed separately to
				// ExportViewDialog.
				List deviceUserHistories = DeviceUserDao.getInstance()
						.getDeviceUserHistories();

				new ExportViewDialog(selectSH, SWT.APPLICATION_MODAL,
						new ExportModelImpl(deviceUserHistories), true, sn)
						.open();
			}

		});

		// settings button
		Button settingsButton = new Button(composite, SWT.NONE);
		settingsButton.setText(dialogMsgResource.getMessage("Settings"));
		GridData settingsGD = new GridData();
		settingsGD.horizontalIndent = 130;
		settingsButton.setLayoutData(settingsGD);
		settingsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Unlike add, edit and delete, no refresh follows this dialog.
				new DeviceHistorySettingsDialog(selectSH,
						SWT.APPLICATION_MODAL).open();
			}

		});

		// cancel button
		Button exitButton = new Button(composite, SWT.NONE);
		exitButton.setText(dialogMsgResource.getMessage("Cancel"));
		GridData exitGD = new GridData();
		exitGD.horizontalIndent = 60;
		exitButton.setLayoutData(exitGD);
		exitButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Closing undoes nothing; each earlier action already made its DAO call.
				selectSH.close();
			}
		});

		// pack sizes the shell to its content, so the 600-pixel table and the button row set the
		// window size.
		selectSH.pack();
	}

	/**
	 * Each DAO row must be an Object[] of {id, time string, action string}. Time and action go
	 * into columns 0 and 1, and the id is kept as item data for edit and delete. An empty list
	 * leaves the table empty.
	 */
	private void populateTable() {
		// add table data
		List deviceUserHistoriesForSN = DeviceUserDao.getInstance()
				.getDeviceUserHistoriesForSN(sn);

		for (Object row : deviceUserHistoriesForSN) {
			Object[] rowStrings = (Object[]) row;

			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(0, (String) rowStrings[1]);
			item.setText(1, (String) rowStrings[2]);
			item.setData(rowStrings[0]);
		}
	}

	/**
	 * Clearing first keeps rows from being duplicated; the add, edit, delete and import paths call
	 * this after their change.
	 */
	private void refresh() {
		table.removeAll();
		populateTable();
	}
}
