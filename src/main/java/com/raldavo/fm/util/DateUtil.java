package com.raldavo.fm.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers on the program's "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss" texts, in the default
 * time zone.
 */
public class DateUtil {

	public static Date addDays(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	/**
	 * The day part of a date or timestamp text: "2014-03-05 10:20:30" and "2014-03-05" both give
	 * "2014-03-05".
	 */
	public static String getDateString(String dateOrTimestamp) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(Util.DATE_FORMAT_YYYY_MM_DD);
		format.setLenient(false);
		return format.format(format.parse(dateOrTimestamp.trim()));
	}

	/**
	 * Start of the day named by a "yyyy-MM-dd" text.
	 */
	public static Date getDateFromyyyyMMddFormat(String date) {
		SimpleDateFormat format = new SimpleDateFormat(Util.DATE_FORMAT_YYYY_MM_DD);
		format.setLenient(false);
		try {
			return format.parse(date.trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a yyyy-MM-dd date: " + date, e);
		}
	}

	/** Start of the day named by a "yyyy-MM-dd" text, as "yyyy-MM-dd 00:00:00". */
	public static String getTimestampString(String date) {
		return getTimestampString(getDateFromyyyyMMddFormat(date));
	}

	public static String getTimestampString(Date date) {
		return new SimpleDateFormat(Util.TIMESTAMP_FORMAT).format(date);
	}

	/** Whether both fall on the same calendar day; two nulls count as the same. */
	public static boolean sameDate(Date first, Date second) {
		if (first == null || second == null) {
			return first == second;
		}
		Calendar one = Calendar.getInstance();
		one.setTime(first);
		Calendar two = Calendar.getInstance();
		two.setTime(second);
		return one.get(Calendar.YEAR) == two.get(Calendar.YEAR)
				&& one.get(Calendar.DAY_OF_YEAR) == two.get(Calendar.DAY_OF_YEAR);
	}
}
