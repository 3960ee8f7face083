package com.raldavo.fm.io;

import java.util.Map;

/**
 * Devices with no test results within the interval 
 *
 */
public class InactiveReport extends Report {
	/**
	 * The four %s are the device type list, the start date (inclusive), the day after the end date
	 * (exclusive) and the test type clause. MINUS removes serials that have tests in that range.
	 * id is selected last, at index 6.
	 */
	private final static String queryTpl = "select serialnumber,username,supervisor,location,devicetype,devicestatus,id from deviceusers where serialnumber in(select serialnumber from deviceusers where devicetype in (%s) minus select serialnumber from IntellidoXTestResults where testdatetime >='%s' and testdatetime <'%s' %s) order by serialnumber";

	/**
	 * Constructor
	 * -Set table name to deviceuser table
	 * -Set the column names and column widths for the pdf and spreadsheet reports
	 * -Set the name of the count value on the first page
	 */
	public InactiveReport(){
		tableName = "DeviceUsers";
		pdfSettings.setColumnNames(
				new String[] {
						"SerialNumber",
						"UserName",
						"Supervisor",
						"Location",
						"DeviceType",
						"DeviceStatus"
		});
		numCols = pdfSettings.getColumnNames().length;
		// One percentage per column name, in the same order; the length must equal numCols.
		colSizePcts = new int[]{17,15,15,14,18,17};
		// Common footer for count settings in PDF and eXcel
		pdfSettings.setCountText(dialogMessageResource.getMessage("InactiveReportFooter"));
		pdfSettings.setTitle(dialogMessageResource.getMessage("InactiveReportTitle"));	
	}
	
	/**
	 * @return name of this report
	 */
	@Override
	public String getName(){
		return dialogMessageResource.getMessage("DevicesWithNoActivity");	
	}
	
	/**
	 * @return brief description of the purpose of this report
	 */
	@Override
	public String getDescription(){
		return dialogMessageResource.getMessage("DevicesWithNoActivityDescription");
	}

	/**
	 * @return number of date pickers for from/to interval selection 
	 */
	@Override
	public int numberOfDates(){
		return 2;
	}

	/**
	 * @return calendar selection bump for this report
	 */
	@Override
	public int bumpCalSelection(){
		return SELECT_BUMP_AND_OR_CAL;
	}

	/**
	 * @return whether the dates are displayed in results table
	 */
	@Override
	public boolean intervalsDisplayed(){
		return false;
	}
	
	/**
	 * Get the devices from deviceuser table that have no test results within the interval
	 * @param settings ReportSettings for this instance
	 * @return sql query string
	 */	
	@Override
	String getSqlQuery(ReportSettings settings) {
		// Using the end date plus one with "<" keeps the whole last day in range. The test type
		// string lands inside the subquery, so it only narrows which tests count as activity.
		return String.format(queryTpl, settings.getDeviceTypesString(), settings.getStartDate(),settings.getEndDatePlus1(), settings.getTestTypeString());	
	}
	
	@Override
	Map<String,Integer> getBuiltinColumnIndex(){
		return null;
	}

	/**
	 * Get the column number of the id
	 * @return column number in result set of the id
	 */
	@Override
	int getIdIndex(){
		// Zero-based index of id, the seventh selected column, which comes after the six displayed
		// columns.
		return 6;
	}
	
	/**
	 * Get the name of the columns for the model
	 * @return column headers, null for this report
	 */
	@Override
	String[] getBuiltinColumnHeader(){
		return null;
	}

	/**
	 * This report displays the device type
	 * @return true
	 */
	@Override
	public boolean deviceTypeDisplayed(){
		return true;
	}
}
