/*
 * Long-running task that downloads the given file indexes from an IX device into temporary files
 * for one serial number. process() sends 91D9=1 for destination C3, or 91EA=1 for any other
 * destination, and then downloads through the data retriever. The finally block always sends the
 * matching =0 command and closes the link. Progress, maximum and cancel go through the retriever's
 * current communication logic, and progress and maximum read 0 when there is none.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.device.communication.interfaces.IXDataRetriever;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.apache.log4j.Logger;

public class IXFileDownloader extends LongExecutionProcess {
	private IXDataRetriever dataRetriever;

	Logger log = Logger.getLogger(IXFileDownloader.class
			.getSimpleName());
	private final ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();
	/**
	 * isWrong marks a failed download and results marks a completed one. process() resets both, so
	 * one instance can run again.
	 */
	private boolean isWrong;
	private boolean results;
	private String[] fileIndexes;
	private String sn;
	private String destination;

	public IXFileDownloader(IXDataRetriever dataRetriever, String[] fileIndexes, String sn) {
		this.dataRetriever = dataRetriever;
		this.fileIndexes = fileIndexes;
		this.sn = sn;
		// With no destination given, downloads use C0 and the 91EA transfer commands.
		this.destination = "C0";
	}
	
	public IXFileDownloader(IXDataRetriever dataRetriever, String[] fileIndexes, String sn, String destination) {
		this.dataRetriever = dataRetriever;
		this.fileIndexes = fileIndexes;
		this.sn = sn;
		this.destination = destination;
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getCurrentNumber()
	 */
	@Override
	public int getCurrentNumber() {
		int current = 0;
		IXCommunicationLogic communicationLogic = dataRetriever.getCommunicationLogic();
		if (communicationLogic != null) {
			// Bytes of the current file received so far. getMaxNumber gives the matching total for
			// the percentage.
			current = communicationLogic.getCurrentFileSize();
		} 
		return  current;
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getDisplay()
	 */
	@Override
	public String getDisplay() {
		return dialogMessageResource.getMessage("FileDownloadPercentageForSerialNumber", 
				new String[]{dataRetriever.getLogType(), this.getPercentageFinishedString(), this.sn});
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getNotes()
	 */
	@Override
	public String getNotes() {
		return "";
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getMaxNumber()
	 */
	@Override
	public int getMaxNumber() {
		int max = 0;
		IXCommunicationLogic communicationLogic = dataRetriever.getCommunicationLogic();
		if (communicationLogic != null) {
			max = communicationLogic.getMaxFileSize();
		} 
		return max;
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getResults()
	 */
	@Override
	public boolean getResults() {
		return this.results;
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#isWrong()
	 */
	@Override
	public boolean isWrong() {
		return this.isWrong;
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#process()
	 */
	@Override
	public Object process() {
		this.results = false;
		this.isWrong = false;
		IXCommunicationLogic communicationLogic = null;
		try {
			communicationLogic = dataRetriever.getCommunicationLogic();
			// A C3 download sets a 15000 timeout before enabling transfer with 91D9=1.
			if (this.destination.equals("C3")) {
				communicationLogic.setTIMEOUT(15000);
				communicationLogic.sendAndReceiveMessage("91D9=1".getBytes("US-ASCII"));
			} else {
				communicationLogic.sendAndReceiveMessage("91EA=1".getBytes("US-ASCII"));
			}
			dataRetriever.getFilesAndSaveToTempFiles(fileIndexes, this.destination, this.sn);
			// Set only when both the enable command and the download finish without an exception.
			this.results = true; 
		} catch (Exception e) {
			// The exception is not logged or rethrown. Callers learn of the failure through
			// isWrong() and a false result.
			this.isWrong = true;
		} finally {
			// The disable command skips the cancel check, so it is still sent after the user
			// cancels. A failure here is only logged, and the link is then closed.
			try {
				if (this.destination.equals("C3")) {
					communicationLogic.sendAndReceiveMessageWithoutCheckingCancelStatus("91D9=0".getBytes("US-ASCII"));
				} else {
					communicationLogic.sendAndReceiveMessageWithoutCheckingCancelStatus("91EA=0".getBytes("US-ASCII"));
				}
			} catch (Exception e) {
				log.error("Error: ", e);
			}
			if (communicationLogic != null) {
				communicationLogic.close();
			}
		}
		return this.results;
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#setCancel(boolean)
	 */
	@Override
	public void setCancel(boolean cancel) {
		// Cancellation goes to the current communication logic. If there is none yet, the call has
		// no effect.
		IXCommunicationLogic communicationLogic = dataRetriever.getCommunicationLogic();
		if (communicationLogic != null) {
			communicationLogic.setCancel(cancel);
		} 
		
	}

}
