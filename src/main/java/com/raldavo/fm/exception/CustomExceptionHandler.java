/*
 * Shows application errors to the user as JFace warning or confirm dialogs whose text comes from
 * the exception message resource. Every public method resolves the text through getOriginalMessage
 * and takes its button labels from the dialog message resource. Each then opens the dialog with
 * the first button as the default. They differ only in their buttons and in what they return to
 * the caller.
 */
package com.raldavo.fm.exception;

import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.springframework.util.StringUtils;

public class CustomExceptionHandler {

	/**
	 * Warning with a single OK button; the pressed button is not reported back.
	 */
	public static void handleWithOK(Shell shell,
			FMApplicationException exception, String message) {

		ResourceLocator messages = MessageResourceFactory
				.getDialogMessageResource();
		String originalMessage = getOriginalMessage(exception, message);

		MessageDialog messageBox = new MessageDialog(shell, null, null,
				originalMessage, MessageDialog.WARNING,
				new String[] { messages.getMessage("OK") }, 0);

		messageBox.open();
	}

	/**
	 * Same warning, but its only button is labelled from the ResetToDefault key, and the caller
	 * cannot tell whether it was pressed or the window was closed.
	 */
	public static void handle(Shell shell, FMApplicationException exception,
			String message) {

		ResourceLocator messages = MessageResourceFactory
				.getDialogMessageResource();
		String originalMessage = getOriginalMessage(exception, message);

		MessageDialog messageBox = new MessageDialog(shell, null, null,
				originalMessage, MessageDialog.WARNING,
				new String[] { messages.getMessage("ResetToDefault") }, 0);

		messageBox.open();
	}

	/**
	 * Returns true only when the first button, OK, is chosen; Cancel or closing the window gives
	 * false.
	 */
	public static boolean openConfirmDialog(Shell shell,
			FMApplicationException exception, String message) {
		ResourceLocator messages = MessageResourceFactory
				.getDialogMessageResource();
		String originalMessage = getOriginalMessage(exception, message);

		MessageDialog messageBox = new MessageDialog(shell, null, null,
				originalMessage, MessageDialog.CONFIRM, new String[] {
						messages.getMessage("OK"),
						messages.getMessage("Cancel") }, 0);
		return messageBox.open() == 0;

	}

	/**
	 * Returns the raw JFace button index: 0 for OK, 1 for ResetToDefault, or another code when the
	 * window is closed without a button.
	 */
	public static int openCustomConfirmDialog(Shell shell,
			FMApplicationException exception, String message) {

		ResourceLocator messages = MessageResourceFactory
				.getDialogMessageResource();
		String originalMessage = getOriginalMessage(exception, message);

		MessageDialog messageBox = new MessageDialog(shell, null, null,
				originalMessage, MessageDialog.CONFIRM, new String[] {
						messages.getMessage("OK"),
						messages.getMessage("ResetToDefault") }, 0);
		return messageBox.open();

	}

	/**
	 * With no message, the exception's key is looked up and, if it has parameters, formatted with
	 * String.format; e.g. a text "Saved %s of %s" with {"2","3"} gives "Saved 2 of 3". A non-empty
	 * message is itself used as the key, and the exception's parameters are then ignored.
	 */
	private static String getOriginalMessage(
			FMApplicationException exception, String message) {

		ResourceLocator exceptionMessagesResourceLocator 
		 = MessageResourceFactory.getExceptionMessageResource();

		String originalMessage = "";

		// Spring's StringUtils.isEmpty treats both null and "" as empty.
		if (StringUtils.isEmpty(message)) {
			originalMessage = exceptionMessagesResourceLocator
					.getMessage(exception.getKey());
			Object[] parameters = exception.getParameters();
			if (parameters != null && parameters.length > 0) {
				originalMessage = String
						.format(originalMessage, parameters);
			}
		} else {
			originalMessage = exceptionMessagesResourceLocator.getMessage(message);
		}

		return originalMessage;
	}
}
