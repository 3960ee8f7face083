/*
 * Checked exception holding only an optional message and cause; each constructor passes its
 * arguments unchanged to the matching Exception constructor.
 */
package com.raldavo.atmelUSB.exceptions;

public class DeviceNotEnumerable extends Exception
{
	private static final long serialVersionUID = 1L;

    public DeviceNotEnumerable()
    {
    }

    public DeviceNotEnumerable(String arg0, Throwable arg1)
    {
        super(arg0, arg1);
    }

    public DeviceNotEnumerable(String arg0)
    {
        super(arg0);
    }

    public DeviceNotEnumerable(Throwable arg0)
    {
        super(arg0);
    }

}
