/*
 * Uploads a firmware file to a Quattro device, first setting the progress maximum. For a zip
 * archive, the maximum is the summed uncompressed size of its file entries. If the file cannot be
 * opened as a zip, the plain file length is used instead.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.communication.interfaces.QuattroDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class QuattroFirmwareFileUploader extends BaseQuattroFileUploader {

	public QuattroFirmwareFileUploader(QuattroDataRetriever dataRetriever, String fileName) {
		super(dataRetriever, fileName);
	}
	
	@Override
	protected void uploadFile() throws FMApplicationException {
		ZipFile file = null;
		
		try {
			file = new ZipFile(fileName);
			Enumeration<? extends ZipEntry> entries = file.entries();
			ZipEntry entry;
			int totalSize = 0;
			while (entries.hasMoreElements()) {
				entry = entries.nextElement();
				if (!entry.isDirectory()) {
					// The sum is kept in an int, so the maximum is the total bytes of all
					// non-directory entries.
					totalSize += entry.getSize();
				}
			}

			setMaxNumber(totalSize);
		} catch (IOException e) {
			// Reached when the file is not a readable zip; if it does not exist either, the
			// maximum is left unset.
			File noneZipFile = new File(fileName);
			if (noneZipFile.exists()) {
				setMaxNumber((int) noneZipFile.length());
			}
		} finally {
			try {
				if (file != null) {
					file.close();
				}
			} catch (IOException e) {
				log.error("Error: ", e);
			}
		}
		
		// The upload runs whichever way the maximum was found, sending the original file name
		// rather than any extracted entry.
		AOPFactory.getQuattroProxy(dataRetriever).setFileToDeviceAndSendCommand(fileName);
	}

}
