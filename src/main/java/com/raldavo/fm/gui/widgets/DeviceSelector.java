/*
 * Shows the devices returned by Devices.getEnabledDevicesWithoutIX in a checkable table with a
 * type column and bump-test and calibration interval columns. createContent fills tableItems and
 * deviceIDs in one loop, so index idx names the same device in both, and every other method relies
 * on that pairing. setView hides interval columns by setting their width, updateIntervals rereads
 * the interval texts, the selection methods work through the type text, and refresh rebuilds the
 * table from a fresh device list.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.device.DeviceSettings;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

@SuppressWarnings("unused")
public class DeviceSelector extends Composite {

	private ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();

	/**
	 * View modes for setView; SHOW_NEITHER keeps only the type column, and SHOW_NONE hides the
	 * whole table.
	 */
	public static final int SHOW_BUMP = 0;
	public static final int SHOW_CAL = 1;
	public static final int SHOW_NEITHER = 2;
	public static final int SHOW_NONE = 3;

	/**
	 * Starting width in pixels of each interval column; setView may later pack a column to its
	 * content or set its width to 0.
	 */
	public static final int INTERVAL_COL_SIZE = 150;

	private Table table;
	private TableItem[] tableItems;
	List<Integer> deviceIDs;
	TableColumn bumpIntervalCol;
	TableColumn calIntervalCol;

	/**
	 * Column indexes for TableItem.setText, matching the order in which createContent adds the
	 * three columns.
	 */
	private static final int TYPE_COL = 0;
	private static final int BUMP_COL = 1;
	private static final int CAL_COL = 2;

	/**
	 * Create the widget.
	 * 
	 * @param parent
	 * @param style
	 */
	public DeviceSelector(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		createContent();
	}

	private void createContent() {

		// The device list is read on each call, so refresh picks up changes made since the last
		// build.
		deviceIDs = Devices.getEnabledDevicesWithoutIX();

		int settings = SWT.CHECK | SWT.BORDER | SWT.HIDE_SELECTION;

		tableItems = new TableItem[deviceIDs.size()];

		table = new Table(this, settings);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		TableColumn typeCol = new TableColumn(table, SWT.LEFT);
		typeCol.setResizable(false);
		typeCol.setText(dialogMessageResource.getMessage("DeviceType"));
		typeCol.setWidth(150);

		bumpIntervalCol = new TableColumn(table, SWT.LEFT);
		bumpIntervalCol.setResizable(false);
		bumpIntervalCol.setText(dialogMessageResource.getMessage("BumpTestInterval"));
		bumpIntervalCol.setWidth(INTERVAL_COL_SIZE);

		calIntervalCol = new TableColumn(table, SWT.LEFT);
		calIntervalCol.setResizable(false);
		calIntervalCol.setText(dialogMessageResource.getMessage("CalibrationInterval"));
		calIntervalCol.setWidth(INTERVAL_COL_SIZE);

		for (int idx = 0; idx < tableItems.length; idx++) {
			int devID = deviceIDs.get(idx);
			tableItems[idx] = new TableItem(table, SWT.NONE);
			tableItems[idx].setText(TYPE_COL, Devices.getText(devID));
			tableItems[idx].setText(BUMP_COL, DeviceSettings.getBumpInterval(devID));
			tableItems[idx].setText(CAL_COL, DeviceSettings.getCalInterval(devID));
			// Every row starts checked, so after refresh any earlier selection is lost until
			// setSelectedDeviceTypes is called again.
			tableItems[idx].setChecked(true);
		}

		table.setSize(table.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		table.pack();
		pack();
	}

	/**
	 * @see org.eclipse.swt.widgets.Widget#dispose()
	 */
	@Override
	public void dispose() {
		super.dispose();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Widget#checkSubclass()
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * setVisible(true) comes first so that a table hidden by SHOW_NONE reappears for the other
	 * modes; pack sizes a column to its text and width 0 hides it. Any other value leaves the
	 * table visible and the column widths unchanged.
	 */
	public void setView(int setting) {
		table.setVisible(true);
		if (setting == SHOW_BUMP) {
			bumpIntervalCol.pack();
			calIntervalCol.setWidth(0);
		} else if (setting == SHOW_CAL) {
			bumpIntervalCol.setWidth(0);
			calIntervalCol.pack();
		} else if (setting == SHOW_NEITHER) {
			bumpIntervalCol.setWidth(0);
			calIntervalCol.setWidth(0);
		} else if (setting == SHOW_NONE) {
			table.setVisible(false);
		}

	}

	/**
	 * Rereads only the interval texts for the devices loaded at creation time. A change in the
	 * device list needs refresh instead.
	 */
	public void updateIntervals() {
		for (int idx = 0; idx < tableItems.length; idx++) {
			int devID = deviceIDs.get(idx);
			tableItems[idx].setText(BUMP_COL, DeviceSettings.getBumpInterval(devID));
			tableItems[idx].setText(CAL_COL, DeviceSettings.getCalInterval(devID));
		}
	}

	/**
	 * Returns the Devices.getText names of the checked rows in table order; the list is empty when
	 * there are no rows or none are checked.
	 */
	public List<String> getSelectedDeviceTypes() {
		List<String> selectedTypes = new ArrayList<String>(tableItems.length);

		for (int idx = 0; idx < tableItems.length; idx++) {
			if (tableItems[idx].getChecked()) {
				int devID = deviceIDs.get(idx);
				selectedTypes.add(Devices.getText(devID));
			}
		}

		return selectedTypes;
	}

	/**
	 * TableItem.getText() reads the first column, the type column, so names from
	 * getSelectedDeviceTypes round-trip. A name with no row is ignored, and a name that matches
	 * several rows checks only the first.
	 */
	public void setSelectedDeviceTypes(List<String> devices) {
		// Uncheck all
		for (int idx = 0; idx < tableItems.length; idx++) {
			tableItems[idx].setChecked(false);
		}
		for (String device : devices) {
			for (int idx = 0; idx < tableItems.length; idx++) {
				if (tableItems[idx].getText().equals(device)) {
					tableItems[idx].setChecked(true);
					break;
				}
			}
		}
	}

	/**
	 * The old table is disposed and a new one is built, so a Table obtained earlier from getTable
	 * can no longer be used, and deviceIDs, tableItems and both column fields are replaced.
	 */
	public void refresh() {
		table.dispose();
		createContent();
	}

	public Table getTable() {
		return table;
	}
}
