/*
 * Builds the DeviceUsers details form inside the shell provided by EditableDetailsDialog, then
 * turns the widgets back into a row on save. createSpecificContents copies the selected row into
 * originalValues, or blanks in NEW mode, and fills the widgets from that copy. saveAction calls
 * getNewValues to read the widgets into a numCols-wide array and writes the row through
 * DeviceUserDao. It then compares the array with originalValues to record history entries, and
 * finally saves renamed definable headers and updates other tables. getNewValues also sets
 * serialNo, which the history step uses, so it must run first.
 */
package com.raldavo.fm.gui.tableview.dialogs;

import com.raldavo.fm.dao.DeviceUserDao;
import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.device.DeviceSettings;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.util.Util;
import com.swtdesigner.SWTResourceManager;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.nebula.widgets.cdatetime.CDateTime;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Details dialog for one DeviceUsers row. Values are passed around as a String array that is
 * numCols wide and indexed by the COL_ constants. EDIT mode fills the widgets from the selected table
 * row; otherwise the dialog starts empty for a new entry.
 */
public class DeviceUserDetailsDialog extends EditableDetailsDialog {

    /**
     * Lower and upper bounds for both date pickers, parsed in the constructor; if parsing fails
     * they stay null.
     */
    Date initialBeginDate;
    Date finalEndDate;
    Text snT;
    Text userT;
    Combo devTypeC;
    Combo devStatusC;
    Text supervisorT;
    Text userEmailT;
    Text supervisorEmailT;
    Text locationT;
    /**
     * Indexed 1..numDefinables; slot 0 is left unused so that idx matches the DEFINABLE%d suffix.
     */
    Text[] definableNames;
    Text[] definableValues;
    /**
     * Header text shown for each definable column when the form was built; updateTableHeaders
     * compares against it to detect renames.
     */
    String[] origDefNames;
    /**
     * Data columns per row, indexes 0..13; the four definable values occupy 8..11, between
     * COL_DEFINABLE1 and COL_USEREMAIL.
     */
    static final int numCols = 14;
    static final String missingFieldText = dialogMessageResource
            .getMessage("DeviceUserDetailMissingField");
    static final String PRESENT = dialogMessageResource.getMessage("Yes");
    /**
     * Blank value used for fields in NEW mode; getHistoryChanges treats an empty original value as
     * a newly set field.
     */
    static final String NOT_PRESENT = "";
    static final String titleStartText = dialogMessageResource
            .getMessage("DeviceUserDetails");
    static final String newText = dialogMessageResource.getMessage("New");
    static final String definableNameTT = dialogMessageResource
            .getMessage("DeviceUserDetailsToolTip");

    static final int numDefinables = 4;
    static final int COL_SN = 0;
    static final int COL_StartDate = 1;
    static final int COL_EndDate = 2;
    static final int COL_USER = 3;
    static final int COL_DEV_TYPE = 4;
    static final int COL_DEV_STATUS = 5;
    static final int COL_SUPERVISOR = 6;
    static final int COL_LOCATION = 7;
    static final int COL_DEFINABLE1 = 8;
    static final int COL_USEREMAIL = 12;
    static final int COL_SUPERVISOREMAIL = 13;

    /**
     * Copy of the row as it was when the form opened, taken in createSpecificContents;
     * getHistoryChanges compares the saved values against it.
     */
    String originalValues[] = new String[numCols];

    private CDateTime startCDT;
    private CDateTime endCDT;

    /**
     * Formatted with the 1-based definable index to name the header passed to DBTableMgr; for
     * example, idx 2 gives DEFINABLE2.
     */
    private static final String UDEF_INTERNAL = "DEFINABLE%d";


    public DeviceUserDetailsDialog(Shell parent, int style, int row,
            DatabaseTableModel model) {
        super(parent, style, row, model);
        log = Logger.getLogger("ManageMicroDockDetailsDialog");
        table = "DeviceUsers";
        numGridRows = 3;
        titleText = titleStartText;
        missingFieldMsg = missingFieldText;
        serialNo = newText;
        // Only EDIT mode has an existing row to read. Otherwise serialNo keeps the localized "New"
        // text.
        if (mode == EDIT) {
            serialNo = (String) model.getContentAt(COL_SN, row);
        }
        // The fixed range 2000-01-01 to 2099-12-31 bounds both pickers; a parse failure is only
        // logged.
        try {
            initialBeginDate = Util.parseDateString("2000-01-01", "yyyy-MM-dd");
            finalEndDate = Util.parseDateString("2099-12-31", "yyyy-MM-dd");
        } catch (ParseException e) {
            log.error("unable to parse default start or end date:" + e);
        }
    }

