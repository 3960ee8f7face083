/*
 * Runs one Quattro file download as a progress-reporting long task, like QuattroFileDownloader but
 * recording only success and an error flag. process() resets both flags, asks the AOP proxy to
 * fetch the file named by fileIndex into tempFile, and sets results on success or isWrong on a
 * non-cancel failure. Progress and cancel go through the data retriever's communication logic and
 * do nothing until it exists.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.communication.QuattroCommunicationLogic;
import com.raldavo.fm.device.communication.interfaces.QuattroDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

public class TestQuattroFileDownloader extends LongExecutionProcess {
	private QuattroDataRetriever dataRetriever;
	private final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	private boolean isWrong;
	private boolean results;
	private String fileIndex;
	private String tempFile;
	
	public TestQuattroFileDownloader(QuattroDataRetriever dataRetriever, String fileIndex, String tempFile) {
		this.dataRetriever = dataRetriever;
		this.fileIndex = fileIndex;
		this.tempFile = tempFile;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getCurrentNumber()
	 */
	@Override
	public int getCurrentNumber() {
		int current = 0;
		QuattroCommunicationLogic communicationLogic = dataRetriever.getCommunicationLogic();
		if (communicationLogic != null) {
			// Counted in whole chunks by integer division: 8,192 bytes received with a chunk size
			// of 4,096 gives 2.
			current = communicationLogic.getCurrentFileSize() / communicationLogic.getCHUNK_SIZE();
		}
		
		return current;
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getNotes()
	 */
	@Override
	public String getNotes() {
		return "";
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getDisplay()
	 */
	@Override
	public String getDisplay() {
		return dialogMessageResource.getMessage("FileDownloadPercentage", new String[] {getPercentageFinishedString()});
	}

	@Override
	public int getMaxNumber() {
		int max = 0;
		QuattroCommunicationLogic communicationLogic = dataRetriever.getCommunicationLogic();
		if (communicationLogic != null) {
			// The partial last chunk is dropped, so a 9,000-byte file at 4,096 per chunk has a
			// maximum of 2.
			max = communicationLogic.getMaxFileSize() / communicationLogic.getCHUNK_SIZE();
		}
		
		return max;
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getResults()
	 */
	@Override
	public boolean getResults() {
		return results;
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#isWrong()
	 */
	@Override
	public boolean isWrong() {
		return isWrong;
	}

	@Override
	public Object process() {
		// Resetting both flags keeps a rerun from reporting the previous outcome.
		results = false;
		isWrong = false;
		try {
			AOPFactory.getQuattroProxy(dataRetriever).getFileAndSaveToTempFile(fileIndex, tempFile);
			results = true;
		} catch (FMApplicationException e) {
			// A cancel leaves isWrong false, so it ends as an unsuccessful run without an error;
			// no key or message is kept for the caller.
			if (!e.getKey().equals("ThrowCancelExceptionToStopFollowingProcess")) {
				isWrong = true;
			}
		}
		
		return results;
	}

	@Override
	public void setCancel(boolean cancel) {
		QuattroCommunicationLogic communicationLogic =
				dataRetriever.getCommunicationLogic();
		if(communicationLogic != null){
			// Without communication logic the cancel request is dropped.
			communicationLogic.setCancel(cancel);
		}
	}
}
