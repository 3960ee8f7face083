/*
 * Logs in with the parameterless login, posts the serial number as SetSN together with this
 * machine's current time as SetDateTime, and logs out. Unlike the progress-reporting services, it
 * keeps no state and reports no progress. process lets every failure propagate to the caller.
 */
package com.raldavo.fm.ngfm.service;

import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.HttpConnectionUtil;
import com.raldavo.fm.util.Util;

import java.io.IOException;
import java.util.Calendar;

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

public class IntellidoXHttpSetFactorySettingsService {
	Logger log = Logger.getLogger("IntellidoXHttpSetFactorySettingsService");
	protected ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();

	private String host;
	private String sn;

	public IntellidoXHttpSetFactorySettingsService(String host, String sn) {
		super();
		this.host = host;
		this.sn = sn;
	}

	public void process() throws FMApplicationException, IOException {

		HttpLoginService httpLoginService = new HttpLoginService(host);
		// Outside the try, so a failed login propagates at once and no logout is attempted.
		httpLoginService.login();
		try {
			setSettings();
		} catch (IOException e) {
			log.error("Error: ",e);
			// Logged and rethrown unchanged after the finally logs out. If logout also throws,
			// Java's finally rules make its exception replace this one.
			throw e;
		} finally {
			httpLoginService.logout();
		}

	}

	private void setSettings() throws ClientProtocolException, IOException {
		CloseableHttpClient httpclient = HttpConnectionUtil
				.getDefaultHttpClient();

		try {
			HttpPost httppost = new HttpPost("http://" + host);

			// Calendar.getInstance uses the JVM's default time zone, so the device gets this
			// machine's local time at the moment the form is built.
			Calendar now = Calendar.getInstance();

			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder
					.create();
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			// SetSN comes before SetDateTime, and both are sent as text/plain parts in one
			// request.
			multipartEntityBuilder.addPart("SetSN", new StringBody(sn, ContentType.TEXT_PLAIN));
			multipartEntityBuilder.addPart("SetDateTime", new StringBody(Util
					.formateDate(now.getTime()), ContentType.TEXT_PLAIN));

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

}
