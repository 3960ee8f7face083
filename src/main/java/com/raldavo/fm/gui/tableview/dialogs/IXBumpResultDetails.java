/*
 * Shows one bump test log row of a DatabaseTableModel in its own window. createContents maps each
 * SQL column name, upper-cased, to that row's value. It then builds a title from serial number and
 * test time, a Close button, and two tabs: Status, with label and read-only text pairs, and
 * Sensors, a table of six channels. open builds the contents and runs a local event loop until the
 * shell is disposed, then returns null.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class IXBumpResultDetails {
	Logger log = Logger.getLogger("IXBumpResultDetails");
	protected Shell shell;
	protected Shell parent;
	private static final ResourceLocator  dialogMessageResource  = MessageResourceFactory.getDialogMessageResource();
	DatabaseTableModel model;
	/**
	 * One-based: createContents reads getContentAt(row - 1), so row 1 is the first content entry.
	 */
	int row;
	Map<String, String> intName2val;

	public IXBumpResultDetails(Shell parent, int row, DatabaseTableModel model) {
		this(parent, SWT.NONE, row, model);
	}
	
	public IXBumpResultDetails(Shell parent, int style, int row, DatabaseTableModel model) {
		this.parent = parent;
		this.row = row;
		this.model = model;
	}
	
	/**
	 * Blocks the caller until the window is closed; pack after open sizes the shell to its
	 * finished contents.
	 */
	public Object open() {
		createContents();
		shell.open();
		shell.pack();
		shell.layout();
		Display display = parent.getDisplay();
		// readAndDispatch handles one pending event; when none is waiting the thread sleeps
		// instead of spinning.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return null;
	}
	
	protected void createContents() {
		DatabaseContentProvider contentProvider = model.getContentProvider();
		ArrayList<String> sqlColumnNames = contentProvider.getSqlColumnNames();
		// Values are paired with column names by position: the i-th name gets the i-th value.
		ArrayList<String> content = contentProvider.getContentAt(row -1);
		HashMap<String, String> intName2val = new HashMap<String, String>();
		for (int i = 0; i < sqlColumnNames.size(); i++) {
			// Upper-casing with Locale.US lets the fixed upper-case keys below match whatever case
			// the database reports, and keeps locale rules such as Turkish dotted i from altering
			// the letters.
			intName2val.put(sqlColumnNames.get(i).toUpperCase(Locale.US), content.get(i));
		}
		
		shell = new Shell(parent, SWT.DIALOG_TRIM);
		// getText turns a missing serial number or time into an empty string, since concatenating
		// null would print "null".
		shell.setText(dialogMessageResource.getMessage("IXBumpLogDetailTitle") + ":    " + getText(intName2val.get("IXBUMPLOG.SERIALNUMBER")) + "          " + getText(intName2val.get("IXBUMPLOG.TESTTIME")));
		shell.setLayout(new GridLayout());

		Composite buttons = new Composite(shell, SWT.NONE);
		GridData buttonsGD = new GridData(GridData.CENTER, GridData.CENTER, true, false);
		buttons.setLayoutData(buttonsGD);
		buttons.setLayout(new GridLayout());
		Button closeButton = new Button(buttons, SWT.NONE);
		closeButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		closeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		closeButton.setText(dialogMessageResource.getMessage("Close"));
		buttons.pack();

		// Created after the button composite, so in the shell's one-column GridLayout the tabs sit
		// below the Close button.
		CTabFolder tabFolder = new CTabFolder(shell, SWT.NONE);
		CTabItem statusTabItem = new CTabItem(tabFolder, SWT.NONE);
		statusTabItem.setText(dialogMessageResource.getMessage("Status"));
		Composite statusComposite = new Composite(tabFolder, SWT.NONE);
		GridLayout statusGL = new GridLayout();
		statusGL.numColumns = 2;
		statusComposite.setLayout(statusGL);
		statusTabItem.setControl(statusComposite);
		// Each call adds two cells, a label and a text, so every call fills one row of the
		// two-column grid.
		createText(intName2val, "IXBUMPLOG.SERIALNUMBER", statusComposite);
		createText(intName2val, "IXBUMPLOG.TESTTIME", statusComposite);
		createText(intName2val, "IXBUMPLOG.BUMPTESTTYPE", statusComposite);
		createText(intName2val, "IXBUMPLOG.TESTRESULT", statusComposite);
		createText(intName2val, "IXSESSIONLOG.OPERATORNAME", statusComposite);
		createText(intName2val, "IXSESSIONLOG.LOCATION", statusComposite);

		CTabItem sensorsTabItem = new CTabItem(tabFolder, SWT.NONE);
		sensorsTabItem.setText(dialogMessageResource.getMessage("Sensors"));
		Composite sensorsComposite = new Composite(tabFolder, SWT.NONE);
		sensorsTabItem.setControl(sensorsComposite);
		FillLayout sensorsFL = new FillLayout(SWT.VERTICAL);
		sensorsFL.marginHeight = 15;
		sensorsComposite.setLayout(sensorsFL);
		Table tbl = new Table(sensorsComposite, SWT.BORDER);
		tbl.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		tbl.setLinesVisible(false);
		tbl.setHeaderVisible(true);
		
		TableColumn inletNumberTC = new TableColumn(tbl, SWT.NONE);
		inletNumberTC.setText(dialogMessageResource.getMessage("Sensor"));
		inletNumberTC.setResizable(false);

		TableColumn typeTC = new TableColumn(tbl, SWT.NONE);
		typeTC.setText(dialogMessageResource.getMessage("Type"));
		typeTC.setResizable(false);

		TableColumn resultTC = new TableColumn(tbl, SWT.NONE);
		resultTC.setText(dialogMessageResource.getMessage("Result"));
		resultTC.setResizable(false);
		
		TableColumn finalReadingTC = new TableColumn(tbl, SWT.NONE);
		finalReadingTC.setText(dialogMessageResource.getMessage("FinalReading"));
		finalReadingTC.setResizable(false);
		
		// one row per sensor, one cell per column
		for (int i = 1; i < 7; i++) {
			TableItem sensorItem = new TableItem(tbl, SWT.NONE);
			sensorItem.setText(0, String.valueOf(i));
			sensorItem.setText(1, intName2val.get("IXSESSIONLOG.CHANNEL" + i + "GASNAME"));
			sensorItem.setText(2, intName2val.get("IXBUMPLOG.CHANNEL" + i + "RESULT"));
			sensorItem.setText(3, intName2val.get(
					"IXBUMPLOG.CHANNEL" + i + "FINALREADING"));
		}

		// Columns are packed after all rows exist so each width fits its widest cell or header;
		// resizing is off, so these widths stay.
		for(int colNum =0; colNum < tbl.getColumnCount(); colNum++) {
			tbl.getColumn(colNum).pack();
		}
		tbl.setSize(tbl.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		tabFolder.pack();
		// Selects the first tab, Status, so it is shown when the window opens.
		tabFolder.setSelection(0);
		shell.layout();
	}

	private void createText(HashMap<String, String> intName2val, String key, Composite statusComposite) {
		Label label = new Label(statusComposite, SWT.NONE);
		// The label text comes from DBTableMgr's translation of the internal column key, with a
		// colon added.
		label.setText(DBTableMgr.translateColumnName(null, key) + ":");
		Text text = new Text(statusComposite, SWT.BORDER | SWT.READ_ONLY);
		text.setText(intName2val.get(key));
	}

	/**
	 * Maps null to an empty string and leaves any other value as it is.
	 */
	private String getText(String text) {
		String value = text != null ? text : "";
		return value;
	}
}
