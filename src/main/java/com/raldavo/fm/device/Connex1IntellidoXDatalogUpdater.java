/*
 * Imports datalog files into the database as a long-running process, passing each file and a
 * serial number to a COLogUpdater of type CODD2F. The list constructor takes each serial number
 * from the file name. The serial constructor builds a single .dal path from that serial. The
 * FilterZero parameter, defaulting to "1", sets the updater flags. Any exception sets isWrong with
 * a localized failure message.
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

public class Connex1IntellidoXDatalogUpdater extends LongExecutionProcess {

	private boolean isWrong;
	private boolean results;
	private String fileName = "";
	private final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	private String sn;
	private COLogUpdater updater;
	private ArrayList<String> fileList;
	private String message = "";
	private ResourceLocator exceptionMessageResource = MessageResourceFactory.getExceptionMessageResource();
	
	public Connex1IntellidoXDatalogUpdater(ArrayList<String> fileList) {
		// Chaining with an empty serial makes process take each serial number from the file name.
		this("");
		this.fileList = fileList;
	}
	
	public Connex1IntellidoXDatalogUpdater(String sn) {
		this.sn = sn;
	}
	@Override
	public int getCurrentNumber() {
		// Reads 0 until process creates the updater; the maximum is fixed at 100.
		if (updater != null)
			return updater.getCurrentNumber();
		return 0;
	}

	@Override
	public String getDisplay() {
		// fileName is set only on the single-file path, so with a list it shows as empty.
		if(isWrong)
			return message; 
		else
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
		// Because status starts as cvtRunError, an empty fileList leaves results false even though
		// allGood stays true.
		String status = "cvtRunError";
		results = false;
		try {
			updater = new COLogUpdater(Database.getInstance(), "CODD2F");
			String filterZero = (String) FMInMemoryParameterMap.getValueForName("FilterZero");
			if (filterZero != null) {
				updater.setFlags(filterZero);
			} else {
				updater.setFlags("1");
			}
			if (fileList == null) {
				// Without a list, a single .dal file is built from the output directory,
				// Devices.getText(Devices.ID), Devices.getShortText(Devices.C1) and sn.
				String outDir = Util.getApplicationProperties("python.output.directory") + "//" + Devices.getText(Devices.ID);
				fileName = Devices.getShortText(Devices.C1) + sn+ "." + "dal";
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
					// Takes characters 2 through 19 of the name; a shorter name throws, which ends
					// up as isWrong.
					sn = name.substring(2, 20);
				}
				status = updater.update(file.getAbsolutePath(), sn);
				if (!"good".equals(status))
					allGood = false;
			}
			// The result is true only if every file imported reported good.
			if (allGood && status.equals("good"))
				results = true;
			else
				results = false;
		} catch (Exception e){
			// sn here is whatever value was set last, which may be the serial of the file that
			// failed.
			message = exceptionMessageResource.getMessage("IntelliDoXFiledownloadFailure", new String[]{sn});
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
