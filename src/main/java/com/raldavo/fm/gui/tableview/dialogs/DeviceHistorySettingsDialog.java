/*
 * A modal SWT dialog that lets the user tick which DeviceUsers columns are selected, and saves
 * that choice by column index. The constructor loads the saved index set, or the defaults, and the
 * translated column names. open() builds the widgets through createContents(), then runs the event
 * loop until the shell is disposed, and returns the current set. OK replaces the set with
 * getSelections() and saves it. Cancel only disposes the shell, so the loaded set comes back
 * unchanged. Columns 0 and 4 never appear as rows.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.GuiUtil;
import com.raldavo.fm.util.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/*
 * Dialog that manages user settings for actions
 *
 */
public class DeviceHistorySettingsDialog extends Dialog
{
	/**
	 * Key under which the selected column index set is saved and loaded through Util.
	 */
	public static final String DeviceHistorySettingsSaveName = "DeviceHistorySettings";
	private final int SN_COLUMN = 0; // serial number column, not listed
	private final int DEVICE_TYPE_COLUMN = 4; // device type column, not listed

	/**
	 * Column indices checked when nothing has been saved; the constructor then uses this shared
	 * instance directly rather than a copy.
	 */
	public static final HashSet<Integer> defaultSelections = new HashSet<Integer>(Arrays.asList(new Integer[]
	{ 1, 3 }));
	Logger log = Logger.getLogger("DeviceHistorySettingsDialog");

	protected Shell shell;
	protected Display display;
	private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

	TableItem tableItems[];
	String deviceUserColumnNames[] = null;
	int[] selectedCols = null;
	HashSet<Integer> selectedColumns = new HashSet<Integer>();
	/**
	 * Set to false when the column names fail to load; open() then returns null without building
	 * any widgets.
	 */
	boolean canOpen = true;

	public DeviceHistorySettingsDialog(Shell parent, int style)
	{
		super(parent, style);
		// A null result means no setting was saved under the key, so the defaults apply.
		selectedColumns = (HashSet<Integer>) Util.getObject(DeviceHistorySettingsSaveName);
		if (selectedColumns == null) selectedColumns = defaultSelections;
		try
		{
			// Names are positioned by DeviceUsers column index, and those positions are the values
			// stored in the selection set.
			deviceUserColumnNames = DBTableMgr.getTranslatedColumnNames("DeviceUsers", DBTableMgr.getTableColumnNames("DeviceUsers"));
		}
		catch (IOException e)
		{
			log.error("Error loading column definition file!", e);
			canOpen = false;
		}
	}

	/**
	 * Open the select columns dialog
	 * @return selected column indices, or null if the dialog cannot be opened
	 */
	public Integer[] open()
	{
		// Without column names there is nothing to list, so no shell is created.
		if (!canOpen) return null;

		createContents();
		shell.open();
		shell.layout();
		display = getParent().getDisplay();
		// Blocks here until OK, Cancel or the close box disposes the shell.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
			{
				display.sleep();
			}
		}
		// After Cancel or closing the window, this is still the set loaded in the constructor.
		return selectedColumns.toArray(new Integer[0]);
	}

	/**
	 * Create the widgets and layout the dialog.
	 */
	protected void createContents()
	{
		shell = new Shell(getParent().getShell(), SWT.BORDER | SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		shell.setLayout(gridLayout);
		shell.layout();
		int width = 340;
		shell.setSize(width, 300);
		shell.setText(dialogMsgResource.getMessage("DeviceHistorySettings"));

		Label description = new Label(shell, SWT.NONE);
		description.setText("Automatically create an action when \nany of the selected columns is modified");
		description.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1));

		// One row for every column except the two skipped ones.
		tableItems = new TableItem[deviceUserColumnNames.length - 2]; // for SN and DeviceType columns

		TableColumn col;
		Table table;

		Composite composite = new Composite(shell, SWT.BORDER);
		FillLayout fillLayout = new FillLayout();
		fillLayout.marginWidth = 5;
		fillLayout.marginHeight = 5;
		composite.setLayout(fillLayout);
		composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 3, 1));
		table = new Table(composite, SWT.CHECK | SWT.HIDE_SELECTION);

		col = new TableColumn(table, SWT.LEFT);
		col.setText(dialogMsgResource.getMessage("ColumnName"));
		col.setWidth(width - 50);

		// Next free slot in tableItems; it advances only for listed columns.
		int tableColumn = 0;
		// Row position and column index drift apart after each skipped column. With column names 0
		// to 5, rows 0, 1, 2 and 3 hold columns 1, 2, 3 and 5.
		for (Integer deviceUserColumn = 0; deviceUserColumn < deviceUserColumnNames.length; deviceUserColumn++)
		{
			log.debug("column name:" + deviceUserColumnNames[deviceUserColumn]);
			if (deviceUserColumn == SN_COLUMN || deviceUserColumn == DEVICE_TYPE_COLUMN) continue;
			tableItems[tableColumn] = new TableItem(table, SWT.NONE);
			tableItems[tableColumn].setText(0, deviceUserColumnNames[deviceUserColumn]);
			// Stores the real column index on the row, so getSelections reports column indices
			// rather than row positions.
			tableItems[tableColumn].setData(deviceUserColumn);
			// A row starts checked only if its column index, not its row number, is in the loaded
			// set.
			if (selectedColumns.contains(deviceUserColumn))
			{
				tableItems[tableColumn].setChecked(true);
				log.info("checked:" + tableColumn + " " + deviceUserColumn);
			}
			tableColumn++;
		}

		Label appliesToAllLabel = new Label(shell, SWT.NONE);
		appliesToAllLabel.setText("(settings changes will apply to all devices)");
		appliesToAllLabel.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true,  3, 1));

		/*
		 * Check/Uncheck All Button
		 */
		final Button checkuncheckAllButton = new Button(shell, SWT.NONE);
		checkuncheckAllButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				GuiUtil.selectUnselectTableItems(tableItems);
			}
		});
		checkuncheckAllButton.setText(dialogMsgResource.getMessage("CheckUncheckAll"));


		/*
		 * OK and Cancel Buttons
		 */
		Button okB = new Button(shell, SWT.PUSH);
		okB.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
		okB.setText(dialogMsgResource.getMessage("OK"));
		okB.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The field is replaced before disposing, so the event loop in open() ends and
				// returns the new set.
				selectedColumns = getSelections();
				// Saves the new set under the same key the constructor reads, so the next dialog
				// starts with this choice.
				Util.saveObject(DeviceHistorySettingsSaveName, selectedColumns);
				shell.dispose();
			}
		});

		Button cancelB = new Button(shell, SWT.PUSH);
		cancelB.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		cancelB.setText(dialogMsgResource.getMessage("Cancel"));
		cancelB.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Nothing is saved and selectedColumns is left as it was.
				shell.dispose();
			}
		});
	}

	/**
	 * Return selected columns.
	 *
	 * @return column selection info
	 */
	HashSet<Integer> getSelections()
	{
		// Builds a fresh set on each call, so the defaults or the previously loaded set are never
		// modified.
		HashSet<Integer> setColumns = new HashSet<Integer>(tableItems.length);
		for (int idx = 0; idx < tableItems.length; idx++)
		{
			if (tableItems[idx].getChecked())
			{
				// Reads back the column index set by createContents; if only the row holding
				// column 3 is checked, the result is {3}.
				setColumns.add((Integer) tableItems[idx].getData());
			}
		}
		return setColumns;
	}
}
