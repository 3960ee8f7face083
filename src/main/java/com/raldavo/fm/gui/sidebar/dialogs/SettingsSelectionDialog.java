/*
 * Offers administrator settings as radio buttons and opens the dialog for the chosen one. Device,
 * certificate customization, email and datalog options are always shown, and COM port settings are
 * added only when the system configuration is 1 or 2. The shell is built in the constructor. The
 * OK button reads the selected radio index, closes the shell, then passes the index to
 * handleSelection, which opens the matching dialog on the original parent. The index constants
 * serve as both button-array positions and switch cases.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.device.communication.ComPortSettingsDialog;
import com.raldavo.fm.gui.MainWin;
import com.raldavo.fm.gui.tableview.dialogs.BaseDialog;
import com.raldavo.fm.model.SecurityModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/** 
 * 
 *  This class is for seting adminstrator settings
 */
public class SettingsSelectionDialog extends BaseDialog
{
	/**
	 * These values are positions in optionsB and cases in handleSelection, so they must match the
	 * order the radios are created in.
	 */
	final static int DEVICE_SETTINGS= 0;
	final static int CERFICATE_SETTINGS = 1;
	final static int EMAIL_SETTINGS = 2;
	final static int DATALOG_SETTINGS = 3;
	final static int COM_PORT_SETTINGS = 4;
	private Shell parent;
	private MainWin mainWin;

	public SettingsSelectionDialog(Shell parent, int style, MainWin mainWin)
	{
		super(parent, style);
		this.parent = parent;
		this.mainWin = mainWin;
		// The shell and its widgets exist as soon as the constructor returns.
		createSelectorContents();
	}

	protected void createSelectorContents()
	{
		selectSH = new Shell(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		selectSH.setLayout(new GridLayout());
		selectSH.setText(dialogMsgResource.getMessage("SettingsSelection"));

		Button[] optionsB;

		// system configurations 1 and 2 also offer the COM port settings
		if (SecurityModel.getSystemConfigSetting() == 1 || 
			SecurityModel.getSystemConfigSetting() == 2) {
			optionsB = new Button[6];
		} else {
			optionsB = new Button[4];
		}

		optionsB[DEVICE_SETTINGS] = new Button(selectSH, SWT.RADIO);
		// Device settings start selected, so OK always has a choice.
		optionsB[DEVICE_SETTINGS].setSelection(true);
		optionsB[DEVICE_SETTINGS].setText(dialogMsgResource.getMessage("DeviceSettings"));
		
			
		optionsB[CERFICATE_SETTINGS] = new Button(selectSH, SWT.RADIO);
		optionsB[CERFICATE_SETTINGS].setText(dialogMsgResource.getMessage("CertificateCustomization"));
		optionsB[CERFICATE_SETTINGS].setSelection(false);
		
		optionsB[EMAIL_SETTINGS] = new Button(selectSH, SWT.RADIO);
		optionsB[EMAIL_SETTINGS].setText(dialogMsgResource.getMessage("EmailSetup"));
		optionsB[EMAIL_SETTINGS].setSelection(false);

		optionsB[DATALOG_SETTINGS] = new Button(selectSH, SWT.RADIO);
		optionsB[DATALOG_SETTINGS].setText(dialogMsgResource.getMessage("DatalogSettings"));
		optionsB[DATALOG_SETTINGS].setSelection(false);

		// Same condition as the array sizing above; the COM port radio exists only in
		// configurations 1 and 2.
		if (SecurityModel.getSystemConfigSetting() == 1 || 
				SecurityModel.getSystemConfigSetting() == 2) {
			optionsB[COM_PORT_SETTINGS] = new Button(selectSH, SWT.RADIO);
			optionsB[COM_PORT_SETTINGS].setText(dialogMsgResource.getMessage("ComPortSettings"));
			optionsB[COM_PORT_SETTINGS].setSelection(false);
		}
		
		
		// create the buttons
		Composite composite = new Composite(selectSH, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		Button okB = new Button(composite, SWT.PUSH);
		okB.setText(dialogMsgResource.getMessage("OK"));

		okB.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Read before closing, since closing the shell disposes the radio buttons.
				int radioSelection = getRadioSelection(optionsB);
								
				selectSH.close();
				
				// Runs after close, so the next dialog is parented to the original shell rather
				// than selectSH.
				handleSelection(radioSelection);
			}
		});

		Button cancelB = new Button(composite, SWT.PUSH);
		cancelB.setText(dialogMsgResource.getMessage("Cancel"));

		cancelB.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Cancel disposes the shell without opening any settings dialog.
				selectSH.dispose();
			}
		});
		selectSH.pack();
		// Enforces a 200-pixel minimum width: a packed width of 150 becomes 200, while 260 stays
		// 260.
		selectSH.setSize(Math.max(200, selectSH.getSize().x), selectSH.getSize().y);
		
	}
	
	protected void handleSelection(int selection)
	{
		// An index with no matching case opens nothing.
		switch(selection)
		{
			case DEVICE_SETTINGS: 
			{
				new EditDeviceSettingsDialog(parent, SWT.None, mainWin).open(); 
				break;
			}
			case CERFICATE_SETTINGS:
			{
				new SelectCustomCertificateDialog(parent, SWT.APPLICATION_MODAL).open();
				break;
			}
			case EMAIL_SETTINGS:
			{
				new EmailSetupDialog(parent);
				break;
			}
			case DATALOG_SETTINGS:
			{
				new DatalogSettingDialog(parent, SWT.None).open(); 
				break;
			}
			// Reachable only when the COM port radio was created.
			case COM_PORT_SETTINGS:
			{
				new ComPortSettingsDialog(parent, SWT.None).open(); 
				break;
			}
		}// switch(selection)
	}// handleSelection(int selection)
}
