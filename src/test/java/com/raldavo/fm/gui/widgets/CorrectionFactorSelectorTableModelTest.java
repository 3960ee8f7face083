package com.raldavo.fm.gui.widgets;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * The correction factor table of the IntelliDoX selection dialog. Needs a display (Xvfb).
 */
public class CorrectionFactorSelectorTableModelTest {

	private Shell shell;

	@After
	public void closeAll() {
		if (shell != null)
			shell.dispose();
	}

	@Test
	public void renamingTheCustomRowToAListedGasKeepsThatGasFactor() {
		shell = new Shell(Display.getDefault());
		Map<String, String> library = new LinkedHashMap<String, String>();
		library.put("Methane", "1.50");
		library.put("Propane", "2.00");
		CorrectionFactorSelectorTableModel model = new CorrectionFactorSelectorTableModel(
				new ArrayList<String[]>(), library, shell);

		// Rows: header, Methane, Propane, Custom; the last one is the editable custom row.
		model.setContentAt(0, 3, "Methane");

		assertEquals("1.50", model.getContentAt(1, 1));
		assertEquals(6, model.getRowCount());
	}
}
