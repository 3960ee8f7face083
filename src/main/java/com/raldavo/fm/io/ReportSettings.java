/*
 * Holds a report's selection parameters: device types, a date range, a test type and an optional
 * period. Each end of the range is either an absolute Date or, when startDays or endDays is
 * non-null, a number of days before the current date. The string getters resolve that choice and
 * format the result at midnight. initialize precomputes endDatePlus1 so that SQL can use an
 * exclusive upper bound. getDeviceTypesString and getTestTypeString build SQL fragments from the
 * stored values.
 */
package com.raldavo.fm.io;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Holds all report specific parameters. Except PDF output.
 */
public class ReportSettings implements Serializable {
	/**
	 * Test type codes; any other value counts as both types in toString and adds no test condition
	 * in getTestTypeString.
	 */
	public static final int BUMP = 0;
	public static final int CALIBRATION = 1;
	public static final int BOTH = 2;

	private static int millisecondsInADay = 24 * 60 * 60 * 1000;

	List<String> deviceTypes;
	Date startDate;
	Date endDate; /* inclusive but when used for query must be ex */
	Date endDatePlus1; /* use this one when making query!!! */
	/**
	 * A null start or end day count means the matching absolute date is used.
	 */
	Integer startDays;
	Integer endDays;
	int testType;
	private Integer period;

	/**
	 * Absolute dates only
	 */
	public ReportSettings(final List<String> deviceTypes, final Date startDate, final Date endDate, final int testType) {
		// Passing null for both day counts and for period makes every getter use the absolute
		// dates.
		this(deviceTypes, startDate, null, endDate, null, null, testType);
	}

	public Integer getPeriod(){
		return period;
	}
	
	public ReportSettings(final List<String> deviceTypes, final Date startDate, final Integer startDays, final Date endDate, final Integer endDays, final Integer period, final int testType) {
		this.deviceTypes = deviceTypes;
		this.startDate = startDate;
		this.startDays = startDays;
		this.endDate = endDate;
		this.endDays = endDays;
		this.testType = testType;
		this.period = period;
		// initialize reads endDate, so endDate must already be set and must not be null.
		initialize();
	}

	public ReportSettings() {
		this.deviceTypes = new ArrayList<String>();
		final Calendar cal = Calendar.getInstance();
		this.endDate = cal.getTime();
		this.startDate = cal.getTime();
		// Defaults to the last 90 days up to today, bump tests only, with an empty device list.
		this.startDays = 90;
		this.endDays = 0;
		this.testType = BUMP;
		initialize();
	}

	private void initialize() {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(this.endDate);
		// Adds one calendar day, which is what makes the SQL bound exclusive.
		cal.add(Calendar.DAY_OF_MONTH, +1);
		this.endDatePlus1 = cal.getTime();
	}

	public List<String> getDeviceTypes() {
		return deviceTypes;
	}

	public int getTestType() {
		return testType;
	}

	//the following method depends on the daysAgo parameter....
	public final String getStartDate() {
		return getDateString(startDate, startDays);
	}

	/**
	 * Takes the date from daysAgo when it is non-null, counting back from the current date, and
	 * otherwise uses absoluteDate. The result is truncated to the start of the day in the default
	 * zone, so the time part is always 00:00:00; for example, daysAgo 0 gives today at midnight.
	 */
	private String getDateString(final Date absoluteDate, final Integer daysAgo) {
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Date date = null;
		if (daysAgo != null) {
			final Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_MONTH, -daysAgo.intValue());
			date = cal.getTime();
		} else {
			date = absoluteDate;
		}
		DateTime datetime = new DateTime(date).withTimeAtStartOfDay();
		return formatter.format(datetime.toDate());
	}

	public final Date getStartDateD() {
		return this.startDate;
	}

	public final String getEndDate() {
		return getDateString(this.endDate, this.endDays);
	}

	public final Date getEndDateD() {
		return this.endDate;
	}

	/**
	 * In Java code the end date is inclusive. In SQL it is not.
	 * 
	 * @return end date + 1
	 */
	public final String getEndDatePlus1() {
		if (this.endDays != null) {
			// In relative mode one fewer day back gives the day after the end; endDays 0 becomes
			// -1 days ago, which is tomorrow at midnight. The stored endDatePlus1 has no effect in
			// this branch.
			return getDateString(this.endDatePlus1, (this.endDays.intValue() - 1));
		}
		return getDateString(this.endDatePlus1, null);
	}

	public final Integer getStartDays() {
		return startDays;
	}

	public final Integer getEndDays() {
		return endDays;
	}

	@Override
	public String toString() {
		String s = "start:" + getStartDate() + ", end:" + getEndDate() + ", start days ago:" + this.startDays + ", end days ago:" + this.endDays + ", types:" + this.deviceTypes.toString()
				+ ", tests:";
		final int type = this.testType;
		if (type == BUMP) {
			s += "bumps";
		} else if (type == CALIBRATION) {
			s += "cals";
		} else {
			s += ("bumps&cals");
		}
		return s;
	}

	/**
	 * Produces a comma-separated list of quoted values for an SQL IN clause; for example, [a, O'B]
	 * gives 'a','O''B'. An empty list gives "", and a null element becomes 'null'.
	 */
	public String getDeviceTypesString() {
		final StringBuffer value = new StringBuffer();
		final Iterator iter = this.deviceTypes.iterator();
		while (iter.hasNext()) {
			String deviceType = (String) iter.next();
			/* quotes are doubled so the value stays inside the SQL literal */
			value.append("'" + String.valueOf(deviceType).replace("'", "''") + "'");
			if (iter.hasNext()) {
				value.append(",");
			}
		}
		return value.toString();
	}

	/**
	 * The result begins with "and", so it is meant to be appended to an existing where clause;
	 * BOTH and any unknown code give "".
	 */
	public String getTestTypeString() {
		String value = "";
		if (this.testType == BUMP) {
			value = "and test='" + Report.TST_BUMP + "' ";
		}
		else if (this.testType == CALIBRATION) {
			value = "and test='" + Report.TST_CAL + "' ";
		}
		return value;
	}

	/**
	 * Once this is called, both ends of the range and the SQL upper bound come from the stored
	 * absolute dates.
	 */
	public void setAbsoluteDatesOnly() {
		period = null;
		startDays = null;
		endDays = null;
	}
}
