/*
 * Runs a download of files from a Connex1 unit as a long-running process. process asks the Connex1
 * proxy from AOPFactory to fetch the files at fileIndexes for destination "80" and save them to a
 * temp file. The progress getters read the current and maximum file size from the retriever's
 * communication logic. Failures are recorded rather than thrown, so callers check isWrong,
 * getMessage and getErrorKey after process returns.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.communication.Connex1CommunicationLogic;
import com.raldavo.fm.device.communication.interfaces.Connex1DataRetriever;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

/**
 * 
 * Triggers and hands off the files that are needed to be retrieved from the
 * physical Connex1 unit.
 *
 */
public class Connex1FileDownloader extends LongExecutionProcess {

	private Connex1DataRetriever dataRetriever;
	private final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	private boolean results;
	private boolean isWrong;
	private String message = "";
	private String[] fileIndexes;
	private String errorKey = "";
	private String destination;

	/**
	 * Create a Connex1FileDownloader.
	 * 
	 * @param dataRetriever
	 * @param fileIndexes
	 */
	public Connex1FileDownloader(Connex1DataRetriever dataRetriever, String[] fileIndexes) {
		this.dataRetriever = dataRetriever;
		this.fileIndexes = fileIndexes;
		destination="80";
	}

	/**
	 * Progress reads 0 until the retriever has a communication logic; getMaxNumber does the same.
	 */
	@Override
	public int getCurrentNumber() {
		int i = 0;

		Connex1CommunicationLogic connex1CommunicationLogic = dataRetriever.getCommunicationLogic();
		if (connex1CommunicationLogic != null) {
			i = connex1CommunicationLogic.getCurrentFileSize();
		}

		return i;
	}

	@Override
	public String getDisplay() {
		// After a failure, the error text replaces the percentage message.
		if (this.isWrong)
			return message;
		return dialogMessageResource.getMessage("FileDownloadPercentageForFileType", new String[] { this.dataRetriever.getLogType(), this.getPercentageFinishedString() });
	}

	@Override
	public int getMaxNumber() {
		int i = 0;

		Connex1CommunicationLogic connex1CommunicationLogic = dataRetriever.getCommunicationLogic();
		if (connex1CommunicationLogic != null) {
			i = connex1CommunicationLogic.getMaxFileSize();
		}

		return i;
	}

	@Override
	public boolean getResults() {
		return results;
	}

	@Override
	public boolean isWrong() {
		return this.isWrong;
	}

	@Override
	public String getNotes() {
		return "";
	}

	@Override
	public Object process() {
		results = false;
		isWrong = false;

	    try {        		    			
	        AOPFactory.getConnex1Proxy(dataRetriever).getFilesAndSaveToTempFile(this.destination, fileIndexes);            

	    	results = true;
	    }
	    catch (FMApplicationException fme) {
	        errorKey = fme.getKey();
	        message = fme.getMessage();
	        isWrong = true;           
	    }
	    catch (Exception e)  {
	        message = e.getMessage();
	        isWrong = true;              
	    }
		return results;
	}

	public String getMessage() {
		return this.message;
	}

	public String getErrorKey() {
		return this.errorKey;
	}

	/**
	 * The argument is ignored; any call cancels the retriever.
	 */
	@Override
	public void setCancel(boolean cancel) {
		dataRetriever.cancel();
	}
}
