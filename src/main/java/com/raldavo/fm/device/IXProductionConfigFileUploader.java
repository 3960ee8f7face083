/*
 * Uploads a production configuration file to the device. It enables protected messages, sends the
 * file with the date-time update, then issues the restart commands. Protected messages are
 * disabled again in the finally block whatever the outcome.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.interfaces.IXDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class IXProductionConfigFileUploader extends BaseIXFileUploader
{

	public IXProductionConfigFileUploader(IXDataRetriever dataRetriever, String fileName)
	{
		super(dataRetriever, fileName);
	}

	
    @Override
    protected void uploadFile() throws FMApplicationException
	{
		File file = new File(fileName);
		// The progress maximum is the file size in bytes.
		setMaxNumber((int)file.length());
		try
		{
			//	enable protected messages
			dataRetriever.sendAndReceiveMessage("91EA=1".getBytes("US-ASCII"));
			//	write radio config
			dataRetriever.setFileToDeviceAndSetDatetime("C0", "9100", file);
			//	restart 
			List<String> commands = new ArrayList<String>();
			commands.add("91C8");
			commands.add("92CB=0");
			dataRetriever.sendCommands(commands);
		}
		catch (UnsupportedEncodingException e)
		{
			log.error("Error: ", e);
		}
		finally
		{
			//	disable protected messages
			try
			{
				// This runs even when the upload throws, so the device is not left in protected
				// mode. It uses the send variant that skips the cancel check, so the cleanup still
				// goes out after a cancel.
				dataRetriever.getCommunicationLogic().sendAndReceiveMessageWithoutCheckingCancelStatus("91EA=0".getBytes("US-ASCII"));
			}
			catch(Exception e)
			{
				log.error("Error: ", e);
			}
		}
	}

	@Override
	public String getDisplay()
	{
		String message = "";
		String percentageFinishedString = getPercentageFinishedString();
		// The upload dialog text carries the completion percentage.
		message = dialogMessageResource.getMessage("FileUploadPercentage", new String[]{percentageFinishedString});
		return message;
	}
	
	
	
	
}
