/*
 * Wraps each intercepted QuattroDataRetriever call with openLink before it and closeLink after it,
 * closing even when the call throws.
 */
package com.raldavo.fm.aop.device.communication;

import com.raldavo.fm.device.communication.interfaces.QuattroDataRetriever;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

public class QuattroDeviceCommunicationAroundAdvice implements MethodInterceptor {
    Logger log = Logger.getLogger("QuattroDeviceCommunicationAroundAdvice");

    public Object invoke(final MethodInvocation invocation) throws Throwable {
    	QuattroDataRetriever quattroDataRetriever = (QuattroDataRetriever) invocation.getThis();
        // This call sits outside the try, so if openLink throws, neither the call nor closeLink
        // runs.
        quattroDataRetriever.openLink();
        try {
        	return invocation.proceed();
        } finally {
        	// A close failure is only logged, so it never hides the call's result or exception.
        	try {
        		quattroDataRetriever.closeLink();
			} catch (Exception e) {
				log.error("Error: ", e);
			}
        }
    }
}
