/*
 * Lets the user pick a .bin firmware file, checks it, and uploads it over HTTP to each dock chosen
 * in an IntellidoXSelector, showing progress in an IXProgressBarDialog. The file chooser's
 * listener runs IntellidoXFirmwareFileCheck and stores the detected device type and dock firmware
 * version in fields, which uploadFile later passes to every HttpFileUploadService. When the check
 * fails the read-only path box is cleared, and uploadFile rejects an empty path before its name
 * checks, so a rejected file cannot be uploaded. The OK button reaches uploadFile through
 * interactWithIntellidox, and any FMApplicationException it throws is passed to
 * ApplicationExceptionHandler against selectSH.
 */
package com.raldavo.fm.gui.intellidoXimport;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.tableview.dialogs.BaseDialog;
import com.raldavo.fm.gui.widgets.IXProgressBarDialog;
import com.raldavo.fm.gui.widgets.IntellidoXSelector;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.ngfm.service.HttpFileUploadService;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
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

/**
 * Dialog to choose a firmware file and upload it to the selected IntelliDoX docks.
 * 
 * 
 */
public class IntellidoXBootloaderDialog extends BaseDialog {

	private ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	private Text fileNameTextBox;

	/**
	 * Set by the chooser listener from the last chosen file, even when the check fails, and sent
	 * with every upload.
	 */
	protected String detectorType;
	/**
	 * The dock firmware version read from the last chosen file; it is passed to each
	 * HttpFileUploadService.
	 */
	protected String firmwareVersion;

	/**
	 * Constructor
	 * 
	 * @param parent
	 */
	public IntellidoXBootloaderDialog(Shell parent) {
		super(parent);
	}

