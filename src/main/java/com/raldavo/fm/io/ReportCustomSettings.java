/*
 * Stores one named custom report definition and turns it into a PDF report. The definition holds a
 * base report index, date and device settings, PDF layout, a query filter, chosen columns, a
 * schedule and sort columns. generateReport takes the base Report at that index from
 * ReportsPage.getAllReports() and hands it the PDF settings. It then builds an SqlSelectQuery from
 * the chosen columns that exist in the base report's table, records where the remaining columns
 * sit as built-in columns, and applies sorting, output location and grouping. Only after that does
 * it call populate, then it returns the report's file-group map with the main output file added
 * under "admin".
 */
package com.raldavo.fm.io;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.SqlSelectQuery;
import com.raldavo.fm.database.SqlSelectQueryFilter;
import com.raldavo.fm.gui.datapages.ReportsPage;
import com.raldavo.fm.scheduler.ReportSchedule;
import com.raldavo.fm.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReportCustomSettings implements Serializable {

	private static final long	serialVersionUID	= 4778677832307478769L;

	private String				reportName;

	/**
	 * index of the base report
	 */
	int							baseReportIdx;

	private ReportSettings baseSettings;

	private ReportPDFSettings	pdfSettings;

	private SqlSelectQueryFilter filter;

	private String[]			columnNames;

	private ReportSchedule		schedule;

	private String[]			sortColumns;
	

	/**
	 * Stores every argument as given, including the two arrays, so later changes the caller makes
	 * to those arrays show through in this object.
	 */
	public ReportCustomSettings(final String reportName, final int baseReportIdx, final ReportSettings baseSettings, final ReportPDFSettings pdfSettings, final SqlSelectQueryFilter filter,
			final String[] columnNames, final ReportSchedule schedule, final String[] sortColumns) {
		super();
		this.reportName = reportName;
		this.baseReportIdx = baseReportIdx;
		this.baseSettings = baseSettings;
		this.pdfSettings = pdfSettings;
		this.filter = filter;
		this.columnNames = columnNames;
		this.schedule = schedule;
		this.sortColumns = sortColumns;
	}

	/**
	 * Starts from base report 4 with default date and PDF settings; the filter, column names,
	 * schedule and sort columns stay null here.
	 */
	public ReportCustomSettings(final String name) {
		this.reportName = name;
		this.baseReportIdx = 4;
		this.baseSettings = new ReportSettings();
		this.pdfSettings = new ReportPDFSettings();
		// No separator is inserted, so the configured directory needs its own trailing separator:
		// directory "cfg/" and brand "X" give "cfg/reportlogo-X.jpg".
		String configDirName = Util.getApplicationProperties("config.data.reports");
		this.pdfSettings.setLogoFile(configDirName + "reportlogo-" + Util.getApplicationProperties("product.brand") + ".jpg");
	}

	public String getReportName() {
		return reportName;
	}

	public int getBaseReportIndex() {
		return baseReportIdx;
	}

	public ReportSettings getBaseSettings() {
		return baseSettings;
	}

	public ReportPDFSettings getPDFSettings() {
		return pdfSettings;
	}

	public ReportSchedule getSchedule() {
		return schedule;
	}

	public String[] getSortColumns() {
		return sortColumns;
	}

	@Override
	public String toString() {
		String ret = "name:" + getReportName() + ", base report:" + baseReportIdx + '\n' + "PDF settings:" + pdfSettings + '\n' + "base settings:" + baseSettings + '\n' + "Schedule:"
				+ schedule;
		return ret;
	}

	public SqlSelectQueryFilter getFilter() {
		return filter;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public void setSchedule(final ReportSchedule schedule) {
		this.schedule = schedule;
	}

	/**
	 * A null or empty groupByColumnName means no grouping; directory and name only decide where
	 * the report writes its output.
	 */
	public Map<String,File> generateReport(final String directory, final String name, final String groupByColumnName) {
		/* get base report */
		final Report[] allReports = ReportsPage.getAllReports();
	
		// The stored index must lie inside the array returned by getAllReports, or this line
		// throws ArrayIndexOutOfBoundsException.
		final Report baseReport = allReports[getBaseReportIndex()];
		final int type = Report.OUT_PDF;
		/* set pdf settings */
		baseReport.setPDFsettings(getPDFSettings());
		/*
		 * set columns
		 */
		final String[] items = getColumnNames();
		final ArrayList<String> cols = new ArrayList<String>();
		// "id" is always the first selected column, ahead of the group-by column and the chosen
		// ones.
		cols.add("id");
		// The group-by column is added only if the user did not already choose it, so it is never
		// selected twice; for example, items {"Test"} with group "Location" start the list as id,
		// Location.
		if (groupByColumnName!=null && groupByColumnName.length() > 0 && !Arrays.asList(items).contains(groupByColumnName)) {
			cols.add(groupByColumnName);
		}
		// The LinkedHashMap keeps built-in columns in the order they appear in columnNames, and
		// each value is the index in columnNames, not in the query; for example, items
		// {"SerialNumber","Status","Test"} with Status missing from the table give cols [id,
		// SerialNumber, Test] and positions {Status=1}.
		final HashMap<String, Integer> positions = new LinkedHashMap<String, Integer>();
		final String tableName = baseReport.getTableName();
		for (int i = 0; i < items.length; ++i) {
			String colName = items[i];
			try {
				// If the lookup throws IOException, report generation fails with an unchecked exception.
				if (Arrays.asList(DBTableMgr.getTableColumnNames(tableName)).contains(colName)) {
					cols.add(colName);
				} else {
					/* must be builtin */
					positions.put(colName, i);
				}
			} catch (IOException e) {
				throw new RuntimeException("Column lookup failed for table " + tableName, e);
			}
		}

		/* create query and add */
		final SqlSelectQuery sqlSelectQuery = new SqlSelectQuery(tableName, cols);
		// The single stored filter is wrapped in a one-element array.
		sqlSelectQuery.addFilters(new SqlSelectQueryFilter[] {getFilter()});
		baseReport.addSqlQuery(sqlSelectQuery);
		/*
		 * do sort
		 */
		baseReport.addSortByColumn(sortColumns);
		/*
		 * positions for builtin columns
		 */
		baseReport.addBuiltInColumnPositions(positions);
		
		/* set actual export file name here */
		baseReport.setDirAndName(directory, name);
		
		// Uses the same non-empty test as the column step above, so grouping is set exactly when
		// the group-by column was considered for selection.
		if (groupByColumnName!=null && groupByColumnName.length() > 0) {
			baseReport.setGroupByColumnName(groupByColumnName);
		}
		/* populate from report settings */
		baseReport.populate(getBaseSettings(), type);

		Map<String, File> fileGroupMap1 = baseReport.getFileGroupMap();
		// Adds the report's main output file under the key "admin", replacing any entry the map
		// already holds under that key.
		fileGroupMap1.put("admin", baseReport.outFile);
		
		return fileGroupMap1;
	}
}
