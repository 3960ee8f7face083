/*
 * Imports event-log files into the database as a long-running process, passing each file and a
 * serial number to a ResultEventUpdater of type FT_COD. The list constructor takes serial numbers
 * from the file names, and the serial constructor builds one .evl path. The result is true only
 * when every file reports good, and an empty list gives false. An exception sets isWrong but keeps
 * no message.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * Updates the intellidox event log 
 * 
 *
 */
public class Connex1IntellidoXEventUpdater extends LongExecutionProcess {

	private boolean isWrong;
	private boolean results;
	private String fileName = "";
	private final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	private String sn;
	private ResultEventUpdater resultEventUpdater;	
	private ArrayList<String> fileList;

	public Connex1IntellidoXEventUpdater(ArrayList<String> fileList) {
		// An empty serial makes process cut each serial number from the file name.
		this("");
		this.fileList = fileList;
	}
	
	public Connex1IntellidoXEventUpdater(String sn) {
		this.sn = sn;
	}
	@Override
	public int getCurrentNumber() {
		if(resultEventUpdater == null)
			return 0;
		else
			return resultEventUpdater.getCurrentNumber();
	}

	@Override
	public String getDisplay() {
		// Shows the percentage text even after a failure, since no error message is kept; fileName
		// is empty when a list was given.
		return dialogMessageResource.getMessage("FileImportPercentageForSerialNumber", new String[] {fileName, getPercentageFinishedString(), sn});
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
		// Because status starts as cvtRunError, an empty fileList leaves results false.
		String status = "cvtRunError";
		results = false;
		try {
			
			resultEventUpdater = new ResultEventUpdater(Database.getInstance(), ResultEventUpdater.FT_COD);
			if (fileList == null) {
				// Without a list, a single .evl file is built from the output directory,
				// Devices.getText(Devices.ID), Devices.getShortText(Devices.C1) and sn.
				String outDir = Util.getApplicationProperties("python.output.directory") + "//" + Devices.getText(Devices.ID);
				fileName = Devices.getShortText(Devices.C1) + sn+ "." + "evl";
				fileName = outDir + "//" + fileName;				
				
				fileList = new ArrayList<String>();
				fileList.add(fileName);
			}
			// Decided once, before the loop, so each file in a list gets the serial from its own
			// name.
			boolean snFromName = sn.equals("");
			boolean allGood = true;
			for (String fileToBeImported : fileList) {
				File file = new File(fileToBeImported);
				
				if (snFromName) { // extract sn from filename
					String name = file.getName();
					// Takes characters 2 through 19 of the name; a shorter name throws, and the
					// catch sets isWrong.
					sn = name.substring(2, 20);
				}
				status = resultEventUpdater.update(file.getAbsolutePath(), sn);
				if (!"good".equals(status))
					allGood = false;
			}
			// The result is true only if every file imported reported good.
			if (allGood && status.equals("good"))
				results = true;
			else
				results = false;
		} catch (Exception e){
	        isWrong = true;  
		}
		return results;
		
	}

	/**
	 * Does nothing, so the import always runs to the end.
	 */
	@Override
	public void setCancel(boolean cancel) {
	}

}
