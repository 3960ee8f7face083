/*
 * Runs as a long GUI task that sends a list of log-clearing commands to the device and reports the
 * outcome. process sends all commands through the AOP proxy around the data retriever and closes
 * the link afterwards, whether or not sending failed. Progress is 0 or, only on success, 100 out
 * of getMaxNumber's 100, and any exception sets isWrong instead. setCancel passes cancellation on
 * to the retriever's current communication logic.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.device.communication.interfaces.IXDataRetriever;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.List;

import org.apache.log4j.Logger;

public class IXClearlogProcess extends LongExecutionProcess {

	/**
	 * Localized dialog texts, set in the instance initializer before the constructor body runs.
	 */
	protected ResourceLocator dialogMessageResource;
	{
		dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	}

	protected int currentNumber;

	private boolean isWrong;

	private boolean results;
	Logger log = Logger.getLogger("IXSetDatetime");
	protected boolean canceled;
	protected IXDataRetriever dataRetriever;
	private String sn;
	private List<String> logsToClear;

	/**
	 * Instantiates a new IX clear log process.
	 * 
	 * @param dataRetriever
	 *            the data retriever used to talk to the device
	 * @param sn
	 *            the serial number of the device
	 * @param logsToClear
	 *            the commands to send to the device
	 */
	public IXClearlogProcess(IXDataRetriever dataRetriever, String sn, List<String> logsToClear) {
		this.dataRetriever = dataRetriever;
		this.sn = sn;
		this.logsToClear = logsToClear;
	}


	@Override
	public int getCurrentNumber() {
		return currentNumber;
	}

	@Override
	public String getNotes() {
		return "";
	}

	@Override
	public String getDisplay() {
		return dialogMessageResource.getMessage("IXClearingLogs",
				new String[] { sn });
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
	public boolean isWrong() {
		return isWrong;
	}

	@Override
	public Object process() {
		// Reset at the start so that a repeated run does not report an earlier success.
		results = false;
		currentNumber = 0;
		try {
			// Commands are sent in list order; the first exception skips the remaining commands
			// and leaves results false.
			AOPFactory.getIXProxy(dataRetriever).sendCommands(logsToClear);
			results = true;
			currentNumber = 100;
		} catch (Exception e) {
			isWrong = true;
		} finally {
			// Runs on both success and failure, so the device link is released either way.
			dataRetriever.closeLink();
		}
		return results;
	}

	@Override
	public void setCancel(boolean cancel) {
		// The communication logic can be null, for instance on IXDataRetrieverImpl before
		// openLink, so cancellation is forwarded only when it exists.
		IXCommunicationLogic communicationLogic = dataRetriever.getCommunicationLogic();
		if (communicationLogic != null) {
			communicationLogic.setCancel(cancel);
		}
		canceled = cancel;
	}
}
