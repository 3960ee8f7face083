/*
 * Points the settings at a temporary folder, turns automatic archival off, starts the scheduler on
 * a shell, then twice opens DatalogSettingDialog, ticks the auto-archive box and presses Save. The
 * scheduler's timer must then hold one notification under archive, so the second save does not add
 * a second job. Teardown stops the timer, disposes the shell and restores the settings.
 */
package com.raldavo.fm.gui.sidebar.dialogs;

import static org.junit.Assert.assertEquals;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.scheduler.FMScheduler;
import com.raldavo.fm.util.TestSettings;
import com.raldavo.fm.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Settings -> Datalog Settings: automatic archival is scheduled once a day, however often the
 * settings are saved. Needs a display (Xvfb).
 */
public class DatalogSettingDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Shell shell;

	@After
	public void closeAll() {
		FMScheduler.getInstance().stopTimer();
		if (shell != null)
			shell.dispose();
		TestSettings.restore();
	}

	@Test
	public void savingWithArchivalOnTwiceSchedulesOneDailyArchive() throws Exception {
		// The definition folder is a fresh temporary one, given with a trailing slash.
		TestSettings.use(tmp, "database.application.definition.dir=" + tmp.newFolder("definition").getPath() + "/");
		// archival off at start-up, so the scheduler neither archives nor schedules it
		Util.saveDatalogProperty("datalogAutoArchiveEnable", "0");
		shell = new Shell(Display.getDefault());
		FMScheduler.getInstance().startUp(shell);

		// A new dialog on each pass saves the same setting, giving two saves against one running
		// scheduler.
		for (int i = 0; i < 2; i++) {
			DatalogSettingDialog dialog = new DatalogSettingDialog(shell, SWT.NONE);
			dialog.init();
			dialog.autoArchiveCheckB.setSelection(true);
			button(dialog.autoArchiveCheckB.getShell(),
					MessageResourceFactory.getDialogMessageResource().getMessage("Save"))
					.notifyListeners(SWT.Selection, new Event());
		}
		// Only the archive notifications are counted, so any other jobs the scheduler holds do not
		// affect the result.
		assertEquals(1, FMScheduler.getInstance().getTimer().getNotificationIDs("archive").size());
	}

	/**
	 * Depth-first search for a button by exact text, returning the first match or null when none
	 * is found.
	 */
	static Button button(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && ((Button) c).getText().equals(text))
				return (Button) c;
			if (c instanceof Composite) {
				Button b = button((Composite) c, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
