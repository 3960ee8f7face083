package com.raldavo.fm.gui.datapages.dialogs;

import com.raldavo.fm.gui.tableview.DatabaseTableModel;

import org.eclipse.swt.widgets.Shell;

/**
 * Chart selection for Bronco datalogs: the readings of the five sensor slots (slot 1 the O2
 * sensor and slot 4 the LEL sensor carry a gas reading only). Rows are chosen by their LogType as
 * for the other Readings/ReadingsWithSettings datalogs.
 */
public class BRChartSelectionDialog extends AQChartSelectionDialog {

	public BRChartSelectionDialog(Shell parent, DatabaseTableModel model, String deviceType, String SN) {
		super(parent, model, deviceType, SN);
		graphColumns = new String[] { "Slot1_GasReading",
				"Slot2_GasReading", "Slot2_TWAReading", "Slot2_STELReading",
				"Slot3_GasReading", "Slot3_TWAReading", "Slot3_STELReading",
				"Slot4_GasReading",
				"Slot5_GasReading", "Slot5_TWAReading", "Slot5_STELReading" };
	}
}
