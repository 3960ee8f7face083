/*
 * Drives an SWT dialog that uploads a log from a device over USB and saves it to a file. A click
 * on the single button is routed by the button's current label. The upload path runs Download on
 * the display thread. Download opens the sender and reads the address page, the O2 sensor page,
 * the factory options page and the device clock. It then reads every log page into one buffer and
 * hands it to subclass hooks that write headers and parse records. The sender field is shared by
 * Download, the cancel path and closeSender, which sets it to null.
 */
package com.raldavo.fm.device;

import com.raldavo.atmelUSB.AtmelUSBJNI;
import com.raldavo.atmelUSB.exceptions.DeviceBusy;
import com.raldavo.atmelUSB.exceptions.DeviceNotEnumerable;
import com.raldavo.atmelUSB.exceptions.IOErrorOnRead;
import com.raldavo.atmelUSB.exceptions.IOErrorOnWrite;
import com.raldavo.fm.device.communication.bwir.CommandResponse;
import com.raldavo.fm.device.communication.bwir.USBCommandSender;
import com.raldavo.fm.device.communication.bwir.commands.ACommand;
import com.raldavo.fm.device.communication.bwir.commands.GetDeviceType;
import com.raldavo.fm.device.communication.bwir.commands.GetTime;
import com.raldavo.fm.device.communication.bwir.commands.IRMode;
import com.raldavo.fm.device.communication.bwir.commands.NormalMode;
import com.raldavo.fm.device.communication.bwir.commands.SendData;
import com.raldavo.fm.device.communication.bwir.commands.SetAddress;
import com.raldavo.fm.device.communication.bwir.commands.SetBaudRate;
import com.raldavo.fm.device.communication.bwir.commands.SetDataPacketSize;
import com.raldavo.fm.device.communication.bwir.commands.SetDongleBaudRate;
import com.raldavo.fm.device.communication.bwir.data.AddressPage;
import com.raldavo.fm.device.communication.bwir.data.FactoryOptionsPage;
import com.raldavo.fm.device.communication.bwir.data.GAMEUnitOptionsPage;
import com.raldavo.fm.device.communication.bwir.data.SensorDataPage;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public abstract class AbstractLogUploader extends Shell {

	protected static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	/**
	 * The button's upload state is recognised by comparing its text with this string, so every
	 * place that sets or tests that state must use it.
	 */
	protected static final String BTN_TEXT_UPLOAD = dialogMessageResource.getMessage("UploadFromDevice");
	
	
	/**
	 * When true, the save dialog is skipped and outFile is written through outputHeaderLines. No
	 * PrintStream is created, so the subclass hooks receive a null psOut.
	 */
	static boolean outputRaw = false;
	
	private ProgressBar progressBar;
	private Button downloadButton;
	private Label messageText;
	/**
	 * Set by a Cancel click and polled at the top of each page iteration in Download. Reset at the
	 * start of each new upload.
	 */
	public boolean cancelled = false;
	private USBCommandSender sender;
	
	Logger log = Logger.getLogger("Uploader");

	/**
	 * Used as the output path only in raw mode. Otherwise Download overwrites it with a generated
	 * name and then with the save dialog's choice, which is null if the user cancels.
	 */
	String outFile = "defaultUpload.bwt";

	private AtmelUSBJNI usbJNI;
	
	/**
	 * Both page bounds are inclusive: Download reads every page from start to end, so one more
	 * page is read than end minus start.
	 */
	public abstract int getStartPage(AddressPage addr);
	public abstract int getEndPage(AddressPage addr);
	public abstract String getLogTypeDescriptor();
	public abstract String getDeviceTypeDescriptor();
	public abstract void setO2SpanGas(UnsignedShort o2SpanGas);
	
	protected abstract void outputHeaders(String serialNumber, PrintStream psOut);
	protected abstract void outputHeaderLines(FileOutputStream fsOut, String dateTime, String serialNumber, long deviceTime)
			throws IOException;
	protected abstract void parseLogRecords(long deviceBirthTimeSeconds, FileOutputStream fsOut, PrintStream psOut, ByteArrayInputStream is)
			throws IOException;

	
	/**
	 * createContents runs inside this constructor and calls the abstract descriptor methods, so
	 * subclass overrides run before the subclass's own field initializers and must not depend on
	 * them.
	 */
	public AbstractLogUploader(Shell parent, int style, String outFile) {
		super(parent, style);
		createContents();
		downloadButton.setText(BTN_TEXT_UPLOAD);
		if (outFile!=null)
			this.outFile = outFile;
	}
	
	/**
	 * Centres the shell over its parent, then runs the event loop until the shell is disposed, so
	 * the call blocks until the dialog closes. Example: a parent at x 100 with width 800 and a
	 * shell 484 wide gives x = (800-484)/2+100 = 258.
	 */
	public void open() {
		super.open();
		layout();
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = getBounds();
		int locationX, locationY;
		locationX = (parentSize.width - mySize.width)/2 + parentSize.x;
		locationY = (parentSize.height - mySize.height)/2 + parentSize.y;
		setLocation(new Point(locationX, locationY));
		Display display = getDisplay();
		while (!isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * Create contents of the window
	 */
	protected void createContents() {
		log.info(getLogTypeDescriptor()+" uploader opened  at:"+System.currentTimeMillis());
		setText( dialogMessageResource.getMessage("UploaderTitle", new String[]{getDeviceTypeDescriptor(), getLogTypeDescriptor()}));
		setSize(484, 150);
		final FillLayout fillLayout = new FillLayout(SWT.VERTICAL);
		fillLayout.marginWidth = 10;
		fillLayout.marginHeight = 10;
		fillLayout.spacing = 10;
		setLayout(fillLayout);

		messageText = new Label(this, SWT.CENTER);
		messageText.setAlignment(SWT.CENTER);

		progressBar = new ProgressBar(this, SWT.NONE);
		progressBar.setVisible(false);

		downloadButton = new Button(this, SWT.NONE);
		// One button serves as the upload, cancel and close control, and its text picks the
		// action. Download switches the text to Cancel while it runs.
		downloadButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (downloadButton.getText().equals(dialogMessageResource.getMessage("Cancel"))) {
					cancelled = true;
					progressBar.setVisible(false);
					messageText.setText(dialogMessageResource.getMessage("DownloadCancelled"));
					downloadButton.setText(BTN_TEXT_UPLOAD);
					try {
						// closeSender sets sender to null, so the finally block after Download
						// skips a second close.
						closeSender();
					} catch (Exception e1) {
						Logger.getRootLogger().warn("IOException encountered", e1);
					}
				} else if (downloadButton.getText()
						.equals(dialogMessageResource.getMessage("Close"))) {
					dispose();
				} else if (downloadButton.getText().equals(BTN_TEXT_UPLOAD)) {
					cancelled = false;
					// syncExec runs Download on the UI thread. The page loop calls
					// readAndDispatch, so a Cancel click can still be handled during the download.
					getDisplay().syncExec(new Runnable() {
						public void run() {
							try {
								Download();
							} catch (FMApplicationException e) {
								// Only application errors reset the controls; any other exception
								// is just logged, and the button keeps its current text.
								ApplicationExceptionHandler.handle(messageText.getShell(), e);
								resetGui();
							} catch (Exception e) {
								log.error("Error: ", e);
							} finally {
								try {
									if (sender != null) {
										closeSender();
									}
								} catch (Exception e) {
									log.error("Error: ", e);
								}
							}
						}
						private void resetGui() {
							messageText.setText(""); //$NON-NLS-1$
							downloadButton.setText(BTN_TEXT_UPLOAD);
							progressBar.setSelection(0);
							progressBar.setVisible(false);
						}
					});
				}
			}
		});
		downloadButton.setText(BTN_TEXT_UPLOAD);
	}

	/**
	 * This empty override lets this class extend Shell, which SWT's check otherwise refuses for
	 * subclasses.
	 */
	protected void checkSubclass() {
	}

	public void Download() throws FMApplicationException {
		long deviceBirthTimeSeconds;
		int startPage = 0;
		int endPage = 0;
		int totalPages = 0;
		int curDownloadStep = 0;
		PrintStream psOut = null;
		FileOutputStream fsOut = null;
		deviceBirthTimeSeconds = 0;
		CommandResponse r;

		CommandResponse factoryOptsResponse;
		downloadButton.setText(dialogMessageResource.getMessage("Cancel"));
		progressBar.setVisible(true);
		messageText.setText(dialogMessageResource.getMessage("InitializingCommunications"));

		// initializeSender must come before every command because it creates the sender and sets
		// the link speeds.
		initializeSender();

		// find number of pages
		sendAndAssureAcked(new SetAddress(0, 0));
		// Page 0 is read as the address page. It supplies the log page range and the master pages
		// of the O2 sensor and factory options data.
		CommandResponse addressPageResponse = sendAndAssureAcked(new SendData(true, false));
		AddressPage addressPage = new AddressPage(new ByteArrayInputStream(addressPageResponse.getReadBuffer()));

		startPage = getStartPage(addressPage);
		endPage = getEndPage(addressPage);
		// Example: start 5 and end 9 give totalPages 4, five pages read, and a progress maximum of
		// 6.
		totalPages = endPage - startPage;
		
		// get 02 span gas
		sendAndAssureAcked(new SetAddress(addressPage.get02GasMasterPage().intValue(), 0));
		CommandResponse O2PageResponse = sendAndAssureAcked(new SendData(true, false));
		SensorDataPage O2Page = new SensorDataPage(new ByteArrayInputStream(O2PageResponse.getReadBuffer()));
		Logger.getRootLogger().info("O2 span gas "+O2Page.getSpanGas().toString());
		Logger.getRootLogger().info("O2 span gas "+O2Page.getSpanGas().toOneTenthString());
		// The span gas is handed to the subclass here, so it is already set when parseLogRecords
		// runs.
		setO2SpanGas(O2Page.getSpanGas());
		// get factory options page
		progressBar.setMaximum(totalPages + 2);

		sendAndAssureAcked(new SetAddress(addressPage.getFactoryOptionsMasterPage().intValue(), 0));
		factoryOptsResponse = sendAndAssureAcked(new SendData(true, false));
		FactoryOptionsPage factoryData = new FactoryOptionsPage(new ByteArrayInputStream(
				factoryOptsResponse.getReadBuffer()));

		// Get current time from device;
		CommandResponse timeResponse = sendAndAssureAcked(new GetTime());
		try {
			long deviceTime = GetTime.extractTimeResponse(timeResponse.getReadBuffer());
			// Subtracting the device clock from host epoch seconds gives the host time at which
			// the device clock read zero. Example: host 1,000,000 and device 400,000 give 600,000,
			// which is passed to parseLogRecords.
			deviceBirthTimeSeconds = System.currentTimeMillis() / 1000 - deviceTime;

			Calendar now = Calendar.getInstance();

			progressBar.setSelection(++curDownloadStep);
			// get all pages
			ByteBuffer logbuf = ByteBuffer.allocate((totalPages + 1) * 264); // allocate buffer for logs

			// Only the first page address is set; each later SendData in the loop is sent without
			// a new SetAddress.
			sendAndAssureAcked(new SetAddress(startPage, 0));
			int retries = 0;
			for (int page = startPage; page <= endPage; page++) {
				if (cancelled) {
					return;
				}
				progressBar.setSelection(++curDownloadStep);
				messageText.setText(dialogMessageResource.getMessage(
						"DownloadingProgressMessage", new Object[]{getLogTypeDescriptor(), page - startPage + 1, totalPages + 1}));
				// Timeouts are passed through here instead of thrown, so the loop can request the
				// page again.
				r = sendAndCheck(new SendData(true, false), true);
				Logger.getRootLogger().debug("Read page "+String.valueOf(page)+" num bytes "+String.valueOf(r.getReadBuffer().length - 2));
				if (r.getStatus() == CommandResponse.TIMEOUT) { // this means we failed to talk to the device. 
					// re-send the same page request and continue downloading.
					Logger.getRootLogger().error("Communication timed out... retrying.");
					++retries;
					// Decrementing page makes the loop repeat the same index, so a timed-out page
					// writes no bytes and is asked for again until a read does not time out.
					page--;
				} else {
					// Each page fills a fixed 264-byte slot that matches the packet size set in
					// initializeSender. Example: page 7 with start 5 starts at offset 528.
					for (int j = 0; j < 264; j++)
						logbuf.put(((page - startPage) * 264) + j, r.getReadBuffer()[j]);
				}

				// Handles one pending UI event, so the Cancel button and the progress display
				// respond during the download.
				getDisplay().readAndDispatch();
			}

			// The device link is closed before the save dialog opens, so the device is back in
			// normal mode while the user picks a file.
			closeSender();
			progressBar.setSelection(++curDownloadStep);

			messageText.setText(dialogMessageResource.getMessage("ParsingAndStoring", new String[]{getLogTypeDescriptor()}));

			// save to file
			if (!outputRaw) {
				// Example: serial ABC and descriptor Event at 14:05:09 on 3 March give ABC
				// Events.3.3.14.5.9.csv. Calendar months start at zero, hence the +1.
				outFile = new String(factoryData.getSerialNumber()).trim() + " " + getLogTypeDescriptor() + "s." + (now.get(Calendar.MONTH) + 1) + "."
						+ now.get(Calendar.DAY_OF_MONTH) + "." + now.get(Calendar.HOUR_OF_DAY) + "."
						+ now.get(Calendar.MINUTE) + "." + now.get(Calendar.SECOND) + ".csv";

				FileDialog saveFileDialog = new FileDialog(this, SWT.SAVE);
				saveFileDialog.setFileName(outFile);
				saveFileDialog.setFilterExtensions(new String[] { "*.csv" });
				saveFileDialog.setText( dialogMessageResource.getMessage("FileSaveMessage", new String[]{getLogTypeDescriptor()}));
				// open returns null when the user cancels the dialog, which leads to the
				// SaveCancelled branch below.
				outFile = saveFileDialog.open();
			}
			if (outFile != null) {
				log.info("output file:" + outFile); //$NON-NLS-1$

				File logRecFile = new File(outFile);
				fsOut = null;

				try {
					fsOut = new FileOutputStream(logRecFile);
					if (!outputRaw) {
						psOut = new PrintStream(fsOut);
					}
				} catch (FileNotFoundException e1) {
					log.error(e1.getStackTrace()); //$NON-NLS-1$
					// Rethrown so the outer IOException handler shows the error dialog.
					throw e1;
				}

				// Output the serial number

				String serialNumber = new String(factoryData.getSerialNumber()).trim();

				if (!outputRaw) {
					outputHeaders(serialNumber, psOut);
				} else {
					String dateTime = String.valueOf(now.get(Calendar.YEAR)) + ":"
							+ String.valueOf(now.get(Calendar.MONTH) + 1) + ":" + String.valueOf(now.get(Calendar.DAY_OF_MONTH))
							+ ":" + String.valueOf(now.get(Calendar.HOUR_OF_DAY)) + ":"
							+ String.valueOf(now.get(Calendar.MINUTE)) + ":" + String.valueOf(now.get(Calendar.SECOND));
					// Raw mode writes the header lines straight to the byte stream, with a
					// colon-separated local timestamp and the raw device clock value.
					outputHeaderLines(fsOut, dateTime, serialNumber, deviceTime);
				}

				ByteArrayInputStream is;
				is = new ByteArrayInputStream(logbuf.array());

				// Receives both streams; psOut is null in raw mode.
				parseLogRecords(deviceBirthTimeSeconds, fsOut, psOut, is);

				fsOut.close();
				if (psOut != null) {
					psOut.close();
				}
				progressBar.setVisible(false);
				downloadButton.setText(dialogMessageResource.getMessage("Done"));
				downloadButton.setEnabled(false);
				messageText.setText(dialogMessageResource.getMessage("UploadCompletedSuccessfully"));
				MessageBox mb = new MessageBox(this);
				mb.setText( dialogMessageResource.getMessage("SuccessfulUpload"));
				mb.setMessage(dialogMessageResource.getMessage("UploadSuccessMessage", new String[]{getDeviceTypeDescriptor(),serialNumber}));
				mb.open();
				// Disposing the shell ends the event loop in open.
				dispose();
			} else {
				progressBar.setVisible(false);
				downloadButton.setText(BTN_TEXT_UPLOAD);
				messageText.setText(dialogMessageResource.getMessage("SaveCancelled"));
			}

		} catch (IOException e) {
			log.error("Error: ", e); //$NON-NLS-1$
			if (fsOut != null) {
				try {
					fsOut.close();
				} catch (IOException e2) {
					log.error("Error: ", e2);//$NON-NLS-1$
				}
				// A non-null fsOut means outFile names a file that was created, so the partly
				// written file is removed.
				new File(outFile).delete();
			}
			progressBar.setVisible(false);
			downloadButton.setText(BTN_TEXT_UPLOAD);
			messageText.setText(""); //$NON-NLS-1$
			MessageBox mb = new MessageBox(this, SWT.ICON_ERROR | SWT.OK);
			mb.setText(getText());
			mb.setMessage(e.toString());
			mb.open();
		}
		finally {
			try {
				if (fsOut != null) {
					fsOut.close();
				}
			} catch (IOException e) {
				log.error("Error: ", e);//$NON-NLS-1$
			}
			if (psOut != null) {
				psOut.close();
			}
		}
	}
	
	/**
	 * ACKED and BUFFER_RETURNED count as acknowledged. Every other status and every low-level
	 * USB error becomes an FMApplicationException, and a CRC error gets its own message key.
	 */
	public CommandResponse sendAndAssureAcked(ACommand command) throws FMApplicationException {
		return sendAndCheck(command, false);
	}

	private CommandResponse sendAndCheck(ACommand command, boolean allowTimeout) throws FMApplicationException {
		CommandResponse r = null;
		try {
			r = sender.sendCommand(command);
			// A response passes if it is acked or a returned buffer, or a timeout when
			// allowTimeout is set. Anything else becomes the IOException mapped to
			// DeviceCommunicationError below.
			if (r.getStatus() != CommandResponse.ACKED && r.getStatus() != CommandResponse.BUFFER_RETURNED && !(allowTimeout && r.getStatus() == CommandResponse.TIMEOUT))
				throw new IOException("Command was not acked!");
			else
				return r;
		} catch (IOException e) {
			throw new FMApplicationException("DeviceCommunicationError", new String[]{Devices.getText(Devices.MC)});
		} catch (USBCommandSender.CRCException e) {
			throw new FMApplicationException("DeviceCommunicationCRCError");
        } catch (DeviceNotEnumerable e) {
           throw new FMApplicationException("DeviceCommunicationError", new String[]{Devices.getText(Devices.MC)});
        } catch (IOErrorOnRead e) {
           throw new FMApplicationException("DeviceCommunicationError", new String[]{Devices.getText(Devices.MC)});
        } catch (IOErrorOnWrite e) {
           throw new FMApplicationException("DeviceCommunicationError", new String[]{Devices.getText(Devices.MC)});
        }
	}
	
	private void initializeSender() throws FMApplicationException {
	   	 try {
		   	 usbJNI = new AtmelUSBJNI();
		   	 sender = new USBCommandSender(usbJNI);
		   	 
			// The dongle starts at 9600. The device is then set to IR mode, 264-byte packets and
			// 115200 baud, and only after that is the dongle raised to 115200 to match. The
			// firmware check runs at the new speed.
			sendAndAssureAcked(new SetDongleBaudRate(9600));
			sendAndAssureAcked(new IRMode());
			sendAndAssureAcked(new SetDataPacketSize(264));
			sendAndAssureAcked(new SetBaudRate(115200));

			sendAndAssureAcked(new SetDongleBaudRate(115200));
			isFirmwareVersionMaxXT();
		} catch (DeviceBusy e) { 
			throw new FMApplicationException("DeviceBusy");
		} catch (DeviceNotEnumerable e2) {
			throw new FMApplicationException("DeviceNotEnumerable", new String[]{Devices.getText(Devices.MC)});
		} catch (ACommand.CommandParameterException e) {
			throw new FMApplicationException("DeviceCommunicationError", new String[]{Devices.getText(Devices.MC)});
		}
	}
	
	/**
	 * Reads page 10 as the unit options page. Rejects the device with WrongDevice when its whole
	 * firmware version string is two digits, an underscore and three digits.
	 */
	private void isFirmwareVersionMaxXT() throws FMApplicationException {
		   sendAndAssureAcked(new SetAddress(10, 0));
	   CommandResponse unitOptionsResponse = sendAndAssureAcked(new SendData(true, false));
	   GAMEUnitOptionsPage unitOptions =
	               new GAMEUnitOptionsPage(new ByteArrayInputStream(unitOptionsResponse.getReadBuffer()));
	  
	   String firmwareVersion="";
	   try {
		firmwareVersion = new String(unitOptions.getFirmwareVersion(),"US-ASCII");
	} catch (UnsupportedEncodingException e) {
		// If decoding fails the version stays empty, which cannot match the pattern, so the device
		// is accepted.
		log.error("Error: ", e); //$NON-NLS-1$
	}
	   // check for "XX_XXX"
	   Pattern mxP = Pattern.compile("\\d{2}_\\d{3}");
	   Matcher m = mxP.matcher(firmwareVersion);
	   boolean matches = m.matches();
	   if(matches){
		   throw new FMApplicationException("WrongDevice", new String[]{com.raldavo.fm.device.Devices.getText(Devices.MC)});
	   }
	}
	   
	  
	private String getDeviceType() throws FMApplicationException, IOException {
		CommandResponse response = sendAndAssureAcked(new GetDeviceType());
		return GetDeviceType.getDeviceType(response.getReadBuffer());
	}
	
	/**
	 * Returns the device and dongle to 9600 baud and normal mode. The finally block closes and
	 * clears the sender even when one of these commands fails.
	 */
	private void closeSender() throws FMApplicationException {
		try {
			sendAndAssureAcked(new SetBaudRate(9600));
			sendAndAssureAcked(new SetDongleBaudRate(9600));
			sendAndAssureAcked(new NormalMode());
		} finally {
		   sender.close();
		   sender = null;
		}
	}
}
