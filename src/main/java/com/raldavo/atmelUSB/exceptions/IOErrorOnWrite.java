/*
 * Checked exception whose constructors forward a message, a cause or both to Exception; the fixed
 * serialVersionUID replaces the computed one for serialization.
 */
package com.raldavo.atmelUSB.exceptions;

public class IOErrorOnWrite extends Exception
{
	private static final long serialVersionUID = 1L;

    public IOErrorOnWrite()
    {
    }

    public IOErrorOnWrite(String arg0, Throwable arg1)
    {
        super(arg0, arg1);
    }

    public IOErrorOnWrite(String arg0)
    {
        super(arg0);
    }

    public IOErrorOnWrite(Throwable arg0)
    {
        super(arg0);
    }
    
	
}
