/*
 * Uploads a firmware file to a MicroClip device through a USB IR dongle, inside a small fixed-size
 * SWT dialog. One button drives it: choosing a file leads to initializeSender, which sets up the
 * link and rejects devices whose firmware version has a given form, and then to upload. upload
 * reads page 0 to find the start page, streams the file in 264-byte packets, polls the device
 * status, and on success pads the progress bar with IRMode commands before forcing bootloading.
 * The fields sender, cancelled, secondTryBoot and curUploadStep are shared by the button handler,
 * upload and both retrying send helpers, and closeSender must run after every attempt.
 */
package com.raldavo.fm.device.microclip;

import com.raldavo.atmelUSB.AtmelUSBJNI;
import com.raldavo.atmelUSB.exceptions.DeviceBusy;
import com.raldavo.atmelUSB.exceptions.DeviceNotEnumerable;
import com.raldavo.atmelUSB.exceptions.IOErrorOnRead;
import com.raldavo.atmelUSB.exceptions.IOErrorOnWrite;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.communication.bwir.CommandResponse;
import com.raldavo.fm.device.communication.bwir.USBCommandSender;
import com.raldavo.fm.device.communication.bwir.commands.ACommand;
import com.raldavo.fm.device.communication.bwir.commands.AVTestCommand;
import com.raldavo.fm.device.communication.bwir.commands.ForceBootLoading;
import com.raldavo.fm.device.communication.bwir.commands.IRMode;
import com.raldavo.fm.device.communication.bwir.commands.LockMemory;
import com.raldavo.fm.device.communication.bwir.commands.NormalMode;
import com.raldavo.fm.device.communication.bwir.commands.ReceiveData;
import com.raldavo.fm.device.communication.bwir.commands.SendData;
import com.raldavo.fm.device.communication.bwir.commands.SetAddress;
import com.raldavo.fm.device.communication.bwir.commands.SetBaudRate;
import com.raldavo.fm.device.communication.bwir.commands.SetDataPacketSize;
import com.raldavo.fm.device.communication.bwir.commands.SetDongleBaudRate;
import com.raldavo.fm.device.communication.bwir.commands.Status;
import com.raldavo.fm.device.communication.bwir.commands.VerifyBootloader;
import com.raldavo.fm.device.communication.bwir.data.AddressPage;
import com.raldavo.fm.device.communication.bwir.data.GAMEUnitOptionsPage;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class Bootloader extends Shell {

	/**
	 * Thrown only inside upload's status-polling loop when the device reports a failed check, and
	 * caught in that same loop, where it sets the failure result and shows the error.
	 */
	public class MicroclipBootloaderStatusException extends Exception {

		private static final long serialVersionUID = 1L;

		public MicroclipBootloaderStatusException(String message) {
			super(message);
		}
	}

	private static final ResourceLocator dialogMessage = MessageResourceFactory.getDialogMessageResource();
	private static final ResourceLocator exceptMessage = MessageResourceFactory.getExceptionMessageResource();

	protected static final String BTN_TEXT_UPLOAD_FIRMWARE = dialogMessage.getMessage("UploadFirmwareUpdate");

	/**
	 * Each command or data packet is tried up to this many times by sendAndAssureAcked and
	 * sendBufferAndAssureAcked before the last error is thrown.
	 */
	private static final int RETRIES = 3;
	/**
	 * 0x108 is 264 bytes per packet; initializeSender sends the same value with SetDataPacketSize
	 * so that full packets match what the device expects.
	 */
	private static final int BYTES_IN_DATA_PACKET = 0x108;

	private static final String SUCCESS_MESSAGE = dialogMessage.getMessage("FirmwareUploadSuccessful");
	private static final String FAILURE_MESSAGE = dialogMessage.getMessage("FirmwareUploadFailed");

	/**
	 * Used as the user-facing text for most communication failures, not only enumeration ones:
	 * null responses and read, write and generic I/O errors all show it.
	 */
	private static final String NOT_ENUMERABLE = exceptMessage.getMessage("DeviceNotEnumerable",
			new String[] { Devices.getText(Devices.MC) });

	private ProgressBar progressBar;
	private Button downloadButton;
	private Label messageText;
	/**
	 * Set by the Cancel button; the packet loop, the IRMode loop and both send helpers check it so
	 * a running upload stops after the next dispatched event.
	 */
	public boolean cancelled = false;
	/**
	 * False for the first transfer; set after the device first reports a CRC failure, so a second
	 * CRC failure aborts instead of retrying, and the retry skips the initial GUI setup.
	 */
	public boolean secondTryBoot = false;
	/**
	 * Progress step shared across the transfer phases; reset to 0 on each button press but not by
	 * the recursive CRC retry.
	 */
	int curUploadStep = 0;

	private USBCommandSender sender;

	/**
	 * Reads the data-log start page from the page-0 address data; upload writes the firmware
	 * starting at this page.
	 */
	public int getStartPage(AddressPage myAddressPage) {
		return myAddressPage.getDataLogStartPage().intValue();
	}

	public int getEndPage(AddressPage myAddressPage) {
		return myAddressPage.getDataLogEndPage().intValue();
	}

	/**
	 * Builds the widgets and then labels the button for upload, which puts the button's
	 * text-driven state machine in its start state.
	 */
	public Bootloader(Shell parent, int style) {
		super(style);
		createContents();
		downloadButton.setText(BTN_TEXT_UPLOAD_FIRMWARE);
	}

	protected void createContents() {
		this.setText(dialogMessage.getMessage("GasAlertMicroClipBootloaderTitle"));
		// Fixed size; the resize listener below snaps the window back to these dimensions.
		this.setSize(484, 132);
		FillLayout layout = new FillLayout(SWT.VERTICAL);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		layout.spacing = 10;
		this.setLayout(layout);
		messageText = new Label(this, SWT.CENTER);
		messageText.setAlignment(SWT.CENTER);

		progressBar = new ProgressBar(this, SWT.NONE);
		progressBar.setVisible(false);

		downloadButton = new Button(this, SWT.NONE);
		// The button's current localized text selects the action (cancel, close or start upload),
		// so changing a label string changes which branch runs.
		downloadButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (downloadButton.getText().equals(dialogMessage.getMessage("Cancel"))) {
					// Closing the sender here sets it to null, so with cancelled true the send
					// helpers return at once instead of using the closed connection.
					cancelled = true;
					progressBar.setVisible(false);
					messageText.setText(dialogMessage.getMessage("UploadCancelled"));
					downloadButton.setText(BTN_TEXT_UPLOAD_FIRMWARE);
					try {
						closeSender();
					} catch (Exception e1) {
						Logger.getRootLogger().error("IOException encountered", e1);
					}

				} else if (downloadButton.getText().equals(dialogMessage.getMessage("Close"))) {
					dispose();
				} else if (downloadButton.getText().equals(BTN_TEXT_UPLOAD_FIRMWARE)) {
					curUploadStep = 0;
					cancelled = false;
					// Deferred onto the UI thread's queue; upload runs on that thread and stays
					// responsive only because it calls readAndDispatch between packets.
					getDisplay().asyncExec(new Runnable() {
						public void run() {
							try {
								secondTryBoot = false;
								FileDialog fd = new FileDialog(getShell());
								fd.setText(dialogMessage.getMessage("choose_firmware"));
								String filename = fd.open();
								// FileDialog.open returns null when the user dismisses the dialog
								// without choosing a file.
								if (filename == null) {
									MessageDialog.openError(getShell(),
											dialogMessage.getMessage("ErrorEncountered"),
											dialogMessage.getMessage("DownloadCancelled"));
									return;
								}
								// Must come before upload, since every command helper sends
								// through the sender this creates.
								initializeSender();
								upload(filename);
							} catch (FMApplicationException e) {

								ApplicationExceptionHandler.handle(messageText.getShell(), e);

								Logger.getRootLogger().error("Unable to load from device", e);
							} catch (ACommand.CommandParameterException e) {
								Logger.getRootLogger().error("Command parameter exception encountered", e);

							} catch (USBCommandSender.CRCException e) {
								Logger.getRootLogger().error("CRC exception encountered", e);

								MessageDialog.openError(messageText.getShell(),
										dialogMessage.getMessage("ErrorEncountered"),
										exceptMessage.getMessage("DeviceCommunicationCRCError"));

								resetGui();
							} catch (DeviceNotEnumerable e) {
								Logger.getRootLogger().error("Device not Enumerable", e);

								MessageDialog.openError(messageText.getShell(),
										dialogMessage.getMessage("ErrorEncountered"), NOT_ENUMERABLE);

								resetGui();
							} catch (DeviceBusy e) {
								Logger.getRootLogger().error("Device busy", e);

								MessageDialog.openError(messageText.getShell(),
										dialogMessage.getMessage("ErrorEncountered"),
										exceptMessage.getMessage("DeviceBusy"));

								resetGui();
							} catch (IOErrorOnRead e) {
								Logger.getRootLogger().error("IO exception encountered", e);

								MessageDialog.openError(messageText.getShell(),
										dialogMessage.getMessage("ErrorEncountered"), NOT_ENUMERABLE);
								resetGui();

							} catch (IOErrorOnWrite e) {
								Logger.getRootLogger().error("IO exception encountered", e);

								MessageDialog.openError(messageText.getShell(),
										dialogMessage.getMessage("ErrorEncountered"), NOT_ENUMERABLE);
								resetGui();

							} catch (IOException e) {
								Logger.getRootLogger().error("IO exception encountered", e);

								MessageDialog.openError(messageText.getShell(),
										dialogMessage.getMessage("ErrorEncountered"), NOT_ENUMERABLE);
								resetGui();
							} catch (Exception e) {
								Logger.getRootLogger().error("IO exception encountered", e);
								MessageDialog.openError(messageText.getShell(),
										dialogMessage.getMessage("ErrorEncountered"), NOT_ENUMERABLE);
								resetGui();
							} finally {
								try {
									// Runs after every outcome, including the early return when no
									// file was chosen; any failure while closing is only logged.
									closeSender();
								} catch (Exception e) {
									Logger.getRootLogger().error(e);
								}
							}
						}

						private void resetGui() {
							messageText.setText("");
							downloadButton.setText(BTN_TEXT_UPLOAD_FIRMWARE);
							progressBar.setSelection(0);
							progressBar.setVisible(false);
						}
					});
				}
			}
		});

		downloadButton.setText(BTN_TEXT_UPLOAD_FIRMWARE);
		// Resizing is undone on every resize event, which keeps the dialog at 484×132.
		addControlListener(new ControlListener() {
			public void controlMoved(ControlEvent e) {

			}

			public void controlResized(ControlEvent e) {
				setSize(484, 132);
			}
		});

	}

	/**
	 * Runs on the UI thread and needs an initialized sender. It may call itself once more after a
	 * CRC failure, and that inner call then does the whole transfer, verification and final status
	 * message again.
	 */
	public void upload(String filename) throws Exception {
		boolean uploadSucceeded = true;
		AddressPage addressPage;
		CommandResponse addressPageResponse;

		int startPage = 0;
		File infile;

		infile = new File(filename);

		// A missing file shows an error and returns before any command is sent.
		if (!infile.exists()) {
			MessageDialog.openError(this.getShell(), dialogMessage.getMessage("ErrorEncountered"),
					exceptMessage.getMessage("FileDoesNotExist"));

			return;
		}

		Logger.getRootLogger().info("Starting Bootloader file transfer, input file :" + filename);

		long blocks;
		long remainder;
		FileInputStream infileStream;
		byte[] infileBuffer;

		// Only the first attempt sets up the GUI; the CRC retry keeps the Cancel label and the
		// visible bar.
		if (!this.secondTryBoot) {
			messageText.setText(dialogMessage.getMessage("InitializingCommunications"));
			downloadButton.setText(dialogMessage.getMessage("Cancel"));
			progressBar.setVisible(true);
		}
		// Page 0 is read first to parse the AddressPage, which supplies the start page for the
		// firmware.
		this.sendAndAssureAcked(new SetAddress(0, 0));
		addressPageResponse = this.sendAndAssureAcked(new SendData(true, false));
		addressPage = new AddressPage(new ByteArrayInputStream(addressPageResponse.getReadBuffer()));
		startPage = this.getStartPage(addressPage);
		// Example: a 1000-byte file gives 3 full blocks (792 bytes) and a remainder of 208. The
		// maximum becomes 3+2=5, doubled to 10. A 528-byte file gives 2 blocks, remainder 0,
		// maximum 3, doubled to 6.
		blocks = infile.length() / BYTES_IN_DATA_PACKET;
		remainder = infile.length() % BYTES_IN_DATA_PACKET;
		infileStream = new FileInputStream(infile);
		try {
		infileBuffer = new byte[BYTES_IN_DATA_PACKET];

		if (remainder == 0) {
			progressBar.setMaximum((int) (blocks + 1));
		} else {
			progressBar.setMaximum((int) (blocks + 2));
		}

		// Doubling reserves roughly the second half of the bar for the IRMode loop that runs after
		// verification passes.
		progressBar.setMaximum(progressBar.getMaximum() * 2);

		Logger.getRootLogger().info("Starting bootloader");

		// The write address is moved to the start page and memory is locked before any file data
		// is sent.
		this.sendAndAssureAcked(new SetAddress(startPage, 0));
		this.sendAndAssureAcked(new LockMemory());

		// Each pass sends the next 264 bytes. readAndDispatch lets a Cancel click be handled
		// between packets, and the 40 ms sleep paces the transfer.
		for (int i = 0; i < blocks && !cancelled; i++) {
			progressBar.setSelection(++curUploadStep);
			messageText.setText(dialogMessage.getMessage("SendingBootloaderFile"));
			infileStream.read(infileBuffer);
			this.sendBufferAndAssureAcked(this.sender, infileBuffer);
			getDisplay().readAndDispatch();
			Thread.sleep(40);
		}
		// After a cancel the stream is still closed by the finally block below.
		if (cancelled) {
			return;
		}
		// The final partial packet first tells the device its shorter size, and is then sent from
		// a buffer of exactly that size.
		if (remainder > 0) {
			progressBar.setSelection(++curUploadStep);
			this.messageText.setText(dialogMessage.getMessage("SendingBootloaderFile"));
			this.sendAndAssureAcked(new SetDataPacketSize((int) remainder));
			infileBuffer = new byte[(int) remainder];
			infileStream.read(infileBuffer);
			this.sendBufferAndAssureAcked(this.sender, infileBuffer);
			getDisplay().readAndDispatch();
			Thread.sleep(40);
		}
		} finally {
			infileStream.close();
		}
		if (cancelled) {
			return;
		}

		// Asks the device to check the received image, then waits 500 ms before polling its
		// status.
		this.sendAndAssureAcked(new VerifyBootloader());
		Thread.sleep(500);
		progressBar.setSelection(++curUploadStep);

		if (this.secondTryBoot) {
			this.messageText.setText(dialogMessage.getMessage("VerifyingFirmware"));
		}

		boolean sendComplete = false;
		boolean readyForBootload = false;

		// Repeat verifying status until either sendComplete is set or an
		// exception is thrown
		while (!sendComplete) {
			try {
				CommandResponse statusResponse = this.sendAndAssureAcked(new Status(0));
				// While the device reports it is still working, polling repeats every 250 ms. Any
				// other reported state ends the loop, either by setting sendComplete or by
				// throwing the status exception caught below.
				if (Status.CheckStatus_BootloaderWorking(statusResponse.getReadBuffer())) {
					this.messageText.setText(dialogMessage.getMessage("SendingBootloaderFile"));
					Thread.sleep(250);
				} else if (Status.CheckStatus_BootloaderCheckPassed(statusResponse.getReadBuffer())) {
					Logger.getRootLogger().error("Status returned -> check passed");
					sendComplete = true;
					readyForBootload = true;
				} else if (Status.CheckStatus_BootloaderFailedInvalidFiletype(statusResponse.getReadBuffer())) {
					Logger.getRootLogger().error("Status returned -> invalid file type");
					sendComplete = true;
					throw new MicroclipBootloaderStatusException(exceptMessage.getMessage("InvalidFiletype"));
				} else if (Status.CheckStatus_BootloaderFailedInvalidHW(statusResponse.getReadBuffer())) {
					Logger.getRootLogger().error("Status returned -> invalid hw");
					sendComplete = true;
					throw new MicroclipBootloaderStatusException(exceptMessage.getMessage("InvalidHW"));
				} else if (Status.CheckStatus_BootloaderFailedLowBattery(statusResponse.getReadBuffer())) {
					Logger.getRootLogger().error("Status returned -> low batt");
					sendComplete = true;
					throw new MicroclipBootloaderStatusException(exceptMessage.getMessage("LowBattery"));
				} else if (Status.CheckStatus_BootloaderFailedInvalidCRC(statusResponse.getReadBuffer())) {
					Logger.getRootLogger().error("Status returned -> invalid crc");

					// The first CRC failure retries the whole transfer recursively with
					// secondTryBoot set. uploadSucceeded in this frame is still true at this
					// point, so this call returns and leaves the final messages to the recursive
					// call.
					if (this.secondTryBoot) {
						sendComplete = true;
						throw new MicroclipBootloaderStatusException(exceptMessage.getMessage("InvalidCRC"));
					} else {
						// Prepare for another try
						sendComplete = false;
						this.secondTryBoot = true;
						this.messageText.setText(dialogMessage.getMessage("SendingBootloaderFile"));

						Thread.sleep(1000); // wait a second before retry

						// Call this function again to retry
						Logger.getRootLogger().error("Retrying bootload due to a CRC error.");
						this.upload(filename);

						if (!uploadSucceeded) {
							Logger.getRootLogger().error("Retry complete.");
							sendComplete = true;
						} else {
							// Exit upload function.
							return;
						}
					}
				} else {
					Logger.getRootLogger().error("Status returned -> unknown ....");
					sendComplete = true;
					throw new MicroclipBootloaderStatusException(exceptMessage.getMessage("UnknownError"));
				}
			} catch (MicroclipBootloaderStatusException e) {
				// Marks the upload failed, which skips the bootload phase and later shows the
				// failure text; sendComplete was already set, so the loop ends.
				uploadSucceeded = false;
				MessageDialog.openError(this.getShell(), dialogMessage.getMessage("FirmwareUploadFailed"), e.getMessage());
				this.resetGui();
				Logger.getRootLogger().error("Communication error", e);
			}
		}

		// Sends IRMode commands with no ack check until the step reaches maximum-1. Example for
		// the 1000-byte file: the step is 5 after verification (3 blocks, 1 remainder, 1 verify),
		// so IRMode is sent at steps 5 through 8 and the bar ends at 10.
		if (readyForBootload) {
			while (curUploadStep < progressBar.getMaximum() - 1) {
				progressBar.setSelection(curUploadStep);
				Logger.getRootLogger().info(String.valueOf(curUploadStep) + " / "
						+ String.valueOf(progressBar.getMaximum()) + "");
				this.getDisplay().readAndDispatch();
				if (cancelled) {
					break;
				}
				Thread.sleep(40);
				this.sender.sendCommand(new IRMode());
				curUploadStep++;
			}
			if (cancelled) {
				return;
			}

			progressBar.setSelection(++curUploadStep);
			messageText.setText(dialogMessage.getMessage("ValidatingBootloaderFile"));
			// After the bar is full, the AV test command and ForceBootLoading are sent, each
			// retried until acknowledged.
			this.sendAndAssureAcked(new AVTestCommand(false, false, false, true, false));
			Thread.sleep(500);
			this.sendAndAssureAcked(new ForceBootLoading());
		}
		// resetGui clears the message first, so the success or failure text set next is what
		// remains on screen.
		this.resetGui();

		if (uploadSucceeded) {
			messageText.setText(SUCCESS_MESSAGE);
		} else {
			messageText.setText(FAILURE_MESSAGE);
		}

		Logger.getRootLogger().info("File transfer complete");
	}

	/**
	 * Utility method. Attempts to send a command a number of times, assuming it
	 * failed. If it doesn't succeed until the end of its retries, it throws an
	 * IOException.
	 */
	private CommandResponse sendAndAssureAcked(ACommand command) throws IOException, USBCommandSender.CRCException,
			DeviceNotEnumerable, IOErrorOnRead, IOErrorOnWrite {
		// BUFFER_RETURNED returns at once, and ACKED clears the error and stops retrying. TIMEOUT,
		// any other status, or a null response records an IOException and tries again. After three
		// failures the last error is thrown; on success the acked response is returned.
		CommandResponse response = null;
		IOException e = null;
		for (int i = 0; i < RETRIES; i++) {
			// With no sender after a cancel, null is returned without sending anything.
			if (sender == null && cancelled) {
				return null;
			} else {
				response = this.sender.sendCommand(command);
				if (response == null) {
					e = new IOException(NOT_ENUMERABLE);
					continue;
				}
				if (response.getStatus() == CommandResponse.BUFFER_RETURNED) {
					return response;
				}

				else if (response.getStatus() == CommandResponse.ACKED) {
					e = null;
				}
				if (response.getStatus() == CommandResponse.TIMEOUT) {
					e = new IOException("Data transmission timed out!");
				} else if (response.getStatus() != CommandResponse.ACKED) {
					e = new IOException("Data transmission was not acknowledged!");
				}

				if (e == null) {
					break;
				}
				System.out.println(e.getMessage());
			}
		}
		if (e != null) {
			throw e;
		}

		return response;

	}

	/**
	 * Each attempt first sends ReceiveData: the first try uses false as its second flag and
	 * retries use true. The buffer then goes out with a CRC appended. Only an exception during
	 * these steps counts as a failure.
	 */
	private void sendBufferAndAssureAcked(USBCommandSender sender, final byte[] buffer) throws Exception {
		byte[] response = null;
		Exception e = null;
		for (int i = 0; i < RETRIES; i++) {
			if (sender == null && cancelled) {
				return;
			} else {
				e = null;
				try {
					if (i == 0) {
						this.sendAndAssureAcked(new ReceiveData(true, false));
					} else {
						this.sendAndAssureAcked(new ReceiveData(true, true));
					}
					response = sender.sendBytesAddCRC("Bootloader data transmission", buffer);
				} catch (Exception sendException) {
					e = sendException;
				}

				if (e == null) {
					break;
				}
				// A null response becomes IOErrorOnWrite. Otherwise the reported message depends
				// on the first byte of the response compared against the two constants.
				if (response == null) {
					e = new IOErrorOnWrite(NOT_ENUMERABLE);
				} else {
					if (response[0] == (byte) 0xD7) {
						e = new Exception("Data transmission timed out!");
					}
					if (response[0] != (byte) 0xF6) {
						e = new Exception("Data transmission was not acknowledged!");
					}
				}

				Logger.getRootLogger().info("Error encountered transmitting: " + e.getMessage());
				// With three tries, "Retrying..." is logged after the first and second failures
				// but not after the last.
				if (i < 2) {
					Logger.getRootLogger().info("Retrying...");
				}
			}
		}
		if (e != null) {
			throw e;
		}

	}

	/**
	 * The dongle is set to 9600 first, then IR mode and the packet size. SetBaudRate raises the
	 * device to 115200 while the dongle is still at 9600, and only then is the dongle raised to
	 * match.
	 */
	private void initializeSender() throws Exception {
		AtmelUSBJNI com = new AtmelUSBJNI();
		sender = new USBCommandSender(com);
		this.sendAndAssureAcked(new SetDongleBaudRate(9600));
		this.sendAndAssureAcked(new IRMode());
		this.sendAndAssureAcked(new SetDataPacketSize(BYTES_IN_DATA_PACKET));
		this.sendAndAssureAcked(new SetBaudRate(115200));
		this.sendAndAssureAcked(new SetDongleBaudRate(115200));
		this.isFirmwareVersionMaxXT(); // check if it is Max XT
	}

	/**
	 * Reads the options page at address 0xA and throws WrongDevice if the whole ASCII firmware
	 * version matches two digits, an underscore and three digits, such as "12_345". Any other
	 * version passes. The read itself is a single sendCommand without retries.
	 */
	private void isFirmwareVersionMaxXT() throws Exception {

		// Read the page holding the GAME unit options
		this.sendAndAssureAcked(new SetAddress(0xA, 0));
		CommandResponse unitOptionsResponse = this.sender.sendCommand(new SendData(true, false));

		GAMEUnitOptionsPage unitOptions = new GAMEUnitOptionsPage(
				new ByteArrayInputStream(unitOptionsResponse.getReadBuffer()));

		String firmwareVersion = new String(unitOptions.getFirmwareVersion(), "US-ASCII");

		Pattern mxP = Pattern.compile("\\d{2}_\\d{3}");
		Matcher m = mxP.matcher(firmwareVersion);
		boolean matches = m.matches();
		if (matches) {
			throw new FMApplicationException("WrongDevice", new String[] { Devices.getText(Devices.MC) });
		}
	}

	/**
	 * Reverses initializeSender: the device returns to 9600 before the dongle, then normal mode is
	 * set. On failure, normal mode is tried once more and the error is rethrown. The sender is
	 * always closed and set to null, which the cancel checks in the helpers rely on.
	 */
	private void closeSender() throws Exception {
		try {
			this.sendAndAssureAcked(new SetBaudRate(9600));
			this.sendAndAssureAcked(new SetDongleBaudRate(9600));
			this.sendAndAssureAcked(new NormalMode());
		} catch (Exception e) {
			this.sendAndAssureAcked(new NormalMode());
			throw e;
		} finally {
			this.sender.close();
			this.sender = null;
		}
	}

	/**
	 * SWT's Shell rejects subclasses through checkSubclass, so this empty override is what allows
	 * Bootloader to extend Shell.
	 */
	protected void checkSubclass() {
	}

	/**
	 * Hides and zeroes the bar and restores the upload label, so the next button press starts a
	 * new upload.
	 */
	private void resetGui() {
		messageText.setText("");
		downloadButton.setText(BTN_TEXT_UPLOAD_FIRMWARE);
		progressBar.setSelection(0);
		progressBar.setVisible(false);
	}

	/**
	 * Runs its own event loop until the dialog is disposed, so the caller blocks until the dialog
	 * closes; the icon is disposed afterwards.
	 */
	public static void openBL(Shell gasalertMicroclipConfiguratorShell) {
		Display display = gasalertMicroclipConfiguratorShell.getDisplay();

		Bootloader shell = new Bootloader(gasalertMicroclipConfiguratorShell, SWT.CLOSE);

		Image icon = null;
		try {
			// The icon is looked up in the working directory first, then under lib/. If both fail,
			// only the error is logged.
			icon = new Image(shell.getDisplay(), "mclip_w.ico");
			shell.setImage(icon);
		} catch (Exception e) {
			try {
				icon = new Image(shell.getDisplay(), "lib/mclip_w.ico");
				shell.setImage(icon);
			} catch (Exception e2) {
				Logger.getRootLogger().error(e2.getStackTrace());
			}

		}

		shell.layout();
		Rectangle parentSize = gasalertMicroclipConfiguratorShell.getBounds();

		Rectangle mySize = shell.getBounds();

		// Centers over the parent. Example: a parent at x=100 and 1000 wide with this 484-wide
		// dialog gives (1000-484)/2+100 = 358.
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;

		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		shell.setLocation(new Point(locationX, locationY));

		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		if (icon != null) {
			icon.dispose();
		}
	}
}
