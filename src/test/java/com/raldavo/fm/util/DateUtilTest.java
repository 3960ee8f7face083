/*
 * Checks DateUtil's handling of days: midnight timestamp strings, adding a day across a leap-year
 * month end and a year end, cutting a timestamp down to its date, and comparing calendar days.
 */
package com.raldavo.fm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class DateUtilTest {

	@Test
	public void oneDayWindowOfTheDatalogPageCrossesMonthEnds() {
		// LogDataViewPage: LogTime >= start of the day and < start of the next day
		assertEquals("2024-02-28 00:00:00", DateUtil.getTimestampString("2024-02-28"));
		// 2024 is a leap year, so the day after February 28 is February 29, not March 1.
		assertEquals("2024-02-29 00:00:00",
				DateUtil.getTimestampString(DateUtil.addDays(DateUtil.getDateFromyyyyMMddFormat("2024-02-28"), 1)));
		assertEquals("2024-01-01 00:00:00",
				DateUtil.getTimestampString(DateUtil.addDays(DateUtil.getDateFromyyyyMMddFormat("2023-12-31"), 1)));
	}

	@Test
	public void dateStringKeepsOnlyTheDay() throws Exception {
		assertEquals("2014-03-05", DateUtil.getDateString("2014-03-05 23:59:59"));
		assertEquals("2014-03-05", DateUtil.getDateString("2014-03-05"));
	}

	@Test
	public void sameDateComparesCalendarDays() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertTrue(DateUtil.sameDate(f.parse("2020-06-01 00:00:01"), f.parse("2020-06-01 23:59:59")));
		// The two times are one second apart but on different days, so the result is false.
		assertFalse(DateUtil.sameDate(f.parse("2020-06-01 23:59:59"), f.parse("2020-06-02 00:00:00")));
		assertFalse(DateUtil.sameDate(f.parse("2020-06-01 12:00:00"), f.parse("2021-06-01 12:00:00")));
		// A null date never matches, and the call returns false instead of throwing.
		assertFalse(DateUtil.sameDate(null, f.parse("2020-06-01 12:00:00")));
	}
}
