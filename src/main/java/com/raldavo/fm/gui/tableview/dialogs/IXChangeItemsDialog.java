/*
 * Shows a modal window in which a list of existing string values can be edited in a KTable and
 * returns the edited list. The editing behaviour comes from ChangeItemsTableModel, which receives
 * the old values, size, label text, character limit, the shell and the table. open() builds the
 * widgets through init(), centres the shell over its parent and runs a local event loop until the
 * shell is disposed. Save copies the model's values into newValues before closing, while Cancel
 * only closes, so an open that ends without Save returns whatever newValues already held, which is
 * null the first time.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.gui.widgets.ChangeItemsTableModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import de.kupzog.ktable.KTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class IXChangeItemsDialog extends BaseDialog {
	
	/**
	 * One locator shared by all instances; only the Save button text is looked up through it.
	 */
	private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

	private String[] oldValues;
	/**
	 * Stays null until Save is pressed; open() returns it.
	 */
	private String[] newValues;
	private KTable table;
	private ChangeItemsTableModel model;
	/**
	 * size and charLimit are only forwarded to the model, which decides what they mean.
	 */
	private int size;
	private int charLimit;
	private String labelText;
	
	public IXChangeItemsDialog(Shell parent, int style, String[] oldValues, int size, int charLimit, String labelText) {
		super(parent, style);
		
		this.oldValues = oldValues;
		this.size = size;
		this.charLimit = charLimit;
		this.labelText = labelText;
	}

	@Override
	protected void init() {
		// APPLICATION_MODAL blocks input to the application's other windows while this shell is
		// open.
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText("Change Items");
		
		Composite topComposite = new Composite(selectSH, SWT.NONE);
		topComposite.setLayout(new FillLayout());
		// The table sits in a FillLayout, so this 400x250 hint effectively sets the table's size.
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gridData.heightHint = 250;
		gridData.widthHint = 400;
		topComposite.setLayoutData(gridData);
		
		table = new KTable(topComposite, SWT.V_SCROLL | SWT.FULL_SELECTION | 0x80000000);
		
		model = new ChangeItemsTableModel(oldValues, size, labelText, selectSH, table, charLimit);
		table.setModel(model);
		table.layout();
		
		// The button container
		Composite buttonComposite = new Composite(selectSH, SWT.NONE);
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 2;
		buttonComposite.setLayout(buttonLayout);
		buttonComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		
		// Save button
		Button saveButton = new Button(buttonComposite, SWT.NONE);
		saveButton.setText(dialogMsgResource.getMessage("Save"));					
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// The values are read while the shell still exists, because close() disposes the
				// shell and the table with it.
				IXChangeItemsDialog.this.newValues = IXChangeItemsDialog.this.model.getNewValues();
				IXChangeItemsDialog.this.selectSH.close();
			}
		});
		
		// Cancel button
		Button cancelButton = new Button(buttonComposite, SWT.NONE);
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {				
				// newValues is left untouched, so the caller gets its earlier value.
				IXChangeItemsDialog.this.selectSH.close();
			}
		});
		
		// pack() gives the shell its preferred size, which open() needs before it reads the bounds
		// for centring.
		selectSH.pack();
		selectSH.layout();
	}

	@Override
	public String[] open() {
		
		display = getParent().getDisplay();
		// init() has to run before the bounds are read, because selectSH only exists afterwards.
		init();		
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = selectSH.getBounds();
		// Centres the dialog over the parent. For example, a parent at x=100 with width 800 and a
		// dialog 420 wide gives (800-420)/2+100 = 290.
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
		
		selectSH.setLocation(new Point(locationX, locationY));		
		selectSH.layout();
		selectSH.open();					
		
		// The loop ends only when the shell is disposed, whether by Save, by Cancel or by closing
		// the window.
		while (!selectSH.isDisposed()) {
			if(!display.readAndDispatch()) display.sleep();
		}

		return newValues;
	}

}