    @Override
    protected void createSpecificContents() {

        // Every column is copied before any widget is built, because the widgets below and the
        // later history comparison both read this copy.
        if (mode == EDIT) {
            for (int column = 0; column < originalValues.length; column++) {
                originalValues[column] = (String) model.getContentAt(column,
                        row);
            }
        } else {
            for (int column = 0; column < originalValues.length; column++) {
                originalValues[column] = NOT_PRESENT;
            }
        }

        Label snL = new Label(shell, SWT.NONE);
        snL.setText(DBTableMgr.translateColumnName(table, columns[COL_SN]) + ":");

        snT = new Text(shell, SWT.BORDER);
        snT.setTextLimit(22);
        // Only a new entry takes a typed serial number; in EDIT mode the serial number is shown
        // but cannot be edited.
        if (mode == NEW) {
            snT.setFocus();
        } else {
            snT.setText(serialNo);
            snT.setEditable(false);
        }
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        // In EDIT mode the field spans one column so the history button takes the next; in NEW
        // mode it spans two, matching the label-plus-two-column rows below.
        gd.horizontalSpan = mode == EDIT ? 1 : 2;
        snT.setLayoutData(gd);
        if (mode == EDIT) {
            // The history of the device opens from its details.
            Button historyB = new Button(shell, SWT.NONE);
            historyB.setText(dialogMessageResource.getMessage("ViewHistory"));
            historyB.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // The history dialog is keyed by serialNo, which in EDIT mode is the row's
                    // serial number read in the constructor.
                    new DeviceUserHistoryDialog(shell, SWT.APPLICATION_MODAL, serialNo).open();
                }
            });
        }

        //starting date
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        Label startDateL = new Label(shell, SWT.NONE);
        startDateL.setText(dialogMessageResource.getMessage("StartDate") );
        startCDT = new CDateTime(shell, 71303169);
        // Keeps the start date within initialBeginDate..finalEndDate: a cleared picker resets to
        // the lower bound, 1999-06-01 becomes 2000-01-01, and 2100-01-01 becomes 2099-12-31.
        startCDT.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent me) {
                Date date = startCDT.getSelection();
                if(date == null) {
                    startCDT.setSelection(initialBeginDate);
                } else if(date.compareTo(initialBeginDate) < 0) {
                    startCDT.setSelection(initialBeginDate);
                } else if(date.compareTo(finalEndDate) > 0) {
                    startCDT.setSelection(finalEndDate);
                }
            }
        });
        startCDT.setLayoutData(gd);

        // A new entry is fixed to the full range with the pickers disabled, so only an edit can
        // narrow the dates.
        if (mode == NEW) {
            startCDT.setSelection(initialBeginDate);
            startCDT.setEnabled(false);

        } else {
            try {
                // An unparsable stored date is logged, and the picker is not set from it.
                Date date = Util.parseDateString(originalValues[COL_StartDate], "yyyy-MM-dd");
                startCDT.setSelection(date);
            } catch (ParseException e) {
                log.error("Error: ", e);
            }
            startCDT.setEnabled(true);
        }

        //end date
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        Label endDateL = new Label(shell, SWT.NONE);
        endDateL.setText(dialogMessageResource.getMessage("EndDate") );
        endCDT = new CDateTime(shell, 71303169);
        endCDT.setLayoutData(gd);
        endCDT.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent me) {
                // Same clamp as the start picker, except that a cleared end date resets to
                // finalEndDate. The two pickers are not checked against each other here;
                // getNewValues rejects a start date after the end date.
                Date date = endCDT.getSelection();
                if(date == null) {
                    endCDT.setSelection(finalEndDate);
                } else if(date.compareTo(initialBeginDate) < 0) {
                    endCDT.setSelection(initialBeginDate);
                } else if(date.compareTo(finalEndDate) > 0) {
                    endCDT.setSelection(finalEndDate);
                }
            }
        });

        if (mode == NEW) {
            endCDT.setSelection(finalEndDate);
            endCDT.setEnabled(false);

        } else {
            try {
                Date date = Util.parseDateString(originalValues[COL_EndDate], "yyyy-MM-dd");
                endCDT.setSelection(date);
            } catch (ParseException e) {
                log.error("Error: ", e);
            }
            endCDT.setEnabled(true);
        }

        Label dateInstructions = new Label(shell, SWT.NONE);
        GridData instructGD = new GridData(GridData.END, GridData.CENTER, true, false);
        instructGD.horizontalSpan = 3;
        dateInstructions.setLayoutData(instructGD);
        dateInstructions.setText("( " + dialogMessageResource.getMessage("dateInstructions") + " )" );
        dateInstructions.setFont(SWTResourceManager.getFont("", 9, SWT.ITALIC));

        // Fill the device type combo

        int[] deviceIDs = Devices.getAllDevices();
        String[] deviceTypes = new String[deviceIDs.length];
        for (int i = 0; i < deviceTypes.length; i++) {
            deviceTypes[i] = Devices.getText(deviceIDs[i]);

        }

        // columns holds two entries per data column
        Label devTypeL = new Label(shell, SWT.NONE);
        devTypeL.setText(DBTableMgr.translateColumnName(table, columns[2 * COL_DEV_TYPE]) + ":");
        devTypeC = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
        devTypeC.setItems(deviceTypes);
        devTypeC.setVisibleItemCount(deviceTypes.length);
        if (mode == EDIT) {
            // On a read-only combo, setText selects the matching item; an empty type makes
            // getNewValues report a missing field.
            devTypeC.setText(originalValues[COL_DEV_TYPE]);
        }
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        devTypeC.setLayoutData(gd);

        Label userL = new Label(shell, SWT.NONE);
        userL.setText(DBTableMgr.translateColumnName(table, columns[2 * COL_USER]) + ":");
        userT = new Text(shell, SWT.BORDER);
        if (mode == EDIT) {
            userT.setText((String) model.getContentAt(COL_USER, row));
            userT.setFocus();
        }
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        userT.setLayoutData(gd);

        // Fill the status combo
        String[] devStatuses = DeviceSettings.getDeviceStatuses();
        Label devStatusL = new Label(shell, SWT.NONE);
        devStatusL.setText(DBTableMgr.translateColumnName(table, columns[2 * COL_DEV_STATUS]) + ":");
        devStatusC = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY);
        devStatusC.setItems(devStatuses);
        if (mode == EDIT) {
            devStatusC.setText(originalValues[COL_DEV_STATUS]);
        }
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        devStatusC.setLayoutData(gd);

        Label locationL = new Label(shell, SWT.NONE);
        locationL.setText(DBTableMgr.translateColumnName(table, columns[2 * COL_LOCATION]) + ":");
        locationT = new Text(shell, SWT.BORDER);
        if (mode == NEW) {
            locationT.setText(NOT_PRESENT);
        } else {
            locationT.setText(originalValues[COL_LOCATION]);
        }
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        locationT.setLayoutData(gd);

        Label svL = new Label(shell, SWT.NONE);
        svL.setText(DBTableMgr.translateColumnName(table, columns[2 * COL_SUPERVISOR]) + ":");
        supervisorT = new Text(shell, SWT.BORDER);
        if (mode == NEW) {
            supervisorT.setText(NOT_PRESENT);
        } else {
            supervisorT.setText(originalValues[COL_SUPERVISOR]);
        }
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        supervisorT.setLayoutData(gd);

        Label userEmailL = new Label(shell, SWT.NONE);
        userEmailL.setText(DBTableMgr.translateColumnName(table, columns[2 * COL_USEREMAIL]) + ":");
        userEmailT = new Text(shell, SWT.BORDER);
        if (mode == NEW) {
            userEmailT.setText(NOT_PRESENT);
        } else {
            // The email columns may come back null from the model, so null is shown as blank.
            String userEmail = originalValues[COL_USEREMAIL];
            if(userEmail != null) {
                userEmailT.setText(userEmail);
            } else {
                userEmailT.setText(NOT_PRESENT);
            }
        }
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        userEmailT.setLayoutData(gd);

        Label supervisorEmailL = new Label(shell, SWT.NONE);
        supervisorEmailL.setText(DBTableMgr.translateColumnName(table, columns[2 * COL_SUPERVISOREMAIL]) + ":");
        supervisorEmailT = new Text(shell, SWT.BORDER);
        if (mode == NEW) {
            supervisorEmailT.setText(NOT_PRESENT);
        } else {
            String supervisorEmail = originalValues[COL_SUPERVISOREMAIL];
            if(supervisorEmail != null) {
                supervisorEmailT.setText(supervisorEmail);
            } else {
                supervisorEmailT.setText(NOT_PRESENT);
            }
        }
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        supervisorEmailT.setLayoutData(gd);

        definableNames = new Text[numDefinables + 1];
        definableValues = new Text[numDefinables + 1];
        origDefNames = new String[numDefinables + 1];
        // For idx 1..4 the value comes from data column COL_DEFINABLE1 + idx - 1 (8..11) and the
        // header from columns[2 * that column]; for example, idx 1 reads columns[16]. The header
        // is itself an editable Text, so the user can rename the column here.
        for (Integer idx = 1; idx <= numDefinables; idx++) {
            definableNames[idx] = new Text(shell, SWT.NONE);

            origDefNames[idx] = DBTableMgr.translateColumnName(table, columns[2 * (COL_DEFINABLE1 + idx - 1)]);
            definableNames[idx].setText(origDefNames[idx]);
            definableNames[idx].setSize(5, 150);

            definableValues[idx] = new Text(shell, SWT.BORDER);
            if (mode == NEW) {
                definableValues[idx].setText(NOT_PRESENT);
            } else {
                definableValues[idx].setText(originalValues[COL_DEFINABLE1 + idx - 1]);
            }
            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan = 2;
            definableValues[idx].setLayoutData(gd);

            gd = new GridData(GridData.FILL_HORIZONTAL);
            definableNames[idx].setLayoutData(gd);
            definableNames[idx].setToolTipText(definableNameTT);

        }

    }

    @Override
    protected int saveAction() throws FMApplicationException {

        // Returns SAVE_OK on success, MISSING_FIELD when a required field is empty (getNewValues
        // gave null), and DB_WRITE_PROBLEM when the write fails. A start date after the end date
        // propagates as FMApplicationException instead.
        String[] values = getNewValues();
        if (values == null) {
            return MISSING_FIELD;
        }

        try {
            // The row is written before any history entry, so a failed write throws into the catch
            // below before any history is recorded.
            DeviceUserDao dao = DeviceUserDao.getInstance();
            dao.createOrUpdateDeviceUsers(values);
            getHistoryChanges(values);

            // Runs only after the DeviceUsers row itself is written. An exception from either step
            // is logged and reported as DB_WRITE_PROBLEM.
            updateOtherTables(values);


        } catch (Exception e) {
            log.warn("Unable to write to table:" + table, e);
            return DB_WRITE_PROBLEM;
        }

        return SAVE_OK;

    }


    /**
     * Reads every widget into a new numCols array in COL_ order. As a side effect, serialNo is
     * overwritten with the typed serial number, which getHistoryChanges and the history dialog use
     * afterward.
     */
    @Override
    String[] getNewValues() throws FMApplicationException {

        String[] values = new String[numCols];

        values[COL_SN] = snT.getText();
        serialNo = values[COL_SN];

        Date startDate = startCDT.getSelection();
        Date endDate = endCDT.getSelection();
        // Checked before the required-field test, so an inverted date range throws even when the
        // serial number or type is blank.
        if(startDate.after(endDate)) {
            throw new FMApplicationException("StartDateAfterEndDate");
        }

        values[COL_StartDate] = Util.formateDate(startDate, "yyyy-MM-dd");
        values[COL_EndDate] = Util.formateDate(endDate, "yyyy-MM-dd");

        values[COL_USER] = userT.getText();
        values[COL_DEV_TYPE] = devTypeC.getText();
        values[COL_DEV_STATUS] = devStatusC.getText();
        values[COL_SUPERVISOR] = supervisorT.getText();
        values[COL_LOCATION] = locationT.getText();
        values[COL_USEREMAIL] = userEmailT.getText();
        values[COL_SUPERVISOREMAIL] = supervisorEmailT.getText();

        // valuesIdx walks 8..11 while idx walks 1..4.
        int valuesIdx = COL_DEFINABLE1;
        for (int idx = 1; idx <= numDefinables; idx++) {
            values[valuesIdx] = definableValues[idx].getText();
            valuesIdx++;
        }

        // Serial number and device type are the only required fields.
        if (serialNo.equals("") || values[COL_DEV_TYPE].equals("")) {
            return null;
        }
        return values;

    }


    /**
     * Compares only the columns in the stored DeviceHistorySettings set, or the dialog defaults
     * when none is stored. Writes one history entry per changed column, stamped with the current
     * time and serialNo. An empty original value, which every field of a NEW entry has, gives the
     * AutoNewSettingAction message with name and new value; otherwise AutoChangedSettingAction
     * also carries the old value. The built messages are returned as well.
     */
    ArrayList<String> getHistoryChanges(String[] newValues) {
        ArrayList<String> changes = new ArrayList<String>();

        HashSet<Integer> targetedColumns = (HashSet<Integer>) Util.getObject("DeviceHistorySettings");
        if(targetedColumns == null){
        	targetedColumns = DeviceHistorySettingsDialog.defaultSelections;
        }

        DeviceUserDao instance = DeviceUserDao.getInstance();
        for (int column : targetedColumns) {
        	
            String origValue = originalValues[column];
            String newValue = newValues[column];

            // For example, location A changed to B yields a changed-setting entry; unchanged
            // columns write nothing.
            if (!newValue.equals(origValue)) {
                String columnName = DBTableMgr.translateColumnName(table, columns[2 * column]);
                String change;
                if (origValue.length() == 0) {
                    change = dialogMessageResource.getMessage("AutoNewSettingAction", new String[] {columnName, newValue });
                } else {
                    change = dialogMessageResource.getMessage("AutoChangedSettingAction", new String[] {columnName, newValue, origValue });
                }
                changes.add(change);
                log.info("action:" + change);
                instance.saveDeviceUserHistory( serialNo, new Date(), change);
            }
        }

        return changes;
    }

    /**
     * Does nothing and reports success; saveAction calls the String[] overload below instead.
     */
    @Override
    protected boolean updateOtherTables(String serialNo) {
        return true;
    }

    /**
     * Saves any renamed definable headers first, then passes the full row to
     * DeviceUserDao.updateOtherTables. It returns true whenever it completes; any exception
     * propagates to the catch in saveAction.
     */
    protected boolean updateOtherTables(String[] values) {

        updateTableHeaders();
        DeviceUserDao.getInstance().updateOtherTables(values);
        return true;

    }

    /**
     * Check to see if any of the user definable field headers have changed. If
     * so, then update and save the user defined table headers.
     */
    void updateTableHeaders() {
        // Headers are saved once, after all four are checked, and only if at least one differs
        // from the text shown when the form was built.
        boolean changed = false;
        for (int idx = 1; idx <= numDefinables; idx++) {
            String definedName = definableNames[idx].getText();
            if (!definedName.equals(origDefNames[idx])) {
                String internalName = String.format(UDEF_INTERNAL, idx);
                log.info("User definable field " + internalName + " changed to:" + definedName);
                DBTableMgr.updateUserDefTblHeader(internalName, definedName);
                changed = true;
            }
        }

        if (changed) {
            DBTableMgr.saveUserDefTblHeaders();
        }
    }


    /**
     * Deletes by the serial number in column COL_SN of the given model row; an SQLException from
     * deleteSN propagates to the caller.
     */
    public static void deleteRow(int row, DatabaseTableModel model)
                                                         throws SQLException {

        String sn = (String) model.getContentAt(COL_SN, row);
        String tableName = "DeviceUsers";

        EditableDetailsDialog.deleteSN(Database.getInstance(), tableName, sn);

    }


    /**
     * Returns false and changes nothing.
     */
    @Override
    boolean updateSN() {
        return false;
    }

}
