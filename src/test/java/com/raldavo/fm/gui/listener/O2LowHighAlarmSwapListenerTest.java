package com.raldavo.fm.gui.listener;

import static org.junit.Assert.assertFalse;

import com.raldavo.fm.gui.xmlconfig.widgets.MCLabelledSpinnerWUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * A device configuration's O2 alarm fields: leaving a cleared field checks the pair without
 * failing. Needs a display (Xvfb).
 */
public class O2LowHighAlarmSwapListenerTest {

	private Shell shell;

	@After
	public void closeShell() {
		if (shell != null)
			shell.dispose();
	}

	@Test
	public void aClearedLowAlarmGivesNoWarning() {
		shell = new Shell(Display.getDefault());
		MCLabelledSpinnerWUnit low = new MCLabelledSpinnerWUnit(shell, SWT.NONE, "Low", "%", 0, 300, 1);
		MCLabelledSpinnerWUnit high = new MCLabelledSpinnerWUnit(shell, SWT.NONE, "High", "%", 0, 300, 1);
		low.setTextBoxVlaue("");
		high.setNVPValue("235");

		assertFalse(new O2LowHighAlarmSwapListener(low, high).showLowAlarmGreaterThanHighAlarmWarning());
	}
}
