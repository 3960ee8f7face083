/*
 * Downloads a single given URL into a fixed local file with chunk-counted progress, and can fetch
 * a semicolon-separated file list from the URL's host. process starts no work and only returns
 * result, so downloadFile has to be called directly. result becomes true only when the body has
 * been copied to its end.
 */
package com.raldavo.fm.ngfm.service;

import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.HttpConnectionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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

public class HttpFileDownloadServiceTemp extends LongExecutionProcess{

	private String host;


	/**
	 * volatile so that a setCancel from another thread is seen by the copy loop.
	 */
	private volatile boolean cancel;

	/**
	 * Read size in bytes and the unit of maxNumber.
	 */
	private static int chunksize = 500;
	
	private int currentNumber;
	
	private int maxNumber;
	
	private boolean result;

	private boolean isWrong;
	
	protected ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	
	private String fileName = "";
	
	private String dockSN;
	
	private String URL;
	
	 Logger log = Logger.getLogger("HttpFileDownloadServiceTemp");
	
	public HttpFileDownloadServiceTemp(String URL) {
		this.URL = URL;		
		// getFilelist asks the dock that serves this URL.
		this.host = URI.create(URL).getAuthority();
	}
	@Override
	public int getMaxNumber() {
		return maxNumber;
	}
	/**
	 * Reports the outcome of an earlier downloadFile call.
	 */
	@Override
	public Object process(){
		return result;
	}
	/**
	 * The local file is opened without append, so its earlier contents are cleared before the
	 * request is sent.
	 */
	public void downloadFile(int socketTimeout) throws ClientProtocolException, IOException{
		InputStream inputStream  = null;
		FileOutputStream fos = null;

		CloseableHttpClient httpclient = HttpConnectionUtil
				.getHttpClient(socketTimeout);

		try {
			fos = new FileOutputStream(new File("c:\\temp\\test"));

			HttpGet httpget = new HttpGet(URL);

			
		HttpResponse response;
			response = httpclient.execute(httpget);
		int statusCode = response.getStatusLine().getStatusCode();
		// Any non-2xx status throws before a byte is written, though the local file is already
		// open and empty.
		if (statusCode < 200 || statusCode >= 300) {
			throw new IOException("HTTP status " + statusCode + " for " + URL);
		}
		
		HttpEntity entity = response.getEntity();

		if (entity != null) {
			long length = entity.getContentLength();
			// A 2,000-byte body gives 4; an unknown length of -1 gives 0.
			maxNumber = (int) (length / chunksize);
			
			
			inputStream = entity.getContent();
			byte[] chunk = new byte[chunksize];
			int numRead;
			while ((numRead = inputStream.read(chunk)) != -1) {
				// A cancel returns at once: result stays false and currentNumber is not set to
				// maxNumber, while finally still closes everything.
				if (cancel) {
					return;
				}
				fos.write(chunk, 0, numRead);
				// Counts one step per read call, and a read may return fewer than chunksize bytes,
				// so this can pass maxNumber until the line after the loop resets it.
				currentNumber++;
			}
			currentNumber = maxNumber;
			result = true;
		}
		} finally {
			if (fos != null) {
				fos.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}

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
	public String getNotes() {
		return "";
	}
	@Override
	public boolean isWrong() {
		return isWrong;
	}
	/**
	 * Posts the Submit=getdata form to the host root and splits the reply on ';', grouping names
	 * by the segment after the first dot, e.g. a.dal;b.dal;c.evl gives dal with two names and evl
	 * with one. A non-empty name with no dot makes split[1] throw. The client is closed whether
	 * parsing succeeds or not.
	 */
	public HashMap<String, List<String>> getFilelist() throws ClientProtocolException, IOException{
		CloseableHttpClient httpclient = HttpConnectionUtil
				.getDefaultHttpClient();
		try{
			HttpPost httppost = new HttpPost("http://" + host);
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder
					.create();
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntityBuilder.addPart("Submit", new StringBody("getdata",
					ContentType.TEXT_PLAIN));
			
			httppost.setEntity(multipartEntityBuilder.build());
			
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
			String responseString = EntityUtils.toString(resEntity);
			System.err.println("file list" + responseString);
			EntityUtils.consume(resEntity);

			HashMap<String, List<String>> files = new HashMap<String, List<String>>();

			
			String[] fileNames = responseString.split(";");
			for (int i = 0; i < fileNames.length; i++) {
				if (fileNames[i].isEmpty()) {
					continue;
				}
				String[] split = fileNames[i].split("\\.");
				if (files.containsKey(split[1])) {
					files.get(split[1]).add(fileNames[i]);
				} else {
					ArrayList<String> arrayList = new ArrayList<String>();
					arrayList.add(fileNames[i]);
					files.put(split[1], arrayList);
				}
			}
			return files;
		} finally {
			httpclient.close();
		}

	}
	@Override
	public String getDisplay() {
		return  dialogMessageResource.getMessage("FileDownloadPercentageForSerialNumber",
				new String[] {fileName, getPercentageFinishedString(),dockSN});
	}
	@Override
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
