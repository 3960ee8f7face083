/*
 * Reads a radio configuration from a selected device into the results map that the base dialog's
 * open() returns. Each chosen link gets one downloader step, wrapped in a single-element array,
 * and the whole list goes to a progress dialog that runs the steps and puts the success count in
 * the first slot of its result array. On success the downloaded file is parsed from the configured
 * output directory, a message is shown and the shell is closed, so the caller gets the parsed map
 * back.
 */
package com.raldavo.fm.gui.device.IX.dialog;

import com.raldavo.fm.device.IXDataRetrieverImpl;
import com.raldavo.fm.device.IXFileDownloader;
import com.raldavo.fm.device.IXNetworkConfigConverter;
import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class IXDeviceRadioConfigDownloadDialog extends IXDeviceSelectionDialog {

	Logger log = Logger.getLogger("IXDeviceConfigDownloadDialog");

	// Dialog to provide higher level abstraction
	public IXDeviceRadioConfigDownloadDialog(Shell parent, boolean multiple, boolean isUpload) {

		super(parent, multiple, isUpload);
	}

	protected void interactWithDevice(List<IXCommunicationLink> selectedSerialNumbers)
			throws FMApplicationException {

		IXNetworkConfigConverter ixConfigConverter = new IXNetworkConfigConverter();

		// Create the IXFileProcess
		ArrayList<LongExecutionProcess[]> arrayList = new ArrayList<LongExecutionProcess[]>();

		// Ends up as the serial number of the last link iterated, and that number names the file
		// read below; for example, links A1 then B2 give B2_IXConfigRadio.bwt.
		String selectedSerialNumber = "";
		for (IXCommunicationLink link : selectedSerialNumbers) {
			selectedSerialNumber = link.getSN();
			arrayList.add(new LongExecutionProcess[] { new IXFileDownloader(new IXDataRetrieverImpl(
					new IXCommunicationLogic(link)), new String[] { "B848" }, link.getSN(), "C3") });

		}
		String outDir = Util.getApplicationProperties("python.output.directory");
		String fileName = outDir + "//" + selectedSerialNumber + "_" + "IXConfigRadio.bwt";
		// A file left by an earlier run is deleted first, so it is never parsed as this run's
		// result.
		File file = new File(fileName);
		if (file.exists())
			file.delete();

		ProgressBarDialog progressBarDialog = new ProgressBarDialog(selectSH, "Downloading From Device", arrayList, false);
		Object[] objects = progressBarDialog.open();
		// On cancel nothing is reported and the selection shell stays open.
		if (progressBarDialog.isCanceled())
			return;

		Integer numberOfSucess = (Integer) objects[0];
		// Only a count of exactly one is treated as success, so this flow fits a single selected
		// device.
		boolean success = numberOfSucess.intValue() == 1;

		if (!success)
			throw new FMApplicationException("FileTransferError");
		else {
			try {
				// Fills the inherited results map. Any exception here, including one from the
				// message box, becomes the ErrorInIXSetting error, which the base dialog's OK
				// handler shows.
				results = ixConfigConverter.parseConfig(fileName);
				MessageBox mb = new MessageBox(selectSH, SWT.OK);
				mb.setMessage(dialogMsgResource.getMessage("ReadFromDeviceSuccess"));
				mb.open();
				// Closing the shell ends the event loop in open(), which then closes every
				// discovered link.
				selectSH.close();
			} catch (Exception e) {
				throw new FMApplicationException("ErrorInIXSetting");
			}

		}

	}
}