	@Override
	protected void init() {

		// The shell is parented to the parent's shell and is application-modal.
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText(dialogMsgResource.getMessage("IntellidoXSelection"));

		Composite composite3 = new Composite(selectSH, SWT.NONE);
		composite3.setLayout(new GridLayout());
		composite3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		fileNameTextBox = new Text(composite3, SWT.BORDER);
		// Read-only, so the path can come only from the file chooser; its text is the sole record
		// of the chosen file.
		fileNameTextBox.setEditable(false);
		GridData gridData_1 = new GridData(SWT.FILL, GridData.CENTER, true, false);
		fileNameTextBox.setLayoutData(gridData_1);

		Button chooseFileButton = new Button(composite3, SWT.NONE);
		chooseFileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Shell shell = chooseFileButton.getShell();
				FileDialog fd = new FileDialog(shell);
				fd.setFilterExtensions(new String[] {"*.bin"});
				fd.setText(dialogMsgResource.getMessage("choose_firmware"));

				String filename = fd.open();

				// A cancelled chooser returns null and clears the box, so an earlier path does not
				// survive a cancelled re-selection.
				if (filename != null) {
					fileNameTextBox.setText(filename);
					IntellidoXFirmwareFileCheck intellidoXFirmwareFileCheck = new IntellidoXFirmwareFileCheck(filename);
					boolean check = intellidoXFirmwareFileCheck.check();
					detectorType = intellidoXFirmwareFileCheck.getDeviceType();

					if (!check) {
						// A WR device type gets the invalid-firmware message, while any other or
						// unknown type is reported as a bad file name. Either way the path is
						// cleared so the file cannot be uploaded.
						if (detectorType != null && detectorType.equals(Devices.getText(Devices.WR))) {
							ApplicationExceptionHandler.handle(selectSH,
									new FMApplicationException("InvalidFirmware"));
							fileNameTextBox.setText("");
						} else {
							ApplicationExceptionHandler.handle(selectSH,
									new FMApplicationException("InvalidFirmwareFileName"));
							fileNameTextBox.setText("");
						}
					}
					
					// Read even after a failed check; the value is replaced by the next selection.
					firmwareVersion = intellidoXFirmwareFileCheck.getDockFirmwareVersion();
				} else {
					fileNameTextBox.setText("");
				}
			}

		});
		chooseFileButton.setText(dialogMsgResource.getMessage("choose_file"));

		GridData gridData = new GridData();
		gridData.heightHint = 250;
		gridData.verticalIndent = 50;
		Composite composite = new Composite(selectSH, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(gridData);

		// Dock picker; the Refresh button calls refresh(false) on it under a busy cursor.
		final IntellidoXSelector ngfmDockSelector = new IntellidoXSelector(composite, true, false);

		Composite composite2 = new Composite(selectSH, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		composite2.setLayout(gridLayout);
		composite2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		Button saveButton = new Button(composite2, SWT.NONE);
		saveButton.setText(dialogMsgResource.getMessage("OK"));
		saveButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				try {
					// The selected docks go straight to uploadFile; no upload starts unless the
					// path and name checks pass for every dock.
					ArrayList<IntellidoX> selectedDocks = ngfmDockSelector.getSelectedIntellidoxs();
					interactWithIntellidox(selectedDocks);

				} catch (FMApplicationException ae) {
					ApplicationExceptionHandler.handle(selectSH, ae);
				}
			}
		});
		Button cancelButton = new Button(composite2, SWT.NONE);
		cancelButton.setText(dialogMsgResource.getMessage("Close"));
		cancelButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {
				selectSH.close();

			}
		});
		Button refreshButton = new Button(composite2, SWT.NONE);
		refreshButton.setText(dialogMsgResource.getMessage("Refresh"));
		refreshButton.setToolTipText("Checks the connection status of \n"
				+ "docks currently added in the \n" + "Manage IntelliDoX Page.");
		refreshButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				BusyIndicator.showWhile(selectSH.getDisplay(), new Runnable() {
					public void run() {
						ngfmDockSelector.refresh(false);
					}
				});
			}
		});
		selectSH.pack();
	}

	private void uploadFile(ArrayList<IntellidoX> selectedDocks) throws FMApplicationException {

		// An empty value after trimming means no usable file is chosen, including after a failed
		// check cleared the box.
		String fileName = fileNameTextBox.getText().trim();

		if (fileName.length() == 0) {
			throw new FMApplicationException("PleaseChooseAFile");

		} else {
			ArrayList<String> serialNumbers=new ArrayList<String>();
			ArrayList<LongExecutionProcess[]> arrayList = new ArrayList<LongExecutionProcess[]>();

			File file = new File(fileName);

			for (IntellidoX dock : selectedDocks) {
				String serialNumber = dock.getSerialNumber();

				String fwName = file.getName();
				// The name check applies only to names containing FMS: MC docks need FMSMCF_, MX
				// docks need FMSMXF_, and every other type needs FMSUMF_. E.g. FMSMXF_x.bin sent
				// to an MC dock throws before the progress dialog opens, so no dock receives
				// anything.
				if (fwName.contains("FMS")) {
					if (Devices.getText(Devices.MC).equals(dock.getType())) {
						if (fwName.indexOf("FMSMCF_") < 0) {
							throw new FMApplicationException("PleaseChooseACorrectFile");
						}
					} else if (Devices.getText(Devices.MX).equals(dock.getType())) {
						if (fwName.indexOf("FMSMXF_") < 0) {
							throw new FMApplicationException("PleaseChooseACorrectFile");
						}
					}
					else
					{
						if (fwName.indexOf("FMSUMF_") < 0) {
							throw new FMApplicationException("PleaseChooseACorrectFile");
						}
					}

				}

				List<File> files = new ArrayList<File>();
				// A new one-element list is built for each dock, with the path read again from the
				// text box rather than reusing file.
				files.add(new File(fileNameTextBox.getText().trim()));

				// A null network passcode is replaced by an empty string.
				HttpFileUploadService httpFileUploadService = new HttpFileUploadService(dock.getIpAddress(), files,
						serialNumber, detectorType, firmwareVersion, null==dock.getNetworkPasscode()?"":dock.getNetworkPasscode());
				// One single-step array per dock, kept in step with serialNumbers so the success
				// count can be compared with the dock count.
				arrayList.add(new LongExecutionProcess[] { httpFileUploadService });
				serialNumbers.add(serialNumber);
			}

			// progress bar to show firmware upload progress
			IXProgressBarDialog progressBarDialog = new IXProgressBarDialog(selectSH,
					dialogMsgResource.getMessage("TransferingFirmwareToIntellidoX"), arrayList, false);
			Object[] results = progressBarDialog.open();
			// Cancellation returns before any result is inspected.
			if (progressBarDialog.isCanceled())
				return;
			Integer numberOfSucess = (Integer) results[0];
			boolean success = (numberOfSucess.intValue() == serialNumbers.size());
			// Only full success shows a message and closes the dialog; a partial failure leaves it
			// open with no message from this method.
			if (success) {
				MessageBox mb = new MessageBox(selectSH, SWT.OK);
				mb.setMessage(dialogMsgResource.getMessage("OperationCompleted"));
				mb.open();
				selectSH.close();
			}
		}
	}

	/**
	 * The OK button calls this method, which delegates to uploadFile.
	 */
	protected void interactWithIntellidox(ArrayList<IntellidoX> selectedDocks) throws FMApplicationException {
		uploadFile(selectedDocks);
	}

}
