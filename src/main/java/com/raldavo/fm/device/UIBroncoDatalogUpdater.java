/*
 * Bronco datalog updater that mirrors its progress on an SWT ProgressBar. Because it calls widget
 * methods, it must run on the SWT UI thread.
 */
package com.raldavo.fm.device;

import com.raldavo.fm.exception.FMApplicationException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.ProgressBar;

public class UIBroncoDatalogUpdater extends BroncoDatalogUpdater {
	private ProgressBar progressBar = null;
	
	public UIBroncoDatalogUpdater(ArrayList<String> filesToBeImported, ProgressBar progressbar) {
		super(filesToBeImported);
		progressBar = progressbar;
	}
	
	@Override
	public List<Map<String, String>> parseLogs(byte[] input, Map<String, String> slot1to5SensorTypes) throws IOException, SQLException {
		// Both values come from the inherited counters before this parse runs, so the bar shows
		// progress up to the previous parse.
		progressBar.setMaximum(getMaxNumber());
		progressBar.setSelection(currentNumber);
		return super.parseLogs(input, slot1to5SensorTypes);
	}

	@Override
	public void parseDataLogAndUpdateDatabase() throws FMApplicationException {
		super.parseDataLogAndUpdateDatabase();
		// Runs after the whole update so the bar ends on the final count.
		progressBar.setSelection(currentNumber);
	}
}
