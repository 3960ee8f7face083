/*
 * Opens the SGW retriever's link on the port given at construction before each intercepted call
 * and closes it afterwards, logging any close error instead of throwing it.
 */
package com.raldavo.fm.aop.device.communication;

import com.raldavo.fm.device.communication.interfaces.SGWDataRetriever;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

public class SGWDeviceCommunicationAroundAdvice implements MethodInterceptor {
	Logger log = Logger.getLogger("SGWDeviceCommunicationAroundAdvice");

	private String port;


	public SGWDeviceCommunicationAroundAdvice(String portNumber) {
		port = portNumber;
	}

	public Object invoke(final MethodInvocation invocation) throws Throwable {
		SGWDataRetriever sgwDataRetriever = (SGWDataRetriever) invocation
				.getThis();
		// This call sits outside the try, so if opening fails, both the call and closeLink are
		// skipped.
		sgwDataRetriever.openLink(port);
		try {
			return invocation.proceed();
		} finally {
			try {
				sgwDataRetriever.closeLink();
			} catch (Exception e) {
				log.error("Error: ", e);
			}
		}
	}

}
