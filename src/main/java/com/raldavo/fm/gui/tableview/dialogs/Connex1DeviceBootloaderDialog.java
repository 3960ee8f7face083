/*
 * Builds a modal SWT dialog that uploads a chosen .bin firmware file to a Connex1 device and, in
 * one system configuration, can also read back the device's firmware version. `init` builds the
 * shell, and the Send button calls `bootload`. `bootload` checks the chosen path, saves its parent
 * directory for the next file chooser, and runs a `Connex1FirmwareFileUploader` inside a
 * `ProgressBarDialog`. It then reports success or failure unless the user cancelled. When the
 * system config setting is 1, `fwDisplay` adds a button that calls `getFirmwareVersion` to refill
 * the shared `map` field and then pushes that map into a read-only text box through
 * `FMGUIFactory`.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.Connex1ConfigConverter;
import com.raldavo.fm.device.Connex1DataRetrieverImpl;
import com.raldavo.fm.device.Connex1FirmwareFileUploader;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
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

public class Connex1DeviceBootloaderDialog extends BaseDialog {

    private Text fileNameTextBox;
    Logger log = Logger.getLogger("DeviceBootloaderDialog");
    private Button okButton;
    private Button closeButton;
    private Button fwButton;

    private String deviceName;
    /**
     * Key for the last used firmware directory in the memory properties: `bootload` writes it and
     * the file chooser reads it.
     */
    private static final String lastLoadDirProperty = "DeviceBootloaderDialog.lastLoadDir";
    private HashMap<String, String> gasIdNameMap;
    /**
     * Holds the parsed property values from the last `getFirmwareVersion` call; it starts empty,
     * and a failed parse leaves the previous contents in place.
     */
    private Map<String, String> map = new HashMap<String, String>();

    /**
     * Firmware bootloader dialog for the named device
     * 
     * @param parent
     * @param style
     * @param deviceName
     */
    public Connex1DeviceBootloaderDialog(Shell parent, int style,
	    String deviceName) {
	super(parent, style);
	this.deviceName = deviceName;
    }

    /**
     * Asks the device for the single property A092 through the Connex1 proxy and parses the reply
     * into `map`. A communication failure propagates as `FMApplicationException`, while a parse
     * failure is only logged and leaves `map` unchanged.
     */
    protected void getFirmwareVersion()
	    throws FMApplicationException {
	Connex1DataRetrieverImpl retriever = new Connex1DataRetrieverImpl();
	String[] properties = { "A092"
	};
	
	String input = AOPFactory.getConnex1Proxy(retriever).getProperties(
		properties);
	Connex1ConfigConverter connex1ConfigConverter = new Connex1ConfigConverter();
	try {
	    // The reply is prefixed with ">" before parsing, exactly as the engineering config dialog
	    // does with its own reply.
	    map = connex1ConfigConverter.parseConfigInputString(">" + input);
	} catch (IOException e) {
	    log.error("Error: ", e);
	} catch (DecoderException e) {
	    log.error("Error: ", e);
	}
    }

    protected void init() {
	selectSH = new Shell(getParent().getShell(), (SWT.DIALOG_TRIM
		| SWT.APPLICATION_MODAL));
	selectSH.setLayout(new GridLayout());
	// The extra 20 pixels of height make room for the firmware-version row, which is added under
	// the same condition at the end of `init`.
	if (SecurityModel.getSystemConfigSetting() == 1) {
	    selectSH.setSize(300, 170);
	} else {
	    selectSH.setSize(300, 150);
	}

	selectSH.setText(deviceName + " " + dialogMsgResource.getMessage("Bootloader"));

	final Composite composite = new Composite(selectSH, SWT.NONE);
	GridLayout layout = new GridLayout();
	layout.numColumns = 1;
	composite.setLayout(layout);

	fileNameTextBox = new Text(composite, SWT.BORDER);
	// The box is read-only, so the path can only come from the file chooser below.
	fileNameTextBox.setEditable(false);
	GridData gridData_1 = new GridData(SWT.FILL, GridData.CENTER, true, false);
	gridData_1.widthHint = 240;
	fileNameTextBox.setLayoutData(gridData_1);

	final Button chooseFileButton = new Button(composite, SWT.NONE);
	chooseFileButton.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent e) {
		Shell shell = chooseFileButton.getShell();
		FileDialog fd = new FileDialog(shell);
		fd.setFilterExtensions(new String[] {
			"*.bin"
		});
		String lastLoadDir = Util.getMemoryProperty(lastLoadDirProperty);
		// On first use no directory has been saved yet (null), so the dialog keeps its default
		// location.
		if (lastLoadDir != null)
		    fd.setFilterPath(lastLoadDir);
		fd
			.setText(dialogMsgResource
				.getMessage("choose_firmware"));
		String filename = fd.open();
		// Cancelling the chooser clears the box, so a later Send fails with "PleaseChooseAFile"
		// instead of reusing an old path.
		if (filename != null) {
		    fileNameTextBox.setText(filename);
		} else {
		    fileNameTextBox.setText("");
		}
	    }
	});
	chooseFileButton.setText(dialogMsgResource.getMessage("choose_file"));

	// ******************************************************
	// Buttons
	// ******************************************************
	final Composite buttons = new Composite(selectSH, SWT.NONE);
	buttons.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
	GridLayout gridLayout = new GridLayout();
	gridLayout.numColumns = 2;
	gridLayout.horizontalSpacing = 10;
	buttons.setLayout(gridLayout);

	// OK button
	okButton = new Button(buttons, SWT.NONE);
	okButton.setText(dialogMsgResource.getMessage("Send"));
	okButton.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent arg0) {
		try {
		    // Any `FMApplicationException` from `bootload`, including a missing file choice, is
		    // shown by the handler and the dialog stays open for another try.
		    bootload();
		} catch (FMApplicationException e) {
		    ApplicationExceptionHandler.handle(selectSH, e);
		}
	    }
	});

	closeButton = new Button(buttons, SWT.NONE);
	closeButton.setText(dialogMsgResource.getMessage("Close"));
	closeButton.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent arg0) {
		selectSH.dispose();
	    }
	});
	
	if (SecurityModel.getSystemConfigSetting() == 1) {
	    fwDisplay();
	}
    }

    /**
     * Adds a three-column row holding the version button and a labelled text box. The listener
     * captures the same `factory` instance, so `setDeviceValues` fills the text box created here.
     */
    private void fwDisplay() {

	final FMGUIFactory factory = new FMGUIFactory();

	final Composite fw_composite = new Composite(selectSH, SWT.NONE);
	GridData gridData_2 = new GridData(SWT.FILL, GridData.CENTER, true, false);
	fw_composite.setLayoutData(gridData_2);
	GridLayout gridLayout_2 = new GridLayout();
	gridLayout_2.numColumns = 3;
	fw_composite.setLayout(gridLayout_2);

	fwButton = new Button(fw_composite, SWT.NONE);
	fwButton.setText(dialogMsgResource.getMessage("Check F/W Version"));
	fwButton.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent arg0) {
		try {
		    getFirmwareVersion();
		    try {
			// Errors from filling the widgets are logged and shown in a message box with the
			// exception text; device errors are passed to the application handler.
			factory.setDeviceValues(map);
		    } catch (Exception e1) {
			log.error("Error: ", e1);
			MessageBox mb = new MessageBox(selectSH, SWT.ICON_ERROR);
			mb.setMessage(e1.toString());
			mb.open();
		    }
		} catch (FMApplicationException e) {
		    ApplicationExceptionHandler.handle(selectSH, e);
		}

	    }
	});

	factory.createLabeledTextBox("FirmwareVersion", fw_composite, "", false,
		"US-ASCII");

	gasIdNameMap = new HashMap<String, String>();
	gasIdNameMap.put("A092", "FirmwareVersion");
    }

    private void bootload() throws FMApplicationException {
	String fileName = fileNameTextBox.getText().trim();
	if (fileName.length() == 0) {
	    throw new FMApplicationException("PleaseChooseAFile");
	}

	// The directory is saved before the upload starts, so it is remembered even if the upload
	// fails. A bare file name has no parent, so nothing is saved for it.
	File dir = new File(fileName);
	dir = dir.getParentFile();
	if (dir != null) {
	    Util.saveMemoryProperty(lastLoadDirProperty, dir.getAbsolutePath());
	}

	Connex1DataRetrieverImpl retriever = new Connex1DataRetrieverImpl();
	ProgressBarDialog progressBarDialog = new ProgressBarDialog(selectSH,
		dialogMsgResource.getMessage("BootloadInProgress",
			new String[] {
				deviceName
			}),
		new LongExecutionProcess[] {
			new Connex1FirmwareFileUploader(retriever, fileName)
		}, true);
	// Element 0 of the result is read as the count of successful processes; with one uploader a
	// count of 1 means success, and 0 means failure.
	int numberOfSuccess = (Integer) (progressBarDialog.open())[0];
	boolean success = (numberOfSuccess == 1);
	// A cancelled upload shows neither the success message nor the failure error.
	if (!progressBarDialog.isCanceled()) {
	    if (success) {
		MessageBox mb = new MessageBox(selectSH, SWT.ICON_INFORMATION);
		mb.setMessage(dialogMsgResource
			.getMessage("InstrumentFirmwareUploadSuccess"));
		mb.open();
	    } else {
		ApplicationExceptionHandler.handle(selectSH,
			new FMApplicationException("BootloadFailed"));
	    }
	}
    }
}
