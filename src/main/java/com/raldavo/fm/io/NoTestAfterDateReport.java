/*
 * Builds the SQL for a report of active devices whose latest test of a given kind falls before a
 * cutoff date, and sets up the PDF columns, widths, title and footer for it. The constructor fills
 * pdfSettings, and getSqlQuery formats queryTpl from the ReportSettings. The index methods tell
 * the base class where the id and the last-test-date values sit in each result row.
 */
package com.raldavo.fm.io;

import java.util.HashMap;
import java.util.Map;

public class NoTestAfterDateReport extends Report {

    /**
     * The correlated subquery compares each row with the newest test for its serial number and
     * test across all dates. A device tested again on or after the cutoff therefore yields no row
     * at all, not an older row.
     */
    private static final String queryTpl = "select serialnumber,deviceuser,supervisor,test,devicetype,testdatetime,id from IntellidoXTestResults as A where testdatetime <'%s' and testdatetime = (select max(testdatetime) from IntellidoXTestResults as B where a.serialnumber = b.serialnumber and a.test = b.test) and devicestatus='%s' %sorder by serialnumber";

    public NoTestAfterDateReport() {
        pdfSettings.setColumnNames(new String[] { "SerialNumber", "DeviceUser",
                "Supervisor", "Test", "DeviceType", "LastTestDate" });
        numCols = pdfSettings.getColumnNames().length;
        colSizePcts = new int[] { 17, 15, 15, 14, 18, 17 };
        pdfSettings.setCountText(dialogMessageResource
                .getMessage("NoTestAfterDateReportFooter"));
        pdfSettings.setTitle(dialogMessageResource
                .getMessage("NoTestAfterDateTitle"));
    }

    @Override
    public int bumpCalSelection() {
        return SELECT_BUMP_AND_OR_CAL;
    }

    @Override
    int getIdIndex() {
        // Index 6 is the seventh selected column, id, which has no entry among the six column
        // names.
        return 6;
    }

    @Override
    Map<String, Integer> getBuiltinColumnIndex() {
        Map<String, Integer> map = new HashMap<>();
        map.put("LastTestDate", 5);
        return map;
    }

    @Override
    String[] getBuiltinColumnHeader() {
        return null;
    }

    public String getDescription() {
        return dialogMessageResource.getMessage("DeviceNotTestedDescription");
    }

    public String getName() {
        return dialogMessageResource.getMessage("DeviceNotTestedTitle");
    }

    public boolean intervalsDisplayed() {
        return false;
    }

    public int numberOfDates() {
        return 1;
    }

    public boolean deviceTypeDisplayed() {
        return true;
    }

    String getSqlQuery(ReportSettings settings) {
        String otherFilters = getOtherFiltersSQL(settings);
        String sql = String.format(queryTpl, settings.getEndDatePlus1(),
                ST_ACTIVE, otherFilters);
        return sql;
    }
}
