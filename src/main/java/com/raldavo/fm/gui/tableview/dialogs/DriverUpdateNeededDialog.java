/*
 * Builds a small modal window saying that a driver update is needed. Its link opens a download
 * page in the system browser, and its OK button closes the window. The constructor builds the
 * whole shell at once through createSelectorContents.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Popup dialog telling the user that a driver update is needed, with a link
 * to the download page.
 * 
 */
public class DriverUpdateNeededDialog extends BaseDialog {

	/**
	 * Constructor.
	 * 
	 * @param parent
	 *            the parent shell
	 * @param style
	 *            the style to use.
	 */
	public DriverUpdateNeededDialog(Shell parent, int style) {
		super(parent, style);
		createSelectorContents();
	}

	/**
	 * Called from the constructor, so the shell exists as soon as the dialog object does.
	 * APPLICATION_MODAL blocks input to the application's other windows while it is open.
	 */
	protected void createSelectorContents() {
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText(dialogMsgResource.getMessage("driverUpdateTitle"));

		Link hyperlink = new Link(selectSH, SWT.NONE);
		// The message is formatted with the strings <a> and </a> as arguments, so the Link widget
		// makes the text between them clickable.
		hyperlink
				.setText(dialogMsgResource
						.getMessage("driverUdateMsg", new String[] { "<a>",
								"</a>" }));
		hyperlink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent arg0) {
				// Program.launch passes the address to the operating system, which opens it in the
				// default browser.
				Program
						.launch("http://www.microsoft.com/downloads/details.aspx?FamilyID=f2f0a7c2-3b44-4d2e-9640-e0d21818763e");
			}
		});

		Button button = new Button(selectSH, SWT.NONE);
		button.setText(dialogMsgResource.getMessage("OK"));
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.CENTER;
		button.setLayoutData(gridData);
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				selectSH.close();
			}
		});

		// Sizes the shell to fit the message and the button.
		selectSH.pack();
	}

}
