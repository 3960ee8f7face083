/*
 * Logs in to and out of a dock's HTTP root with credentials given by the caller, posting the same
 * multipart form fields as HttpLoginService and writing each reply body to the log. Each call
 * creates its own client and closes it.
 */
package com.raldavo.fm.ngfm.service;

import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.util.HttpConnectionUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class HttpLoginServiceTemp {

	private String host;

	Logger log = Logger.getLogger("HttpLoginServiceTemp");
	
	public HttpLoginServiceTemp(String host) {
		this.host = host;
	}

	/**
	 * The user name and password are sent as given, without the stored password or a passcode.
	 */
	public void login(String userName, String password) throws FMApplicationException, IOException {
	    CloseableHttpClient httpClient = HttpConnectionUtil.getDefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost("http://" + host);
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntityBuilder.addPart("login", new StringBody(userName, ContentType.TEXT_PLAIN));
			multipartEntityBuilder.addPart("pwd", new StringBody(password, ContentType.TEXT_PLAIN));
			multipartEntityBuilder.addPart("Submit", new StringBody("login", ContentType.TEXT_PLAIN));

			httppost.setEntity(multipartEntityBuilder.build());

			HttpResponse response = httpClient.execute(httppost);

			// The whole reply is read into a string so it can be both logged and searched for the
			// marker.
			String reply = EntityUtils.toString(response.getEntity());
			log.info(reply);
			EntityUtils.consume(response.getEntity());
			// Both a 200 status and the marker text are required; if either is missing the login
			// ends in LoginFail.
			if (response.getStatusLine().getStatusCode() != 200 || reply.indexOf("FM login successful") < 0) {
				throw new FMApplicationException("LoginFail");
			}
		}
		catch (IOException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("LoginFail");
		}
	    finally {
			httpClient.close();
		}
	}

	
	/**
	 * The logout reply is only logged; its status code is not checked.
	 */
	public void logout() throws FMApplicationException, IOException {
	    CloseableHttpClient httpClient = HttpConnectionUtil.getDefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost("http://" + host);
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntityBuilder.addPart("Submit", new StringBody("logout", ContentType.TEXT_PLAIN));
			
			httppost.setEntity(multipartEntityBuilder.build());
			
			HttpResponse response = httpClient.execute(httppost);
			
			log.info(EntityUtils.toString(response.getEntity()));
			EntityUtils.consume(response.getEntity());
		}
		catch (IOException e) {
			log.error("Error: ", e);
			throw new FMApplicationException("LogoutFail");
		}
		finally {
			httpClient.close();
		}
	}

}
