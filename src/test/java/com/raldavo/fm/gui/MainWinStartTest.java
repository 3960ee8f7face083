/*
 * Runs MainWin's private startup method by reflection on the default display, after setting the
 * log file property, configuring log4j and setting the CVT properties. A self-rescheduling
 * one-second timer waits for the application window with its icon. It records the window's menu
 * count and the sidebar and splash widgets found in its tree, then closes it so startup can
 * return. Assertions then check the recorded names and the database tables, and the finally block
 * shuts the services down and clears Database's static instance.
 */
package com.raldavo.fm.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.raldavo.fm.database.DBTableMgr;
import com.raldavo.fm.database.Database;
import com.raldavo.fm.database.DatalogDatabaseRepository;
import com.raldavo.fm.device.CvtProcRunner;
import com.raldavo.fm.gui.datapages.SplashPage;
import com.raldavo.fm.gui.sidebar.SidebarSection2;
import com.raldavo.fm.scheduler.FMScheduler;
import com.raldavo.fm.util.WinRegistryUtil;

/**
 * The start path of MainWin.main (working directory app/, under Xvfb): the log path through the
 * registry fallback, the database server and its tables, and the window, which is closed from
 * its own event loop once it is open.
 */
public class MainWinStartTest {

	/**
	 * Filled by the timer callback on the UI thread and read only after startup has returned.
	 */
	private final List<String> built = new ArrayList<String>();

	@Test
	public void startPathCreatesTablesAndBuildsTheWindow() throws Exception {
		final Display display = Display.getDefault();
		assertTrue(MainWin.isAtleastVista());
		System.setProperty("file.name", WinRegistryUtil.getAppdataForVista(display)
				+ "/Northwind Instruments/Fleet Manager II/application.log");
		MainWin.configureLog4j();
		CvtProcRunner.setCvtProps();

		// The icon is set last before the event loop, after the scheduler's start-up dialogs.
		display.timerExec(1000, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (MainWin.APPLICATION_NAME.equals(shell.getText()) && shell.getImage() != null) {
						built.add("menus:" + shell.getMenuBar().getItemCount());
						collect(shell);
						shell.close();
						return;
					}
				}
				// Window not ready yet: the runnable schedules itself again instead of looping, so
				// the event loop keeps running between checks; if the window never appears,
				// startup does not return.
				display.timerExec(1000, this);
			}
		});
		Method startup = MainWin.class.getDeclaredMethod("startup", Display.class);
		startup.setAccessible(true);
		try {
			// startup is static, so the receiver is null.
			startup.invoke(null, display);

			assertTrue(built.toString(), built.contains("menus:2"));
			// Exactly three sidebar sections must be found anywhere in the window's widget tree,
			// counted by collect.
			assertEquals(3, built.stream().filter(s -> s.equals("sidebar")).count());
			assertTrue(built.toString(), built.contains("splash"));
			for (String table : DBTableMgr.tableNames) {
				assertTrue(table, Database.getInstance().doesTableExist(table));
			}
		} finally {
			Database.getInstance().shutdown();
			DatalogDatabaseRepository.shutdown();
			FMScheduler.getInstance().stopTimer();
			// Clears Database's private static instance field after shutdown, so the shut-down
			// object is not left in it for later tests.
			Field instance = Database.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/**
	 * Depth-first walk: every child is tested, any Composite is searched further, including
	 * sidebar and splash pages, and a splash page counts only while visible.
	 */
	private void collect(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof SidebarSection2) {
				built.add("sidebar");
			} else if (child instanceof SplashPage && child.isVisible()) {
				built.add("splash");
			}
			if (child instanceof Composite) {
				collect((Composite) child);
			}
		}
	}
}
