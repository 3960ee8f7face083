/*
 * Uploads a firmware file after sizing the progress total from it. For a zip archive, the
 * uncompressed sizes of its non-directory entries are summed; if the file cannot be opened as a
 * zip, its plain length is used instead. The link is then opened, the file is handed to the
 * retriever, and the link is closed whether or not the transfer threw. Returns true when the
 * transfer threw, and sets this class's own isWrong only for errors other than the cancel key.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.interfaces.ICAPIRDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ICAPCommandFirmwareFileUploader extends ICAPCommandFileUploader {
	private boolean isWrong;

	public ICAPCommandFirmwareFileUploader(
			ICAPIRDataRetriever dataRetriever, String fileName) {
		super(dataRetriever, fileName);
	}

	protected boolean uploadFile() throws FMApplicationException {
		ZipFile file = null;
		boolean failed = false;
		try {

			file = new ZipFile(fileName);
			Enumeration<? extends ZipEntry> entries = file.entries();
			int totalSize = 0;
			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				// Note that directory type file contributes no size, usually is
				// zero size already
				if (!entry.isDirectory()) {
					// ZipEntry.getSize returns -1 when the size is unknown, which lowers the
					// total.
					totalSize += entry.getSize();
				}
			}
			setMaxNumber(totalSize);

		} catch (java.io.IOException e) {
			File noneZipFile = new File(fileName);
			if (noneZipFile.exists()) {
				// The file length is cast to int, and a missing file leaves maxNumber at its
				// earlier value.
				setMaxNumber((int) noneZipFile.length());
			}

		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}
		}

		try {
			if (dataRetriever != null) {
				dataRetriever.openLink();
				dataRetriever.setFileToDeviceAndSendCommand(fileName);
			}
		} catch (FMApplicationException e) {
			// A cancel arrives as an exception with this key. It still makes the method return
			// true, but it is not recorded as an error.
			if (!e.getKey().equals("ThrowCancelExceptionToStopFollowingProcess")) {
				isWrong = true;
			}
			// the returned flag reports that the upload did not complete
			failed = true;
		} finally {
			if (dataRetriever != null) {
				try {
					dataRetriever.closeLink();
				} catch (Exception e) {
					log.error("Error: ", e);
				}
			}
		}
		return failed;
	}

}
