/*
 * Sets the device clock by logging in, posting a SetDateTime field with the current time rendered
 * by Util.currentTimeWithUTC for the configured timezone, and logging out. Nested try blocks split
 * the outcomes. The inner block catches IOException from the request and always logs out. The
 * outer block turns a rejected login into isWrong plus message for getDisplay. An IOException
 * leaves result false but isWrong unset, so the display keeps its progress text. Any other
 * exception is only logged.
 */
package com.raldavo.fm.ngfm.service;

import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.HttpConnectionUtil;
import com.raldavo.fm.util.Util;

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

public class IntellidoXHttpSetDatetimeService extends LongExecutionProcess {
	Logger log = Logger.getLogger("IntellidoXHttpSetDatetimeService");
	private boolean result;

	protected ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();

	private String host;

	private boolean isWrong;

	private int currentNumber;

	private String timezone;
	/**
	 * Stays null until an FMApplicationException arrives; getDisplay returns it only when isWrong
	 * is set.
	 */
	private String message;
	private String networkPasscode;

	private static ResourceLocator databaseMessageResource = MessageResourceFactory
			.getDatabaseMessageResource();

	public IntellidoXHttpSetDatetimeService(String host, String timezone,
			String networkPasscode) {
		super();
		this.host = host;
		this.timezone = timezone;
		this.networkPasscode = networkPasscode;
	}

	@Override
	public Object process() {
		result = false;

		try {
			// Built inside the outer try, so a failure in construction is caught and logged by the
			// generic handler.
			HttpLoginService httpLoginService = new HttpLoginService(host);
			try {
				String status = httpLoginService.login(networkPasscode);
				if (status
						.equalsIgnoreCase(databaseMessageResource
								.getMessage("PasswordIncorrect"))
						|| status.equalsIgnoreCase("LoginFail")) {
					// Not an IOException, so it skips the inner catch. The inner finally still
					// logs out before the outer catch records the message.
					throw new FMApplicationException("LoginFail");
				} else {
					setSettings();
					// setSettings prints and rethrows request errors, so progress and result
					// are set only when it returns normally.
					currentNumber = 100;
					result = true;
				}
			} catch (IOException e) {
				// Only printed: isWrong stays false and result stays false, so getResults reports
				// failure while getDisplay still shows the setting-time text.
				e.printStackTrace();
			} finally {
				try {
					// Logout errors are logged here and go no further, so they never reach the
					// outer catch or alter result.
					httpLoginService.logout();
				} catch (FMApplicationException e) {
					log.error("Error: ", e);
				} catch (IOException e) {
					log.error("Error: ", e);
				}

			}
		} catch (FMApplicationException fme) {
			isWrong = true;
			message = fme.getMessage();
		} catch (Exception e) {
			log.error("Error: ", e);
		}

		return result;
	}

	/**
	 * Prints any exception from building or sending the request, then wraps it in an IOException,
	 * so the caller's single IOException catch sees every failure.
	 */
	private void setSettings() throws ClientProtocolException, IOException {
		CloseableHttpClient httpclient = HttpConnectionUtil
				.getDefaultHttpClient();

		try {
			HttpPost httppost = new HttpPost("http://" + host);

			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder
					.create();
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			// The timestamp is computed when the form is built, just before it is sent, from the
			// timezone given to the constructor.
			multipartEntityBuilder.addPart("SetDateTime", new StringBody(Util
					.currentTimeWithUTC(timezone), ContentType.TEXT_PLAIN));

			httppost.setEntity(multipartEntityBuilder.build());

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();

			if (resEntity != null) {
				EntityUtils.consume(resEntity);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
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
	public String getNotes() {
		return "";
	}

	@Override
	public String getDisplay() {
		if (isWrong) {
			return message;
		}
		// Progress text shown when no login rejection has been recorded.
		return dialogMessageResource.getMessage("SettingIntelliDoXTime");
	}

}
