/*
 * A modal SWT dialog for looking up serial numbers. The user types a serial into the text box and
 * presses search. The dialog then asks ERPDao for the sensor serials linked to it and lists each
 * one as a row of a one-column table. open builds the widgets through createContents and then runs
 * the event loop until the shell is disposed.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.dao.ERPDao;
import com.raldavo.fm.gui.MainWin;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ERPInterfaceDialog extends Dialog {
	private Text serialNumberText;
	protected boolean result = false;
	protected Shell shell;
    
	private MainWin applicationMainWin;
	
	private Table tableView;
	
	public ERPInterfaceDialog(Shell parent, int style) {
		super(parent, style);
	}
	
	/**
	 * Blocks the caller. It reads and dispatches events, sleeping while none are queued, and
	 * returns result only after the shell has been disposed, for example when the user closes the
	 * dialog.
	 */
	public Object open() {
		createContents();
		shell.open();
		shell.layout();
        Display display = getParent().getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result;
    }

	protected void createContents() {
        // APPLICATION_MODAL blocks input to the application's other windows while this shell is
        // open.
        shell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        GridLayout gridLayout = new GridLayout();
        gridLayout.verticalSpacing = 10;
        gridLayout.numColumns = 2;
        shell.setLayout(gridLayout);
        shell.setSize(359, 300);

        serialNumberText = new Text(shell, SWT.BORDER);
        serialNumberText.setFocus();
        
        GridData layoutData = new GridData(150, SWT.DEFAULT);
        serialNumberText.setLayoutData(layoutData);
        
        Button searchButton = new Button(shell, SWT.NONE);
        searchButton.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		refreshTable();
        	}
        });
        
        // The table's cell spans both grid columns, so it sits on its own row below the text box
        // and the button.
        GridData gridData = new GridData(200, 200);
        gridData.horizontalSpan = 2;
        
        searchButton.setText("search");        
        tableView = new Table(shell, SWT.BORDER);        
        tableView.setLayoutData(gridData);
        tableView.setLinesVisible(true);
		tableView.setHeaderVisible(true);
		
		TableColumn columnView = new TableColumn(tableView, SWT.NONE);
		columnView.setText("SN");
		tableView.getColumn(0).pack();
		tableView.setSize(tableView.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	
	protected void refreshTable() {
		// Old rows are cleared first, so each search replaces the earlier results instead of
		// appending to them. The typed text is trimmed before the query.
		tableView.removeAll();
		ArrayList<String> sensorSNByFGSN = ERPDao.getSensorSNByFGSN(serialNumberText.getText().trim());
		for (int i = 0; i < sensorSNByFGSN.size(); i++) {
        	TableItem currentTI = new TableItem(tableView, SWT.NONE);
        	String value = sensorSNByFGSN.get(i);
        	currentTI.setText(0, value);
        }
		// The column is repacked after filling so its width fits the longest serial returned.
		tableView.getColumn(0).pack();
		tableView.setSize(tableView.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	
	public void setApplication(MainWin win){
		applicationMainWin = win;
	}

}
