/*
 * Imports device log files into the database through an MCIntelliDoXLogUpdater and reports
 * progress as a LongExecutionProcess. process() either uses the file list it was given or builds
 * one path from the serial number. It then passes each file and a serial number to the updater and
 * records whether every import returned "good". getCurrentNumber, getDisplay, getResults and
 * isWrong read the fields that process() sets.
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

import org.apache.log4j.Logger;

public class MicroclipIntellidoXDatalogUpdater extends LongExecutionProcess {
	Logger log = Logger.getLogger("MicroclipIntellidoXDatalogUpdater");
	/**
	 * Set only when process() throws, and it makes getDisplay show the error message instead of
	 * the progress text.
	 */
	private boolean isWrong;
	private boolean results;
	private String fileName = "";
	private final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	private String sn;
	private MCIntelliDoXLogUpdater updater;
	private ArrayList<String> fileList;
	private String message = "";
	private ResourceLocator exceptionMessageResource = MessageResourceFactory.getExceptionMessageResource();

	public MicroclipIntellidoXDatalogUpdater(ArrayList<String> fileList) {
		// The serial number starts empty here, so process() takes it from each file name in the
		// list.
		this("");
		this.fileList = fileList;
	}

	/**
	 * A non-empty serial number makes process() build a single file path from it.
	 */
	public MicroclipIntellidoXDatalogUpdater(String sn) {
		super();
		this.sn = sn;
	}

	@Override
	public int getCurrentNumber() {
		// Before process() creates the updater there is nothing to report, so 0 is returned.
		if (updater != null) {
			return updater.getCurrentNumber();
		}
		return 0;
	}

	@Override
	public String getDisplay() {
		if (isWrong) {
			return message;
		} else {
			return dialogMessageResource.getMessage("FileImportPercentageForSerialNumber",
					new String[] { fileName, getPercentageFinishedString(), sn });
		}
	}

	@Override
	public int getMaxNumber() {
		// The updater's current number is measured against a fixed maximum of 100.
		return 100;
	}

	@Override
	public boolean getResults() {
		return results;
	}

	@Override
	public String getNotes() {
		return "";
	}

	@Override
	public boolean isWrong() {
		return this.isWrong;
	}

	@Override
	public Object process() {
		String status = "cvtRunError";

		results = false;

		try {
			updater = new MCIntelliDoXLogUpdater(Database.getInstance(), "MCID2F");
			// The FilterZero parameter becomes the updater's flags, and "1" is used when it is not
			// set.
			String filterZero = (String) FMInMemoryParameterMap.getValueForName("FilterZero");
			if (null != filterZero) {
				updater.setFlags(filterZero);
			} else {
				updater.setFlags("1");
			}

			if (fileList == null) {
				// Without a file list, one path is built from the output directory, "//", the
				// device folder, the MC short text, the serial number and ".dal". The list made
				// here stays in the field.
				String outDir = Util.getApplicationProperties("python.output.directory") + "//" + Devices.getText(Devices.ID);
				fileName = Devices.getShortText(Devices.MC) + sn + "." + "dal";
				fileName = outDir + "//" + fileName;

				fileList = new ArrayList<String>();
				fileList.add(fileName);
			}

			String failedStatus = null;
			// Checked once before the loop because sn is overwritten for each file. Testing sn
			// inside the loop would give every later file the first file's serial number.
			boolean snFromFile = sn.equals("");
			// An empty list leaves status at "cvtRunError", so results ends false.
			for (String fileToBeImported : fileList) {
				File file = new File(fileToBeImported);
				fileName = fileToBeImported;

				// The serial number is characters 2 to 19 of each file name.
				if (snFromFile) {
					// A name shorter than 20 characters throws here, and the catch below turns
					// that into the isWrong error state.
					sn = file.getName().substring(2, 20);
				}

				// Each file is imported even after an earlier one has failed.
				status = updater.update(file.getAbsolutePath(), sn);
				if (failedStatus == null && !"good".equals(status)) {
					failedStatus = status;
				}
			}
			if (failedStatus != null) {
				status = failedStatus;
			}

			// The first failed file, if any, decides the result; otherwise the last status does.
			if (status.equals("good")) {
				log.info("Microclip " + sn + " - Status Succeed");
				results = true;
			} else {
				log.info("Microclip " + sn + " - Status Failed");
				results = false;
			}
		} catch (Exception e) {
			log.info("Microclip " + sn + " - Exception happened", e);
			message = exceptionMessageResource.getMessage("IntelliDoXFiledownloadFailure", new String[] { sn });
			this.isWrong = true;
		}

		// True is returned in every case, so callers learn the outcome from getResults and
		// isWrong.
		return true;
	}

	@Override
	public void setCancel(boolean cancel) {

	}
}
