package com.raldavo.fm.exception;

import org.apache.log4j.Logger;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Logs an FMApplicationException and shows its localized message in a warning dialog with an OK
 * button (CustomExceptionHandler.handleWithOK); the call returns when the dialog is closed.
 */
public class ApplicationExceptionHandler {

	private static final Logger log = Logger.getLogger("ApplicationExceptionHandler");

	public static void handle(final Shell shell, final FMApplicationException exception) {
		log.warn("Application exception: key=" + exception.getKey()
				+ (exception.getData() != null ? ", data=" + exception.getData() : ""), exception);

		Runnable show = new Runnable() {
			public void run() {
				CustomExceptionHandler.handleWithOK(shell != null && shell.isDisposed() ? null : shell,
						exception, null);
			}
		};
		Display display = (shell != null && !shell.isDisposed()) ? shell.getDisplay() : Display.getDefault();
		// Callers off the UI thread get the dialog on it.
		if (display.getThread() == Thread.currentThread()) {
			show.run();
		} else {
			display.syncExec(show);
		}
	}
}
