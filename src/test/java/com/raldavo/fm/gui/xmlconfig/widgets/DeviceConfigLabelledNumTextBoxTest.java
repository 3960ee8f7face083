package com.raldavo.fm.gui.xmlconfig.widgets;

import static org.junit.Assert.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

/**
 * Device configuration, number box: a value typed digit by digit is kept when it ends in range.
 * Needs a display (Xvfb).
 */
public class DeviceConfigLabelledNumTextBoxTest {

	private Shell shell;

	@After
	public void closeAll() {
		if (shell != null)
			shell.dispose();
	}

	@Test
	public void aValueTypedDigitByDigitIsKept() {
		Display display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new GridLayout());
		DeviceConfigLabelledNumTextBox box = new DeviceConfigLabelledNumTextBox(shell, SWT.NONE, "Interval", 100, 10, true, "50");
		box.setNVPValue("50");
		Text other = new Text(shell, SWT.BORDER);
		shell.pack();
		shell.open();
		box.valueTextBox.setFocus();
		// a message box, if one opens, is closed with Enter so the test cannot hang
		Runnable pressEnter = new Runnable() {
			public void run() {
				Event enter = new Event();
				enter.type = SWT.KeyDown;
				enter.character = SWT.CR;
				enter.keyCode = SWT.CR;
				display.post(enter);
				enter.type = SWT.KeyUp;
				display.post(enter);
				display.timerExec(500, this);
			}
		};
		display.timerExec(500, pressEnter);

		box.valueTextBox.selectAll();
		box.valueTextBox.insert("1");
		box.valueTextBox.insert("5");
		other.setFocus();
		display.timerExec(-1, pressEnter);

		assertEquals("15", box.getNVPValue());
	}
}
