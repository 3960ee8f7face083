/*
 * Fetches a device log into the output directory, picking the target file name by import type and
 * the transfer method by device type, and keeps a rolling set of saved raw datalogs. runUploader
 * must run first: it sets the static outDir and the uploadedFile path that getUploadedFile and
 * saveRawLogFile later read. MC and MX open uploader dialogs, AQ, C1 and BR run file downloaders
 * inside a ProgressBarDialog, and IX opens its own download dialog. Apart from C1, success means
 * the expected file exists after the transfer.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.device.IX.dialog.IXLogDownloadDialog;
import com.raldavo.fm.gui.widgets.ProgressBarDialog;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/*
 * run and display Soft-Tools
 * 
 */

public class SoftTools {
	private ResourceLocator dialogMessageResource =
			MessageResourceFactory.getDialogMessageResource();

	//file types, processed result is determined by file type
	public static final int TYPE_EVENTS = 0;
	public static final int TYPE_DATALOGS = 1;
	public static final int ASP_DATALOGS = 2;
	public static final int ASP_DEVICELOGS = 3;
	
	public static final String ENV_OUT_DIR = "ST_OUT_DIR"; 
	public final static String RESULT_SUCCESS = "S";
	public final static String RESULT_FAILURE = "F";
	final static String SoftToolsDirectory =  "./";
	final static String eventFile = "events.bwt";
	final static String datalogFile = "datalogs.bwt";
	/**
	 * Static and overwritten by every runUploader call, so all instances and getSavedFiles see the
	 * most recent value.
	 */
	public static String outDir = "test/python/out";
	final static String savedPrefix = "savedDatalogs";
	/**
	 * Cap on savedDatalogs files; saveRawLogFile deletes the oldest one once this many exist.
	 */
	final static int maxSavedDatalogs = 10;

	protected Logger log;
	protected String flags = "0";
	private String uploadedFile = "";
	/**
	 * Only the C1 branch fills this list; for other devices getUploadedFile falls back to
	 * uploadedFile.
	 */
	private List<String> uploadedFiles;
	private int importOption;
	private int deviceOption;
	private Shell parent;
	/**
	 * Only passed through to the IX download dialog.
	 */
	private boolean filterZero;

	/***
	 * Create soft tools with display shell
	 */
	public SoftTools(Shell parent, int importOption, int deviceOption, boolean filterZero) {
		log = Logger.getLogger("SoftTools");
		this.importOption = importOption;
		this.deviceOption = deviceOption;
		log.debug("device:" + Devices.getText(deviceOption));
		this.parent = parent;
		uploadedFiles = new ArrayList<String>();
		this.filterZero = filterZero;
	}
	
	/***
	 * Create soft tools without display shell
	 */
	public SoftTools(int importOption, int deviceOption) {
		// Uses a null shell and turns filterZero on.
		this(null, importOption, deviceOption, true);
	}

