/*
 * Uploads a firmware file to C0 under 9141. It uses the same 91EA=1 and 91EA=0 bracketing as the
 * gas configuration upload, with the progress maximum set to the file length in bytes.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.interfaces.IXDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class IXGasMCUFirmwareFileUploader extends BaseIXFileUploader {
	
	public IXGasMCUFirmwareFileUploader(IXDataRetriever dataRetriever, String fileName) {
		super(dataRetriever, fileName);
	}

	protected void uploadFile() throws FMApplicationException {
		File file = new File(this.fileName);
		setMaxNumber((int) file.length());
		try {
			dataRetriever.sendAndReceiveMessage("91EA=1".getBytes("US-ASCII"));
			dataRetriever.setFileToDevice("C0", "9141", file);
			// Waits 9 seconds after the transfer, before the finally block sends 91EA=0. An
			// interrupted wait is logged and the disable command is still sent.
			Thread.sleep(9000);
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		} catch (InterruptedException e) {
			log.error("Error: ", e);
		} finally {
			try {
				dataRetriever.getCommunicationLogic().sendAndReceiveMessageWithoutCheckingCancelStatus("91EA=0".getBytes("US-ASCII"));
			} catch (Exception e) {
				log.error("Error: ", e);
			}
		}
	}
}
