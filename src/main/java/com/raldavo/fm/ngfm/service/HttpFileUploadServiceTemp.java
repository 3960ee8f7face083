/*
 * Uploads one named file to a URL as a multipart form with a "file" part and a "Submit" part,
 * without logging in, and returns whether the server answered with a 2xx status. Exceptions from
 * reading the file or sending the request go to the caller, and the client is closed in every
 * case.
 */
package com.raldavo.fm.ngfm.service;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.HttpConnectionUtil;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpFileUploadServiceTemp {

	/**
	 * Size of the file in kilobytes, rounded, set during process.
	 */
	private int maxNumber;
	private boolean result;
	private boolean isWrong;
	protected ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();

	private String inputFileName;
	private FileBody cbFile;
	private String host;

	Logger log = Logger.getLogger("HttpFileUploadServiceTemp");
	
	public HttpFileUploadServiceTemp(String host, String inputFileName) {
		this.host = host;
		this.inputFileName = inputFileName;
	}

	public int getMaxNumber() {
		return maxNumber;
	}
	
	/**
	 * timeout is handed to HttpConnectionUtil for the client of this single request.
	 */
	public Object process(int timeout) throws ParseException, IOException {
		result = false;
        CloseableHttpClient httpClient = HttpConnectionUtil.getHttpClient(timeout);
		try {
			HttpPost httppost = new HttpPost(host);
			
			File file = new File(inputFileName);
			maxNumber = Math.round(file.length() * 1.0f / 1024.0f);

			cbFile = new FileBodyCounter(file);

			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntityBuilder.addPart("file", cbFile);
			multipartEntityBuilder.addPart("Submit", new StringBody("Submit", ContentType.TEXT_PLAIN));
			httppost.setEntity(multipartEntityBuilder.build());

			HttpResponse response = httpClient.execute(httppost);
			int statusCode = response.getStatusLine().getStatusCode();
			// Any code from 200 to 299 counts as success; for example, 204 gives true and 302
			// gives false.
			result = statusCode >= 200 && statusCode < 300;
	        HttpEntity resEntity = response.getEntity();
	        if (resEntity != null) {
				// The reply body is drained and otherwise ignored.
				EntityUtils.consume(resEntity);
	        } 

		} finally {
			httpClient.close();
		}

		return result;
	}
}
