/*
 * Lists gas events of one event type for Devices.AQ between a start and an end date, using a
 * parameterised query instead of the base class's formatted SQL. getSqlQuery returns null, and the
 * overridden getValues ignores its query argument and runs the fixed statement through SystemDao.
 * The id column at index 9 follows the nine displayed columns.
 */
package com.raldavo.fm.io;

import com.raldavo.fm.dao.SystemDao;
import com.raldavo.fm.device.Devices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuattroGasEventReport extends Report {

    private static final String sql = "select SerialNumber, StartTime, "
        + "Duration, H2SPeak, COPeak, O2Peak, LELPeak, DeviceUser, Location, id from AQEvents where "
        + "Event=? and StartTime<=? and StartTime>=?";

    public QuattroGasEventReport() {
        super();
        addPagination = false;
        tableName = "AQEvents";
        pdfSettings.setColumnNames(new String[] { "SerialNumber", "StartTime",
                "Duration", "H2SPeak", "COPeak", "O2Peak", "LELPeak",
                "DeviceUser", "Location" });
        numCols = pdfSettings.getColumnNames().length;
        colSizePcts = new int[] { 11, 12, 11, 11, 11, 11, 11, 11, 11 };
        pdfSettings.setCountText(dialogMessageResource.getMessage(
                "GasEventsReportFooter", new String[] { Devices.getText(Devices.AQ) }));
        pdfSettings.setOrientation(ReportPDFSettings.PORTRAIT);
        pdfSettings.setTitle(dialogMessageResource.getMessage(
                "GasEventsReportTitle", new String[] { Devices.getText(Devices.AQ) }));
    }

    @Override
    public List<String[]> getValues(String query, ReportSettings settings) {

        SystemDao systemDao = new SystemDao();
        // Parameters must follow the order of the placeholders: the event name from the database
        // messages, then the upper date bound, then the lower bound.
        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(databaseMessageResource.getMessage("PeakExposure"));
        // Only the first ten characters of the end date are kept, and the end of that day is
        // appended, so the <= comparison includes events at any time on the end day. An end date
        // shorter than ten characters makes substring throw.
        parameters.add(settings.getEndDate().substring(0, 10) + " 23:59:59");
        parameters.add(settings.getStartDate());
        return systemDao.executeQueryWithParameters(sql, parameters);
    }

    @Override
    public String getName() {
        return dialogMessageResource.getMessage("GasEventsReportTitle",
                new String[] { Devices.getText(Devices.AQ) });

    }

    @Override
    public String getDescription() {
        return dialogMessageResource.getMessage("GasEventsReportTitle",
                new String[] { Devices.getText(Devices.AQ) });
    }

    @Override
    public int numberOfDates() {
        return 2;
    }

    @Override
    public boolean intervalsDisplayed() {
        return false;
    }

    @Override
    public int bumpCalSelection() {
        return SELECT_NONE;
    }

    @Override
    public boolean deviceTypeDisplayed() {
        return false;
    }

    @Override
    String getSqlQuery(ReportSettings settings) {
        return null;
    }

    @Override
    int getIdIndex() {
        return 9;
    }

    @Override
    Map<String, Integer> getBuiltinColumnIndex() {
        return null;
    }

    @Override
    String[] getBuiltinColumnHeader() {
        return null;
    }
}
