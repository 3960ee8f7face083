/*
 * Presents a fixed list of item names as a KTable with one checkbox per row, marking the items
 * that appear in a given subset, and reports the checked names back. A Boolean list parallel to
 * the full list holds the ticks. The content, editor and renderer callbacks map table rows onto
 * that list by subtracting the fixed header rows. Edits go through doSetContentAt, which refuses
 * any untick that would leave fewer than the minimum checked, and getNewValues reads the final
 * result.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import de.kupzog.ktable.KTableCellEditor;
import de.kupzog.ktable.KTableCellRenderer;
import de.kupzog.ktable.KTableSortedModel;
import de.kupzog.ktable.SWTX;
import de.kupzog.ktable.editors.KTableCellEditorCheckbox2;
import de.kupzog.ktable.renderers.CheckableCellRenderer;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class SelectItemsTableModel extends KTableSortedModel {

    private static final int NUMBER_OF_BLANK_ROWS = 2;
    private static ResourceLocator dialogMsgResource = null;

    static {
        dialogMsgResource = MessageResourceFactory.getDialogMessageResource();
    }

    private KTableCellRenderer m_CheckableRenderer = new CheckableCellRenderer(CheckableCellRenderer.INDICATION_CLICKED | CheckableCellRenderer.INDICATION_FOCUS_ROW);
    private final TextCellRenderer m_textRenderer = new TextCellRenderer(TextCellRenderer.INDICATION_FOCUS_ROW);

    private KTableCellRenderer m_FixedRenderer = new FixedCellRenderer(20);

    /**
     * Same length and order as fullList; entry i is the tick for fullList[i].
     */
    private ArrayList<Boolean> selection;
    private Shell shell;
    private String[] fullList;
    private String optionColumnLabel;
    private int minSelectionLimit;

    public SelectItemsTableModel(String[] values, String[] fullList,
            Shell selectSH, String optionColumnLabel, int minSelectionLimit) {

        shell = selectSH;
        this.fullList = fullList;
        this.optionColumnLabel = optionColumnLabel;
        this.minSelectionLimit = minSelectionLimit;
        selection = new ArrayList<Boolean>();
        // An item starts ticked when it equals any element of values; names in values that are
        // absent from fullList are dropped.
        for (int i = 0; i < fullList.length; i++) {
            String item = fullList[i];
            if (Arrays.asList(values).contains(item)) {
                selection.add(true);
            } else {
                selection.add(false);
            }
        }
        initialize();
    }

    @Override
    public Object doGetContentAt(int col, int row) {
        // With the single header row, item rows run from 1 to fullList.length, so the two trailing
        // blank rows get empty text.
        if (row > fullList.length)
            return "";

        if (row < getFixedRowCount()) { // header
            switch (col) {
            case 0:
                // Header text comes from the dialog resource, keyed by the caller-supplied label
                // for the name column.
                return dialogMsgResource.getMessage(optionColumnLabel);
            case 1:
                return dialogMsgResource.getMessage("Select");
            default:
                break;
            }
        } else {
            int index = row - getFixedRowCount();
            if (col == 0)
                return fullList[index];
            else if (col == 1)
                return selection.get(index);
        }
        return "UNKNOWN";
    }

    @Override
    public KTableCellEditor doGetCellEditor(int col, int row) {

        // Only the checkbox column of item rows is editable; header, name and blank rows get no
        // editor.
        if (row < getFixedRowCount() || row > fullList.length)
            return null;
        if (col == 1) {
            Rectangle imgBounds = CheckableCellRenderer.IMAGE_CHECKED
                    .getBounds();
            Point sensible = new Point(imgBounds.width, imgBounds.height);
            // The click-sensitive area matches the size of the checked image, centred in the cell.
            return new KTableCellEditorCheckbox2(sensible, SWTX.ALIGN_HORIZONTAL_CENTER,
                    SWTX.ALIGN_VERTICAL_CENTER);

        }
        return null;
    }

    @Override
    public KTableCellRenderer doGetCellRenderer(int col, int row) {
        // table column header
        if (isFixedCell(col, row))
            return m_FixedRenderer;
        if (col == 1 && row <= fullList.length)
            return m_CheckableRenderer;
        return m_textRenderer;
    }

    @Override
    public int doGetRowCount() {
        // Example: five items with one fixed row give 5 + 2 + 1 = 8 rows.
        return fullList.length + NUMBER_OF_BLANK_ROWS + getFixedRowCount();
    }

    @Override
    public int doGetColumnCount() {
        return 2 + getFixedColumnCount();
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
            // The new value is stored first so withinLimit counts it. For example, with a minimum
            // of 1 and one box ticked, unticking it gives a count of 0; a warning box opens and
            // the tick is restored to true.
            selection.set(index , (Boolean) value);
            if (!withinLimit()) {
                MessageBox mb  = new MessageBox(shell, SWT.ICON_WARNING);
                mb.setMessage("At least " + minSelectionLimit + " " + dialogMsgResource.getMessage(optionColumnLabel) + " needs to be selected");
                mb.open();
                // Restoring true is enough because only an untick can lower the count below the
                // minimum.
                selection.set(index , true);
                return;
            }
        } 
    }
    
    private boolean withinLimit() {
        int count = 0;
        for (Boolean value : selection)
            if (value)
                count++;
        // A minimum of 0 or less always passes.
        return (count >= minSelectionLimit);
    }

    @Override
    public int getInitialColumnWidth(int column) {
        switch (column) {
        case 0:
            return 250;
        case 1:
            return 60;
        default:
            return 35;
        }
    }

    /**
     * Returns the ticked names in fullList order as a new array, or an empty array when nothing is
     * ticked.
     */
    public String[] getNewValues() {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < fullList.length; i++)
            if (selection.get(i))
                list.add(fullList[i]);
        return list.toArray(new String[0]);
    }
}
