/*
 * Opens an IXDeviceRAndDCommandDialog for the devices picked in the inherited selection dialog and
 * closes the selection shell once that dialog returns.
 */
package com.raldavo.fm.gui.device.IX.dialog;

import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.exception.FMApplicationException;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Shell;

public class IXDeviceRANDDOptionsDialog extends IXDeviceSelectionDialog{
	Logger log = Logger.getLogger("IXDeviceRANDDOptionsDialog");
	
	public IXDeviceRANDDOptionsDialog(Shell parent, boolean multiple, boolean isUpload) {
		super(parent, multiple, isUpload);
	}

	@Override
	protected void interactWithDevice(List<IXCommunicationLink> selectedSerialNumbers) throws FMApplicationException {
		// open() runs its own event loop until its shell is disposed, so the close below happens
		// only after the command dialog is gone.
		new IXDeviceRAndDCommandDialog(parent, selectedSerialNumbers).open();
		selectSH.close();
	}
}
