/*
 * Shows one IntellidoX test result in a modal SWT dialog. The result arrives as a map from
 * upper-case column names to string values, and the dialog spreads it over tabs for status,
 * sensors, dock, device and test notes. open() builds the widgets through createContents, centres
 * the shell over its parent, and then runs its own event loop until the shell is disposed. Every
 * field and table cell reads the shared map by upper-cased item name. Saving notes writes to the
 * database through SystemDao and updates that same map. The nested CellEditorDialogAdapter opens
 * this dialog for a clicked KTable row and refreshes the data page afterwards.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.dao.SystemDao;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.gui.datapages.DeviceDBTableViewDataPage;
import com.raldavo.fm.gui.sidebar.dialogs.CertificateEditDialog;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.io.CertificateSettings;
import com.raldavo.fm.io.IntellidoXCertificate;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;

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

public class IntellidoXResultDetails extends Dialog {
	protected Object result;

	Logger log = Logger.getLogger("IntellidoXResultDetails");
	protected Shell shell;

	DatabaseTableModel model;
	
	/**
	 * Supplies the dialog's localized labels, titles and button texts.
	 */
	private static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	/**
	 * Supplies the localized stored values that the code compares against ("BumpTest",
	 * "Calibration", "Pass"), so those comparisons depend on the same locale as the data.
	 */
	private static ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();
	/**
	 * Passed to DBTableMgr.translateColumnName so that each internal item name gets the display
	 * label of its column.
	 */
	private static final String table = "IntellidoXTestResults";
	/**
	 * Only the third constructor sets this; the others leave it 0. It is handed, with model, to
	 * CertificateEditDialog.setModelRow.
	 */
	int row; // database row selected
	
	/**
	 * Holds the caller's map by reference, so when notes are saved and TESTNOTES is put here, the
	 * caller's map changes too.
	 */
	Map<String, String> intName2val;


	/**
	 * Leaves model null and row 0, so a certificate editor opened from this dialog receives a null
	 * model. The log line therefore always prints row 0.
	 */
	public IntellidoXResultDetails(Shell parent, int style, Map<String, String> nameValueMap) {
		super(parent, style);
		intName2val = nameValueMap;
		
		log.info("IntellidoX Test/Result details for row:" + row);
	}
	/**
	 * Sets the model but leaves row at its default of 0.
	 */
	public IntellidoXResultDetails(Shell parent, int style, Map<String, String> nameValueMap, DatabaseTableModel m) {
		super(parent, style);
		intName2val = nameValueMap;
		model = m;
		
		log.info("IntellidoX Test/Result details for row:" + row);
	}
	/**
	 * The only constructor that records the selected database row.
	 */
	public IntellidoXResultDetails(Shell parent, int style, int row, Map<String, String> nameValueMap,
			DatabaseTableModel m ) {
		super(parent, style);
		intName2val = nameValueMap;
		this.row = row;
		model = m;
		
		log.info("IntellidoX Test/Result details for row:" + row);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// Must run first, because it is what creates the shell used below.
		createContents();
		shell.open();
		// Packing after opening sizes the shell to its contents, so the bounds read next are the
		// packed size used for centring.
		shell.pack();
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = shell.getBounds();
		int locationX, locationY;
		// Centres the dialog over the parent. For a parent at x=100 with width 800 and a dialog
		// 400 wide: (800-400)/2+100 = 300. The result goes below the parent's origin when the
		// dialog is larger than the parent.
		locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
		shell.setLocation(new Point(locationX, locationY));
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until the shell is disposed, either by the Close button or by the
		// window trim. Code after open() therefore runs only after the dialog has closed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog.
	 */
	protected void createContents(){
		// sn and testType feed the title. When an admin is authenticated, testType must be
		// non-null, because equals is called on it below.
		String sn = intName2val.get("SERIALNUMBER");
		String testType = intName2val.get("TEST");

		shell = new Shell(getParent(),
					SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		shell.setText(dialogMessageResource.getMessage( "ResultDetailTitle", new String[]{testType,sn}));
		shell.setLayout(new GridLayout());
		
		// The button row has three columns: Close, Certificate, and the optional customize button.
		Composite buttons=new Composite(shell, SWT.NONE);
		GridData buttonsGD= new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		buttons.setLayoutData(buttonsGD);
		GridLayout buttonsGL=new GridLayout();
		buttonsGL.numColumns=3;
		buttons.setLayout(buttonsGL);
		
		Button closeButton = new Button(buttons, SWT.NONE);
		GridData closeButtonGD=new GridData();
		closeButtonGD.horizontalIndent=200;
		closeButton.setLayoutData(closeButtonGD);
		closeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		closeButton.setText(dialogMessageResource.getMessage("Close"));
		
		Button certificateButton = new Button(buttons, SWT.NONE);
		certificateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The certificate is built from the current map, so notes saved earlier in this
				// dialog are included. It is displayed only when PDF generation reports success.
				IntellidoXCertificate cert = new IntellidoXCertificate(intName2val);
				if (cert.generatePDF()) {
					cert.display();
				}
			}
		});
		certificateButton.setText(dialogMessageResource.getMessage("Certificate"));

		// Customize Certificate Button
		if (SecurityModel.getInstance().isAdminAuthenticated()) {
			// The device ID is resolved from the DEVICETYPE value and captured by the customize
			// button's listener to pick the CertificateSettings.
			int deviceID = Devices.getID (intName2val.get("DEVICETYPE"));
			
			Button customizeCertificateButton = null;
			// Only bump tests and calibrations get the customize button; any other test type shows
			// just Close and Certificate.
			if (testType.equals(databaseMessageResource.getMessage("BumpTest")) ||
				testType.equals(databaseMessageResource.getMessage("Calibration"))
			){
				customizeCertificateButton = customizeCertButton(buttons, deviceID);
				customizeCertificateButton.setVisible(true);
			}
		}

		buttons.pack();
		
		CTabFolder tabFolder = new CTabFolder(shell, SWT.NONE);
		tabFolder.setBounds(-2, 36, 574, 269);

		{
			CTabItem statusTabItem = new CTabItem(tabFolder, SWT.NONE);
			statusTabItem.setText(dialogMessageResource.getMessage("Status"));
	
			Composite statusComposite = new Composite(tabFolder, SWT.NONE);
			GridLayout gridLayout_2 = new GridLayout();
			gridLayout_2.numColumns = 2;
			statusComposite.setLayout(gridLayout_2);
			statusTabItem.setControl(statusComposite);
	
			Group resultsGroup = new Group(statusComposite, SWT.NONE);	
			resultsGroup.setText(dialogMessageResource.getMessage("ResultsInfo"));
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
			gridData.widthHint = 203;
			resultsGroup.setLayoutData(gridData);
			GridLayout gridLayout_1 = new GridLayout();
			gridLayout_1.numColumns = 2;
			resultsGroup.setLayout(gridLayout_1);

			// Each call adds a label and a read-only text box, filling both columns of the
			// two-column group.
			createLabelText(resultsGroup, "TestDateTime");
			createLabelText(resultsGroup, "Test");
			Text text2 = createLabelText(resultsGroup, "TestResult");
			// Green only when the value exactly equals the localized "Pass". A missing, empty or
			// any other value turns the box red.
			if (text2.getText().equals(databaseMessageResource.getMessage("Pass"))) {
				text2.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GREEN));
			} else {
				text2.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
			}

			Label separator_2 = new Label(resultsGroup, SWT.SEPARATOR | SWT.HORIZONTAL);
			// Spans both grid columns, so the separator runs across the label and text columns.
			GridData gridData_2 = new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1);
			gridData_2.verticalIndent = 2;
			separator_2.setLayoutData(gridData_2);

			createLabelText(resultsGroup, "ReprogramStatus");

			createLabelText(resultsGroup, "AudioSensors");
			createLabelText(resultsGroup, "VideoSensors");
			createLabelText(resultsGroup, "ViberatorResult");
			createLabelText(resultsGroup, "IntelliflashResult");

			Group settingsGroup = new Group(statusComposite, SWT.NONE);
			settingsGroup.setText(dialogMessageResource.getMessage("SettingsStatus"));
			GridData gridData_1 = new GridData(SWT.FILL, SWT.FILL, true, true);
			gridData_1.widthHint = 236;
			settingsGroup.setLayoutData(gridData_1);
			GridLayout gridLayout_2_1 = new GridLayout();
			gridLayout_2_1.numColumns = 2;
			settingsGroup.setLayout(gridLayout_2_1);

			createLabelText(settingsGroup, "SerialNumber");
			createLabelText(settingsGroup, "DeviceUser");

			Label label_1 = new Label(settingsGroup, SWT.SEPARATOR | SWT.HORIZONTAL);
			GridData gridData_3 = new GridData(GridData.FILL, GridData.CENTER, false,
					false, 2, 1);
			gridData_3.verticalIndent = 2;
			label_1.setLayoutData(gridData_3);

			createLabelText(settingsGroup, "LastCal");
			createLabelText(settingsGroup, "NextCal");
			createLabelText(settingsGroup, "LastBump");
			createLabelText(settingsGroup, "NextBump");
		}

		{
			CTabItem sensorsTabItem = new CTabItem(tabFolder, SWT.NONE);
			sensorsTabItem.setText(dialogMessageResource.getMessage("Sensors"));
			Composite sensorsComposite = new Composite(tabFolder, SWT.NONE);
			sensorsTabItem.setControl(sensorsComposite);
			FillLayout sensorsFL = new FillLayout(SWT.VERTICAL);
			sensorsFL.marginHeight = 15;
			sensorsComposite.setLayout(sensorsFL);
			// Each "1" is a placeholder that createDetailsTable replaces with the row number. For
			// example, Sensor1Result becomes key SENSOR3RESULT for row 3.
			String[] internalSensorItems = { "Sensor1Type",
					"Sensor1Result",
					"Sensor1LowerTestLimit", "Sensor1UpperTestLimit",
					"Sensor1LowAlarm", "Sensor1HighAlarm",
					"Sensor1TWAAlarm", "Sensor1STELAlarm",
					"Sensor1FinalReading"};
			String[] internalSensorDisplays = { "Type",
					"Result",
					"LowerTestLimit", "UpperTestLimit",
					"LowAlarm", "HighAlarm",
					"TWAAlarm", "STELAlarm",
					"FinalReading" };
			// "Sensor" is passed unlocalized and never equals the localized Inlet text, so this
			// table gets the default six rows.
			createDetailsTable(sensorsComposite, internalSensorItems, internalSensorDisplays, "Sensor");
		}

		{
			CTabItem dockTabItem = new CTabItem(tabFolder, SWT.NONE);
			dockTabItem.setText(dialogMessageResource.getMessage("Dock"));
			Composite dockComposite = new Composite(tabFolder, SWT.NONE);
			dockComposite.setLayout(new GridLayout());
			dockTabItem.setControl(dockComposite);
	
			Group dockGroup = new Group(dockComposite, SWT.NONE);
			dockGroup.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));

			GridLayout dockGroupLayout = new GridLayout();
			// Five columns hold label, text, spacer, label, text, which keeps serial number and
			// location on one line.
			dockGroupLayout.numColumns = 5;
			dockGroup.setLayout(dockGroupLayout);

			createLabelText(dockGroup, "MDSerialNumber");
			Label dockSpacerLabel = new Label(dockGroup, SWT.NONE);
			dockSpacerLabel.setText("     ");
			createLabelText(dockGroup, "MDLocation");
			
			String[] internalInletItems = { "Inlet1Used", "Inlet1Type",
					"Inlet1Concentration", "Inlet1Notes" };
			String[] internalInletItemsDisplays = { "Used", "Type",
				"Concentration", "Notes" };
			// The localized Inlet text serves both as the first column header and as the marker
			// that limits the table to four rows.
			createDetailsTable(dockComposite, internalInletItems, internalInletItemsDisplays, dialogMessageResource.getMessage("Inlet") );
		}

		{
			CTabItem deviceTabItem = new CTabItem(tabFolder, SWT.NONE);
			deviceTabItem.setText(dialogMessageResource.getMessage("Device"));
	
			Composite deviceComposite = new Composite(tabFolder, SWT.NONE);
			GridLayout gridLayout_3 = new GridLayout();
			gridLayout_3.numColumns = 2;
			deviceComposite.setLayout(gridLayout_3);
			deviceTabItem.setControl(deviceComposite);
	
			Group deviceGroup = new Group(deviceComposite, SWT.NONE);
			deviceGroup.setText(dialogMessageResource.getMessage("Device"));
			GridData gridData_4 = new GridData(SWT.FILL, SWT.FILL, true, true);
			deviceGroup.setLayoutData(gridData_4);
			GridLayout gridLayout_4 = new GridLayout();
			gridLayout_4.numColumns = 2;
			deviceGroup.setLayout(gridLayout_4);

			createLabelText(deviceGroup, "DeviceType");
			createLabelText(deviceGroup, "Supervisor");
			createLabelText(deviceGroup, "DeviceStatus");
			createLabelText(deviceGroup, "Location");
			createLabelText(deviceGroup, "UserEmail");
			createLabelText(deviceGroup, "SupervisorEmail");
	
			Group definableFieldsGroup = new Group(deviceComposite, SWT.NONE);
			definableFieldsGroup.setText(dialogMessageResource.getMessage("DefinableFields"));
			GridData gridData_5 = new GridData(SWT.FILL, SWT.FILL, true, false);
			definableFieldsGroup.setLayoutData(gridData_5);
			GridLayout gridLayout_6 = new GridLayout();
			gridLayout_6.numColumns = 2;
			definableFieldsGroup.setLayout(gridLayout_6);

			createLabelText(definableFieldsGroup, "Definable1");
			createLabelText(definableFieldsGroup, "Definable2");
			createLabelText(definableFieldsGroup, "Definable3");
			createLabelText(definableFieldsGroup, "Definable4");
	
			Group snGroup = new Group(deviceComposite, SWT.NONE);
			snGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			GridLayout gridLayout_5 = new GridLayout();
			gridLayout_5.numColumns = 2;
			snGroup.setLayout(gridLayout_5);
			
			createLabelText(snGroup, "SerialNumber");
			createLabelText(snGroup, "DeviceUser");
	
			Group miscellaneousGroup = new Group(deviceComposite, SWT.NONE);
			miscellaneousGroup.setText(dialogMessageResource.getMessage("Miscellaneous"));
			miscellaneousGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			GridLayout gridLayout_7 = new GridLayout();
			gridLayout_7.numColumns = 2;
			miscellaneousGroup.setLayout(gridLayout_7);

			// The "Seconds" suffix is localized and appended to non-empty values, for example "30"
			// becomes "30 " plus the localized word.
			createLabelText(miscellaneousGroup, "DataLogInterval", "Seconds");
		}

		{
			/** Test Notes */
			CTabItem testNotesTabItem = new CTabItem(tabFolder, SWT.NONE);
			testNotesTabItem.setText(dialogMessageResource.getMessage("TestNote"));
	
			Composite testNotesComposite = new Composite(tabFolder, SWT.NONE);
			GridLayout gridLayout_3 = new GridLayout();
			gridLayout_3.numColumns = 3;
			testNotesComposite.setLayout(gridLayout_3);
			testNotesTabItem.setControl(testNotesComposite);

			Label notesLabel = new Label(testNotesComposite, SWT.NONE);
			notesLabel.setText(dialogMessageResource.getMessage("TestNote") + ":");
			final Text testNotes = new Text(testNotesComposite, SWT.BORDER);
			testNotes.setLayoutData(new GridData(200, SWT.DEFAULT));
			// Caps notes at 100 characters in the text box.
			testNotes.setTextLimit(100);
			String notes = intName2val.get("TESTNOTES");
			// Missing notes show as an empty box instead of passing null to setText.
			if (notes == null) notes = "";
			testNotes.setText(notes);
			Button saveNotesButton = new Button(testNotesComposite, SWT.NONE);
			saveNotesButton.setText(dialogMessageResource.getMessage("Save"));
			saveNotesButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					SystemDao dao = new SystemDao(null);
					
					String newNotes = testNotes.getText();
					// The record to update is identified by the SERIALNUMBER and TESTDATETIME
					// values from the map.
					dao.setIntellidoXTestNotesForSerialNumberAndTestTime(intName2val.get("SERIALNUMBER"), 
							intName2val.get("TESTDATETIME"), 
							newNotes);
					// Keeps the map in step with the database, so a certificate generated
					// afterwards in this dialog uses the new notes.
					intName2val.put("TESTNOTES", newNotes);
					MessageBox mb = new MessageBox(shell, SWT.OK);
					mb.setMessage(dialogMessageResource.getMessage("SuccessfullySavedTestNotes"));
					mb.open();
				}
			});
			
		}
		
		// Opens on the Status tab, the first one created.
		tabFolder.setSelection(0);
		tabFolder.pack();
	}

	/**
	 * Creates the admin-only button that opens CertificateEditDialog for this device and test
	 * type. Pressing it passes along the dialog's model and row.
	 */
	private Button customizeCertButton(Composite buttons, final int deviceID) {

		Button customizeCertificateButton = new Button(buttons, SWT.NONE);
		GridData customizeGD = new GridData(SWT.RIGHT, SWT.CENTER, false, false );
		// Indents the button away from the Certificate button in the shared button row.
		customizeGD.horizontalIndent=50;
		customizeCertificateButton.setLayoutData(customizeGD);
		customizeCertificateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Re-reads TEST at click time and maps the localized names to the codes
				// CertificateSettings takes: bump test to "B", calibration to "C". Any other type
				// returns without opening the editor.
				String testType = intName2val.get("TEST");
				if (testType.equals(databaseMessageResource.getMessage("BumpTest"))){
					testType="B";
				} else if (testType.equals(databaseMessageResource.getMessage("Calibration"))){
					testType="C";
				} else {
					return;
				}
				
				CertificateSettings settings = new CertificateSettings(deviceID, testType);
				boolean result = settings.read();
				// A failed read is only logged. The editor still opens with whatever the settings
				// object holds.
				if (result == false) {
					log.warn("unable to read settings for "+Devices.getText(deviceID) + " test:"+testType);
				}
				CertificateEditDialog certificateEditor = new CertificateEditDialog(
						shell, SWT.APPLICATION_MODAL);
				// pass the row and model references to the editor
				certificateEditor.setModelRow(model, row);
				certificateEditor.open(settings);
			}
		});

		customizeCertificateButton.setText(dialogMessageResource.getMessage("CertificateCustomization"));
		return customizeCertificateButton;
	}
	/**
	 * Builds a read-only grid with one row per numbered sensor or inlet. Column 0 holds the row
	 * number, and each following column holds one item looked up in the map.
	 */
	private void createDetailsTable(Composite composite,
			String[] internalColNames, String[] internalSensorDisplays, String columnText) {
		Table tbl = new Table(composite, SWT.NULL | SWT.BORDER );
		tbl.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		tbl.setLinesVisible(false);
		tbl.setHeaderVisible(true);
		TableColumn inletNumberTC = new TableColumn(tbl, SWT.NONE);
		inletNumberTC.setText(columnText);
		inletNumberTC.setResizable(false);

		for (int colNum = 0; colNum < internalColNames.length; colNum++) {
			TableColumn currentCol = new TableColumn(tbl, SWT.NONE);
			// Column headers come from the display names, indexed in parallel with
			// internalColNames, so both arrays must have the same length.
			currentCol.setText(dialogMessageResource.getMessage(internalSensorDisplays[colNum]));
			currentCol.setResizable(false);
		}
		// Inlet version? default = 6
		int numberOfItem=6;
		
		// Inlet tables have four rows; all other tables keep six.
		if( columnText.equals(dialogMessageResource.getMessage("Inlet"))){
			numberOfItem=4;
		}
		for (int inletNum = 1; inletNum <= numberOfItem; inletNum++) {
			TableItem currentTI = new TableItem(tbl, SWT.NULL);
			currentTI.setText(0, "" + inletNum);
			for (int column = 0; column < internalColNames.length; column++) {
				// Builds the per-row key by replacing every "1" in the item name. For row 4,
				// Inlet1Concentration becomes INLET4CONCENTRATION after upper-casing. This depends
				// on each name containing only that single "1".
				String replace = internalColNames[column].replace("1",
						"" + inletNum);
				String value = intName2val.get(replace.toUpperCase(Locale.US));
				if (value == null) {
					// Missing values show as blank cells.
					value = "";
				}
				// Offset by one because column 0 holds the row number.
				currentTI.setText(column + 1, value);
			}
		}
		// Uses <= because the table has one more column than there are item names, counting the
		// row-number column.
		for (int colNum = 0; colNum <= internalColNames.length; colNum++) {
			tbl.getColumn(colNum).pack();
		}
		tbl.setSize(tbl.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	private Text createLabelText(Composite composite, String internalItemName) {
		return createLabelText(composite, internalItemName,	"");
	}

	/**
	 * Adds a label and a read-only text box for one item. The label comes from the translated
	 * column name, and the value comes from the map under the upper-cased item name. The suffix
	 * must be non-null, because its length is read whenever the value is non-null.
	 */
	private Text createLabelText(Composite composite, String internalItemName, String suffix) {
		String unit = suffix;
		if (unit != null && unit.length() > 0) {
			unit = dialogMessageResource.getMessage(unit);
		}
		Label label = new Label(composite, SWT.NONE);
		Text text = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		String displayName = DBTableMgr.translateColumnName(table, internalItemName);		
		label.setText(displayName + ":");
		String value = intName2val.get(internalItemName.toUpperCase(Locale.US));
		// The unit is appended only when both the value and the unit are non-empty. An empty value
		// stays empty instead of showing a bare unit, and a null value becomes empty.
		if (value != null && value.length() > 0 && unit.length() > 0) {
			value = value + " " + unit;
		} else if (value == null) {
			value = "";
		}
		text.setText(value);
		return text;
	}

	/**CellEditor code for different table editing dialogs.
	 * 
	 *
	 */
	public static class CellEditorDialogAdapter extends KTableCellEditor {
		
		/**
		 * Left empty because this editor has no control of its own to position.
		 */
		public void setBounds(Rectangle rect) {
		}

		/**
		 * Provides the clicked row's data as a map of column names to string values.
		 */
		protected DatabaseContentProvider contentProvider;
		/**
		 * @param content
		 */
		public CellEditorDialogAdapter(DatabaseContentProvider content) {
			contentProvider=content;
		}

		@Override
		protected Control createControl() {
			// Returns no control, because open shows a separate dialog instead of an editor inside
			// the cell.
			return null;
		}

		public void open(KTable table, int col, int row, Rectangle rect) {
			
			// Stores the table, model, bounds and cell in the inherited KTableCellEditor fields
			// before deciding whether to show anything.
			m_Table = table;
			m_Model = table.getModel();

			m_Rect = rect;
			m_Row = row;
			m_Col = col;
			
			// don't open the details dialog if the extra blank row was clicked

			if (row != -1 && !((DatabaseTableModel) table.getModel()).isExtraBlankRow(new int[] { row })) {

				// Content provider rows are offset by one from table rows, so table row 5 maps to
				// provider row 4. The three-argument constructor is used, so the dialog gets no
				// model and row stays 0.
				new IntellidoXResultDetails(table.getShell(), SWT.NONE, contentProvider.getRowAsStringHashMap(row-1)).open();
				// refresh the data page once the dialog has closed
				((DeviceDBTableViewDataPage)((DatabaseTableModel)m_Model).getDataPage()).updateDataPage();
				
			} else {
				// Clears the model reference and row when a header or the extra blank row was
				// clicked, so no dialog opens.
				m_Model = null;
				m_Row = 0;
			}

		}

		/**
		 * Ignores content, because the dialog reads its data straight from the content provider.
		 */
		public void setContent(Object content) {
		}
	}

}
