/*
 * Serves two roles, chosen by whether SecurityModel already reports an Admin session. When it
 * does, open shows an OK/Cancel logout confirmation and, on OK, clears the authentication and
 * drops the main window to the no-auth level. Otherwise it builds a password prompt, centres it
 * over the parent and pumps events until the shell is disposed. OK or Enter in the password field
 * runs validateEnteredPassword, which stores the outcome in result and raises the main window to
 * admin level on success. open returns that boolean, which the logout path does not set.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.MainWin;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.swtdesigner.SWTResourceManager;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The Admin Password request dialog prompts the user for a password to authenticate the
 * and authorize the user as and Admin.
 * 
 * Dialog is also used for Logout function
 */
public class PasswordRequestDialog extends Dialog {

	private Text passwordText;
	protected boolean result = false;
	protected Shell shell;
	/**
	 * Main window whose security level is switched on login and logout.
	 */
	private MainWin application;
	
	static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

	/**
	 * Create the dialog
	 */
	public PasswordRequestDialog(final MainWin application,final Shell parent,final int style) {
		super(parent, style);
		this.application = application;
	}

	public PasswordRequestDialog(final MainWin application, Shell parent) {
		this(application, parent, SWT.NONE);
	}

	/**
	 * Open the dialog
	 */
	public Object open() {

		//If already authenticated then this is for the logout function, otherwise regular Admin login
		if(SecurityModel.getInstance().isAdminAuthenticated())
		{
			// This shell is never opened and exists only to parent the MessageBox; mb.open blocks
			// until the user answers.
			shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			MessageBox mb = new MessageBox(shell, SWT.OK | SWT.CANCEL);
			mb.setText(dialogMsgResource.getMessage("Logout"));
			mb.setMessage(dialogMsgResource.getMessage("PasswordChangeDialog.LogoutConfirmMsg"));
			
			int response = mb.open();
					 
		  // Cancel leaves the session authenticated and only closes the helper shell.
		  if (response == SWT.OK) {
			//Clear the authentication level
			SecurityModel.getInstance().clearAuthentication();
			
			//change the security level on the UI
			application.changeSecurityLevel(SecurityModel.NOAUTH_LEVEL);
			
		  }
		  shell.close(); //clean up the message box
		}
		else
		{
		
			createContents();
			
			
			// Nothing packs the shell, so it keeps its 359x188 size; over an 800x600 parent at (0,
			// 0) it lands at x = 441/2 = 220 by integer division and y = 412/2 = 206.
			Rectangle parentSize = getParent().getBounds();
			Rectangle mySize = shell.getBounds();

			int locationX, locationY;
			locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
			locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

			shell.setLocation(new Point(locationX, locationY));
			shell.open();
			
			shell.layout();
			Display display = getParent().getDisplay();
			// Blocks until validateEnteredPassword, Cancel or the close box disposes the shell.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}
		return result;
	}

	/**
	 * Create contents of the dialog
	 */
	protected void createContents() {
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 10;
		gridLayout.numColumns = 3;
		shell.setLayout(gridLayout);
		shell.setSize(359, 188);
		shell.setText(dialogMsgResource.getMessage("EnterPassword"));

		final Label label_1 = new Label(shell, SWT.NONE);
		label_1.setLayoutData(new GridData());
		label_1.setImage(SWTResourceManager.getImage(PasswordRequestDialog.class,"password.bmp"));

		// Prompt the user to enter the administrator password.
		final Label pleaseEnterTheLabel = new Label(shell, SWT.WRAP);
		pleaseEnterTheLabel.setAlignment(SWT.CENTER);
		final GridData gridData = new GridData(GridData.FILL, GridData.CENTER, true,
				false, 2, 1);
		gridData.widthHint = 225;
		pleaseEnterTheLabel.setLayoutData(gridData);


		pleaseEnterTheLabel.setText(dialogMsgResource.getMessage("PasswordChangeDialog.LoginPromptMsg"));

		final Label label = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false,
				3, 1));

		
		// Filler cell so the password field starts in the second column, under the prompt.
		new Label(shell, SWT.NONE);

		passwordText = new Text(shell, SWT.PASSWORD | SWT.BORDER);
		passwordText.setFocus();
		passwordText.setEchoChar('*');
		passwordText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,
				false, 2, 1));

		// Filler cell that pushes OK and Cancel into the second and third columns.
		new Label(shell, SWT.NONE);

		// ok button
		final Button okButton = new Button(shell, SWT.NONE);
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				validateEnteredPassword();
			}
		});
		final GridData gridData_1 = new GridData(GridData.END, GridData.CENTER,
				true, false);
		gridData_1.horizontalIndent = 10;
		okButton.setLayoutData(gridData_1);
		okButton.setText(dialogMsgResource.getMessage("OK")); // OK
		
		//Handle if Enter Key is pressed just like OK button
		passwordText.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Keypad Enter reports SWT.KEYPAD_CR instead and does not trigger this.
				if (e.keyCode == SWT.CR ) {
					// Enter takes the same path as OK, so both set result and close the dialog the
					// same way.
					validateEnteredPassword();
				}
			}
		});


		// cancel button
		final Button cancelButton = new Button(shell, SWT.NONE);
		final GridData gridData_2 = new GridData(GridData.END, GridData.CENTER,
				false, false);
		gridData_2.horizontalIndent = 10;
		cancelButton.setLayoutData(gridData_2);
		cancelButton.setText(dialogMsgResource.getMessage("Cancel")); // Cancel
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
	}

	private void validateEnteredPassword() {
		try {
			// A false return still reaches dispose below, so a wrong password closes the dialog
			// and open returns false; only an FMApplicationException keeps it open.
			this.result  = (SecurityModel.getInstance().authenticateAdmin(passwordText.getText()));		
			// After logging the outcome, an accepted password raises the UI to admin level unless
			// the system config setting equals 1.
			Logger.getRootLogger().info("Password "+(result?"accepted":"incorrect"));
			
			//change the security level on the UI
			if(result && SecurityModel.getSystemConfigSetting() != 1)
				application.changeSecurityLevel(SecurityModel.ADMIN_LEVEL);
			
			//destroy the dialog
			shell.dispose();
		} catch (FMApplicationException e) {
			// The handler shows the error on this shell, which stays open for another attempt.
			ApplicationExceptionHandler.handle(shell, e);
			Logger.getRootLogger().info("invalid Admin password entered");
		}
	}
}
