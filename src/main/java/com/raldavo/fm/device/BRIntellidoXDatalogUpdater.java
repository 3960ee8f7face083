/*
 * Imports one or more device data files into the database through a COLogUpdater and reports
 * progress and a message while it runs. Either the file list or a serial number is given at
 * construction; process() creates the updater, configures it, then feeds it each file in turn, and
 * getCurrentNumber, getDisplay and isWrong read the state process() leaves behind.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMInMemoryParameterMap;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.util.ArrayList;

public class BRIntellidoXDatalogUpdater extends LongExecutionProcess {
	private boolean isWrong;
	private boolean results;
	private String fileName = "";
	private final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();

	private String sn;
	private COLogUpdater updater;
	private ArrayList<String> fileList;
	private String message = "";
	private ResourceLocator exceptionMessageResource = MessageResourceFactory.getExceptionMessageResource();

	public BRIntellidoXDatalogUpdater(ArrayList<String> iofiles) {
		this("");
		fileList = iofiles;
	}

	public BRIntellidoXDatalogUpdater(String string) {
		sn = string;
	} // eof BRIntellidoXDatalogUpdater

	/**
	 * Progress comes straight from the updater, so it is 0 until process() has created one.
	 */
	public int getCurrentNumber() {
		if (updater != null) {
			return updater.getCurrentNumber();
		}
		return 0;
	} // eof getCurrentNumber

	public String getDisplay() {
		if (isWrong) {
			return message;
		}
		return dialogMessageResource.getMessage("FileImportPercentageForSerialNumber", new String[] { fileName, getPercentageFinishedString(), sn });
	} // eof getDisplay

	/**
	 * The maximum stays at 100 whatever the number of files, so the updater's count is read as a
	 * percentage.
	 */
	public int getMaxNumber() {
		return 100;
	} // eof getMaxNumber

	public boolean getResults() {
		return results;
	} // eof getResults

	public String getNotes() {
		return "";
	} // eof getNotes

	public boolean isWrong() {
		return isWrong;
	} // eof isWrong

	public Object process() {
		String status = "cvtRunError";
		results = false;

		try {
			updater = new COLogUpdater(Database.getInstance(), "CODD2F");
			// The FilterZero parameter is passed to the updater as its flags, and "1" is used when
			// it is unset.
			String filterZero = (String) FMInMemoryParameterMap.getValueForName("FilterZero");
			if (filterZero != null) {
				updater.setFlags(filterZero);
			} else {
				updater.setFlags("1");
			}
			// With no file list, a single file is expected in the device folder under the
			// configured output directory, named from the serial number.
			if (fileList == null) {

				String path = Util.getApplicationProperties("python.output.directory") + "//" + Devices.getText(Devices.ID);

				fileName = Devices.getShortText(Devices.C1) + sn + "." + "dal";
				fileName = path + "//" + fileName;
				fileList = new ArrayList<String>();
				fileList.add(fileName);
			}
			for (String fileToBeImported : fileList) {

				File file = new File(fileToBeImported);
				// Once taken from the first file name (characters 2 to 19), sn is no longer empty,
				// so later files reuse that value.
				if (sn.equals("")) {
					sn = file.getName().substring(2, 20);
				}

				status = updater.update(file.getAbsolutePath(), sn);
			}

			// Only the status of the last file processed decides the result.
			if (status.equals("good")) {
				results = true;
			} else {
				results = false;
			}
		} catch (Exception ex) {
			// Any exception, including a name under 20 characters, is reported as a localized
			// failure message naming sn.
			message = exceptionMessageResource.getMessage("IntelliDoXFiledownloadFailure", new String[] { sn });
			isWrong = true;
		}

		return results;
	} // eof process

	@Override
	public void setCancel(boolean cancel) {

	}

} // eof BRIntellidoXDatalogUpdater
