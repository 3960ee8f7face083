/*
 * Logs in to a dock over HTTP, reads its file list, and downloads the requested log types into one
 * local file per type, reporting progress through the LongExecutionProcess getters. process drives
 * the run: login, a check of the dock's identity, getFilelist (a POST to the dir page, a fixed
 * wait, then a GET of filelist.txt), and then, for each requested type, cleanUpOldLogFile resets
 * the target file and downloadFile appends each remote file at a running offset. downloadFile
 * updates currentNumber, maxNumber and fileName, which getDisplay and the progress getters read
 * while it runs. setCancel stops the copy loop and any further files. Failures are not thrown to
 * the caller; they set isWrong and message.
 */
package com.raldavo.fm.ngfm.service;

import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.HttpConnectionUtil;
import com.raldavo.fm.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpFileDownloadService extends LongExecutionProcess {

	Logger log = Logger
			.getLogger(HttpFileDownloadService.class.getSimpleName());

	private String host;

	private List<String> logsList;

	/**
	 * Set by setCancel and checked before each file, before each retry and inside the copy loop of
	 * downloadFile.
	 */
	private boolean cancel;

	/**
	 * Read buffer size in bytes and also the progress unit, so a 1,500-byte body gives maxNumber
	 * 3.
	 */
	private static int chunksize = 500;

	private int currentNumber;

	private int maxNumber;

	private boolean result;

	/**
	 * Once set by process, getDisplay shows message instead of progress.
	 */
	private boolean isWrong;

	/**
	 * True from the start of process until the file list holds at least one requested type; while
	 * true, getDisplay shows a retrieving text.
	 */
	private boolean isPreparing;

	private static ResourceLocator databaseMessageResource = MessageResourceFactory
			.getDatabaseMessageResource();

	protected ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();

	private ResourceLocator exceptionMessageResource = MessageResourceFactory
			.getExceptionMessageResource();

	@Override
	public boolean isPreparing() {
		return isPreparing;
	}

	private String fileName = "";

	private String dockSN;

	private Date startDate;

	private Date endDate;

	private String message = "";

	private String notes = "";

	/**
	 * Extensions whose names carry a yyMM stamp; getFilelist applies the date range only to these
	 * and keeps several files per type only for these.
	 */
	private ArrayList<String> datedFiles;

	/**
	 * Short device text, used as the name filter for dal and evl files and as the prefix of their
	 * output files; stays null when the constructor gets an empty type.
	 */
	private String dockType;

	private String networkPasscode;

	/**
	 * Base name of the local output file for any type other than the four dated ones; getDisplay
	 * compares fileName with it plus .cof.
	 */
	private static final String INTELLIDOXCONFIGFILENAME = "ICF_00_000";

	/**
	 * Null dates make getFilelist keep dated files of every month.
	 */
	public HttpFileDownloadService(String host, String dockSN,
			String networkPasscode, String dockType, List<String> logsList) {
		this(host, dockSN, networkPasscode, dockType, logsList, null, null);
	}

	/**
	 * dockType must not be null, since its length is read.
	 */
	public HttpFileDownloadService(String host, String dockSN,
			String networkPasscode, String dockType, List<String> logsList,
			Date startDate, Date endDate) {
		this.host = host;
		this.logsList = logsList;
		this.dockSN = dockSN;
		this.networkPasscode = networkPasscode;
		if (dockType.length() > 0) {
			this.dockType = Devices
					.getShortText(Devices.getID(dockType));
		}
		
		this.startDate = startDate;
		this.endDate = endDate;
		
		datedFiles = new ArrayList<>();
		datedFiles.add("dal");
		datedFiles.add("xdal");
		datedFiles.add("evl");
		datedFiles.add("tsr");

			
	}

	@Override
	public int getMaxNumber() {
		return maxNumber;
	}

	/**
	 * Returns result as a Boolean. It becomes true once the loop over logsList ends, which also
	 * happens after a cancel, because a cancelled file is neither retried nor counted as failed.
	 * FMApplicationException keeps its own message; any other exception becomes a generic
	 * download-failure text carrying the serial number.
	 */
	@Override
	public Object process() {
		isPreparing = true;
		result = false;
		// With debug enabled, this one fixed serial number skips all network work and reports
		// success.
		if (SecurityModel.DEBUG_ENABLED
				&& dockSN.equals("5345DOX01130400005DBG")) {
			result = true;
			return result;
		}
		try {
			HttpLoginService httpLoginService = new HttpLoginService(host);
			try {
				String status = httpLoginService.login(networkPasscode);
				// The status is compared, ignoring case, with the localized wrong-password text
				// and with LoginFail; either ends the run with a LoginFail error.
				if (status.equalsIgnoreCase(databaseMessageResource
						.getMessage("PasswordIncorrect"))
						|| status.equalsIgnoreCase("LoginFail")) {

					throw new FMApplicationException("LoginFail"); 
				}
				IntellidoXHttpQueryDockInfoService intellidoXHttpQueryDockInfoService = new IntellidoXHttpQueryDockInfoService(
						host);
				IntellidoX intelliDoX;
	
				intelliDoX = intellidoXHttpQueryDockInfoService.getIntelliDoX();
				// A null dock info skips both identity checks and the download goes on.
				if (intelliDoX == null) {
					// ignore for now
				} else {
					if (!SecurityModel.CONNEX1_ENABLED
							&& "ConneX1".equals(intelliDoX.getType())) {
						throw new FMApplicationException("ConneX1IntellidoXNotSupported");
					}
					// The serial reported by the dock must equal dockSN exactly, so a different
					// dock at the same host stops the run before any local file is touched.
					if (!dockSN.equals(intelliDoX.getSerialNumber())) {
						throw new FMApplicationException("IntelliDoXSerialNumberDoesNotMatch");
					}
				}

				HashMap<String, List<String>> filelist = new HashMap<String, List<String>>();
				// One retry only: a second IOException propagates and becomes the generic failure
				// message.
				try {
					filelist = getFilelist();
				} catch (IOException e) {
					filelist = getFilelist();
				}

				String fileName;
				String outDir = Util
						.getApplicationProperties("python.output.directory")
						+ "//" + Devices.getText(Devices.ID);
				// keySet is a live view, so retainAll removes every unrequested type from filelist
				// itself.
				Set<String> keySet = filelist.keySet();
				keySet.retainAll(logsList);
				// When nothing matches, notes is set and the error carries the serial number, so
				// the run ends with isWrong set.
				if (keySet.isEmpty()) {
					notes = "NoFiletoBeImported";
					throw new FMApplicationException(notes,
							new String[] { dockSN });
				} else {
					isPreparing = false;

					// Loops over logsList, not the map, so a requested type the dock lacks still
					// gets its local file deleted and recreated empty.
					for (String logType : logsList) {

						fileName = cleanUpOldLogFile(logType, outDir);

						log.info("download to file " + fileName);
						List<String> testFiles = filelist.get(logType);

						if (testFiles != null) {
							FileOutputStream fos = null;

							try {

								// This is the write offset for the next file of this log type: the
								// sum of the bytes downloadFile wrote for earlier files.
								long currentFileLength = 0;
								for (String file : testFiles) {
									// A dal or evl entry with a path is skipped when its last
									// segment does not start with dockType; with no dockType every
									// file is kept.
									if ((logType.equals("dal") || logType
											.equals("evl"))
											&& file.contains("/")) {
										String nameOfFile = file.substring(
												file.lastIndexOf('/') + 1,
												file.length());
										if (dockType != null
												&& !nameOfFile.startsWith(dockType)) {
											continue;
										}

									}
									boolean fail = true;
									if (cancel == false) {
										// Up to six attempts per file. A retry writes at the same
										// offset, because currentFileLength grows only after a
										// success, so the new bytes overwrite a partial earlier
										// write.
										for (int i = 0; i < 6; i++) {
											if (cancel == false) {

												try {

													currentFileLength += downloadFile(
															fileName, file,
															currentFileLength);
													fail = false;
													break;
												} catch (Exception e) {
													log.error("Error: ", e);
												}

											}

										}
										// Six failures without a cancel abort the run; the bare
										// Exception maps to the generic failure message.
										if (fail == true && cancel == false) {
											throw new Exception();

										}

									}
								}
							} finally {
								if (fos != null) {
									fos.close();
								}
							}
						}
					}
					result = true;
				}
			} finally {
				// Logout runs whenever login was attempted; its own errors are only logged, so
				// they cannot replace the run's outcome.
				try {
					httpLoginService.logout();
				} catch (Exception e) {
					log.error("Error: ", e);
				}
			}
		} catch (FMApplicationException e) {

			isWrong = true;
			message = e.getMessage();
		} catch (Exception e) {

			isWrong = true;
			message = exceptionMessageResource.getMessage(
					"IntelliDoXFiledownloadFailure", new String[] { dockSN });

		} 
		return result;
	}
	/**
	 * Builds the local path for a type and leaves an empty file there: xdal and tsr use
	 * serial.type, dal and evl put dockType in front of the serial, and any other type uses the
	 * config base name, e.g. cof under /out gives /out//ICF_00_000.cof. An existing file is
	 * deleted first, so the offset writes in process start from nothing; otherwise the output
	 * directory is created. Errors from mkdirs and createNewFile are only logged.
	 */
	private String cleanUpOldLogFile(String logType, String outDir) {
		String fileName = "";
		if ((logType.equals("xdal") || logType.equals("tsr"))) {
			fileName = outDir + "//" + dockSN + "." + logType;
		} else
			if ((logType.equals("dal") || logType.equals("evl"))) {

				fileName = outDir + "//" + dockType + dockSN + "." + logType;

			} else {

				fileName = outDir + "//" + INTELLIDOXCONFIGFILENAME
						+ "." + logType;

			}
		File file = new File(fileName);
		if (file != null) {
			if (file.exists()) {
				file.delete();
			} else
				// check out dir exists
				{
					File outDirFile = new File(outDir);
					if (outDirFile != null && !outDirFile.exists()) {

						try {
							outDirFile.mkdirs();
						} catch (Exception e) {
							log.error("Error: ", e);
						}
					}

				
			}

			try {
				file.createNewFile();
			} catch (IOException e) {
				log.error("Error: ", e);
			}
		}
		return fileName;
	}

	

	/**
	 * Writes the response body into outFile starting at filePosition and returns the number of
	 * bytes written, or 0 when there is no entity. this.fileName is set to the last path segment
	 * for getDisplay.
	 */
	public long downloadFile(String outFile, String fileName, long filePosition)
			throws ClientProtocolException, IOException {
		String[] split = fileName.split("/");
		this.fileName = split[split.length - 1];

		InputStream inputStream = null;

		CloseableHttpClient httpclient = HttpConnectionUtil
				.getHttpClient(10000);

		RandomAccessFile randomAccessFile = null;
		try {
			randomAccessFile = new RandomAccessFile(new File(outFile), "rw");
			// Seeking lets several remote files be joined into one local file; "rw" does not
			// truncate, so bytes past the written range stay.
			randomAccessFile.seek(filePosition);

			HttpGet httpget = new HttpGet("http://" + host + "/" + fileName);

			HttpResponse response = httpclient.execute(httpget);
			int statusCode = response.getStatusLine().getStatusCode();
			// A non-2xx status throws before any byte is written, which process counts as one
			// failed attempt.
			if (statusCode < 200 || statusCode >= 300) {
				throw new IOException("HTTP status " + statusCode + " for "
						+ fileName);
			}
			HttpEntity entity = response.getEntity();

			long length = 0;
			if (entity != null) {
				
				length = entity.getContentLength();

				currentNumber = 0;

				
				// Progress counts chunks: 12,345 bytes give 24. A body under one chunk, or an
				// unknown length of -1, gives 0 and falls back to 100.
				maxNumber = (int) (length / chunksize);
				if (maxNumber == 0) {
					maxNumber = 100;
				}

				inputStream = entity.getContent();
				byte[] chunk = new byte[chunksize];
				int total = 0;
				int numRead;
				while ((numRead = inputStream.read(chunk)) != -1) {
					// Cancelling stops the copy.
					if (cancel == true) {
						break;
					}
					randomAccessFile.write(chunk, 0, numRead);
					total += numRead;
					currentNumber = total / chunksize;
				}
				// Set to maxNumber even after a cancel, so the display shows the file as complete;
				// length becomes the bytes actually written, which process adds to its offset.
				currentNumber = maxNumber;
				length = total;
				
			}
			return length;
		} finally {

			if (randomAccessFile != null) {
				randomAccessFile.close();
			}
			// When HttpClient instance is no longer needed,
			// shut down the connection manager to ensure
			// immediate deallocation of all system resources
			httpclient.close();
		}

	}

	@Override
	public int getCurrentNumber() {
		return currentNumber;
	}

	@Override
	public boolean getResults() {
		return result;
	}

	@Override
	public boolean isWrong() {
		return isWrong;
	}

	@Override
	public String getNotes() {
		return notes;
	}

	public HashMap<String, List<String>> getFilelist()
			throws ClientProtocolException, IOException, InterruptedException {
		CloseableHttpClient httpClient = HttpConnectionUtil
				.getDefaultHttpClient();

		InputStream inputStream = null;

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			HttpPost httppost = new HttpPost("http://" + host + "/html/dir.htm");
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder
					.create();
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntityBuilder.addPart("Submit", new StringBody("getdata",
					ContentType.TEXT_PLAIN));

			httppost.setEntity(multipartEntityBuilder.build());
			HttpResponse response = httpClient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
			// The POST reply is drained and ignored; only the later GET is parsed.
			if (resEntity!=null){
			EntityUtils.consume(resEntity);}

			// need sleep
			Thread.sleep(3000);

			// Uses the same client as the POST and reads the whole list into memory before
			// parsing.
			HttpGet httpGet = new HttpGet("http://" + host
					+ "/html/filelist.txt");
			HttpResponse getResponse = httpClient.execute(httpGet);

			HttpEntity entity = getResponse.getEntity();

				if (entity != null) {
					inputStream = entity.getContent();
					byte[] chunk = new byte[chunksize];
					int numRead;
					while ((numRead = inputStream.read(chunk)) != -1) {

						byteArrayOutputStream.write(chunk, 0, numRead);
					}
				}
			} finally {
				if (inputStream != null) {
					inputStream.close();
				}
				httpClient.close();
			}
			
			String responseString = new String(
					byteArrayOutputStream.toByteArray(), "US-ASCII");

			log.info("file list = " + System.lineSeparator() + responseString);

			HashMap<String, List<String>> files = new HashMap<String, List<String>>();

			String[] fileNames = responseString.split("\n");
			
			for (int i = 0; i < fileNames.length; i++) {
				if (fileNames[i].isEmpty()) {
					continue;
				}
				String fileName = fileNames[i].split(":")[2];
				fileName = fileName.replace("\\", "/");
				// The type is the segment between the first and second dots, so a.b.c gives b.
				String[] split = fileName.split("\\.");
				String name = split[0];
				String fileType = "";
				if (split.length > 1) {
					fileType = split[1];
				}
				
				int lastIndexOf = name.lastIndexOf("/");
				name = name.substring(lastIndexOf + 1);

				if (datedFiles.contains(fileType)) {

					// With a start date, the name XX23010001 yields 2301; a base name shorter than
					// eight characters throws here.
					if (startDate != null) {
						// YYMM is the index before the last 4 chars
						String fileDate = name.substring(name.length() - 8,
								name.length() - 4);

						// endDate must be set whenever startDate is, since isFileDateinRange
						// formats both.
						if (isFileDateinRange(fileDate, startDate, endDate)) {
							if (files.containsKey(fileType)) {
								files.get(fileType).add(fileName);
							} else {
								ArrayList<String> arrayList = new ArrayList<String>();
								arrayList.add(fileName);
								files.put(fileType, arrayList);
							}
						}

					} else {
						if (files.containsKey(fileType)) {
							files.get(fileType).add(fileName);
						} else {
							ArrayList<String> arrayList = new ArrayList<String>();
							arrayList.add(fileName);
							files.put(fileType, arrayList);
						}

					}
				} else {
					// An undated type keeps only one entry: each later file of that type replaces
					// the list, so the last one listed wins.
					ArrayList<String> arrayList = new ArrayList<String>();
					arrayList.add(fileName);
					files.put(fileType, arrayList);
				}

			}
		
		return files;
	}

	/**
	 * Errors take precedence over progress. While preparing, the config text appears only when
	 * fileName is ICF_00_000.cof; otherwise the file name, percentage and serial are shown.
	 */
	@Override
	public String getDisplay() {
		
		if (isWrong) {
			return message;
		}
		if (isPreparing) {
			if ((HttpFileDownloadService.INTELLIDOXCONFIGFILENAME
					+ ".cof").equals(fileName)) {
				return dialogMessageResource
						.getMessage("RetrievingConfigInformation",
								new String[] { dockSN });
			}
			return dialogMessageResource.getMessage(
					"RetrievingFileInformation", new String[] { dockSN });
		}
		return dialogMessageResource.getMessage(
				"FileDownloadPercentageForIntelliDoXSerialNumber",
				new String[] { fileName, getPercentageFinishedString(), dockSN });
	}

	/**
	 * Checks whether the log file date (yyMM) lies within the given date
	 * range.
	 * 
	 * @return true if the date is in range
	 */

	public boolean isFileDateinRange(String fileDate, Date startDate,
			Date endDate) {

		String startDateString = Util.formateDate(startDate,
				"yyMM");
		String endDateString = Util.formateDate(endDate,
				"yyMM");
		// Both bounds are inclusive and compared as strings, which orders four-digit yyMM values
		// by date within one century; e.g. 2301 to 2306 accepts 2303 and rejects 2212.
		if (startDateString.compareTo(fileDate) <= 0
				&& fileDate.compareTo(endDateString) <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Takes effect at the next chunk read in downloadFile and before any further attempt or file;
	 * process still ends with result true.
	 */
	@Override
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
