/*
 * Shows one row of the Results table in a modal SWT dialog, reached when a KTable cell's editor
 * (the nested CellEditorDialogAdapter) opens for a real data row. open() calls createContents,
 * which first copies every Results column value for the row into intName2val. It then builds tabs
 * whose label/text pairs and inlet tables read only from that map, so the map must be filled
 * before any helper runs. Buttons generate a certificate from rowList, let admins edit certificate
 * settings, and save test notes both to the database and into rowList. When the dialog closes, the
 * adapter reinstalls the table model and refreshes the data page.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.dao.SystemDao;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.gui.datapages.DeviceDBTableViewDataPage;
import com.raldavo.fm.gui.sidebar.dialogs.CertificateEditDialog;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.io.Certificate;
import com.raldavo.fm.io.CertificateSettings;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * This dialog shows the details of a specific Test/Result.
 */
public class ResultDetails extends Dialog {

	protected Object result;

	Logger log = Logger.getLogger("ResultDetails");

	protected Shell shell;

	private static ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();

	private static ResourceLocator databaseMessageResource = MessageResourceFactory
			.getDatabaseMessageResource();

	/**
	 * Table name used both to fetch the column names that fill intName2val and to translate
	 * internal column names into label captions.
	 */
	private static final String table = "Results";

	DatabaseTableModel model;

	/**
	 * KTable row index; every content-provider lookup uses row - 1, so row 1 reads provider row 0.
	 */
	int row;

	/**
	 * Internal column name to display string for the current row, rebuilt by each createContents
	 * call, with null values stored as an empty string.
	 */
	Map<String, String> intName2val;

	/**
	 * Raw values of the current row handed to Certificate; the Save notes handler writes the new
	 * note into it at the TestNotes position.
	 */
	List<String> rowList;

	public ResultDetails(Shell parent, int style, int row,
			DatabaseTableModel model) {
		super(parent, style);

		this.row = row;
		this.model = model;
		// The provider is zero-based while row comes from the KTable, hence the shift by one.
		rowList = model.getContentProvider().getContentAt(row - 1);
		log.info("Test/Result details for row:" + row);
	}

