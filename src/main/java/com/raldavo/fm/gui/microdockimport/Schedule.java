package com.raldavo.fm.gui.microdockimport;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Schedule class to store MicroDock software import schedule info
 *
 */

public class Schedule implements Serializable {

	// constants for schedule recur info;
	public static final int RECUR_OFF = 0;
	public static final int RECUR_ONCE = 1;
	public static final int RECUR_DAILY = 2;
	public static final int RECUR_WEEKLY = 3;
	public static final int RECUR_MONTHLY = 4;
	public static final int RECUR_DAYS = 5;
	/**
	 * Count of the RECUR_ values 0 to 5; raise it when one is added.
	 */
	public static final int numRecurs = 6;
	public static final int maxRecursDays = 90;
	
	int recurs;
	int recursDays;
	Date date;
	int hour;
	
	Set<String> dockSNs; 
	

	public Schedule() {
		// one day from now
		date = new Date(System.currentTimeMillis() + 86400000L);
		// With the date one day ahead and hour 2, getDateTime gives 02:00 on tomorrow's date. For
		// example, an object created at 15:30 on one day gives 02:00 on the next.
		hour = 2;
		recurs = RECUR_OFF;
		recursDays = 10;
		dockSNs = new HashSet<String>();
	}
	
	/**
	 * Get date and time of next scheduled Microdock import
	 * @return
	 */
	public Date getDateTime(){
		// Keeps the calendar day of date in the default time zone and replaces its time with
		// hour:00:00.000. A lenient Calendar rolls an hour of 24 over to 00:00 the next day.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND,0);
		return calendar.getTime();
	}
	
	public void setDate(Date date){
		this.date  = date;
	}
	
	public void setHour(int hour){
		this.hour  = hour;
	}
	
	
	/**
	 * Set recurrence Schedule.RECUR_DAILY, etc
	 * @param recurs
	 */
	public void setRecurs(int recurs){
		this.recurs = recurs;
	}
	
	public void setRecursDays(int recursDays){
		this.recursDays = recursDays;
	}
	
	public void setDockSNs(Set<String> dockSNs){
		this.dockSNs  = dockSNs;
	}

	/**
	 * Date representing the next scheduled Microdock import
	 * @return
	 */
	public Date getDate() {
		return date;
	}
	
	/**
	 * Hour (0-23) for scheduled import
	 * @return
	 */
	public int getHour(){
		return hour;
	}
	
	/**
	 * Recurrence-schedule.RECUR_OFF, etc
	 * @return
	 */
	public int getRecurs(){
		return recurs;
	}
	
	public int getRecursDays(){
		return recursDays;
	}
	
	public Set getDockSNs(){
		return dockSNs;
	}
	
	/**
	 * Needs dockSNs to be non-null.
	 */
	public String toString(){
		return "Date:" + date + " Hour:" + hour + " Recurs:" + recurs + " Recurs days:" + recursDays + " number of MDs:" + dockSNs.size();
	}

	public Schedule(Set<String> dockSNs, Date date, int hour, int recurs, int recursDays) {
		super();
		this.recurs = recurs;
		this.recursDays = recursDays;
		this.date = date;
		this.hour = hour;
		this.dockSNs = dockSNs;
	}
}
