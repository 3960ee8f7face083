/*
 * Lets the user pick devices and hands them to a command selection dialog, then closes this
 * selection shell once that dialog's open() returns.
 */
package com.raldavo.fm.gui.device.IX.dialog;

import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.exception.FMApplicationException;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Shell;

public class IXDeviceSendCommandDialog extends IXDeviceSelectionDialog {

	Logger log = Logger.getLogger("IXDeviceSetDatetimeDialog");

	// Dialog to provide higher level abstraction
	public IXDeviceSendCommandDialog(Shell parent, boolean multiple, boolean isUpload) {

		super(parent, multiple, isUpload);

	}

	protected void interactWithDevice(List<IXCommunicationLink> selectedSerialNumbers)
			throws FMApplicationException {

		// The base dialog's OK handler has already opened the selected links by the time they
		// reach the command dialog.
		new IXDeviceCommandSelectionDialog(parent, selectedSerialNumbers).open();
		selectSH.close();

	}
}
