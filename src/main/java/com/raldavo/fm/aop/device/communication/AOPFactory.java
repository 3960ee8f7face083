/*
 * Builds Spring AOP proxies that wrap each device data retriever, so that every call made through
 * the proxy is surrounded by link setup and teardown advice. Each method creates a
 * ProxyFactoryBean, attaches one MethodInterceptor, limits the proxy to the retriever's interface
 * and sets the given object as the target. The advice reaches that target through getThis(). For
 * Bronco, Quattro and ICAPIR, a non-empty port string selects the factory advice that opens the
 * link on that port, and the plain getters pass an empty string to get the default advice.
 */
package com.raldavo.fm.aop.device.communication;

import com.raldavo.fm.device.communication.interfaces.BroncoDataRetriever;
import com.raldavo.fm.device.communication.interfaces.Connex1DataRetriever;
import com.raldavo.fm.device.communication.interfaces.ICAPIRDataRetriever;
import com.raldavo.fm.device.communication.interfaces.IXDataRetriever;
import com.raldavo.fm.device.communication.interfaces.MXDataRetriever;
import com.raldavo.fm.device.communication.interfaces.QuattroDataRetriever;
import com.raldavo.fm.device.communication.interfaces.SGWDataRetriever;
import com.raldavo.fm.exception.FMApplicationException;

import org.apache.log4j.Logger;
import org.springframework.aop.framework.ProxyFactoryBean;

public class AOPFactory {
    static Logger log = Logger.getLogger("AOPFactory");

    public static MXDataRetriever getMXProxy(MXDataRetriever mxDataRetriever) throws FMApplicationException {
		// Stays null if the proxy setup throws ClassNotFoundException, so in that case callers get
		// null back rather than an exception.
		MXDataRetriever mxdr = null;
		try {
	        ProxyFactoryBean pfb = new ProxyFactoryBean();
	        pfb.addAdvice(new MXDeviceCommunicationAroundAdvice());
	        // Only the listed interface is proxied, so the returned object is used through that
	        // interface.
	        pfb.setProxyInterfaces(new Class[] { MXDataRetriever.class });
	        pfb.setTarget(mxDataRetriever);
	        // getObject builds the proxy from the advice, interface and target set just above, so
	        // those calls must come before it.
	        mxdr = (MXDataRetriever) pfb.getObject();
		} catch (ClassNotFoundException e) {
			log.error("Error: ", e);
		}
        
		return mxdr;
    }
    
    public static IXDataRetriever getIXProxy(IXDataRetriever ixDataRetriever) throws FMApplicationException {
		IXDataRetriever ixdr = null;
		try {
	        ProxyFactoryBean pfb = new ProxyFactoryBean();
	        pfb.addAdvice(new IXDeviceCommunicationAroundAdvice());
	        pfb.setProxyInterfaces(new Class[] { IXDataRetriever.class });
	        pfb.setTarget(ixDataRetriever);
	        ixdr = (IXDataRetriever) pfb.getObject();
		} catch (ClassNotFoundException e) {
			log.error("Error: ", e);
		}
        
		return ixdr;
    }
    
    public static SGWDataRetriever getSGWProxy(SGWDataRetriever sgwDataRetriever, String port) throws FMApplicationException {
		SGWDataRetriever sgwdr = null;
		try {
	        ProxyFactoryBean pfb = new ProxyFactoryBean();
	        // The advice keeps this port and uses it to open the link before each intercepted
	        // call.
	        pfb.addAdvice(new SGWDeviceCommunicationAroundAdvice(port));
	        pfb.setProxyInterfaces(new Class[] { SGWDataRetriever.class });
	        pfb.setTarget(sgwDataRetriever);
	        sgwdr = (SGWDataRetriever) pfb.getObject();
		} catch (ClassNotFoundException e) {
			log.error("Error: ", e);
		}
        
		return sgwdr;
    }
    
    public static Connex1DataRetriever getConnex1Proxy(Connex1DataRetriever connex1DataRetriever) throws FMApplicationException {
		Connex1DataRetriever connex1Dr = null;
		try {
	        ProxyFactoryBean pfb = new ProxyFactoryBean();
	        pfb.addAdvice(new Connex1DeviceCommunicationAroundAdvice());
	        pfb.setProxyInterfaces(new Class[] { Connex1DataRetriever.class });
	        pfb.setTarget(connex1DataRetriever);
	        connex1Dr = (Connex1DataRetriever) pfb.getObject();
		} catch (ClassNotFoundException e) {
			log.error("Error: ", e);
		}
        
		return connex1Dr;
    }
    
