/*
 * Runs one device file download as a long-running process. process fetches the file at fileIndex
 * through an AOP proxy around the data retriever, saves it to tempFile, and records the result,
 * error key and message. Progress and cancel go through the retriever's current communication
 * logic, so while that is null they report 0 and do nothing.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.communication.AbstractICAPCommunicationLogic;
import com.raldavo.fm.device.communication.interfaces.ICAPIRDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

public class BroncoFileDownloader extends LongExecutionProcess {
	private ICAPIRDataRetriever dataRetriever;
	private final ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();
	/**
	 * Set only for failures other than the cancel key, so a user cancel is not shown as an error.
	 */
	private boolean isWrong;
	private boolean results;
	private String fileIndex;
	private String tempFile;
	private String message = "";
	private String errorKey = "";

	public BroncoFileDownloader(ICAPIRDataRetriever dataRetriever, String fileIndex,
			String tempFile) {
		this.dataRetriever = dataRetriever;
		this.fileIndex = fileIndex;
		this.tempFile = tempFile;
	}


	// progress counted in downloaded chunks
	@Override
	public int getCurrentNumber() {
		int current = 0;
		AbstractICAPCommunicationLogic communicationLogic = dataRetriever.getCommunicationLogic();
		// Integer division counts only whole chunks. For example, 10000 bytes with a chunk size of
		// 4096 gives 2. A chunk size of zero would throw ArithmeticException.
		if (communicationLogic != null)
			current = communicationLogic.getCurrentFileSize() / communicationLogic.getCHUNK_SIZE();
		return current;
	}

	@Override
	public String getNotes() {
		return "";
	}

	@Override
	public String getDisplay() {

		return dialogMessageResource.getMessage("FileDownloadPercentage",
				new String[] { getPercentageFinishedString() });
	}

	@Override
	public int getMaxNumber() {
		int max = 0;
		AbstractICAPCommunicationLogic communicationLogic = dataRetriever.getCommunicationLogic();
		if (communicationLogic != null)
			max = communicationLogic.getMaxFileSize() / communicationLogic.getCHUNK_SIZE();
		return max;
	}

	@Override
	public boolean getResults() {
		return results;
	}

	@Override
	public boolean isWrong() {
		return isWrong;
	}


	/**
	 * All state is reset first, so reusing the object starts clean. Only FMApplicationException is
	 * caught, and any other exception propagates with results still false.
	 */
	@Override
	public Object process() {
		results = false;
		isWrong = false;
		errorKey = "";
		message = "";
		try {
			AOPFactory.getICAPIRProxy(dataRetriever).getFileAndSaveToTempFile(fileIndex, tempFile);
			results = true;
		} catch (FMApplicationException e) {
			errorKey = e.getKey();
			message = e.getMessage();
			if (!e.getKey().equals("ThrowCancelExceptionToStopFollowingProcess"))
				isWrong = true;
		}

		return results;
	}

	public String getMessage() {
		return message;
	}

	public String getErrorKey() {
		return errorKey;
	}

	/**
	 * The flag is handed to the communication logic that performs the transfer. If there is no
	 * logic yet, the call has no effect.
	 */
	@Override
	public void setCancel(boolean cancel) {
		AbstractICAPCommunicationLogic communicationLogic = dataRetriever.getCommunicationLogic();
		if (communicationLogic != null)
			communicationLogic.setCancel(cancel);
	}

}
