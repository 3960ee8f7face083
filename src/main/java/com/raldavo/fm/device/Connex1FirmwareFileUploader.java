/*
 * Uploads a firmware file to a Connex1 unit: uploadFile sets the progress maximum to the file
 * length in bytes, then hands the file name to the Connex1 proxy, which sends it to the device.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.communication.interfaces.Connex1DataRetriever;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.File;

public class Connex1FirmwareFileUploader extends Connex1BaseFileUploader {

	private String fileName;

	public Connex1FirmwareFileUploader(Connex1DataRetriever dataRetriever, String fileName) {
		super(dataRetriever);
		this.fileName = fileName;
	}

	@Override
	protected void uploadFile() throws FMApplicationException {
		File file = new File(fileName);
		setMaxNumber((int)file.length() );    
      AOPFactory.getConnex1Proxy(dataRetriever).setFileToDeviceAndSendCommand(fileName);
	}

}
