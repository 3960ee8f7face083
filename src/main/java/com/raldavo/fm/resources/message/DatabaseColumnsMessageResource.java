package com.raldavo.fm.resources.message;

/**
 * Used for retrieving the different string values that are displayed throughout the FM program
 */
public class DatabaseColumnsMessageResource extends ResourceLocator {
	private static ResourceLocator instance = null;

	//Returns the instance of the DatabaseColumnsMessageResource
	public static synchronized ResourceLocator getInstance() {
		if (instance == null) {
			instance = new DatabaseColumnsMessageResource();
		}
		
		return instance;
	}
	
	//Standard constructor
	private DatabaseColumnsMessageResource() {
		super("databaseColumns");
	}

	/**
	 * Clears the shared instance, so the next getInstance() call reloads the "databaseColumns"
	 * bundle in the language current at that time.
	 */
	@Override
	public void reset() {
		instance = null;
	}	
}
