/*
 * KTable cell editor that never shows an inline control; opening a cell opens a dialog for that
 * row instead. Rows from a few named tables go to UserNotesDialog, after which the data page is
 * refreshed. All others go to DatalogDetails.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.database.DatabaseContentProvider;
import com.raldavo.fm.gui.datapages.DeviceDBTableViewDataPage;
import com.raldavo.fm.gui.tableview.DatabaseTableModel;
import com.raldavo.fm.gui.tableview.dialogs.DatalogDetails;
import com.raldavo.fm.gui.tableview.dialogs.UserNotesDialog;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

public class DatalogKtableCellEditorDialogAdapter extends KTableCellEditor {

    static Logger log = Logger.getLogger("DatalogKtableCellEditorDialogAdapter");

    protected DatabaseContentProvider contentProvider;

    public DatalogKtableCellEditorDialogAdapter(DatabaseContentProvider content) {
        contentProvider = content;
    }

    /**
     * Left empty because createControl returns no control to position or fill.
     */
    public void setBounds(Rectangle rect) {

    }

    public void setContent(Object content) {

    }

    protected Control createControl() {
        return null;
    }

    public void open(final KTable table, int col, int row, org.eclipse.swt.graphics.Rectangle rect) {
        m_Table = table;
        m_Model = table.getModel();
        m_Rect = rect;
        m_Row = row;
        m_Col = col;

        // For row -1 or the model's extra blank row, the model is cleared and no dialog opens.
        if (row == -1 || ((DatabaseTableModel)table.getModel()).isExtraBlankRow(new int[] { row })) {
            m_Model = null;
            m_Row = 0;
            return;
        }

        if (contentProvider.getTableName().equals("Connex1Events")
                || (contentProvider.getTableName().equals("IXGasAlarmLog,IXSessionLog"))) {
            // The provider row is one below the table row, so table row 1 reads provider row 0.
            new UserNotesDialog(table.getShell(), contentProvider.getRowAsStringHashMap(m_Row - 1), contentProvider
                    .getTableName()).open();
            ((DeviceDBTableViewDataPage)((DatabaseTableModel)m_Model).getDataPage()).updateDataPage();
        } else {
            try {
                new DatalogDetails(table.getShell(), SWT.NONE, m_Row, (DatabaseTableModel)m_Model).open();
            } catch (Exception e) {
                log.error("Error: ", e);
            }
        }
        // The model captured at open is set on the table again after either dialog closes.
        table.setModel(m_Model);

    }

}
