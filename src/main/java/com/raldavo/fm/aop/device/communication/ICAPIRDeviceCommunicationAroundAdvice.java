/*
 * Wraps each intercepted ICAPIRDataRetriever call with openLink before it and closeLink after it,
 * closing even when the call throws.
 */
package com.raldavo.fm.aop.device.communication;

import com.raldavo.fm.device.communication.interfaces.ICAPIRDataRetriever;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

public class ICAPIRDeviceCommunicationAroundAdvice implements MethodInterceptor {
    Logger log = Logger.getLogger("ICAPIRDeviceCommunicationAroundAdvice");

    public Object invoke(final MethodInvocation invocation) throws Throwable {
    	ICAPIRDataRetriever icapirDataRetriever = (ICAPIRDataRetriever) invocation.getThis();
        // This call sits outside the try, so if openLink throws, neither the call nor closeLink
        // runs.
        icapirDataRetriever.openLink();
        try {
        	return invocation.proceed();
        } finally {
        	// A close failure is only logged, so it never hides the call's result or exception.
        	try {
        		icapirDataRetriever.closeLink();
			} catch (Exception e) {
				log.error("Error: ", e);
			}
        }
    }
}
