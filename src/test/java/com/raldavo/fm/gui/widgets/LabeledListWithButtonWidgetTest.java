package com.raldavo.fm.gui.widgets;

import static org.junit.Assert.assertFalse;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * A list of chosen operations with an Edit button, on the device configuration screens. Needs a
 * display (Xvfb).
 */
public class LabeledListWithButtonWidgetTest {

	private Shell shell;

	@After
	public void closeAll() {
		if (shell != null)
			shell.dispose();
	}

	@Test
	public void aLoadedMaskIsNotReportedAsChanged() {
		shell = new Shell(Display.getDefault());
		LabeledListWithButtonWidget widget = new LabeledListWithButtonWidget("DockOperations", shell,
				"Operations", new String[] { "Bump", "Cal", "Datalog" }, "Operation", 1);
		Map<String, String> stored = new HashMap<String, String>();
		// Bits 0 and 2: Bump and Datalog.
		stored.put("DockOperations", "5");
		widget.setValue(stored);

		assertFalse(widget.isChanged());
	}
}
