/*
 * Supplies a KTable with a checkable list of gas correction factors: one header row, one row per
 * factor with name, value and an upload checkbox, then two trailing blank rows. The constructor
 * merges a library map with the caller's current pairs into one insertion-ordered map. It builds a
 * parallel list of checkbox states in that same order, and each data row reaches both through row
 * minus the fixed row count. Edits return through doSetContentAt, which rejects a checkbox change
 * that would leave none or more than ten checked and lets only the last entry be renamed or
 * revalued.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.exception.ApplicationExceptionHandler;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.validator.DeviceConfigurationValidator;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class CorrectionFactorSelectorTableModel extends KTableSortedModel {

	private KTableCellRenderer m_CheckableRenderer;
	private final TextCellRenderer m_textRenderer;
	private KTableCellRenderer m_FixedRenderer;
	/**
	 * Insertion order is the row order; the last key is the editable entry and must stay last.
	 */
	private Map<String, String> correctionFactors;
	/**
	 * Parallel to the key order of correctionFactors, so index i is the checkbox of the i-th entry
	 * and both must keep the same size.
	 */
	private ArrayList<Boolean> selection;
	private Shell shell;
	private static final int NUMBER_OF_BLANK_ROWS = 2;
	private static ResourceLocator dialogMsgResource = MessageResourceFactory.getDialogMessageResource();

	public CorrectionFactorSelectorTableModel(List<String[]> values,
			Map<String, String> library, Shell selectSH) {
		m_CheckableRenderer = new CheckableCellRenderer(CheckableCellRenderer.INDICATION_CLICKED | CheckableCellRenderer.INDICATION_FOCUS_ROW);
		m_textRenderer = new TextCellRenderer(TextCellRenderer.INDICATION_FOCUS_ROW);
		m_FixedRenderer = new FixedCellRenderer(20);
		shell = selectSH;
		// A name repeated in values keeps its latest value.
		HashMap<String, String> valueList = new LinkedHashMap<String, String>();
		for (String[] strings : values) {
			valueList.put(strings[0], strings[1]);
		}
		correctionFactors = new LinkedHashMap<String, String>();
		correctionFactors.putAll(library);
		int librarySize = correctionFactors.size();
		// Caller pairs overwrite library values of the same name and keep the library position;
		// new names are appended after the library.
		for (String key : valueList.keySet()) {
			correctionFactors.put(key, valueList.get(key));
		}
		// If every caller pair was already in the library, nothing was appended, so Custom at 1.00
		// becomes the last, editable row. Example: library {A, B} with values [[B, 2]] gives A, B,
		// Custom.
		if (correctionFactors.size() == librarySize) {
			correctionFactors.put("Custom", "1.00");
		}
		selection = new ArrayList<Boolean>();
		// Only names supplied by the caller start checked; the example above gives false, true,
		// false.
		for (String key : correctionFactors.keySet()) {
			if (valueList.containsKey(key)) {
				selection.add(true);
			} else {
				selection.add(false);
			}
		}
		initialize();
	}

	@Override
	public Object doGetContentAt(int col, int row) {
		// Rows after the last data row are the blank rows; with one header row and three factors,
		// rows 4 and 5 return an empty string.
		if (row > correctionFactors.size()) {
			return "";
		}
		if (row < getFixedRowCount()) {
			switch (col) {
			case 0:
				return dialogMsgResource.getMessage("GasName");
			case 1:
				return dialogMsgResource.getMessage("Value");
			case 2:
				return dialogMsgResource.getMessage("UploadToIX");
			default:
			}
		} else {
			int index = row - getFixedRowCount();
			// The key array is rebuilt on each call from the map's current order, so a rename is
			// reflected at once.
			String[] gases = correctionFactors.keySet().toArray(new String[0]);
			if (col == 0) {
				return gases[index];
			} else if (col == 1) {
				return correctionFactors.get(gases[index]);
			} else if (col == 2) {
				return selection.get(index);
			}
		}
		// Reached for header or data columns past the third.
		return "UNKNOWN";
	}

	public KTableCellEditor doGetCellEditor(int col, int row) {
		// With the one header row, row == correctionFactors.size() is the last data row, so name
		// and value text editors exist only there and blank rows get no editor.
		if ((row >= getFixedRowCount()) && (row <= correctionFactors.size()) && (col == 2)) {
			Rectangle imgBounds = CheckableCellRenderer.IMAGE_CHECKED
					.getBounds();
			Point sensible = new Point(imgBounds.width, imgBounds.height);
			return new KTableCellEditorCheckbox2(sensible, SWTX.ALIGN_HORIZONTAL_CENTER, SWTX.ALIGN_VERTICAL_CENTER);
		} else if ((col == 1) && (row == correctionFactors.size())) {
			return new KTableCellEditorText2();
		} else if ((col == 0) && (row == correctionFactors.size())) {
			return new KTableCellEditorText2();
		}
		return null;
	}

	public KTableCellRenderer doGetCellRenderer(int col, int row) {
		if (isFixedCell(col, row))
			return m_FixedRenderer;
		// Checkbox cells of the blank rows are drawn as plain text.
		if ((col == 2) && (row <= correctionFactors.size()))
			return m_CheckableRenderer;
		return m_textRenderer;
	}

	public int doGetRowCount() {
		// With three factors this gives 3 + 2 + 1 = 6 rows.
		return correctionFactors.size() + NUMBER_OF_BLANK_ROWS
				+ getFixedRowCount();
	}

	/**
	 * Returns a List of {name, value} arrays for checked entries, in row order.
	 */
	public Object getSelectedCorrectionFactors() {
		ArrayList<String[]> list = new ArrayList<String[]>();
		String[] keys = correctionFactors.keySet().toArray(new String[0]);
		for (int i = 0; i < keys.length; i++) {
			if (selection.get(i)) {
				list.add(new String[] { keys[i],
						correctionFactors.get(keys[i]) });
			}
		}
		return list;
	}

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

	public int getFixedSelectableRowCount() {
		return 0;
	}

	public int getFixedSelectableColumnCount() {
		return 0;
	}

	public boolean isColumnResizable(int col) {
		return true;
	}

	public int getInitialFirstRowHeight() {
		return 22;
	}

	public boolean isRowResizable(int row) {
		return true;
	}

	public int getRowHeightMinimum() {
		return 18;
	}

	public int getInitialRowHeight(int row) {
		return 18;
	}

	public String doGetTooltipAt(int col, int row) {
		return "";
	}

	public void doSetContentAt(int col, int row, Object value) {
		int index = row - getFixedRowCount();
		// The new state is applied first and then counted, and it is reverted if it breaks a rule.
		// With ten already checked, checking an eleventh makes eleven, so it is unchecked again
		// after the warning.
		if (col == 2) {
			selection.set(index, (Boolean) value);
			if (exceedLimit()) {
				MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING);
				String m = "Correction Factors allowed to be uploaded to the device is limited to 10";
				mb.setMessage(m);
				mb.open();
				selection.set(index, false);
				return;
			} else if (zeroSelection()) {
				MessageBox mb = new MessageBox(shell, SWT.ICON_WARNING);
				String m = "At least one correction factor needs to be selected";
				mb.setMessage(m);
				mb.open();
				selection.set(index, true);
				return;
			}
		} else if (col == 1) {
			// The value editor exists only on the last row, and the new value is written to the
			// last entry.
			validateCustomCorrectionFactor((String) value, index);
		} else {
			String[] gases = correctionFactors.keySet().toArray(new String[0]);
			String customGas = gases[gases.length - 1];
			String customCF = correctionFactors.get(customGas);

			String gasInput = (String) value;

			// An empty name leaves the entry unchanged; the error is shown after the edit event
			// finishes.
			if (gasInput.length() == 0) {
				// check if gas name is empty
				shell.getDisplay().asyncExec(new Runnable() {
					public void run() {
						ApplicationExceptionHandler.handle(shell, new FMApplicationException(
								"NoneEmpty", new String[] { "Custome Gas Name" }));
					}
				});
				return;
			}

			// A name already in the map, including the current one, is ignored without a message.
			if (correctionFactors.containsKey(gasInput)) {
				return;
			}

			// Removing and then putting the new key appends it at the end of the LinkedHashMap, so
			// the renamed entry stays last with the same value and checkbox index.
			correctionFactors.remove(customGas);
			correctionFactors.put((String) value, customCF);
		}
	}

	/**
	 * validate custom correction factor
	 * @param the_setValue
	 * @param the_index
	 */
	private void validateCustomCorrectionFactor(String the_setValue, int the_index) {
		DeviceConfigurationValidator deviceConfigurationValidator = new DeviceConfigurationValidator("Custom Correction Factor", 1, 1000, 2);
		try {
			String[] gases = correctionFactors.keySet().toArray(new String[0]);
			String costomGas = gases[gases.length - 1];
			// validate runs before any write, so a thrown FMApplicationException leaves the old
			// value in place. Otherwise the raw text is stored and then replaced by the string
			// validate returns when that is non-null.
			String validate = deviceConfigurationValidator.validate(the_setValue);
			correctionFactors.put(costomGas, the_setValue);
			if (validate != null) {
				correctionFactors.put(costomGas, validate);
			}
		} catch (FMApplicationException e) {
			// The error dialog is deferred until the table's edit handling has returned.
			shell.getDisplay().asyncExec(new Runnable() {
				public void run() {
					ApplicationExceptionHandler.handle(shell, e);
				}
			});

		}

	}

	private boolean exceedLimit() {
		int count = 0;
		for (Boolean value : selection) {
			if (value) {
				count++;
			}
		}
		// More than ten checked entries exceeds the upload limit.
		return (count > 10);
	}

	private boolean zeroSelection() {
		int count = 0;
		for (Boolean value : selection) {
			if (value) {
				count++;
			}
		}
		return (count == 0);
	}

	/**
	 * Any column past the third falls back to a width of 35.
	 */
	public int getInitialColumnWidth(int column) {
		switch (column) {
		case 0:
			return 150;
		case 1:
			return 60;
		case 2:
			return 120;
		default:
			return 35;
		}
	}
}
