/*
 * Finds docks that advertise the mDNS service "_hds._tcp.local." through JmDNS, turning each
 * service's text properties into an IntellidoX record, and checks known docks by logging in to
 * them over HTTP. scanNetworkLong fills a static map keyed by serial number that all instances
 * share, and pingNetwork logs in to each entry, so that map must be filled before process can
 * confirm anything by ping. process either runs a single short scan and returns the list, or loops
 * ping then short scan, handing found docks to NGFMDao. The loop stops once the database's count
 * of 'Connected' docks reaches the auto-detect target, or after five rounds, and process then
 * returns a Boolean timeout flag.
 */
package com.raldavo.fm.ngfm.service;

import com.raldavo.fm.dao.NGFMDao;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.device.communication.AutoDetectSettingsDialog;
import com.raldavo.fm.gui.interfaces.WaitProcess;
import com.raldavo.fm.model.IntellidoX;
import com.raldavo.fm.model.SecurityModel;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.AppUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.apache.log4j.Logger;

/**
 * this class provides a service to allow for discovery of NG docks on the network
 * 
 */
public class DockDiscoveryProcess implements WaitProcess {
    
    private static final Logger log = Logger.getLogger("DockDiscoveryProcess");
    private static final ResourceLocator databaseMsgResource = MessageResourceFactory.getDatabaseMessageResource();
    
    private static final String IP = "IP";
    private static final String SERIALNUMBER = "Serial_Number";
    private static final String IPMODE = "IP_mode";
    private static final String MACADDRESS = "MAC";
    private static final String FIRMWAREVERSION = "Firmware_Version";
    private static final String DOCKTYPE = "Dock_Type";
    private static final String ServiceType = "_hds._tcp.local.";
    /**
     * Listing waits in milliseconds: 140 s for the long scan and 30 s for the short and one-time
     * scans.
     */
    private static final Integer timeoutLong = 140000;
    private static final Integer timeoutShort = 30000;
    
    /**
     * Static, so docks stored by scanNetworkLong in any instance are pinged by every instance's
     * process; a dock seen again overwrites its entry for the same serial number.
     */
    private static ConcurrentHashMap<String, IntellidoX> allDockList = new ConcurrentHashMap<String, IntellidoX>();
    /**
     * Maps the dock-type code from the service properties to a Devices text id; getDockType
     * returns null for any code outside "1" to "7", and the scans then skip that dock.
     */
    private HashMap<String, Integer> dockTypeMap;
    /**
     * Maps the IP mode codes "S" and "D" to localized labels; any other code, null included, gives
     * an empty string.
     */
    private HashMap<String, String> ipModeMap;
    public static int PING=1;
    public static int SCAN=2;
    /**
     * Defaults to PING; setAction changes it.
     */
    private int action=PING;
    /**
     * False by default, which makes process run the ping-and-scan loop instead of a single scan.
     */
    private boolean oneTimeScanning;
    


    /**
     * Builds the same lookup maps as the two-argument constructor and leaves oneTimeScanning
     * false.
     */
    public DockDiscoveryProcess(String serviceType){   
        dockTypeMap = new HashMap<String, Integer>();
        dockTypeMap.put("1", 9);
        dockTypeMap.put("2", 4);
        dockTypeMap.put("3", 13);
        dockTypeMap.put("4", 6);
        dockTypeMap.put("5", 11);
        dockTypeMap.put("6", 12);
        dockTypeMap.put("7", 5);
        ipModeMap = new HashMap<String, String>();
        ipModeMap.put("S", databaseMsgResource.getMessage("Static"));
        ipModeMap.put("D", databaseMsgResource.getMessage("DHCP"));
    }
    
    public DockDiscoveryProcess(String serviceType, boolean oneTimeScanning){
        this.oneTimeScanning = oneTimeScanning;   
        dockTypeMap = new HashMap<String, Integer>();
        dockTypeMap.put("1", 9);
        dockTypeMap.put("2", 4);
        dockTypeMap.put("3", 13);
        dockTypeMap.put("4", 6);
        dockTypeMap.put("5", 11);
        dockTypeMap.put("6", 12);
        dockTypeMap.put("7", 5);
        ipModeMap= new HashMap<String, String>();
        ipModeMap.put("S", databaseMsgResource.getMessage("Static"));
        ipModeMap.put("D", databaseMsgResource.getMessage("DHCP"));
    }
    
