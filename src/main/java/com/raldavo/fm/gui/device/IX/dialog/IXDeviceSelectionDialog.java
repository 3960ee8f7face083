/*
 * Base dialog that lets the user pick devices found through the connection factory, then runs a
 * subclass-specific action on them. open() builds the shell through init(), centres it on the
 * parent and runs the SWT event loop until the shell is disposed. After that it closes every
 * discovered link and returns the results map a subclass may have filled. refresh() searches for
 * devices on a background thread while the UI thread animates a searching label, then rebuilds the
 * table model from the links found. The OK button opens the selected links and calls
 * interactWithDevice, and any FMApplicationException from it goes to the central handler.
 */
package com.raldavo.fm.gui.device.IX.dialog;

import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.device.communication.IXConnectionFactory;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.widgets.IXDeviceSelectionTableModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FileTransferRecoveryGetMap;
import com.raldavo.fm.util.FileTransferRecoveryPutMap;
import com.swtdesigner.SWTResourceManager;

import de.kupzog.ktable.KTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public abstract class IXDeviceSelectionDialog {

	public final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	private Button okButton;
	private Button closeButton;
	protected Shell parent;
	protected Shell selectSH;
	/**
	 * Written by the search thread when discovery ends and polled by the UI thread in refresh(),
	 * which stops the searching animation once it is true.
	 */
	private boolean searchDone;
	private KTable table;
	/**
	 * Current table model. It is replaced on every refresh, and the OK handler reads the selection
	 * from whichever model is current.
	 */
	protected IXDeviceSelectionTableModel model;
	/**
	 * Links from the last discovery. The search thread replaces the list as a whole, and the links
	 * are closed both before a new search and when the dialog ends.
	 */
	protected List<IXCommunicationLink> links;
	private boolean multiple;
	private boolean isUpload;
	Logger log = Logger.getLogger("IXDeviceSelectionDialog");
	private Label searchingLabel;
	/**
	 * Left null by this class; a subclass may fill it in interactWithDevice, and open() returns
	 * it.
	 */
	protected Map<String, String> results;
	private Button refreshButton;

	// Dialog to provide higher level abstraction
	public IXDeviceSelectionDialog(Shell parent, boolean multiple, boolean isUpload) {

		this.parent = parent;
		this.multiple = multiple;
		this.isUpload = isUpload;
	}

	public Object open() {
		Display display = parent.getDisplay();
		init();
		selectSH.layout();
		selectSH.pack();
		// location
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = selectSH.getBounds();
		// Centres the dialog on the parent; for example, a parent at x 100 with width 800 and a
		// dialog width of 400 give x = (800 - 400) / 2 + 100 = 300.
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
		selectSH.setLocation(new Point(locationX, locationY));
		selectSH.open();

		// Blocks here, dispatching events, until the shell is disposed by Close, by a subclass
		// closing it, or by the window system.
		while (!selectSH.isDisposed()) {

			if (!display.readAndDispatch())
				display.sleep();
		}

		// Once the dialog is gone, closes every link found by the last search, whether or not any
		// was used.
		for (IXCommunicationLink link : links)
			link.close();

		searchDone = true;

		return results;
	}

	protected void init() {

		links = new ArrayList<IXCommunicationLink>();
		// Application-modal, so the parent window cannot be used while devices are chosen.
		selectSH = new Shell(parent, SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText("Impact Extreme " + dialogMsgResource.getMessage("DeviceSelection"));
		searchingLabel = new Label(selectSH, SWT.BORDER);
		GridData gridData = new GridData();
		gridData.verticalIndent = 20;
		gridData.horizontalAlignment = SWT.FILL;
		searchingLabel.setLayoutData(gridData);
		searchingLabel.setFont(SWTResourceManager.getFont("Courier New", 9, SWT.BOLD));

		Composite checkComposite = new Composite(selectSH, SWT.NONE);
		checkComposite.setLayout(new GridLayout());
		GridData checkGridData = new GridData();
		checkGridData.verticalIndent = 20;
		checkComposite.setLayoutData(checkGridData);
		final Button button = new Button(checkComposite, SWT.CHECK);
		button.setText(dialogMsgResource.getMessage("CheckUncheckAll"));
		// The check-all box is always created but shown only when multiple selection is allowed.
		button.setVisible(multiple);

		Composite composite = new Composite(selectSH, SWT.NONE);
		composite.setLayout(new FillLayout());
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		data.heightHint = 250;
		data.widthHint = 360;
		data.verticalIndent = 10;
		composite.setLayoutData(data);

		table = new KTable(composite, SWT.V_SCROLL | SWT.FULL_SELECTION | 0x80000000);
		// Starts with an empty model so the table has something to draw before the first search
		// finishes.
		model = new IXDeviceSelectionTableModel(new ArrayList<IXCommunicationLink>(), multiple, isUpload, table);
		table.setModel(model);
		table.layout();
		table.redraw();

		button.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {

				// Checks or unchecks every row to match the box's new state.
				model.checkUncheckAll(button.getSelection());
			}
		});

		Composite buttons = new Composite(selectSH, SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.horizontalSpacing = 10;
		buttons.setLayout(gridLayout);

		// Ok button
		okButton = new Button(buttons, SWT.NONE);
		okButton.setText(dialogMsgResource.getMessage(("OK")));
		okButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {

				try {
					List<IXCommunicationLink> selectedSerialNumbers = model.getSelectedSerialNumbers();

					// An empty selection is reported through the same handler as device errors,
					// and no link is opened.
					if (selectedSerialNumbers.isEmpty())
						throw new FMApplicationException("NoDeviceSelection");

					// reset all file transfer
					FileTransferRecoveryPutMap.resetAll();
					FileTransferRecoveryGetMap.resetAll();

					for (IXCommunicationLink ixCommunicationLink : selectedSerialNumbers) {
						// Links are opened here, before the subclass runs, and stay open until
						// refresh() or the end of open() closes them.
						ixCommunicationLink.open();
					}

					// Subclasses close the shell themselves on success. If they throw, the shell
					// stays open and the error is shown over it.
					interactWithDevice(selectedSerialNumbers);
				}
				catch (FMApplicationException e) {

					ApplicationExceptionHandler.handle(selectSH, e);
				}
			}
		});

		// Close button
		closeButton = new Button(buttons, SWT.NONE);
		closeButton.setText(dialogMsgResource.getMessage("Close"));
		closeButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {

				selectSH.dispose();
			}
		});

		// Refresh button
		refreshButton = new Button(buttons, SWT.NONE);
		refreshButton.setText(dialogMsgResource.getMessage("Refresh"));
		refreshButton.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {

				refresh();
			}
		});

		// The first search starts as soon as the widgets exist, before open() shows the shell.
		refresh();
	}

	protected abstract void interactWithDevice(List<IXCommunicationLink> selectedSerialNumbers)
			throws FMApplicationException;

	private void refresh() {

		// Empties and hides the table while searching so stale rows cannot be picked. The old
		// links are closed before the new search replaces them.
		table.setModel(new IXDeviceSelectionTableModel(new ArrayList<IXCommunicationLink>(), multiple, isUpload, table));
		table.setVisible(false);

		for (IXCommunicationLink link : links)
			link.close();

		searchDone = false;
		final Display display = selectSH.getDisplay();

		// Discovery runs off the UI thread, so the factory call can block without freezing the
		// event loop.
		new Thread(new Runnable() {

			public void run() {

				getConnectedSerialNumbers();
				searchDone = true;
			}
		}).start();

		// Queued on the UI thread, so it runs at a later event dispatch, such as the loop in
		// open().
		display.asyncExec(new Runnable() {

			public void run() {

				try {

					BusyIndicator.showWhile(display, new Runnable() {

						public void run() {

							// The shell may already be gone if the dialog was closed before this
							// queued task ran.
							if(selectSH.isDisposed())
								return;

							int i = 0;
							// Buttons are disabled so no action or second refresh can start while
							// the search thread is still running.
							okButton.setEnabled(false);
							closeButton.setEnabled(false);
							refreshButton.setEnabled(false);

							while (!searchDone) {
								String string = "Searching for connected devices";
								// The dot count cycles from 0 to 9 across ten ticks of 100 ms; for
								// example, tick 12 shows two dots.
								int dotCount = (i++) % 10;
								for (int j = 0; j < dotCount; j++)
									string += ".";
								searchingLabel.setText(string);
								// Dispatches pending events so the label repaints and the window
								// stays responsive during the wait.
								display.readAndDispatch();

								try {
									Thread.sleep(100);
								}
								catch (InterruptedException e) {
								}
							}
						}
					});

					okButton.setEnabled(true);
					closeButton.setEnabled(true);
					refreshButton.setEnabled(true);

					searchingLabel.setText("Please select device from the following list:");
					// Builds a new model from the links the search thread stored, so the table now
					// lists the devices found.
					model = new IXDeviceSelectionTableModel(links, multiple, isUpload, table);
					table.setModel(model);
					table.layout();
					table.redraw();
					table.setVisible(true);
					selectSH.pack();
					// Duplicates only raise a warning; the list is still shown and selectable.
					if(areDuplicateSNFoundInTheList())
					{
						MessageBox mb = new MessageBox(IXDeviceSelectionDialog.this.parent, SWT.ICON_WARNING);
						mb.setMessage("Duplicate Serial Numbers found in the List");
						mb.open();
					}
				}
				catch (Exception e) {

					// Any failure while rebuilding the view is logged, and the exception goes no
					// further.
					log.error("Error: ", e);
				}
			}
		});
	}

	/**
	 * Returns true at the first serial number already seen; for example, A1, B2, A1 stops on the
	 * third link. A null list counts as no duplicates.
	 */
	private boolean areDuplicateSNFoundInTheList() {

		if(links!=null)
		{
			Set< String > serialNumberSet = new HashSet<String>();
			for(IXCommunicationLink IXDeviceLink : links)
			{
				if(!serialNumberSet.add(IXDeviceLink.getSN()))
					return true;
			}
		}else
			return false;
		return false;
	}

	/**
	 * Empties the old list, then points links at the list returned by the factory, which the UI
	 * thread reads once searchDone is set.
	 */
	private void getConnectedSerialNumbers() {

		links.clear();
		IXConnectionFactory instance = IXConnectionFactory.getInstance();

		List< IXCommunicationLink > ixLinks = instance.getIXConnections();
		
		links = ixLinks;
	}
}
