/*
 * Modal dialog with two radio options that set the "FilterZero" entry in the in-memory parameter
 * map. open stores the given flag and builds the shell through init. It then centers the shell
 * over its parent and blocks in the event loop until the shell is disposed, and returns the flag.
 * OK records the chosen option through handleSelection. Cancel disposes the shell and leaves the
 * flag as it was passed in.
 */
package com.raldavo.fm.gui.microdockimport;

import com.raldavo.fm.gui.tableview.dialogs.BaseDialog;
import com.raldavo.fm.util.FMInMemoryParameterMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ImportOptionsDialog extends BaseDialog {

	/**
	 * These are indexes into the radio button array; they match the order in which the buttons are
	 * created and the index getRadioSelection returns.
	 */
	static final int SELECT_FILTER = 0;
	static final int SELECT_NO_FILTER = 1;

	static final String dialogTitle;
	static final String selectFilterZero;
	static final String selectNoFilter;

	static {
		dialogTitle = dialogMsgResource.getMessage("ImportOptionsDialog.dialogTitle");
		selectFilterZero = dialogMsgResource.getMessage("ImportOptionsDialog.selectFilterZero");
		selectNoFilter = dialogMsgResource.getMessage("ImportOptionsDialog.selectNoFilter");
	}

	protected Object result;

	protected boolean filterOn;

	/**
	 * Create the dialog
	 * 
	 * @param parent
	 * @param style
	 */
	public ImportOptionsDialog(Shell parent, int style) {
		super(parent, style);
	}

	public ImportOptionsDialog(Shell parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	}

	public boolean open(boolean filter) {
		filterOn = filter;
		this.init();

		Rectangle parentSize = this.getParent().getBounds();
		Rectangle mySize = selectSH.getBounds();

		// center the dialog over its parent
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		selectSH.setLocation(new Point(locationX, locationY));

		selectSH.open();
		selectSH.layout();

		display = getParent().getDisplay();
		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// After Cancel this is still the value passed to open.
		return filterOn;
	}

	@Override
	protected void init() {
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);

		selectSH.setLayout(new GridLayout());
		// The later pack call resizes the shell to its preferred size, replacing this size.
		selectSH.setSize(300, 150);
		selectSH.setText(dialogTitle);

		final Button optionsB[] = new Button[2];

		optionsB[SELECT_FILTER] = new Button(selectSH, SWT.RADIO);
		optionsB[SELECT_FILTER].setText(selectFilterZero);
		optionsB[SELECT_FILTER].setSelection(filterOn);

		optionsB[SELECT_NO_FILTER] = new Button(selectSH, SWT.RADIO);
		optionsB[SELECT_NO_FILTER].setText(selectNoFilter);
		optionsB[SELECT_NO_FILTER].setSelection(!filterOn);

		Composite composite = new Composite(selectSH, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		final Button okB = new Button(composite, SWT.PUSH);
		okB.setText(dialogMsgResource.getMessage("OK"));

		final Button cancelB = new Button(composite, SWT.PUSH);
		cancelB.setText(dialogMsgResource.getMessage("Cancel"));

		selectSH.pack();

		okB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The index of the selected radio button decides the flag.
				handleSelection(getRadioSelection(optionsB));
			}
		});

		cancelB.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectSH.dispose();
			}
		});
	}

	protected void handleSelection(int selection) {
		if (selection == SELECT_FILTER)
			filterOn = true;
		else if (selection == SELECT_NO_FILTER)
			filterOn = false;

		// The parameter is written as "1" or "0" only on OK; Cancel writes nothing.
		if (filterOn)
			FMInMemoryParameterMap.put("FilterZero", "1");
		else
			FMInMemoryParameterMap.put("FilterZero", "0");

		// Once the shell is disposed, the event loop in open ends and open returns the flag.
		selectSH.close();
	}

	@Override
	protected int getRadioSelection(Button[] radioButtons) {
		for (int idx = 0; idx < radioButtons.length; idx++) {
			if (radioButtons[idx].getSelection())
				return idx;
		}
		// If no button is selected, this falls back to index 0, the filter option.
		return 0;
	}

}
