/*
 * Shows a modal choice of where an IntellidoX configuration comes from: the default file, a file
 * on disk, or a download from the connected dock. open() builds the shell, centres it on the
 * parent and runs the event loop until the shell is disposed. The OK handler acts on whichever
 * radio button is selected. It either creates and opens a new IntellidoXDeviceConfigDialog, or
 * reloads the config dialog it was given. That work runs inside a data-binding Realm for the
 * display. In the download path, the download dialog's result array supplies a success flag, the
 * dock serial number and the device record.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.intellidoXimport.IntellidoXConfigFileDownloadDialog;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.SWTObservables;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The configDialog field decides between the two OK outcomes: null creates a new config dialog,
 * and non-null reloads the existing one.
 */
public class IntelliDoXConfigFileSelectionDialog extends Dialog {

	/**
	 * Null when built with the one-argument constructor.
	 */
	private IntellidoXDeviceConfigDialog configDialog;
	protected Shell parent;
	/**
	 * success and dockSerialNumber are set inside the BusyIndicator Runnable and read by the OK
	 * handler after showWhile returns.
	 */
	private boolean success;
	private String dockSerialNumber;
	/**
	 * The result array from the download dialog, as this code reads it: [0] is a Boolean success,
	 * [1] is a list of serial numbers or null, and [2] is an IntellidoX device.
	 */
	private Object[] open;

	public IntelliDoXConfigFileSelectionDialog(Shell parent,
			IntellidoXDeviceConfigDialog configDialog) {
		super(parent);
		this.parent = parent;
		this.configDialog = configDialog;
	}

	public IntelliDoXConfigFileSelectionDialog(Shell parent) {
		this(parent, null);
	}

	private static ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();
	Logger log = Logger.getLogger("IntelliDoXConfigFileSelectionDialog");

	protected Shell selectSH;
	protected Display display;

	/**
	 * These indexes into the radio button array do not follow the display order, since the device
	 * option is created first.
	 */
	static final int SELECT_DEFAULT = 0;
	static final int SELECT_EXISTING = 1;
	static final int SELECT_DEVICE = 2;

	/**
	 * Always returns null. Callers see the choice only through the dialogs it opens or reloads.
	 */
	public Object open() {
		createSelectorContents();
		selectSH.open();
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = selectSH.getBounds();

		// For a parent at x=100 with width 800 and a shell width of 400, x = (800-400)/2+100 =
		// 300.
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		selectSH.setLocation(new Point(locationX, locationY));
		selectSH.layout();

		// display is assigned before the loop starts. Listener clicks are dispatched inside the
		// loop, so their Realm calls always see it set.
		display = getParent().getDisplay();
		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return null;
	}

