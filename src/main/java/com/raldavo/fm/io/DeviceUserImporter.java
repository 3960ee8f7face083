package com.raldavo.fm.io;

import com.raldavo.fm.exception.FMApplicationException;

import java.util.ArrayList;

/**
 * Reads device user rows (DeviceUsers column order) from an outside source.
 */
public abstract class DeviceUserImporter {

	public abstract ArrayList<String[]> extractDataModel() throws FMApplicationException;

	/**
	 * Empty cells become "" so the rows can be compared and inserted.
	 */
	protected void fillNullData(String[] row) {
		for (int i = 0; i < row.length; i++) {
			if (row[i] == null) {
				row[i] = "";
			}
		}
	}
}
