/*
 * Holds device settings as process-wide static state, loaded from device.properties in the
 * application definition directory. initialize must run first; until then, and for any missing
 * key, getSetting returns an empty string. The bump and cal interval setters change only memory
 * until saveUserDefDeviceSettings writes the whole set back. Device status names are kept apart in
 * a language-specific file, and four localized defaults are used when that file does not exist.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DeviceSettings {
	
	static Logger log = Logger.getLogger("DeviceSettings");
	
	private static Properties userDefDeviceProps = new Properties();
	
	static final String STATUSES = "DEV_STATUSES";
		
	/**
	 * A failure to open or read the file is logged as a warning and the method returns early, so
	 * settings that were not loaded read as empty strings.
	 */
	public static void initialize() throws Exception {
		log.info("initialize");
		
		File userDefFile = getUserDefDevPropFile();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(userDefFile);
			userDefDeviceProps.load(fis);
		} catch (Exception e) {
			log.warn("unable to read in user defined device settings file:"+userDefFile.toString());
			return;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}
		}

		log.info("read in user defined device settings, file:"+userDefFile+" number:"+userDefDeviceProps.size());
	
	}
	
	private static File getUserDefDevPropFile() throws FileNotFoundException, IOException {
		return(new File(Util.getApplicationProperties("database.application.definition.dir"), "device.properties"));
	}
	
	/**
	 * The property key for each device comes from Devices, so bump and cal intervals are stored
	 * per device ID.
	 */
	public static String getBumpInterval(int deviceID) {
		return getSetting(Devices.getBumpIntervalProp(deviceID));
	}
	
	public static String getCalInterval(int deviceID) {
		return getSetting(Devices.getCalIntervalProp(deviceID));
	}
	
	public static void setBumpInterval(int deviceID, String value) {
		updateSetting(Devices.getBumpIntervalProp(deviceID),value);
	}

	public static void setCalInterval(int deviceID, String value) {
		updateSetting(Devices.getCalIntervalProp(deviceID),value);
	}
	
	public static String[] getDeviceStatuses() {
		String []stats;
		
		File propCSVfile = new File(Util.getApplicationProperties("database.application.definition.dir"), 
				"device_status_"  + Util.getLanguageString() + ".properties");

		// When the file exists but lacks the status key, getSetting yields an empty string and the
		// split returns one empty element.
		if (propCSVfile.exists()) {
			
			Properties csvProps = new Properties();
			
	        FileInputStream fileInputStream = null;
	        try
	        {
	        	fileInputStream = new FileInputStream(propCSVfile);
				    csvProps.load(fileInputStream); 
	        }
	        catch (FileNotFoundException fnfe)
	        {
	            log.error("Error: ", fnfe);
	        }
	        catch(IOException ioException)
	        {
	        	log.error("Error: ", ioException);
	        }
	        finally
	        {
	            if(fileInputStream != null)
	            {
	                try
	                {
	                	fileInputStream.close();
	                }
	                catch(IOException e)
	                {
	                	log.error("Error: ", e);
	                }
	            }
	        }
			
			// A load failure above is only logged, so an unreadable file leads to the same
			// one-element empty result.
			stats = getSetting(STATUSES,csvProps).split(",");
		} else {
			
			stats = new String[4];
			ResourceLocator databaseMessageResource = MessageResourceFactory.getDatabaseMessageResource();
			stats[0] = databaseMessageResource.getMessage("Active");
			stats[1] = databaseMessageResource.getMessage("Inactive");
			stats[2] = databaseMessageResource.getMessage("OutOfService");
			stats[3] = databaseMessageResource.getMessage("OutForService");
			
		}
		
		return(stats);
	}

	/**
	 * Each name is trimmed and followed by a comma, so {"A", " B"} is stored as "A,B,". Because
	 * split drops trailing empty strings, getDeviceStatuses reads it back as {"A", "B"}.
	 */
	public static void setDeviceStatuses(String []statuses) {
		

		String statusProperty = "";
		
		for (String s:statuses) {
			statusProperty += s.trim() + ",";
		}
		
		Properties csvProps = new Properties();
		
		// A new Properties object is stored, so the status file is rewritten holding only this
		// key; write errors are logged, not reported to the caller.
		csvProps.put(STATUSES,statusProperty);
		
        FileOutputStream fos = null;
        try
        {
        	fos = new FileOutputStream(new File(Util.getApplicationProperties("database.application.definition.dir"), 
        			"device_status_"  + Util.getLanguageString() + ".properties"));
        	csvProps.store(fos, "");
        }
        catch (IOException e)
        {
            log.error("Error: ", e);
        }
        finally
        {
            if(fos != null)
            {
                try
                {
                	fos.close();
                }
                catch(IOException e)
                {
                	log.error("Error: ", e);
                }
            }
        }
				
	}
	
	public static String getSetting(String setting) {
		return getSetting(setting,userDefDeviceProps);
	}
	


	public static String getSetting(String setting,Properties pro ) {
		String val = pro.getProperty(setting);
		if (val==null) {
			val="";
		}
		log.debug("setting:"+setting+" val:"+val);
		return val;
	}
	
	/**
	 * The change stays in memory until saveUserDefDeviceSettings is called.
	 */
	public static void updateSetting(String setting, String value) {
		userDefDeviceProps.setProperty(setting, value);
	}
	
	/**
	 * Returns true only when the whole property set was stored; the file is rewritten with every
	 * in-memory setting.
	 */
	public static boolean saveUserDefDeviceSettings() {
		boolean retVal = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(getUserDefDevPropFile());
			userDefDeviceProps.store(fos, "");
			retVal=true;
		} catch (FileNotFoundException e) {
			log.warn("Unable to save user defined device settings, file not found");
		} catch (IOException e) {
			log.warn("Unable to save user defined device settings, IO error");
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					log.error("Error: ", e);
				}
			}
		}
		
		return(retVal);
	}
	
	
	/**
	 * Every member is static, so no instance is needed.
	 */
	protected DeviceSettings() {
		
	}
	

}
