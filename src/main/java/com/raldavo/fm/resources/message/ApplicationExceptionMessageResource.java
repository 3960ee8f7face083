/*
 * Lazily creates and shares one message locator for the "applicationException" bundle; reset
 * clears the shared copy, so the next getInstance call reloads the bundle.
 */
package com.raldavo.fm.resources.message;

public class ApplicationExceptionMessageResource extends ResourceLocator
{
    private static ResourceLocator instance;

    public static synchronized ResourceLocator getInstance()
    {
        if (instance == null)
            instance = new ApplicationExceptionMessageResource();
        return instance;
    }
    private ApplicationExceptionMessageResource()
    {
        super("applicationException");
    }
    public void reset()
    {
        instance = null;
    }
}
