/*
 * Reads the identity of a dock at one host. process checks that the host is reachable, logs in
 * with the network passcode, fetches the dock info, stores the login status on it, then logs out.
 * getIntelliDoX does only the fetch and parse, for callers that handle login themselves, as
 * HttpFileUploadService does.
 */
package com.raldavo.fm.ngfm.service;

import com.raldavo.fm.gui.interfaces.WaitProcess;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.HttpConnectionUtil;
import com.raldavo.fm.util.Util;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class IntellidoXHttpQueryDockInfoService implements WaitProcess {

	Logger log = Logger.getLogger("IntellidoXHttpQueryDockInfoService");

	protected ResourceLocator dialogMessageResource = MessageResourceFactory
			.getDialogMessageResource();
	private String host;
	/**
	 * Empty by default, so the one-argument constructor logs in with the stored password alone.
	 */
	private String networkPassocde = "";
	/**
	 * Kept between calls, so a later process call that fails before assignment returns the result
	 * of an earlier one.
	 */
	private IntellidoX intellidox;

	public IntellidoXHttpQueryDockInfoService(String host) {
		this.host = host;
	}

	public IntellidoXHttpQueryDockInfoService(String host, String networkPassocde) {
		this.host = host;
		this.networkPassocde = networkPassocde;
	}
	
	@Override
	public Object process() {
		// An unreachable host returns the current field, null on a new instance, without sending
		// any request.
		if (Util.isHostReachable(host)) {
			String status = "";
			try {
				HttpLoginService httpLoginService = new HttpLoginService(host);
				// The status is not checked here; even "LoginFail" lets the query go on and is
				// recorded on the result.
				status = httpLoginService.login(networkPassocde);

				try {
					intellidox = getIntelliDoX();
					// A null result from the parse makes this call throw; the exception is logged
					// and the field stays null.
					intellidox.setStatus(status);
				} 
				catch (Exception e) {
					log.error("Error: ", e);
				} 
				finally {
					httpLoginService.logout();
				}
			} catch (Exception e) {
				log.error("Error: ", e);
			}
		}
		return intellidox;
	}

	public IntellidoX getIntelliDoX() throws Exception {
		String dockInfo = getDockInfo();

		// The dock info text is handed to DockDiscoveryProcess to build the model object.
		DockDiscoveryProcess process = new DockDiscoveryProcess("");
		IntellidoX intellidox = process
				.getIntellidoxFromBonjourServiceName(dockInfo);
		return intellidox;
	}

	private String getDockInfo() throws ClientProtocolException, IOException {
		String dockInfo = null;
		CloseableHttpClient httpclient = HttpConnectionUtil.getDefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost("http://" + host);
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			// The "QueryDockInfo" action asks the dock for its info page; no credentials are sent
			// with it.
			multipartEntityBuilder.addPart("Submit", new StringBody("QueryDockInfo", ContentType.TEXT_PLAIN));
			httppost.setEntity(multipartEntityBuilder.build());
			
			CloseableHttpResponse response = httpclient.execute(httppost);
	        if(response != null) {
	        	try {
		           HttpEntity resEntity = response.getEntity();
		           // A null body leaves dockInfo null.
		           if (resEntity != null) {
      	              String string = EntityUtils.toString(resEntity);
		              // The info is the text between the first <H1> and the first </H1>: for
		              // "<H1>abc</H1>", start is 0, end is 7 and substring(4, 7) gives "abc". If
		              // either tag is missing, its index is -1 and substring throws
		              // StringIndexOutOfBoundsException.
		              int start = string.indexOf("<H1>");
		              int end = string.indexOf("</H1>");
		              dockInfo = string.substring(start + 4, end);
		           }
			    } 
		        finally {
			       response.close();
		        }
	        }		
		}
		finally {
			httpclient.close();
		}
		return dockInfo;
	}

}
