package com.raldavo.fm.io;

import com.raldavo.fm.dao.SystemDao;
import com.raldavo.fm.device.Devices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An implementation of Report for handling the ClipExtreme Gas Events Report. 
 */
public class ClipExtremeGasEventReport extends Report {

	/**
	 * the SQL query to obtain the necessary data from the application-controlled database
	 */
	private static final String sql = "select SerialNumber, StartTime, EventType, Duration, Peak, DeviceUser, Supervisor, Location from ACEvents where EventType=? and StartTime<=? and StartTime>=?";
	
	public ClipExtremeGasEventReport() {
		super();
		tableName = "ACEvents";
		addPagination = false;
		// The eight names follow the eight columns selected by the query, in order.
		pdfSettings.setColumnNames(new String[] {"SerialNumber", "StartTime", "EventType", "Duration", "Peak", "DeviceUser", "Supervisor", "Location"});
		numCols = pdfSettings.getColumnNames().length;
		// One width per column; they add up to 100.
		colSizePcts = new int[] { 12, 12, 15, 15, 10, 12, 12, 12 } ;
		// Device id AC fills the placeholder of both the footer and the title messages.
		pdfSettings.setCountText(dialogMessageResource.getMessage("GasEventsReportFooter", 
				new String[] {Devices.getText(Devices.AC) } ));
		pdfSettings.setOrientation(ReportPDFSettings.PORTRAIT);
		pdfSettings.setTitle(dialogMessageResource.getMessage("GasEventsReportTitle", 
				new String[] {Devices.getText(Devices.AC) } ));
	}

	/**
	 * This method returns the peak exposure events between the start
	 * and end dates of the settings. The passed query is ignored; the
	 * report's own parameterized query is run directly.
	 */
	@Override
	public List<String[]> getValues(String query, ReportSettings settings) {
		
		// run the query with the event type and date range parameters
		SystemDao systemDao = new SystemDao();
		ArrayList<String> parameters = new ArrayList<String>();
		// Parameters must follow the placeholder order: localized event type, then the end of the end
		// date as upper bound, then the start date as lower bound; both bounds are inclusive.
		parameters.add(databaseMessageResource.getMessage("PeakExposure"));
		parameters.add(settings.getEndDate().substring(0, 10) + " 23:59:59");
		parameters.add(settings.getStartDate());
		
		return systemDao.executeQueryWithParameters(sql, parameters);
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.io.Report#getName()
	 */
	@Override
	public String getName() {
		return dialogMessageResource.getMessage("GasEventsReportTitle", 
				new String[] {Devices.getText(Devices.AC) } );
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.io.Report#getDescription()
	 */
	@Override
	public String getDescription() {
		return dialogMessageResource.getMessage("GasEventsReportTitle", 
				new String[] {Devices.getText(Devices.AC) } );
	}
	
	/* (non-Javadoc)
	 * @see com.raldavo.fm.io.Report#numberOfDates()
	 */
	@Override
	public int numberOfDates() {
		return 2; // start date and end date
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.io.Report#bumpCalSelection()
	 */
	@Override
	public int bumpCalSelection() {
		return SELECT_NONE;
	}

	/* (non-Javadoc)
	 * @see com.raldavo.fm.io.Report#intervalsDisplayed()
	 */
	@Override
	public boolean intervalsDisplayed() {
		return false;
	}

	@Override
	String getSqlQuery(ReportSettings settings) {
		// getValues runs its own query and ignores the one passed in.
		return null;
	}

	@Override
	Map<String, Integer> getBuiltinColumnIndex() {
		return null;
	}

	@Override
	int getIdIndex() {
		return 8;
	}

	@Override
	String[] getBuiltinColumnHeader() {
		return null;
	}
	
	@Override
	public boolean deviceTypeDisplayed() {
		return false;
	}
}
