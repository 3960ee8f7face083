/*
 * Imports one or more MX event log files through a ResultEventUpdater of type FT_MXIE, as a
 * long-running process whose progress counts 100 units per file. It takes either a list of file
 * paths, with each serial number cut from its file name, or a single serial number, from which one
 * .evl path is built under the configured python output directory. process sets results, isWrong
 * and message, and the getters read them for display.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.database.Database;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.util.ArrayList;

public class MXIntelliDoXEventUpdater extends LongExecutionProcess{
	private boolean isWrong;
	private boolean results;
	private String fileName = "";
	private final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	private String sn ;
	private ResultEventUpdater resultEventUpdater;
	private ArrayList<String> fileList;
	private String message = "";
	/**
	 * Counts the files whose update has returned; getCurrentNumber uses it for progress.
	 */
	private int currentIndex = 0;// start with 0
	
	public MXIntelliDoXEventUpdater(ArrayList<String> fileList){
		// An empty serial number makes process take it from each file's name.
		this("");
		this.fileList = fileList;
	}
	
	public MXIntelliDoXEventUpdater(String sn){
		this.sn = sn;
	}
	
	/**
	 * Completed files count 100 each, plus the running updater's number, capped at the maximum.
	 * With three files, one done and the updater at 50, this gives 150 of 300.
	 */
	public int getCurrentNumber() {
		if(resultEventUpdater == null)
			return 0;
		else
			return Math.min(currentIndex * 100 + resultEventUpdater.getCurrentNumber(), getMaxNumber());
	}

	public String getDisplay() {
		if(isWrong)
			return message;
		else
		return dialogMessageResource.getMessage("FileImportPercentageForSerialNumber", new String[] {fileName,getPercentageFinishedString(), sn});
	}

	public int getMaxNumber() {
		if(fileList == null) // only serial number was given
			return 100;
		else
			return 100 * fileList.size();
	}

	public boolean getResults() {
		return results;
	}

	public void setCancel(boolean cancel) {
	}
	
	public String getNotes() {
		return "";
	}

	public boolean isWrong() {
		return isWrong;
	}

	@Override
	public Object process() {
		String status = "cvtRunError";
		boolean failed = false;
		// Decided once before the loop, because sn is overwritten by the first file.
		boolean snFromFileName = sn.equals("");
		results = false;
		try {
			resultEventUpdater = new ResultEventUpdater(Database.getInstance(), ResultEventUpdater.FT_MXIE);
			// After this branch fileList holds one path, so getMaxNumber returns 100 either way.
			if(fileList == null){// only one evl file, built from the serial number
				String outDir = Util.getApplicationProperties("python.output.directory") + "//" + Devices.getText(Devices.ID);
				fileName = Devices.getShortText(Devices.MX) + sn + "." + "evl";
				fileName = outDir + "//" + fileName;
				fileList = new ArrayList<String>();
				fileList.add(fileName);
			}
				
			for(String fileToBeImported : fileList){
				File file = new File(fileToBeImported);
				fileName = fileToBeImported;
				
				// The serial is characters 2 to 19 of the file name; a name shorter than 20
				// characters throws, and the catch below records it.
				if(snFromFileName)
					// take the serial number from the file name
					sn = file.getName().substring(2,20);
			
				status = resultEventUpdater.update(file.getAbsolutePath(),sn);
				// failed stays true once set, and the remaining files are still imported.
				if(!status.equals("good"))
					failed = true;
				currentIndex++;
			}
			// The result is good only if every imported file was good.
			if(!failed && status.equals("good"))
				results = true;
			else
				results = false;
		}catch(Exception e){
			// Any exception ends the loop and leaves results false; getDisplay then shows this
			// message rather than the percentage.
			isWrong = true;
			message = e.getMessage();
		}
		return results;

	}
}
