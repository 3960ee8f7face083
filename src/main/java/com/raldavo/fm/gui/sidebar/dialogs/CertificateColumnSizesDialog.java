/*
 * Shows a modal SWT dialog where the user sets six relative column widths as percentages, then
 * writes them back to a CertificateSettings object. The constructor captures the settings' current
 * percentages, and init builds the shell and loads the spinners from them. Every spinner edit
 * recomputes the total, and Done is enabled only when that total is exactly 100. Done stores the
 * spinner values and closes the dialog, Reset puts the captured values back into the spinners, and
 * Cancel closes without saving.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.gui.tableview.dialogs.BaseDialog;
import com.raldavo.fm.io.CertificateSettings;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class CertificateColumnSizesDialog extends BaseDialog {
	
	/** Logger to use. */
	Logger log = Logger.getLogger("DatabaseSettingDialog");

	CertificateSettings settings;
	
	private int[] originalPercentages;
	
	Spinner[] columnSizeSpinners;
	
	Text totalText;
	Button doneButton;
	
	/**
	 * constructor.
	 * @param parent
	 * @param style
	 */
	public CertificateColumnSizesDialog(final Shell parent, final int style, CertificateSettings settings) {
		super(parent, style);
		this.settings = settings;
		// Captured once at construction, so Reset always returns to the values the dialog opened
		// with.
		originalPercentages = settings.getColumnPercentages();

	}

	/**
	 * Create the Shells contents
	 */
	protected void init() {
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText(dialogMsgResource.getMessage("ColumnSizeSettings"));

		Composite composite = new Composite(selectSH, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 7;
		composite.setLayout(layout);
		
		// label
		Label columnSizesLabel = new Label(composite, SWT.NONE);
		columnSizesLabel.setText(dialogMsgResource.getMessage("RelativeColumnSizes_in_percentages") + ":");
		
		// spinners
		columnSizeSpinners = new Spinner[6]; //**** DON'T HARDCODE THIS
		// Each spinner allows 10 to 50, so the six together can total anywhere from 60 to 300. The
		// listener keeps the total and the Done button in step with each edit.
		for(int idx=0; idx<6; idx++) {
			columnSizeSpinners[idx] = new Spinner(composite, SWT.BORDER);	
			columnSizeSpinners[idx].setMaximum(50);
			columnSizeSpinners[idx].setMinimum(10);
			columnSizeSpinners[idx].addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					updateTotal();
				}
			});
		}
		
		// total
		Composite totalComp = new Composite(composite, SWT.NONE);
		GridLayout totalCompGL = new GridLayout();
		totalCompGL.numColumns = 2;
		totalComp.setLayout(totalCompGL);
		
		Label totalLabel = new Label(totalComp, SWT.NONE);
		totalLabel.setText(dialogMsgResource.getMessage("Current_total") + ":");
		
		totalText = new Text(totalComp, SWT.NONE);
		// Three characters fit every reachable total, since the range is 60 to 300.
		totalText.setTextLimit(3);
		totalText.setEditable(false);
		
		//-----------------------------
		// page buttons
		//-----------------------------
		Composite buttons = new Composite(selectSH, SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.horizontalSpacing = 10;
		buttons.setLayout(gridLayout);

		// reset button
		Button resetButton = new Button(buttons, SWT.NONE);
		resetButton.setText(dialogMsgResource.getMessage("Reset"));
		resetButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Only the spinners change here; settings is written only by Done.
				updateSpinners(originalPercentages);
			}
		});
		
		// done button
		doneButton = new Button(buttons, SWT.NONE);
		doneButton.setText(dialogMsgResource.getMessage("Done"));
		doneButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// save the values
				settings.setColumnPercentages(getSpinnerValues());
				selectSH.dispose();
			}
		});
		
		// cancel button
		Button cancelButton = new Button(buttons, SWT.NONE);
		cancelButton.setText(dialogMsgResource.getMessage("Cancel"));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				selectSH.dispose();
			}
		});
		
		// updateSpinners indexes the spinners by the length of the array it is given, so the
		// stored percentages must have at most six entries.
		updateSpinners(originalPercentages);
		totalText.pack();
		selectSH.pack();
	} // end init()
	
	private void updateSpinners(int[] values) {
		for (int idx=0; idx<values.length; idx++) {
			columnSizeSpinners[idx].setSelection(values[idx]);
		}
	}

	/**
	 * Builds a new array in spinner order, which Done hands to settings.
	 */
	private int[] getSpinnerValues() {
		int[] values = new int[columnSizeSpinners.length];
		for (int idx=0; idx<columnSizeSpinners.length; idx++) {
			values[idx] = columnSizeSpinners[idx].getSelection();
		}
		return values;
	}
	
	private void updateTotal() {
		totalText.setText(String.valueOf(getSpinnersSum()));
		// Checking the text equals checking the sum. For example, 20+20+15+15+15+15 = 100 turns
		// the field green and enables Done, while 20 in all six gives 120, turns it red and
		// disables Done.
		if (totalText.getText().equals("100")) {
			totalText.setBackground(selectSH.getDisplay().getSystemColor(SWT.COLOR_GREEN));
			doneButton.setEnabled(true);
		} else {
			totalText.setBackground(selectSH.getDisplay().getSystemColor(SWT.COLOR_RED));
			doneButton.setEnabled(false);
		}
	}
	
	private int getSpinnersSum() {
		int sum = 0;
		for (int idx=0; idx<columnSizeSpinners.length; idx++) {
			sum+=columnSizeSpinners[idx].getSelection();
		}
		return sum;
	}
}
