/*
 * Builds a modal shell with the message and an indeterminate bar, starts a daemon worker thread
 * that runs the process, then keeps pumping UI events until the worker sets the finished flag. The
 * result crosses from the worker to the UI thread only through the two volatile fields.
 */
package com.raldavo.fm.gui.widgets;

import com.raldavo.fm.gui.interfaces.WaitProcess;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a message with a running progress bar while a WaitProcess runs on its own thread; open()
 * returns the process's result once it has finished (null if it threw).
 */
public class WaitDialog extends Dialog {

	private static final Logger log = Logger.getLogger("WaitDialog");

	private final WaitProcess process;
	private final String message;
	/**
	 * Written by the worker and read by the UI thread. Because finished is set after result, once
	 * the loop sees finished, the result is visible too.
	 */
	private volatile Object result;
	private volatile boolean finished;

	public WaitDialog(Shell parent, WaitProcess process, String message) {
		super(parent, SWT.NONE);
		this.process = process;
		this.message = message;
	}

	public Object open() {
		Shell parent = getParent();
		final Display display = parent.getDisplay();
		Shell shell = new Shell(parent, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
		shell.setText(parent.getText());
		shell.setLayout(new GridLayout(1, false));
		// The dialog stays until the process ends (Esc would otherwise close it).
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				// Vetoes every close request while the process is still running.
				event.doit = finished;
			}
		});
		Label label = new Label(shell, SWT.WRAP);
		label.setText(message == null ? "" : message);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		ProgressBar bar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
		GridData barData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		barData.widthHint = 300;
		bar.setLayoutData(barData);
		shell.pack();
		// Centres the dialog on its parent: a parent at x=100 with width 800 and a shell 300 wide
		// gives x = 100 + (800 - 300) / 2 = 350.
		shell.setLocation(parent.getBounds().x + (parent.getBounds().width - shell.getSize().x) / 2,
				parent.getBounds().y + (parent.getBounds().height - shell.getSize().y) / 2);
		shell.open();

		Thread worker = new Thread(new Runnable() {
			public void run() {
				try {
					result = process.process();
				} catch (RuntimeException e) {
					log.error("Wait process failed", e);
				} finally {
					// Set in finally so that a process that throws still ends the loop below;
					// without it, open() would never return.
					finished = true;
					// Wakes the event loop below.
					if (!display.isDisposed()) {
						// The UI thread may be asleep with no pending events, and wake() lets it
						// re-check the flag. The disposed check avoids calling wake on a display
						// that has already shut down.
						display.wake();
					}
				}
			}
		}, "WaitDialog");
		// As a daemon, a process still running does not keep the JVM alive when the application
		// exits.
		worker.setDaemon(true);
		worker.start();

		// readAndDispatch returns false when no event is pending; sleep then blocks until the next
		// event or the worker's wake.
		while (!finished) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// The shell may already be disposed along with its parent.
		if (!shell.isDisposed()) {
			shell.dispose();
		}
		return result;
	}
}
