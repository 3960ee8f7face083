/*
 * Serializable timing for recurring jobs: a start date, an hour, a recurrence mode and a day
 * interval. getNextScheduleDate derives the next firing time from these and the SystemClock.
 * schedule registers that time on the shared FMScheduler timer under getType(). Both schedule and
 * update move the stored date forward, or switch recurrence off when no next date is left.
 */
package com.raldavo.fm.scheduler;

import com.raldavo.fm.io.ReportCustomSettings;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import javax.management.InstanceNotFoundException;
import javax.management.timer.Timer;

import org.apache.log4j.Logger;

public abstract class BaseSchedule implements Serializable 
{
	static Logger log = Logger.getLogger("BaseSchedule");

	private static final long serialVersionUID = 1685827271487255005L;
	
	public static final int RECUR_OFF = 0;
	public static final int RECUR_ONCE = 1;
	public static final int RECUR_DAILY = 2;
	public static final int RECUR_WEEKLY = 3;
	public static final int RECUR_MONTHLY = 4;
	public static final int RECUR_DAYS = 5;
	public static final int numRecurs = 6;
	public static final int maxRecursDays = 90;
	
    int recurs;
    int recursDays;
    Date date;
	int hour;
    
	/**
	 * Defaults: 24 hours from now, hour 2, recurrence off, and a ten-day interval.
	 */
	public BaseSchedule(){
		date = new Date(System.currentTimeMillis()+1000*60*60*24);
		hour = 2;
		recurs = RECUR_OFF;
		recursDays = 10;
	}

	/**
	 * Keeps the day of date but forces the time to hour:00:00.000, so a date of 5 May 14:37 with
	 * hour 2 gives 5 May 02:00.
	 */
	public Date getDateTime()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	public void setDate(Date date)
	{
		this.date = date;
	}
	
	public void setHour(int hour)
	{
		this.hour = hour;
	}

	public void setRecurs(int recurs)
	{
		this.recurs = recurs;
	}
	
	public void setRecursDays(int recursDays)
	{
		this.recursDays = recursDays;
	}
	
	public Date getDate()
	{
		return date;
	}

	public int getHour()
	{
		return hour;
	}
	
	public int getRecurs()
	{
		return recurs;
	}
	
	public int getRecursDays()
	{
		return recursDays;
	}

	public String toString()
	{
		return "Date:"+date+" Hour:"+hour+" Recurs:"+recurs+" Recurs days:"+recursDays;
	}

	/**
	 * Returns the first instant after currentDate that is a whole number of periods past
	 * firstDate; the DST offsets keep wall-clock hours aligned. Daily from 1 Jan 02:00, checked at
	 * 3 Jan 10:00: 56 h mod 24 h is 8 h, so 16 h are added, giving 4 Jan 02:00. An exact match
	 * adds a full period.
	 */
	private Date calculateNextDate(Date firstDate, Date currentDate, long period)
	{
		Calendar current = Calendar.getInstance();
		current.setTime(currentDate);
		
		Calendar first = Calendar.getInstance();
		first.setTime(firstDate);

		//adjust for dst (fall transition)
		long timeMode = (currentDate.getTime()+current.get(Calendar.DST_OFFSET)
						-firstDate.getTime()-first.get(Calendar.DST_OFFSET))%period;
						
		return new Date(currentDate.getTime()+(period-timeMode));
	}