    public static QuattroDataRetriever getQuattroProxy(QuattroDataRetriever quattroDataRetriever) throws FMApplicationException {
		// An empty port string makes getQuattroFactoryProxy choose the default advice.
		return getQuattroFactoryProxy(quattroDataRetriever, "");
    }

    public static BroncoDataRetriever getBroncoProxy(BroncoDataRetriever broncoDataRetriever) throws FMApplicationException {
		return getBroncoFactoryProxy(broncoDataRetriever, "");
    }

    public static BroncoDataRetriever getBroncoFactoryProxy(BroncoDataRetriever broncoDataRetriever, String comPortNumber) throws FMApplicationException {
		BroncoDataRetriever broncoDR = null;
		try {
	        ProxyFactoryBean pfb = new ProxyFactoryBean();
	        // The port picks the advice: for example, "" has length 0 and gives
	        // BroncoDeviceCommunicationAroundAdvice, while "3" gives the factory advice bound to
	        // port 3; a null port throws NullPointerException here.
	        if (comPortNumber.length() > 0) {
		        pfb.addAdvice(new BroncoFactoryDeviceCommunicationAroundAdvice(comPortNumber));
	        } else {
	            pfb.addAdvice(new BroncoDeviceCommunicationAroundAdvice());
	        }    	
	        pfb.setProxyInterfaces(new Class[] { BroncoDataRetriever.class });
	        pfb.setTarget(broncoDataRetriever);
	        broncoDR = (BroncoDataRetriever) pfb.getObject();
		} catch (ClassNotFoundException e) {
			log.error("Error: ", e);
		}
        
		return broncoDR;
    }
    
    public static QuattroDataRetriever getQuattroFactoryProxy(QuattroDataRetriever quattroDataRetriever, String comPortNumber) throws FMApplicationException {
		QuattroDataRetriever quattroDR = null;
		try {
	        ProxyFactoryBean pfb = new ProxyFactoryBean();
	        // Same choice as for Bronco: a non-empty port opens the factory link on that port, and
	        // an empty one uses the default openLink.
	        if (comPortNumber.length() > 0) {
		        pfb.addAdvice(new QuattroFactoryDeviceCommunicationAroundAdvice(comPortNumber));
	        } else {
	            pfb.addAdvice(new QuattroDeviceCommunicationAroundAdvice());
	        }    	
	        pfb.setProxyInterfaces(new Class[] { QuattroDataRetriever.class });
	        pfb.setTarget(quattroDataRetriever);
	        quattroDR = (QuattroDataRetriever) pfb.getObject();
		} catch (ClassNotFoundException e) {
			log.error("Error: ", e);
		}
        
		return quattroDR;
    }
    
    public static ICAPIRDataRetriever getICAPIRProxy(ICAPIRDataRetriever icapirDataRetriever) throws FMApplicationException {
		return getICAPIRFactoryProxy(icapirDataRetriever, "");
    }

    public static ICAPIRDataRetriever getICAPIRFactoryProxy(ICAPIRDataRetriever icapirDataRetriever, String comPortNumber) throws FMApplicationException {
    	ICAPIRDataRetriever icapirDR = null;
		try {
	        ProxyFactoryBean pfb = new ProxyFactoryBean();
	        // An empty port selects the default ICAPIR advice; any other string selects the
	        // factory advice opened on that port.
	        if (comPortNumber.length() > 0) {
	        	pfb.addAdvice(new ICAPIRFactoryDeviceCommunicationAroundAdvice(comPortNumber));
	        } else {
	            pfb.addAdvice(new ICAPIRDeviceCommunicationAroundAdvice());
	        }    	
	        pfb.setProxyInterfaces(new Class[] { ICAPIRDataRetriever.class });
	        pfb.setTarget(icapirDataRetriever);
	        icapirDR = (ICAPIRDataRetriever) pfb.getObject();
		} catch (ClassNotFoundException e) {
			log.error("Error: ", e);
		}
        
		return icapirDR;
    }
}
