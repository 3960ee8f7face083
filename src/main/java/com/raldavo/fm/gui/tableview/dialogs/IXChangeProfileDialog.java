/*
 * Lets the user rename one value and mark it as the default, where the default is encoded as a "
 * (default)" suffix on the string. init() strips that suffix from oldValue, shows the bare name
 * read-only and in an editable field limited to 16 characters, and reflects the suffix in a
 * checkbox. Save rebuilds the string from the edited text and appends the suffix again when the
 * box is ticked. open() blocks in its own event loop and returns null if the window was closed
 * without Save on first use.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class IXChangeProfileDialog extends BaseDialog {
	
	private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

	private String oldValue;
	private String newValue;
	/**
	 * Optional shell title; when it is null, "Change Items" is used instead.
	 */
	private String title;
	
	/**
	 * Delegates with a null title, so the fallback title applies.
	 */
	public IXChangeProfileDialog(Shell parent, int style, String oldValue) {
		this(parent, style, oldValue, null);
	}
	
	public IXChangeProfileDialog(Shell parent, int style, String oldValue, String title) {
		super(parent, style);
		
		this.oldValue = oldValue;
		this.title = title;
	}

	@Override
	protected void init() {
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		if (title != null) {
			selectSH.setText(title);
		} else {
			selectSH.setText("Change Items");
		}
		
		// oldValue must not be null here. For example, "Alpha (default)" gives index 5, so
		// oldValue becomes "Alpha" and isDefault is true. The field itself is reassigned, so any
		// later init() sees the stripped text.
		int defaultIndex = oldValue.lastIndexOf(" (default)");
		boolean isDefault = false;
		
		if(defaultIndex >= 0){
			oldValue = oldValue.substring(0, defaultIndex);
			isDefault = true;
		}
		
		
		Composite topComposite = new Composite(selectSH, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		topComposite.setLayout(gridLayout);
		
		Label fromLabel = new Label(topComposite, SWT.NONE);
		fromLabel.setText("Change From:");
		
		Text fromText = new Text(topComposite, SWT.NONE);
		// This field is display only, so the user can compare the old name with the new one.
		fromText.setEditable(false);
		fromText.setText(oldValue);
		fromText.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		Label toLabel = new Label(topComposite, SWT.NONE);
		toLabel.setText("Change To:");
		
		final Text toText = new Text(topComposite, SWT.BORDER);
		toText.setFocus();
		toText.setText(oldValue);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		gridData.widthHint = 180;
		toText.setLayoutData(gridData);
		// The new name is capped at 16 characters; the suffix added on Save is not counted against
		// this limit.
		toText.setTextLimit(16);		
		
		Label setDefaultLable = new Label(topComposite, SWT.NONE);
		setDefaultLable.setText("Set as default profile");
		
		final Button setDefault = new Button(topComposite, SWT.CHECK);
		setDefault.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		// A value that is already the default shows a ticked, disabled box, so Save always
		// re-appends the suffix for it.
		setDefault.setSelection(isDefault);
		if(isDefault){
			setDefault.setEnabled(false);
		}
		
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
				// The result is the field text as typed, with no check that it is non-empty or
				// changed. For example, "Beta" with the box ticked becomes "Beta (default)".
				IXChangeProfileDialog.this.newValue = toText.getText();
				if(setDefault.getSelection())
					IXChangeProfileDialog.this.newValue += " (default)";
				IXChangeProfileDialog.this.selectSH.close();				
			}
		});
		
		// Cancel button
		Button cancelButton = new Button(buttonComposite, SWT.NONE);
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {				
				IXChangeProfileDialog.this.selectSH.close();
			}
		});
		
		// No location is set, unlike the other dialogs, which centre themselves over the parent.
		selectSH.layout();
		selectSH.pack();
	}

	@Override
	public String open() {
		
		display = getParent().getDisplay();
		init();		
		
		selectSH.open();					
		selectSH.layout();
		
		while (!selectSH.isDisposed()) {
			if(!display.readAndDispatch()) display.sleep();
		}

		// Null unless Save was pressed during some open.
		return newValue;
	}

}
