package com.raldavo.fm.gui.widgets;

import static org.junit.Assert.assertEquals;

import com.raldavo.fm.io.PaperAndLogoSettings;
import com.raldavo.fm.io.Report;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * Certificate settings -> paper and logo: a stored logo size is shown and saved back as it was.
 * Needs a display (Xvfb).
 */
public class PaperAndLogoSettingsDisplayTest {

	private Shell shell;

	@After
	public void closeAll() {
		if (shell != null)
			shell.dispose();
	}

	@Test
	public void aStoredLogoSizeAbove100IsKeptOnSave() {
		shell = new Shell(Display.getDefault());
		PaperAndLogoSettings settings = new PaperAndLogoSettings(0,
				Report.getPageTypes()[0], "", 150);

		PaperAndLogoSettingsDisplay display = new PaperAndLogoSettingsDisplay(shell, SWT.NONE,
				Logger.getLogger("PaperAndLogoSettingsDisplayTest"), settings);

		assertEquals(150, display.getSettings().getLogoSizing());
	}
}
