/*
 * Downloads the configuration item with id "9100" from the selected devices through a progress
 * dialog, then parses the downloaded file from the configured output directory into the inherited
 * results field. Each selected link is opened and wrapped in a downloader task, and all tasks run
 * inside ProgressBarDialog. On failure, the shared FileTransferRecoveryGetMap decides what happens
 * next: a generic error when the map is empty, otherwise a prompt that either re-runs the whole
 * method or resets the map.
 */
package com.raldavo.fm.gui.device.IX.dialog;

import com.raldavo.fm.device.IXConfigConverter;
import com.raldavo.fm.device.IXDataRetrieverImpl;
import com.raldavo.fm.device.IXFileDownloader;
import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;
import com.raldavo.fm.util.FileTransferRecoveryGetMap;
import com.raldavo.fm.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog is responsible for getting the configuration file from the Inspector device
 * and builds the dialog that is shown to the user while the feature can be used. 
 */
public class IXDeviceConfigDownloadDialog extends IXDeviceSelectionDialog{
	Logger log = Logger.getLogger("IXDeviceConfigDownloadDialog");

    public IXDeviceConfigDownloadDialog(Shell parent, boolean multiple, boolean isUpload) {
        super(parent, multiple, isUpload);

    }

	/**
	 * @see com.raldavo.fm.gui.device.IX.dialog.IXDeviceSelectionDialog#interactWithDevice(java.util.List)
	 */
    @Override
    protected void interactWithDevice(List<IXCommunicationLink> selectedSerialNumbers) throws FMApplicationException {
        IXConfigConverter ixConfigConverter = new IXConfigConverter();
        ArrayList<LongExecutionProcess[]> arrayList = new ArrayList<LongExecutionProcess[]>();
        // Only the serial number of the last link in the loop survives here, so with several links
        // the file name below is built from the last one.
        String selectedSerialNumber = "";

        for (IXCommunicationLink link : selectedSerialNumbers) {
            link.open();
            selectedSerialNumber = link.getSN();
            // Each link becomes its own one-element task array, so the progress dialog treats each
            // device as a separate step.
            arrayList.add(new LongExecutionProcess[] { new IXFileDownloader(new IXDataRetrieverImpl(new IXCommunicationLogic(link)), new String[] { "9100" }, link.getSN()) });
        }
        String outDir = Util.getApplicationProperties("python.output.directory");

        // Example: an output directory "out" and serial "123" give "out//123_IXConfig.bwt", the
        // path that is parsed after a successful download.
        String fileName = outDir + "//" + selectedSerialNumber + "_" + "IXConfig.bwt";
        ProgressBarDialog progressBarDialog = new ProgressBarDialog(selectSH, "Downloading From Device", arrayList, false);
        // The first element of the progress dialog's result is read as the count of tasks that
        // succeeded.
        int numberOfSuccess = (Integer) progressBarDialog.open()[0];

        // Success means exactly one task succeeded, not that all selected devices did.
        boolean success = numberOfSuccess == 1;
        // check if canceled by user
        if (progressBarDialog.isCanceled()) {
            return;
        }
        
        // if failed throw the exception
        if (!success) {
            Map<IXCommunicationLink, Map<String, String[]>> map = FileTransferRecoveryGetMap.getMap();
            // Without any recovery entries there is nothing to offer a retry for, so a plain
            // transfer error is raised.
            if (map.isEmpty())
            	throw new FMApplicationException("FileTransferError");
            
            // build the message to the string
            String display = "";
            // Builds a comma-separated list of serials from the recovery map's keys, for example
            // "A,B", with no trailing comma.
            Iterator iterator = map.keySet().iterator();
            while (iterator.hasNext()) {
            	IXCommunicationLink sn = (IXCommunicationLink) iterator.next();
            	display += sn.getSN();
            	if (iterator.hasNext())
            		display += ",";
            }
            // ask the user if they want to retry, if not clear out the map
            MessageBox mb = new MessageBox(selectSH, SWT.YES | SWT.NO);
            mb.setMessage(dialogMsgResource.getMessage("FileTransferRetry", new String[] { display } ));
            int open = mb.open();
            // A retry calls this method again with the model's current selection rather than the
            // map's keys, so every round adds a stack frame. Declining resets the recovery map.
            if (open == SWT.YES) interactWithDevice(model.getSelectedSerialNumbers());
            	else FileTransferRecoveryGetMap.resetAll();
            return;
        } else {
            try {
                // Any failure while parsing or while showing the message is rethrown as
                // ErrorInIXSetting, and the original exception is not attached.
                results = ixConfigConverter.parseConfig(fileName);
                MessageBox mb = new MessageBox(selectSH, SWT.OK);
                mb.setMessage(dialogMsgResource.getMessage("ReadFromDeviceSuccess"));
                mb.open();
                // The selection shell closes only after the user has acknowledged the success
                // message.
                selectSH.close();
			} catch (Exception e) {
				throw new FMApplicationException("ErrorInIXSetting");
			}
        }
    }
}
