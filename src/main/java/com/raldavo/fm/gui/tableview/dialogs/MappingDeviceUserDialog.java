package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.io.CSVFileViewer;
import com.raldavo.fm.io.DeviceUserCSVFileImporter;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.swtdesigner.SWTResourceManager;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog used to create the mapping between the FM2Database columns and the CSV
 * file columns. Dialog is launched after Importing a Device CSV file
 */

public class MappingDeviceUserDialog extends Dialog {
	/**
	 * Shared by every instance; all dialog text below is looked up here by message key.
	 */
	public static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	/** Number of columns that can be created for the device */

	final static int numDefinables = 4;

	/** Table name */
	private final static String TABLE = "DeviceUsers";

	/** Name of the CSV import file */
	private String fileName;

	protected Shell selectSH;
	/** Display this dialog is created under */
	protected Display display;

	/** Log the application messages */
	Logger log = Logger.getLogger("MappingDeviceUserDialog");

	/** Serial number combo box holding the CSV column location */
	private Combo serialNumberMapping;

	/** User Name combo box holding the CSV column location */
	private Combo userNameMapping;

	/** Device Type combo box holding the CSV column location */
	private Combo deviceTypeMapping;

	/** Device Satus combo box holding the CSV column location */
	private Combo deviceStatusMapping;

	/** Supervisor Name combo box holding the CSV column location */
	private Combo supervisorMapping;

	/** User Email combo box holding the CSV column location */
	private Combo userEmailMapping;

	/** Supervisor Email combo box holding the CSV column location */
	private Combo supervisorEmailMapping;

	/** Location combo box holding the CSV column location */
	private Combo locationMapping;

	/** array of four definable combo boxes */
	private Combo[] definableMappings;

	/** Combo box holding the starting row number */
	private Combo rowNumberCombo;

	/**
	 * Column defintions for the device users table
	 */

	private String columns[];

	/**
	 * Create the dialog.
	 * 
	 * @param parent
	 *            Parent shell
	 * @param style
	 *            Style bits for the dialog
	 * @param fileName
	 *            Path to the CSV file being imported
	 */

	public MappingDeviceUserDialog(Shell parent, int style, String fileName) {
		// The file is not opened here; it is read again each time the viewer or the import is
		// started.
		super(parent, style);
		this.fileName = fileName;
	}

	/**
	 * Add the column number the user entered in a combo box to the map of field
	 * names and column number.
	 * 
	 * @param columnMap
	 *            Map containing the name of columns in the database mapped with
	 *            location of column in the CSV file.
	 * @param columnName
	 *            string coontaining the column name in the database being
	 *            mapped.
	 * @param mapNumber
	 *            String representing the number typed in the combo box.
	 * @throws FMApplicationException
	 *             Exception thrown when the mapping in not valid.
	 */

	private void addColumnMap(Map<String, Integer> columnMap, String columnName, String mapNumber)
			throws FMApplicationException {
		try {
			// A blank entry means the column is not mapped, so it is left out of the map rather
			// than rejected.
			if (mapNumber != null && mapNumber.length() > 0) {
				// Text that is not a whole number, including values too large for an int such as
				// "99999999999", throws NumberFormatException. That is reported with the same
				// message as a non-positive number.
				Integer intValue = Integer.valueOf(mapNumber);
				validPositiveNumber(intValue, columnName);
				columnMap.put(columnName, intValue);
			}
		} catch (NumberFormatException e) {
			// The message argument is the translated column name, so the user sees the label shown
			// in the dialog.
			throw new FMApplicationException("PositiveIntegerMapping", Arrays
					.asList(DBTableMgr.translateColumnName(TABLE, columnName)).toArray());
		}
	}

	/**
	 * Method validates that a positive number was entered into the from. It is
	 * used to verify that the value set in the file to be imported is a valid
	 * one.
	 * 
	 * @param intValue
	 *            integer value of the string input by the user
	 * @param columnName
	 *            Database column being mapped
	 * @throws FMApplicationException
	 *             exception thrown when a non valid positive number is input
	 */

