/*
 * Logs in to the device at host with the network passcode, posts a multipart form whose Submit
 * field is ResetLogs, then logs out, reporting through the long-running-process contract. process
 * drives the whole flow and returns the same flag that getResults exposes. currentNumber moves
 * from 0 to 100 (getMaxNumber) only after the POST completes. A rejected login is thrown into the
 * outer catch, so it leaves result false and isWrong unset; isWrong is set only when the reset
 * request fails.
 */
package com.raldavo.fm.ngfm.service;

import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.HttpConnectionUtil;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class IntellidoXHttpResetLogsService extends LongExecutionProcess {
	Logger log = Logger.getLogger("IntellidoXHttpResetLogsService");
	private boolean result;

	protected ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();

	private static ResourceLocator databaseMessageResource = MessageResourceFactory
			.getDatabaseMessageResource();

	private String host;

	private int currentNumber;

	private boolean isWrong;

	private String networkPasscode;

	public IntellidoXHttpResetLogsService(String host, String networkPasscode) {
		super();
		this.host = host;
		this.networkPasscode = networkPasscode;
	}

	@Override
	public Object process() {
		// Cleared first so a reused instance cannot report an earlier success.
		result = false;
		HttpLoginService httpLoginService;
		try {
			httpLoginService = new HttpLoginService(host);
			String status = httpLoginService.login(networkPasscode);
			// Case-insensitive match against the localized PasswordIncorrect text or the literal
			// LoginFail; either one counts as a rejected login.
			if (status
					.equalsIgnoreCase(databaseMessageResource
							.getMessage("PasswordIncorrect"))
					|| status.equalsIgnoreCase("LoginFail")) {
				throw new FMApplicationException("LoginFail");
			} else {
				try {
					resetLogs();
					result = true;
				} catch (Exception e) {
					log.error("Error: ", e);
					isWrong = true;
				} finally {
					// Runs only after an accepted login, whether or not the reset succeeded. An
					// exception here reaches the outer catch and is logged, but result keeps the
					// value already set, so a reset followed by a failed logout still returns
					// true.
					httpLoginService.logout();
				}
			}
		} catch (Exception e) {
			log.error("Error: ", e);
		}

		return result;
	}

	private void resetLogs() throws ClientProtocolException, IOException {
		CloseableHttpClient httpclient = HttpConnectionUtil
				.getDefaultHttpClient();

		try {
			// The form is posted to the root path of host over plain HTTP.
			HttpPost httppost = new HttpPost("http://" + host);

			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder
					.create();
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntityBuilder.addPart("Submit", new StringBody(
					"ResetLogs", ContentType.TEXT_PLAIN));

			httppost.setEntity(multipartEntityBuilder.build());

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {
				// Reading the body to the end lets the connection be released before the client is
				// closed.
				EntityUtils.consume(resEntity);
			}
			// Reached only when execute returns, so progress shows complete only for a request
			// that got a response.
			currentNumber = 100;
		} finally {
			httpclient.close();
		}
	}

	@Override
	public int getMaxNumber() {
		return 100;
	}

	@Override
	public int getCurrentNumber() {
		return currentNumber;
	}

	@Override
	public String getNotes() {
		return "";
	}

	@Override
	public boolean getResults() {
		return result;
	}

	@Override
	public void setCancel(boolean cancel) {
	}

	@Override
	public boolean isWrong() {
		return isWrong;
	}

	@Override
	public String getDisplay() {
		return "Resetting IntelliDoX logs: Please wait...";
	}

}