	// Creating OptionsUI
	protected void createSelectorContents() {
		// APPLICATION_MODAL blocks input to the parent shell while the selector is open.
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM
				| SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText(dialogMessageResource
				.getMessage("IntelliDoXConfigurationSelection"));
		selectSH.setSize(400, 160);
		Composite composite2 = new Composite(selectSH, SWT.NONE);

		composite2.setLayout(new GridLayout());
		composite2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

		final Button[] optionsB = new Button[3];
		optionsB[SELECT_DEVICE] = new Button(composite2, SWT.RADIO);
		optionsB[SELECT_DEVICE].setText(dialogMessageResource
				.getMessage("LoadFromConnectedIntelliDoX"));
		// The device download option starts selected. SWT radio buttons in one composite keep a
		// single selection.
		optionsB[SELECT_DEVICE].setSelection(true);
		optionsB[SELECT_EXISTING] = new Button(composite2, SWT.RADIO);
		optionsB[SELECT_EXISTING].setText(dialogMessageResource
				.getMessage("DeviceConfigFileSelectDialog.LoadExistingFromHardDrive"));
		optionsB[SELECT_EXISTING].setSelection(false);
		optionsB[SELECT_DEFAULT] = new Button(composite2, SWT.RADIO);
		optionsB[SELECT_DEFAULT].setSelection(false);
		optionsB[SELECT_DEFAULT].setText(dialogMessageResource
				.getMessage("DeviceConfigFileSelectDialog.LoadDefaultFile"));

		Composite composite = new Composite(selectSH, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		final Button okB = new Button(composite, SWT.PUSH);
		okB.setText(dialogMessageResource.getMessage("OK"));
		Button cancelB = new Button(composite, SWT.PUSH);
		cancelB.setText(dialogMessageResource.getMessage("Cancel"));

		// add Listeners
		okB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				if (optionsB[IntelliDoXConfigFileSelectionDialog.SELECT_DEFAULT]
						.getSelection()) {
					selectSH.close();
					// The Realm makes the display's realm the default while the config dialog
					// binds its data.
					Realm.runWithDefault(
							SWTObservables.getRealm(display),
							new Runnable() {
								public void run() {
									// With no existing dialog a new one is created, initialised
									// and opened. Otherwise only the default file is reloaded into
									// the existing dialog.
									if (configDialog == null) {
										IntellidoXDeviceConfigDialog intellidoXDeviceConfigDialog = new IntellidoXDeviceConfigDialog(
												parent);
										intellidoXDeviceConfigDialog.init();
										intellidoXDeviceConfigDialog.open();
									} else {
										try {
											configDialog
													.loadFromDefaultFile();
										} catch (FMApplicationException e) {
											ApplicationExceptionHandler
													.handle(parent, e);
										}
									}
								}
							});

				} else if (optionsB[IntelliDoXConfigFileSelectionDialog.SELECT_EXISTING]
						.getSelection()) {

					FileDialog fd = new FileDialog(selectSH, SWT.OPEN);
					fd.setText(dialogMessageResource
							.getMessage("DirectDeviceConfig.load_from_file_title"));
					// The first filter shows .cof and .xcon files together, and the second shows
					// all files.
					fd.setFilterExtensions(new String[] { "*.cof;*.xcon",
							"*.*" });
					final String fileName = fd.open();
					// A cancelled file dialog returns null, which leaves the selector open.
					if (fileName != null && fileName.length() > 0) {
						selectSH.close();

						Realm.runWithDefault(
								SWTObservables.getRealm(display),
								new Runnable() {
									public void run() {
										if (configDialog == null) {
											IntellidoXDeviceConfigDialog intellidoXDeviceConfigDialog = new IntellidoXDeviceConfigDialog(
													parent);
											intellidoXDeviceConfigDialog.init();
											// The default file is loaded before the chosen file.
											// open() is outside the try, so the dialog still opens
											// after a load error is reported.
											try {
												intellidoXDeviceConfigDialog
														.loadFromDefaultFile();
												intellidoXDeviceConfigDialog
														.loadFromDeviceFile(fileName);
											} catch (FMApplicationException e) {
												ApplicationExceptionHandler
														.handle(parent, e);
											}
											intellidoXDeviceConfigDialog
													.open();
										} else {
											try {
												configDialog
														.loadFromDefaultFile();
												configDialog
														.loadFromDeviceFile(fileName);
											} catch (FMApplicationException e) {
												ApplicationExceptionHandler
														.handle(parent, e);
											}
										}
									}
								});

					}

				} else if (optionsB[IntelliDoXConfigFileSelectionDialog.SELECT_DEVICE]
						.getSelection()) {
					// The download dialog runs under a busy cursor, and its results are stored in
					// fields because the Runnable cannot assign locals.
					BusyIndicator.showWhile(selectSH.getDisplay(),
							new Runnable() {
								public void run() {

									open = new IntellidoXConfigFileDownloadDialog(
											parent).open();
									success = (Boolean) open[0];
									if (open[1] != null) {
										dockSerialNumber = ((List<String>) open[1])
												.get(0);
									}
								}
							});
					// With no serial list the handler returns and leaves the selector open.
					if (open[1] == null) {
						return;
					}
					// When the download reports failure, the selector stays open and nothing is
					// loaded.
					if (success) {
						selectSH.close();
						String devText = "";
						// Maps the downloaded device's type string to a Devices short text. Each
						// string is compared exactly.
						if ("BW Clip".equals((((IntellidoX) open[2]).getType()))) {
							devText = Devices
									.getShortText(Devices.BC);
						} else if ("ConneX1".equals((((IntellidoX) open[2])
								.getType()))) {
							devText = Devices
									.getShortText(Devices.C1);
						} else if ("GasAlertMicroClip"
								.equals((((IntellidoX) open[2]).getType()))) {
							devText = Devices
									.getShortText(Devices.MC);

						} else if ("BW Clip4"
								.equals((((IntellidoX) open[2]).getType()))) {
							devText = Devices
									.getShortText(Devices.WR);
						} else if ("BW Ultra"
								.equals((((IntellidoX) open[2]).getType()))) {
							devText = Devices
									.getShortText(Devices.BR);
						}

						String outDir = Util
								.getApplicationProperties("python.output.directory")
								+ "//" + Devices.getText(Devices.ID);
						// Same location as the file DeviceSaveListener writes, but with single
						// slashes: "out/X/ICF_00_000.cof" for property "out" and device text "X".
						final String fileName = Util
								.getApplicationProperties("python.output.directory")
								+ "/"
								+ Devices.getText(Devices.ID)
								+ "/" + "ICF" + "_"
								+ "00" + "_" + "000" + "."
								+ "cof";
						Realm.runWithDefault(
								SWTObservables.getRealm(display),
								new Runnable() {
									public void run() {
										// A new dialog loads only the downloaded file, while the
										// existing dialog loads the default file first. Both get
										// the dock serial number.
										if (configDialog == null) {
											IntellidoXDeviceConfigDialog intellidoXDeviceConfigDialog = new IntellidoXDeviceConfigDialog(
													parent);
											intellidoXDeviceConfigDialog.init();
											try {
												intellidoXDeviceConfigDialog
														.loadFromDeviceFile(fileName);
											} catch (FMApplicationException e) {
												ApplicationExceptionHandler
														.handle(parent, e);
											}

											intellidoXDeviceConfigDialog
													.setSerialNumber(dockSerialNumber);
											intellidoXDeviceConfigDialog
													.open();
										} else {
											try {
												configDialog
														.loadFromDefaultFile();
												configDialog
														.loadFromDeviceFile(fileName);
											} catch (FMApplicationException e) {
												ApplicationExceptionHandler
														.handle(parent, e);
											}
											configDialog
													.setSerialNumber(dockSerialNumber);
										}
									}
								});
					}
				}
			}
		});

		// Disposing the shell ends the loop in open(), which then returns null.
		cancelB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectSH.dispose();
			}
		});
	}

}
