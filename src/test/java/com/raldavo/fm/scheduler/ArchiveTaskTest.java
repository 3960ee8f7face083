package com.raldavo.fm.scheduler;

import static org.junit.Assert.assertTrue;

import com.raldavo.fm.database.MemoryDatabase;
import com.raldavo.fm.device.Devices;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * Datalog auto-archive: the task reports the archive's result once its progress dialog is done.
 * Needs a display (Xvfb).
 */
public class ArchiveTaskTest {

	private Shell shell;

	@After
	public void closeAll() throws Exception {
		if (shell != null)
			shell.dispose();
		MemoryDatabase.close();
	}

	@Test
	public void runTaskReturnsTheArchiveResult() throws Exception {
		// no datalog database to archive: Devices reads its settings from the database first
		MemoryDatabase.open("archivetask");
		Devices.disableAllDevices();
		shell = new Shell(Display.getDefault());

		assertTrue(new ArchiveTask(shell).runTask());
	}
}
