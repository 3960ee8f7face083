/*
 * Authenticates against a dock's HTTP root by posting a multipart form with the fixed user name, a
 * password from SecurityModel and a "Submit" action, and logs out the same way. A login counts as
 * successful when the reply body contains the marker text. The no-argument login throws on
 * failure, while login with a passcode maps the reply to a status string that callers compare
 * against message resources. Every call builds its own client and closes it in a finally, so this
 * object holds no session state beyond the host.
 */
package com.raldavo.fm.ngfm.service;

import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.ngfm.service.interfaces.AuthenticationService;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.HttpConnectionUtil;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jfree.util.Log;

public class HttpLoginService implements AuthenticationService {

	/**
	 * Text that must appear in the reply body for a login to count as successful.
	 */
	private static final String FM_LOGIN_SUCCESSFUL = "FM login successful";
	private static final String userName = "fmadmin";
	/**
	 * Static, so all instances share it and each login call overwrites it.
	 */
	private static String password = null;
	private String host;

	private static ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();

	public HttpLoginService(String host) {
		this.host = host;
	}

	@Override
	public void login() throws FMApplicationException, IOException {
	    CloseableHttpClient httpClient = HttpConnectionUtil.getDefaultHttpClient();
		try {
			password = SecurityModel.getInstance().decryptiDoxAdminPassword(userName);			

			HttpPost httppost = new HttpPost("http://" + host);
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntityBuilder.addPart("login", new StringBody(userName, ContentType.TEXT_PLAIN));
			multipartEntityBuilder.addPart("pwd", new StringBody(password, ContentType.TEXT_PLAIN));
			multipartEntityBuilder.addPart("Submit", new StringBody("login", ContentType.TEXT_PLAIN));
			httppost.setEntity(multipartEntityBuilder.build());

			CloseableHttpResponse response = httpClient.execute(httppost);
	        if(response != null) {
	        	try {
		           if (response.getStatusLine().getStatusCode() != 200) {
		        	   throw new FMApplicationException("LoginFail");
		           } 
	        	   HttpEntity resEntity = response.getEntity();
		           if (resEntity != null) {
		        	   String string = EntityUtils.toString(resEntity);
		        	   if (string.indexOf(HttpLoginService.FM_LOGIN_SUCCESSFUL) < 0) {
		        		   throw new FMApplicationException("LoginFail");
		        	   }
		           }
			     } 
		         finally {
			       response.close();
		         }
	        }		
		}
		catch (Exception e) {
			throw new FMApplicationException("LoginFail");
		}
	    finally {
	        httpClient.close();
	    }
	}

	@Override
	public String login(String Passcode) throws FMApplicationException, IOException {
	    CloseableHttpClient httpClient = HttpConnectionUtil.getDefaultHttpClient();
	    String status = "";
		try {
			password = SecurityModel.getInstance().decryptiDoxAdminPassword(userName);			

			HttpPost httppost = new HttpPost("http://" + host);
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntityBuilder.addPart("login", new StringBody(userName, ContentType.TEXT_PLAIN));
			multipartEntityBuilder.addPart("pwd", new StringBody(password + Passcode, ContentType.TEXT_PLAIN));
			multipartEntityBuilder.addPart("Submit", new StringBody("login", ContentType.TEXT_PLAIN));
			httppost.setEntity(multipartEntityBuilder.build());

			CloseableHttpResponse response = httpClient.execute(httppost);
	        if(response != null) {
	        	try {
		           // A non-200 reply gives "LoginFail"; a body with the marker gives the localized
		           // Connected text; a body with the incorrect-password phrase gives the localized
		           // PasswordIncorrect text; any other body gives "LoginFail"; a null body or
		           // response leaves the status empty.
		           if (response.getStatusLine().getStatusCode() != 200) {
		        	   status =  "LoginFail";
		           } 
		           else {
		        	   HttpEntity resEntity = response.getEntity();
			           if (resEntity != null) {
			        	   String string = EntityUtils.toString(resEntity);
			        	   if (string.indexOf(HttpLoginService.FM_LOGIN_SUCCESSFUL) < 0) {
			        		   if (string.indexOf("Existing password incorrect") < 0) {
			        		       status = "LoginFail";
			        		   }
			        		   else {
			        			   status = databaseMessageResource.getMessage("PasswordIncorrect");
			        		   }
			        	   }
			        	   else {
			        		   status = databaseMessageResource.getMessage("Connected");
			        	   }
			           }
		           }
			    } 
		        finally {
			        response.close();
		        }
	        }		
		}
		catch (Exception e) {
			throw new FMApplicationException("LoginFail");
		}
	    finally {
	        httpClient.close();
	    }
		return status;
	}

	
	/**
	 * Posts the logout action without credentials; the reply is drained and its status is not
	 * checked.
	 */
	public void logout() throws FMApplicationException, IOException {
	    CloseableHttpClient httpClient = HttpConnectionUtil.getDefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost("http://" + host);
			MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
			multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntityBuilder.addPart("Submit", new StringBody("logout", ContentType.TEXT_PLAIN));
			httppost.setEntity(multipartEntityBuilder.build());
			CloseableHttpResponse response = httpClient.execute(httppost);
	        if(response != null) {
	        	try {
		           HttpEntity resEntity = response.getEntity();
	               if (resEntity != null) {
		              EntityUtils.consume(resEntity);
	               }
			    } 
		        finally {
			       response.close();
		        }
	        }		
		}
		catch (IOException e) {
			Log.error("Error: ", e);
			throw new FMApplicationException("LogoutFail");
		}
		finally {
			httpClient.close();
		}
	}

}
