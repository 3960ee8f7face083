/*
 * Base for message lookups. Each subclass names a bundle, and the constructor loads it for a
 * language through a FileClassLoader rooted at the working directory. getMessage then resolves
 * keys with an English fallback and optional String.format arguments.
 */
package com.raldavo.fm.resources.message;

import com.raldavo.fm.util.FileClassLoader;
import com.raldavo.fm.util.Util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

abstract public class ResourceLocator {

	private static String BASENAME =  "resources.";

	/**
	 * Changes the prefix only for bundles loaded afterwards; locators already built keep the
	 * bundle they loaded.
	 */
	public static void setBASENAME(String bASENAME) {
		BASENAME = bASENAME;
	}

	public  ResourceBundle resource;
	private String messageType;

	public ResourceLocator(String messageType){
		this.messageType = messageType;	
		Locale local = new Locale(Util.getLanguageString(), "", "");
		resource =  
			ResourceBundle.getBundle (BASENAME+messageType,local, new FileClassLoader(".\\"));
	}
    
    public ResourceLocator(String messageType, String language){
        this.messageType = messageType; 
        Locale local = new Locale(language, "", "");
        resource =  
            ResourceBundle.getBundle (BASENAME+messageType,local, new FileClassLoader(".\\"));
    }

	public String getMessage(String key){
		return getMessage(key, null);
	}
	/**
	 * Lookup order: a null key gives "", then the loaded bundle, then the English bundle (loaded
	 * fresh on each miss), and finally the key itself, so a missing "Foo" returns "Foo".
	 */
	public String getMessage(String key, Object [] parameters){
		if (key == null)
			return "";
		String message = null;
		try{
			message = resource.getString(key);
			if(parameters!=null && parameters.length>0)
				message = String.format(message, parameters);
		}catch(MissingResourceException e){
			Locale local = new Locale("en", "", "");
			ResourceBundle bundle =  
				ResourceBundle.getBundle (BASENAME+messageType,local, new FileClassLoader(".\\"));
			try{
				message = bundle.getString(key);
				if(parameters!=null && parameters.length>0)
					message = String.format(message, parameters);
			}catch (MissingResourceException ee){
				message = key;
			}		
		} 
		return message;
	}
	
	abstract public void reset();
}
