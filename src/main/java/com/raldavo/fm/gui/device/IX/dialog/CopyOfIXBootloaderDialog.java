/*
 * Builds a modal SWT dialog where the user picks a file and one of nine radio buttons naming the
 * kind of image to send. Send turns the selected radio into one of the int constants and hands
 * that type and the file path to CopyOfIXDeviceFirmwareUploadDialog; Close disposes the shell. A
 * caller constructs the dialog and then calls open(), which builds the widgets in init(), centres
 * the shell over the parent and blocks in the SWT event loop until the shell is disposed. The type
 * constants are shared with the upload dialog, whose switch selects an uploader by them. A
 * separate helper checks a file's header CRC, target byte and identifier bytes against expected
 * values.
 */
package com.raldavo.fm.gui.device.IX.dialog;

import com.raldavo.fm.device.communication.bwir.data.primitives.UnsignedShort;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CopyOfIXBootloaderDialog {
	public static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	/**
	 * Type codes matched by the switch in CopyOfIXDeviceFirmwareUploadDialog; each value must stay
	 * distinct, and they are not in declaration order (the file system is 8).
	 */
	public static final int GAS_MCU = 0;
	public static final int SENSOR_MCU = 1;
	public static final int RADIO_APPLICATION = 2;
	public static final int RADIO_LINUX_KERNEL = 3;
	public static final int RADIO_LINUX_FILESYSTEM = 8;
	public static final int BASIC_CONFIG = 4;
	public static final int RADIO_CONFIG = 5;
	public static final int RADIO_FACTORY_CONFIG = 6;
	public static final int BASIC_UI_DICTIONARY = 7;
	Logger log = Logger.getLogger("IXBootloaderDialog");

	private Button okButton;
	private Button closeButton;
	private Shell parent;
	private Shell selectSH;
	private Text fileNameTextBox;
	private Button gasMCUButton;
	private Button sensorMCUButton;
	private Button radioApplicationButton;
	private Button radioLinuxKernelButton;
	private Button basicConfigButton;
	private Button radioConfigButton;
	private Button radioConfigFactoryButton;
	private Button userUIDictionary;
	private Button radioLinuxFileSystemButton;

	public CopyOfIXBootloaderDialog(Shell parent) {
		this.parent = parent;
	}

	/**
	 * Blocks the caller until the shell is disposed by Close or the window trim, then always
	 * returns null.
	 */
	public Object open() {
		Display display = parent.getDisplay();
		init();

		// The shell already has its packed size from init(), so its bounds can be read here for
		// centring.
		selectSH.layout();
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = selectSH.getBounds();

		// Centres the shell on the parent: a parent 800x600 at (100,50) and a dialog 300x200 give
		// x = (800-300)/2+100 = 350 and y = (600-200)/2+50 = 250.
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		selectSH.setLocation(new Point(locationX, locationY));

		selectSH.open();

		// Standard SWT loop: dispatch pending events, sleep when none are queued, and stop once
		// the shell has been disposed.
		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return null;
	}

	protected void init() {
		// APPLICATION_MODAL blocks input to the application's other windows while this shell is
		// open.
		selectSH = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());

		selectSH.setText("Impact Extreme " + dialogMsgResource.getMessage("Bootloader"));

		Composite composite = new Composite(selectSH, SWT.NONE);
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);

		fileNameTextBox = new Text(composite, SWT.BORDER);
		// The path box is read-only, so its text comes only from the file chooser below.
		fileNameTextBox.setEditable(false);
		GridData gridData_1 = new GridData(SWT.FILL, GridData.CENTER, true, false);
		gridData_1.widthHint = 240;
		fileNameTextBox.setLayoutData(gridData_1);

		Button chooseFileButton = new Button(composite, SWT.NONE);
		chooseFileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Shell shell = chooseFileButton.getShell();
				FileDialog fd = new FileDialog(shell);
				fd.setFilterExtensions(new String[] { "*.*" });
				fd.setText(dialogMsgResource.getMessage("choose_firmware"));

				String filename = fd.open();

				// A cancelled chooser returns null and clears the path, so a later Send fails with
				// PleaseChooseAFile.
				if (filename != null) {
					fileNameTextBox.setText(filename);
				} else {
					fileNameTextBox.setText("");
				}

			}
		});
		chooseFileButton.setText(dialogMsgResource.getMessage("choose_file"));

		Composite group = new Composite(selectSH, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout();
		group.setLayout(gridLayout2);
		group.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

		// SWT radio buttons sharing this composite are mutually exclusive.
		gasMCUButton = new Button(group, SWT.RADIO);
		gasMCUButton.setText("Gas MCU Firmware");
		// Preselecting the first type means bootload() always finds one radio selected.
		gasMCUButton.setSelection(true);

		sensorMCUButton = new Button(group, SWT.RADIO);
		sensorMCUButton.setText("Sensor MCU Firmware");

		radioApplicationButton = new Button(group, SWT.RADIO);
		radioApplicationButton.setText("Radio Application");

		radioLinuxKernelButton = new Button(group, SWT.RADIO);
		radioLinuxKernelButton.setText("Radio Linux Kernel");

		radioLinuxFileSystemButton = new Button(group, SWT.RADIO);
		radioLinuxFileSystemButton.setText("Radio Linux File System");

		basicConfigButton = new Button(group, SWT.RADIO);
		basicConfigButton.setText("Basic Unit Config File");

		radioConfigButton = new Button(group, SWT.RADIO);
		radioConfigButton.setText("Radio Config File");

		radioConfigFactoryButton = new Button(group, SWT.RADIO);
		radioConfigFactoryButton.setText("Radio Config Factory File");

		userUIDictionary = new Button(group, SWT.RADIO);
		userUIDictionary.setText("User UI Dictionary");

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
				// A failure is shown through the application handler on this shell, and the dialog
				// stays open for another try.
				try {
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
		selectSH.pack();
	}

	/**
	 * Reads the chosen path and type from the widgets and opens the upload dialog; throws when no
	 * file has been chosen.
	 */
	private void bootload() throws FMApplicationException {
		// Trimming makes a path of only spaces count as empty.
		String fileName = fileNameTextBox.getText().trim();
		if (fileName.length() == 0) {
			throw new FMApplicationException("PleaseChooseAFile");
		}

		// The checks run in sequence and the last selected radio wins; since only one can be
		// selected, the result is that radio's constant.
		int firmwareType = GAS_MCU;
		if (gasMCUButton.getSelection()) {
			firmwareType = GAS_MCU;
		}
		if (sensorMCUButton.getSelection()) {
			firmwareType = SENSOR_MCU;
		}
		if (radioApplicationButton.getSelection()) {
			firmwareType = RADIO_APPLICATION;
		}
		if (radioLinuxKernelButton.getSelection()) {
			firmwareType = RADIO_LINUX_KERNEL;
		}
		if (radioLinuxFileSystemButton.getSelection()) {
			firmwareType = RADIO_LINUX_FILESYSTEM;
		}
		if (basicConfigButton.getSelection()) {
			firmwareType = BASIC_CONFIG;
		}
		if (radioConfigButton.getSelection()) {
			firmwareType = RADIO_CONFIG;
		}
		if (radioConfigFactoryButton.getSelection()) {
			firmwareType = RADIO_FACTORY_CONFIG;
		}
		if (userUIDictionary.getSelection()) {
			firmwareType = BASIC_UI_DICTIONARY;
		}

		Map<Integer, String[]> map = new HashMap<Integer, String[]>();
		map.put(GAS_MCU, new String[] { "C0", "9141" });
		map.put(SENSOR_MCU, new String[] { "C0", "9110" });
		map.put(RADIO_APPLICATION, new String[] { "C3", "B844" });
		map.put(RADIO_LINUX_KERNEL, new String[] { "C3", "B749" });
		map.put(RADIO_LINUX_FILESYSTEM, new String[] { "C3", "B74A" });
		map.put(RADIO_FACTORY_CONFIG, new String[] { "C3", "B851" });
		map.put(BASIC_UI_DICTIONARY, new String[] { "C0", "9105" });
		
		// Passes true for both superclass flags along with the selected type and the trimmed path.
		CopyOfIXDeviceFirmwareUploadDialog dialog = new CopyOfIXDeviceFirmwareUploadDialog(parent, true, true, firmwareType, fileName);
		dialog.open();
	}

	/**
	 * Reads the file's stored CRC, then the next 30 header bytes, and checks the CRC, the target
	 * byte and two identifier bytes.
	 */
	private void checkFile(String destination, String fileIndex, String fileName) throws FMApplicationException {
		HashMap<Integer, String> targetMap = new HashMap<Integer, String>();
		targetMap.put(GAS_MCU, "");
		targetMap.put(SENSOR_MCU, "C0");
		targetMap.put(RADIO_APPLICATION, "C0");
		targetMap.put(RADIO_LINUX_KERNEL, "C3");
		targetMap.put(BASIC_CONFIG, "02");

		BufferedInputStream bufferedInputStream = null;
		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(new File(fileName)));
			// The stored CRC is read first, so the 30-byte header is read from where that read
			// leaves the stream.
			UnsignedShort realCRC = new UnsignedShort(bufferedInputStream);
			byte[] header = new byte[30];
			bufferedInputStream.read(header);
			// The CRC is computed over the header only, starting from 0xFFFF.
			int calculateCRC = 0x0000FFFF;
			calculateCRC = Util.calculateCRC(calculateCRC, header);

			if (realCRC.intValue() != calculateCRC) {
				throw new FMApplicationException("WrongHeaderCRC");
			}

			// Byte 5 of the header selects the target; a value with no entry in targetMap makes
			// get return null, and the resulting exception lands in the catch below.
			int target = Integer.valueOf(Util.getUnsignedIntFromByte(header[5]));
			if (!targetMap.get(target).equals(destination)) {
				throw new FMApplicationException("WrongTarget");
			}

			Hex hex = new Hex();
			// Header bytes 17 and 18 are turned into ASCII hex text so they can be compared with
			// the fileIndex string.
			byte[] encode = hex.encode(new byte[] { header[17], header[18] });
			if (!new String(encode, "US-ASCII").equals(fileIndex)) {
				throw new FMApplicationException("WrongICAPID");
			}
		} catch (Exception e) {
			log.error("Error: ", e);
			throw new FMApplicationException(e.getMessage());
		} finally {
			// The stream is closed in any case; a close error is only logged so it cannot hide the
			// main outcome.
			if (bufferedInputStream != null) {
				try {
					bufferedInputStream.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}
		}

	}

}
