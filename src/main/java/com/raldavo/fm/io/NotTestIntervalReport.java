/*
 * Reports active devices with the latest test, per serial number and test, before a cutoff, adding
 * the interval each device type requires and the date its next test was due. getSqlQuery formats
 * the query, and the inherited getValues runs it. The overridden getValues then fills two
 * placeholder columns row by row from DeviceSettings, choosing bump or calibration intervals from
 * the settings' test type.
 */
package com.raldavo.fm.io;

import com.raldavo.fm.device.DeviceSettings;
import com.raldavo.fm.device.Devices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotTestIntervalReport extends Report {

	/**
	 * The literals 'rqdDate' and 'rqdInterval' hold places at indexes 4 and 6 for getValues to
	 * overwrite. Elapsed is the day count from the latest test to the first format argument, the
	 * end date. The cutoff uses the second argument, the end date plus one value.
	 */
	private static final String queryTpl = "select a.serialnumber,a.deviceuser,a.supervisor,a.devicetype,'rqdDate',a.testdatetime,'rqdInterval',dateDiff('dd',testdatetime2,CAST('%s' as TIMESTAMP)) as elapsed,a.id"
			+ " from IntellidoXTestResults as a,"
			+ " (select serialnumber,test,max(testdatetime) testdatetime2 from IntellidoXTestResults where testdatetime <'%s' and devicestatus='%s' group by serialnumber, test) as b"
			+ " where a.serialnumber = b.serialnumber and a.test =" 
			+ " b.test and a.testdatetime= b.testdatetime2 %s order by serialnumber";

	private static final int DEV_TYPE_COL = 3;
	private static final int REQ_DATE_COL = 4;
	private static final int LAST_DATE_COL = 5;
	private static final int REQ_INTERVAL_COL = 6;

	public NotTestIntervalReport() {
		pdfSettings.setColumnNames(new String[] { "SerialNumber", "DeviceUser",
				"Supervisor", "DeviceType", "RequiredTestDate",
				"LastTestDate", "RequiredInterval", "ActualInterval" });

		numCols = pdfSettings.getColumnNames().length;
		colSizePcts = new int[] {13, 13, 13, 14, 13, 14, 11, 9};
		pdfSettings.setCountText(dialogMessageResource
				.getMessage("NotTestIntervalReportFooter"));
		pdfSettings.setOrientation(ReportPDFSettings.LANDSCAPE);
		pdfSettings.setTitle(dialogMessageResource
				.getMessage("NoTestIntervalTitle"));
	}

	@Override
	public List<String[]> getValues(String query1, ReportSettings settings) {

		values = super.getValues(query1, settings);
		log.info("obtained results");

		String[] rowVals;
		String intervalStr;
		Calendar cl = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		for (int rowNum = 0; rowNum < values.size(); rowNum++) {

			rowVals = values.get(rowNum);
			int devTypeID = Devices.getID(rowVals[DEV_TYPE_COL]);

			// test type BUMP selects the bump interval, anything else the calibration interval
			if (settings.getTestType() == ReportSettings.BUMP) {
				intervalStr = DeviceSettings.getBumpInterval(devTypeID);
			} else {
				intervalStr = DeviceSettings.getCalInterval(devTypeID);
			}

			rowVals[REQ_INTERVAL_COL] = intervalStr;
			// An interval beginning with N/A is copied into the required date too. Any other value
			// that is not a plain integer makes parseInt throw, which ends the whole call.
			if (intervalStr.startsWith("N/A")) {
				rowVals[REQ_DATE_COL] = intervalStr;
			} else {
				int interval = Integer.parseInt(intervalStr);
				Date date = null;
				try {
					// The yyyy-MM-dd pattern reads only the leading date part of the stored value.
					// If parsing fails, the row keeps its interval but its required date stays the
					// literal 'rqdDate'.
					date = sdf.parse(rowVals[LAST_DATE_COL]);
				} catch (ParseException e) {
					log.warn("Unable to parse last test date for row:" + rowNum
							+ ", val:" + values.get(rowNum)[LAST_DATE_COL]);
					continue;
				}
				cl.setTime(date);
				// Calendar rolls over months and years, so an interval of 30 days from the 15th of
				// a 31-day month gives the 14th of the next month.
				cl.add(Calendar.DATE, interval);
				rowVals[REQ_DATE_COL] = sdf.format(cl.getTime());
				values.set(rowNum, rowVals);
			}
		}

		return values;
	}

	public boolean deviceTypeDisplayed() {
		return true;
	}

	public String getName() {
		return dialogMessageResource.getMessage("NotTestIntervalReportTitle");
	}

	public String getDescription() {
		return dialogMessageResource
				.getMessage("NotTestIntervalReportDescription");
	}

	public boolean intervalsDisplayed() {
		return true;
	}

	public int numberOfDates() {
		return 1;
	}

	public int bumpCalSelection() {
		return SELECT_BUMP_OR_CAL;
	}

	String getSqlQuery(ReportSettings settings) {

		String otherFilters = getOtherFiltersSQL(settings);
		String sql = String.format(queryTpl, settings.getEndDate(),
				settings.getEndDatePlus1(), ST_ACTIVE, otherFilters);

		return sql;
	}

	@Override
	Map<String, Integer> getBuiltinColumnIndex() {
		Map<String, Integer> map = new HashMap<>();
		map.put("RequiredTestDate", 4);
		map.put("LastTestDate", 5);
		map.put("RequiredInterval", 6);
		map.put("ActualInterval", 7);
		return map;
	}

    @Override
    int getIdIndex() {
        return 8;
    }

	@Override
	String[] getBuiltinColumnHeader() {
		return new String[]{"RequiredTestDate", "RequiredInterval", "ActualInterval" };
	}
}
