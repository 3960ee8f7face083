/*
 * Converts a map of setting values into a configuration file and uploads that file to every
 * selected device through a progress dialog. A run counts as successful only when every device
 * succeeds. Otherwise the serial numbers at the positions reported by the dialog are listed in an
 * IXFileTransferError, and no retry is offered.
 */
package com.raldavo.fm.gui.device.IX.dialog;

import com.raldavo.fm.device.IXConfigConverter;
import com.raldavo.fm.device.IXDataRetrieverImpl;
import com.raldavo.fm.device.IXGasConfigFileUploader;
import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class IXDeviceConfigUploadDialog extends IXDeviceSelectionDialog {
	Logger log = Logger.getLogger("IXDeviceConfigUploadDialog");
	/**
	 * The values are held from construction and converted again on every call to
	 * interactWithDevice.
	 */
	private Map<String, String> values;
	
	public IXDeviceConfigUploadDialog(Shell parent, boolean multiple, boolean isUpload, Map<String, String> values) {
		super(parent, multiple, isUpload);
		this.values = values;
	}

	@Override
	protected void interactWithDevice(
			List<IXCommunicationLink> selectedSerialNumbers)
			throws FMApplicationException {
		IXConfigConverter ixConfigConverter = new IXConfigConverter();
		String file = null;
		
		try {
			// A conversion failure is raised as IXFileParseError before any link is opened.
			file = ixConfigConverter.mapToFile(values);
		} catch (Exception e) {
			throw new FMApplicationException("IXFileParseError");
		}

		ArrayList<LongExecutionProcess[]> arrayList = new ArrayList<LongExecutionProcess[]>();
		ArrayList<String> serialNumbers = new ArrayList<String>();
		for (IXCommunicationLink link : selectedSerialNumbers) {
			link.open();
			arrayList.add(new LongExecutionProcess[] { new IXGasConfigFileUploader(new IXDataRetrieverImpl(
							new IXCommunicationLogic(link)), file) });
			// serialNumbers is filled in the same order as the task list, so a task position from
			// the progress dialog maps straight to a serial.
			serialNumbers.add(link.getSN());
		}

		ProgressBarDialog progressBarDialog = new ProgressBarDialog(selectSH, "Saving To Device", arrayList, false);
		Object[] results = progressBarDialog.open();
		// Cancellation is checked before the results array is read, so a cancelled run reports
		// nothing.
		if (progressBarDialog.isCanceled())
			return;

		Integer numberOfSucess = (Integer) results[0];
		// The Integer is unboxed for the comparison with size(). For example, 3 selected devices
		// with 2 successes is not a success.
		boolean success = (numberOfSucess == serialNumbers.size());
		if (success) {
			MessageBox mb = new MessageBox(selectSH, SWT.OK);
			mb.setMessage(dialogMsgResource.getMessage("SaveToDeviceSuccess"));
			mb.open();
			selectSH.close();
			return;
		}
		
		// The second result element is read as a list of task positions, which are turned back
		// into serial numbers below.
		ArrayList<Integer> indexes = (ArrayList<Integer>) results[1];
		String display = "";
		Iterator iterator = indexes.iterator();
		while (iterator.hasNext()) {
			Integer index = (Integer) iterator.next();
			display += serialNumbers.get(index);
			if (iterator.hasNext())
				display += ",";
		}
		// The message arguments are the success count, the total and the serial list, for example
		// "2", "3", "SN3".
		throw new FMApplicationException("IXFileTransferError",
				new String[] { String.valueOf(numberOfSucess),
						String.valueOf(serialNumbers.size()), display });
	}
}
