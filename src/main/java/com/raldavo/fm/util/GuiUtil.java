package com.raldavo.fm.util;

import org.eclipse.swt.widgets.TableItem;

public class GuiUtil {
	/**
	 * If every item is checked, all become unchecked; if any item is unchecked, all become
	 * checked. An empty array changes nothing.
	 */
	public static void selectUnselectTableItems(TableItem[] tableItems) {
		boolean areItemsSelected = false;
		boolean areItemsUnselected = false;
		boolean desiredSelectStatus = false;

		// Find out current status of selection
		for (int i = 0; i < tableItems.length; i++) {
			areItemsSelected |= tableItems[i].getChecked();
			areItemsUnselected |= !tableItems[i].getChecked();
		}

		if (areItemsSelected && areItemsUnselected) {
			desiredSelectStatus = true;
		} else if (areItemsSelected && !areItemsUnselected) {
			desiredSelectStatus = false;
		} else if (!areItemsSelected && areItemsUnselected) {
			desiredSelectStatus = true;
		} else {
			// not specified, default to false
			desiredSelectStatus = false;
		}

		// change the selection status for all the rows
		for (int i = 0; i < tableItems.length; i++) {
			tableItems[i].setChecked(desiredSelectStatus);
		}
	}
}
