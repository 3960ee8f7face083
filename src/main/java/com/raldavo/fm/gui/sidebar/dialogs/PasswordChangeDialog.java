/*
 * Modal dialog that changes the Admin password after checking the current one. open builds the
 * widgets through createContents, pumps events until the shell is disposed and returns the result
 * field. OK runs changePassword, which validates the two new-password fields, verifies the old
 * password with SecurityModel and asks SecurityModel to store the new one. Validation errors
 * arrive as FMApplicationException and are shown by ApplicationExceptionHandler. The dialog closes
 * after a successful change, Cancel or the close box; every other outcome leaves it open for
 * another try.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.tableview.dialogs.BaseDialog;
import com.raldavo.fm.model.SecurityModel;
import com.swtdesigner.SWTResourceManager;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The Password Change dialog box prompts the user for currently password and
 * then prompts the user to enter and confirm the new password.
 */
public class PasswordChangeDialog extends BaseDialog {

	private Text passwordConfirmText;
	private Text passwordText;
	/**
	 * Starts as Boolean false and is what open hands back to its caller.
	 */
	protected Object result = false;
	Logger log = Logger.getLogger("PasswordChangeDialog");
	protected Shell shell;
	private Text oldPasswordText;

	/**
	 * Create the dialog
	 */
	public PasswordChangeDialog(final Shell parent, final int style) {
		super(parent, style);
	}

	public PasswordChangeDialog(Shell parent) {
		this(parent, SWT.NONE);
	}

