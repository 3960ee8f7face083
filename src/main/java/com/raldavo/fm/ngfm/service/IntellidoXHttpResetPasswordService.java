/*
 * Resets the device password by logging in with the network passcode, posting Submit=ResetPwd and
 * logging out, for the dock named by dockSN. Unlike the log reset, the login service is built
 * before the try, so logout in the finally runs even when login is rejected or throws. Every
 * failure sets isWrong and fills message, and getDisplay then returns that message in place of the
 * progress text. Logout errors are only logged and never change result or isWrong.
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

public class IntellidoXHttpResetPasswordService extends LongExecutionProcess {
	Logger log = Logger.getLogger("IntellidoXHttpResetPasswordService");
	private boolean result;

	protected ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();

	private String host;

	private boolean isWrong;

	private int currentNumber;

	private String dockSN;

	private String networkPasscode;

	private String message = "";

	private static ResourceLocator databaseMessageResource = MessageResourceFactory
			.getDatabaseMessageResource();

	private ResourceLocator exceptionMessageResource = MessageResourceFactory
			.getExceptionMessageResource();

	public IntellidoXHttpResetPasswordService(String host, String dockSN,
			String networkPasscode) {
		super();
		this.host = host;
		this.dockSN = dockSN;
		this.networkPasscode = networkPasscode;

	}

	@Override
	public Object process() {
		result = false;
		// Created outside the try so that the finally block can reach it for logout.
		HttpLoginService httpLoginService = new HttpLoginService(host);
		try {
			String status = httpLoginService.login(networkPasscode);
			if (status
					.equalsIgnoreCase(databaseMessageResource
							.getMessage("PasswordIncorrect"))
					|| status.equalsIgnoreCase("LoginFail")) {
				throw new FMApplicationException("LoginFail");
			} else {
				setSettings();
				currentNumber = 100;
				result = true;
			}
		} catch (FMApplicationException fme) {
			// Covers the rejected-login throw above and any FMApplicationException raised by
			// login; the display then shows the exception's own message.
			isWrong = true;

			message = fme.getMessage();
		} catch (Exception e) {
			isWrong = true;

			// Every other failure, including an IOException from the ResetPwd POST, is reported
			// with the exception resource's LoginFail text, formatted with dockSN.
			message = exceptionMessageResource.getMessage("LoginFail",
					new String[] { dockSN });
		} finally {
			try {
				httpLoginService.logout();
			} catch (FMApplicationException e) {
				log.error("Error: ", e);
			} catch (IOException e) {
				log.error(e.getStackTrace());
			}

		}
		return result;
	}

	/**
	 * Sends a single ResetPwd field and discards the response body. Transport errors propagate to
	 * process, and the client is closed in the finally either way.
	 */
	private void setSettings() throws ClientProtocolException, IOException {
		CloseableHttpClient httpclient = HttpConnectionUtil
				.getDefaultHttpClient();

		try {
			HttpPost httppost = new HttpPost("http://" + host);

			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder
					.create();
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntityBuilder.addPart("Submit", new StringBody("ResetPwd",
					ContentType.TEXT_PLAIN));

			httppost.setEntity(multipartEntityBuilder.build());

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();

			if (resEntity != null) {
				EntityUtils.consume(resEntity);
			}

		} finally {
			httpclient.close();
		}
	}

	@Override
	public String getNotes() {
		return "";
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
		if (isWrong) {
			return message;
		}
		// Shown while running and after success; dockSN fills the message's argument.
		return dialogMessageResource.getMessage(
				"ResettingIntelliDoXPassword", new String[] { dockSN });
	}

}
