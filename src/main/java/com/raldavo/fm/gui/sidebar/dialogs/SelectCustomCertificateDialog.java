/*
 * Builds a modal picker that lists certificate types to customize and opens an editor for the row
 * the user picks. `createSelectorContents` builds a fresh shell with a two-column table. Each
 * enabled device from `Devices.getEnabledDevicesWithoutIX` gets a bump-test row, and every device
 * except AC also gets a calibration row. Each row stores its device and test code as widget data.
 * `openSelection` runs on double-click or OK: it reads those values back, loads the matching
 * `CertificateSettings`, and shows `CertificateEditDialog` on top of this shell. `open` builds the
 * contents, centers the shell over the parent and runs the event loop until Exit or the window
 * close disposes the shell.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.io.CertificateSettings;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.List;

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
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Select a certificate type to edit
 **/
public class SelectCustomCertificateDialog extends Dialog
{
	// dialog message resource locator
	static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

	// database message resource locator
	static ResourceLocator dbMsgResource = MessageResourceFactory.getDatabaseMessageResource();
		
	/** log instance **/
	Logger log = Logger.getLogger(SelectCustomCertificateDialog.class.getSimpleName());

	/**
	 * Replaced by a new Shell on every call to createSelectorContents, so the table and listeners
	 * always belong to the latest shell.
	 */
	protected Shell shell;
	protected Display display;
	protected int type;
	private Table table;

	final static int SELECT_ARCHIVE = 0;
	final static int SELECT_SWITCH = 1;
	final static int SELECT_NEW = 2;

	static int SELECT_NEW_ARCHIVE = 0;
	static int SELECT_EXISTING_ARCHIVE = 1;

	public SelectCustomCertificateDialog(Shell parent, int style)
	{
		// The style passed here does not reach the shell, which createSelectorContents always
		// creates as APPLICATION_MODAL | DIALOG_TRIM.
		super(parent, style);
	}

	public SelectCustomCertificateDialog(Shell parent)
	{
		super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
	}

	/**
	 * Makes the dialog visible.
	 * 
	 * @return null
	 */
	public Object open()
	{
		// Must run first because it creates the shell; pack then sizes it so the bounds read below
		// are real.
		createSelectorContents();
		shell.layout();
		shell.pack();

		// position the dialog in the middle of the main shell
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = shell.getBounds();

		int locationX, locationY;
		// Centers over the parent, e.g. parent x=100, width=800 and dialog width=300 give
		// (800-300)/2+100 = 350.
		locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;

		shell.setLocation(new Point(locationX, locationY));
		shell.open();
		display = getParent().getDisplay();

		// Blocks until the shell is disposed, so open returns only after the dialog has closed.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}

		return null;
	}

	protected void createSelectorContents()
	{
		shell = new Shell(getParent().getShell(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
		shell.setLayout(new GridLayout());
		shell.setText(dialogMsgResource.getMessage("SelectCertificateTypetoCustomize"));

		int tableSettings = SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION;
		table = new Table(shell, tableSettings);

		TableColumn deviceColumn = new TableColumn(table, SWT.NONE);
		deviceColumn.setText(dbMsgResource.getMessage("DeviceType"));

		TableColumn testTypeColumn = new TableColumn(table, SWT.NONE);
		testTypeColumn.setText(dbMsgResource.getMessage("Test"));
		// Only the test column gets a fixed width; the device column is packed after the rows
		// exist so it fits the longest device name.
		testTypeColumn.setWidth(200);

		String bumpText = dbMsgResource.getMessage("BumpTest");
		String calText = dbMsgResource.getMessage("Calibration");
		
		// Guards setSelection(0) when no devices are enabled and the table is empty.
		boolean hasRows = false;
		List<Integer> enabledDevices = Devices.getEnabledDevicesWithoutIX();
		for (Integer device : enabledDevices) {
			hasRows = true;
			TableItem bumpTI = new TableItem(table, SWT.BORDER);
			bumpTI.setText(0, Devices.getText(device));
			bumpTI.setText(1,  bumpText);
			// These keys are read back by openSelection; renaming one side breaks the cast lookups
			// there.
			bumpTI.setData("testType", "B");
			bumpTI.setData("device", device);

			// device type AC only gets a bump test entry
			if (device == Devices.AC) {
				continue;
			}

			TableItem calTI = new TableItem(table, SWT.BORDER);
			calTI.setText(0, Devices.getText(device));
			calTI.setText(1,  calText);
			calTI.setData("testType", "C");
			calTI.setData("device", device);
		}
		if (hasRows) {
			// Preselects the first row so OK works without a click.
			table.setSelection(0);
		}		
		deviceColumn.pack();

		// create the buttons
		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		// handle table double click
		table.addListener(SWT.MouseDoubleClick, new Listener() {
			@Override
			public void handleEvent(Event event) {
				openSelection();
			}
		});
		
		Button okB = new Button(composite, SWT.PUSH);
		okB.setText(dialogMsgResource.getMessage("OK"));

		Button cancelB = new Button(composite, SWT.PUSH);
		cancelB.setText(dialogMsgResource.getMessage("Exit"));

		okB.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				openSelection();
			}
		});

		cancelB.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				shell.dispose();
			}
		});
	}

	/**
	 * Open the selected certificate settings row
	 */
	private void openSelection() {
		TableItem[] selection = table.getSelection();		// this SHOULD have just one item
		// Returns silently when nothing is selected; the table has no SWT.MULTI, so there is never
		// more than one row.
		if (selection.length != 1) {		
			return;
		}
		
		TableItem selectedItem = selection[0];
		int device = (Integer)selectedItem.getData("device"); 
		String testType = (String)selectedItem.getData("testType");
		try {
			CertificateSettings settings = new CertificateSettings(device, testType);
			boolean result = settings.read();
			// A failed read is only logged, and the editor still opens with the settings as
			// constructed.
			if (!result) {
				log.warn("unable to read settings for " + Devices.getText(device) + " test:" + testType);
			}			
			
			CertificateEditDialog cedlg = new CertificateEditDialog(shell, SWT.APPLICATION_MODAL);
			cedlg.open(settings);
		} catch (Exception e) {
			// Any exception from loading or editing is logged, and the selector stays open.
			log.error(e);
		}
	}
}
