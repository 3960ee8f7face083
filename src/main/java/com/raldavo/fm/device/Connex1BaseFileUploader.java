package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.Connex1CommunicationLogic;
import com.raldavo.fm.device.communication.interfaces.Connex1DataRetriever;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.apache.log4j.Logger;

/**
 * All Connex1 related file uploader classes (to device) extend this class. The process() call
 * delegates the actual upload to the subclass.
 * 
 */
public abstract class Connex1BaseFileUploader extends LongExecutionProcess
{

	/** The data retriever. */
	protected Connex1DataRetriever dataRetriever;

	/** The dialog message resource. */
	protected ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();

	/** The is wrong. */
	private boolean isWrong;

	/** The log. */
	Logger log = Logger.getLogger("Connex1BaseFileUploader");

	/** The max number. */
	protected int maxNumber;

	/** The results. */
	private boolean results;

	/** The is canceled. */
	protected boolean isCanceled;

	/**
	 * Instantiates a new connex1 base file uploader.
	 * 
	 * @param dataRetriever
	 *            the data retriever
	 */
	public Connex1BaseFileUploader(Connex1DataRetriever dataRetriever)
	{
		this.dataRetriever = dataRetriever;
	}

	/**
	 * The main code for uploading a file.
	 * 
	 * @throws FMApplicationException
	 *             the fM application exception
	 */
	protected abstract void uploadFile() throws FMApplicationException;

	/*
	 * (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getCurrentNumber()
	 */
	@Override
	public int getCurrentNumber()
	{
		int current = 0;
		Connex1CommunicationLogic communicationLogic = this.dataRetriever.getCommunicationLogic();
		if (communicationLogic != null)
		{
			// Progress is counted in whole chunks. With a file size of 4096 and a chunk size of
			// 512 this gives 8; integer division drops any partial chunk.
			current = communicationLogic.getCurrentFileSize() / communicationLogic.getCHUNK_SIZE();
		}
		return current;
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getDisplay()
	 */
	@Override
	public String getDisplay()
	{
		String message = "";
		String percentageFinishedString = getPercentageFinishedString();
		// Only the exact string "100%" switches to the verification message; any other value shows
		// the upload percentage.
		if (percentageFinishedString.equals("100%"))
		{
			// means the file was loaded successfully, now showing verification message
			message = this.dialogMessageResource.getMessage("FirmwareVerification");
		}
		else
		{
			message = this.dialogMessageResource.getMessage("FileUploadPercentage", new String[]{percentageFinishedString});
		}

		return message;
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getMaxNumber()
	 */
	@Override
	public int getMaxNumber()
	{
		// 100 is used as the maximum only when no communication logic is available yet.
		int max = 100;
		Connex1CommunicationLogic communicationLogic = this.dataRetriever.getCommunicationLogic();
		if (communicationLogic != null)
		{
			max = communicationLogic.getMaxFileSize() / communicationLogic.getCHUNK_SIZE();
		}
		return max;
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getNotes()
	 */
	@Override
	public String getNotes()
	{
		return "";
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getResults()
	 */
	@Override
	public boolean getResults()
	{
		return this.results;
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#isWrong()
	 */
	@Override
	public boolean isWrong()
	{
		return this.isWrong;
	}

	/**
	 * The main call for uploading.
	 * 
	 * @return the object
	 */
	@Override
	public Object process()
	{
		// results is reset on every run, so it is true only when uploadFile returned without
		// throwing.
		this.results = false;
		this.isWrong = false;
		try
		{
			uploadFile();
			this.results = true;
		}
		catch (Exception e)
		{
			// Every exception, including runtime ones, is caught here and only marks the process
			// as wrong.
			this.isWrong = true;
		}
		finally
		{
			// The link is closed whether the upload succeeded, failed or was cancelled.
			this.dataRetriever.closeLink();
		}

		return this.results;
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#setCancel(boolean)
	 */
	@Override
	public void setCancel(boolean cancel)
	{
		// The argument is not used; every call cancels the data retriever.
		this.dataRetriever.cancel();
	}

	/**
	 * Sets the max number.
	 * 
	 * @param maxNumber
	 *            the max number
	 */
	public void setMaxNumber(int maxNumber)
	{
		this.maxNumber = maxNumber;
	}
}
