/*
 * Builds Apache HttpClient instances with a timeout and a retry rule for responses other than 200.
 * The default client uses FMConstants.INTELLIDOX_CONNECTION_TIMEOUT. Each call makes a new client,
 * which the caller owns and must close.
 */
package com.raldavo.fm.util;

import org.apache.http.HttpResponse;
import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class HttpConnectionUtil {

	static Logger log = Logger.getLogger("HttpConnectionUtil");

	private static final int MAXIMUM_RETRY_LIMIT = 1;
	
	/**
	 * Gets the default http client with default http client timeout.
	 *
	 * @return the default http client
	 */
	public static CloseableHttpClient getDefaultHttpClient() {
		
		return getHttpClient(FMConstants.INTELLIDOX_CONNECTION_TIMEOUT);
		
	}
	
	/**
	 * Gets the http client.
	 *
	 * @param timeOut the time out
	 * @return the http client
	 */
	public static CloseableHttpClient getHttpClient(int timeOut) {
	
		RequestConfig.Builder builder = RequestConfig.custom();
		
		// A timeout of zero or less leaves RequestConfig's own defaults in place.
		if (timeOut > 0) {
			builder.setSocketTimeout(timeOut).setConnectTimeout(timeOut);
		}
		
		RequestConfig requestConfig = builder.build();
		
		return HttpClients.custom().setDefaultRequestConfig(requestConfig).setServiceUnavailableRetryStrategy(new ServiceUnavailableRetryStrategy(){
			
			@Override
            public boolean retryRequest(final HttpResponse response, final int executionCount,
                    final HttpContext context) {
				
				int statusCode = response.getStatusLine().getStatusCode();

             	// executionCount is 1 for the first attempt. With the limit of 1, a non-200
             	// response such as a 404 or 503 is retried once after the 2-second interval below,
             	// and the second response is returned whatever its status.
             	return statusCode != 200 && executionCount <= HttpConnectionUtil.MAXIMUM_RETRY_LIMIT;	 
           }

			@Override
			public long getRetryInterval() {
				return 2000;
			}
			
		}).build();
	
	}

	
}
