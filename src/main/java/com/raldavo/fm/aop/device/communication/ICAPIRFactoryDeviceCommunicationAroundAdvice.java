/*
 * Works like the default ICAPIR advice but opens the link through openFactoryLink on the port
 * given at construction. closeLink runs after every call, even a failing one, and any error it
 * raises is only logged.
 */
package com.raldavo.fm.aop.device.communication;

import com.raldavo.fm.device.communication.interfaces.ICAPIRDataRetriever;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

public class ICAPIRFactoryDeviceCommunicationAroundAdvice implements MethodInterceptor {
    Logger log = Logger.getLogger("ICAPIRFactoryDeviceCommunicationAroundAdvice");
    /**
     * The port is fixed for each advice instance and reused for every intercepted call.
     */
    private String portNumber;
    
    public ICAPIRFactoryDeviceCommunicationAroundAdvice(String comPortNumber) {
    	portNumber = comPortNumber;
    }

    public Object invoke(final MethodInvocation invocation) throws Throwable {
    	ICAPIRDataRetriever icapirDataRetriever = (ICAPIRDataRetriever) invocation.getThis();
    	// This call sits outside the try, so if opening fails, neither the call nor closeLink
    	// runs.
    	icapirDataRetriever.openFactoryLink(portNumber);
        try {
        	return invocation.proceed();
        } finally {
        	try {
        		icapirDataRetriever.closeLink();
			} catch (Exception e) {
				log.error("Error: ", e);
			}
        }
    }
}
