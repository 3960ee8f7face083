/*
 * Uploads a gas configuration file to C0 under 9100. It sends 91EA=1 first, and the finally block
 * always sends 91EA=0, even after a cancel. The progress maximum is the file length in bytes.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.interfaces.IXDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class IXGasConfigFileUploader extends BaseIXFileUploader {
	
	public IXGasConfigFileUploader(IXDataRetriever dataRetriever, String fileName) {
		super(dataRetriever, fileName);
	}

	protected void uploadFile() throws FMApplicationException {
		File file = new File(this.fileName);
		setMaxNumber((int) file.length());
		try {
			dataRetriever.sendAndReceiveMessage("91EA=1".getBytes("US-ASCII"));
			dataRetriever.setFileToDevice("C0", "9100", file);
		} catch (UnsupportedEncodingException e) {
			log.error("Error: ", e);
		} finally {
			try {
				// Skips the cancel check, so the disable command still reaches the device after a
				// user cancel. A failure here is only logged.
				dataRetriever.getCommunicationLogic().sendAndReceiveMessageWithoutCheckingCancelStatus("91EA=0".getBytes("US-ASCII"));
			} catch (Exception e) {
				log.error("Error: ", e);
			}
		}
	}

	public String getDisplay() {
		String message="";
		String percentageFinishedString=getPercentageFinishedString();
		message=dialogMessageResource.getMessage("FileUploadPercentage",new String[]{percentageFinishedString});
		return message;
	}
	

}
