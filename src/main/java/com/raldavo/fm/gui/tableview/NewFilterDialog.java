/*
 * Builds a modal filter-setup window with a header row of labels and rows of inputs for field,
 * condition and value, followed by OK and Cancel buttons. open() first calls createContents, which
 * creates the shell and every widget, and then runs the SWT event loop until the shell is
 * disposed. When the loop ends, open returns the result field. Widget texts and tooltips come from
 * the dialog message resource, looked up by key.
 */
package com.raldavo.fm.gui.tableview;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewFilterDialog extends Dialog {
	
	/**
	 * Static, so it is loaded once when the class initializes and shared by all instances.
	 */
	private static ResourceLocator dialogMessageResource=MessageResourceFactory.getDialogMessageResource();
	
	private Text text_2;
	private Combo comboVal1;
	private Combo comboColumn2;
	private Text text;
	private Combo combo_1;
	private Combo comboColumn1;
	
	protected Object result;
	protected Shell shell;

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public NewFilterDialog(Shell parent, int style) {
		super(parent, style);
	}
	
	/**
	 * Create the dialog with the default style.
	 * @param parent
	 */
	public NewFilterDialog(Shell parent){
		// The style goes only to the Dialog superclass; createContents always gives the shell
		// APPLICATION_MODAL and DIALOG_TRIM.
		this(parent,SWT.NONE);
	}
	
	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// createContents must come first because it assigns shell, which the next calls use.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// The caller is blocked here until the shell is disposed.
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
	protected void createContents() {
		shell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		GridLayout gridLayout = new GridLayout();
		// With three columns, each group of three widgets fills one grid row: labels, then
		// field/condition/value, then the second row of combos.
		gridLayout.numColumns = 3;
		shell.setLayout(gridLayout);
		shell.setSize(828, 145);
		shell.setText(dialogMessageResource.getMessage("NewFilterSetup"));
		
		Label lblField = new Label(shell, SWT.NONE);
		lblField.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		lblField.setText(dialogMessageResource.getMessage("Field"));
		
		Label lblCondition = new Label(shell, SWT.NONE);
		lblCondition.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false));
		lblCondition.setText(dialogMessageResource.getMessage("Condition"));
		
		Label lblValue = new Label(shell, SWT.NONE);
		lblValue.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false));
		lblValue.setText(dialogMessageResource.getMessage("Value"));
		
		comboColumn1 = new Combo(shell, SWT.NONE);
		comboColumn1.setToolTipText(dialogMessageResource.getMessage("FieldToFilter"));
		comboColumn1.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		combo_1 = new Combo(shell, SWT.NONE);
		combo_1.setToolTipText(dialogMessageResource.getMessage("ConditionToolTip"));
		combo_1.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		text = new Text(shell, SWT.BORDER);
		text.setToolTipText(dialogMessageResource.getMessage("ValueToolTip"));
		text.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		// This empty label fills the first cell of the third row, so comboColumn2 sits under
		// Condition and comboVal1 sits under Value.
		new Label(shell, SWT.NONE);
		
		comboColumn2 = new Combo(shell, SWT.NONE);
		comboColumn2.setToolTipText(dialogMessageResource.getMessage("FieldToFilter"));
		comboColumn2.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		comboVal1 = new Combo(shell, SWT.NONE);
		comboVal1.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		
		Composite composite = new Composite(shell, SWT.NONE);
		RowLayout rowLayout = new RowLayout();
		rowLayout.spacing = 15;
		// fill makes both buttons take the height of the row.
		rowLayout.fill = true;
		composite.setLayout(rowLayout);
		// A span of 3 puts the button row on its own grid row, aligned to the right end.
		composite.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 3, 1));
		
		Button btnOk = new Button(composite, SWT.NONE);
		btnOk.setText(dialogMessageResource.getMessage("Ok"));
		
		Button btnCancel = new Button(composite, SWT.NONE);
		btnCancel.setText(dialogMessageResource.getMessage("Cancel"));

	}
}