	public ResultDetails(Shell parent, int row, DatabaseTableModel model) {
		// Convenience form that always uses SWT.NONE as the dialog style.
		this(parent, SWT.NONE, row, model); // this(x, x, ) constructor must be the
		// first entry in the new constructor
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public Object open() {
		// createContents returns before creating the shell when column names cannot be read, so a
		// null shell means nothing is shown and result is returned at once.
		createContents();
		if (shell == null)
			return result;

		shell.open();
		// Packing sizes the shell to its contents; this must precede reading its bounds so the
		// centering below uses the real size.
		shell.pack();

		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = shell.getBounds();

		// Centers the dialog over the parent, e.g. parent x=100, width=800 and dialog width=400
		// give (800-400)/2+100 = 300.
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		shell.setLocation(new Point(locationX, locationY));
		shell.layout();

		Display display = getParent().getDisplay();
		// Runs a local event loop until the shell is disposed, so open() blocks its caller until
		// Close or the window trim ends the dialog.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		// Fresh map per call so values from a previous build cannot leak into this one.
		intName2val = new HashMap<String, String>();

		String[] tableColumnNames;
		try {
			tableColumnNames = DBTableMgr.getTableColumnNames(table);
		} catch (IOException e) {
			// Logs and leaves shell null; open() then returns without showing anything.
			log.warn("unable to read table columns");
			return;
		}
		for (String tableColumn : tableColumnNames) {
			String value = model.getContentProvider().getContentAt(tableColumn,
					row - 1);

			// Null column values become "" so labels show blank and later length checks in
			// createLabelText have a string to work on.
			if (value == null)
				value = "";
			intName2val.put(tableColumn, value);
		}

		String sn = intName2val.get("SerialNumber");
		String testType = intName2val.get("Test");
		// Application-modal, so the rest of the application is blocked while the details are
		// shown.
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(dialogMessageResource.getMessage("ResultDetailTitle",
				new String[] { testType, sn }));

		// button row
		Composite buttons = new Composite(shell, SWT.NONE);
		GridData buttonsGD = new GridData(SWT.FILL, GridData.CENTER, false, false);
		buttons.setLayoutData(buttonsGD);
		GridLayout buttonsGL = new GridLayout();
		// Three columns so Close, Certificate and the customize button sit on one row.
		buttonsGL.numColumns = 3;
		buttons.setLayout(buttonsGL);

		Button closeButton = new Button(buttons, SWT.NONE);
		GridData closeButtonGD = new GridData();
		closeButtonGD.horizontalIndent = 200;
		closeButton.setLayoutData(closeButtonGD);
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		closeButton.setText(dialogMessageResource.getMessage("Close"));

		Button certificateButton = new Button(buttons, SWT.NONE);
		certificateButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The certificate is built from the raw row list; it is shown only when PDF
				// generation reports success.
				Certificate cert = new Certificate(rowList);
				if (cert.generatePDF())
					cert.display();
			}
		});
		certificateButton.setText(dialogMessageResource.getMessage("Certificate"));

		Button customizeCertificateButton = new Button(buttons, SWT.NONE);
		GridData customizeGD = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		customizeGD.horizontalIndent = 50;
		customizeCertificateButton.setLayoutData(customizeGD);
		customizeCertificateButton
				.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// load certificate settings
						String testType = intName2val.get("Test");
						// Any test whose displayed text is not the localized "Calibration" message
						// is treated as type "B", including an empty value.
						if (testType.equals(dialogMessageResource
								.getMessage("Calibration")))
							testType = "C";
						else
							testType = "B";

						// The device ID is derived from the displayed DeviceType text and,
						// together with the test type, selects which settings are loaded.
						int deviceID = Devices
								.getID(intName2val.get("DeviceType"));

						CertificateSettings settings = new CertificateSettings(
								deviceID, testType);
						// A failed read is only logged; the editor still opens with the settings
						// object as it stands.
						boolean result = settings.read();
						if (!result)
							log.warn("unable to read settings for "
									+ Devices.getText(deviceID) + " test:"
									+ testType);

						CertificateEditDialog certificateEditor = new CertificateEditDialog(
								shell, SWT.APPLICATION_MODAL);
						certificateEditor.setModelRow(model, row);
						certificateEditor.open(settings);
					}
				});
		customizeCertificateButton.setText(dialogMessageResource
				.getMessage("CertificateCustomization"));
		// customize certification
		if (SecurityModel.getInstance().isAdminAuthenticated()) {
			customizeCertificateButton.setVisible(true);
		} else {
			customizeCertificateButton.setVisible(false);
		}

		buttons.pack();

		Label sep1 = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		// The shell has no layout set, so the separator and tab folder are positioned by absolute
		// bounds below the button row.
		sep1.setBounds(-3, 26, 574, 11);
		sep1.pack();

		CTabFolder tabFolder = new CTabFolder(shell, SWT.NONE);
		tabFolder.setBounds(-2, 36, 574, 269);

		// Results/Status Tab Item
		CTabItem statusTabItem = new CTabItem(tabFolder, SWT.NONE);
		statusTabItem.setText(dialogMessageResource.getMessage("Status"));

		Composite statusComposite = new Composite(tabFolder, SWT.NONE);
		GridLayout statusGL = new GridLayout();
		statusGL.numColumns = 2;
		statusComposite.setLayout(statusGL);
		statusTabItem.setControl(statusComposite);

		Group resultsGroup = new Group(statusComposite, SWT.NONE);
		resultsGroup.setText(dialogMessageResource.getMessage("ResultsInfo"));
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.widthHint = 203;
		resultsGroup.setLayoutData(gridData);
		GridLayout resultsGridLayout = new GridLayout();
		resultsGridLayout.numColumns = 2;
		resultsGroup.setLayout(resultsGridLayout);

		createLabelText(resultsGroup, "TestDateTime");
		createLabelText(resultsGroup, "Test");
		Text resultText = createLabelText(resultsGroup, "TestResult");
		// The result field turns green only on an exact match with the localized "Pass" text; any
		// other value, including empty, turns red.
		if (resultText.getText().equals(
				databaseMessageResource.getMessage("Pass")))
			resultText.setBackground(Display.getCurrent().getSystemColor(
					SWT.COLOR_GREEN));
		else
			resultText.setBackground(Display.getCurrent().getSystemColor(
					SWT.COLOR_RED));

		// Logs both strings with a trailing period so stray whitespace in either is visible when
		// the colour is wrong.
		log.debug("test result:" + resultText.getText() + ", pass:"
				+ databaseMessageResource.getMessage("Pass") + ".");

		Label separator2 = new Label(resultsGroup, SWT.HORIZONTAL
				| SWT.SEPARATOR);
		GridData separatorGridData = new GridData(SWT.FILL, GridData.CENTER, false,
				false, 2, 1);
		separatorGridData.verticalIndent = 2;
		separator2.setLayoutData(separatorGridData);

		createLabelText(resultsGroup, "ReprogramStatus");

		createLabelText(resultsGroup, "AudioSensors");
		createLabelText(resultsGroup, "VideoSensors");

		Label separator3 = new Label(resultsGroup, SWT.HORIZONTAL
				| SWT.SEPARATOR);
		GridData separator3GridData = new GridData(SWT.FILL, GridData.CENTER, false,
				false, 2, 1);
		separator3GridData.widthHint = 53;
		separator3.setLayoutData(separator3GridData);

		createLabelText(resultsGroup, "SerialNumber");
		createLabelText(resultsGroup, "DeviceUser");

		Group settingsGroup = new Group(statusComposite, SWT.NONE);
		settingsGroup.setText(dialogMessageResource.getMessage("SettingsStatus"));
		GridData settingsGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		settingsGridData.widthHint = 236;
		settingsGroup.setLayoutData(settingsGridData);
		GridLayout settingsGridLayout = new GridLayout();
		settingsGridLayout.numColumns = 2;
		settingsGroup.setLayout(settingsGridLayout);

		// The "Minutes" key is localized and appended only when the period value is non-empty.
		createLabelText(settingsGroup, "STELPeriod", "Minutes");
		createLabelText(settingsGroup, "H2SSTELPeriod", "Minutes");
		createLabelText(settingsGroup, "COSSTELPeriod", "Minutes");

		Label settingsSeparator = new Label(settingsGroup, SWT.HORIZONTAL
				| SWT.SEPARATOR);
		GridData settingsSeparatorGridData = new GridData(SWT.FILL, GridData.CENTER,
				false, false, 2, 1);
		settingsSeparatorGridData.verticalIndent = 2;
		settingsSeparator.setLayoutData(settingsSeparatorGridData);

		createLabelText(settingsGroup, "LastCal");
		createLabelText(settingsGroup, "NextCal");
		createLabelText(settingsGroup, "LastBump");
		createLabelText(settingsGroup, "NextBump");

		// Sensors Tab
		CTabItem sensorsTabItem = new CTabItem(tabFolder, SWT.NONE);
		sensorsTabItem.setText(dialogMessageResource.getMessage("Sensors"));
		Composite sensorsComposite = new Composite(tabFolder, SWT.NONE);
		sensorsTabItem.setControl(sensorsComposite);

		FillLayout sensorsFL = new FillLayout(SWT.VERTICAL);
		sensorsFL.marginHeight = 15;
		sensorsComposite.setLayout(sensorsFL);

		// internal column names for sensor 1; "1" is replaced per sensor row
		String[] internalSensorItems = new String[] { "Sensor1Type",
				"Sensor1Result", "Sensor1ZeroStatus", "Sensor1LowAlarm",
				"Sensor1HighAlarm", "Sensor1TWAAlarm", "Sensor1STELAlarm",
				"Sensor1FinalReading" };
		// Resource keys for the column headers; positions must match internalSensorItems, since
		// createDetailsTable pairs the arrays by index.
		String[] internalSensorDisplays = new String[] { "Type", "Result",
				"ZeroStatus", "LowAlarm", "HighAlarm", "TWAAlarm",
				"STELAlarm", "FinalReading" };

		// Builds a five-row table, one row per sensor slot, from the sensor column names.
		createDetailsTable(sensorsComposite, internalSensorItems,
				internalSensorDisplays);

		// Dock Tab
		CTabItem dockTabItem = new CTabItem(tabFolder, SWT.NONE);
		dockTabItem.setText(dialogMessageResource.getMessage("Dock"));

		Composite dockComposite = new Composite(tabFolder, SWT.NONE);
		dockComposite.setLayout(new GridLayout());
		dockTabItem.setControl(dockComposite);

		Group dockGroup = new Group(dockComposite, SWT.NONE);
		dockGroup.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
		GridLayout dockGroupLayout = new GridLayout();
		dockGroupLayout.numColumns = 5;
		// Five columns hold label, text, spacer, label, text, placing serial number and location
		// on one row.
		dockGroup.setLayout(dockGroupLayout);

		createLabelText(dockGroup, "MDSerialNumber");
		// Blank label fills the middle grid cell as horizontal spacing between the two pairs.
		Label dockSpacerLabel = new Label(dockGroup, SWT.NONE);
		dockSpacerLabel.setText("     ");
		createLabelText(dockGroup, "MDLocation");

		String[] internalInletItems = new String[] { "Inlet1Used",
				"Inlet1Type", "Inlet1Concentration", "Inlet1Notes" };
		String[] internalInletItemsDisplays = new String[] {"Used", "Type", "Concentration", "Notes" };
		// Same five-row table builder, here for the dock inlets, with "1" replaced by each inlet
		// number.
		createDetailsTable(dockComposite, internalInletItems,
				internalInletItemsDisplays);

		// Device Tab.
		CTabItem deviceTabItem = new CTabItem(tabFolder, SWT.NONE);
		deviceTabItem.setText(dialogMessageResource.getMessage("Device"));

		Composite deviceComposite = new Composite(tabFolder, SWT.NONE);
		GridLayout deviceGridLayout = new GridLayout();
		deviceGridLayout.numColumns = 2;
		deviceComposite.setLayout(deviceGridLayout);
		deviceTabItem.setControl(deviceComposite);

		// Device Info Area
		Group deviceGroup = new Group(deviceComposite, SWT.NONE);
		deviceGroup.setText(dialogMessageResource.getMessage("Device"));
		GridData deviceGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		deviceGroup.setLayoutData(deviceGridData);
		GridLayout deviceGroupGridLayout = new GridLayout();
		deviceGroupGridLayout.numColumns = 2;
		deviceGroup.setLayout(deviceGroupGridLayout);

		createLabelText(deviceGroup, "DeviceType");
		createLabelText(deviceGroup, "Supervisor");
		createLabelText(deviceGroup, "DeviceStatus");
		createLabelText(deviceGroup, "Location");
		createLabelText(deviceGroup, "UserEmail");
		createLabelText(deviceGroup, "SupervisorEmail");

		// User defined fields area
		Group definableFieldsGroup = new Group(deviceComposite, SWT.NONE);
		definableFieldsGroup.setText(dialogMessageResource
				.getMessage("DefinableFields"));
		GridData definableFieldsGridData = new GridData(SWT.FILL, SWT.FILL,
				true, false);
		definableFieldsGroup.setLayoutData(definableFieldsGridData);
		GridLayout definableFieldsGridLayout = new GridLayout();
		definableFieldsGridLayout.numColumns = 2;
		definableFieldsGroup.setLayout(definableFieldsGridLayout);

		createLabelText(definableFieldsGroup, "Definable1");

		createLabelText(definableFieldsGroup, "Definable2");

		createLabelText(definableFieldsGroup, "Definable3");

		createLabelText(definableFieldsGroup, "Definable4");

		// serial numbers group
		Group snGroup = new Group(deviceComposite, SWT.NONE);
		snGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		GridLayout snGridLayout = new GridLayout();
		snGridLayout.numColumns = 2;
		snGroup.setLayout(snGridLayout);

		// Serial number and user appear again here, read from the same map values as on the Status
		// tab.
		createLabelText(snGroup, "SerialNumber");
		createLabelText(snGroup, "DeviceUser");

		// Miscellaneous fields area
		Group miscellaneousGroup = new Group(deviceComposite, SWT.NONE);
		miscellaneousGroup.setText(dialogMessageResource
				.getMessage("Miscellaneous"));
		miscellaneousGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				false, false));
		GridLayout miscGridLayout = new GridLayout();
		miscGridLayout.numColumns = 2;
		miscellaneousGroup.setLayout(miscGridLayout);

		createLabelText(miscellaneousGroup, "PumpEnabled");
		createLabelText(miscellaneousGroup, "DataLogInterval", "Seconds");
		
		//Test Notes tab
		CTabItem testNotesTabItem = new CTabItem(tabFolder, SWT.NONE);
		testNotesTabItem.setText(dialogMessageResource.getMessage("TestNote"));
		
		Composite testNotesComposite = new Composite(tabFolder, SWT.NONE);
		GridLayout notesLayout = new GridLayout();
		notesLayout.numColumns = 3;
		testNotesComposite.setLayout(notesLayout);
		testNotesTabItem.setControl(testNotesComposite);
		
		Label notesLabel = new Label(testNotesComposite, SWT.NONE);
		notesLabel.setText(dialogMessageResource.getMessage("TestNote")+":");
		
		final Text testNotes = new Text(testNotesComposite, SWT.BORDER);
		testNotes.setLayoutData(new GridData(200,SWT.DEFAULT));
		// Caps the note at 100 characters typed into the field.
		testNotes.setTextLimit(100);
		// Read straight from the provider rather than intName2val, with null shown as empty.
		String notes = model.getContentProvider().getContentAt("TestNotes", row - 1);
		if (notes == null) {notes = "";}
		testNotes.setText(notes);
		
		Button saveNotesButton = new Button(testNotesComposite,SWT.NONE);
		saveNotesButton.setText(dialogMessageResource.getMessage("Save"));
		saveNotesButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					// The DAO gets the current text and the row's model values at columns 1 and 0
					// as its first two arguments.
					SystemDao dao = new SystemDao(null);
					String newNotes = testNotes.getText();
					dao.setIntellidoXTestNotesForSerialNumberAndTestTime(model.getContentAt(1, row), model.getContentAt(0, row), newNotes);
					// The SQL column names are matched in upper case; Locale.US keeps the
					// conversion independent of the default locale. TestNotes must be among those
					// names for the index to be valid.
					rowList.set(model.getContentProvider().getSqlColumnNames().indexOf("TestNotes".toUpperCase(Locale.US)), newNotes);
					MessageBox mb = new MessageBox(shell,SWT.OK);
					mb.setMessage(dialogMessageResource.getMessage("SuccessfullySavedTestNotes"));
					mb.open();
				}
		});
		
		// Opens on the Status tab, the first one created.
		tabFolder.setSelection(0);
		tabFolder.pack();
	} /* end create contents */

	/**
	 * Adds an "Inlet" number column plus one column per internal name, headed by the localized
	 * display keys, then fills five rows. For row n, each name has its "1" replaced by n, e.g. row
	 * 3 turns "Sensor1Result" into "Sensor3Result". Names missing from intName2val show as empty
	 * cells.
	 */
	private void createDetailsTable(Composite composite,
			String[] internalColNames, String[] internalSensorDisplays) {
		Table tbl = new Table(composite, SWT.BORDER);
		tbl.setBackground(Display.getCurrent().getSystemColor(
				SWT.COLOR_WIDGET_BACKGROUND));

		tbl.setLinesVisible(false);
		tbl.setHeaderVisible(true);

		TableColumn inletNumberTC = new TableColumn(tbl, SWT.NULL);
		inletNumberTC.setText(dialogMessageResource.getMessage("Inlet"));
		inletNumberTC.setResizable(false);

		for (int colNum = 0; colNum < internalColNames.length; colNum++) {
			TableColumn currentCol = new TableColumn(tbl, SWT.NULL);
			currentCol.setText(dialogMessageResource
					.getMessage(internalSensorDisplays[colNum]));
			currentCol.setResizable(false);
		}

		// The row count is fixed at five regardless of how many of those columns exist.
		for (int inletNum = 1; inletNum <= 5; inletNum++) {
			TableItem currentTI = new TableItem(tbl, SWT.NULL);
			currentTI.setText(0, "" + inletNum);
			for (int column = 0; column < internalColNames.length; column++) {
				String value = intName2val.get(internalColNames[column]
						.replace("1", "" + inletNum));
				if (value == null)
					value = "";
				// Shifted by one because cell 0 holds the inlet number.
				currentTI.setText(column + 1, value);
			}
		}

		// Uses <= because the table has one more column than internalColNames: the leading inlet
		// column.
		for (int colNum = 0; colNum <= internalColNames.length; colNum++)
			tbl.getColumn(colNum).pack();

		tbl.setSize(tbl.computeSize(SWT.DEFAULT, SWT.DEFAULT));

	}

	/**
	 * Shorthand for a label/text pair with no unit suffix.
	 */
	private Text createLabelText(Composite composite, String internalItemName) {
		return createLabelText(composite, internalItemName, "");
	}

	/**
	 * Adds a caption from DBTableMgr.translateColumnName and a read-only text holding the value
	 * from intName2val. A non-empty suffix is treated as a message key and localized first. The
	 * returned Text lets callers restyle it, as done for the result colour.
	 */
	private Text createLabelText(Composite composite, String internalItemName, String suffix) {
		if ((suffix != null) && (suffix.length() > 0))
			suffix = dialogMessageResource.getMessage(suffix);
		
		Label label = new Label(composite, SWT.NONE);
		Text text = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		String displayName = DBTableMgr.translateColumnName(table,
				internalItemName);
		label.setText(displayName + ":");

		String value = intName2val.get(internalItemName);
		// Adds the unit only to non-empty values, e.g. "15" becomes "15 " plus the localized
		// "Minutes", while "" stays blank.
		if (value.length() > 0 && suffix.length() > 0) {
			value = value + " " + suffix;
		}
		text.setText(value);

		return text;
	}

	/**
	 * A KTable cell editor that edits nothing in place; opening it shows ResultDetails for the
	 * clicked row instead.
	 */
	public static class CellEditorDialogAdapter extends KTableCellEditor {
		protected DatabaseContentProvider contentProvider;

		public CellEditorDialogAdapter(DatabaseContentProvider content) {
			contentProvider = content;
		}

		@Override
		public void open(KTable table, int col, int row, Rectangle rect) {

			m_Table = table;
			m_Model = table.getModel();
			m_Rect = rect;
			m_Row = row;
			m_Col = col;

			// Header row -1 and the model's extra blank row get no dialog; the editor state is
			// cleared instead.
			if (row != -1
					&& !((DatabaseTableModel) table.getModel())
							.isExtraBlankRow(new int[] { row })) {
				new ResultDetails(table.getShell(), SWT.NONE, m_Row,
						(DatabaseTableModel) m_Model).open();

				// Runs after the dialog has closed because ResultDetails.open blocks; it
				// reinstalls the model and refreshes the data page, which must be a
				// DeviceDBTableViewDataPage for the cast to succeed.
				table.setModel(m_Model);
				((DeviceDBTableViewDataPage) ((DatabaseTableModel) m_Model)
						.getDataPage()).updateDataPage();
			} else {
				m_Model = null;
				m_Row = 0;
			}
		}

		/**
		 * Left empty since there is no in-cell control to move.
		 */
		public void setBounds(Rectangle rect) {
		}

		/**
		 * Left empty because values are changed through the dialog, not through this editor.
		 */
		public void setContent(Object content) {
		}

		/**
		 * Returns null because this editor builds no in-cell control.
		 */
		protected Control createControl() {
			return null;
		}

	};
}
