package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.util.ArrayList;

public class BRIntelliDoXEventUpdater extends LongExecutionProcess {
	private boolean isWrong;
	private boolean results;
	private String fileName = "";
	private final ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();

	private String sn;
	private BREventUpdater resultEventUpdater;
	private ArrayList<String> fileList;
	private String message = "";
	private int currentIndex = 0;

	public BRIntelliDoXEventUpdater(ArrayList<String> iofiles) {
		this("");
		fileList = iofiles;
	}

	public BRIntelliDoXEventUpdater(String string) {
		sn = string;
	} // eof BRIntelliDoXEventUpdater

	public int getCurrentNumber() {
		if (resultEventUpdater == null)
			return 0;
		return Math.min(currentIndex * 100 + resultEventUpdater.getCurrentNumber(), getMaxNumber());
	} // eof getCurrentNumber

	public String getDisplay() {
		if (isWrong) {
			return message;
		}
		return dialogMessageResource.getMessage(
				"FileImportPercentageForSerialNumber", new String[] {
						fileName, getPercentageFinishedString(), sn });
	} // eof getDisplay

	public int getMaxNumber() {
		if (fileList == null) {
			return 100;
		}
		// Each file counts for 100 progress steps, e.g. three files give a maximum of 300.
		return 100 * fileList.size();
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

			// Database access goes through this updater, which is created on every run, so
			// progress restarts when process is called again.
			resultEventUpdater = new BREventUpdater(Database.getInstance(), false, false);

			if (fileList == null) {

				String path = Util.getApplicationProperties("python.output.directory")
						+ "//" + Devices.getText(Devices.ID);

				fileName = Devices.getShortText(Devices.BR) + sn + "." + "evl";
				fileName = path + "//" + fileName;
				fileList = new ArrayList<String>();
				fileList.add(fileName);
			}
			boolean snFromName = sn.equals("");
			boolean allGood = true;
			for (String fileToBeImported : fileList) {
				File file = new File(fileToBeImported);
				// When no serial number was given, characters 2 to 19 of each file name are
				// used. A name shorter than 20 characters throws, which is caught below and
				// reported through the display.
				if (snFromName) {
					sn = file.getName().substring(2, 20);
				}

				status = resultEventUpdater.update(file.getAbsolutePath(), sn);
				if (!"good".equals(status))
					allGood = false;
				currentIndex++;
			}

			// The result is true only if every file imported reported good.
			if (allGood && status.equals("good")) {
				results = true;
			} else {
				results = false;
			}
		} catch (Exception ex) {
			// After any exception the display shows the exception text instead of the progress
			// line.
			isWrong = true;
			message = ex.getMessage();
		}

		return results;
	} // eof process

	@Override
	public void setCancel(boolean cancel) {

	}
} // eof BRIntelliDoXEventUpdater
