/*
 * Builds a report query that selects only the ids of IntellidoXTestResults rows within a date
 * range, narrowed by extra filter SQL and ordered by serial number; it defines no built-in columns
 * or headers.
 */
package com.raldavo.fm.io;

import java.util.Map;

/**
 * Create a report of the test results in a given date range
 *
 */
public class NoBaseReport extends Report {
   /**
    * The placeholders are filled in order: start date (inclusive), end bound (exclusive), then a
    * filter fragment inserted as is before ORDER BY.
    */
   private static final String queryTpl ="select id  from IntellidoXTestResults where testdatetime >='%s' and testdatetime <'%s' %s order by serialnumber";

	@Override
	public String getName() {
		return dialogMessageResource.getMessage("NoBaseReportName");
	}
	
	@Override
	public String getDescription() {
		return dialogMessageResource.getMessage("DeviceNotTestedDescription");
	}

@Override
public int numberOfDates() {
	return 2;
}
	

@Override
public int bumpCalSelection() {
	return SELECT_BUMP_AND_OR_CAL;
}

@Override
	public boolean intervalsDisplayed() {
		return false;
	}

	@Override
	String getSqlQuery(ReportSettings settings) {
		String otherFilters =getOtherFiltersSQL(settings);
		return String.format(queryTpl, settings.getStartDate(), settings.getEndDatePlus1(), otherFilters);
	}

	Map<String, Integer> getBuiltinColumnIndex()  {
		return null;
	}
	
	int getIdIndex() {
		// The query selects only id, so it is column 0 of each result row.
		return 0;
	}
	
	String[] getBuiltinColumnHeader() {
		return null;
	}
	@Override
	public boolean deviceTypeDisplayed() {
		return true;
	}
}
