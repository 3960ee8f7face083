/*
 * Shows an SWT dialog that reads a log from a device over USB into memory and writes it to a file.
 * Subclasses supply the log's start address, its size, the header text and the record parsing. The
 * single action button behaves according to its current label: Upload starts a transfer, Cancel
 * stops one, and Close disposes the dialog. An upload click queues Download on the UI thread.
 * Download initializes a GAMECommunicationLogic, reads the unit options page, sends the subclass's
 * start address, pulls whole packets and then a remainder into one buffer, and finally writes
 * headers and hands the buffer to parseLogRecords. The cancelled flag and senderLogic are shared
 * between Download and the button handler.
 */
package com.raldavo.fm.device;

import com.raldavo.atmelUSB.AtmelUSBJNI;
import com.raldavo.fm.device.communication.GAMECommunicationLogic;
import com.raldavo.fm.device.communication.bwir.CommandResponse;
import com.raldavo.fm.device.communication.bwir.commands.SendData;
import com.raldavo.fm.device.communication.bwir.commands.SetAddress;
import com.raldavo.fm.device.communication.bwir.data.GAMEUnitOptionsPage;
import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

import sun.security.util.HexDumpEncoder;

public abstract class AbstractGAMELogUploader extends Shell {

    protected static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();

    /**
     * Resolved once when the class loads. It depends on dialogMessageResource being declared above
     * it, because static initializers run in textual order.
     */
    protected static final String BTN_TEXT_UPLOAD = dialogMessageResource.getMessage("UploadFromDevice");



    /**
     * When true, Download writes the raw header lines straight to the file stream and never
     * creates a PrintStream, so parseLogRecords then receives a null psOut.
     */
    static boolean outputRaw = false;

    Logger log = Logger.getLogger("AbstractGAMELogUploader");

    /***************************************************************************
     * ATTRIBUTES
     **************************************************************************/

    String outFile = "defaultUpload.bwt";

    private ProgressBar progressBar;

    private Button downloadButton;

    private Label messageText;

    /**
     * Cleared by each upload click and set by a Cancel click. The page loop in Download checks it
     * at the start of every pass.
     */
    public boolean cancelled = false;

    /**
     * A new instance is created by each Download. It is closed both by the Cancel handler and by
     * the finally block that follows Download.
     */
    protected GAMECommunicationLogic senderLogic;

    /**
     * The number of log bytes to read. Download allocates a buffer of exactly this size and splits
     * it into packets of the device's current packet size.
     */
    public abstract int getLogSize() throws FMApplicationException;

    /**
     * The address where the log begins. Download sends it only after the unit options page has
     * been read.
     */
    public abstract SetAddress getStartAddress() throws FMApplicationException;

    public abstract String getLogTypeDescriptor();

    /**
     * Written first and unchanged in raw mode; no newline is added after it.
     */
    public abstract String getRawHeader();

    public abstract String getDeviceTypeDescriptor();

    public abstract void setO2SpanGas(UnsignedShort o2SpanGas);

    /**
     * Called only in text mode, where psOut wraps the output file.
     */
    protected abstract void outputHeaders(String serialNumber, PrintStream psOut);

    /**
     * Receives a stream over the whole download buffer. In raw mode psOut is null, so
     * implementations must then write through fsOut.
     */
    protected abstract void parseLogRecords(FileOutputStream fsOut, PrintStream psOut, ByteArrayInputStream is)
            throws IOException;

    /**
     * Created only for a GAMEDatalogUploader when the system config setting is 1; otherwise it
     * stays null, so code using it must check for null.
     */
    protected Button downLoadLatestButton;

    /***************************************************************************
     * CONSTRUCTORS
     **************************************************************************/

    /**
     * Create the shell
     *
     * @param parent
     * @param style
     * @param outFile
     * @wbp.parser.constructor
     */
    public AbstractGAMELogUploader(Shell parent, int style, String outFile) {
        super(parent, style);
        // This runs inside the superclass constructor, before any subclass fields are initialized.
        // The abstract descriptor methods that createContents calls must therefore not depend on
        // subclass field values.
        createContents();
        downloadButton.setText(BTN_TEXT_UPLOAD);
        // A null argument keeps the default name "defaultUpload.bwt".
        if (outFile != null) {
            this.outFile = outFile;
        }
    }

    /***************************************************************************
     * METHODS
     **************************************************************************/

