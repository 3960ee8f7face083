/*
 * Uploads radio application firmware. It enables firmware mode, reads the radio power state, and
 * powers the radio on and waits if it was off. It then uploads the file and waits 20 seconds. The
 * finally block restores power and disables firmware mode. uploadFile sets the shared message and
 * status fields, and getDisplay reads them: it shows the preparing text until status switches to
 * uploading, then shows a percentage.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.device.communication.interfaces.IXDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class IXRadioApplicationFirmwareFileUploader extends BaseIXFileUploader
	{
		/**
		 * Stays 0 until the upload call begins; getDisplay leaves message unchanged for any other
		 * value.
		 */
		private int status;
		private Logger log = Logger.getLogger("IXRadioApplicationFirmwareFileUploader");
		private static final int STATUS_UPLOADINGFILE = 1;

		public IXRadioApplicationFirmwareFileUploader(IXDataRetriever dataRetriever, String fileName)
		{
			super(dataRetriever, fileName);
		}

		@Override
		public String getDisplay()
		{
			if (isWrong())
			{
				return message;
			}

			// Only STATUS_UPLOADINGFILE rebuilds the text; otherwise the message last set by
			// uploadFile is returned.
			switch (status)
			{
				case STATUS_UPLOADINGFILE:
					message = dialogMessageResource.getMessage("FileUploadPercentage", new String[]{getPercentageFinishedString()});
			}
			return message;
		}

		
		@Override
		protected void uploadFile() throws FMApplicationException
		{
			File file = new File(fileName);
			setMaxNumber((int)file.length());
			message = "Preparing firmware upgrade please wait...";
			IXCommunicationLogic communicationLogic = dataRetriever.getCommunicationLogic();
			communicationLogic.setTIMEOUT(6000);
			// Defaults to "1" so that if the read fails, the finally block does not turn the radio
			// power off.
			String radioStatus = "1";
			try
			{
				//	enable application firmware
			
				communicationLogic.sendAndReceiveMessage("91D9=1".getBytes("US-ASCII"));
				//	read current radio power status
				radioStatus = communicationLogic.getPropertyForDevice("C0", "919C");
				//	if the power is off, turn it on
				if (radioStatus.equals("0"))
				{
					communicationLogic.sendAndReceiveMessage("91D8".getBytes("US-ASCII"));
					//	pause a few seconds
					for(int i=0; i<33; i++)
					{
						// 33 rounds of resend plus 5 s sleep give about 165 s while the radio
						// powers up, with firmware mode re-enabled each round.
						communicationLogic.sendAndReceiveMessage("91D9=1".getBytes("US-ASCII"));
						Thread.sleep(1000*5);
					}
				}
				//	set status to upload file
				status = STATUS_UPLOADINGFILE;
				//	upload file
				dataRetriever.setFileToDevice("C3", "B844", file);
				//	pause for 20 seconds for download to complete 
				Thread.sleep(1000*20);
				
			}
			catch (UnsupportedEncodingException e)
			{
				log.error("Error: ", e);
			}
			catch (InterruptedException e)
			{
				// An interrupted wait is logged and the cleanup still runs.
				log.error("Error: ", e);
			}
			finally
			{
				//	disable application firmware
				try
				{
					//	set message
					message = "Restore radio to its previous status please wait...";
					// A longer timeout for the cleanup messages than the 6000 used during the
					// upload.
					communicationLogic.setTIMEOUT(10000);
		
					//	restore the radio power
					if (radioStatus.equals("0"))
					communicationLogic.sendAndReceiveMessageWithoutCheckingCancelStatus("91EB".getBytes("US-ASCII"));
					//	disable application firmware
					communicationLogic.sendAndReceiveMessageWithoutCheckingCancelStatus("91D9=0".getBytes("US-ASCII"));
				}
				catch(Exception e)
				{
					//	ignored
				}			
			}
		}
		
}
