/*
 * Uploads one firmware or configuration file to each selected device, picking the uploader class
 * from the file's ICAP id string. Each link is opened, wrapped in IXCommunicationLogic and the
 * chosen uploader, and run as one step of IXProgressBarDialog. Full success shows a message and
 * closes the selection shell. A partial failure either raises an error listing serials, when
 * FileTransferRecoveryPutMap is empty, or offers a retry restricted to the links held in that map.
 */
package com.raldavo.fm.gui.device.IX.dialog;

import com.raldavo.fm.device.BaseIXFileUploader;
import com.raldavo.fm.device.IXDataRetrieverImpl;
import com.raldavo.fm.device.IXGasConfigFileUploader;
import com.raldavo.fm.device.IXGasMCUFirmwareFileUploader;
import com.raldavo.fm.device.IXRadioApplicationFirmwareFileUploader;
import com.raldavo.fm.device.IXRadioConfigFileUploader;
import com.raldavo.fm.device.IXRadioFactoryConfigFileUploader;
import com.raldavo.fm.device.IXRadioLinuxKernelFileUploader;
import com.raldavo.fm.device.IXSensorMCUFirmwareFileUploader;
import com.raldavo.fm.device.IXUserUIDictionaryFileUploader;
import com.raldavo.fm.device.communication.IXCommunicationLink;
import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.IXProgressBarDialog;
import com.raldavo.fm.util.FileTransferRecoveryPutMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class IXDeviceFirmwareUploadDialog extends IXDeviceSelectionDialog{
	Logger log = Logger.getLogger("IXDeviceConfigUploadDialog");
	/**
	 * Compared with equals in every loop pass, so it must be non-null whenever devices are
	 * selected.
	 */
	private String fileICAPId;
	/**
	 * Passed unchanged to whichever uploader the id selects.
	 */
	private String fileName;
	
	public IXDeviceFirmwareUploadDialog(Shell parent, boolean multiple, boolean isUpload, String fileICAPId, String fileName) {
		super(parent, multiple, isUpload);
		this.fileICAPId = fileICAPId;
		this.fileName = fileName;
	}

	@Override
	protected void interactWithDevice(
			List<IXCommunicationLink> selectedSerialNumbers)
			throws FMApplicationException {

		ArrayList<LongExecutionProcess[]> arrayList = new ArrayList<LongExecutionProcess[]>();
		ArrayList<String> serialNumbers = new ArrayList<String>();
		for (IXCommunicationLink link : selectedSerialNumbers) {
			link.open();
			BaseIXFileUploader baseIXFileUploader = null;
			// One logic object is created per link and shared by the IXDataRetrieverImpl of the
			// chosen branch.
			IXCommunicationLogic ixCommunicationLogic = new IXCommunicationLogic(link);
			// B749, B74A and B743 all use the kernel uploader and differ only in the boolean
			// passed to it: true for B749, false for the other two.
			if (fileICAPId.equals("B749")) {
				baseIXFileUploader = new IXRadioLinuxKernelFileUploader(new IXDataRetrieverImpl(
						ixCommunicationLogic), fileName, true, fileICAPId);
			} else if (fileICAPId.equals("B74A")) {
				baseIXFileUploader = new IXRadioLinuxKernelFileUploader(new IXDataRetrieverImpl(
						ixCommunicationLogic), fileName, false, fileICAPId);
			} else if (fileICAPId.equals("B743")) {
				baseIXFileUploader = new IXRadioLinuxKernelFileUploader(new IXDataRetrieverImpl(
						ixCommunicationLogic), fileName, false, fileICAPId);
			} else if (fileICAPId.equals("B844")) {
				baseIXFileUploader =  new IXRadioApplicationFirmwareFileUploader(new IXDataRetrieverImpl(
						ixCommunicationLogic), fileName);
			} else if (fileICAPId.equals("9110")) {
				baseIXFileUploader =  new IXSensorMCUFirmwareFileUploader(new IXDataRetrieverImpl(
						ixCommunicationLogic), fileName);
			} else if (fileICAPId.equals("9141")) {
				baseIXFileUploader =  new IXGasMCUFirmwareFileUploader(new IXDataRetrieverImpl(
						ixCommunicationLogic), fileName);
			} else if (fileICAPId.equals("9100")) {
				baseIXFileUploader =  new IXGasConfigFileUploader(new IXDataRetrieverImpl(
						ixCommunicationLogic), fileName);
			} else if (fileICAPId.equals("B848")) {
				baseIXFileUploader =  new IXRadioConfigFileUploader(new IXDataRetrieverImpl(
						ixCommunicationLogic), fileName);
			} else if (fileICAPId.equals("B851")) {
				baseIXFileUploader =  new IXRadioFactoryConfigFileUploader(new IXDataRetrieverImpl(
						ixCommunicationLogic), fileName);
			}else if (fileICAPId.equals("9105")) {
				baseIXFileUploader =  new IXUserUIDictionaryFileUploader(new IXDataRetrieverImpl(
						ixCommunicationLogic), fileName);
			}
			// One uploader per device, wrapped in a one-element array so each device is a separate
			// progress step.
			arrayList.add(new LongExecutionProcess[] { baseIXFileUploader });
			// Kept parallel to arrayList, so positions from the progress dialog index into this
			// list.
			serialNumbers.add(link.getSN());
		}
		
		IXProgressBarDialog progressBarDialog = new IXProgressBarDialog(selectSH, "Upgrading Firmware", arrayList, true);
		Object[] results = progressBarDialog.open();
		// The success count is read before the cancellation check, but it is only acted on after
		// that check.
		Integer numberOfSucess = (Integer) results[0];
		boolean success = (numberOfSucess == serialNumbers.size());

		// On cancel the method returns without touching the recovery map.
		if (progressBarDialog.isCanceled())
			return;
		
		if (success) {
			MessageBox mb = new MessageBox(selectSH, SWT.OK);
			mb.setMessage(dialogMsgResource.getMessage("BootloadSuccess"));
			mb.open();
			selectSH.close();
		} else {
			// Positions from the dialog's second result are mapped back to serial numbers for the
			// messages below.
			ArrayList<Integer> indexes = (ArrayList<Integer>) results[1];
			String display = "";
			Iterator iterator = indexes.iterator();
			while (iterator.hasNext()) {
				Integer index = (Integer) iterator.next();
				display += serialNumbers.get(index);
				if (iterator.hasNext())
					display += ",";
			}
			Map<IXCommunicationLink, String[]> map = FileTransferRecoveryPutMap.getMap();
			// An empty recovery map means there is nothing to resume, so the counts and serials
			// are reported as an error instead.
			if (map.isEmpty()) {
				throw new FMApplicationException("IXFileTransferError",	new String[] { String.valueOf(numberOfSucess), String.valueOf(serialNumbers.size()),
								display });
			}
			// ask the user if they want to retry the failed list if not clear out the map
			MessageBox mb = new MessageBox(selectSH, SWT.YES | SWT.NO);
			mb.setMessage(dialogMsgResource.getMessage("FileTransferRetry", new String[] { display } ));
			int open = mb.open();
			if (open == SWT.YES){
				// The retry runs only over the links stored in the recovery map, copied into a new
				// list in the map's key-set order. It then repeats the whole flow, including
				// reopening links and prompting again on another failure.
				List<IXCommunicationLink> links = new ArrayList<IXCommunicationLink>(map.keySet());
				interactWithDevice(links);
			}
			else 
				FileTransferRecoveryPutMap.resetAll();
			return;
		}
	}
}
