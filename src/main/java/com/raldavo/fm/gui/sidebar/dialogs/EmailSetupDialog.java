/*
 * Shows a modal SWT dialog for editing the outgoing mail settings: sender address, server name,
 * port and optional username/password authentication. The constructor builds the shell, calls init
 * to load the stored EmailSetup object (or a fresh one) and create the widgets, then centers the
 * shell and runs the event loop, so constructing the dialog blocks until it closes. OK runs
 * validate and, on success, saves a new EmailSetup under the "EmailSetup" key with the password
 * passed through Util.encryptEmailPassword. Cancel closes without saving.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.model.EmailSetup;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EmailSetupDialog {
	/**
	 * Shown when the stored sender address is empty; validate rejects this value, so the user must
	 * replace it.
	 */
	private final static String defaultEmailAddress = "FleetManager@YOUR_DOMAIN.com";
	private Shell shell;
	private Text serverNameText;
	private Text emailAddressText;
	private Text portText;
	public static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

	/**
	 * the constructor
	 * @param parent
	 */
	public EmailSetupDialog(Shell parent) {
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setLayout(new org.eclipse.swt.layout.GridLayout());
		// The shell.pack call below then resizes the shell to its preferred size.
		shell.setSize(350, 300);
		shell.setText(dialogMsgResource.getMessage("EmailSetup"));
		init();
      
		shell.pack();
		shell.layout();
		// center the shell relative to its parent
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = shell.getBounds();
		
		int locationX = (parentSize.width - mySize.width)/2 + parentSize.x;           
		// Centers over the parent; e.g. parent y=50, height 600 and dialog height 300 give
		// (600-300)/2+50 = 200.
		int locationY = (parentSize.height - mySize.height)/2 + parentSize.y; 
		shell.setLocation(new Point(locationX, locationY));
		shell.open();
		while (!shell.isDisposed()) {
			if (!shell.getDisplay().readAndDispatch())
				shell.getDisplay().sleep();
		}
	}

	/**
	 * create the initial GUI
	 */
	protected void init() {
		// Reads the object under the same key that OK writes; when nothing is stored, default
		// values are used.
		EmailSetup emailSetup = (EmailSetup)Util.getObject("EmailSetup");
		if (emailSetup == null) {
			emailSetup = new EmailSetup();
		}
		
		Group settingsGroup = new Group(shell, SWT.NONE);
		settingsGroup.setText(dialogMsgResource.getMessage("Settings"));
		GridLayout settingLayout = new GridLayout();
		settingLayout.numColumns = 2;
		settingsGroup.setLayout(settingLayout);
		settingsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label emailAddressLabel = new Label(settingsGroup, SWT.NONE);
		emailAddressLabel.setText(dialogMsgResource.getMessage("EmailAddress"));
		emailAddressLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		emailAddressText = new Text(settingsGroup, SWT.BORDER);	
		emailAddressText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		String emailAddress = emailSetup.getFromEmailAddress();
		if (emailAddress.length() == 0) {
			emailAddress = defaultEmailAddress;
		}
		emailAddressText.setText(emailAddress);

		Label serverNameLabel = new Label(settingsGroup, SWT.NONE);
		serverNameLabel.setText(dialogMsgResource.getMessage("ServerName"));
		serverNameLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		serverNameText = new Text(settingsGroup, SWT.BORDER);
		serverNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		serverNameText.setText(emailSetup.getHost());

		//Port info
		Label portLabel = new Label(settingsGroup, SWT.NONE);
		portLabel.setText(dialogMsgResource.getMessage("Port"));
		portLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		portText = new Text(settingsGroup, SWT.BORDER);
		portText.setText(String.valueOf(emailSetup.getPort()));
		
		Group securityGroup = new Group(shell, SWT.NONE);
		securityGroup.setText(dialogMsgResource.getMessage("Authentication"));
		securityGroup.setLayout(new GridLayout());
		securityGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		//Authentication info
		GridLayout authlayout = new GridLayout();
		authlayout.numColumns = 2;
		
		Composite authComp = new Composite(securityGroup,SWT.NONE);
		authComp.setLayout(authlayout);
		authComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		final Button useAuthButton = new Button(authComp, SWT.CHECK);
		useAuthButton.setText(dialogMsgResource.getMessage("Enabled"));
		// The checkbox spans both columns, so the username and password rows start below it.
		useAuthButton.setLayoutData(new GridData(GridData.BEGINNING,GridData.CENTER, false, false, 2, 1));
		
		//User Name
		Label userNameLabel = new Label(authComp, SWT.NONE);
		userNameLabel.setText(dialogMsgResource.getMessage("MappingDeviceUserDialog.userNameLabel")+":");
		userNameLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		final Text userName = new Text(authComp, SWT.BORDER);
		userName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		userName.setText(emailSetup.getUserName());
		
		//Password
		Label passwordLabel = new Label(authComp, SWT.NONE);
		passwordLabel.setText(dialogMsgResource.getMessage("Password"));
		passwordLabel.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));

		final Text password = new Text(authComp, SWT.BORDER | SWT.PASSWORD);	
		password.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		password.setText(emailSetup.getPassword());

		//to enable or disable the fields
		useAuthButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				boolean selection = useAuthButton.getSelection();
				userName.setEnabled(selection);
				password.setEnabled(selection);
			}
		});
		
		boolean useAuth = emailSetup.isUseAuth();
		// Setting the selection in code does not fire the SWT selection event, so the fields'
		// initial enabled state is set explicitly below.
		useAuthButton.setSelection(useAuth);

		userName.setEnabled(useAuth);
		password.setEnabled(useAuth);

		GridLayout seculayout = new GridLayout();
		seculayout.numColumns = 3;
		
		Composite securityComp = new Composite(securityGroup,SWT.NONE);
		securityComp.setLayout(seculayout);
		securityComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Composite buttonComp = new Composite(shell, SWT.NONE);
		GridLayout buttonLayout = new GridLayout();
		buttonLayout.numColumns = 2;
		buttonComp.setLayout(buttonLayout);
		buttonComp.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Button okButton = new Button(buttonComp, SWT.NONE);
		okButton.setText(dialogMsgResource.getMessage("OK"));
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// When validation fails the dialog stays open for corrections.
				if (!validate()) {
					return;
				}
				// The host is trimmed, but the port, username and address are passed as typed.
				EmailSetup emailSetup = new EmailSetup(serverNameText.getText().trim(),
						portText.getText(),
						useAuthButton.getSelection(),
						userName.getText(),
						Util.encryptEmailPassword(password.getText()),
						emailAddressText.getText());
				Util.saveObject("EmailSetup", emailSetup);
				shell.dispose();	
			}
		});

		Button cancelButton = new Button(buttonComp, SWT.NONE);
		cancelButton.setText(dialogMsgResource.getMessage("Cancel"));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();	
			}
		});
	}

	/**
	 * validate the setting
	 * @return true if all the info is valid, otherwise, false
	 */
	private boolean validate() {
		boolean isValid = true;
		MessageBox mb = new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);

		if (emailAddressText.getText().trim().length() == 0 ||
				emailAddressText.getText().trim().equals(defaultEmailAddress)) {
			mb.setMessage(dialogMsgResource.getMessage("PleaseEnterTheDesiredSourceEmailAddress"));
			isValid = false;
			mb.open();
		}

		if (serverNameText.getText().trim().length() == 0) {
			mb.setMessage(dialogMsgResource.getMessage("PleaseEnterYourSitesMailServerName"));
			isValid = false;
			mb.open();
		}

		String portString = portText.getText().trim();
		int portNumber = 0;
		try {
			portNumber = Integer.parseInt(portString);
		} catch (NumberFormatException e) {
			mb.setMessage(dialogMsgResource.getMessage("PortMustBeAnInteger"));
			isValid = false;
			mb.open();
		}
		return isValid;
	}

	/**
	 * check that a server name has been entered.
	 * @throws FMApplicationException
	 */
	protected void checkSetup() throws FMApplicationException {
		// Throws FMApplicationException with the key "HostNameEmpty" when the server name is blank
		// after trimming.
		if (serverNameText.getText().trim().length() == 0) {
			throw new FMApplicationException("HostNameEmpty");
		}
	}
}
