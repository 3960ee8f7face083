/*
 * Lets the user pick a device-user import source, either a CSV file or an .mdb database, with CSV
 * selected first. OK passes the chosen radio index to handleSelection. For CSV, that closes this
 * dialog and opens MappingDeviceUserDialog with the file name. For the database, it reads the rows
 * with DeviceUserMSAccessImporter and opens ImportDeviceUserConfirmationDialog with this shell as
 * parent, and that dialog disposes this one after an import. A cancelled picker or a missing file
 * leaves this dialog open.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.io.DeviceUserMSAccessImporter;

import java.io.File;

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

public class ImportDeviceUserDialog extends BaseDialog {
	/**
	 * These indices both place the radio buttons in optionsB and serve as the cases in
	 * handleSelection.
	 */
	private static final int CSV = 0;
	private static final int FM1 = 1;
	/**
	 * Used as the file dialog's starting folder for the database option when it exists on disk.
	 */
	private static final String FM1DBLocation = "C:\\Program Files\\BW Technologies\\BW Technologies Fleet Manager";
	
	Logger log=Logger.getLogger("ImportDeviceUserDialog");
	
	public ImportDeviceUserDialog(Shell parent, int style) {
		super(parent, style);
		selectSH = new Shell(getParent().getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		selectSH.setLayout(new GridLayout());
		selectSH.setText(dialogMsgResource.getMessage("DeviceUserDialog.title"));
	}

	protected void init() {
		final Button[] optionsB = new Button[2];
		optionsB[CSV] = new Button(selectSH, SWT.RADIO);
		optionsB[CSV].setText(dialogMsgResource.getMessage("DeviceUserDialog.importCSV"));
		// Preselecting CSV means one option is always selected when OK is pressed.
		optionsB[CSV].setSelection(true);
		optionsB[FM1] = new Button(selectSH, SWT.RADIO);
		optionsB[FM1].setText(dialogMsgResource.getMessage("DeviceUserDialog.importFM1"));	
		
		Composite composite = new Composite(selectSH, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));		
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		Button okB = new Button(composite, SWT.PUSH);
		okB.setText(dialogMsgResource.getMessage("OK"));
		Button cancelB = new Button(composite, SWT.PUSH);
		cancelB.setText(dialogMsgResource.getMessage("Cancel"));
		
		selectSH.pack();	
		
		
		
		okB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleSelection(getRadioSelection(optionsB));
			}});
		
		cancelB.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectSH.dispose();
			}});
		
	}

	protected void handleSelection(int selection) {
		String fileName = "";
		// The parent is captured up front, because the CSV path closes selectSH before it opens
		// the mapping dialog.
		Shell parentSH = selectSH.getParent().getShell();
		switch(selection){
		case CSV:
			FileDialog fd = new FileDialog(selectSH,SWT.OPEN);
			fd.setText(dialogMsgResource.getMessage("SelectCSVFileTitle"));
			// The second filter, "*", lets files with other extensions be chosen as well.
			fd.setFilterExtensions(new String[] {"*.csv", "*"});
			fileName = fd.open();
			// A null name means the file dialog was cancelled, so nothing happens and this dialog
			// stays open.
			if(fileName!=null){
				log.debug("selected file:"+fileName);
				File file = new File(fileName);
				// For a missing file, a warning is shown and break leaves this dialog open for
				// another try.
				if(!file.exists()){
					log.error("file with the name:"+fileName +"can not be found");
					MessageBox mb = new MessageBox(getParent().getShell(),SWT.ICON_WARNING);
					mb.setText(dialogMsgResource.getMessage("MessageBox.FileNotFoundTitle"));
					mb.setMessage(dialogMsgResource.getMessage("MessageBox.FileNotFound"));				
					mb.open();
					break;
				}
				selectSH.close();
				// This dialog is closed first, so the mapping dialog is parented to the captured
				// outer shell.
				new MappingDeviceUserDialog(parentSH,SWT.APPLICATION_MODAL,fileName).open();
			}
			break;
		case FM1:
			fd = new FileDialog(selectSH, SWT.OPEN);
			fd.setText(dialogMsgResource.getMessage("SelectFM1DBLocationTitle"));
			fd.setFilterExtensions(new String[] {"*.mdb"});

			File dbLocation = new File(FM1DBLocation);
			if(!dbLocation.exists()){
				// Falls back to the drive root when the default folder is absent.
				fd.setFilterPath("c:\\");
			}
			else{
				fd.setFilterPath(FM1DBLocation);
			}
			
			fileName = fd.open();
				
			if(fileName!=null){
				log.debug("selected file:"+fileName);
				File file = new File(fileName);
				if(!file.exists()){
					log.error("file with the name:"+fileName +"can not be found");
					MessageBox mb = new MessageBox(getParent().getShell(),SWT.ICON_WARNING);
					mb.setText(dialogMsgResource.getMessage("MessageBox.FileNotFoundTitle"));
					mb.setMessage(dialogMsgResource.getMessage("MessageBox.FileNotFound"));				
					mb.open();
					break;
				}
				DeviceUserMSAccessImporter importer = new DeviceUserMSAccessImporter(fileName);
				try {
					// selectSH is the parent here, so the confirmation dialog's Import also
					// disposes this dialog.
					new ImportDeviceUserConfirmationDialog(selectSH,SWT.APPLICATION_MODAL,importer.extractDataModel()).open();
				} catch (FMApplicationException e) {			
					// If extraction fails, the error is shown and this dialog stays open.
					ApplicationExceptionHandler.handle(selectSH, e);
					log.warn(e);
				}
			}
			break;
		// Any other selection value does nothing.
		default:
		}
	}
}
