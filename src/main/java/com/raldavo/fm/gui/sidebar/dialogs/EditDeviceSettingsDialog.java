/*
 * Builds a modal SWT dialog for editing device settings and writes the changes back to
 * DeviceSettings and Devices. For each device type it shows a bump test interval, a calibration
 * interval and an enabled checkbox, and below them six device status text boxes. createContents
 * reads the current values into widget arrays that share their index with the devices array.
 * verifySettings compares those widgets with the stored values, and saveAction pushes every value
 * back, persists them, reports the outcome and removes the main window's reports page on success.
 * open blocks in the SWT event loop until a button disposes the shell.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.device.DeviceSettings;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.gui.MainWin;
import com.raldavo.fm.gui.listener.TextBoxFocusListener;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.swtdesigner.SWTResourceManager;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EditDeviceSettingsDialog extends Dialog {
	/**
	 * Passed as a numeric argument, after 1, to every interval TextBoxFocusListener.
	 */
	private static final int CAL_BUMP_INTERVAL = 365;

	private MainWin main;
		
	protected Shell shell;
	protected Display display;
	/**
	 * Fixed count of status boxes: stored statuses past this count are not shown, and when fewer
	 * are stored the extra boxes start blank.
	 */
	private int numStatuses = 6;
	String[] statuses;
	/**
	 * Device IDs from Devices.getAllDevices; position idx here matches position idx in the four
	 * widget arrays below.
	 */
	int[] devices;
	int numDeviceTypes;

	Label[] deviceNameLabels;
	Text[] bumpIntervalTexts;
	Text[] calIntervalTexts;
	Button[] enabledButtons;
	
	/**
	 * Sized from numStatuses when the object is constructed; this works because numStatuses is
	 * declared and initialized above it, and Java runs field initializers in textual order.
	 */
	Text[] deviceStatusTexts = new Text[numStatuses];
	
	Logger log = Logger.getLogger("EditDeviceSettingsDialog");
	
	static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource ();
	static ResourceLocator databaseMsgResource = MessageResourceFactory.getDatabaseMessageResource ();
	/**
	 * Return codes of saveAction: SAVE_OK on the no-change path and after a successful save,
	 * SAVE_PROBLEM when persisting fails.
	 */
	static final int SAVE_OK = 0;
	static final int SAVE_PROBLEM = 1;

	
	public EditDeviceSettingsDialog(Shell parent, int style,
			MainWin mainWindow) {
		super(parent, style);
		main = mainWindow;
	}

	/**
	 * Open the dialog.
	 * 
	 * @return the result
	 */
	public int open() {
		display = getParent().getDisplay();
		createContents();
		shell.pack();
		shell.layout();
		Rectangle parentSize = getParent().getBounds();
		Rectangle mySize = shell.getBounds();

		int locationX, locationY;
		// Centers the dialog over the parent; e.g. parent x=100, width 800 and dialog width 400
		// give (800-400)/2+100 = 300.
		locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
		shell.setLocation(new Point(locationX, locationY));

		shell.open();
		// Runs the event loop until Cancel or a completed save disposes the shell; open then
		// returns 1 whatever happened.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return 1;
	}

	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		// Devices are fetched on each call, and all per-device arrays are sized to that count.
		devices = Devices.getAllDevices();
		numDeviceTypes = devices.length;

		deviceNameLabels = new Label[numDeviceTypes]; 
		bumpIntervalTexts = new Text[numDeviceTypes];
		calIntervalTexts = new Text[numDeviceTypes];
		enabledButtons = new Button[numDeviceTypes];
			
		shell = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setLayout(new GridLayout());
		
		Group intervalG = new Group(shell, SWT.NONE);
		intervalG.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout intervalLayout = new GridLayout();
		// Four columns per row: device name, bump text, calibration text and enabled checkbox. The
		// header row begins with deviceTypeLabel, which has no text, so the three headers sit over
		// columns two to four.
		intervalLayout.numColumns = 4;
		intervalG.setLayout(intervalLayout);
				
		Label deviceTypeLabel = new Label(intervalG, SWT.NONE);
		deviceTypeLabel.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));

		//display Bump Test next to the box to show its units are in days
		Label bumpTestIntervalLabel = new Label(intervalG, SWT.NONE);
		bumpTestIntervalLabel.setAlignment(SWT.CENTER);
		// A fixed height of 59 pixels leaves room for the three-line header built below.
		bumpTestIntervalLabel.setLayoutData(new GridData(SWT.DEFAULT, 59));
		bumpTestIntervalLabel.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
		bumpTestIntervalLabel.setText(databaseMsgResource.getMessage("BumpTest") + "\n" + dialogMsgResource.getMessage("Interval") + "\n(" + dialogMsgResource.getMessage("days")+")" );

		//display Calibration next to the box to show its units are in days
		Label calibrationIntervalLabel = new Label(intervalG, SWT.NONE);
		calibrationIntervalLabel.setLayoutData(new GridData(SWT.DEFAULT, 59) );
		calibrationIntervalLabel.setAlignment(SWT.CENTER);
		calibrationIntervalLabel.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
		calibrationIntervalLabel.setText(databaseMsgResource.getMessage("Calibration") + "\n" + dialogMsgResource.getMessage("Interval") + "\n(" + dialogMsgResource.getMessage("days")+")" );

		Label enabledLabel = new Label(intervalG, SWT.NONE);
		enabledLabel.setAlignment(SWT.CENTER);
		enabledLabel.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
		enabledLabel.setText(dialogMsgResource.getMessage("Enabled"));
		
		int deviceID;
		for (int idx=0; idx < numDeviceTypes; idx++) {
			deviceID = devices[idx];
			deviceNameLabels[idx] = new Label(intervalG, SWT.NONE);
			deviceNameLabels[idx].setText(Devices.getText(deviceID) + ":");
			bumpIntervalTexts[idx] = new Text(intervalG, SWT.BORDER);
			bumpIntervalTexts[idx].setText(DeviceSettings
					.getBumpInterval(deviceID));
			bumpIntervalTexts[idx].setLayoutData(new GridData(SWT.FILL,
					GridData.CENTER, true, false));
			// The listener is given the localized field name, 1, CAL_BUMP_INTERVAL, 0 and the bump
			// interval stored when the dialog was built.
			TextBoxFocusListener bumpTextBoxFocusListener = new TextBoxFocusListener
			(dialogMsgResource.getMessage("bump_interval"), 1,CAL_BUMP_INTERVAL,0,DeviceSettings.getBumpInterval(deviceID));
		            		    bumpIntervalTexts[idx].addFocusListener(bumpTextBoxFocusListener);

			
			
			calIntervalTexts[idx] = new Text(intervalG, SWT.BORDER);
			calIntervalTexts[idx].setLayoutData(new GridData(SWT.FILL,
					GridData.CENTER, true, false));
			// device type AC has no calibration interval
			if (deviceID == Devices.AC) {
				calIntervalTexts[idx].setEditable(false);
				calIntervalTexts[idx].setText(dialogMsgResource.getMessage("NA"));
 			} else {
		            		TextBoxFocusListener calTextBoxFocusListener = new TextBoxFocusListener
		    				(dialogMsgResource.getMessage("calibration_interval"), 1,CAL_BUMP_INTERVAL,0,DeviceSettings.getCalInterval(deviceID));
		            		calIntervalTexts[idx].setText(DeviceSettings.getCalInterval(
		    						deviceID));
		            		calIntervalTexts[idx].addFocusListener(calTextBoxFocusListener);
			}

			enabledButtons[idx] = new Button(intervalG, SWT.CHECK);
			if (Devices.isEnabled(deviceID)) {
				enabledButtons[idx].setSelection(true);
			}
		}//for
		
		Label note = new Label(intervalG,SWT.NONE);
		note.setText(dialogMsgResource.getMessage("SettingsEditorNotes"));
    	note.setFont(SWTResourceManager.getFont("", 9, SWT.ITALIC));
		GridData noteGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The note spans all four columns of the interval grid.
		noteGridData.horizontalSpan = 4;
		noteGridData.horizontalIndent = 5;
		
		note.setLayoutData(noteGridData);

		Group statusG = new Group(shell, SWT.NONE);
		
		GridData statusGridData = new GridData(SWT.FILL, SWT.FILL, false, false);
		statusGridData.heightHint = 128;
		statusG.setLayoutData(statusGridData);
		GridLayout statusLayout = new GridLayout();
		statusLayout.numColumns = 2;
		statusLayout.makeColumnsEqualWidth = true;
		statusG.setLayout(statusLayout);

		Label deviceStatusLabel = new Label(statusG, SWT.NONE);
		deviceStatusLabel.setFont(SWTResourceManager.getFont("", 10, SWT.BOLD));
		deviceStatusLabel.setText(dialogMsgResource.getMessage("DeviceStatusOptions") + ":");
		
			
		//To be used in two columns below:
		new Label(statusG, SWT.NONE);

		statuses = DeviceSettings.getDeviceStatuses();
		for (int idx=0; idx < numStatuses; idx++) {
			deviceStatusTexts[idx] = new Text(statusG, SWT.BORDER);
			if (idx < statuses.length) {
				deviceStatusTexts[idx].setText(statuses[idx]);
			}
			deviceStatusTexts[idx].setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		}
		// The first status box is read-only, so status 0 cannot be changed in this dialog.
		deviceStatusTexts[0].setEditable(false);
	
		Composite composite = new Composite(shell, SWT.NONE);
		
		GridData buttonGridData = new GridData(GridData.END, SWT.FILL, false, false);
		buttonGridData.heightHint = 35;

		composite.setLayoutData(buttonGridData);
		GridLayout compositeLayout = new GridLayout();
		compositeLayout.numColumns = 2;
		composite.setLayout(compositeLayout);
		
		Button saveButton = new Button(composite, SWT.NONE);
		// The save result code is ignored here; saveAction handles its own messages and disposal.
		saveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				saveAction();
			}
		});
 		saveButton.setText(dialogMsgResource.getMessage("Save"));

 		Button cancelButton = new Button(composite, SWT.NONE);
 		cancelButton.setLayoutData(new GridData());
		cancelButton.setText(dialogMsgResource.getMessage("Cancel"));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		
		shell.layout();
		shell.setText(dialogMsgResource.getMessage("SettingsEditor"));

	}


	
	/**
	 * Returns "C" if any checkbox, interval text or status text differs from the stored value, and
	 * "N" otherwise. Every row is scanned and each change is logged, rather than stopping at the
	 * first difference. Text comparisons are exact, so " 30" against a stored "30" counts as a
	 * change.
	 */
	String verifySettings() {
		boolean changed = false;
		int deviceID;
		String interval;
		for (int idx=0; idx < numDeviceTypes; idx++) {
			deviceID = devices[idx];
			if (enabledButtons[idx].getSelection() != Devices.isEnabled(deviceID)) {
				changed = true;
			}

			interval = bumpIntervalTexts[idx].getText();
			log.debug("new bump interval:" + interval + " old:" + DeviceSettings.getBumpInterval(deviceID));
			if (!interval.equals(DeviceSettings.getBumpInterval(deviceID))) {
				changed = true;
				log.info("changed bump interval for " + Devices.getText(deviceID) + " to " + interval);
			}
			
			interval = calIntervalTexts[idx].getText();
			log.debug("new calibration interval:" + interval + " old:" + DeviceSettings.getCalInterval(deviceID));
			// AC is excluded because its box holds the NA text, not a stored interval.
			if (deviceID!=Devices.AC && !interval.equals(DeviceSettings.getCalInterval(deviceID))) {
				changed = true;
				log.info("changed calibration interval for " + Devices.getText(deviceID) + " to " + interval);
			}
		}

		for (int idx=0; idx < numStatuses; idx++) {
			// For slots past the stored list only non-blank text counts as a change, so whitespace
			// alone is ignored; stored slots are compared exactly.
			if (idx >= statuses.length && deviceStatusTexts[idx].getText().trim().length() != 0) {
				changed = true;
				log.info("changed statuses");
			} else if (idx < statuses.length && !deviceStatusTexts[idx].getText().equals(statuses[idx])) {
				changed = true;
				log.info("changed statuses");
			}
		}
		if (changed) {
			return "C";
		} else {
			return "N";
		}
	}
	
	
	/**
	 * When nothing changed it shows an information box and leaves the dialog open. Otherwise it
	 * writes every row, changed or not, replaces the statuses and persists everything.
	 */
	private int saveAction () {
		 
 		String verifyResult = verifySettings();
		if (verifyResult.equals("N")) {
			MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION);
			mb.setText(dialogMsgResource.getMessage("SettingsSaveConfirmation"));
			mb.setMessage(dialogMsgResource.getMessage("No_settings_were_changed"));
			mb.open();
		} else {
			int deviceID;
			for (int idx=0; idx < numDeviceTypes; idx++) {
				deviceID = devices[idx];
				DeviceSettings.setBumpInterval(deviceID, bumpIntervalTexts[idx].getText());
				DeviceSettings.setCalInterval(deviceID, calIntervalTexts[idx].getText());
				if (enabledButtons[idx].getSelection()) {
					Devices.enableDevice(deviceID);
				} else {
					Devices.disableDevice(deviceID);
				}
			}
						
			// All numStatuses boxes are written, including blank ones.
			String[] newStatuses = new String[numStatuses];
			for (int idx=0; idx < numStatuses; idx++) {
			  newStatuses[idx] = deviceStatusTexts[idx].getText();
			}
			DeviceSettings.setDeviceStatuses(newStatuses);

			// A false result shows a warning, disposes the dialog and returns SAVE_PROBLEM.
			// Success shows a confirmation, removes the reports page and disposes the dialog.
			boolean result = DeviceSettings.saveUserDefDeviceSettings();
			if(result==false) {
			MessageBox mb = new MessageBox(getParent().getShell(), SWT.ICON_WARNING);
			mb.setText(dialogMsgResource.getMessage("DeviceSettingsSaveConfirmation"));
			mb.setMessage(dialogMsgResource.getMessage("Unable_to_save_your_settings."));
			mb.open();
			shell.dispose();
			return(EditDeviceSettingsDialog.SAVE_PROBLEM);
			} else {
			MessageBox mb = new MessageBox(getParent().getShell(), SWT.ICON_INFORMATION);
			mb.setText(dialogMsgResource.getMessage("DeviceSettingsSaveConfirmation"));
				mb.setMessage(dialogMsgResource.getMessage("Device_settings_were_successfully_saved"));
				mb.open();
			
			// Removes the main window's reports data page after a successful save.
			main.removePage(MainWin.DATA_PAGE_REPORTS);
				shell.dispose();
								
			}
		}
		// Also reached on the "N" path, where the shell stays open.
		return(EditDeviceSettingsDialog.SAVE_OK);
	}
}
