/*
 * Uploads a radio configuration file. It enables application firmware mode, powers the radio on if
 * it reads as off, waits 6 seconds and writes the file. Nested finally blocks restore power first
 * and then disable firmware mode, so the disable is attempted even if the restore fails.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.device.communication.interfaces.IXDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;

import java.io.File;
import java.io.UnsupportedEncodingException;

	public class IXRadioConfigFileUploader extends BaseIXFileUploader
	{

		public IXRadioConfigFileUploader(IXDataRetriever dataRetriever, String fileName)
		{
			super(dataRetriever, fileName);
		}


		@Override
		protected void uploadFile() throws FMApplicationException
		{
			File file = new File(fileName);
			setMaxNumber((int)file.length());
			IXCommunicationLogic communicationLogic = dataRetriever.getCommunicationLogic();
			//	wait 15 seconds for upload
			communicationLogic.setTIMEOUT(15000);
			// Stays null if the read never happens; "0".equals(status) below handles null without
			// throwing.
			String status = null;
			
			try
			{
				//	enable application firmware
				communicationLogic.sendAndReceiveMessage("91D9=1".getBytes("US-ASCII"));
				//	read current radio status
				status = communicationLogic.getPropertyForDevice("C0", "919C");
				//	if the power is off, turn it on
				if (status.equals("0"))
					communicationLogic.sendAndReceiveMessage("91D8".getBytes("US-ASCII"));
				//	pause a few seconds
				Thread.sleep(1000*6);
				//	write the radio configuration
				dataRetriever.setFileToDevice("C3", "B848", file);
					
			}
			catch (UnsupportedEncodingException e)
			{
				log.error("Error: ", e);
			}
			catch (InterruptedException e)
			{
				log.error("Error: ", e);
				// The interrupt flag is restored before the wait is turned into a
				// FileTransferError failure.
				Thread.currentThread().interrupt();
				throw new FMApplicationException("FileTransferError");
			}
			finally
			{
				try
				{
					//	restore the radio power
					if ("0".equals(status))
					{
						// The power restore happens only when the radio was found off, with its
						// own timeout.
						communicationLogic.setTIMEOUT(10000);
						communicationLogic.sendAndReceiveMessage("91EB".getBytes("US-ASCII"));
					}
				} catch (UnsupportedEncodingException e)
				{
					log.error("Error: ", e);
				}
				finally
				{
					// This is nested so that firmware mode is still disabled if the power restore
					// throws.
					try
					{
						//	disable application firmware
						communicationLogic.sendAndReceiveMessageWithoutCheckingCancelStatus("91D9=0".getBytes("US-ASCII"));
					} catch (UnsupportedEncodingException e)
					{
						log.error("Error: ", e);
					}
				}
			}
		}
	}
