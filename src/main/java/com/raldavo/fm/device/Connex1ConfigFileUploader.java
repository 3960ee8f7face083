package com.raldavo.fm.device;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.communication.interfaces.Connex1DataRetriever;
import com.raldavo.fm.exception.FMApplicationException;

import java.util.Map;

/**
 * {@link Connex1ConfigFileUploader} responsible for saving values to Connex device.
 * 
 */
public class Connex1ConfigFileUploader extends Connex1BaseFileUploader
{
	/** The values. */
	private Map<String, String> values;

	/**
	 * Instantiates a new connex1 config file uploader.
	 * 
	 * @param dataRetriever
	 *            the data retriever
	 * @param values
	 *            the values
	 */
	public Connex1ConfigFileUploader(Connex1DataRetriever dataRetriever,
			Map<String, String> values)
	{
		super(dataRetriever);
		this.values = values;
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.gui.interfaces.LongExecutionProcess#getDisplay()
	 */
	@Override
	public String getDisplay()
	{
		String message = "";
		String percentageFinishedString = getPercentageFinishedString();
		// Unlike the base class, a config upload never switches to the verification message at
		// 100%; only a null percentage gives an empty message.
		if (percentageFinishedString != null)
		{
			message = this.dialogMessageResource.getMessage("FileUploadPercentage", new String[]{percentageFinishedString});
		}

		return message;
	}

	/**
	 * Upload file.
	 * 
	 * @throws FMApplicationException
	 *             the fM application exception
	 * @see com.raldavo.fm.device.Connex1BaseFileUploader#uploadFile()
	 */
	@Override
	protected void uploadFile() throws FMApplicationException
	{
		// The values are passed to the device unchanged. Any exception goes up to process(), which
		// marks the upload as wrong.
		AOPFactory.getConnex1Proxy(this.dataRetriever).setValuesToDevice(this.values);
	}
}
