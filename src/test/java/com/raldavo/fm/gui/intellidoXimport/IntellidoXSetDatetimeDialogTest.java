/*
 * Opens IntellidoXSetDatetimeDialog on a shell, gives it its own selection shell through an
 * instance initializer and sends it a single dock whose address has no listener. answerDialogs
 * polls every 200 ms, closing every other visible shell that is untitled or shows a button, and
 * records the label text of the untitled ones. The test passes when the collected text names the
 * dock's serial.
 */
package com.raldavo.fm.gui.intellidoXimport;

import static org.junit.Assert.assertTrue;

import com.raldavo.fm.model.IntellidoX;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * The set-time dialog's answer to a dock that can't be reached (nothing listens on 127.0.0.1:1). Needs
 * a display (Xvfb).
 */
public class IntellidoXSetDatetimeDialogTest {

	private Shell shell;
	private final List<String> messages = new ArrayList<String>();
	private final ArrayList<IntellidoX> docks = new ArrayList<IntellidoX>(
			Arrays.asList(new IntellidoX("SN1", "127.0.0.1:1", "", "", "", "", "")));

	@After
	public void closeAll() {
		if (shell != null)
			shell.dispose();
	}

	@Test
	public void setTimeFailureIsShown() {
		shell = new Shell(Display.getDefault());
		answerDialogs();
		new IntellidoXSetDatetimeDialog(shell, "UTC") {
			{
				// The anonymous subclass's instance initializer runs right after the superclass
				// constructor, so selectSH is assigned before interactWithIntellidox is called.
				selectSH = new Shell(shell);
			}
		}.interactWithIntellidox(docks);
		// The joined string of all messages is searched, so the serial may appear in any collected
		// label.
		assertTrue(messages.toString(), messages.toString().contains("SN1"));
	}

	/** Closes the finished progress dialog and each message, keeping the message's text. */
	private void answerDialogs() {
		final Display display = shell.getDisplay();
		display.timerExec(200, new Runnable() {
			public void run() {
				// Stops rescheduling once the test's shell is disposed, which ends the polling.
				if (shell.isDisposed())
					return;
				for (Shell s : display.getShells())
					if (s != shell && s.isVisible() && (s.getText().isEmpty() || hasVisibleButton(s))) {
						if (s.getText().isEmpty())
							collectLabels(s);
						s.close();
					}
				display.timerExec(200, this);
			}
		});
	}

	private boolean hasVisibleButton(Shell s) {
		for (Control c : s.getChildren())
			if (c instanceof Button && c.isVisible())
				return true;
		return false;
	}

	private void collectLabels(Composite parent) {
		for (Control c : parent.getChildren())
			if (c instanceof Label)
				messages.add(((Label) c).getText());
			else if (c instanceof Composite)
				collectLabels((Composite) c);
	}
}