    /**
     * scan the network once for docks announced over bonjour
     * @return the docks that were found
     */    
    public ArrayList<IntellidoX> oneTimeScanningProcess() {
    	ArrayList<IntellidoX> docks = new ArrayList<IntellidoX>();    	
    	JmDNS jmdns = null;
    	try {
    		// A fresh JmDNS instance is created on each call and closed in finally, so its sockets
    		// and threads do not outlive the scan.
    		jmdns = JmDNS.create(); 
    		ServiceInfo[] infos = jmdns.list(ServiceType, timeoutShort);
    		if (infos.length > 0) { 
    			for (int j = 0; j < infos.length; j++) {
    				// A failure on one service, such as a missing MAC property, is logged, and
    				// only that dock is left out.
    				try{
    					String sn = infos[j].getPropertyString(SERIALNUMBER);
    					String ipAddress = infos[j].getPropertyString(IP);
    					String macAddress = infos[j].getPropertyString(MACADDRESS);
    					macAddress = generateNiceMacAddress(macAddress); 
    					String dockType = getDockType(infos[j].getPropertyString(DOCKTYPE));
    					// A null dock type means the code was unknown, so the service is ignored.
    					if(dockType !=null){
    						String ipMode = getIpMode(infos[j].getPropertyString(IPMODE));		
    						String firmwareversion = infos[j].getPropertyString(FIRMWAREVERSION);
    						// The comparison uses the translated Devices text, and unlike the
    						// other scans this one does not also accept ConneX1 docks when the
    						// system config setting is 1.
    						if (SecurityModel.CONNEX1_ENABLED || !("ConneX1".equals(dockType)))
    							docks.add(new IntellidoX(sn,ipAddress,macAddress,dockType,ipMode,firmwareversion, ""));							
    					}
    				}
    				catch(Exception e) { 
    					log.error("Error: ", e);
    				}
    			}        
    		}  	
    	} 
    	catch (Exception e) {
    		log.error("Error: ", e);    		
    	}    	
    	finally {
    		if (jmdns != null) {
    			try {
    				jmdns.close();
    			} catch (IOException e) {
    				log.error("Error: ", e);
    			}
    		}

    	}
    	// Returns whatever was collected before any failure, so the list may be empty but is never
    	// null.
    	return docks;
    }
    
    /**
     * In one-time mode this returns the dock list. Otherwise it returns a Boolean that is true
     * when the database failed or the target count was not reached.
     */
    public Object process() {
    	if (oneTimeScanning) 
    		return oneTimeScanningProcess();
    	ArrayList<IntellidoX> docks = new ArrayList<IntellidoX>();
    	// ping and scan until the connected dock count reaches the count to be autodetected
    	Boolean maxTimeout =false;    	
    	// Each round pings the known docks, then does a 30 s short scan, and checks the connected
    	// count after each step; five unsuccessful rounds therefore take at least 150 s of
    	// scanning.
    	int count = 5;  // total scanning times won't exceed 5 for each thread
    	NGFMDao ngfmDao=null;
    	try {
    		ngfmDao = new NGFMDao(Database.getInstance());    		
    		while (count > 0 && ngfmDao != null) {
    			docks=pingNetwork();
    			if(!docks.isEmpty())
    				ngfmDao.newDocks(docks, true);
    			// getDockCount queries the database afresh, so this reflects the docks just
    			// recorded by newDocks.
    			if (getDockCount() >= AutoDetectSettingsDialog.getAutoDetectDockCount()) 
    				break;  		
    			docks=scanNetworkShort();
    			if(!docks.isEmpty()) {
    				ngfmDao.newDocks(docks, true);
    			}
    			if (getDockCount() >= AutoDetectSettingsDialog.getAutoDetectDockCount()) 
    				break;

    			count --;	
    		}
    	}   	
    	catch (Database.DatabaseBusyException dbe) {
    		dbe.printStackTrace();
    		maxTimeout = true;
    	}
    	catch (SQLException dae) {
    		dae.printStackTrace();
    		maxTimeout = true;
    	}
    	// count is 0 only after five full rounds. With a target of 3 reached in round 2, the break
    	// leaves count at 4 and the result stays false.
    	if (count == 0 &&  getDockCount() < AutoDetectSettingsDialog.getAutoDetectDockCount()) {
    		maxTimeout = true;
    	}
    	return maxTimeout; 
    }