	/**
	 * Open the dialog
	 */
	public Object open() {
		// createContents creates the shell itself, so it must run before the shell is opened or
		// laid out.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller until a successful change, Cancel or the close box disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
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
		// Three columns: the header is the image plus a prompt spanning two, and each field row is
		// a label plus a text spanning two.
		gridLayout.numColumns = 3;
		shell.setLayout(gridLayout);
		shell.setSize(353, 247);
		shell.setText(dialogMsgResource
				.getMessage("PasswordChangeDialog.DialogTitle"));

		final Label label_1 = new Label(shell, SWT.NONE);
		label_1.setLayoutData(new GridData());
		label_1
				.setImage(SWTResourceManager.getImage(PasswordChangeDialog.class,
						"password.bmp"));

		// Prompt the user to enter the administrator password.
		final Label pleaseEnterTheLabel = new Label(shell, SWT.WRAP);
		pleaseEnterTheLabel.setAlignment(SWT.CENTER);
		final GridData gridData = new GridData(GridData.FILL, GridData.CENTER, true,
				false, 2, 1);
		gridData.widthHint = 225;
		pleaseEnterTheLabel.setLayoutData(gridData);
		pleaseEnterTheLabel.setText(dialogMsgResource
				.getMessage("PasswordChangeDialog.EnterAdminPassword"));

		final Label label = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false,
				3, 1));

		final Label enterOldPasswordLabel = new Label(shell, SWT.NONE);
		enterOldPasswordLabel.setText(dialogMsgResource
				.getMessage("PasswordChangeDialog.EnterOldPassword"));

		oldPasswordText = new Text(shell, SWT.PASSWORD | SWT.BORDER);
		oldPasswordText.setEchoChar('*');
		oldPasswordText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				true, false, 2, 1));

		final Label enterNewPasswordLabel = new Label(shell, SWT.NONE);
		enterNewPasswordLabel.setText(dialogMsgResource
				.getMessage("PasswordChangeDialog.EnterNewPassword"));

		passwordText = new Text(shell, SWT.PASSWORD | SWT.BORDER);
		passwordText.setEchoChar('*');
		passwordText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true,false, 2, 1));

		// Prompt the user to re-enter the password
		final Label reenterToConfirmLabel = new Label(shell, SWT.WRAP);
		reenterToConfirmLabel.setLayoutData(new GridData());
		reenterToConfirmLabel.setText(dialogMsgResource
				.getMessage("PasswordChangeDialog.ReEnterToConfirm"));

		passwordConfirmText = new Text(shell, SWT.PASSWORD | SWT.BORDER);
		passwordConfirmText.setEchoChar('*');
		passwordConfirmText.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
		// Empty filler cell in the first column pushes OK and Cancel into the second and third
		// columns.
		new Label(shell, SWT.NONE);

		// ok button
		final Button okButton = new Button(shell, SWT.NONE);
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					//Save the password if the input is valid
					changePassword();					
				} catch (FMApplicationException e1) {
					// Shows the validation message without disposing the shell, so the user can
					// correct the input.
					ApplicationExceptionHandler.handle(shell, e1);
				}
			}
		});
		// OK grabs the spare width and aligns to its end, which pushes both buttons to the right
		// edge.
		final GridData gridData_1 = new GridData(GridData.END, GridData.CENTER, true, false);
		gridData_1.horizontalIndent = 10;
		okButton.setLayoutData(gridData_1);
		okButton.setText(dialogMsgResource.getMessage("OK")); // OK

		// cancel button
		final Button cancelButton = new Button(shell, SWT.NONE);
		final GridData gridData_2 = new GridData(GridData.END, GridData.CENTER, false, false);
		gridData_2.horizontalIndent = 10;
		cancelButton.setLayoutData(gridData_2);
		cancelButton.setText(dialogMsgResource.getMessage("Cancel")); // Cancel
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
	}

	/**
	 * Delegates to the SecurityModel singleton and returns its success flag, which picks between
	 * the success and failure messages.
	 */
	private boolean setAdminPassword(final String text) {
		return SecurityModel.getInstance().changePassword(text);
	}

	/**
	 * This method is invoked when the user presses the OK button on the
	 * dialog.
	 * 
	 * @throws FMApplicationException
	 */
	private void changePassword() throws FMApplicationException {
		//Check to make sure the password and the confirm box are the same
		if (passwordConfirmText.getText().equals(passwordText.getText())) {		
			// Both fields are equal here, so checking either length is the same; blank and short
			// passwords are rejected before the old password is checked. Example: new and confirm
			// both "abcd" match, are not empty, and have length 4 < 5, so PasswordMinLength is
			// thrown with argument 5.
			if (passwordConfirmText.getText().length() == 0) { //new password can't be blank
				throw new FMApplicationException("NoneEmpty", new String[] {
						dialogMsgResource.getMessage("Password") });
			} else if (passwordText.getText().length() < 5) { // must be a minimum of 5 characters
				throw new FMApplicationException("PasswordMinLength", new String[] {"5"});
			}
			// Checks the old password for the fixed user name Admin; the new password is written
			// only after it passes.
			if (SecurityModel.getInstance().isValidPassword("Admin",oldPasswordText.getText())) // check to see if old password is correct
			{

				//try to set the password
				if (setAdminPassword(passwordConfirmText.getText())) {
					MessageDialog
							.openInformation(
									shell,
									dialogMsgResource
											.getMessage("PasswordChangeSuccessfulDialog.DialogTitle"),
									dialogMsgResource
											.getMessage("PasswordChangeDialog.ChangeSuccessful"));
					log.info("Password changed.");
					shell.dispose();
				} else {
					// Storing failed: an error is shown, but the fields keep their text and the
					// dialog stays open.
					MessageDialog
					.openError(
							shell,
							dialogMsgResource.getMessage("PasswordChangeDialog.ChangeFailed"),
							dialogMsgResource
									.getMessage("PasswordChangeDialog.ChangeFailed"));
				}				
			}
			else
			{
				// Old password rejected: the error names that cause, then the new and confirm
				// fields are emptied while the old-password field keeps its text.
				MessageDialog
				.openError(
						shell,
						dialogMsgResource.getMessage("PasswordChangeDialog.ChangeFailed"),
						dialogMsgResource
								.getMessage("PasswordChangeDialog.OldPasswordIncorrect"));
				// Clear the text boxes so the user can try again
				passwordText.setText("");
				passwordConfirmText.setText("");
				log.info("Password change failed due to incorrect existing password entered.");
			}
		}
		else
		{
			// Clear the text boxes so the user can try again
			passwordText.setText("");
			passwordConfirmText.setText("");
			// Reported after both new-password fields are emptied; no SecurityModel call is made
			// on a mismatch.
			MessageDialog
				.openError(
					shell,
					dialogMsgResource.getMessage("PasswordChangeDialog.ChangeFailed"),
					dialogMsgResource
							.getMessage("PasswordChangeDialog.PasswordsDontMatch"));
		
		}
	}
}
