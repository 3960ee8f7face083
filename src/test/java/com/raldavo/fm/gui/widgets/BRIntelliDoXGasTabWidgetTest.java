/*
 * Builds the LEL gas tab inside a tab folder, with its controls registered in a factory by name.
 * It sets the LEL concentration box to 50 and reads the companion box registered under the name
 * without the gas prefix.
 */
package com.raldavo.fm.gui.widgets;

import static org.junit.Assert.assertEquals;

import com.raldavo.fm.gui.FMGUIFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * A Bronco IntelliDoX gas tab: the read-only calibration gas box follows the typed concentration.
 * Needs a display (Xvfb).
 */
public class BRIntelliDoXGasTabWidgetTest {

	private Shell shell;

	@After
	public void closeShell() {
		if (shell != null)
			shell.dispose();
	}

	@Test
	public void theCompanionBoxShowsATypedLELConcentration() {
		shell = new Shell(Display.getDefault());
		FMGUIFactory factory = new FMGUIFactory();
		// The widget is not kept; the factory's name registry is the only way the test reaches its
		// controls.
		new BRIntelliDoXGasTabWidget(factory, "LEL", new CTabFolder(shell, SWT.NONE), true);

		((LabeledNumberTextBoxWidget) factory.getControl("LEL_CalGasConcentration")).setValue("50");

		// Delta 0.0 demands exactly 50.0, so the typed value must pass through unchanged.
		assertEquals(50.0, ((LabeledNumberTextBoxWidget) factory.getControl("_CalGasConcentration"))
				.getDoubleValue(), 0.0);
	}
}
