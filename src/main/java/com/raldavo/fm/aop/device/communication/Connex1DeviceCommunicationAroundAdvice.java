/*
 * Wraps each intercepted Connex1DataRetriever call with openLink before it and closeLink after it,
 * closing even when the call throws.
 */
package com.raldavo.fm.aop.device.communication;

import com.raldavo.fm.device.communication.interfaces.Connex1DataRetriever;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

public class Connex1DeviceCommunicationAroundAdvice implements MethodInterceptor {
    Logger log = Logger.getLogger("Connex1DeviceCommunicationAroundAdvice");

    public Object invoke(final MethodInvocation invocation) throws Throwable {
        Connex1DataRetriever connex1DataRetriever = (Connex1DataRetriever) invocation.getThis();
        // This call sits outside the try, so if openLink throws, neither the call nor closeLink
        // runs.
        connex1DataRetriever.openLink();
        try {
        	return invocation.proceed();
        } finally {
        	// A close failure is only logged, so it never hides the call's result or exception.
        	try {
        		connex1DataRetriever.closeLink();
			} catch (Exception e) {
				log.error("Error: ", e);
			}
        }
    }
}
