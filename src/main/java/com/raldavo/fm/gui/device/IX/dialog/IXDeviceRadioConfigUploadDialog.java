/*
 * Writes one radio configuration, given as a key-value map, to every selected device. The
 * converter first turns the map into a file. Then one uploader step per link is queued for a
 * progress dialog. Serial numbers are collected in the same order, so indexes reported back by the
 * progress dialog map to devices. If every upload succeeds, a message is shown and the shell
 * closes; otherwise an error lists the devices at the reported indexes.
 */
package com.raldavo.fm.gui.device.IX.dialog;

import com.raldavo.fm.device.IXDataRetrieverImpl;
import com.raldavo.fm.device.IXNetworkConfigConverter;
import com.raldavo.fm.device.IXRadioConfigFileUploader;
import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class IXDeviceRadioConfigUploadDialog extends IXDeviceSelectionDialog {

	Logger log = Logger.getLogger("IXDeviceRadioConfigUploadDialog");

	/**
	 * Configuration to send. It is copied into a new HashMap before conversion, so the converter
	 * works on its own map.
	 */
	private Map<String, String> values;

	// Dialog to provide higher level abstraction
	public IXDeviceRadioConfigUploadDialog(Shell parent, boolean multiple, boolean isUpload, Map<String, String> values) {
		super(parent, multiple, isUpload);
		this.values = values;
	}

	protected void interactWithDevice(List<IXCommunicationLink> selectedSerialNumbers)
			throws FMApplicationException {

		IXNetworkConfigConverter ixConfigConverter = new IXNetworkConfigConverter();

		// Create the ixFileUploader
		String file;
		try {
			// The same returned file is given to every uploader, so the conversion runs once
			// however many devices are selected.
			file = ixConfigConverter.mapToFile(new HashMap<String, String>(values));
		} catch (Exception e) {
			throw new FMApplicationException("IXFileParseError");
		}

		ArrayList<LongExecutionProcess[]> arrayList = new ArrayList<LongExecutionProcess[]>();
		ArrayList<String> serialNumbers = new ArrayList<String>();

		for (IXCommunicationLink link : selectedSerialNumbers) {
			arrayList.add(new LongExecutionProcess[] { new IXRadioConfigFileUploader(new IXDataRetrieverImpl(
					new IXCommunicationLogic(link)), file)});
			serialNumbers.add(link.getSN());
		}
		ProgressBarDialog progressBarDialog = new ProgressBarDialog(selectSH, "Saving To Device", arrayList, false);
		Object[] results = progressBarDialog.open();
		if (progressBarDialog.isCanceled())
			return;

		Integer numberOfSucess = (Integer) results[0];
		// Every upload must succeed; for example, 2 of 3 goes to the error branch.
		boolean success = numberOfSucess.intValue() == serialNumbers.size();

		if (success) {
			MessageBox mb = new MessageBox(selectSH, SWT.OK);
			mb.setMessage(dialogMsgResource.getMessage("SaveToDeviceSuccess"));
			mb.open();
			selectSH.close();
		}
		else {
			// The second result slot is read as a list of step indexes. These match positions in
			// serialNumbers because both lists were filled in one loop.
			ArrayList<Integer> indexes = (ArrayList<Integer>) results[1];
			String display = "";
			for (Iterator iterator = indexes.iterator(); iterator.hasNext();) {
				Integer index = (Integer) iterator.next();
				display += serialNumbers.get(index);
				// Commas go between names but not after the last; for example, indexes [0, 2] over
				// A1, B2, C3 give A1,C3.
				display += (iterator.hasNext()) ? "," : "";
			}
			// The message arguments are the success count, the total and the joined list, for
			// example 1, 3 and A1,C3.
			throw new FMApplicationException("IXFileTransferError", new String[] {String.valueOf(numberOfSucess), String.valueOf(serialNumbers.size()), display});
		}

	}



}