    /**
     * Open the window
     */
    @Override
    public void open() {
        super.open();
        layout();

        // Centres the dialog over its parent. For example, with a parent at x=100 and width 800
        // and this dialog's width of 484, the new x is (800-484)/2+100 = 258.
        Rectangle parentSize = getParent().getBounds(), mySize = getBounds();
        int locationX, locationY;
        locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
        locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

        setLocation(new org.eclipse.swt.graphics.Point(locationX, locationY));

        Display display = getDisplay();
        // Runs the event loop until the dialog is disposed, so open returns only after the dialog
        // has closed.
        while (!isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * Create contents of the window
     */
    protected void createContents() {
        log.info(getLogTypeDescriptor() + " uploader opened  at:" + System.currentTimeMillis());
        setText(dialogMessageResource.getMessage("UploaderTitle",
                new String[] {getDeviceTypeDescriptor(), getLogTypeDescriptor()}));
        setSize(484, 170);
        // A vertical FillLayout gives every child an equal share of the height, in creation order:
        // the label, the progress bar, the optional checkbox, and then the button.
        FillLayout fillLayout = new FillLayout(org.eclipse.swt.SWT.VERTICAL);
        fillLayout.marginWidth = 10;
        fillLayout.marginHeight = 10;
        fillLayout.spacing = 10;
        setLayout(fillLayout);

        messageText = new Label(this, SWT.CENTER);
        messageText.setAlignment(SWT.CENTER);

        progressBar = new ProgressBar(this, SWT.NONE);
        // Kept hidden until Download starts.
        progressBar.setVisible(false);
        log.info("config setting=" + SecurityModel.getSystemConfigSetting());
        SecurityModel.initializeSystemConfigSetting();
        // The checkbox appears only for the datalog subclass, and only when the freshly
        // initialized config setting equals 1.
        if (this instanceof GAMEDatalogUploader && SecurityModel.getSystemConfigSetting() == 1) {
            downLoadLatestButton = new Button(this, SWT.CHECK);
            downLoadLatestButton.setSelection(true);
            downLoadLatestButton.setText(dialogMessageResource.getMessage("UploadLatest"));
        }
        downloadButton = new Button(this, SWT.NONE);
        // The click handler dispatches on the button's current label, so every label change
        // elsewhere changes what the next click does.
        downloadButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                // If the button is reading "Cancel"...
                if (downloadButton.getText().equals(dialogMessageResource.getMessage("Cancel"))) {
                    // Download runs on the UI thread and pumps events once per page. A Cancel
                    // click is therefore handled between pages, and the flag stops the loop at its
                    // next pass.
                    cancelled = true;

                    // Update GUI
                    progressBar.setVisible(false);
                    messageText.setText(dialogMessageResource.getMessage("DownloadCancelled"));
                    downloadButton.setText(BTN_TEXT_UPLOAD);
                    try {
                        // Failures while closing the sender are only logged, so the dialog still
                        // returns to its upload state.
                        senderLogic.closeSender();
                    } catch (Exception e1) {
                        Logger.getRootLogger().warn("IOException encountered", e1);
                    }
                } else if (downloadButton.getText().equals(dialogMessageResource.getMessage("Close"))) {
                    dispose();
                } else if (downloadButton.getText().equals(BTN_TEXT_UPLOAD)) {
                    cancelled = false;

                    // The transfer is queued to run on the UI thread after this handler returns,
                    // because Download updates widgets directly.
                    getDisplay().asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Download();
                            } catch (FMApplicationException e) {
                                // The error is reported with this dialog as the owner, and the
                                // widgets are then reset so another upload can be tried.
                                ApplicationExceptionHandler.handle(AbstractGAMELogUploader.this, e);
                                resetGui();

                            } finally {
                                // Runs after success, cancellation and failure alike, so the USB
                                // sender is closed whenever Download ends.
                                try {
                                    if (senderLogic != null)
                                        senderLogic.closeSender();
                                } catch (Exception e) {
                                    log.error("Error: ", e);
                                }
                            }
                        }

                        // Puts the dialog back into its initial upload state: empty message,
                        // Upload label, and an empty, hidden progress bar.
                        private void resetGui() {
                            messageText.setText("");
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

    /***************************************************************************
     * DATA DOWNLOAD METHOD
     **************************************************************************/
    /**
     * Assumes user has clicked Send on Data interface - downloads Data from the
     * Device.
     *
     * @throws FMApplicationException
     *
     */
    public void Download() throws FMApplicationException {

        // These two values are only logged.
        int startPage = 0;
        int startByte = 0;

        // A fresh USB binding and communication logic are created for each attempt.
        senderLogic = new GAMECommunicationLogic(new AtmelUSBJNI());
        int curDownloadStep = 0;

        /*
         * We let other buttons change the text of this button, so GUI stays
         * consistent...
         */
        downloadButton.setText(dialogMessageResource.getMessage("Cancel"));
        // The button label is switched to Cancel before any device I/O starts. A click during the
        // transfer then takes the cancel branch of the handler.
        progressBar.setVisible(true);
        // Initialize sender...
        messageText.setText(dialogMessageResource.getMessage("InitializingCommunications"));
        senderLogic.initializeSender();

        // Go to the unit options page
        senderLogic.sendAndAssureAcked(new SetAddress(10, 0));

        // Read the unit options page
        CommandResponse unitOptionsResponse = senderLogic.sendAndAssureAcked(new SendData(true, false)); // send
        // a
        // pagesize
        // byte
        GAMEUnitOptionsPage unitOptionsPage =
                new GAMEUnitOptionsPage(new ByteArrayInputStream(unitOptionsResponse.getReadBuffer()));

        // The packet size is read only after the sender has been initialized. It decides how the
        // log is split into page requests.
        int currentDataPacketSize = senderLogic.getSender().getCurrentDataPacketSize();

        // Set up the start address...

        SetAddress startAddress = getStartAddress();

        int numberOfBytesToGrab = getLogSize();

        startPage = startAddress.getPageAddr();
        startByte = startAddress.getByteAddr();

        // Worked example: 1000 bytes with 64-byte packets gives 15 full pages (960 bytes) and a
        // remainder of 40 bytes. The progress maximum becomes 17: the bar advances once per loop
        // pass and once more before parsing.
        int numberOfPagesToGrab = numberOfBytesToGrab / currentDataPacketSize;
        int numberOfRestBytesToGrab = numberOfBytesToGrab % currentDataPacketSize;

        // Set the progress bar maximum.
        progressBar.setMaximum(numberOfPagesToGrab + 2);

        // A new ByteBuffer is zero-filled. All writes below use absolute indexes, so the position
        // stays at 0 and array() returns the whole log.
        ByteBuffer logbuf = ByteBuffer.allocate(numberOfBytesToGrab);

        // Start the download.
        senderLogic.sendAndAssureAcked(startAddress);

        log.info("start page = " + startPage);
        log.info("start byte = " + startByte);
        log.info("number of pages  = " + numberOfPagesToGrab);
        log.info("number of bytes = " + numberOfBytesToGrab);
        log.info("number of rest bytes = " + numberOfRestBytesToGrab);

        CommandResponse r;
        // Slurp in the pages
        int retries = 0;
        for (int page = 0; page < numberOfPagesToGrab; page++) {
            if (cancelled) {
                // Returning here writes no file. The caller's finally block still closes the
                // sender.
                return;
            }
            // The bar advances on every pass, including passes that only repeat a timed-out page.
            progressBar.setSelection(++curDownloadStep);
            messageText.setText(dialogMessageResource.getMessage("DownloadingProgressMessage",
                    new Object[] {getLogTypeDescriptor(), page + 1, numberOfPagesToGrab}));
            // Read the log.

            r = senderLogic.sendAndAssureAcked(new SendData(true, false)); // send
            // a
            // pagesize
            // byte

            Logger.getRootLogger().debug("Read page " + String.valueOf(page) + " num bytes "
                    + String.valueOf(r.getReadBuffer().length - 2));
            // communication timed out
            if (r.getStatus() == CommandResponse.TIMEOUT) {
                // Decrementing page makes the next pass request the same page index again. The
                // retries variable is only incremented and is never checked.
                Logger.getRootLogger().error("Communication timed out... retrying.");
                retries++;
                page--;
            } else { // transfer data...
                // Only the first currentDataPacketSize bytes of each response are kept. With
                // 64-byte packets, page 3 fills buffer bytes 192 to 255.
                for (int j = 0; j < currentDataPacketSize; j++) {
                    logbuf.put(page * currentDataPacketSize + j, r.getReadBuffer()[j]);
                }
            }
            // We have to read queued up events at the end so the screen
            // will refresh
            getDisplay().readAndDispatch();
        }
        // The remainder is fetched with a full page request, and only its first
        // numberOfRestBytesToGrab bytes are kept. On TIMEOUT there is no second attempt, and
        // those tail bytes stay zero.
        if (numberOfRestBytesToGrab > 0) {
            r = senderLogic.sendAndAssureAcked(new SendData(true, false)); // send
            // a
            // pagesize
            // byte
            if (r.getStatus() == CommandResponse.TIMEOUT) {
                Logger.getRootLogger().error("Communication timed out... retrying.");
            } else { // transfer data...
                // With the example above, the 40 remainder bytes land at buffer indexes 960 to
                // 999.
                for (int j = 0; j < numberOfRestBytesToGrab; j++) {
                    logbuf.put(numberOfPagesToGrab * currentDataPacketSize + j, r.getReadBuffer()[j]);
                }
            }
        }

        // This is the final progress step, taken before the file is written.
        progressBar.setSelection(++curDownloadStep);
        messageText.setText(dialogMessageResource.getMessage("ParsingAndStoring", new String[] {getLogTypeDescriptor()}));

        if (outputRaw) {

        }
        // We need something to output to for storing the datalog

        if (outFile != null) {

            log.info("output file:" + outFile);

            // An existing file with this name is overwritten.
            File logRecFile = new File(outFile);

            PrintStream psOut = null;
            FileOutputStream fsOut = null;

            try {
                fsOut = new FileOutputStream(logRecFile);

                // In text mode, headers and records go through a PrintStream that wraps the same
                // file stream.
                if (!outputRaw) {
                    psOut = new PrintStream(fsOut);
                }

                // The serial number is decoded from the options page bytes with the platform
                // default charset, and surrounding whitespace is trimmed.
                String serialNumber = new String(unitOptionsPage.getSerialNumber()).trim();
                if (!outputRaw) {
                    outputHeaders(serialNumber, psOut);
                } else {
                    String firmwareVersion = new String(unitOptionsPage.getFirmwareVersion()).trim();
                    // The firmware version is read only for raw output, where it becomes the FW:
                    // header line.
                    outputHeaderLines(fsOut, serialNumber, firmwareVersion);
                }

                // The stream covers the full buffer, including any remainder bytes that stayed
                // zero.
                ByteArrayInputStream is = new ByteArrayInputStream(logbuf.array());

                // Dumps the whole downloaded buffer in hex at debug level.
                log.debug("log buffer ->" + new HexDumpEncoder().encode(logbuf.array()));

                parseLogRecords(fsOut, psOut, is);

                progressBar.setVisible(false);
                downloadButton.setText(dialogMessageResource.getMessage("Done"));
                // Disabling the button blocks any further clicks while the message box is open.
                downloadButton.setEnabled(false);
                messageText.setText(dialogMessageResource.getMessage("UploadCompletedSuccessfully"));

                MessageBox mb = new MessageBox(this);
                mb.setMessage(dialogMessageResource.getMessage("UploadSuccessMessage",
                        new String[] {getDeviceTypeDescriptor(), serialNumber}));
                mb.open();
                // Disposing the dialog ends the event loop in open.
                dispose();

            } catch (FileNotFoundException e) {
                // File errors are logged and shown in the dialog, which returns to its upload state.
                log.error("Error: ", e);
                showStoreFailure(e);
            } catch (IOException e) {
                log.error("Error: ", e);
                showStoreFailure(e);
            } finally {
                // The file stream is closed first, and the wrapping PrintStream is closed
                // afterwards if one was created.
                try {
                    if (fsOut != null)
                        fsOut.close();
                } catch (IOException e) {
                    log.error("Error: ", e);
                }
                if (psOut != null)
                    psOut.close();
            }
        } else {

            // This branch runs only when outFile is null at this point; the constructor keeps the
            // default name whenever it is given null.
            progressBar.setVisible(false);
            downloadButton.setText(dialogMessageResource.getMessage("Download"));
            messageText.setText(dialogMessageResource.getMessage("SaveCancelled"));
        }
    }

    /**
     * An empty override lifts SWT's check that rejects subclasses of Shell outside its own
     * package. Without it, constructing this dialog would throw.
     */
    protected void checkSubclass() {

    }

    /**
     * Returns the dialog to its upload state and shows the exception text so the user can try
     * again.
     */
    private void showStoreFailure(IOException e) {
        progressBar.setSelection(0);
        progressBar.setVisible(false);
        downloadButton.setText(BTN_TEXT_UPLOAD);
        messageText.setText(e.toString());
    }

    /**
     * Outputs the header lines of the raw record format file: the raw header,
     * then SN:<serial number> and FW:<firmware version>, one per line.
     *
     * @param fsOut
     *            the stream to write to
     * @param SN
     *            the serial number of the unit
     * @param firmwareVersion
     *            the firmware version of the unit
     * @throws IOException
     */
    protected void outputHeaderLines(FileOutputStream fsOut, String SN, String firmwareVersion) throws IOException {
        // Each string is encoded with the platform default charset. With serial ABC and firmware
        // 1.2 the lines are "SN:ABC\n" and "FW:1.2\n".
        fsOut.write(getRawHeader().getBytes());
        String line;
        line = "SN:" + SN + "\n";
        fsOut.write(line.getBytes());
        line = "FW:" + firmwareVersion + "\n";
        fsOut.write(line.getBytes());
    }

}
