/*
 * Presents a modal chooser with three radio options for getting a device configuration: a default
 * one for a region standard picked from a drop-down, an existing file from disk, or the
 * configuration read from a connected device. The OK listener records the chosen option as a
 * memory property, so the next opening preselects it. It then either opens a new
 * Connex1DirectDeviceConfigDialog or, when one was passed to the constructor, loads the result
 * into that dialog. readFromDevice downloads the configuration to a fixed file behind a progress
 * dialog and parses it into a key/value map, and FMApplicationException failures go to
 * ApplicationExceptionHandler.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.device.Connex1ConfigConverter;
import com.raldavo.fm.device.Connex1DataRetrieverImpl;
import com.raldavo.fm.device.Connex1FileDownloader;
import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.FMGUIFactory;
import com.raldavo.fm.gui.tableview.dialogs.Connex1SerialNumberDialog;
import com.raldavo.fm.gui.widgets.LabeledDropDownWidget;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;
import com.raldavo.fm.io.ExportModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.util.Map;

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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class Connex1ConfigFileSelectionDialog extends Dialog {
	
	/**
	 * When null, each OK path opens a new configuration dialog; otherwise that dialog is reloaded
	 * in place.
	 */
	private Connex1DirectDeviceConfigDialog configDialog;
	
	/**
	 *  Without an existing configuration dialog; a new one is opened
	 */
	public Connex1ConfigFileSelectionDialog(Shell parent) { 
		this(parent , null);
	}
	
	/**
	 *  Loads the selection into the given configuration dialog
	 */
	public Connex1ConfigFileSelectionDialog(Shell parent , Connex1DirectDeviceConfigDialog configDialog) {
		super(parent);
		// Kept so the listeners can pass the parent shell to the dialogs and error handler they
		// open.
		this.parent = parent;
		this.configDialog = configDialog;
	}
 
	private static ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();

	ExportModel model;
	Logger log = Logger.getLogger("Connex1ConfigFileSelectionDialog");
	/** The selectSH. */
	protected Shell selectSH;
	
	protected Shell parent;
	/** The display. */
	protected Display display;
	private static final ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	/**
	 * Memory property key holding the index of the last chosen option.
	 */
	protected String lastSelectProperty = "Connex1ConfigFileSelectionDialog.lastSelect";
	/**
	 * These constants serve both as indexes into the three-element radio array and as the value
	 * saved under lastSelectProperty.
	 */
	static final int SELECT_DEFAULT = 0;
	static final int SELECT_EXISTING = 1;
	static final int SELECT_DEVICE = 2;

	/**
	 * open.
	 * 
	 * @return the object
	 */
	public Object open() {
		createSelectorContents();
		selectSH.open();
		// Center the dialog over the parent shell
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = selectSH.getBounds();
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
		// Centring uses the size set at the end of createSelectorContents; a 220-wide chooser over
		// a 1000-wide parent at x=0 lands at x=390.
		selectSH.setLocation(new Point(locationX, locationY));
		selectSH.layout();
		display = getParent().getDisplay();
		// Blocks until selectSH is disposed, either by Cancel or by close() on a successful OK
		// path; a failed device read leaves it open.
		while (!selectSH.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		// Always returns null; results reach the caller only through the configuration dialog.
		return null;
	}

	/**
	 * Creates the contents.
	 */
	protected void createSelectorContents() {

		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM
				| SWT.APPLICATION_MODAL);
		GridLayout gridLayout = new GridLayout();
		selectSH.setLayout(gridLayout);

		selectSH.setText(dialogMessageResource
				.getMessage("DeviceConfigFileSelectDialog.Configuration"));

		Composite composite2 = new Composite(selectSH, SWT.NONE);
		GridLayout gridLayout2 = new GridLayout();
		gridLayout2.numColumns = 2;
		composite2.setLayout(gridLayout2);
		composite2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		//
		final Button[] optionsB = new Button[3];
		//
		optionsB[SELECT_DEFAULT] = new Button(composite2, SWT.RADIO);
		optionsB[SELECT_DEFAULT].setSelection(false);
		optionsB[SELECT_DEFAULT].setText(dialogMessageResource
				.getMessage("DeviceConfigFileSelectDialog.LoadDefaultFile"));
		
		// The drop-down fills the second column beside the default option, and its selection index
		// is passed on as the standard.
		final LabeledDropDownWidget createRegionStandardDropDown = new FMGUIFactory().createRegionStandardDropDown(composite2, "");
		//
		optionsB[SELECT_EXISTING] = new Button(composite2, SWT.RADIO);
		optionsB[SELECT_EXISTING]
				.setText(dialogMessageResource
						.getMessage("DeviceConfigFileSelectDialog.LoadExistingFromHardDrive"));
		optionsB[SELECT_EXISTING].setSelection(false);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		// Spanning both columns puts this option on its own row, since nothing sits beside it.
		optionsB[SELECT_EXISTING].setLayoutData(gridData);
		//
		optionsB[SELECT_DEVICE] = new Button(composite2, SWT.RADIO);
		optionsB[SELECT_DEVICE]
				.setText(dialogMessageResource
						.getMessage("LoadFromConnectedConneX1"));
		optionsB[SELECT_DEVICE].setSelection(false);
		GridData gridData1 = new GridData();
		gridData1.horizontalSpan = 2;
		optionsB[SELECT_DEVICE].setLayoutData(gridData1);


		/**
		 * get the last action so it preselects the last implementation
		 */
		int selected = Util.getMemoryIntegerProperty(lastSelectProperty,
				SELECT_DEFAULT, (optionsB.length - 1));
		// select button off of default or memory
		optionsB[selected].setSelection(true);
		
		
		//
		// INPUT BUTTONS
		//
		Composite composite = new Composite(selectSH, SWT.NONE);
		// A second composite holds OK and Cancel side by side, centred below the options.
		composite.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true,
				true));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		//
		final Button okB = new Button(composite, SWT.PUSH);
		okB.setText(dialogMessageResource.getMessage("OK"));
		//
		final Button cancelB = new Button(composite, SWT.PUSH);
		cancelB.setText(dialogMessageResource.getMessage("Cancel"));
		//

		okB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				//
				int radioSelection = getRadioSelection(optionsB);
				// Saved before acting, so the choice is remembered even if the file chooser is
				// cancelled or the device read fails; Cancel saves nothing.
				Util.saveMemoryProperty(lastSelectProperty,
						radioSelection + "");
				try {
					if (optionsB[SELECT_DEFAULT].getSelection()) {	  
					    // Read before selectSH.close(), which disposes the shell together with the
					    // drop-down inside it.
					    int selectionIndex = createRegionStandardDropDown.getSelectionIndex();
					    selectSH.close();
					    if (configDialog == null) {
					        new Connex1DirectDeviceConfigDialog(parent,selectionIndex).open();
					    }
					    else {
					        // Clears the file name and value map before setting the standard and
					        // reloading the existing dialog's content.
					        configDialog.setFileNameField(null);
					        configDialog.setStandard(selectionIndex);
					        configDialog.setValueMap(null);
					        configDialog.loadContent();
					    }
					} else if (optionsB[SELECT_EXISTING].getSelection()) {
						// open file selector
						FileDialog fd = new FileDialog(selectSH,
								SWT.OPEN);
						fd.setText(dialogMessageResource
								.getMessage("DirectDeviceConfig.load_from_file_title"));
						// The second filter, "*", lets files without the .Connex1.bwt suffix be
						// chosen.
						String[] filterExt = { "*.Connex1.bwt", "*" };
						fd.setFilterExtensions(filterExt);
						String fileName = fd.open();
						// FileDialog.open() returns null when the user cancels; the chooser then
						// stays open for another choice.
						if (fileName != null && fileName.length() > 0) {
						    selectSH.close();
						    if (configDialog == null) {
						        new Connex1DirectDeviceConfigDialog(parent, fileName)
						                .open();
						    }
						    else {
						        configDialog.loadFromFile(fileName);
						    }
						}
		
					} 
					else if (optionsB[SELECT_DEVICE].getSelection()) {
						// readFromDevice throws on a failed transfer or parse, so the catch below
						// runs and the chooser is not closed.
						Map<String,String> results = readFromDevice();
						if(results != null) {
							// device read was successful
							selectSH.close();
							// ask user for the serial number if the device still has the default one
							String sn = results.get("SerialNumber");
							// The map must contain a SerialNumber entry, since equals is called on
							// it directly.
							if(sn.equals("0000CNX00000000000")) {
								sn = new Connex1SerialNumberDialog(parent,SWT.DIALOG_TRIM|SWT.APPLICATION_MODAL , sn).open();
							}
							// Writes back either the value returned by the serial number dialog or
							// the unchanged serial number before the map is used.
							results.put("SerialNumber", sn);
							
						    if (configDialog == null) {
						        new Connex1DirectDeviceConfigDialog(parent, results)
						                .open();
						    }
						    else {
						        configDialog.loadFromMap(results);
						    }
						}
					}
				} catch (FMApplicationException ex){
					// Both file transfer and parse failures end here, reported against the parent
					// shell.
					ApplicationExceptionHandler.handle(parent, ex);
				}
			}
		});
		cancelB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectSH.dispose();
			}
		});
		//
		selectSH.pack();
        // Keeps the packed height but enforces a minimum width of 220: a packed width of 180
        // becomes 220, while 300 stays 300.
        int setWidth = Math.max(220, selectSH.getSize().x);
        selectSH.setSize(setWidth, selectSH.getSize().y);
	}

    /**
     * Returns the first selected index, or SELECT_DEFAULT when no radio is selected.
     */
    protected int getRadioSelection(Button[] radioButtons)
    {
        int idx;
        // Scans in index order, so if several were selected the lowest index would win.
        for (idx=0; idx<radioButtons.length; idx++)
        {
            if (radioButtons[idx].getSelection())
            {
                return idx;
            }
        }
        return SELECT_DEFAULT;
    }
    
    /**
     * Fetches the configuration from the device into a fixed file under the
     * python.output.directory property, then parses that file into a map.
     */
    private Map<String,String> readFromDevice() throws FMApplicationException {
		// from the device
		String outDir = Util.getApplicationProperties("python.output.directory");
		String fileName = outDir+"//"+"Connex1Config.bwt";
		File file = new File(fileName);
		if (file.exists()) {
			file.delete(); // delete any existing file to ensure the download is the latest/current
		}
		Connex1FileDownloader connex1FileDownloader = new Connex1FileDownloader(
				new Connex1DataRetrieverImpl(), new String[] {"9000"});
		// The progress dialog is given a one-element downloader array, so only results[0] is
		// examined.
		Object results[] = new ProgressBarDialog(parent, dialogMsgResource
				.getMessage("RetrievingFromDevice"),
				new Connex1FileDownloader[] { connex1FileDownloader }, false)
				.open();

		// only one device is read
		Integer x = (Integer) results[0];
		int numberOfSuccess = x.intValue();
		boolean success = numberOfSuccess == 1;

		// A count other than exactly one is raised as FileTransferError before any parsing is
		// attempted.
		if(success == false) {
			// file not successful
			throw new FMApplicationException("FileTransferError");
		}

		Connex1ConfigConverter connex1ConfigConverter = new Connex1ConfigConverter();
		try {
			// Any exception from parsing, checked or not, is rethrown as FMApplicationException
			// with IXFileParseError, dropping the original exception.
			return connex1ConfigConverter.parseConfig(fileName);
		}
		catch(Exception ex) {
			throw new FMApplicationException("IXFileParseError");
		}
	}
}
