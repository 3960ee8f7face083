/*
 * Wraps each intercepted BroncoDataRetriever call with openLink before it and closeLink after it,
 * closing even when the call throws.
 */
package com.raldavo.fm.aop.device.communication;

import com.raldavo.fm.device.communication.interfaces.BroncoDataRetriever;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

public class BroncoDeviceCommunicationAroundAdvice implements MethodInterceptor {
    Logger log = Logger.getLogger("BroncoDeviceCommunicationAroundAdvice");

    public Object invoke(final MethodInvocation invocation) throws Throwable {
        BroncoDataRetriever broncoDataRetriever = (BroncoDataRetriever) invocation.getThis();
        // This call sits outside the try, so if openLink throws, neither the call nor closeLink
        // runs.
        broncoDataRetriever.openLink();
        try {
        	return invocation.proceed();
        } finally {
        	// A close failure is only logged, so it never hides the call's result or exception.
        	try {
        		broncoDataRetriever.closeLink();
			} catch (Exception e) {
				log.error("Error: ", e);
			}
        }
    }
}
