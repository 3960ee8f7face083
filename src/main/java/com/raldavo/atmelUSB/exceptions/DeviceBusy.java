/*
 * Checked exception whose constructors hand an optional message and cause straight to Exception,
 * so callers must catch or declare it.
 */
package com.raldavo.atmelUSB.exceptions;

public class DeviceBusy extends Exception
{
	private static final long serialVersionUID = 1L;

    public DeviceBusy()
    {
    }

    public DeviceBusy(String arg0, Throwable arg1)
    {
        super(arg0, arg1);
    }

    public DeviceBusy(String arg0)
    {
        super(arg0);
    }

    /**
     * Exception(Throwable) sets the message to the cause's toString(), or null when the cause is
     * null.
     */
    public DeviceBusy(Throwable arg0)
    {
        super(arg0);
    }

}
