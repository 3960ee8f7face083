package com.raldavo.fm.io;

import java.util.HashMap;
import java.util.Map;

/**
 * LatestTestReport generates a report of the latest test of each active device within a date range
 *
 */
public class LatestTestReport extends Report{
	private static final String queryTpl = "select a.serialnumber,a.deviceuser,a.supervisor,a.test,a.devicetype,a.testdatetime,a.id " + 
										   "from IntellidoXTestResults as a, " +
                                           "(select serialnumber,test,max(testdatetime) testdatetime2 from IntellidoXTestResults where testdatetime >='%s' and testdatetime <'%s' and devicestatus='%s' %sgroup by serialnumber, test) as b " +        
                                           "where a.serialnumber = b.serialnumber and a.test = b.test and a.testdatetime= b.testdatetime2 order by serialnumber";

	/**
	 * Create the LatestTestReport Object defining the report as an array of strings which gives
	 * the column names, an array of integers which gives the width of each column as a percentage
	 * of the total width, and the title of the report to display at the top of the pdf
	 */
	public LatestTestReport () {
		pdfSettings.setColumnNames(new String [] {"SerialNumber","DeviceUser","Supervisor", "Test","DeviceType", "LastTestDate"});
		pdfSettings.setTitle(dialogMessageResource.getMessage("LatestTestTitle"));
		numCols = pdfSettings.getColumnNames().length;
		colSizePcts = new int[]{17, 15,15,14,18,17};
		pdfSettings.setCountText(dialogMessageResource.getMessage("ReportFooter"));
	}
	
	@Override
	public String getName() {
		return dialogMessageResource.getMessage("LatestTestforActiveDevices");
	}
	
	@Override
	public String getDescription() {
		return dialogMessageResource.getMessage("LatestTestforActiveDevicesDescription");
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
		return String.format(queryTpl, settings.getStartDate(), settings.getEndDatePlus1(), ST_ACTIVE, otherFilters );
	}

	Map<String, Integer>	getBuiltinColumnIndex()  {
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("LastTestDate", 5);
		return map;
	}
	
	int getIdIndex() {
		return 6;
	}
	
	String[] getBuiltinColumnHeader() {
		return null;
	}
	@Override
	public boolean deviceTypeDisplayed() {
		return true;
	}
}