	private void validPositiveNumber(Integer intValue, String columnName) throws FMApplicationException {
		// CSV columns are numbered from 1, so 0 and negative numbers are rejected.
		if (intValue <= 0) {
			throw new FMApplicationException("PositiveIntegerMapping", Arrays
					.asList(DBTableMgr.translateColumnName(TABLE, columnName)).toArray());
		}
	}

	/**
	 * Add a combo entry to the composite. It is displayed with a label and is
	 * used to map a defined element with one of the possible 20 columns in the
	 * CSV file.
	 * 
	 * @param composite
	 *            Assembly created to hold the combo box
	 * @param fm2Field
	 *            Label for the combo box
	 * @return Combo box created with the possible entries listed.
	 */

	private Combo addMappingEntry(Composite composite, String fm2Field) {
		Label label = new Label(composite, SWT.NONE);
		label.setText(fm2Field);
		GridData labelGD = new GridData();
		labelGD.horizontalIndent = 10;
		label.setLayoutData(labelGD);
		// The combo is editable (no SWT.READ_ONLY), so the user may type text outside the listed
		// choices; addColumnMap validates whatever is entered.
		Combo combo = new Combo(composite, SWT.BORDER);
		GridData comboGD = new GridData(GridData.CENTER, GridData.CENTER, true, false);
		combo.setLayoutData(comboGD);
		// The empty first item lets the user leave a field unmapped.
		combo.add("");

		for (int i = 1; i <= 20; i++) {
			combo.add(String.valueOf(i));
		}
		return combo;
	}

	/**
	 * Create the contents of the dialog.
	 */

	protected void createContents() {
		// APPLICATION_MODAL blocks input to the other application windows while the mapping is
		// chosen.
		selectSH = new Shell(getParent().getShell(), SWT.NONE | SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText(dialogMessageResource.getMessage("MappingDeviceUserDialog.title"));

		Group composite = new Group(selectSH, SWT.NONE);
		GridData gd_composite = new GridData(GridData.CENTER, GridData.BEGINNING, true, true);
		composite.setLayoutData(gd_composite);
		GridLayout comp_gridLayout = new GridLayout();
		comp_gridLayout.marginTop = 5;
		comp_gridLayout.marginWidth = 3;
		// Two columns: each row holds a field label and its CSV column combo.
		comp_gridLayout.numColumns = 2;
		composite.setLayout(comp_gridLayout);

		Label fm2Label = new Label(composite, SWT.NONE);
		fm2Label.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		fm2Label.setAlignment(SWT.CENTER);
		fm2Label.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
		fm2Label.setText(dialogMessageResource.getMessage("MappingDeviceUserDialog.fm2Label"));

		Label csvLabel = new Label(composite, SWT.NONE);
		csvLabel.setAlignment(SWT.CENTER);
		GridData gd_csvLabel = new GridData(GridData.CENTER, GridData.BEGINNING, false, false);
		csvLabel.setLayoutData(gd_csvLabel);
		csvLabel.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
		csvLabel.setText(dialogMessageResource.getMessage("MappingDeviceUserDialog.CSVLabel"));

		try {
			columns = DBTableMgr.getTableColumnDefinitions(TABLE);
		} catch (IOException e) {
			log.warn("Unable to find table:" + TABLE, e);
		}
		if (columns != null) {

			// The columns indices used for these labels must match the keys used in
			// importDeviceUsers. Otherwise a mapping would be stored under a different column than
			// its label shows.
			serialNumberMapping = addMappingEntry(composite,
					DBTableMgr.translateColumnName(TABLE, columns[0]) + ":");

			userNameMapping = addMappingEntry(composite,
					DBTableMgr.translateColumnName(TABLE, columns[6]) + ":");

			deviceTypeMapping = addMappingEntry(composite,
					DBTableMgr.translateColumnName(TABLE, columns[8]) + ":");

			deviceStatusMapping = addMappingEntry(composite,
					DBTableMgr.translateColumnName(TABLE, columns[10]) + ":");

			supervisorMapping = addMappingEntry(composite,
					DBTableMgr.translateColumnName(TABLE, columns[12]) + ":");

			userEmailMapping = addMappingEntry(composite,
					DBTableMgr.translateColumnName(TABLE, columns[24]) + ":");

			supervisorEmailMapping = addMappingEntry(composite,
					DBTableMgr.translateColumnName(TABLE, columns[26]) + ":");

			locationMapping = addMappingEntry(composite,
					DBTableMgr.translateColumnName(TABLE, columns[14]) + ":");
		}
		// Add Combos for the definable mapping
		definableMappings = new Combo[numDefinables];
		// Uses the same indices as importDeviceUsers: 2 * (8 + i) for i = 0..3 gives columns 16,
		// 18, 20 and 22.
		for (Integer i = 0; columns != null && i < numDefinables; i++) {
			definableMappings[i] = addMappingEntry(composite,
					DBTableMgr.translateColumnName(TABLE, columns[2 * (8 + i)]));
		}

		Composite startingRow = new Composite(selectSH, SWT.NONE);
		GridLayout sRLayout = new GridLayout();
		sRLayout.numColumns = 2;
		sRLayout.marginWidth = 3;
		startingRow.setLayout(sRLayout);
		Label startingRowLabel = new Label(startingRow, SWT.NONE);

		GridData gridData = new GridData();
		gridData.horizontalIndent = 10;
		startingRowLabel.setLayoutData(gridData);

		startingRowLabel.setText(dialogMessageResource.getMessage("MappingDeviceUserDialog.startingRow"));
		rowNumberCombo = new Combo(startingRow, SWT.BORDER);
		for (int i = 1; i <= 10; i++) {
			rowNumberCombo.add(String.valueOf(i));
		}

		// Preselects "1", so the view and the import start at the first row unless the user
		// changes it.
		rowNumberCombo.select(0);
		Composite buttons = new Composite(selectSH, SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		buttons.setLayout(gridLayout);

		Button viewCSVButton = new Button(buttons, SWT.NONE);
		viewCSVButton.setText(dialogMessageResource.getMessage("MappingDeviceUserDialog.viewCSVFile"));
		viewCSVButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				viewCSVFile();
			}
		});

