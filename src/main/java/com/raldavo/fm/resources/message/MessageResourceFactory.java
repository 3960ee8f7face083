/*
 * Static entry points that hand out the shared locator for each message bundle by calling that
 * class's getInstance, so callers never construct locators themselves.
 */
package com.raldavo.fm.resources.message;

public class MessageResourceFactory {

	
	public static ResourceLocator getDatabaseMessageResource(){
		return DatabaseMessageResource.getInstance();
	}
	public static ResourceLocator getDatabaseColumnsMessageResource(){
		return DatabaseColumnsMessageResource.getInstance();
	}
	public static ResourceLocator getDialogMessageResource(){
		return DialogMessageResource.getInstance();
	}
	/**
	 * Exception messages come from ApplicationExceptionMessageResource, whose bundle name is
	 * "applicationException".
	 */
	public static ResourceLocator getExceptionMessageResource(){
		return ApplicationExceptionMessageResource.getInstance();
	}
	public static ResourceLocator getGUIMessageResource(){
		return GUIMessageResource.getInstance();
	}
    public static ResourceLocator getDatalogErrorMessageResource(){
        return DatalogErrorMessageResource.getInstance();
    }
}
