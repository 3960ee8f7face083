/*
 * Extends the device-selection dialog so the file chosen in the bootloader dialog is sent to every
 * selected device at once. For each selected link it wraps the link in IXCommunicationLogic and
 * IXDataRetrieverImpl and picks an uploader class by the firmware type constant. All uploaders
 * then run together under an IXProgressBarDialog. Cancelling ends quietly; full success shows a
 * message and closes the shell, and partial failure throws an error listing the serial numbers
 * that failed.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class CopyOfIXDeviceFirmwareUploadDialog extends IXDeviceSelectionDialog {
	Logger log = Logger.getLogger("IXDeviceConfigUploadDialog");
	private int firmwareType;
	private String fileName;

	public CopyOfIXDeviceFirmwareUploadDialog(Shell parent, boolean multiple, boolean isUpload, int firmwareType,
			String fileName) {
		super(parent, multiple, isUpload);
		this.firmwareType = firmwareType;
		this.fileName = fileName;
	}

	/**
	 * Called by the superclass with the links the user selected.
	 */
	@Override
	protected void interactWithDevice(List<IXCommunicationLink> selectedSerialNumbers)
			throws FMApplicationException {
		ArrayList<LongExecutionProcess[]> arrayList = new ArrayList<LongExecutionProcess[]>();
		ArrayList<String> serialNumbers = new ArrayList<String>();
		for (IXCommunicationLink link : selectedSerialNumbers) {
			BaseIXFileUploader baseIXFileUploader = null;
			IXCommunicationLogic ixCommunicationLogic = new IXCommunicationLogic(link);
			
			// The kernel and file system cases use the same uploader class and differ only in the
			// flag and the identifier string passed.
			switch (firmwareType) {
			case CopyOfIXBootloaderDialog.GAS_MCU:
				baseIXFileUploader = new IXGasMCUFirmwareFileUploader(new IXDataRetrieverImpl(ixCommunicationLogic),fileName);
				break;
			case CopyOfIXBootloaderDialog.SENSOR_MCU:
				baseIXFileUploader = new IXSensorMCUFirmwareFileUploader(new IXDataRetrieverImpl(ixCommunicationLogic),fileName);
				break;
			case CopyOfIXBootloaderDialog.RADIO_APPLICATION:
				baseIXFileUploader = new IXRadioApplicationFirmwareFileUploader(new IXDataRetrieverImpl(ixCommunicationLogic),fileName);
				break;
			case CopyOfIXBootloaderDialog.RADIO_LINUX_KERNEL:
				baseIXFileUploader = new IXRadioLinuxKernelFileUploader(new IXDataRetrieverImpl(ixCommunicationLogic),fileName,true,"B749");
				break;
			case CopyOfIXBootloaderDialog.BASIC_CONFIG:
				baseIXFileUploader = new IXGasConfigFileUploader(new IXDataRetrieverImpl(ixCommunicationLogic),fileName);
				break;
			case CopyOfIXBootloaderDialog.RADIO_CONFIG:
				baseIXFileUploader = new IXRadioConfigFileUploader(new IXDataRetrieverImpl(ixCommunicationLogic),fileName);
				break;
			case CopyOfIXBootloaderDialog.RADIO_FACTORY_CONFIG:
				baseIXFileUploader = new IXRadioFactoryConfigFileUploader(new IXDataRetrieverImpl(ixCommunicationLogic),fileName);
				break;
			case CopyOfIXBootloaderDialog.BASIC_UI_DICTIONARY:
				baseIXFileUploader = new IXUserUIDictionaryFileUploader(new IXDataRetrieverImpl(ixCommunicationLogic),fileName);
				break;
			case CopyOfIXBootloaderDialog.RADIO_LINUX_FILESYSTEM:
				baseIXFileUploader = new IXRadioLinuxKernelFileUploader(new IXDataRetrieverImpl(ixCommunicationLogic),fileName, false, "B74A");
				break;
			}
			// Each uploader goes into its own one-element array, and the serial number is added at
			// the same index, so a failed index from the progress dialog maps back to a serial
			// number.
			arrayList.add(new LongExecutionProcess[]{baseIXFileUploader});
			serialNumbers.add(link.getSN());

		}
		IXProgressBarDialog progressBarDialog = new IXProgressBarDialog(selectSH,"Upgrading Firmware", arrayList,false); 
		Object[] results = progressBarDialog.open();
		// A cancelled run shows nothing and leaves the dialog open.
		if(progressBarDialog.isCanceled()){
			return;
		}
		// The progress dialog returns the success count at index 0 and, at index 1, the list of
		// indexes that failed.
		Integer numberOfSucess = (Integer)results[0];
		// Success needs every device to succeed; for example 2 of 3 goes to the error branch.
		boolean success = numberOfSucess == serialNumbers.size();

		if (success) {
			MessageBox mb = new MessageBox(selectSH, SWT.OK);
			mb.setMessage(dialogMsgResource.getMessage("BootloadSuccess"));
			mb.open();
			selectSH.close();
		} else {
			ArrayList<Integer> indexes = (ArrayList<Integer>)results[1];
			String display = "";

			// Joins the failed serial numbers with commas: indexes [0, 2] over serials [SN1, SN2,
			// SN3] give "SN1,SN3".
			for(Iterator iterator = indexes.iterator() ; iterator.hasNext();){
				Integer index = (Integer)iterator.next();
				display = display + serialNumbers.get(index);
				if(iterator.hasNext()){
					display = display +",";
				}
			}
			
			// Message arguments are the success count, the total count and the failed serial list.
			throw new FMApplicationException("IXFileTransferError", new String[] { String.valueOf(numberOfSucess),String.valueOf(serialNumbers.size()),display });
		}
	}

}
