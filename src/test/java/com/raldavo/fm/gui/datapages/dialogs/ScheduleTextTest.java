/*
 * Checks ReportEditDialog.getScheduleText for two ReportSchedule setups. A weekly schedule dated a
 * day ahead reports that day at its hour. A monthly schedule started on a 31st, with SystemClock
 * frozen partway through a thirty-day month, reports that month's last day.
 */
package com.raldavo.fm.gui.datapages.dialogs;

import static org.junit.Assert.assertEquals;

import com.raldavo.fm.scheduler.BaseSchedule;
import com.raldavo.fm.scheduler.ReportSchedule;
import com.raldavo.fm.scheduler.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** A scheduled custom report's text in the report list and its edit dialog. */
public class ScheduleTextTest {

	@Test
	public void nextScheduleDateReadsApartFromItsLabel() {
		ReportSchedule schedule = new ReportSchedule();
		// Adds 24 hours in long milliseconds; the expected text is formatted from the same Date,
		// so the test holds on any day it runs.
		Date tomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
		schedule.setDate(tomorrow);
		schedule.setHour(2);
		schedule.setRecurs(BaseSchedule.RECUR_WEEKLY);
		assertEquals("Next Schedule: " + new SimpleDateFormat("yyyy-MM-dd").format(tomorrow) + " 02:00",
				ReportEditDialog.getScheduleText(schedule));
	}

	@Test
	public void monthlyScheduleOnThe31stNextRunsAtTheEndOfAThirtyDayMonth() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		ReportSchedule schedule = new ReportSchedule();
		schedule.setDate(day.parse("2021-01-31 00:00"));
		schedule.setHour(2);
		schedule.setRecurs(BaseSchedule.RECUR_MONTHLY);
		// Setting and freezing the clock gives the next-run calculation a fixed current time;
		// restart in finally returns to the running clock even when the assertion fails.
		SystemClock.getInstance().setTime(day.parse("2021-04-15 12:00").getTime());
		SystemClock.getInstance().freeze();
		try {
			assertEquals("Next Schedule: 2021-04-30 02:00", ReportEditDialog.getScheduleText(schedule));
		} finally {
			SystemClock.getInstance().restart();
		}
	}
}