	public Date getNextScheduleDate() 
	{
		Date nextDate = null;
		Date firstDate = getDateTime();
		Date currentDate = new Date(SystemClock.getInstance().getTime());
		
		if(getRecurs()==RECUR_OFF)
		{
			return null;
		}
		
		// A start that has not yet passed is returned as is for every mode.
		if(firstDate.before(currentDate))
		{
			switch(getRecurs())
			{
				case RECUR_ONCE:
					// A single run whose time has passed has no next date, so update and schedule
					// turn recurrence off.
					nextDate = null;
					break;
				case RECUR_DAILY:
					nextDate = calculateNextDate(firstDate, currentDate, 1000L*60*60*24);
					break;
				case RECUR_WEEKLY:
					nextDate = calculateNextDate(firstDate, currentDate, 1000L*60*60*24*7);
					break;
				case RECUR_MONTHLY:
				{
					Calendar firstDateCalendar = Calendar.getInstance();
					firstDateCalendar.setTime(firstDate);

					Calendar calendar = Calendar.getInstance();
					calendar.setTime(currentDate);
					// Non-lenient, so a day the month lacks, such as 31 in April, throws on
					// getTime and reaches the catch below.
					calendar.setLenient(false);
					calendar.set(Calendar.DAY_OF_MONTH, firstDateCalendar.get(Calendar.DAY_OF_MONTH));
					calendar.set(Calendar.HOUR_OF_DAY, firstDateCalendar.get(Calendar.HOUR_OF_DAY));
					calendar.set(Calendar.MINUTE, firstDateCalendar.get(Calendar.MINUTE));
					calendar.set(Calendar.SECOND, firstDateCalendar.get(Calendar.SECOND));
					calendar.set(Calendar.MILLISECOND, firstDateCalendar.get(Calendar.MILLISECOND));
					try
					{
						Date time = calendar.getTime();
						if(time.before(currentDate))
						{
							calendar.add(Calendar.MONTH, 1);
							nextDate = calendar.getTime();
						}
						else
							nextDate = time;
					}
					//set day of month to 31 on a 30 day month
					catch (Exception e) 
					{
						// Adds months to the start until the result is not before now;
						// Calendar.add clamps to month end, so a 31 Jan start checked on 10 Apr
						// yields 28 or 29 Feb, then 31 Mar, then 30 Apr.
						int months = 0;
						Calendar next;
						do
						{
							next = (Calendar) firstDateCalendar.clone();
							next.add(Calendar.MONTH, ++months);
						} while(next.getTime().before(currentDate));
						nextDate = next.getTime();
					}
					break;
				}
				case RECUR_DAYS:
					// The long literal keeps the product from overflowing int; 90 days is
					// 7,776,000,000 ms.
					nextDate = calculateNextDate(firstDate, currentDate, 1000L*60*60*24*getRecursDays());
					break;
			}
		}
		else
			nextDate = firstDate;

		return nextDate;
	}

	public abstract String getType();

	/**
	 * Swallows the exception raised when no notification of the type exists, and returns the type
	 * so schedule can reuse it.
	 */
	public String removeNotification(ReportCustomSettings data)
	{
		Timer timer = FMScheduler.getInstance().getTimer();
		
		String type = getType();
		//append report data if CustomReport schedule
		if(data!=null)
			type += "_"+data.getReportName();
		try 
		{
			timer.removeNotifications(type);
		} catch (InstanceNotFoundException e) {}
		
		return type;
	} 
	
	public void update() 
	{
		Date nextScheduleDate = getNextScheduleDate();
		if(nextScheduleDate!=null)
			setDate(nextScheduleDate);
		else
			setRecurs(RECUR_OFF);
	}

	/**
	 * Removing first stops re-scheduling from stacking notifications; each notification carries
	 * this schedule, the report data and its fire date.
	 */
	public void schedule(ReportCustomSettings data)
	{
		String type = removeNotification(data);

		Timer timer = FMScheduler.getInstance().getTimer();

		Date nextScheduleDate = getNextScheduleDate();
		if(nextScheduleDate!=null)
		{
		    timer.addNotification(type, null, new Object[]{this, data, nextScheduleDate}, nextScheduleDate);
            setDate(nextScheduleDate);
		}
		else
			setRecurs(RECUR_OFF);
	}

	public BaseSchedule(Date date, int hour, int recurs, int recursDays) 
	{
		this.recurs = recurs;
		this.recursDays = recursDays;
		
		this.date = date;
		this.hour = hour;
	}
	
}