    /**
     * log in to every known dock to check that it is reachable
     * @return the docks that answered
     */ 
    private ArrayList<IntellidoX> pingNetwork(){
        // A dock whose login throws, for example because it is unreachable, is logged and left
        // out, so the list holds only docks that logged in.
        ArrayList<IntellidoX> docks = new ArrayList<IntellidoX>();
        for(IntellidoX dox:allDockList.values()){
        	try{
        		String ipAddress = dox.getIpAddress();     
        		HttpLoginService httpLoginService = new HttpLoginService(ipAddress);
        		httpLoginService.login();    		
        		docks.add(dox);
        	}
        	catch(Exception e){
        		log.error("Error: ", e);
        	}
        }
        return docks;
    }
    
    public IntellidoX getIntellidoxFromBonjourServiceName(String dockInfoString) {
    	 // Everything after the first ';' is passed to AppUtil.extractValueForKey; with no ';', an
    	 // empty string is passed.
    	 String[] split= dockInfoString.split(";", 2);
         String responseString = "";
         if(split.length > 1)
             responseString = split[1];   
         Map<String, String> propertiesMap = AppUtil.extractValueForKey(responseString);
         // Unlike the scans, an unknown dock type does not stop the record from being built; it is
         // stored with a null dock type.
         String dockType =getDockType(propertiesMap.get(DOCKTYPE));
         String sn = propertiesMap.get(SERIALNUMBER);
         String ipAddress = propertiesMap.get(IP);
         String macAddress = propertiesMap.get(MACADDRESS);
         // A missing MAC property reaches generateNiceMacAddress as null and throws, which this
         // method does not catch.
         macAddress = generateNiceMacAddress(macAddress); 
         String ipMode=getIpMode(propertiesMap.get(IPMODE));
         String firmwareversion = propertiesMap.get(FIRMWAREVERSION);
		 return new IntellidoX(sn, ipAddress, macAddress, dockType, ipMode, firmwareversion, "");
    }
	
    /**
     * Null input also gives null, since the map holds no null key.
     */
    private String getDockType(String originalDockType) {
    	String dockType = originalDockType;
    	if (dockTypeMap.containsKey(dockType))
    		dockType = Devices.getText((int) dockTypeMap.get(dockType));
    	else
    		return null;
    	return dockType;		
    }
    
    private String getIpMode(String originalIpMode) {
    	String ipMode="";
    	if(ipModeMap.containsKey(originalIpMode)){
    		ipMode=ipModeMap.get(originalIpMode);
    	}
    	return ipMode;
    }
    
    /**
     * Puts a colon after every two characters, so "001A2B3C4D5E" becomes "00:1A:2B:3C:4D:5E".
     * Null, empty or odd-length input throws, and the scan loops catch this per service.
     */
    private String generateNiceMacAddress(String macAddress) {
    	StringBuffer stringBuffer = new StringBuffer();
    	for (int i=0; i<macAddress.length(); i+=2) {
    		stringBuffer.append(macAddress.charAt(i));
    		stringBuffer.append(macAddress.charAt(i+1));
    		stringBuffer.append(":");
    	}
    	macAddress = stringBuffer.toString();
    	// Drops the colon appended after the last pair.
    	macAddress = macAddress.substring(0, macAddress.length()-1);
		return macAddress;    	
    }
     
