/*
 * Uploads a factory configuration file through the AOP proxy for the data retriever. The proxy
 * sends the file to C0 under 9100 and sets the device date and time. The progress maximum is the
 * file length in bytes.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.communication.interfaces.IXDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.File;

public class IXFactoryConfigFileUploader extends BaseIXFileUploader {
	
	public IXFactoryConfigFileUploader(IXDataRetriever dataRetriever, String fileName) {
		super(dataRetriever, fileName);
	}

	protected void uploadFile() throws FMApplicationException {
		File file = new File(this.fileName);
			// The byte count is the progress maximum that getPercentageFinishedString measures
			// against.
			setMaxNumber((int) file.length());
			AOPFactory.getIXProxy(dataRetriever).setFileToDeviceAndSetDatetime("C0","9100",file);
			
	}
	
	public String getDisplay() {
		String message="";
		String percentageFinishedString=getPercentageFinishedString();
		message=dialogMessageResource.getMessage("FileUploadPercentage",new String[]{percentageFinishedString});
		return message;
	}
	

}
