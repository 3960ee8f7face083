/*
 * Lets the user pick a firmware file (.zip or .bin) and upload it either to the instrument or to
 * its IR link dongle, chosen by comparing the device name. init builds the shell with a file
 * chooser, Send and Close; Send calls bootload, which validates the file name, remembers its
 * folder for the next chooser, and runs a single uploader inside a ProgressBarDialog. Errors
 * raised as FMApplicationException are shown through ApplicationExceptionHandler, and success
 * produces a device-specific information box unless the upload was cancelled.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.device.BaseQuattroFileUploader;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.QuattroDataRetrieverImpl;
import com.raldavo.fm.device.QuattroDongleFirmwareFileUploader;
import com.raldavo.fm.device.QuattroFirmwareFileUploader;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;
import com.raldavo.fm.util.Util;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DeviceBootloaderDialog extends BaseDialog {
	private Text fileNameTextBox;
	Logger log = Logger.getLogger("DeviceBootloaderDialog");

	private Button okButton;
	private Button closeButton;
	private String deviceName;

	/**
	 * Key under which the folder of the last uploaded file is stored and later used as the
	 * chooser's starting path.
	 */
	private static final String lastLoadDirProperty = "DeviceBootloaderDialog.lastLoadDir";


	public DeviceBootloaderDialog(Shell parent, int style, String deviceName) {
		super(parent, style);
		this.deviceName = deviceName;
	}


	@Override
	protected void init() {
		// Modal, so the rest of the application waits while firmware is chosen and sent.
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setSize(300, 150);

		selectSH.setText(deviceName + " " +  dialogMsgResource.getMessage("Bootloader"));

		Composite composite = new Composite(selectSH, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);

		fileNameTextBox = new Text(composite, SWT.BORDER);
		// Not editable, so the file name can only come from the chooser.
		fileNameTextBox.setEditable(false);

		GridData fileNameTextBoxLayoutData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		fileNameTextBoxLayoutData.widthHint = 240;
		fileNameTextBox.setLayoutData(fileNameTextBoxLayoutData);

		Button chooseFileButton = new Button(composite, SWT.NONE);
		chooseFileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Shell shell = chooseFileButton.getShell();
				FileDialog fd = new FileDialog(shell);

				fd.setFilterExtensions(new String[] { "*.zip", "*.bin" });
				// Null until a file has been sent once; only bootload saves this property, not the
				// chooser.
				String lastLoadDir = Util.getMemoryProperty(lastLoadDirProperty);
				if (lastLoadDir != null) {
					fd.setFilterPath(lastLoadDir);
				}
				fd.setText(dialogMsgResource.getMessage("choose_firmware"));

				String filename = fd.open();
				if (filename != null) {
					fileNameTextBox.setText(filename);
				} else {
					// Cancelling the chooser clears the field, so a following Send reports that no
					// file was chosen.
					fileNameTextBox.setText("");
				}
			}
		});
		chooseFileButton.setText(dialogMsgResource.getMessage("choose_file"));

		Composite buttons = new Composite(selectSH, SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 10;
		buttons.setLayout(gridLayout);

		okButton = new Button(buttons, SWT.NONE);
		okButton.setText(dialogMsgResource.getMessage("Send"));
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// Any FMApplicationException from bootload, including the missing-file case,
					// is reported over this dialog, which stays open.
					bootload();
				} catch (FMApplicationException e) {
					ApplicationExceptionHandler.handle(selectSH, e);
				}
			}
		});


		closeButton = new Button(buttons, SWT.NONE);
		closeButton.setText(dialogMsgResource.getMessage("Close"));
		closeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				selectSH.dispose();
			}
		});
	}


	private void bootload() throws FMApplicationException{
		String fileName = fileNameTextBox.getText().trim();
		// The name is trimmed, so a field holding only spaces counts as empty.
		if (fileName.length() == 0) {
			throw new FMApplicationException("PleaseChooseAFile");
		}

		BaseQuattroFileUploader baseQuattroFileUploader;

		// device type AQ is the instrument itself, anything else is the IR link dongle
		if (deviceName.equals(Devices.getText(Devices.AQ)))
			baseQuattroFileUploader = new QuattroFirmwareFileUploader(new QuattroDataRetrieverImpl(), fileName);
		else
			baseQuattroFileUploader = new QuattroDongleFirmwareFileUploader(new QuattroDataRetrieverImpl(), fileName);

		// The folder is saved before the upload starts, so it is remembered even if the upload
		// fails; a bare name with no folder part gives null and saves nothing.
		File dir = new File(fileName);
		dir = dir.getParentFile();
		if (dir != null) {
			Util.saveMemoryProperty(lastLoadDirProperty, dir.getAbsolutePath());
		}

		// Passes exactly one uploader, so the success count can only be 0 or 1.
		ProgressBarDialog progressBarDialog = new ProgressBarDialog(
				selectSH, dialogMsgResource.getMessage("BootloadInProgress", new String[]{this.deviceName}),
				new BaseQuattroFileUploader[]{baseQuattroFileUploader},true);
		// The first element of open's result is taken as the number of uploads that succeeded.
		int numberOfSuccess = (Integer) progressBarDialog.open()[0];
		boolean success = (numberOfSuccess == 1);

		// If the upload was cancelled, no message is shown either way.
		if (!progressBarDialog.isCanceled()) {
			if (success) {
				MessageBox mb = new MessageBox(selectSH, SWT.ICON_INFORMATION);
				if (deviceName.equals(Devices.getText(Devices.AQ)))
					mb.setMessage(dialogMsgResource.getMessage("InstrumentFirmwareUploadSuccess"));
				else
					mb.setMessage(dialogMsgResource.getMessage("IRLinkFirmwareUploadSuccess"));

				mb.open();

			} else {
				// A failed upload is reported through the same handler as other errors, using the
				// "BootloadFailed" key.
				ApplicationExceptionHandler.handle(selectSH, new FMApplicationException("BootloadFailed"));
			}
		}
	}
}
