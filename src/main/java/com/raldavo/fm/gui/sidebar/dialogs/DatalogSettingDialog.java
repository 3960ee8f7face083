/*
 * Builds a modal SWT dialog where the user turns automatic datalog archival on or off, sets the
 * age in days after which datalogs are archived, and picks the archive folder. init lays out the
 * widgets from values read through Util and DatalogArchiveManager and keeps those starting values
 * in fields. On Save the folder change is handled first by updateArchiveLocation, which may copy
 * archives to the new folder, and only when that succeeds are the enable and age properties
 * written and the daily "archive" timer notification replaced or removed. Cancel closes the dialog
 * without saving anything.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import com.raldavo.fm.database.DatalogArchiveManager;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.gui.listener.TextBoxStringFocusListener;
import com.raldavo.fm.gui.tableview.dialogs.BaseDialog;
import com.raldavo.fm.scheduler.FMScheduler;
import com.raldavo.fm.util.Util;
import com.swtdesigner.SWTResourceManager;

import java.io.File;
import java.util.Calendar;

import javax.management.InstanceNotFoundException;
import javax.management.timer.Timer;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class DatalogSettingDialog extends BaseDialog {

	Logger log = Logger.getLogger("DatalogSettingDialog");

	/**
	 * Regular expression, not a plain suffix: it matches any file name ending in ".fmdl", and it
	 * selects which files are deleted from the old folder after a move.
	 */
	public static final String ARCHIVE_EXT= ".*\\.fmdl";

	Button autoArchiveCheckB;

	Label olderThanLabel;

	Spinner olderThanSpinner;

	Label  afterOlderThanLabel;

	boolean isEnabled = false;

	/**
	 * Holds 1 or another value as read at open time; Save compares the new 0/1 choice against it
	 * so the property is only rewritten when it changed.
	 */
	int originalEnableValue;

	int originalArchiveAge;

	

	private Text archiveLocationTextBox;

	/**
	 * Starting folder; it is the prefix for the nesting test and the copy source, and the text box
	 * falls back to it whenever a change is cancelled or rejected.
	 */
	private String originalArchiveLocation;

	public DatalogSettingDialog(Shell parent, int style) {
		super(parent, style);

	}

	@Override
	protected void init(){
		selectSH = new Shell (getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText(dialogMsgResource.getMessage("DatalogSettings"));
		
		Group autoGroup = new Group(selectSH, SWT.NONE);
		autoGroup.setText(dialogMsgResource.getMessage("AutomaticArchival"));
		autoGroup.setLayout(new GridLayout());
		Composite autoComp = new Composite(autoGroup, SWT.NONE);
		GridLayout autoGroupGL = new GridLayout();
		autoGroupGL.numColumns = 5;
		autoComp.setLayout(autoGroupGL);
		originalEnableValue = Util.getDatalogIntegerProperty("datalogAutoArchiveEnable", 1, 1);
		log.info("archiveEnabled:"+originalEnableValue);
		// Only the value 1 counts as enabled; any other stored number opens the dialog with
		// archival off.
		if(originalEnableValue == 1){
			isEnabled = true;
		}
		int archiveAge = Util.getDatalogIntegerProperty("datalogAutoArchiveAge", 7, 5000);
		originalArchiveAge = archiveAge;
		autoArchiveCheckB = new Button(autoComp, SWT.CHECK);
		
		autoArchiveCheckB.setSelection(isEnabled);
		
		// Keeps the three age widgets enabled only while the box is checked, matching the initial
		// state set from isEnabled below.
		autoArchiveCheckB.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent event){
				boolean selection = autoArchiveCheckB.getSelection();
				olderThanLabel.setEnabled(selection);
				olderThanSpinner.setEnabled(selection);
				afterOlderThanLabel.setEnabled(selection);
			}
		});

		

		Label enableLabel = new Label(autoComp, SWT.NONE);
		enableLabel.setText(dialogMsgResource.getMessage("Enable"));

		olderThanLabel = new Label(autoComp, SWT.NONE);
		olderThanLabel.setText("       "+dialogMsgResource.getMessage("archive_datalogs_older_than")+":");
		olderThanLabel.setEnabled(isEnabled);

		olderThanSpinner = new Spinner (autoComp, SWT.BORDER);
		olderThanSpinner.setMinimum(1);
		olderThanSpinner.setMaximum(5000);
		olderThanSpinner.setSelection(archiveAge);
		olderThanSpinner.setEnabled(isEnabled);
		
		afterOlderThanLabel = new Label(autoComp, SWT.NONE);
		afterOlderThanLabel.setText(dialogMsgResource.getMessage("days"));
		afterOlderThanLabel.setEnabled(isEnabled);
		
		Label note = new Label(autoGroup, SWT.NONE);
		note.setText(dialogMsgResource.getMessage("AutoArchiveNotes"));
		note.setFont(SWTResourceManager.getFont("", 9, SWT.ITALIC));

		Group archiveGroup = new Group(selectSH, SWT.NONE);
		archiveGroup.setText(dialogMsgResource.getMessage("ArchiveLocation"));
		GridLayout layout = new GridLayout();
		layout.numColumns = 4;
		archiveGroup.setLayout(layout);
		
		Label archiveLocationLabel = new Label(archiveGroup,SWT.NONE);
		archiveLocationLabel.setText(dialogMsgResource.getMessage("datalog_archive_location"));
		
		archiveLocationTextBox = new Text(archiveGroup, SWT.BORDER);
		GridData archiveTextGD = new GridData(GridData.FILL, GridData.CENTER, true, false);
		archiveTextGD.widthHint = 280;
		archiveLocationTextBox.setLayoutData(archiveTextGD);
		originalArchiveLocation = DatalogArchiveManager.getDataLogArchiveRootDirName();
		archiveLocationTextBox.setText(originalArchiveLocation);
		// Puts the caret at the end of the path so the tail of a long folder name is visible.
		archiveLocationTextBox.setSelection(originalArchiveLocation.length());
		archiveLocationTextBox.addFocusListener(new TextBoxStringFocusListener(originalArchiveLocation));
		

		Button archiveLocationBrowseButton = new Button(archiveGroup, SWT.NONE);
		archiveLocationBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Shell shell = archiveLocationBrowseButton.getShell();
				DirectoryDialog fd = new DirectoryDialog(shell);
				fd.setFilterPath(originalArchiveLocation);
				fd.setText(dialogMsgResource.getMessage("Choose_datalog_archive_location"));
				String dbLocation = fd.open();
				if(dbLocation != null){
					// A slash is appended to the chosen folder. The caret goes before it, at
					// the end of the folder name.
					archiveLocationTextBox.setText(dbLocation+"/");
					archiveLocationTextBox.setSelection(dbLocation.length()); 
				}else
					archiveLocationTextBox.setText(originalArchiveLocation);
				

				// Fires a synthetic focus-out so the focus listener added above sees the new text
				// just as if the user had typed it and left the box.
				archiveLocationTextBox.notifyListeners(SWT.FocusOut, new Event());
			}
		});
		archiveLocationBrowseButton.setText(dialogMsgResource.getMessage("browse"));
		
		Button archiveLocationDefaultButton = new Button(archiveGroup, SWT.NONE);
		archiveLocationDefaultButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Overwrites whatever is in the box with the default folder; nothing is saved
				// until Save is pressed.
				String defaultLocation = DatalogArchiveManager.getDefaultRootDirName();
				archiveLocationTextBox.setText(defaultLocation);
				archiveLocationTextBox.setSelection(defaultLocation.length());
				archiveLocationTextBox.notifyListeners(SWT.FocusOut, new Event());
			}
		});
		archiveLocationDefaultButton.setText(dialogMsgResource.getMessage("Default"));


		Composite pageButtonsComp = new Composite(selectSH, SWT.NONE);
		pageButtonsComp.setLayoutData(new GridData(GridData.END, GridData.CENTER,false, false));
		GridLayout pageButtonsCompGL = new GridLayout();
		pageButtonsCompGL.numColumns = 2;
		pageButtonsComp.setLayout(pageButtonsCompGL);

		Button saveButton = new Button(pageButtonsComp, SWT.NONE);
		saveButton.setLayoutData(new GridData(GridData.END, GridData.CENTER,false, false));
		saveButton.setText(dialogMsgResource.getMessage("Save"));
		saveButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				/*Save and update archive location*/
				String newArchiveLocation = archiveLocationTextBox.getText().trim();
				boolean keepGoing = true;
				// The location is handled first so that a refused or invalid folder returns here,
				// before any property or timer change, leaving the dialog open.
				if (!newArchiveLocation.equals(originalArchiveLocation)) {
					keepGoing = updateArchiveLocation(newArchiveLocation);
					if(!keepGoing){
						return;
					}
				}
				boolean newEnabled = autoArchiveCheckB.getSelection();
				int newEnabledInt = 0;
				if(newEnabled) {
					newEnabledInt = 1;
				}
				if(newEnabledInt != originalEnableValue){
					Util.saveDatalogProperty("datalogAutoArchiveEnable", newEnabledInt+"");
				}
				int newAge = olderThanSpinner.getSelection();
				// The age is written every time archival is on, even if unchanged, and otherwise
				// only when it differs from the value read at open time.
				if(newEnabled || (newAge != originalArchiveAge)){
					Util.saveDatalogProperty("datalogAutoArchiveAge", newAge+"");
				}
				Timer timer=FMScheduler.getInstance().getTimer();
				// When archival is off, a missing "archive" notification raises
				// InstanceNotFoundException, which is logged as an error; saving still finishes.
				if(!newEnabled){
					try{
						timer.removeNotifications("archive");
					}catch(InstanceNotFoundException e1){
						log.error(e1.getStackTrace());
					}
				}else{
					try{
						// Any earlier "archive" notification is replaced by the one added below.
						timer.removeNotifications("archive");
					}catch(InstanceNotFoundException e1){
						log.debug("no archive notification registered yet");
					}
					// First run is the next midnight: saving at 15:30 on the 10th gives 00:00:00
					// on the 11th, and adding a day past the month's end rolls into the next
					// month.
					Calendar archiveCal = Calendar.getInstance();
					archiveCal.add(Calendar.DAY_OF_MONTH, 1);
					archiveCal.set(Calendar.HOUR_OF_DAY, 0);
					archiveCal.set(Calendar.MINUTE, 0);
					archiveCal.set(Calendar.SECOND, 0);
					// 86400000 ms is 24 hours, so after the first run the notification repeats
					// daily.
					timer.addNotification("archive", null, null, archiveCal.getTime(), 86400000L);
				}
				selectSH.dispose();
			}
		});

		Button exitButton = new Button(pageButtonsComp, SWT.NONE);
		exitButton.setText(dialogMsgResource.getMessage("Cancel"));
		exitButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				selectSH.dispose();
			}
		});

		selectSH.pack();
	}
	
	/**
	 * Returns true only when the user confirmed a writable folder and the new location was saved;
	 * every false path resets the text box to the original folder.
	 */
	private boolean updateArchiveLocation(String newArchiveLocation) {
			
		boolean newDirInArchives = false;
		// A plain string prefix test: the remainder after the old folder name is checked against
		// each device's text to see whether the new folder would lie inside one of the existing
		// device folders.
		if (newArchiveLocation.startsWith(originalArchiveLocation)){
			String subDir = newArchiveLocation.substring(originalArchiveLocation.length());
			log.debug("subdir:"+subDir);
			for(int device:Devices.getAllDevices()){
				if (subDir.startsWith(Devices.getText(device))){
					newDirInArchives = true;
					break;
				}
			}
		}
		
		File directory = new File(newArchiveLocation);
		// File.canWrite is false for a path that does not exist, so a mistyped folder falls
		// through to the invalid directory warning.
		if(directory.canWrite() && !newDirInArchives){
			MessageBox mb = new MessageBox(selectSH, SWT.OK | SWT.CANCEL);
			mb.setMessage(dialogMsgResource.getMessage("copy_datalog_archives"));
			int response = mb.open();
			if(response == SWT.OK){
				log.info("move archives to "+newArchiveLocation);
				// The old archive files are deleted only after a successful copy, but the new
				// location is saved either way.
				boolean success = Util.copyDatalogArchives(originalArchiveLocation, newArchiveLocation);
				if(success){
					Util.removeDatalogArchiveFilesUnderDir(originalArchiveLocation, ARCHIVE_EXT);
				}
				Util.saveDatalogProperty(
						"datalogArchiveLocation", newArchiveLocation);
				mb = new MessageBox(selectSH, SWT.ICON_INFORMATION);
				mb.setMessage(dialogMsgResource.getMessage(
						"datalog_archive_location_save_success", 
						new String[]{newArchiveLocation}));
				mb.open();
			}else{
				archiveLocationTextBox.setText(originalArchiveLocation);
				archiveLocationTextBox.notifyListeners(SWT.FocusOut, new Event());
				return false;
			}
		}else{
			// Reached both for an unwritable folder and for a folder inside the current archive's
			// device folders; the message text is filled in with the rejected path.
			MessageBox mb = new MessageBox(selectSH, SWT.OK | SWT.ICON_WARNING);
			mb.setMessage(String.format(
					dialogMsgResource.getMessage("invalid_directory"), 
					newArchiveLocation));
			mb.open();
			archiveLocationTextBox.setText(originalArchiveLocation);
			archiveLocationTextBox.notifyListeners(SWT.FocusOut, new Event());
			return false;
		}
		return true;
	}

}
