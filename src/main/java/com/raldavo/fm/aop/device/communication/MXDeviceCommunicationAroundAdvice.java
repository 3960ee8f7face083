/*
 * Opens the sender of the MX retriever's CommunicationLogic before each intercepted call and
 * closes it afterwards, even if the call fails.
 */
package com.raldavo.fm.aop.device.communication;

import com.raldavo.fm.device.communication.interfaces.CommunicationLogic;
import com.raldavo.fm.device.communication.interfaces.MXDataRetriever;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;

public class MXDeviceCommunicationAroundAdvice implements MethodInterceptor {
    Logger log = Logger.getLogger("MXDeviceCommunicationAroundAdvice");

    public Object invoke(final MethodInvocation invocation) throws Throwable {
        MXDataRetriever mxDataRetriever = (MXDataRetriever) invocation.getThis();
    	// The logic is fetched once, so the same object is opened and closed.
    	CommunicationLogic communicationLogic = mxDataRetriever.getCommunicationLogic();
    	
        try {
        	// Because initializeSender sits inside the try, closeSender still runs when
        	// initialization fails.
        	communicationLogic.initializeSender();
        	return invocation.proceed();
        } finally {
        	try {
        		communicationLogic.closeSender();
			} catch (Exception e) {
				log.error("Error: ", e);
			}
        }
    }
}
