/*
 * Implements the device data retriever on top of one IXCommunicationLogic: it opens and closes the
 * link, downloads numbered device files into local files, uploads a file, sets the device clock
 * and sends raw command strings. The communication logic is either passed in or created by
 * openLink, and only closeLink checks it for null, so openLink or the one-argument constructor
 * must come first. File indexes map to the fixed local file names declared here, and the log
 * updaters take their fileName from these same names. logType remembers the file name of the last
 * index fetched.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.device.communication.IXCommunicationLogic;
import com.raldavo.fm.device.communication.IXConnectionFactory;
import com.raldavo.fm.device.communication.bwir.ix.IXSetDateTime;
import com.raldavo.fm.device.communication.interfaces.IXDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class IXDataRetrieverImpl implements IXDataRetriever {
	private static final Logger log = Logger.getLogger("IXDataRetrieverImpl");
	/** Constants - File name mapping */
	public static final String IXConfigFileName = "IXConfig.bwt";
	public static final String IXFactoryConfigFileName = "IXFactoryConfig.bwt";
	public static final String IXConfigRadioFileName = "IXConfigRadio.bwt";

	public static final String IXBumplogFileName = "IXBumplog.bwt";
	public static final String IXCalllogFileName = "IXCalllog.bwt";
	public static final String IXDatalogFileName = "IXDatalog.bwt";
	public static final String IXEventlogFileName = "IXEventlog.bwt";
	public static final String IXGasalarmFileName = "IXGasalarm.bwt";
	public static final String IXMessagelogFileName = "IXMessagelog.bwt";
	public static final String IXSessionlogFileName = "IXSessionlog.bwt";
	
	public static final String IXRadioWatchdoglogFileName = "IXRadioWatchdoglog.zip";
	public static final String IXRadioDiagnosticFileName = "IXRadioDiagnosticlog.zip";
	public static final String IXRadioNetworklogFileName = "IXRadioNetworklog.zip";
	public static final String IXRadioFactoryConfigFileName = "IXRadioFactoryConfig.bwt";
	/**
	 * Null after the no-argument constructor until openLink runs.
	 */
	private IXCommunicationLogic communicationLogic;
	/**
	 * File name for the most recent index handled by getFilesAndSaveToTempFiles.
	 */
	private String logType;

	public IXDataRetrieverImpl() {
	}

	public IXDataRetrieverImpl(IXCommunicationLogic communicationLogic) {
		this.communicationLogic = communicationLogic;
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.device.communication.interfaces.IXDataRetriever#closeLink()
	 */
	@Override
	public void closeLink() {
		if (communicationLogic != null) {
			communicationLogic.close();
		}

	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.device.communication.interfaces.IXDataRetriever#getCommunicationLogic()
	 */
	@Override
	public IXCommunicationLogic getCommunicationLogic() {
		return communicationLogic;
	}

	@Override
	public void getFilesAndSaveToTempFiles(String[] fileIndexes, String destination,
			String sn) throws FMApplicationException {
		// Index to local file name; 9101 and 9108 both map to the data log, so both downloads
		// target the same path, and an index with no entry puts "null" into the path.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("9100", IXConfigFileName);
		map.put("B848", IXConfigRadioFileName);
		map.put("914C", IXSessionlogFileName);
		map.put("9101", IXDatalogFileName);
		map.put("9108", IXDatalogFileName);
		map.put("9102", IXEventlogFileName);
		map.put("914D", IXMessagelogFileName);
		map.put("9106", IXBumplogFileName);
		map.put("914E", IXCalllogFileName);
		map.put("B852", IXRadioWatchdoglogFileName);
		map.put("B847", IXRadioDiagnosticFileName);
		map.put("B853", IXRadioNetworklogFileName);
		map.put("B851", IXRadioFactoryConfigFileName);

		for (int i = 0; i < fileIndexes.length; i++) {
			// Overwritten on each pass, so after the loop it names the last requested file.
			logType = map.get(fileIndexes[i]);
			String outDir = Util.getApplicationProperties("python.output.directory");
			// The target path is the configured output directory, "//", the serial number, an
			// underscore and the mapped name.
			File file = new File(outDir + "//" + sn + "_"
					+ map.get(fileIndexes[i]));
			communicationLogic.getFile(fileIndexes[i], destination, file);
			// For the configuration file (9100), property 929B is fetched and appended between ";"
			// separators; append mode keeps the downloaded content in front of it.
			if (fileIndexes[i].equals("9100")) {
				byte[] properties = communicationLogic
						.getProperties(new String[] { "929B" });
				FileOutputStream fileOutputStream = null;
				try {
					fileOutputStream = new FileOutputStream(file, true);
					fileOutputStream.write(";".getBytes("US-ASCII"));
					fileOutputStream.write(properties);
					fileOutputStream.write(";".getBytes("US-ASCII"));
				} catch (FileNotFoundException e) {
					log.error("Error: ", e);
				} catch (UnsupportedEncodingException e) {
					log.error("Error: ", e);
				} catch (IOException e) {
					log.error("Error: ", e);
				} finally {
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (IOException e) {
							log.error("Error: ", e);
						}
					}

				}
			}

		}
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.device.communication.interfaces.IXDataRetriever#openLink()
	 */
	@Override
	public void openLink() throws FMApplicationException {
		// Builds a fresh communication logic on the connection supplied by the connection factory.
		communicationLogic = new IXCommunicationLogic(
				IXConnectionFactory.getInstance().getIXConnection());

	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.device.communication.interfaces.IXDataRetriever#setDeviceDateAndTime(java.util.Calendar)
	 */
	@Override
	public void setDeviceDateAndTime(Calendar calendar)
			throws FMApplicationException {
		// add three seconds to the given time
		calendar.add(Calendar.SECOND, 3);
		// The three seconds are added to the caller's own Calendar object, so the caller also sees
		// the shifted time before it is encoded as an ICAP set-time message.
		communicationLogic.sendAndReceiveMessage(
				new IXSetDateTime(calendar).toICAP());
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.device.communication.interfaces.IXDataRetriever#setFileToDevice(java.lang.String, java.lang.String, java.io.File)
	 */
	@Override
	public void setFileToDevice(String destination, String fileIndex, File file)
			throws FMApplicationException {
		// The buffer is sized from the file length and sent as one body; an IOException while
		// reading or putting becomes FileTransferError.
		byte[] fileBody = new byte[(int) file.length()];
		BufferedInputStream fileInputStream = null;
		try {
			fileInputStream = new BufferedInputStream(new FileInputStream(file));
			fileInputStream.read(fileBody);
			communicationLogic.putFile(destination, fileIndex, fileBody);
		} catch (IOException e) {
			throw new FMApplicationException("FileTransferError");
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}
		}

	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.device.communication.interfaces.IXDataRetriever#sendAndReceiveMessage(byte[])
	 */
	@Override
	public byte[] sendAndReceiveMessage(byte[] message)
			throws FMApplicationException {
		return communicationLogic.sendAndReceiveMessage(message);
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.device.communication.interfaces.IXDataRetriever#getLogType()
	 */
	@Override
	public String getLogType() {
		return logType;
	}

	@Override
	public void sendCommands(List<String> commands) throws FMApplicationException {
		// Each command is sent as US-ASCII bytes in list order and its reply is discarded; an
		// FMApplicationException stops the remaining commands.
		for (String command: commands) {
			try {
				communicationLogic.sendAndReceiveMessage(command.getBytes("US-ASCII"));
			} catch (UnsupportedEncodingException e) {
				log.error("Error: ", e);
			}
		}
		
	}
	
	@Override
	public void setFileToDeviceAndSetDatetime(String destination, String fileIndex, File file) throws FMApplicationException {
		// Uploads the file first, then sets the device clock to the current time.
		setFileToDevice(destination, fileIndex, file);
		setDeviceDateAndTime(Calendar.getInstance());
	}


}
