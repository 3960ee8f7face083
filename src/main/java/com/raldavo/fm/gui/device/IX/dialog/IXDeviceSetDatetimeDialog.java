/*
 * Sets the clock on every selected device in one progress dialog run, with one date-time step per
 * link. Success is counted against the number of selected devices. If all succeed, a message is
 * shown and the shell closes; otherwise an error names the devices at the indexes the progress
 * dialog reports.
 */
package com.raldavo.fm.gui.device.IX.dialog;

import com.raldavo.fm.device.IXDataRetrieverImpl;
import com.raldavo.fm.device.IXSetDatetimeProcess;
import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class IXDeviceSetDatetimeDialog extends IXDeviceSelectionDialog {

	Logger log = Logger.getLogger("IXDeviceSetDatetimeDialog");

	// Dialog to provide higher level abstraction
	public IXDeviceSetDatetimeDialog(Shell parent, boolean multiple, boolean isUpload) {

		super(parent, multiple, isUpload);

	}

	protected void interactWithDevice(List<IXCommunicationLink> selectedSerialNumbers)
			throws FMApplicationException {

		ArrayList<LongExecutionProcess[]> arrayList = new ArrayList<LongExecutionProcess[]>();
		// Filled in the same order as the steps, so a reported index maps to that device's serial
		// number.
		ArrayList<String> serialNumbers = new ArrayList<String>();

		for (IXCommunicationLink link : selectedSerialNumbers) {
			arrayList.add(new LongExecutionProcess[] { new IXSetDatetimeProcess(new IXDataRetrieverImpl(
					new IXCommunicationLogic(link)), link.getSN())});
			serialNumbers.add(link.getSN());
		}
		ProgressBarDialog progressBarDialog = new ProgressBarDialog(selectSH, "Setting Device Time", arrayList, false);
		Object[] results = progressBarDialog.open();

		
		Integer numberOfSucess = (Integer) results[0];
		// For example, 3 of 3 succeeds, while 2 of 3 takes the error branch.
		boolean success = numberOfSucess.intValue() == serialNumbers.size();

		if (success) {
			MessageBox mb = new MessageBox(selectSH, SWT.OK);
			mb.setMessage(dialogMsgResource.getMessage("DeviceSetDateTimeSuccess"));
			mb.open();
			selectSH.close();
		}
		else {
			ArrayList<Integer> indexes = (ArrayList<Integer>) results[1];
			String display = "";
			for (Iterator iterator = indexes.iterator(); iterator.hasNext();) {
				Integer index = (Integer) iterator.next();
				display += serialNumbers.get(index);
				// Commas go between names but not after the last, for example A1,C3.
				display += (iterator.hasNext()) ? "," : "";
			}
			// Reuses the transfer error message, passing the success count, the total and the
			// joined serial numbers.
			throw new FMApplicationException("IXFileTransferError", new String[] {String.valueOf(numberOfSucess), String.valueOf(serialNumbers.size()), display});
		}
	}
}
