/*
 * Uploads a factory radio configuration. It enables factory-only mode, writes the file through the
 * proxy from AOPFactory.getIXProxy rather than calling dataRetriever directly, and disables the
 * mode in the finally block.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.aop.device.communication.AOPFactory;
import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.device.communication.interfaces.IXDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class IXRadioFactoryConfigFileUploader extends BaseIXFileUploader
{
	
	public IXRadioFactoryConfigFileUploader(IXDataRetriever dataRetriever, String fileName)
	{
		super(dataRetriever, fileName);
	}
	
	
	@Override
	protected void uploadFile() throws FMApplicationException
	{
		File file = new File(fileName);
		setMaxNumber((int)file.length());
		// Stays null if getCommunicationLogic throws; the disable call below would then throw, and
		// that exception is caught and logged.
		IXCommunicationLogic communicationLogic = null;
		try
		{
			communicationLogic = dataRetriever.getCommunicationLogic();
			//	wait 15 seconds for upload
			communicationLogic.setTIMEOUT(15000);
			
			//	enable factory only mode
			communicationLogic.sendAndReceiveMessage("91EA=1".getBytes("US-ASCII"));
			//	write radio config
			AOPFactory.getIXProxy(dataRetriever).setFileToDevice("C3", "B851", file);
		}
		catch (UnsupportedEncodingException e)
		{
			log.error("Error: ", e);
		}
		finally
		{
			//	disable factory only mode
			try
			{
				
				// This runs even after a failed upload, so the device does not stay in
				// factory-only mode.
				communicationLogic.sendAndReceiveMessageWithoutCheckingCancelStatus("91EA=0".getBytes("US-ASCII"));
			}
			catch (Exception e)
			{
				log.error("Error: ", e);
			}

		}
	}

}
