/*
 * process() builds one AQLogUpdater on the shared Database, sets its flags from the in-memory
 * FilterZero parameter and passes it each listed file's absolute path in turn, storing the file's
 * name for the progress text. getCurrentNumber and getDisplay read state that process() writes
 * (the updater's own count and the current file name), so callers can poll them while the import
 * runs. An exception on any file ends the loop, stores a failure message naming that file and sets
 * isWrong, which switches getDisplay to that message.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.FMInMemoryParameterMap;

import java.io.File;
import java.util.ArrayList;

/**
 * Long-running import of Quattro datalog files found by the IntelliDoX file import, through
 * AQLogUpdater. The serial numbers come from the files' rows.
 */
public class QuattroIntellidoXDatalogUpdater extends LongExecutionProcess {
	private boolean isWrong;
	private boolean results;
	private String fileName = "";
	private final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	private AQLogUpdater updater;
	private ArrayList<String> fileList;
	private String message = "";
	private ResourceLocator exceptionMessageResource = MessageResourceFactory.getExceptionMessageResource();

	public QuattroIntellidoXDatalogUpdater(ArrayList<String> fileList) {
		this.fileList = fileList;
	}

	@Override
	public int getCurrentNumber() {
		// Before process() has created the updater, progress reads as zero.
		if (updater != null)
			return updater.getCurrentNumber();
		return 0;
	}

	@Override
	public String getDisplay() {
		if (isWrong)
			return message;
		return dialogMessageResource.getMessage("FileImportPercentageForSerialNumber",
				new String[] { fileName, getPercentageFinishedString(), "" });
	}

	@Override
	public int getMaxNumber() {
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
		return isWrong;
	}

	@Override
	public Object process() {
		// With an empty fileList this status is never replaced, so the result is false without
		// isWrong being set.
		String status = "cvtRunError";
		results = false;
		try {
			updater = new AQLogUpdater(Database.getInstance());
			String filterZero = (String) FMInMemoryParameterMap.getValueForName("FilterZero");
			// With no FilterZero parameter stored, the flags default to "1".
			updater.setFlags(filterZero != null ? filterZero : "1");
			for (String fileToBeImported : fileList) {
				fileName = new File(fileToBeImported).getName();
				status = updater.update(new File(fileToBeImported).getAbsolutePath());
			}
			// Only the status of the last file decides the result, as for the other device types.
			results = status.equals("good");
		} catch (Exception e) {
			// fileName holds the file being imported when the failure happened, or "" if it came
			// before the first file, for example while the updater was being built.
			message = exceptionMessageResource.getMessage("IntelliDoXFiledownloadFailure", new String[] { fileName });
			isWrong = true;
		}
		return results;
	}

	@Override
	public void setCancel(boolean cancel) {
	}
}
