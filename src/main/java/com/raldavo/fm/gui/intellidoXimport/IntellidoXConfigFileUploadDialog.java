/*
 * Sends a given list of files to each dock picked in a multi-select picker. The dock serial given
 * to the constructor goes to the base dialog, which hands it to the selector. The base OK button
 * calls interactWithIntellidox, which builds one upload service per dock, runs them all under a
 * progress dialog, and only when every dock succeeds shows a confirmation and closes the shell.
 */
package com.raldavo.fm.gui.intellidoXimport;

import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.IXProgressBarDialog;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.ngfm.service.HttpFileUploadService;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class IntellidoXConfigFileUploadDialog extends IntellidoXSelectionDialog {
	
	private ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
	
	/**
	 * The same file list is handed to every dock's upload service.
	 */
	private List<File> files;

	public IntellidoXConfigFileUploadDialog(Shell parent, List<File> files, String dockSerialNumber) {
		super(parent, true, dockSerialNumber);
		this.files = files;
	}
	
	private void uploadFile(ArrayList<IntellidoX> selectedMicrodocks) {
		
		ArrayList<String> serialNumbers = new ArrayList<String>();
		ArrayList<LongExecutionProcess[]> arrayList = new ArrayList<LongExecutionProcess[]>();
		
		for (IntellidoX dock : selectedMicrodocks) {
			String serialNumber = dock.getSerialNumber();
			
			HttpFileUploadService httpFileUploadService = new HttpFileUploadService(dock.getIpAddress(), files, serialNumber, (null == dock.getNetworkPasscode()) ? "" : dock.getNetworkPasscode());
			arrayList.add(new LongExecutionProcess[] {httpFileUploadService});		
			
			serialNumbers.add(serialNumber);
		}

		IXProgressBarDialog progressBarDialog = new IXProgressBarDialog(selectSH, dialogMsgResource.getMessage("SavingToIntelliDoX"), arrayList , false);
		
		Object[] results = progressBarDialog.open();
		
		//====if the cancel button in progressBar is pressed
		if (progressBarDialog.isCanceled()) {
			// After a cancel the shell stays open, so the user can pick docks again or close it.
			return;
		}

		Integer numberOfSucess = (Integer) results[0];
		
		// On partial failure, e.g. 2 of 3 docks succeeding, no message is shown here and the shell
		// stays open.
		boolean success = numberOfSucess.intValue() == serialNumbers.size();
		if (success) {
			MessageBox mb = new MessageBox(selectSH, SWT.OK);
			mb.setMessage(dialogMsgResource.getMessage("OperationCompleted"));
			mb.open();
			selectSH.close();
		}
	}

	@Override
	protected void interactWithIntellidox(ArrayList<IntellidoX> selectedMicrodocks) {
		uploadFile(selectedMicrodocks);		
	}
}
