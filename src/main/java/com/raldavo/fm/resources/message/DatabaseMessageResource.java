/*
 * Keeps one lazily created shared locator for "database" resources; instances built with a
 * language are separate and unshared.
 */
package com.raldavo.fm.resources.message;

public class DatabaseMessageResource extends ResourceLocator {
	private static ResourceLocator instance = null;
	
	public static synchronized ResourceLocator getInstance() {
		if (instance == null) {
			instance = new DatabaseMessageResource();
		}
		
		return instance;
	}
	
	public DatabaseMessageResource(String language) {
		super("database", language);
	}
	
	private DatabaseMessageResource() {
		super("database");
	}

	@Override
	public void reset() {
		// Clears the shared instance, so the next getInstance call creates a new one.
		instance = null;
	}	
}
