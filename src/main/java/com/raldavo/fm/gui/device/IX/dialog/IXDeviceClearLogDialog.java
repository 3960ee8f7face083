/*
 * Device-selection dialog whose action on the chosen devices is to open the log-clearing dialog
 * for them.
 */
package com.raldavo.fm.gui.device.IX.dialog;

import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.exception.FMApplicationException;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Shell;

public class IXDeviceClearLogDialog extends  IXDeviceSelectionDialog{
	Logger log=Logger.getLogger("IXDeviceSetDatetimeDialog");

	public IXDeviceClearLogDialog(Shell parent, boolean multiple, boolean isUpload) {
		super(parent, multiple, isUpload);
	}


	/**
	 * The log dialog's open blocks until that dialog is disposed, so this selection dialog closes
	 * only after the user is done with the logs.
	 */
	@Override
	protected void interactWithDevice(List<IXCommunicationLink> selectedSerialNumbers) throws FMApplicationException {
		new IXDeviceClearlogSelectionDialog(parent, selectedSerialNumbers).open();
		selectSH.close();
	}
}
