/*
 * Uploads the file named by fileName to the dongle: uploadFile passes its byte length to
 * setMaxNumber, then hands the File to the Quattro proxy built from the inherited dataRetriever.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.communication.QuattroCommandConstants;
import com.raldavo.fm.device.communication.interfaces.QuattroDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.File;

public class QuattroDongleFirmwareFileUploader extends BaseQuattroFileUploader {

	public QuattroDongleFirmwareFileUploader(QuattroDataRetriever communicationLink, String fileName) {
		super(communicationLink, fileName);
	}

	@Override
	protected void uploadFile() throws FMApplicationException {

		File file = new File(fileName);
		// File.length returns 0 for a missing file, so the maximum is then 0.
		setMaxNumber((int)file.length());
		AOPFactory.getQuattroProxy(dataRetriever).setFileToDevice(QuattroCommandConstants.DESTINATION_DONGLE, "3000", file);	
	}
}