	/***
	 * Upload files by logger
	 * @param multiImportSelection 
	 * 	@throws FMApplicationException 
	 */
	public String runUploader(ArrayList<Integer> multiImportSelection, boolean lastestDatalogOnly) throws FMApplicationException {
		// A null selection passes this check; only an empty list is rejected.
		if (multiImportSelection != null && multiImportSelection.isEmpty()){
			throw new FMApplicationException("NoFileSelection");
		}

		outDir = CvtProcRunner.getOutDir();
		// Any importOption other than the three named below means a datalog.
		if (importOption == TYPE_EVENTS) {
			//upload event log file
			uploadedFile = outDir + "//" + eventFile;
		} else if (importOption == ASP_DEVICELOGS) {
			//upload ASP devicelog file
			uploadedFile = outDir + "//" + SoftTools.aspDevicelogFile;
		} else if (importOption == ASP_DATALOGS) {
			//upload ASP datalog file
			uploadedFile = outDir + "//" + SoftTools.aspDatalogFile;
		} else {
			//upload datalog file
			uploadedFile = outDir + "//" + datalogFile;
		}
		// Any stale copy is deleted first so the final exists check reflects this run; if deletion
		// fails the method returns F before contacting the device.
		File upFile = new File(uploadedFile);
		if (upFile.exists()) {
			boolean succesfulDelete = upFile.delete();
			if (!succesfulDelete) {
				log.warn("unable to remove previously uploaded file:" + upFile);
				return RESULT_FAILURE;
			}
		}

		parent.getDisplay();
		String progressBarDialogTitle = "";
		String downloadFileId = "";
		int numberOfSuccess = 0;
		boolean success = false;		
		// A deviceOption matching no case skips any transfer, and since the stale file was deleted
		// the method then returns F.
		switch (deviceOption) {
		case Devices.MC:
			handelMC();
			break;
		case Devices.MX:
				handleMX();
			break;
		case Devices.AQ:
				// Only TYPE_DATALOGS picks the datalog ID here; events and both ASP options all
				// take the event log branch.
				if (importOption == TYPE_DATALOGS) {
					progressBarDialogTitle = dialogMessageResource.getMessage("DatalogDownload" , new String[]{Devices.getText(Devices.AQ)});
					downloadFileId = "9001";
				} else {
					progressBarDialogTitle = dialogMessageResource.getMessage("EventlogDownload" , new String[]{Devices.getText(Devices.AQ)});
					downloadFileId = "9002";
				}
				QuattroFileDownloader quattroFileDownloader = 
						new QuattroFileDownloader(new QuattroDataRetrieverImpl(), downloadFileId, uploadedFile);
				// open() returns an array whose first element is the count of processes that
				// succeeded; with one downloader, 1 means success.
				Object[] objects = new ProgressBarDialog(parent, 
						progressBarDialogTitle,
						new QuattroFileDownloader[]{quattroFileDownloader}, 
						true).open();
				numberOfSuccess = (Integer) objects[0];
				success = numberOfSuccess == 1;
				if (!success) {
					// Errors are reported in order of precedence: the downloader's error key with
					// the device name as argument, then its message, then the generic
					// FileTransferError key.
					if (StringUtils.isNoneBlank(quattroFileDownloader.getErrorKey())) {
						throw new FMApplicationException(quattroFileDownloader.getErrorKey(), new String[] {Devices.getText(Devices.AQ)});
					} else if (StringUtils.isNoneBlank(quattroFileDownloader.getMessage())) {
						throw new FMApplicationException(quattroFileDownloader.getMessage());
					} else {
					throw new FMApplicationException("FileTransferError");
				}
				}
			break;
		case Devices.IX:
			IXLogDownloadDialog ixLogDownloadDialog = new IXLogDownloadDialog(
					parent, true, false, multiImportSelection, lastestDatalogOnly, filterZero);
			ixLogDownloadDialog.open();
			break;
		case Devices.C1:
			ArrayList<String> files = new ArrayList<String>();

			// Selection 0 queues the event log and 1 the datalog, each with its own Connex1 output
			// path; other values are ignored and a repeated value queues that file twice.
			for (Integer selection: multiImportSelection){
				if(selection == 0)
				{
					files.add("9002");
					uploadedFiles.add(outDir + "//" + "Connex1Eventlog.bwt");
				}
				if(selection == 1)
				{
					files.add("9001"); 
					uploadedFiles.add(outDir + "//" + "Connex1Datalog.bwt");
				}
			}
			
			Connex1FileDownloader connex1FileDownloader = 
					new Connex1FileDownloader(new Connex1DataRetrieverImpl(), files.toArray(new String[] {} ));
			
			Object[] results = new ProgressBarDialog(parent, 
					"Downloading Logs",
					new Connex1FileDownloader[]{connex1FileDownloader}, 
					false).open();
			numberOfSuccess = (Integer) results[0];
			success = numberOfSuccess == 1;
			if (!success) {
				if (StringUtils.isNoneBlank(connex1FileDownloader.getErrorKey())) {
					throw new FMApplicationException(connex1FileDownloader.getErrorKey(), new String[] {Devices.getText(Devices.C1)});
				} else if (StringUtils.isNoneBlank(connex1FileDownloader.getMessage())) {
					throw new FMApplicationException(connex1FileDownloader.getMessage());
				} else {		
					throw new FMApplicationException("FileTransferError");
				}	
			} else {
				// C1 returns here without the final check, because its outputs go to the Connex1
				// paths in uploadedFiles, not to uploadedFile.
				return RESULT_SUCCESS;
			}
		case Devices.BR:
			// Unlike AQ, Bronco has a separate file ID for each ASP option; anything else,
			// including TYPE_EVENTS, gets the event log ID.
			if (importOption == TYPE_DATALOGS) {
				log.info("download datalog from Bronco device");
				progressBarDialogTitle = dialogMessageResource.getMessage("DatalogDownload" , new String[]{Devices.getText(Devices.BR)});
				downloadFileId = "4204";
			} else if (importOption == ASP_DATALOGS) {
				log.info("download ASP datalog from Bronco device");
				progressBarDialogTitle = dialogMessageResource.getMessage("DatalogDownload" , new String[]{Devices.getText(Devices.BR)});
				downloadFileId = "1612";
			} else if (importOption == ASP_DEVICELOGS) {
				log.info("download ASP devicelog from Bronco device");
				progressBarDialogTitle = dialogMessageResource.getMessage("DatalogDownload" , new String[]{Devices.getText(Devices.BR)});
				downloadFileId = "1614";
			} else {
				log.info("download eventlog from Bronco device");
				progressBarDialogTitle = dialogMessageResource.getMessage("EventlogDownload" , new String[]{Devices.getText(Devices.BR)});
				downloadFileId = "4202";
			}		
			 				
			BroncoFileDownloader broncoFileDownloader = 
					new BroncoFileDownloader(new BroncoDataRetrieverImpl(), downloadFileId, uploadedFile);
			Object[] objectsRet = new ProgressBarDialog(parent, 
					progressBarDialogTitle,
					new BroncoFileDownloader[]{broncoFileDownloader}, 
					true).open();
			numberOfSuccess = (Integer) objectsRet[0];
			success = numberOfSuccess == 1;
			if (!success) {
				if (StringUtils.isNoneBlank(broncoFileDownloader.getErrorKey())) {
					throw new FMApplicationException(broncoFileDownloader.getErrorKey(), new String[] {Devices.getText(Devices.BR)});
				} else if (StringUtils.isNoneBlank(broncoFileDownloader.getMessage())) {
					throw new FMApplicationException(broncoFileDownloader.getMessage());
				} else {
					throw new FMApplicationException("FileTransferError");
				}
			}
			break;
		}
		// Because the file was deleted before the transfer, existence here means this run produced
		// it.
		if(upFile.exists()){
			return RESULT_SUCCESS;
		} else {
			return RESULT_FAILURE;
		}
		
	}

