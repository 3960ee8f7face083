/*
 * Shows a modal check-box dialog for picking radio files to download from IX devices, then hands
 * the chosen file indices to a device selection dialog. open() calls init() to build and pack the
 * shell, centres it over the parent, and runs the event loop until the shell is disposed. The
 * Download listener turns ticked boxes into a list of file indices, reports an empty list through
 * ApplicationExceptionHandler, and otherwise opens IXDeviceRadioFileDownloadDialog with them. The
 * listener does not close this dialog; only disposing the shell ends open().
 */
package com.raldavo.fm.gui.device.IX.dialog;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.ArrayList;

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
import org.eclipse.swt.widgets.Shell;

/**
 * Pop up window to select files to download from IX and some buttons to manipulate.
 * Contains 'Download' Button which pops up device selection dialog when clicked and
 * 'Close' Button which closes/disposes selectSH.
 * 
 *
 */
public class IXRadioFiledownloadSelectionDialog {
	public static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	Logger log = Logger.getLogger("IXRadioFiledownloadSelectionDialog");

	/* Buttons */
	private Button okButton;
	private Button closeButton;
	/* Shells */
	private Shell parent;
	/* File Selection Dialog shell */
	private Shell selectSH;
	/**
	 * These four are created as SWT.CHECK boxes in init(), so any combination may be ticked; each
	 * ticked box contributes one file index when Download is pressed.
	 */
	private Button radioWatchdogButton;
	private Button radioDiagnosticButton;
	private Button radioNetworkDiagnosticsButton;
	private Button radioFactoryConfigurationButton;

	/**
	 * Defines parent
	 * 
	 * @param parent
	 */
	public IXRadioFiledownloadSelectionDialog(Shell parent) {
		this.parent = parent;
	}

	/**
	 * Sets location, size and other visible properties of the dialog
	 */
	public Object open() {
		// The display is taken from the parent so the event loop below pumps the parent's display.
		Display display = parent.getDisplay();

		// init() must run first: it creates selectSH and packs it, and the bounds read below
		// depend on that packed size.
		init();
		selectSH.layout();

		// Finding Location to display the dialog in the centre
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = selectSH.getBounds();

		int locationX, locationY;
		// Centres the dialog over the parent in screen coordinates; e.g. parent x=100, width 800
		// and dialog width 300 give (800 - 300) / 2 + 100 = 350. A dialog larger than the parent
		// is placed left of or above the parent's origin.
		locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
		selectSH.setLocation(new Point(locationX, locationY));
		selectSH.open();

		// Blocks the caller until the shell is disposed by the Close button or the window trim;
		// the method then always returns null.
		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return null;
	}

	/**
	 * Initialize Controls placed in the Window.
	 */
	protected void init() {
		// The shell is application-modal, so the parent window takes no input while it is open.
		selectSH = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText("File Selection");

		Composite composite1 = new Composite(selectSH, SWT.NONE);
		GridLayout layout = new GridLayout();
		composite1.setLayout(layout);

		// This bordered group holds the four check boxes, centred horizontally.
		Composite group = new Composite(selectSH, SWT.BORDER);
		GridLayout gridLayout2 = new GridLayout();
		group.setLayout(gridLayout2);
		group.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));

		radioWatchdogButton = new Button(group, SWT.CHECK);
		radioWatchdogButton.setText("Radio watchdog diagnostics log");

		radioDiagnosticButton = new Button(group, SWT.CHECK);
		radioDiagnosticButton.setText("Radio diagnostics log");

		radioNetworkDiagnosticsButton = new Button(group, SWT.CHECK);
		radioNetworkDiagnosticsButton.setText("Radio network diagnostics log");

		radioFactoryConfigurationButton = new Button(group, SWT.CHECK);
		radioFactoryConfigurationButton.setText("Radio factory configuration file");

		// The Container shell to hold the button.
		Composite composite = new Composite(selectSH, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 10;
		composite.setLayout(gridLayout);

		okButton = new Button(composite, SWT.NONE);
		okButton.setText(dialogMsgResource.getMessage("Download"));
		/* Pops up the device selection dialog when button 'download' is clicked */
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Indices are added in a fixed order (watchdog, diagnostic, network, factory),
				// whatever order the boxes were ticked in.
				ArrayList<String> fileIndexList = new ArrayList<String>();
				try {
					if (radioWatchdogButton.getSelection()) { 
						fileIndexList.add("B852");
						}
					if (radioDiagnosticButton.getSelection()) {
						fileIndexList.add("B847");
						}
					if (radioNetworkDiagnosticsButton.getSelection()) {
						fileIndexList.add("B853");
						}
					if (radioFactoryConfigurationButton.getSelection()) { 
						fileIndexList.add("B851");
						}
					
					
					if (fileIndexList.isEmpty()) {
						// Thrown only to reach the catch below, which reports it against selectSH
						// and leaves the dialog open.
						throw new FMApplicationException("NoFileSelection");
					}
					// The device dialog receives parent, not selectSH, as its parent shell.
					new IXDeviceRadioFileDownloadDialog(parent, true, false, fileIndexList.toArray(new String[0])).open();
					
				} catch (FMApplicationException ae) {
					ApplicationExceptionHandler.handle(selectSH, ae);
				}
			}
		});
		closeButton = new Button(composite, SWT.NONE);
		closeButton.setText(dialogMsgResource.getMessage("Close"));
		closeButton.addSelectionListener(new SelectionAdapter() {
			/* Closes the dialog when button 'Close' is clicked */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Disposing the shell ends the event loop in open().
				selectSH.dispose();
			}
		});
		selectSH.pack();
	}
}
