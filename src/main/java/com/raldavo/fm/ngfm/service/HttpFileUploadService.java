/*
 * Checks a dock at a given host and uploads a list of files to it over HTTP, reporting progress to
 * the long-running-process framework it extends. process logs in with the network passcode through
 * HttpLoginService and reads the dock's info through IntellidoXHttpQueryDockInfoService. It
 * rejects a dock whose serial, type or firmware does not fit, posts each file in turn, and logs
 * out whenever login returned. The upload step stores the current file, its size and its counting
 * body in fields that getMaxNumber, getCurrentNumber and getDisplay read, and setCancel closes the
 * client of the running upload. Failures do not leave process as exceptions; they set isWrong and
 * message instead.
 */
package com.raldavo.fm.ngfm.service;

import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.HttpConnectionUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpFileUploadService extends LongExecutionProcess {

	/**
	 * Size of the file being uploaded in kilobytes, rounded; it is replaced for each file, so
	 * progress is measured per file rather than for the whole list.
	 */
	private int maxNumber;
	private boolean result;
	/**
	 * Set by process when a step fails; getDisplay then shows message instead of progress.
	 */
	private boolean isWrong;
	protected ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();

	private List<File> inputFiles;
	private FileBodyCounter cbFile;
	private String host;
	private String currentFile;
	private String dockSN;
	private CloseableHttpClient httpclient;
	private String message = "";
	private String deviceType;
	private String dockFirmwareVersion;
	private String networkPasscode;
	private static ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();

	Logger log = Logger.getLogger("HttpFileUploadService");
	
	/**
	 * Passes null type and firmware, which turns off those two checks in process.
	 */
	public HttpFileUploadService(String host, List<File> inputFiles, String dockSN, String networkPasscode) {
		this(host, inputFiles, dockSN, null, null, networkPasscode);
	}
	
	public HttpFileUploadService(String host, List<File> inputFiles, String dockSN, String deviceType, String dockFirmwareVersion, String networkPasscode) {
		this.host = host;
		this.inputFiles = inputFiles;
		this.dockSN = dockSN; 
		this.currentFile = "";
		this.deviceType = deviceType;
		this.dockFirmwareVersion = dockFirmwareVersion;
		this.networkPasscode = networkPasscode;
	}

	@Override
	public int getMaxNumber() {
		return maxNumber;
	}
	
	@Override
	public Object process() {
		result = false;
		
		try {
			HttpLoginService httpLoginService = new HttpLoginService(host);
			String status = httpLoginService.login(networkPasscode);
			// Either status stops the run before the dock is queried; any other status, including
			// an empty one, lets the run continue.
			if (status.equalsIgnoreCase(databaseMessageResource.getMessage("PasswordIncorrect")) || status.equalsIgnoreCase("LoginFail")) {
		    	throw new FMApplicationException("LoginFail");
			}
			// Entered only after login returned, so the finally below logs out only when a login
			// was made.
			try {
				IntellidoXHttpQueryDockInfoService intellidoXHttpQueryDockInfoService = new IntellidoXHttpQueryDockInfoService(host);
				IntellidoX intelliDoX  = intellidoXHttpQueryDockInfoService.getIntelliDoX();
			    // A null dock info skips all checks, and the files are still uploaded.
			    if (intelliDoX != null) {
				    if (!SecurityModel.CONNEX1_ENABLED && "ConneX1".equals(intelliDoX.getType())) {
			    	    throw new FMApplicationException("ConneX1IntellidoXNotSupported");
				    }
					// dockSN must not be null here; a NullPointerException would end in the
					// generic catch below.
					if (!dockSN.equals(intelliDoX.getSerialNumber())) {
						throw new FMApplicationException("IntelliDoXSerialNumberDoesNotMatch");
					}
					if (deviceType != null) {
					    if (!deviceType.equals(intelliDoX.getType())) {					
						    throw new FMApplicationException("IntelliDoXDetectorTypeDoesNotMatch");
					    }
					}
					if (dockFirmwareVersion != null) {
						// Equal firmware means the dock already reports this version, so the
						// upload is refused rather than repeated.
						if (dockFirmwareVersion.equals(intelliDoX.getFirmwareVersion())) {
							throw new FMApplicationException("NoNeedToUpgradeIntelliDoXFirmware");
						}
					}
				}

				// Files go one at a time in list order, and the first failure stops the rest,
				// leaving result false.
				for (File file : inputFiles) {
					uploadFile(file);
				} 
			    
				result = true;
			} finally {
				// Logout errors are only logged, so they cannot replace the outcome of the checks
				// or uploads.
				try {
				   httpLoginService.logout();
				}
				catch (Exception e) {
					log.info("-------------- Logout Error Message ---------------");
					log.error("Error: ", e);
				}
			}
		} catch (FMApplicationException e) {
	    	isWrong = true;
		    message = e.getMessage();	    	
		} catch (Exception e) {
	    	isWrong = true;
		    message = e.getMessage();
		}
		
		return result;
	}
	
	private void uploadFile(File file) throws Exception{
        // A new client with a 30000 timeout is made per file and kept in a field, so setCancel can
        // close it while execute is waiting.
        httpclient = HttpConnectionUtil.getHttpClient(30000);
 	    try {
	        HttpPost httppost = new HttpPost("http://" + host);
	        currentFile = file.getName();
	        // For example, a 5000-byte file gives 5000 / 1024 = 4.88, which rounds to 5.
	        maxNumber = Math.round(file.length() * 1.0f / 1024.0f);
	        cbFile = new FileBodyCounter(file);
	        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
	        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	        multipartEntityBuilder.addPart("file", cbFile);
	        multipartEntityBuilder.addPart("Submit", new StringBody("Submit", ContentType.TEXT_PLAIN));
	    	httppost.setEntity(multipartEntityBuilder.build());
	    	CloseableHttpResponse response = httpclient.execute(httppost);
	    	try {
	    		// Only status 200 counts; any other code, even another 2xx, fails the upload with
	    		// the status line as its message.
	    		if (response.getStatusLine().getStatusCode() != 200) {
	    			throw new IOException(response.getStatusLine().toString());
	    		}
	    		HttpEntity resEntity = response.getEntity();
	    		if (resEntity != null) {
	    			// The body is read to its end before the response is closed.
	    			EntityUtils.consume(resEntity);
	    		}
	    	}
	    	finally {
	    		response.close();
	    	}
		} finally {
			httpclient.close();
		}
	}
	
	@Override 
	public int getCurrentNumber() {
		// Stays 0 until the first upload has created its counting body.
		int currentNumber = 0;
		
		if (cbFile != null) {
		    currentNumber = cbFile.getBytesWritten();		
		}
		
		return currentNumber;
	}
	
	@Override 
	public boolean getResults() {
		return result;
	}

	@Override
	public String getNotes() {
		return "";		
	}
	
	@Override 
	public boolean isWrong() {
		return isWrong;
	}
	
	@Override 
	public String getDisplay() {
		
		// On failure the stored message is shown as it is; otherwise the text shows the current
		// file name, the inherited percentage string and the dock serial.
		if (isWrong) {
			return message;
		}
		else {

		    return dialogMessageResource.getMessage("FileUploadPercentageForSerialNumber", 
				new String[] {
				       currentFile, 
				       getPercentageFinishedString(), 
				       dockSN
				}
		    );
		}
	}


	@Override
	public void setCancel(boolean cancel) {
		// Any exception this causes in a running upload reaches process's catch and marks the run
		// as wrong.
		if (cancel && httpclient != null) {
			try {
				httpclient.close();
			} catch (IOException e) {
				log.error("Error: ", e);
			}
		}
	}
}
