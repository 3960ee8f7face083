package com.raldavo.fm.gui.datapages.dialogs;

import static org.junit.Assert.assertEquals;

import com.raldavo.fm.scheduler.BaseSchedule;
import com.raldavo.fm.scheduler.ReportSchedule;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** A scheduled custom report's text in the report list and its edit dialog. */
public class ScheduleTextTest {

	@Test
	public void nextScheduleDateReadsApartFromItsLabel() {
		ReportSchedule schedule = new ReportSchedule();
		Date tomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
		schedule.setDate(tomorrow);
		schedule.setHour(2);
		schedule.setRecurs(BaseSchedule.RECUR_WEEKLY);
		assertEquals("Next Schedule: " + new SimpleDateFormat("yyyy-MM-dd").format(tomorrow) + " 02:00",
				ReportEditDialog.getScheduleText(schedule));
	}
}
