/*
 * Backs a three-column KTable that lets the user rename two entries and mark one of them as the
 * default. The original names stay in oldValues for the first column, and editable copies live in
 * newValues. defaultProfileIndex drives the checkbox column, so exactly one row shows as checked
 * when the index is 0 or 1. doSetContentAt receives edits from the cell editors handed out by
 * doGetCellEditor, and getNewValuesAndDefaultIndex hands both results back.
 */
package com.raldavo.fm.gui.widgets;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableSortedModel;
import de.kupzog.ktable.SWTX;
import de.kupzog.ktable.editors.KTableCellEditorCheckbox2;
import de.kupzog.ktable.editors.KTableCellEditorText2;
import de.kupzog.ktable.renderers.CheckableCellRenderer;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class SelectedItemSelectorTableModel extends KTableSortedModel {

    private static final int NUMBER_OF_BLANK_ROWS = 2; // extra blank rows
    private KTableCellRenderer m_CheckableRenderer = new CheckableCellRenderer(CheckableCellRenderer.INDICATION_CLICKED | CheckableCellRenderer.INDICATION_FOCUS_ROW);
    private final TextCellRenderer m_textRenderer = new TextCellRenderer(TextCellRenderer.INDICATION_FOCUS_ROW);
    private KTableCellRenderer m_FixedRenderer = new FixedCellRenderer(20);
    private String[] newValues, oldValues;
    private int defaultProfileIndex;
    /**
     * Kept so that choosing a new default can repaint the other row's checkbox.
     */
    private KTable table;
    private Shell shell;

    public SelectedItemSelectorTableModel(String[] oldValues,
            int defaultProfileIndex, KTable table, Shell shell) {
        this.oldValues = oldValues;
        this.table = table;
        this.shell = shell;
        // Only two editable entries exist, copied from the first two old values, so oldValues
        // needs at least two elements.
        newValues = new String[2];
        for (int i = 0; i < newValues.length; i++) // initial new equals old
            newValues[i] = oldValues[i];
        this.defaultProfileIndex = defaultProfileIndex;
        initialize();
    }

    @Override
    public Object doGetContentAt(int col, int row) {
        // Rows beyond the two entries are the blank padding rows and show empty text.
        if (row > newValues.length)
            return "";

        if (row < getFixedRowCount()) { // header
            switch (col) {
            case 0:
                return "Change From";
            case 1:
                return "Change To";
            case 2:
                return "Set as default ";
            default:
                break;
            }
        } else {
            int index = row - getFixedRowCount();
            if (col == 0) {
                return oldValues[index];
            } else if (col == 1) {
                return newValues[index];
            } else if (col == 2) {
                if (defaultProfileIndex == index)
                    return true;
                else
                    return false;
            }
        }
        return "UNKNOWN";
    }

    /**
     * 
     * This method is used when the cell is set to be an editable cell. Returns
     * a cell editor that can be used to edit the given cell.
     */
    @Override
    public KTableCellEditor doGetCellEditor(int col, int row) {
        // Header and blank rows are read-only; column 0, which shows the original name, also gets
        // no editor.
        if (row < getFixedRowCount() || row > newValues.length)
            return null;

        if (col == 2) {
            Rectangle imgBounds = CheckableCellRenderer.IMAGE_CHECKED
                    .getBounds();
            Point sensible = new Point(imgBounds.width, imgBounds.height);
            return new KTableCellEditorCheckbox2(sensible, SWTX.ALIGN_HORIZONTAL_CENTER,
                    SWTX.ALIGN_VERTICAL_CENTER);
        } else if (col == 1) {
            // Column 1 edits the new name as free text; the result is checked in doSetContentAt.
            KTableCellEditorText2 textEditor = new KTableCellEditorText2();
            return textEditor;
        }
        return null;
    }

    @Override
    public KTableCellRenderer doGetCellRenderer(int col, int row) {
        // table column header
        if (isFixedCell(col, row))
            return m_FixedRenderer;
        if (col == 2 && row <= newValues.length)
            return m_CheckableRenderer;
        return m_textRenderer;
    }

    @Override
    public int doGetRowCount() {
        // With one fixed row this gives 2 + 2 + 1 = 5 rows.
        return newValues.length + NUMBER_OF_BLANK_ROWS + getFixedRowCount();
    }

    /**
     * Element 0 is the internal newValues array itself, not a copy, and element 1 is the default
     * index boxed as an Integer.
     */
    public ArrayList<Object> getNewValuesAndDefaultIndex() {
        ArrayList<Object> values = new ArrayList<Object>();
        values.add(newValues);
        values.add(defaultProfileIndex);
        return values;
    }

    @Override
    public int doGetColumnCount() {
        return 3 + getFixedColumnCount();
    }

    @Override
    public int getFixedHeaderRowCount() {
        return 1;
    }

    @Override
    public int getFixedHeaderColumnCount() {
        return 0;
    }

    @Override
    public int getFixedSelectableRowCount() {
        return 0;
    }

    @Override
    public int getFixedSelectableColumnCount() {
        return 0;
    }

    @Override
    public boolean isColumnResizable(int col) {
        return true;
    }

    @Override
    public int getInitialFirstRowHeight() {
        return 22;
    }

    @Override
    public boolean isRowResizable(int row) {
        return true;
    }

    @Override
    public int getRowHeightMinimum() {
        return 18;
    }

    @Override
    public int getInitialRowHeight(int row) {
        return 18;
    }

    @Override
    public String doGetTooltipAt(int col, int row) {
        return "";
    }

    @Override
    public void doSetContentAt(int col, int row, Object value) {
        int index = row - getFixedRowCount();
        if (col == 1) {
            // Leading and trailing spaces are removed, so a name made only of spaces counts as
            // empty.
            String input = ((String) value).trim();
            if (input.length() == 0) {
                // The warning is queued with asyncExec, so it opens after this edit call has
                // returned; the stored name is left unchanged.
                shell.getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING);
                        mb.setMessage("The profile name can not be empty"); 
                        mb.open(); 
                    }
                });

                return;
            }
            newValues[index] = input;

        } else if (col == 2) {
            // Any value from the checkbox editor moves the default to this row, so unticking the
            // current default leaves it selected.
            defaultProfileIndex = index;
            // Repaints so the previously default row loses its check.
            table.redraw();
        }
    }

    @Override
    public int getInitialColumnWidth(int column) {
        switch (column) {
        case 0:
            return 90;
        case 1:
            return 165;
        case 2:
            return 50;
        default:
            return 35;

        }
    }
}
