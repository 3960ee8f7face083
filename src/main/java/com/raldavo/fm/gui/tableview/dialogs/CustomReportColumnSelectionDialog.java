/*
 * Opens a dialog that lets the user pick and order the columns of a custom report for one table,
 * returning the chosen column keys or null on cancel. The constructor builds the shell and copies
 * the current and available column arrays. init pairs each column key with a display name, builds
 * the selection widget and wires the Done and Cancel buttons. open then runs the event loop until
 * a button disposes the shell.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.gui.widgets.CustomColumnSelectionWidget;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class CustomReportColumnSelectionDialog extends BaseDialog {
	Logger log = Logger.getLogger("DNDTestDialog");

	private ArrayList<String> currentSelectedColumns;
	private ArrayList<String> availableColumns;

	private String table;

	private String[] selectedItems;
	
	/**
	 * Both arrays are copied into new lists, so later changes to the caller's arrays do not reach
	 * the dialog.
	 */
	public CustomReportColumnSelectionDialog(Shell parent, int style, String[] currentColumns, String[] allColumns, String table) {
		super(parent, style);		

		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM);
		selectSH.setLayout(new GridLayout());
		selectSH.setText(dialogMsgResource.getMessage("SelectColumns"));

		currentSelectedColumns = new ArrayList<String>(Arrays.asList(currentColumns));
		availableColumns = new ArrayList<String>(Arrays.asList(allColumns));
		this.table = table;
	}

	/**
	 * selectedItems is set only by Done, so Cancel or closing the window returns null.
	 */
	public Object open() {
		init();

		selectSH.open();
		selectSH.pack();
		selectSH.layout();

		display = getParent().getDisplay();
		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		if (selectedItems == null) {
			return null;
		}
		return selectedItems;
	}

	@Override
	protected void init() {
		// Insertion-ordered maps keep the columns in the order they were given, from column key to
		// the name shown in the widget.
		HashMap<String, String> current = new LinkedHashMap<String, String>();
		HashMap<String, String> all = new LinkedHashMap<String, String>();
		
		for (String item : currentSelectedColumns) {
			current.put(item, Util.getCustomReportColumnName(table, item));
		}

		final String[] translatedColumnNames = DBTableMgr.getTranslatedColumnNames(table, availableColumns.toArray(new String[0]));
		
		// Translated names are paired with availableColumns by position, so the translation array
		// must follow the same order as the keys it was built from.
		for (int i=0; i<translatedColumnNames.length; i++) {
			all.put(availableColumns.get(i), translatedColumnNames[i]);
		}

		final CustomColumnSelectionWidget widget = new CustomColumnSelectionWidget(selectSH, current, all);
		
		Composite bottomButtonComposite = new Composite(selectSH, SWT.NONE);
		bottomButtonComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout bottomButtonCompLayout = new GridLayout();
		bottomButtonCompLayout.numColumns = 2;
		bottomButtonComposite.setLayout(bottomButtonCompLayout);

		Button doneButton = new Button(bottomButtonComposite, SWT.NONE);
		doneButton.setText(dialogMsgResource.getMessage("Done"));
		doneButton.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, true));
		doneButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Map<String, String> selected = widget.getSelectedItems();
				// The keys come out in the iteration order of the widget's selected map, and this
				// array is what open returns.
				selectedItems = selected.keySet().toArray(new String[0]);
				selectSH.dispose();
			}
		});
		

		Button cancelButton = new Button(bottomButtonComposite, SWT.NONE);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectSH.dispose();
				
			}
		});
		cancelButton.setText(dialogMsgResource.getMessage("Cancel"));
		cancelButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, true));
	}
}