		Composite importButtons = new Composite(buttons, SWT.NONE);
		GridLayout importButtonsGD = new GridLayout();
		importButtonsGD.numColumns = 2;
		importButtons.setLayout(importButtonsGD);
		importButtons.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
		Button importButton = new Button(importButtons, SWT.NONE);
		importButton.setText(dialogMessageResource.getMessage("VerifyImport"));
		importButton.setEnabled(columns != null);
		importButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				importDeviceUsers();
			}
		});

		Button cancelButton = new Button(importButtons, SWT.NONE);
		GridData gridData_2 = new GridData();
		gridData_2.horizontalIndent = 5;
		cancelButton.setLayoutData(gridData_2);
		cancelButton.setText(dialogMessageResource.getMessage("Cancel"));
		// Packing here sizes the shell before open() reads its bounds to centre it.
		selectSH.pack();
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Disposing the shell ends the event loop in open(), which then returns.
				selectSH.dispose();
			}
		});
	}

	/**
	 * View the CSV file. A file viewer report is displayed to view the CSV
	 * contents of the file starting with a specified row.
	 */

	private void viewCSVFile() {

		try {
			// Only one CSV viewer may be open at a time; further clicks are ignored while one is
			// showing.
			if (!CSVFileViewerDialog.isOpen()) {
				Integer rowNumber = getRowNumber();
				Reader is = new FileReader(fileName);
				// Unboxed because the viewer takes a primitive row number.
				int rowNumberInt = rowNumber;
				CSVFileViewer viewer = new CSVFileViewer(is, rowNumberInt);
				CSVFileViewerDialog dialog = new CSVFileViewerDialog(selectSH, SWT.NONE, viewer.extractDataModel(), fileName,
						rowNumberInt);
				dialog.open();
			}
		} catch (FMApplicationException e1) {

			// Bad row number text is shown to the user and also logged.
			ApplicationExceptionHandler.handle(selectSH, e1);
			log.warn(e1);
		} catch (FileNotFoundException e) {

			log.error("file with the name:" + fileName + "can not be found");
		}

	}

	/**
	 * Import the Device Users into the Device Users Database.
	 */
	private void importDeviceUsers() {
		try {
			// Maps a DeviceUsers column name to its 1-based CSV column; unmapped fields have no
			// entry.
			Map<String, Integer> columnMap = new HashMap<String, Integer>();
			addColumnMap(columnMap, columns[0], serialNumberMapping.getText());
			addColumnMap(columnMap, columns[6], userNameMapping.getText());
			addColumnMap(columnMap, columns[8], deviceTypeMapping.getText());
			addColumnMap(columnMap, columns[10], deviceStatusMapping.getText());
			addColumnMap(columnMap, columns[12], supervisorMapping.getText());
			addColumnMap(columnMap, columns[14], locationMapping.getText());
			addColumnMap(columnMap, columns[24], userEmailMapping.getText());
			addColumnMap(columnMap, columns[26], supervisorEmailMapping.getText());
			// Starts at 8 so 2 * i gives columns 16, 18, 20 and 22, the same columns labelled in
			// createContents.
			int i = 8;
			for (Combo definableMapping : definableMappings) {
				addColumnMap(columnMap, columns[2 * i], definableMapping.getText());
				i++;
			}

			Reader is = null;

			try {
				is = new FileReader(fileName);
			} catch (FileNotFoundException e) {

				log.error("file with the name:" + fileName + "can not be found");
				MessageBox messageBox = new MessageBox(selectSH, SWT.ICON_ERROR | SWT.OK);
				messageBox.setText(dialogMessageResource.getMessage("MessageBox.FileNotFoundTitle"));
				messageBox.setMessage(dialogMessageResource.getMessage("MessageBox.FileNotFound"));
				messageBox.open();
				return;
			}

			try {
				// Read after the column mappings, so a bad mapping is reported before the row number
				// is checked.
				Integer rowNumber = getRowNumber();
				DeviceUserCSVFileImporter importer = new DeviceUserCSVFileImporter(is, columnMap, rowNumber);

				// The parsed data model is shown for confirmation; this dialog stays open underneath
				// it.
				ImportDeviceUserConfirmationDialog dialog = new ImportDeviceUserConfirmationDialog(selectSH, SWT.APPLICATION_MODAL,
						importer.extractDataModel());
				dialog.open();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					log.warn(e);
				}
			}
		} catch (FMApplicationException e) {

			// Any invalid mapping or row number stops the import and is shown in a message box.
			ApplicationExceptionHandler.handle(selectSH, e);
			log.warn(e);
		}
	}

	/**
	 * Get the row number entry. Convert the string entered in the combo box to
	 * an integer value.
	 * 
	 * @return Integer containing value entered in the combo box. If nothing is
	 *         present in the combo box a value or 1 is used as the default.
	 * @throws FMApplicationException
	 *             thrown if the value typed in by the user cannot be converted
	 *             to an integer.
	 */

	private Integer getRowNumber() throws FMApplicationException {
		Integer rowNumber = null;

		try {
			String rowNumberText = rowNumberCombo.getText().trim();
			// An empty or whitespace-only entry defaults to row 1.
			if (rowNumberText.length() == 0) {
				rowNumber = 1;
			} else {
				rowNumber = Integer.valueOf(rowNumberText);
			}
		} catch (NumberFormatException e) {

			// Thrown for text that is not an integer, including values outside the int range.
			throw new FMApplicationException("PositiveIntegerRowNumber");
		}
		return rowNumber;

	}

	/**
	 * Open the Dialog
	 */

	public Object open() {
		// Must run first: the shell and its packed size are needed to compute the position below.
		createContents();
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = selectSH.getBounds();

		// Centres the dialog on the parent. For example, a parent at x 100 and 800 wide with a
		// 400-wide dialog gives 100 + (800 - 400) / 2 = 300.
		int locationX = ((parentSize.width - mySize.width) / 2) + parentSize.x;
		int locationY = ((parentSize.height - mySize.height) / 2) + parentSize.y;

		selectSH.setLocation(new Point(locationX, locationY));
		selectSH.layout();

		selectSH.open();
		display = getParent().getDisplay();
		// Blocks the caller until the shell is disposed by Cancel or by the close box.
		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// No result is returned; the work is done through the import confirmation dialog.
		return null;
	}
}
