/*
 * Imports saved Bronco datalog files behind a progress dialog owned by the given shell. importLogs
 * wraps the whole file list in one BroncoDatalogUpdater and makes it the single process of a
 * single execution group. It then opens the dialog to run that group and shows an information box
 * only when the run was not cancelled and the updater reports success.
 */
package com.raldavo.fm.gui.datapages;

import com.raldavo.fm.device.BroncoDatalogUpdater;
import com.raldavo.fm.device.Devices;
import com.raldavo.fm.exception.FMApplicationException;
import com.raldavo.fm.gui.interfaces.LongExecutionProcess;
import com.raldavo.fm.gui.widgets.IXProgressBarDialog;
import com.raldavo.fm.resources.message.MessageResourceFactory;
import com.raldavo.fm.resources.message.ResourceLocator;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class BroncoDatalogImportProcess {

	final static String eventFile = "events.bwt";
	final static String datalogFile = "datalogs.bwt";
	private static final ResourceLocator dialogMessageResource = MessageResourceFactory.getDialogMessageResource();
	Logger log = Logger.getLogger("BroncoDatalogImportPage");

	private Shell shell;

	/**
	 * Constructor for {@code BroncoDatalogImportProcess}
	 *
	 * @param shell
	 */
	public BroncoDatalogImportProcess(Shell shell) {
		this.shell = shell;
	}

	/**
	 * Leaves shell null, yet importLogs uses this field as the parent of both of its dialogs.
	 */
	public BroncoDatalogImportProcess() {
	}

	/**
	 * Import logs
	 * <p>
	 * Creates the progress dialog and records push on the LongExecutionProcess
	 * queue, then calls for their execution in the progress dialog.
	 * </p>
	 *
	 * @param files
	 */
	public void importLogs(List<String> files) throws FMApplicationException {
		java.util.List<LongExecutionProcess[]> exeGroups = new ArrayList<LongExecutionProcess[]>();

		// An empty list is rejected before any dialog is built, with the key NoLogToImport as the
		// exception message.
		if (files.isEmpty()) {
			throw new FMApplicationException("NoLogToImport");
		}

		ArrayList<LongExecutionProcess> actions = new ArrayList<LongExecutionProcess>();

		// The cast means callers must pass an ArrayList; any other List implementation fails here
		// with ClassCastException.
		BroncoDatalogUpdater datalogUpdater = new BroncoDatalogUpdater((ArrayList<String>) files);
		actions.add(datalogUpdater);
		exeGroups.add(actions.toArray(new LongExecutionProcess[0]));

		IXProgressBarDialog progressBarDialog = new IXProgressBarDialog(this.shell, dialogMessageResource.getMessage("Parsinglogdata"), exeGroups,
				true);

		progressBarDialog.open();

		// A cancelled run returns without reading the updater's result or showing any message.
		if (progressBarDialog.isCanceled()) {
			return;
		}

		// A false result also ends silently. Only success is reported, with the Devices.BR display
		// text filled into the message.
		if (datalogUpdater.getResults()) {
			MessageBox mb = new MessageBox(this.shell, SWT.ICON_INFORMATION);
			mb.setMessage(dialogMessageResource.getMessage("LogDownloadSuccessForDevice", new String[] { Devices.getText(Devices.BR) }));
			mb.open();
		}
	}
}
