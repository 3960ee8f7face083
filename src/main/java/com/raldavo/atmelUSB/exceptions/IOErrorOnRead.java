/*
 * Checked exception with no state beyond Exception's message and cause, which its four
 * constructors set directly.
 */
package com.raldavo.atmelUSB.exceptions;

public class IOErrorOnRead extends Exception
{
	private static final long serialVersionUID = 1L;

    public IOErrorOnRead()
    {
    }

    public IOErrorOnRead(String arg0, Throwable arg1)
    {
        super(arg0, arg1);
    }

    public IOErrorOnRead(String arg0)
    {
        super(arg0);
    }

    public IOErrorOnRead(Throwable arg0)
    {
        super(arg0);
    }

   
}
