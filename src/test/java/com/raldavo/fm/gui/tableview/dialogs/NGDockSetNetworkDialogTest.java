package com.raldavo.fm.gui.tableview.dialogs;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * IntelliDoX -> Set Network: saving a dock's settings while it keeps its own static IP address.
 * Needs a display (Xvfb) and a reachable address (the loopback one stands in for the dock).
 */
public class NGDockSetNetworkDialogTest {

	private Shell shell;

	@After
	public void closeAll() {
		if (shell != null)
			shell.dispose();
	}

	@Test
	public void keepingTheDocksOwnStaticIPIsNoDuplicate() throws Exception {
		shell = new Shell(Display.getDefault());
		// serial, location, type, IP, IP mode, MAC: the dock answers at its own address
		ArrayList<String> dock = new ArrayList<String>(Arrays.asList(
				"ID1-000001", "Lab", "IntelliDoX", "127.0.0.1", "Static", "00:11:22:33:44:55"));
		NGDockSetNetworkDialog dialog = new NGDockSetNetworkDialog(shell, dock);
		dialog.init();
		// throws IPDuplicationError when the unchanged address counts as taken
		dialog.validate();
	}
}
