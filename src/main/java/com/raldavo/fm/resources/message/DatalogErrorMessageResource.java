/*
 * Supplies a shared, lazily built locator for the "datalog" bundle in the current language, and
 * lets callers build a separate one for an explicit language.
 */
package com.raldavo.fm.resources.message;

public class DatalogErrorMessageResource extends ResourceLocator
{
    private static ResourceLocator instance;

    public static synchronized ResourceLocator getInstance()
    {
        if (instance == null)
            instance = new DatalogErrorMessageResource();
        return instance;
    }
    private DatalogErrorMessageResource()
    {
        super("datalog");
    }

    /**
     * Instances made here are not stored in the shared field, so getInstance and reset do not see
     * them.
     */
    public DatalogErrorMessageResource(String languageString) 
    {
        super("datalog", languageString);
    }

    public void reset()
    {
        instance = null;
    }
}
