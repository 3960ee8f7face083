package com.raldavo.fm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Loads a ResourceBundle from the classpath, from a properties file or directory, or from a
 * directory named by an application property. The file and property constructors leave resource
 * null when nothing loads.
 */
public class ResourceLoader {

	/**
	 *  Simple class to load resource from property file and get value of it
	 *  it can get resources stored in jar or an external
	 *  folder/directory
	 */
	
    protected Logger log = Logger.getLogger("ResourceLoader");

    public ResourceBundle resource = null;  
    public String resourceID;
    
    public ResourceLoader(String resourceID){
        log.debug("Instantiating resource loader for resourceID " + resourceID); 
        this.resourceID = resourceID;
        // Unlike the other constructors, a missing bundle throws MissingResourceException to the
        // caller here.
        resource = ResourceBundle.getBundle(resourceID);
    }
    
    public ResourceLoader(File path, String resourceID){
        initializeFromFile(path, resourceID);
    }

    /**
     * Tries to initialize the Resource Loader from a given path and resourceID
     * if the path is a directory, it will search for a file named resourceID.properties in it
     * if the path is a file, it will use that file as the resource
     * @param path directory or file to load from
     * @param resourceID name of the resource
     * @return true if the resource was loaded
     */
    private boolean initializeFromFile(File path, String resourceID) {
        File resourceFile = null;
        
        // A missing path returns false without logging.
        if (!path.exists()) {
            return false;
        }

        if (path.isDirectory()) {
            // Look for resourceID.properties in the directory
            resourceFile = new File(path, File.separator + resourceID + ".properties");
        } else {
            resourceFile = path;
        }
        
        InputStream is = null;
        try {
            is = new FileInputStream(resourceFile);
            resource = new PropertyResourceBundle(is);
            // resourceID is replaced by the absolute path of the file actually read.
            this.resourceID = resourceFile.getAbsolutePath();
            return true;
        } catch (Exception e) {
            log.error("Specified resource file : " + resourceFile + " not found");
        } finally {
            if (is != null) {
                try { is.close(); } catch (Exception ignored) { }
            }
        }
        return false;
    }
    
    /**
     * Loads the resource from the directory given by an application property,
     * falling back to the jar.
     * @param appProperty application property holding the resource directory
     * @param resourceID name of the resource
     */
    public ResourceLoader(String appProperty, String resourceID) {
    	
        try {
            // Any failure, including a missing property, is caught and logged, leaving resource
            // null.
            File resourceFileDir = new File(Util.getApplicationProperties(appProperty));
            
            if (initializeFromFile(resourceFileDir, resourceID) == false) {
                // not found as a file in external dir.  Try find in jar
            	
            	if (initializeFromJar(resourceFileDir, resourceID) == false){
            		throw new Exception();
            	}
            }
            
        } catch (Exception e) {
            log.error("Could not load '" + resourceID + "' from application property variable '" + appProperty + "'");
        }
    }

    /**
     * Intialize resource that is housed in a jar
     * @param path directory prefix of the resource
     * @param resourceID name of the resource
     * @return true if the resource was found
     */
    private boolean initializeFromJar(File path, String resourceID) {
    	
        // internally in jar, use filename directly
        String resourceFile = path + "\\" + resourceID;
        boolean found = false;
        InputStream is = null;
        // Tried in order: backslash-joined, slash-joined, then slash-joined with ".properties".
        // The first that loads wins, and a missing name makes the bundle constructor throw, which
        // moves on to the next.
        String[] resourceFiles = new String[]{resourceFile, resourceFile.replace("\\", "/"),resourceFile.replace("\\", "/")+".properties"};
        for (String resourceName : resourceFiles){
            try{
                is = this.getClass().getClassLoader().getResourceAsStream(resourceName);
                resource = new PropertyResourceBundle(is);
                this.resourceID = resourceName;
                log.debug("found the resource " + resourceName);
                found = true;
                break;
            } catch (Exception e) {
                // try the next candidate name
            } finally {
                if (is != null) {
                    try { is.close(); } catch (Exception ignored) { }
                }
            }
        }
        
        if (!found){
            log.error("Jar resource id : " + resourceID + " not found");
            
            for (String resourceName : resourceFiles){
                log.error("-  searched for" + resourceID + " in " + resourceName);
            }
            return false;
        }
        return true;
    }
    
    // Placeholder, meant to be overridden by subclasses
    String getResourcePath(String resourceID){
    	
        return resourceID;
    }

    // Open the resource as a file stream
    InputStream getResourceStream(String resourceID){
    	
        try {
            return new FileInputStream(resourceID);
        } catch (FileNotFoundException e) {
            log.error("Error: ",e);
        }
        // Null when the file cannot be opened.
        return null;
    }

    // Perform getting of property from Resource
    String getPropertyString(String resourceID, String property){
    	
        // Only joins the names, e.g. "app" and "port" give "app.port". The bundle is not read.
        return resourceID + "." + property;
    }
}
