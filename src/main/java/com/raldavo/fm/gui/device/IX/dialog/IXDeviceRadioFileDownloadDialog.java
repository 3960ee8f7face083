/*
 * Downloads a caller-given set of files from every selected device in one run of a progress
 * dialog. Each link gets its own downloader step, built from the shared file index array and that
 * link's serial number. Only when every step succeeds is a success message shown and the shell
 * closed. Any shortfall becomes a generic transfer error, which the base dialog's OK handler
 * shows.
 */
package com.raldavo.fm.gui.device.IX.dialog;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.IXDataRetrieverImpl;
import com.raldavo.fm.device.IXFileDownloader;
import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class IXDeviceRadioFileDownloadDialog extends IXDeviceSelectionDialog {

	Logger log = Logger.getLogger("IXDeviceRadioFileDownloadDialog");

	/**
	 * Passed unchanged to every downloader, so each device is asked for the same files.
	 */
	private String[] fileIndexes;

	// Dialog to provide higher level abstraction
	public IXDeviceRadioFileDownloadDialog(Shell parent, boolean multiple, boolean isUpload, String[] fileIndexes) {
		super(parent, multiple, isUpload);
		this.fileIndexes = fileIndexes;
	}

	protected void interactWithDevice(List<IXCommunicationLink> selectedSerialNumbers)
			throws FMApplicationException {

		ArrayList<LongExecutionProcess[]> arrayList = new ArrayList<LongExecutionProcess[]>();
		ArrayList<String> serialNumbers = new ArrayList<String>();

		for (IXCommunicationLink link : selectedSerialNumbers) {
			arrayList.add(new LongExecutionProcess[] { new IXFileDownloader(new IXDataRetrieverImpl(
					new IXCommunicationLogic(link)), fileIndexes, link.getSN(), "C3") });
			serialNumbers.add(link.getSN());
		}
		ProgressBarDialog progressBarDialog = new ProgressBarDialog(selectSH, "Downloading From Device", arrayList, false);
		Object[] results = progressBarDialog.open();

		int numberOfSucess = ((Integer) results[0]).intValue();

		// On cancel the method returns without a message and the selection shell stays open for
		// another attempt.
		if(progressBarDialog.isCanceled())
			return;

		// Every device must succeed; for example, 3 of 4 counts as failure, and the error does not
		// say which devices failed.
		boolean success = numberOfSucess == serialNumbers.size();

		if (success) {
			MessageBox mb = new MessageBox(selectSH, SWT.OK);
			mb.setMessage(dialogMsgResource.getMessage("LogDownloadSuccessForDevice",
					new String[] {Devices.getText(Devices.IX)}));
			mb.open();
			selectSH.close();
		}
		else {
			throw new FMApplicationException("FileTransferError");
		}
	}

}
