/*
 * Builds a modal dialog that lets the user pick a firmware file, stream it to the device over USB,
 * and then poll the device until it reports a verification result. The Send button toggles the
 * shared isSending flag. Switching it on schedules uploadFirmware on the display thread, and
 * switching it off resets the GUI; the upload loop checks the flag before each packet, so a second
 * click stops it. uploadFirmware locks memory, sets the address, sends full 264-byte packets and
 * then any remainder, and asks for verification. On a CRC failure it closes its sender and calls
 * itself again, counting attempts in retries.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.atmelUSB.AtmelUSBJNI;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.communication.GAMECommunicationLogic;
import com.raldavo.fm.device.communication.bwir.CommandResponse;
import com.raldavo.fm.device.communication.bwir.commands.ACommand;
import com.raldavo.fm.device.communication.bwir.commands.ForceBootLoading;
import com.raldavo.fm.device.communication.bwir.commands.LockMemory;
import com.raldavo.fm.device.communication.bwir.commands.ReceiveData;
import com.raldavo.fm.device.communication.bwir.commands.SetAddress;
import com.raldavo.fm.device.communication.bwir.commands.SetDataPacketSize;
import com.raldavo.fm.device.communication.bwir.commands.Status;
import com.raldavo.fm.device.communication.bwir.commands.VerifyBootloader;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class BootloaderDialog extends BaseDialog {
	Logger log = Logger.getLogger("FileSelectionDialog");
	private Text fileNameTextBox;
	private ProgressBar progressBar;
	private Label messageText;
	/**
	 * True while an upload runs. It is set by the Send/Cancel toggle, read by the packet loop
	 * between packets, and cleared by resetGUI.
	 */
	private boolean isSending;
	private Button okButton;
	private GAMECommunicationLogic communicationLogic;
	/**
	 * Counts CRC-failure re-uploads. Being a field, it carries over into the recursive
	 * uploadFirmware calls, and it is reset to 0 when the device gives a final status or when the
	 * retry limit is hit.
	 */
	private int retries;
	/**
	 * Bytes per data packet. A 1000-byte file goes out as 3 full packets (792 bytes) plus a
	 * 208-byte remainder.
	 */
	private static final int PACKET_SIZE = 264;

	public BootloaderDialog(Shell parent, int style) {
		super(parent, style);
	}

	protected void init() {
		selectSH = new Shell(this.getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setSize(220, 200);

		selectSH.setText(Devices.getText(Devices.MX) + " "
				+ BaseDialog.dialogMsgResource.getMessage("Bootloader"));
		
		Composite composite = new Composite(selectSH, SWT.NONE);
		
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);

		fileNameTextBox = new Text(composite, SWT.BORDER);
		fileNameTextBox.setEditable(false);
		GridData textGridData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		textGridData.widthHint = 158;
		fileNameTextBox.setLayoutData(textGridData);
		
		final Button chooseFileButton = new Button(composite, SWT.NONE);
		chooseFileButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(final SelectionEvent e) {

				Shell shell = chooseFileButton.getShell();
				FileDialog fd = new FileDialog(shell);
				fd.setText(dialogMsgResource.getMessage("choose_firmware"));
				// open() returns null when the user cancels, so the field is cleared rather than
				// keeping an earlier choice.
				String filename = fd.open();
				if (filename != null)
					fileNameTextBox.setText(filename);
				else
					fileNameTextBox.setText("");
			}
		});
		chooseFileButton.setText(dialogMsgResource.getMessage("choose_file"));

		messageText = new Label(selectSH, SWT.CENTER);
		messageText.setAlignment(SWT.CENTER);
		messageText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		progressBar = new ProgressBar(selectSH, SWT.NONE);
		progressBar.setVisible(false);
		
		Composite buttons = new Composite(selectSH, SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 10;
		buttons.setLayout(gridLayout);

		okButton = new Button(buttons, SWT.NONE);
		okButton.setText(dialogMsgResource.getMessage("Send"));
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent arg0) {
				isSending = !isSending;

				if (isSending) {
					okButton.setText(dialogMsgResource.getMessage("Cancel"));
					okButton.pack();

					// asyncExec runs the upload later on the UI thread, so this handler returns
					// first and the Cancel label is shown. The upload pumps events with
					// readAndDispatch, so a later click can reach this handler mid-transfer.
					getParent().getDisplay().asyncExec(new Runnable() {
						public void run() {
							uploadFirmware();
						}
					});
				} else {
					// resetGUI clears isSending, which the running packet loop sees on its next
					// pass, and it then returns.
					resetGUI();
				}
			}
		});
	}

	protected void uploadFirmware() {
		byte[] buffer = new byte[PACKET_SIZE];
		FileInputStream inputStream = null;
		// Cleared so that the catch and finally blocks only close a sender opened by this call.
		communicationLogic = null;
		
		File file = new File(fileNameTextBox.getText().trim());

		try {
			long totalBytesToSend = file.length();
			inputStream = new FileInputStream(file);
			// Whole packets and leftover bytes. For 1000 bytes: 1000 / 264 = 3 pages and 1000 %
			// 264 = 208 rest bytes.
			int numberOfPagesToSend = (int) (totalBytesToSend / PACKET_SIZE);
			int numberOfRestBytesToSend = (int) (totalBytesToSend % PACKET_SIZE);

			progressBar.setVisible(true);
			progressBar.setMaximum(numberOfPagesToSend + 2);
			communicationLogic = new GAMECommunicationLogic(
					new AtmelUSBJNI());
			communicationLogic.initializeSender();

			// Memory is locked and the start address set before any data command is sent.
			communicationLogic.sendAndAssureAcked(new LockMemory());
			communicationLogic.sendAndAssureAcked(new SetAddress(0xF, 0));
			
			messageText
					.setText(dialogMsgResource.getMessage("UploadingFirmware"));
			// Processes pending UI events so the new message is painted and button clicks are
			// handled, since this method occupies the UI thread.
			selectSH.getDisplay().readAndDispatch();

			for (int i = 0; i < numberOfPagesToSend; i++) {

				// cancelled by the user; the finally block resets the dialog
				if (!isSending) {
					return;
				}
				// Each full packet is announced with a ReceiveData command and then sent as a
				// 264-byte buffer; the progress bar advances by one per packet.
				communicationLogic.sendAndAssureAcked(new ReceiveData(true, false));
				inputStream.read(buffer);
				communicationLogic.sendMXDataAndAssureAcked(buffer);

				progressBar.setSelection(i + 1);
				selectSH.getDisplay().readAndDispatch();
				Thread.sleep(35);
				
			}
			
			if(numberOfRestBytesToSend > 0){
				// The packet size is changed to the remainder length, and the buffer is
				// reallocated to exactly that length, so only the remaining file bytes are sent
				// (208 in the 1000-byte example).
				communicationLogic.sendAndAssureAcked(new SetDataPacketSize(numberOfRestBytesToSend));
				communicationLogic.sendAndAssureAcked(new ReceiveData(true, false));
				buffer = new byte[numberOfRestBytesToSend];
				inputStream.read(buffer);
				communicationLogic.sendMXDataAndAssureAcked(buffer);
				
				Thread.sleep(35);			
			}

			selectSH.getDisplay().readAndDispatch();
			communicationLogic.sendAndAssureAcked(
					new VerifyBootloader());

			CommandResponse response;
			boolean validationDone = false;

			messageText
					.setText(dialogMsgResource.getMessage("VerifyingFirmware"));
			
			// Polls the status. A "working" reply waits 250 ms and polls again, an invalid CRC
			// re-uploads, and any other reply ends the loop with success or an exception.
			while (!validationDone) {
				response = communicationLogic.sendAndAssureAcked(new Status(0));

				if (Status.CheckStatus_BootloaderWorking(response
						.getReadBuffer())) {
					// TODO: Do we have to 'keep-alive' or can we just wait(250)
					// and wait
					Thread.sleep(250);

				} else if (Status.CheckStatus_BootloaderFailedInvalidCRC(response
						.getReadBuffer())) {
					Logger.getRootLogger().error("Status returned -> invalid crc");
					// Starting from 0, the first two CRC failures re-upload (retries becomes 1,
					// then 2), and the third, with retries at 2, gives up and throws.
					if(retries > 1) {
						validationDone = true;
						retries = 0;
						throw new FMApplicationException("InvalidCRC");
					}
					retries++;
					messageText.setText(dialogMsgResource.getMessage("CRCRetryMessage"));
					Thread.sleep(1000);
					Logger.getRootLogger().error("Retrying bootload due to a CRC error.");
					// The sender is closed before recursing because the nested call opens its own.
					communicationLogic.closeSender();
					this.uploadFirmware();
					// The nested upload has already closed its own sender.
					communicationLogic = null;
					return;
					
				} else {
					validationDone = true;
					retries = 0;
					if (Status.CheckStatus_BootloaderCheckPassed(response
							.getReadBuffer())) {
						// TODO: We got success, we're finished...
						Logger.getRootLogger().error("Status returned -> check passed");

					} else if (Status.CheckStatus_BootloaderFailedInvalidFiletype(response
							.getReadBuffer())) {
						Logger.getRootLogger().error("Status returned -> invalid file type");
						throw new FMApplicationException("InvalidFiletype");

					} else if (Status.CheckStatus_BootloaderFailedInvalidHW(response
							.getReadBuffer())) {
						Logger.getRootLogger().error("Status returned -> invalid hw");
						throw new FMApplicationException("InvalidHW");

					} else if (Status.CheckStatus_BootloaderFailedLowBattery(response
							.getReadBuffer())) {
						Logger.getRootLogger().error("Status returned -> low batt");
						throw new FMApplicationException("LowBattery");

					} else {
						Logger.getRootLogger().error("Status returned -> unknown ....");
						throw new FMApplicationException("UnknownError.");
					}
				}
			}
			

			// Reached only after a check-passed status, because every other final status throws
			// above.
			communicationLogic.sendAndAssureAcked(new ForceBootLoading());
 
			MessageBox mb = new MessageBox(selectSH);
			mb.setMessage(dialogMsgResource.getMessage("BootloadSuccess"));
			mb.open();

		} catch (FileNotFoundException e) {
			log.warn("file can not be found:" + fileNameTextBox.getText(), e);
		} catch (IOException e) {
			log.warn("file can not be read:" + fileNameTextBox.getText(), e);
		} catch (FMApplicationException e) {
			try {
				if (communicationLogic != null)
					communicationLogic.closeSender();
			} catch (FMApplicationException ee) {
				log.error("Error: ", ee);
			}
			// The sender is closed before the error is shown to the user.
			ApplicationExceptionHandler.handle(selectSH, e);
		} catch (InterruptedException ee) {

			log.error("Error: ", ee);
		} catch (ACommand.CommandParameterException pe) {
			// Command parameter errors are reported as a communication error with the MX device.
			ApplicationExceptionHandler.handle(selectSH,
					new FMApplicationException("DeviceCommunicationError",
							new String[] { Devices.getText(Devices.MX) }));

		} finally {
			// Runs on every exit, including cancel and the return after a nested retry, so the
			// dialog always returns to its idle state.
			resetGUI();
			try {
				if (communicationLogic != null) {
					try {
						communicationLogic.closeSender();
					} catch (FMApplicationException ee) {
						log.error("Error: ", ee);
					}
				}
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e1) {
				log.error("Error: ", e1);
			}
		}
	}

	/**
	 * Restores the idle state. Clearing isSending here is what stops a running packet loop.
	 */
	private void resetGUI() {
		messageText.setText("");
		progressBar.setSelection(0);
		progressBar.setVisible(false);
		isSending = false;
		okButton.setText(dialogMsgResource.getMessage("Send"));
		okButton.redraw();
	}
}
