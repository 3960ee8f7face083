/*
 * Builds a dialog of four image buttons, each carrying its number "1" to "4" as widget data.
 * Pressing one passes that number to IXPasswordWidgets.setPassword. Before any press, the four
 * numbers are passed once in order 1 to 4 while the dialog is built. Save stores
 * IXPasswordWidgets.getPasswords() and closes the shell. open() returns that string, or null on
 * Cancel.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.gui.widgets.IXPasswordWidgets;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class IXSetPasswordDialog extends BaseDialog {
	private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	
	private String newValue;
	
	/**
	 * The %s is replaced by the button number, 1 to 4, to pick each button's image.
	 */
	public static final String IMAGELOCATION = "./resources/images/em%s.gif";

	public IXSetPasswordDialog(Shell parent, int style) {
		super(parent, style);
	}

	protected void init() {
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText("Set Password");
		
		Composite topComposite = new Composite(selectSH, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 4;
		topComposite.setLayout(gridLayout);

		// Despite the name, these are push buttons; each gets a 30 by 20 size hint.
		Button labels[] = new Button[4];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = new Button(topComposite, SWT.BORDER | SWT.PUSH);
			labels[i].setImage(SWTResourceManager.getImage(String.format(
					IMAGELOCATION, String.valueOf(i + 1))));
			// The number string stored here is what both the setup loop and the mouse listener
			// read back.
			labels[i].setData(String.valueOf(i + 1));
			labels[i].setLayoutData(new GridData(30,20));
		}
		
		final IXPasswordWidgets passwordWidgets = new IXPasswordWidgets(selectSH);
		
		// Feeds "1", "2", "3" and "4" to the password widgets in that order at build time; what
		// that sets up depends on IXPasswordWidgets.
		for (int i = 0; i < labels.length; i++) {
			String value = (String)labels[i].getData();
			passwordWidgets.setPassword(value);
		}
		
		for (int i = 0; i < labels.length; i++) {
			// The action is bound to mouse press, not to selection, so activating a button from
			// the keyboard does not call setPassword.
			labels[i].addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent e) {
					Button source = (Button)e.getSource();
					String value = (String)source.getData();
					passwordWidgets.setPassword(value);
				}
			});
		}

		Composite buttonComposite = new Composite(selectSH, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		buttonComposite.setLayout(gridLayout2);
		buttonComposite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

		Button saveButton = new Button(buttonComposite, SWT.NONE);
		saveButton.setText(dialogMsgResource.getMessage("Save"));
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// The result is read before close(), since closing disposes the widgets it comes
				// from.
				newValue = passwordWidgets.getPasswords();
				selectSH.close();
			}
		});

		Button cancelButton = new Button(buttonComposite, SWT.NONE);
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				selectSH.close();
			}
		});

		selectSH.layout();
        selectSH.pack();
	}
	
	/**
	 * Blocks until the shell is disposed; null means Save was never pressed.
	 */
	public String open() {
		display = getParent().getDisplay();
		
		init();
		selectSH.open();
		selectSH.layout();

		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		
		return newValue;
	}
}
