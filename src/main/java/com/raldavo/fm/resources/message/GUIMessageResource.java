package com.raldavo.fm.resources.message;

/**
 * Used for retrieving the different string values that are displayed throughout the FM program
 */
public class GUIMessageResource extends ResourceLocator {
	private static ResourceLocator instance = null;
	
	//Returns the instance of the GUIMessageResource
	public static synchronized ResourceLocator getInstance() {
		if (instance == null) {
			instance = new GUIMessageResource();
		}
		
		return instance;
	}
	
	//Standard constructor
	private GUIMessageResource() {
		super("gui");
	}
	
	/**
	 * Builds an instance for the given language without touching the shared one, so two languages
	 * can be in use at once.
	 */
	public GUIMessageResource(String languageString) {
		super("gui", languageString);
	}
	
	/**
	 * Clears the shared instance, so the next getInstance() call reloads the "gui" bundle in the
	 * language current at that time.
	 */
	@Override
	public void reset() {
		instance = null;
	}
}
