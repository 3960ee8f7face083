/*
 * Lets the user pick a firmware file and send it to the named device from a modal dialog. init
 * builds a read-only path box filled by a file chooser, plus Send and Close buttons. Send calls
 * bootload, and any FMApplicationException it throws is shown through ApplicationExceptionHandler
 * on this shell. For the name matching Devices.BR, bootload saves the file's folder as a memory
 * property, runs an ICAPCommandFirmwareFileUploader inside a ProgressBarDialog, and reports the
 * result unless the user cancelled.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.device.BroncoDataRetrieverImpl;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.ICAPCommandFileUploader;
import com.raldavo.fm.device.ICAPCommandFirmwareFileUploader;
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

public class ICAPDeviceBootloaderDialog extends BaseDialog {
	Logger log = Logger.getLogger("DeviceBootloaderDialog");
	private Text fileNameTextBox;
	private Button okButton;
	private Button closeButton;
	private String deviceName;
	/**
	 * Key shared by the chooser, which reads the folder, and bootload, which writes it, so the
	 * next chooser opens where the last sent file lay.
	 */
	private static final String lastLoadDirProperty = "DeviceBootloaderDialog.lastLoadDir";

	public ICAPDeviceBootloaderDialog(Shell parent, int style, String deviceName) {
		super(parent, style);
		this.deviceName = deviceName;
	}

	@Override
	protected void init() {
		// The shell is application-modal and parented to the caller's shell, so other windows of
		// the application are blocked while it is open.
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setSize(300, 150);
		selectSH.setText(deviceName + " " + dialogMsgResource.getMessage("Bootloader"));

		Composite composite = new Composite(selectSH, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);

		fileNameTextBox = new Text(composite, SWT.BORDER);
		// The user cannot type a path; the box is only filled or cleared by the chooser handler
		// below.
		fileNameTextBox.setEditable(false);
		GridData gridData_1 = new GridData(GridData.FILL, GridData.CENTER, true, false);
		gridData_1.widthHint = 240;
		fileNameTextBox.setLayoutData(gridData_1);

		final Button chooseFileButton = new Button(composite, SWT.NONE);
		chooseFileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Shell shell = chooseFileButton.getShell();
				FileDialog fd = new FileDialog(shell);
				// Only .bin files are offered when deviceName equals Devices.getText(Devices.BR). Every
				// other device name also gets .zip.
				if (deviceName.equals(Devices.getText(Devices.BR))) {
					fd.setFilterExtensions(new String[] {"*.bin"});
				} else {
					fd.setFilterExtensions(new String[] {"*.zip", "*.bin"});
				}
				String lastLoadDir = Util.getMemoryProperty(lastLoadDirProperty);
				// Null until a folder has been saved, in which case the FileDialog keeps its own
				// starting folder.
				if (lastLoadDir != null) fd.setFilterPath(lastLoadDir);
				fd.setText(ICAPDeviceBootloaderDialog.dialogMsgResource.getMessage("choose_firmware"));
				// open returns null when the user cancels; clearing the box then makes a later
				// Send fail with PleaseChooseAFile instead of reusing the previous path.
				String filename = fd.open();
				if (filename != null) {
					fileNameTextBox.setText(filename);
				} else {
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
			public void widgetSelected(SelectionEvent arg0) {
				try {
					// The listener cannot throw a checked exception, so failures are caught here
					// and shown to the user instead.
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
			public void widgetSelected(SelectionEvent arg0) {
				selectSH.dispose();
			}
		});
	}

	private void bootload() throws FMApplicationException {
		// Trimming makes a path of only spaces count as empty.
		String fileName = fileNameTextBox.getText().trim();
		if (fileName.length() == 0) {
			throw new FMApplicationException("PleaseChooseAFile");
		}
		if (deviceName.equals(Devices.getText(Devices.BR))) {
			ICAPCommandFileUploader icapFileUploader = new ICAPCommandFirmwareFileUploader(new BroncoDataRetrieverImpl(), fileName);
			// The parent folder is saved before the upload starts, so it is kept even if the
			// upload fails or is cancelled; a bare name with no folder has a null parent and
			// nothing is saved.
			File dir = new File(fileName);
			dir = dir.getParentFile();
			if (dir != null) Util.saveMemoryProperty(lastLoadDirProperty, dir.getAbsolutePath());
			ProgressBarDialog progressBarDialog = new ProgressBarDialog(selectSH, dialogMsgResource.getMessage("BootloadInProgress", new String[] {deviceName}),
					new ICAPCommandFileUploader[] {icapFileUploader}, true);
			// The first element of what open returns is read as an Integer count of successful
			// uploads; with a single uploader only 1 means success, so 0 leads to BootloadFailed.
			int numberOfSuccess = ((Integer)progressBarDialog.open()[0]).intValue();
			boolean success = numberOfSuccess == 1;
			// After a cancel neither a success message nor a failure is shown.
			if (!progressBarDialog.isCanceled()) {
				if (success) {
					MessageBox mb = new MessageBox(selectSH, SWT.ICON_INFORMATION);
					if (deviceName.equals(Devices.getText(Devices.AQ))) {
						mb.setMessage(dialogMsgResource.getMessage("InstrumentFirmwareUploadSuccess"));
					} else {
						mb.setMessage(dialogMsgResource.getMessage("IRLinkFirmwareUploadSuccess"));
					}
					mb.open();
				} else {
					// Failure is shown through the same handler as other errors, keyed by
					// BootloadFailed.
					ApplicationExceptionHandler.handle(selectSH, new FMApplicationException("BootloadFailed"));
				}
			}
		}
	}
}
