/*
 * Base class for long-running uploads of a file to a device through an ICAPIRDataRetriever,
 * exposing progress, status and cancellation as a LongExecutionProcess. process calls the
 * subclass's uploadFile and records two flags. results says whether uploadFile returned normally,
 * and isWrong holds its return value, or true if it threw FMApplicationException. Progress is
 * counted in chunks: the communication logic's current file size and the maxNumber set by the
 * subclass are each divided by its chunk size. Both read as zero while there is no communication
 * logic.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.AbstractICAPCommunicationLogic;
import com.raldavo.fm.device.communication.interfaces.ICAPIRDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.apache.log4j.Logger;

public abstract class ICAPCommandFileUploader extends LongExecutionProcess {
	protected ICAPIRDataRetriever dataRetriever;

	protected String fileName;

	/**
	 * Dialog message resource
	 */
	protected ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();

	/**
	 * The logger name differs from the class name, and subclasses in this package log through this
	 * same field.
	 */
	Logger log = Logger.getLogger("BaseQuattroFileUploader");
	private boolean isWrong;
	protected int maxNumber;
	private boolean results;

	public ICAPCommandFileUploader(ICAPIRDataRetriever dataRetriever,
			String fileName) {
		this.dataRetriever = dataRetriever;
		this.fileName = fileName;
	}

	/**
	 * @return Returns the currentNumber.
	 */
	public int getCurrentNumber() {
		AbstractICAPCommunicationLogic communicationLogic = dataRetriever
				.getCommunicationLogic();
		int current = 0;
		if(communicationLogic != null)
			current = communicationLogic.getCurrentFileSize()/communicationLogic.getCHUNK_SIZE();
		return current;
	}

	public String getDisplay() {
		String message = "";
		// Only the exact string "100%" switches to the verification message; any other value is
		// inserted into the percentage message.
		String percentageFinishedString = getPercentageFinishedString();
		/*
		 * At 100% the file has been sent and the firmware is being verified.
		 */
		if (percentageFinishedString.equals("100%"))
			message = dialogMessageResource.getMessage("FirmwareVerification");
		else
			message = dialogMessageResource.getMessage(
					"FileUploadPercentage",
					new String[] { percentageFinishedString });
		return message;
	}

	/**
	 * @return Returns the maxNumber.
	 */
	public int getMaxNumber() {
		AbstractICAPCommunicationLogic communicationLogic = dataRetriever
				.getCommunicationLogic();
		int max = 0;
		if(communicationLogic != null)
			max = maxNumber / communicationLogic.getCHUNK_SIZE();
		return max;
	}

	/**
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getNotes()
	 */
	public String getNotes() {
		return "";
	}

	/**
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getResults()
	 */
	public boolean getResults() {
		return this.results;
	}

	/**
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#isWrong()
	 */
	public boolean isWrong() {
		return this.isWrong;
	}

	/**
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#process()
	 */
	public Object process() {
		// Reset first so that a rerun which throws reports false rather than a stale true.
		results = false;
		try {
			isWrong = uploadFile();
			results = true;
		} catch (FMApplicationException e) {
			isWrong = true;
		}
		return results;
	}

	/**
	 * Implement this to upload the file to the device.
	 * @return true if the upload went wrong
	 * @throws FMApplicationException
	 */
	protected abstract boolean uploadFile() throws FMApplicationException;

	public void setCancel(boolean cancel) {
		AbstractICAPCommunicationLogic communicationLogic = dataRetriever
			.getCommunicationLogic();
		// Without a communication logic, the cancel request is silently dropped.
		if (communicationLogic != null)
			communicationLogic.setCancel(cancel);
		
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public void setMaxNumber(int maxNumber) {
		this.maxNumber = maxNumber;
	}
}
