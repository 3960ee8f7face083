/*
 * Keeps one lazily created shared locator for "dialog" resources; the language constructor makes
 * separate, unshared instances.
 */
package com.raldavo.fm.resources.message;

public class DialogMessageResource extends ResourceLocator {
	private static ResourceLocator instance = null;
	
	public static synchronized ResourceLocator getInstance() {
		if (instance == null) {
			instance = new DialogMessageResource();
		}
		
		return instance;
	}
	
	private DialogMessageResource() {
		super("dialog");
	}
	
	/**
	 * The result is not stored in the shared field, so getInstance never returns it.
	 */
	public DialogMessageResource(String languageString) {
		super("dialog", languageString);
	}
	
	@Override
	public void reset() {
		instance = null;
	}
}
