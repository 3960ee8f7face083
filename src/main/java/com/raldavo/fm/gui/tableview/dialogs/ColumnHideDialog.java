/*
 * Shows a modal dialog listing every column with a checkbox, where a checked row means the column
 * stays displayed, and returns the indices of the columns the user left unchecked. The checkbox
 * table is filled from columnNames and hiddenColumns. On OK, getSelections turns the unchecked
 * rows into a new hidden list. When a ViewCombo was supplied, that list is saved or updated as a
 * named view before the dialog closes. open runs the event loop until the shell is disposed, then
 * hands back whichever list hiddenColumns holds at that moment.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.datapages.ViewCombo;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.GuiUtil;

import java.util.ArrayList;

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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ColumnHideDialog extends Dialog {

	Logger log = Logger.getLogger("ColumnHideDialog");
	
	protected Shell shell;

	protected Display display;

	private static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	/**
	 * One item per column, created in createContents; the array index equals the column index used
	 * in hiddenColumns.
	 */
	TableItem[] tableItems;

	ArrayList<String> columnNames = null;

	/**
	 * Zero-based indices of hidden columns; it keeps the caller's list until OK succeeds and is
	 * what open returns, so Cancel or closing the window yields the original list.
	 */
	ArrayList<Integer> hiddenColumns = null;
	
	int numColumns = 0;
	
	private Text nameTextBox;

	private ViewCombo viewCombo;

	private boolean isModify;

	/**
	 * With this constructor viewCombo stays null and isModify false, so OK only replaces
	 * hiddenColumns and saves no view.
	 */
	public ColumnHideDialog(Shell parent, int style, ArrayList<String> columnNames, ArrayList<Integer> hiddenColumns) {
		super(parent, style);
		this.columnNames = columnNames;
		this.hiddenColumns = hiddenColumns;
		this.numColumns = columnNames.size();
	}
	
	public ColumnHideDialog(Shell parent, int style, ViewCombo viewCombo) {
		this(parent, style, false, viewCombo);
	}
	
	/**
	 * When isModify is true the name box is prefilled with the current view name and OK calls
	 * updateView rather than saveView.
	 */
	public ColumnHideDialog(Shell parent, int style, boolean isModify, ViewCombo combo) {
		super(parent, style);
		this.columnNames = combo.getContentProvider().getTranslatedColumnNames();
		this.hiddenColumns = combo.getHiddenColumns();
		this.numColumns = columnNames.size();
		this.isModify = isModify;
		viewCombo = combo;
	}
	
	/**
	 * Blocks on the SWT event loop until a button or the window close disposes the shell.
	 */
	public ArrayList<Integer> open() {
		createContents();
		shell.open();
		shell.layout();
	
		display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return hiddenColumns;
	}

	protected void createContents() {

		
		shell = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		shell.setLayout(gridLayout);
		shell.layout();
		// Height shrinks by 14 pixels for each column below 21; for example 5 columns gives 400 -
		// 16 * 14 = 176.
		int width = 340;
		int height = 400;
		if(numColumns < 21) {
			height -= (21-numColumns) * 14;
		}
		shell.setSize(width, height);
		shell.setText(dialogMessageResource.getMessage("DisplayedColumns"));
		 
		// Sized from numColumns, taken from the column list's size at construction.
		tableItems = new TableItem[numColumns];
		Composite composite = new Composite(shell, SWT.BORDER);
		FillLayout fillLayout = new FillLayout();
		fillLayout.marginWidth = 5;
		fillLayout.marginHeight = 5;
		composite.setLayout(fillLayout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		
		Composite nameComposite = new Composite(shell, SWT.NONE);
		GridLayout nameComLayout = new GridLayout();
		nameComLayout.numColumns = 2;
		nameComposite.setLayout(nameComLayout);
		nameComposite.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 3, 1));
		
		Label label = new Label(nameComposite, SWT.NONE);
		label.setText(dialogMessageResource.getMessage("Name"));
		
		nameTextBox = new Text(nameComposite, SWT.NONE);
		if(isModify) {
			nameTextBox.setText(viewCombo.getViewName());
		}
		nameTextBox.setLayoutData(new GridData(80, SWT.DEFAULT));
		
		Table table = new Table(composite, SWT.CHECK | SWT.HIDE_SELECTION);

		TableColumn column  = new TableColumn(table, SWT.LEFT);
		column.setText(dialogMessageResource.getMessage("ColumnName"));
		column.setWidth(width-50);

		for (int idx = 0; idx < tableItems.length; idx++) {
			log.debug("column name:" + columnNames.get(idx));
			tableItems[idx] = new TableItem(table, SWT.NONE);
			tableItems[idx].setText(0, columnNames.get(idx));
			// Rows whose index is not in hiddenColumns start checked.
			if (!hiddenColumns.contains(idx))
				tableItems[idx].setChecked(true);
		}

		
		
		
		Button checkuncheckAllButton = new Button(shell, SWT.NONE);
		checkuncheckAllButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				GuiUtil.selectUnselectTableItems(tableItems);
			}
		});
		checkuncheckAllButton.setText(dialogMessageResource.getMessage("CheckUncheckAll"));
	
		Button okB = new Button(shell, SWT.PUSH);
		okB.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
		okB.setText(dialogMessageResource.getMessage("OK"));
		okB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ArrayList<Integer> selections = getSelections();
				// Every row unchecked means no column would be shown, so a warning is raised and
				// the dialog stays open.
				if(selections.size() == columnNames.size()) {
					MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING);
					mb.setMessage(dialogMessageResource.getMessage("ZeroColumn"));
					mb.open();
				} else {
					// The field is replaced only after saving. If the save throws, the handler reports
					// it, the dialog stays open, and the field keeps the original list.
					try {
						if (isModify){
							viewCombo.updateView(nameTextBox.getText().trim(), selections);
						}
						else if (viewCombo != null){
							viewCombo.saveView(nameTextBox.getText().trim(), selections);
						}
						hiddenColumns = selections;
						shell.dispose();
					} catch (FMApplicationException e1) {
						ApplicationExceptionHandler.handle(shell, e1);
					}
				}
			}
		});
		
		Button cancelB = new Button(shell, SWT.PUSH);
		cancelB.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		cancelB.setText(dialogMessageResource.getMessage("Cancel"));
		cancelB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});

	}

	/**
	 * Collects the indices of unchecked rows in ascending order; for example, with rows 0 and 2
	 * unchecked out of three, it returns [0, 2].
	 */
	ArrayList<Integer> getSelections() {
		ArrayList<Integer> unsetColumns = new ArrayList<Integer>(tableItems.length);
		for (int idx = 0; idx < tableItems.length; idx++) {
			if (!tableItems[idx].getChecked()) {
				unsetColumns.add(idx);
			}
		}
		return unsetColumns;
	}

}