    /**
     * scan network for docks and store them in the list of known docks
     * waits for 140s
     */  
    public void scanNetworkLong() {
    	JmDNS jmdns = null;
    	try {
    		jmdns = JmDNS.create(); 
    		ServiceInfo[] infos = jmdns.list(ServiceType, timeoutLong);
    		if (infos.length > 0) { 
    			for (int j = 0; j < infos.length; j++) {
    				try{
    					String sn = infos[j].getPropertyString(SERIALNUMBER);
    					String ipAddress = infos[j].getPropertyString(IP);
    					String macAddress = infos[j].getPropertyString(MACADDRESS);
    					macAddress = generateNiceMacAddress(macAddress); 
    					String dockType = getDockType(infos[j].getPropertyString(DOCKTYPE));
    					if(dockType !=null){
    						String ipMode = getIpMode(infos[j].getPropertyString(IPMODE));		
    						String firmwareversion = infos[j].getPropertyString(FIRMWAREVERSION);
    						// This scan also accepts ConneX1 docks when the system config setting
    						// is 1.
    						if ( (SecurityModel.CONNEX1_ENABLED || !("ConneX1".equals(dockType))) || (SecurityModel.getSystemConfigSetting() == 1)) {
    							// A null serial number makes the ConcurrentHashMap lookup throw,
    							// so such a service is logged and skipped.
    							if(allDockList.get(sn) !=null)
    								allDockList.replace(sn, new IntellidoX(sn,ipAddress,macAddress,dockType,ipMode,firmwareversion, ""));
    							else
    								allDockList.put(sn,new IntellidoX(sn,ipAddress,macAddress,dockType,ipMode,firmwareversion, ""));    							
    						}
    					}
    				}
    				catch(Exception e){
    					log.error("Error: ", e);
    				}
    			}        
    		}  	
    	} 
    	catch (Exception e) {
    		log.error("Error: ", e);
    	}    	
    	finally {
    		if (jmdns != null) {
    			try {
    				jmdns.close();
    			} catch (IOException e) {
    				log.error("Error: ", e);
    			}
    		}
    	}
    }
    
    /**
     * scan network for docks
     * waits for 30s
     */  
    private ArrayList<IntellidoX> scanNetworkShort() {
    	// Uses the same filter as scanNetworkLong but returns the docks instead of storing them,
    	// so docks found only here are not pinged in later rounds.
    	JmDNS jmdns = null;
    	ArrayList<IntellidoX> docks = new ArrayList<IntellidoX>();
    	try {
    		jmdns = JmDNS.create(); 
    		ServiceInfo[] infos = jmdns.list(ServiceType, timeoutShort);
    		if (infos.length > 0) { 
    			for (int j = 0; j < infos.length; j++) {
    				try{
    					String sn = infos[j].getPropertyString(SERIALNUMBER);
    					String ipAddress = infos[j].getPropertyString(IP);
    					String macAddress = infos[j].getPropertyString(MACADDRESS);
    					macAddress = generateNiceMacAddress(macAddress); 
    					String dockType = getDockType(infos[j].getPropertyString(DOCKTYPE));
    					if(dockType !=null){
    						String ipMode = getIpMode(infos[j].getPropertyString(IPMODE));		
    						String firmwareversion = infos[j].getPropertyString(FIRMWAREVERSION);
    						if (SecurityModel.CONNEX1_ENABLED || !("ConneX1".equals(dockType)) || (SecurityModel.getSystemConfigSetting() == 1))						
    							docks.add(new IntellidoX(sn,ipAddress,macAddress,dockType,ipMode,firmwareversion, ""));							
    					} 
    				}
    				catch(Exception e){
    					log.error("Error: ", e);
    				}
    			}        
    		}  	
    	} 
    	catch (Exception e) {
    		log.error("Error: ", e);
    	}    	
    	finally {
    		if (jmdns != null) {
    			try {
    				jmdns.close();
    			} catch (IOException e) {
    				log.error("Error: ", e);
    			}
    		}

    	}
    	return docks;
    }

	public void setAction(int action) {
		this.action = action;
		
	}
	
    /**
     * Counts NGDocks rows whose Status is 'Connected'. An SQL error is printed and gives 0, which
     * process treats as below the target.
     */
    private int getDockCount() {
        Connection connection=null;
        String sql = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        long dockCount = 0;
        try {        	
            connection= Database.getInstance().getConnection();
            sql= "select count(*) from NGDocks where Status='Connected'";
            statement = connection.prepareStatement(sql);
            resultSet = statement.executeQuery();
            
            if(resultSet.next())
            	dockCount = resultSet.getLong(1);	
        
        }
        catch(SQLException e) {
        	e.printStackTrace();
        } 
        finally {
            if (statement != null) {
                try {
                	statement.close();
                } catch (SQLException e) {
                    log.error("Error: ", e); 
                }
            }
            if (resultSet != null) {
                try {
                	resultSet.close();
                } catch (SQLException e) {
                    log.error("Error: ", e);
                }
            }
        }
		// The long count is narrowed to int for the comparison with the auto-detect target.
		return (int) dockCount;	
    }

}
