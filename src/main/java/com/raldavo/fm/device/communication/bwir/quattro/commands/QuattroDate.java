/*
 * Converts between a date and a count of whole days since 1 January 2000 in the default zone. Each
 * constructor sets only one input, so getDaysSinceY2K needs the DateTime constructor and getDate
 * needs the String one.
 */
package com.raldavo.fm.device.communication.bwir.quattro.commands;

import com.raldavo.fm.util.Util;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class QuattroDate 
{
    private DateTime calendar;
    private DateTime baseInstance;
    private String daysSinceY2K;
    
    public QuattroDate(DateTime calendar)
    {
        this.calendar = calendar;
        this.baseInstance = new DateTime(2000, 1, 1, 0, 0, 0, 0);
    }

    public QuattroDate(String daysSinceY2K)
    {
        this.daysSinceY2K = daysSinceY2K;
        this.baseInstance = new DateTime(2000, 1, 1, 0, 0, 0, 0);
    }

    public String getDaysSinceY2K()
    {
        Days d = Days.daysBetween(baseInstance, calendar);
        return String.valueOf(d.getDays());
    }
    
    public String getDate()
    {
        // The text must parse as an int; for example "31" gives 2000-02-01.
        DateTime dt = baseInstance.plusDays(Integer.valueOf(daysSinceY2K));
        return Util.formateDate(dt.toDate(),"yyyy-MM-dd");
    }    
    
}
