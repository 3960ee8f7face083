/*
 * Pushes an arbitrary map of device settings in one multipart POST between login and logout: each
 * entry becomes a text field, followed by Submit=SetSettings. It keeps no state beyond the host
 * and map given at construction. Failures, whether in login, the request or logout, are thrown to
 * the caller.
 */
package com.raldavo.fm.ngfm.service;

import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.HttpConnectionUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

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

public class IntellidoXHttpSetSettingsService {
	Logger log = Logger.getLogger("IntellidoXHttpSetSettingsService");
	protected ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();

	private String host;
	private Map<String, String> settings;

	public IntellidoXHttpSetSettingsService(String host,
			Map<String, String> settings) {
		super();
		this.host = host;
		this.settings = settings;
	}

	public void process() throws FMApplicationException, IOException {

		HttpLoginService httpLoginService = new HttpLoginService(host);
		// Not wrapped in the try, so a login failure propagates without a logout attempt.
		httpLoginService.login();
		try {
			setSettings();
		} catch (IOException e) {
			log.error("Error: ",e);
			// Rethrown after logging; logout still runs in the finally, and an exception from
			// logout would replace this one.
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

			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder
					.create();
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			// Parts are added in the map's own iteration order. An empty map sends only the Submit
			// field; {"A":"1"} sends A=1 and then Submit=SetSettings.
			Iterator<String> iterator = settings.keySet().iterator();
			while (iterator.hasNext()) {
				String keyItem = iterator.next();
				// Each value is fetched by its key and sent as a text/plain part under that key's
				// name.
				multipartEntityBuilder.addPart(keyItem, new StringBody(settings.get(keyItem),
						ContentType.TEXT_PLAIN));
			}
			// Appended after every setting. A map that already holds a Submit key produces two
			// Submit parts, because addPart appends and never replaces.
			multipartEntityBuilder.addPart("Submit", new StringBody("SetSettings",
					ContentType.TEXT_PLAIN));

			httppost.setEntity(multipartEntityBuilder.build());

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();

			if (resEntity != null) {
				EntityUtils.consume(resEntity);
			}
		} finally {
			// Closed even when execute throws, so each call opens and releases its own client.
			httpclient.close();
		}
	}
}