	private void handelMC() {
		if (importOption == TYPE_EVENTS) {
			new EventLogUploader(parent, SWT.CLOSE | SWT.APPLICATION_MODAL, uploadedFile).open();
		} else {
			new DatalogUploader(parent, SWT.CLOSE | SWT.APPLICATION_MODAL, uploadedFile).open();
		}
	}

	private void handleMX() {
		if (importOption == TYPE_EVENTS) {
			new GAMEEventlogUploader(parent, SWT.CLOSE | SWT.APPLICATION_MODAL, uploadedFile).open();
		} else {
			new GAMEDatalogUploader(parent, SWT.CLOSE | SWT.APPLICATION_MODAL, uploadedFile).open();
		}
	}

	/***
	 * get uploaded file
	 */
	public List<String> getUploadedFile() {
		// Adds to the field list, so later calls return the same one-element list rather than
		// rebuilding it.
		if (uploadedFiles.isEmpty()) {
			uploadedFiles.add( uploadedFile);
		}
		return uploadedFiles;
	}

	/***
	 * save raw datalog file
	 */
	public void saveRawLogFile() {
		// Only plain datalogs are archived; events and ASP logs are left in place.
		if (importOption != TYPE_DATALOGS) {
			return;
		}

		//start by purging out the oldest file if we have the max allowed
		File[] savedFiles = getSavedFiles();
		// listFiles gives null when outDir is not a directory. Only one file is removed per call,
		// so with 12 saved files 11 remain and the new one makes 12 again.
		if (savedFiles != null && savedFiles.length >= maxSavedDatalogs) {
			// timestamped names sort oldest first
			Arrays.sort(savedFiles);
			log.info("removing file:" + savedFiles[0]);
			boolean result = savedFiles[0].delete();
			if (!result) {
				log.info("unable to remove log file:" + savedFiles[0]);
			}
		}
		// Names resolve to the second, so two saves in the same second produce the same target
		// name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String strDate = sdf.format(new Date());
		File newFile = new File(outDir + "//" + savedPrefix + strDate + ".bwt");
		File origFile = new File(uploadedFile);
		// Renaming moves the uploaded file away, so uploadedFile no longer exists once this
		// succeeds.
		boolean result = origFile.renameTo(newFile);
		if (!result) {
			log.info("unable to move datalog file from:" + uploadedFile + " to:" + newFile);
		} else {
			log.info("successfully save raw datalog file to:" + newFile);
		}
	}

	//for testing purposes
	void setUploadedFile(String file) {
		uploadedFile = file;
	}

	static File[] getSavedFiles() {
		File dir = new File(outDir);
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(savedPrefix);
			}
		};
		// Matches on the name prefix only, in whatever directory outDir currently names.
		return dir.listFiles(filter);
	}		
	static final String aspDatalogFile = "aspDatalogs.bwt";
	static final String aspDevicelogFile = "aspDevicelogs.txt";
}
