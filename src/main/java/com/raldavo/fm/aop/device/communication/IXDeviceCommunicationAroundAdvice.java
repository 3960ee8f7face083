/*
 * Runs the intercepted IXDataRetriever call and then calls closeLink on the target, even if the
 * call throws; nothing is opened before the call.
 */
package com.raldavo.fm.aop.device.communication;

import com.raldavo.fm.device.communication.interfaces.IXDataRetriever;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

public class IXDeviceCommunicationAroundAdvice implements MethodInterceptor {
    Logger log = Logger.getLogger("IXDeviceCommunicationAroundAdvice");

    public Object invoke(final MethodInvocation invocation) throws Throwable {
        try {
        	return invocation.proceed();
        } finally {
        	// A close failure is only logged, so it never replaces the call's result or exception.
        	try {
        		((IXDataRetriever) invocation.getThis()).closeLink();
			} catch (Exception e) {
				log.error("Error: ", e);
			}
        }
    }
}
